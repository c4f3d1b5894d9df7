/*
 * Stand-in for the maker's CryptoUtils (a module no registry serves): only the member this project
 * calls.
 */
package com.alrito.upgrader;

public class CryptoUtils {

	public static boolean isEmptyOrNull(String text) {
		return text == null || text.isEmpty();
	}
}
