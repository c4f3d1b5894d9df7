/*
 * Collects installer settings interactively, printing prompts to standard output and reading
 * answers from standard input. Each answer is cached in a static map keyed by the exact prompt
 * text, so repeating a question returns the earlier answer without reading again, and
 * updateServerAddress writes into that same map to preset an answer. The key prompt may request a
 * key remotely after choosing a sub server, and an extras path given as an http(s) URL is
 * downloaded to a local file with progress output. error closes the reader and exits the JVM; ok
 * only closes it.
 */
package com.alrito.installer;

import com.alrito.common.utilities.ObjectChecker;
import com.alrito.upgrader.CryptoUtils;
import com.alrito.upgrader.UpgLcMngr;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TextModeInstallationInfoProvider implements InstallationInfoProvider {
	/**
	 * Wraps System.in and is shared by every read; closing it also closes System.in, after which
	 * reads fail and return null.
	 */
	private BufferedReader in;

	public TextModeInstallationInfoProvider() {
		init();
	}

	private void init() {
		in = new BufferedReader(new InputStreamReader(System.in));
	}

	@Override
	public String pwd() {
		String msg = "Please provide the key provided to you by the vendor dev team";
		if (providedInputs.containsKey(msg)) {
			return providedInputs.get(msg);
		}
		System.out.println("If you want to request a key, please type the customer name, if you already have a key "
				+ "type it please.");
		String response = readLineFromStdIn();
		// End of input or an empty line yields an empty string that is not cached, so the next
		// call asks again.
		if (ObjectChecker.isEmptyOrNull(response)) {
			return "";
		}
		// short input is treated as a customer name, long input as the key itself
		if (response.length() < 100) {
			// A failed request returns an empty string, and that empty key is cached like a real
			// one.
			String key = requestKey(response);
			providedInputs.put(msg, key);
			return key;
		} else {
			providedInputs.put(msg, response);
			return response;
		}
	}

	/**
	 * With no sub servers listed, the key is requested with a null sub server; otherwise up to
	 * three answers are checked against the comma-separated list.
	 */
	private String requestKey(String customer) {
		String customerSubServers = UpgLcMngr.fetchSubServers(customer);
		String msg;
		String subServer = null;
		if (ObjectChecker.isNotEmptyOrNull(customerSubServers)) {
			List<String> subServers = Arrays.asList(customerSubServers.split(","));
			int count = 0;
			do {
				count++;
				msg = "Please select sub server, it must be one of the following: " + customerSubServers;
				// Without clearing the cached answer, prompt would hand back the first rejected
				// answer on all three attempts.
				providedInputs.remove(msg);
				subServer = prompt(msg);
				if (CryptoUtils.isEmptyOrNull(subServer)) {
					System.out.println("You must specify a subserver");
				} else if (!subServers.contains(subServer.trim())) {
					System.out.println(
							"The sub server " + subServer + " is not a valid sub server for the customer " + customer);
					// Resetting to empty keeps the loop condition true, so a wrong name counts as
					// a failed attempt.
					subServer = "";
				}
			} while (ObjectChecker.isEmptyOrNull(subServer) && count < 3);
			if (ObjectChecker.isEmptyOrNull(subServer)) {
				System.out.println(
						"The system requested that you provide a valid sub server for THREE times and "
								+ "you are ignoring that request, please contact technical support");
				return "";
			}
		}
		String keyId = UpgLcMngr.requestKey(customer, subServer, "headless-installer");
		// a reply containing spaces is an error message rather than a key
		if (keyId.contains(" ")) {
			System.out.println("Could not request a key, reason: " + keyId);
			return "";
		}
		return keyId;
	}

	@Override
	public String dataBaseServer() {
		return prompt("Database server", "localhost");
	}

	@Override
	public String dataBaseType() {
		return prompt("Database type", "sqlserver");
	}

	@Override
	public boolean shouldStartUpgrader() {
		return ObjectChecker.isTrue(prompt("Would you like to download latest release? (yes/no)", "yes"));
	}

	@Override
	public String subRelease() {
		return prompt("Sub Release", "");
	}

	@Override
	public String databasePort() {
		return prompt("Database port", "1433");
	}

	@Override
	public String databaseName() {
		return prompt("dbname", "namaerp");
	}

	@Override
	public String databaseUserName() {
		return prompt("username", "sa");
	}

	@Override
	public String erpWarsPath() {
		String warsPath = prompt("extras.zip path", "https://downloads.example/bin/extras/extras.zip");
		// Only http and https values are downloaded; any other text is returned unchanged as a
		// local path.
		if (warsPath.toLowerCase().startsWith("http://") || warsPath.toLowerCase().startsWith("https://")) {
			try {
				System.out.println();
				File downloaded = FileDownloader.download(warsPath, new ProgressHandler() {
					// Stays zero until the downloader reports a length.
					private long contentLength;

					@Override
					public void onReadProgress(long read) throws InterruptedException {
						System.out.print("\rDownloading: " + FileDownloader.percent(read, contentLength) + "%");
					}

					@Override
					public void onContentLengthAvailable(long contentLength) {
						this.contentLength = contentLength;
					}
				}, FileDownloader.timeStampedFile("erp", ".", warsPath));
				if (downloaded == null) {
					// error terminates the JVM.
					error("Could not download");
					return null;
				}
				return downloaded.getAbsolutePath();
			} catch (IOException e) {
				error(e.getMessage());
				return warsPath;
			}
		}
		return warsPath;
	}

	@Override
	public String tomcatPath() {
		return prompt("Please enter tomcat installation folder: ", "/opt/tomcat/");
	}

	@Override
	public String databasePassword() {
		return prompt("Database password", "");
	}

	@Override
	public void error(String error) {
		System.err.println(error);
		try {
			in.close();
		} catch (Exception e) {
		}
		// An exit status of -1 is reported as 255 on POSIX shells.
		System.exit(-1);
	}

	@Override
	public void ok() {
		try {
			in.close();
		} catch (Exception e) {
		}
	}

	private String prompt(String msg) {
		return prompt(msg, null);
	}

	private String prompt(String msg, String defaultValue) {
		// containsKey is used, so a cached null answer is returned as well.
		if (providedInputs.containsKey(msg)) {
			return providedInputs.get(msg);
		}
		String value = promptFromStdIn(msg, defaultValue);
		providedInputs.put(msg, value);
		return value;
	}

	private String promptFromStdIn(String msg, String defaultValue) {
		System.out.println(
				defaultValue == null ? msg : ("Please input " + msg + " (enter to use default '" + defaultValue + "')"));
		String input = readLineFromStdIn();
		// Whitespace-only input counts as empty; other input is returned untrimmed.
		if (input == null || input.trim().isEmpty()) {
			return defaultValue;
		} else {
			return input;
		}
	}

	private String readLineFromStdIn() {
		String input = null;
		try {
			// Read errors are swallowed, so both failure and end of input give null.
			input = in.readLine();
		} catch (Exception e) {
		}
		return input;
	}

	/**
	 * Static, so answers are shared by all instances for the life of the JVM.
	 */
	private static final Map<String, String> providedInputs = new HashMap<>();

	@Override
	public void info(String msg) {
		System.out.println(msg);
	}

	@Override
	public String tomcatServiceName() {
		// On Windows the interface default is used and nothing is prompted or cached.
		if (Platform.isWindows()) {
			return InstallationInfoProvider.super.tomcatServiceName();
		}
		return prompt("Tomcat Server Name", "tomcat");
	}

	@Override
	public String serverAddress() {
		return prompt("Server Address", "http://localhost:8080/");
	}

	@Override
	public boolean updateServerAddress(String serverAddress) {
		// The key matches the serverAddress prompt text, so the next serverAddress call returns
		// this value without prompting.
		providedInputs.put("Server Address", serverAddress);
		return true;
	}

	@Override
	public boolean shouldValidateDBVersion() {
		return true;
	}

	@Override
	public String guiServerURL() {
		return prompt("GUI Server URL (eg. http://abc.erp-server.example:8080/erp/)", "");
	}
}
