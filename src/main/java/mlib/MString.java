package mlib;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MString {

	/** The string repeated count times. */
	public static String chars(String s, int count) {
		// A zero or negative count gives "" instead of the exception String.repeat throws.
		return count <= 0 ? "" : s.repeat(count);
	}

	/** The longest common prefix of a and b. */
	public static String commonPrefix(String a, String b) {
		int n = Math.min(a.length(), b.length());
		int i = 0;
		while (i < n && a.charAt(i) == b.charAt(i)) i++;
		return a.substring(0, i);
	}

	/**
	 * Splits off the first match of regex: [text without the match, the match or ""].
	 */
	public static String[] getRX(String text, String regex) {
		Matcher m = Pattern.compile(regex).matcher(text);
		if (!m.find()) return new String[] {text, ""};
		// For example, ("ab12cd", "\\d+") gives {"abcd", "12"}.
		return new String[] {text.substring(0, m.start()) + text.substring(m.end()), m.group()};
	}

	/** True for a non-empty string of digits only. */
	public static boolean isNumeric(String s) {
		if (s == null || s.isEmpty()) return false;
		for (int i = 0; i < s.length(); i++)
			if (!Character.isDigit(s.charAt(i))) return false;
		return true;
	}

	/** The number left-padded with zeros to width, e.g. (7,4) gives "0007". */
	public static String lZeroPad(int value, int width) {
		// A negative value keeps its sign inside the width: (-7,4) gives "-007". A longer number
		// is not cut.
		return String.format("%0" + width + "d", value);
	}

	/** The string right-padded with spaces to width. */
	public static String rPad(String s, int width) {
		StringBuilder sb = new StringBuilder(s == null ? "" : s);
		while (sb.length() < width) sb.append(' ');
		return sb.toString();
	}
}
