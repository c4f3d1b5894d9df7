/*
 * Stand-in for the client of the vendor's licence server, which cannot be had here. It ALWAYS
 * REFUSES: no key is ever accepted, no key is issued, and nothing is read out of a key. No key,
 * setting or date changes that.
 */
package com.alrito.upgrader;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class UpgLcMngr {
	private static final String NO_SERVER = "the licence server is not available to this installer";

	/**
	 * Answers why the key was refused; never "valid".
	 */
	public static String checkKey(String key) {
		return "The key was refused: " + NO_SERVER;
	}

	/**
	 * Answers the refusal sentence instead of a key.
	 */
	public static String requestKey(String customer, String subServer, String requester) {
		return "No key was issued for " + customer + ": " + NO_SERVER;
	}

	/**
	 * Lists no sub servers.
	 */
	public static String fetchSubServers(String customer) {
		return "";
	}

	public static String customerName(String key) {
		return "";
	}

	public static String subServer(String key) {
		return "";
	}

	/**
	 * Stores the key text, as given, in the Tomcat folder's lib/nama.key.
	 */
	public static void installKey(String tomcatPath, String key) throws IOException {
		Files.writeString(new File(tomcatPath, "lib/nama.key").toPath(), key, StandardCharsets.UTF_8);
	}
}
