package com.alrito.installer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Java wrapper for a PowerShell script that lists listening TCP ports and their processes.
 */
public class PortListenerFinder {

	// Record to hold the process and port information (DTO)
	public record ProcessPortInfo(
			String processPath,
			int port,
			int processId,
			String processName) {
	}

	/**
	 * Emits one line per listener in the form port|pid|name|path; listeners whose process cannot
	 * be resolved are skipped.
	 */
	private static final String POWERSHELL_SCRIPT = """
			Get-NetTCPConnection -State Listen | ForEach-Object {
			    $process = Get-Process -Id $_.OwningProcess -ErrorAction SilentlyContinue
			    if ($process) {
			        Write-Output "$($_.LocalPort)`|$($_.OwningProcess)`|$($process.ProcessName)`|$($process.Path)"
			    }
			}
			""";

	/**
	 * Executes the PowerShell script to find listening ports and their associated
	 * processes.
	 *
	 * @return A list of ProcessPortInfo objects.
	 * @throws IOException          if there's an issue with running the process or
	 *                              reading its output, or the script fails.
	 * @throws InterruptedException if the process waiting is interrupted.
	 */
	public List<ProcessPortInfo> getListeningProcesses() throws IOException, InterruptedException {
		List<ProcessPortInfo> processes = new ArrayList<>();

		ProcessBuilder processBuilder = new ProcessBuilder(
				"powershell.exe",
				"-Command",
				POWERSHELL_SCRIPT);
		// stderr is merged into the output, so error text passes through the same filter as the
		// data lines.
		processBuilder.redirectErrorStream(true);

		Process process = processBuilder.start();

		try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			String line;
			String previousLine = null;
			while ((line = reader.readLine()) != null) {

				// Rejoin output lines that the console wrapped
				if (previousLine != null && line.startsWith("|")) {
					line = previousLine.trim() + line;
				}
				previousLine = null;

				line = line.trim();
				// Lines without | are held back in case the next line continues them.
				if (line.contains("|")) { // Simple check to filter out potential console messages
					ProcessPortInfo info = parseProcessLine(line);
					if (info != null) {
						processes.add(info);
					}
				} else
					previousLine = line;
			}
		}

		// The output is read to the end before waiting, so the process cannot block on a full
		// pipe.
		int exitCode = process.waitFor();
		if (exitCode != 0) {
			throw new IOException("PowerShell script execution failed with exit code: " + exitCode);
		}

		return processes;
	}

	/**
	 * Parses a single line of output from the PowerShell script.
	 *
	 * @param line The line to parse.
	 * @return A ProcessPortInfo object or null if the line is invalid.
	 */
	private ProcessPortInfo parseProcessLine(String line) {
		try {
			// A limit of 5 keeps any | inside the path in the fifth part, so the path in the
			// fourth part ends there.
			List<String> parts = Arrays.asList(line.split("\\|", 5));
			if (parts.size() < 4) {
				return null; // Not enough parts for a valid line
			}

			int port = Integer.parseInt(parts.get(0).trim());
			int processId = Integer.parseInt(parts.get(1).trim());
			String processName = parts.get(2).trim();
			String processPath = parts.get(3).trim();

			// Handle cases where Path might be "null" or empty string
			if (processPath.isEmpty() || processPath.equalsIgnoreCase("null")) {
				processPath = "N/A";
			}

			return new ProcessPortInfo(processPath, port, processId, processName);
		} catch (NumberFormatException e) {
			// Handle cases where parsing fails
			e.printStackTrace();
			System.err.println("Failed to parse line: " + line + " - " + e.getMessage());
			return null;
		}
	}

	/**
	 * Finds processes listening on a specific port.
	 *
	 * @param targetPort The port number to search for.
	 * @return A filtered list of ProcessPortInfo objects.
	 */
	public List<ProcessPortInfo> getListeningProcessesForPort(int targetPort) throws IOException, InterruptedException {
		// Runs the whole script on every call.
		return getListeningProcesses().stream()
				.filter(info -> info.port() == targetPort)
				.toList();
	}

	public static void main(String[] args) {
		PortListenerFinder finder = new PortListenerFinder();
		try {
			// Get all listening processes
			System.out.println("Finding all listening processes...\n");
			List<ProcessPortInfo> processes = finder.getListeningProcesses();
			if (processes.isEmpty()) {
				System.out.println("No listening processes found.");
			} else {
				System.out.printf("%-8s %-10s %-20s %s%n", "Port", "PID", "Process Name", "Process Path");
				System.out.println("-".repeat(80));
				processes.stream()
						.sorted((a, b) -> Integer.compare(a.port(), b.port())) // Sort by port
						.forEach(info -> System.out.printf(
								"%-8d %-10d %-20s %s%n",
								info.port(), info.processId(), info.processName(), info.processPath()));
			}

		} catch (IOException | InterruptedException e) {
			System.err.println("Error executing PowerShell script: " + e.getMessage());
			e.printStackTrace();
		}
	}
}
