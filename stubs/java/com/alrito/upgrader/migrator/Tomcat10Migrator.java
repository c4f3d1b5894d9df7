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
import java.net.URI;
import java.nio.file.Files;

public class Tomcat10Migrator {
	private static final String SPRING_INSTRUMENT_URL =
			"https://repo1.maven.org/maven2/org/springframework/spring-instrument/6.2.19/spring-instrument-6.2.19.jar";

	public static boolean validateTomcatPath(File tomcatDir) {
		return new File(tomcatDir, "conf").isDirectory() && new File(tomcatDir, "webapps").isDirectory()
				&& new File(tomcatDir, "lib").isDirectory();
	}

	/**
	 * The spring-instrument agent jar in Tomcat's lib, downloaded only when lib holds none.
	 */
	public static File downloadSpringInstrumentIfNeeded(File tomcatDir) throws IOException {
		File lib = new File(tomcatDir, "lib");
		File[] present = lib.listFiles((dir, name) -> name.startsWith("spring-instrument") && name.endsWith(".jar"));
		if (present != null && present.length > 0) {
			return present[0];
		}
		File jar = new File(lib, SPRING_INSTRUMENT_URL.substring(SPRING_INSTRUMENT_URL.lastIndexOf('/') + 1));
		try (InputStream in = URI.create(SPRING_INSTRUMENT_URL).toURL().openStream()) {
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
