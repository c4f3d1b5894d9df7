/*
 * Stand-in for the maker's Tomcat10Migrator (a module no registry serves): checks a Tomcat folder
 * and updates its Windows service through the service executable's //US.
 */
package com.alrito.upgrader.migrator;

import com.alrito.upgrader.ProcessesUtil;
import com.alrito.upgrader.Upgrader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

public class Tomcat10Migrator {
	/** The agent jar that the build copies into the classes. */
	private static final String SPRING_INSTRUMENT_JAR = "spring-instrument-6.2.19.jar";

	public static boolean validateTomcatPath(File tomcatDir) {
		return new File(tomcatDir, "conf").isDirectory() && new File(tomcatDir, "webapps").isDirectory()
				&& new File(tomcatDir, "lib").isDirectory();
	}

	/**
	 * The spring-instrument agent jar in Tomcat's lib, copied there from the classes only when lib holds none.
	 */
	public static File downloadSpringInstrumentIfNeeded(File tomcatDir) throws IOException {
		File lib = new File(tomcatDir, "lib");
		File[] present = lib.listFiles((dir, name) -> name.startsWith("spring-instrument") && name.endsWith(".jar"));
		if (present != null && present.length > 0) {
			return present[0];
		}
		File jar = new File(lib, SPRING_INSTRUMENT_JAR);
		try (InputStream in = Tomcat10Migrator.class.getResourceAsStream("/" + SPRING_INSTRUMENT_JAR)) {
			Files.copy(in, jar.toPath());
		}
		return jar;
	}

	public static int addJavaAgentToTomcat(String tomcatPath, File instrumentJar) throws IOException, InterruptedException {
		return updateService(tomcatPath, "++JvmOptions9", "-javaagent:" + instrumentJar.getAbsolutePath());
	}

	public static int addXXOmitStackTraceInFastThrow(String tomcatPath) throws IOException, InterruptedException {
		return updateService(tomcatPath, "++JvmOptions", "-XX:-OmitStackTraceInFastThrow");
	}

	public static int addUserLanguageUS(String tomcatPath) throws IOException, InterruptedException {
		return updateService(tomcatPath, "++JvmOptions", "-Duser.language=en;-Duser.country=US");
	}

	private static int updateService(String tomcatPath, String option, String value) throws IOException, InterruptedException {
		return ProcessesUtil.runProcessToConsole(Upgrader.calcTomcatExeFile(tomcatPath).getAbsolutePath(), "//US", option, value);
	}
}
