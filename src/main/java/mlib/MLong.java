package mlib;

import java.util.Date;

public class MLong {

	/** Lenient parse: a value that is not a whole number gives 0. */
	public static long value(String s) {
		if (s == null) return 0;
		try {
			// Decimals and out-of-range values also give 0.
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** A date as epoch milliseconds; null gives 0. */
	public static long value(Date date) {
		return date == null ? 0 : date.getTime();
	}
}
