package mlib;

/**
 * Lexicographic increment of letter sequences.
 */
public class MLexi {

	/**
	 * The successor of an alphabetic segment, counting A..Z like digits: "A" gives "B", "AZ" gives
	 * "BA", "Z" gives "AA". Each letter keeps its case; a new leading letter takes the case of the
	 * first one. Other characters are left alone and carried over; null or "" gives "A".
	 */
	public static String next(String s) {
		if (s == null || s.isEmpty()) return "A";
		char[] cs = s.toCharArray();
		for (int i = cs.length - 1; i >= 0; i--) {
			char c = cs[i];
			// Z wraps to A and the carry moves one place left.
			if (c == 'Z') {
				cs[i] = 'A';
			} else if (c == 'z') {
				cs[i] = 'a';
			} else if ((c >= 'A' && c < 'Z') || (c >= 'a' && c < 'z')) {
				cs[i] = (char) (c + 1);
				return new String(cs);
			}
		}
		// Every letter wrapped around, e.g. "ZZ" became "AA": one more digit in front.
		char first = Character.isLowerCase(s.charAt(0)) ? 'a' : 'A';
		// When s starts with a non-letter the new letter is upper case, e.g. "9Z" gives "A9A".
		return first + new String(cs);
	}
}
