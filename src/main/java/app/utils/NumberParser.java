/*
 * Parses numeric text with the standard Java parsers, returning the caller's fallback value
 * instead of throwing when the text is not a valid number.
 */
package app.utils;

public class NumberParser {

	static public double parseDouble(String text, double alternative) {
		try {
			return Double.parseDouble(text);
		} catch (NumberFormatException e) {
			return alternative;
		}
	}

	static public float parseFloat(String text, float alternative) {
		try {
			return Float.parseFloat(text);
		} catch (NumberFormatException e) {
			return alternative;
		}
	}

	/**
	 * For example "12" gives 12, while "12.5" gives the fallback.
	 */
	static public int parseInt(String text, int alternative) {
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return alternative;
		}
	}

}
