/*
 * Stand-in for the maker's ObjectChecker (a module no registry serves), written from its callers
 * in this project.
 */
package com.alrito.common.utilities;

import java.util.Arrays;
import java.util.Objects;

public class ObjectChecker {

	public static boolean isEmptyOrNull(Object value) {
		return value == null || value.toString().isEmpty();
	}

	public static boolean isNotEmptyOrNull(Object value) {
		return !isEmptyOrNull(value);
	}

	public static boolean areAllEmptyOrNull(Object... values) {
		return Arrays.stream(values).allMatch(ObjectChecker::isEmptyOrNull);
	}

	public static boolean areEqual(Object first, Object second) {
		return Objects.equals(first, second);
	}

	public static boolean areNotEqual(Object first, Object second) {
		return !areEqual(first, second);
	}

	/**
	 * "true" and "yes", in any case, are true; anything else, null included, is not.
	 */
	public static boolean isTrue(Object value) {
		String text = toStringOrEmpty(value).trim();
		return text.equalsIgnoreCase("true") || text.equalsIgnoreCase("yes");
	}

	public static boolean isFalse_OrNull(Object value) {
		return !isTrue(value);
	}

	/**
	 * Returns null when the text is not a whole number.
	 */
	public static Integer tryParseInt(String text) {
		if (text == null) {
			return null;
		}
		try {
			return Integer.valueOf(text.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	@SafeVarargs
	public static <T> T getFirstNotEmptyObj(T... values) {
		return Arrays.stream(values).filter(ObjectChecker::isNotEmptyOrNull).findFirst().orElse(null);
	}

	public static String toStringOrEmpty(Object value) {
		return value == null ? "" : value.toString();
	}
}
