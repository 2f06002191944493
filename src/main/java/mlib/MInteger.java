package mlib;

public class MInteger {

	/** Lenient parse: a value that is not a whole number gives 0. */
	public static int value(String s) {
		if (s == null) return 0;
		try {
			// Out-of-range input such as "3000000000", and decimals such as "1.5", also give 0.
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** A numeric column value as int; null or a non-number gives 0. */
	public static int value(Object value) {
		// intValue drops fractions and wraps large longs, e.g. 2.9 gives 2.
		if (value instanceof Number) return ((Number) value).intValue();
		// Other types are parsed from their text.
		return value == null ? 0 : value(value.toString());
	}

	public static int max(int a, int b) {
		return Math.max(a, b);
	}

	public static int min(int a, int b) {
		return Math.min(a, b);
	}
}
