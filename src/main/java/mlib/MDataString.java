package mlib;

/**
 * Text for SQL string literals.
 */
public class MDataString {

	/** s with each single quote doubled, for use between quotes in SQL; null gives "". */
	public static String toSQL(String s) {
		// Doubling is how SQL escapes a quote inside a literal, e.g. O'Neil becomes O''Neil.
		return s == null ? "" : s.replace("'", "''");
	}
}
