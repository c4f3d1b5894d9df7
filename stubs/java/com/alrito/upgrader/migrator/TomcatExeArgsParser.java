/*
 * Stand-in for the maker's TomcatExeArgsParser (a module no registry serves): reads the Tomcat
 * service's Java settings from the Windows registry with "reg query".
 */
package com.alrito.upgrader.migrator;

import com.alrito.common.utils.GeneralSettings;
import com.alrito.upgrader.ProcessesUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class TomcatExeArgsParser {
	private static final String PROCRUN_KEY = "HKLM\\SOFTWARE\\WOW6432Node\\Apache Software Foundation\\Procrun 2.0\\";
	private final Map<String, String> values = new HashMap<>();

	/**
	 * Each value line reads "    name    REG_type    data"; the parts of a REG_MULTI_SZ, which reg
	 * joins with \0, are joined with spaces.
	 */
	public static TomcatExeArgsParser fetchAndParse(String tomcatPath) throws IOException, InterruptedException {
		TomcatExeArgsParser parser = new TomcatExeArgsParser();
		String key = PROCRUN_KEY + GeneralSettings.calcTomcatServiceNameFromPath(tomcatPath) + "\\Parameters\\Java";
		for (String line : ProcessesUtil.runProcessAndGetOutput("reg", "query", key)) {
			String[] parts = line.trim().split("\\s+", 3);
			if (parts.length == 3 && parts[1].startsWith("REG_")) {
				parser.values.put(parts[0], parts[2].replace("\\0", " ").trim());
			}
		}
		return parser;
	}

	public String getJvm() {
		return values.getOrDefault("Jvm", "");
	}

	public String getJvmOptions() {
		return values.getOrDefault("Options", "");
	}

	public String getJvmOptions9() {
		return values.getOrDefault("Options9", "");
	}

	/**
	 * The JvmMx value, 0 when it is not set.
	 */
	public int getMaxMemoryInMB() {
		return Integer.decode(values.getOrDefault("JvmMx", "0"));
	}
}
