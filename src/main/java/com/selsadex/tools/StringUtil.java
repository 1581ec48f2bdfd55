package com.selsadex.tools;

import java.util.Random;

/**
 * String helpers for summaries, share texts and image ids.
 */
public final class StringUtil {

	private static final String ID_CHARS =
			"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final Random RANDOM = new Random();

	private StringUtil() {
	}

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/**
	 * Text longer than maxLength is cut to maxLength characters and "..." is appended. Null gives "".
	 */
	public static String ellipsizeString(String text, int maxLength) {
		if (text == null) return "";
		return text.length() <= maxLength ? text : text.substring(0, maxLength) + "...";
	}

	/**
	 * Letters and digits only, so the result is safe inside an [img id="..."] tag.
	 */
	public static String generateRandomString(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
		}
		return sb.toString();
	}

	/**
	 * Each run of line breaks becomes one space, for one-line summaries. Null gives "".
	 */
	public static String replaceNewline(String text) {
		return text == null ? "" : text.replaceAll("[\\r\\n]+", " ");
	}
}
