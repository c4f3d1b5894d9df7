/*
 * Stand-in for the maker's GeneralSettings (a module no registry serves), written from its callers
 * in this project.
 */
package com.alrito.common.utils;

import java.io.File;
import java.util.Arrays;

public class GeneralSettings {

	/**
	 * The Windows service of a Tomcat folder is named after its service executable in bin: the
	 * .exe that is not the ...w.exe monitor. "" when bin holds none.
	 */
	public static String calcTomcatServiceNameFromPath(String tomcatPath) {
		String[] exes = new File(tomcatPath, "bin").list((dir, name) -> name.toLowerCase().endsWith(".exe")
				&& !name.toLowerCase().endsWith("w.exe"));
		return exes == null ? "" : Arrays.stream(exes).sorted().map(name -> name.substring(0, name.length() - 4))
				.findFirst().orElse("");
	}
}
