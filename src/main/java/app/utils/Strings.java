/*
 * Null-safe emptiness checks; isEmpty and notEmpty are aliases of isNullOrEmpty and isNotEmpty.
 */
package app.utils;

/**
 * Null-safe string checks
 */
public class Strings {
	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isEmpty(String s) {
		return isNullOrEmpty(s);
	}

	public static boolean isNotEmpty(String s) {
		return !isNullOrEmpty(s);
	}

	public static boolean notEmpty(String s) {
		return !isNullOrEmpty(s);
	}

	/**
	 * A string of only whitespace counts as blank, while isNullOrEmpty still counts it as not
	 * empty.
	 */
	public static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static boolean hasText(String s) {
		return !isBlank(s);
	}
}
