/*
 * Stand-in for the maker's StringUtils (a module no registry serves): hands on to commons-lang3,
 * and answers "" where that gives null, since callers trim the result at once.
 */
package com.alrito.common.utilities;

import static org.apache.commons.lang3.StringUtils.defaultString;

public class StringUtils {

	public static String substringAfter(String text, String separator) {
		return defaultString(org.apache.commons.lang3.StringUtils.substringAfter(text, separator));
	}

	public static String substringAfterLast(String text, String separator) {
		return defaultString(org.apache.commons.lang3.StringUtils.substringAfterLast(text, separator));
	}

	public static String substringBefore(String text, String separator) {
		return defaultString(org.apache.commons.lang3.StringUtils.substringBefore(text, separator));
	}

	public static String substringBetween(String text, String open, String close) {
		return defaultString(org.apache.commons.lang3.StringUtils.substringBetween(text, open, close));
	}

	public static String getInnerString(String text, String open, String close) {
		return substringBetween(text, open, close);
	}

	/**
	 * The first text from open to close with both markers kept, or "" when there is none.
	 */
	public static String substringBetweenIncludingOpenAndClose(String text, String open, String close) {
		String inner = org.apache.commons.lang3.StringUtils.substringBetween(text, open, close);
		return inner == null ? "" : open + inner + close;
	}
}
