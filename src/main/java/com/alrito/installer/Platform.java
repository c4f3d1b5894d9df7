package com.alrito.installer;

/**
 * Facts about the operating system the installer runs on.
 */
public class Platform {

	/**
	 * Compares the start of the lower-cased os.name, so every Windows version name counts.
	 */
	public static boolean isWindows() {
		return System.getProperty("os.name").toLowerCase().startsWith("windows");
	}

	public static boolean isLinux() {
		return System.getProperty("os.name").toLowerCase().startsWith("linux");
	}

	/**
	 * The file name of the native library for this OS and architecture in the extras archive, for
	 * example nama-amd64.dll on 64-bit Windows and libnama-aarch64.so on Arm Linux.
	 */
	public static String getProperDLLName() {
		return System.mapLibraryName("nama-" + System.getProperty("os.arch"));
	}
}
