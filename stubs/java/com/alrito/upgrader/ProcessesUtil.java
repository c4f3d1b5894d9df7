/*
 * Stand-in for the maker's ProcessesUtil (a module no registry serves): runs programs, and reads
 * Windows service states through sc and net.
 */
package com.alrito.upgrader;

import com.alrito.common.utilities.ObjectChecker;
import com.alrito.common.utilities.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;

public class ProcessesUtil {

	/**
	 * The states that "sc query" numbers from 1.
	 */
	public enum ServiceStatus {
		STOPPED, START_PENDING, STOP_PENDING, RUNNING, CONTINUE_PENDING, PAUSE_PENDING, PAUSED, UNKNOWN
	}

	public static int runProcessToConsole(String... command) throws IOException, InterruptedException {
		return runProcessToConsole(null, command);
	}

	/**
	 * Runs the command with this console's streams and answers its exit code.
	 */
	public static int runProcessToConsole(File directory, String... command) throws IOException, InterruptedException {
		return new ProcessBuilder(command).directory(directory).inheritIO().start().waitFor();
	}

	public static List<String> runProcessAndGetOutput(String... command) throws IOException, InterruptedException {
		return runProcessAndGetOutput(null, builder -> {
		}, command);
	}

	/**
	 * Answers the lines the command printed, error output included.
	 */
	public static List<String> runProcessAndGetOutput(File directory, Consumer<ProcessBuilder> customizer,
			String... command) throws IOException, InterruptedException {
		ProcessBuilder builder = new ProcessBuilder(command).directory(directory).redirectErrorStream(true);
		customizer.accept(builder);
		Process process = builder.start();
		List<String> lines;
		try (BufferedReader reader = process.inputReader()) {
			lines = reader.lines().toList();
		}
		process.waitFor();
		return lines;
	}

	public static ServiceStatus getServiceStatus(String serviceName) throws IOException, InterruptedException {
		// sc query prints a line such as "STATE              : 4  RUNNING"
		return runProcessAndGetOutput("sc", "query", serviceName).stream()
				.filter(line -> line.trim().startsWith("STATE"))
				.map(line -> ObjectChecker.tryParseInt(StringUtils.substringBefore(StringUtils.substringAfter(line, ":").trim(), " ")))
				.filter(code -> code != null && code >= 1 && code <= ServiceStatus.PAUSED.ordinal() + 1)
				.map(code -> ServiceStatus.values()[code - 1]).findFirst().orElse(ServiceStatus.UNKNOWN);
	}

	public static int startService(String serviceName) throws IOException, InterruptedException {
		return runProcessToConsole("net", "start", serviceName);
	}
}
