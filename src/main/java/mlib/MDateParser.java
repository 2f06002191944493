/*
 * Parses one fixed fourteen-digit date-time form strictly, turning every rejection into an
 * MException that quotes the input.
 */
package mlib;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MDateParser {

	/** Parses "YYYYMMDDHHMMSS", e.g. "20240131235900". */
	public static Date parseDateString_YYYYMMDDHHMMSS(String s) throws MException {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
		f.setLenient(false);
		try {
			// Null, or any trimmed length other than 14, fails here before any parsing.
			if (s == null || s.trim().length() != 14) throw new ParseException(s, 0);
			return f.parse(s.trim());
		} catch (ParseException e) {
			throw new MException("[MDateParser][Parse] Error: '" + s + "' is not a date of the form YYYYMMDDHHMMSS");
		}
	}
}
