package csl;

import java.util.ArrayList;

import mlib.MException;

/**
 * Text helpers for CSL expressions.
 * <p>
 * An expression is made of element names joined by the keywords {@code and}, {@code or},
 * {@code not} (any case) and parentheses. A name is bare ({@code e1}, {@code 123}: it runs to the
 * next blank, parenthesis, quote or bracket), {@code "quoted"} or {@code [bracketed]}; the last two
 * may hold blanks, parentheses and keywords.
 */
public class CSLUtil {

	/**
	 * The element names of a CSL expression in order of first appearance, without repeats; null
	 * for a null or blank expression. Bare names are returned as written, quoted names without
	 * their quotes, and bracketed names with their brackets, e.g. {@code a and ("b c" or [d])}
	 * gives a, b c, [d]. Only the names are read: the expression is not checked for syntax.
	 */
	public static ArrayList<String> getCSLElements(String csl) throws MException {
		if (csl == null || csl.isBlank()) return null;
		ArrayList<String> list = new ArrayList<String>();
		for (Token t : tokens(csl, "[CSLUtil][GetCSLElements]")) {
			// Bracketed names keep their raw text, so "[d]" and "[ d ]" count as different names
			// here.
			String name = t.iKind == Token.BRACKETED ? t.iRaw : t.iText;
			// Keywords and parentheses are skipped. Nothing here checks that the expression
			// parses.
			if (t.isElement() && !list.contains(name)) list.add(name);
		}
		return list;
	}

	/** One token of an expression. */
	static final class Token {
		static final char OPEN = '(', CLOSE = ')', AND = 'A', OR = 'O', NOT = 'N';
		static final char BARE = 'E', QUOTED = 'Q', BRACKETED = 'B';

		final char iKind;
		/** As written, quotes and brackets included. */
		final String iRaw;
		/** The name as written, without quotes or brackets (bracketed names trimmed). */
		final String iText;
		/** Offset in the expression. */
		final int iPos;

		Token(char kind, String raw, String text, int pos) {
			iKind = kind;
			iRaw = raw;
			iText = text;
			iPos = pos;
		}

		boolean isElement() {
			return iKind == BARE || iKind == QUOTED || iKind == BRACKETED;
		}
	}

	/**
	 * Splits an expression into tokens. An unterminated quote or bracket, or an empty quoted or
	 * bracketed name, throws an MException whose message starts with where.
	 */
	static ArrayList<Token> tokens(String csl, String where) throws MException {
		ArrayList<Token> list = new ArrayList<Token>();
		int n = csl.length();
		int i = 0;
		while (i < n) {
			char c = csl.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '(' || c == ')') {
				// A parenthesis token uses the character itself as its kind, which is what OPEN
				// and CLOSE hold.
				list.add(new Token(c, String.valueOf(c), String.valueOf(c), i));
				i++;
			} else if (c == '"' || c == '[') {
				char close = c == '"' ? '"' : ']';
				// There is no escape: the first closing character ends the name. A quoted name
				// can't hold '"', and a bracketed one can't hold ']'.
				int j = csl.indexOf(close, i + 1);
				if (j < 0) {
					throw new MException(where + " Error: unterminated " + (c == '"' ? "quote" : "bracket")
							+ " at offset " + i + " in '" + csl + "'");
				}
				String text = csl.substring(i + 1, j);
				// Only bracketed names are trimmed. A quoted name keeps its blanks, but an
				// all-blank one throws below.
				if (c == '[') text = text.trim();
				if (text.isBlank()) {
					throw new MException(where + " Error: empty element name at offset " + i + " in '" + csl + "'");
				}
				list.add(new Token(c == '"' ? Token.QUOTED : Token.BRACKETED, csl.substring(i, j + 1), text, i));
				i = j + 1;
			} else {
				int j = i;
				while (j < n && !Character.isWhitespace(csl.charAt(j)) && "()\"[".indexOf(csl.charAt(j)) < 0) j++;
				String word = csl.substring(i, j);
				char kind = Token.BARE;
				// Keywords match in any case, and only as whole words, so "andx" is an element.
				if (word.equalsIgnoreCase("and")) kind = Token.AND;
				else if (word.equalsIgnoreCase("or")) kind = Token.OR;
				else if (word.equalsIgnoreCase("not")) kind = Token.NOT;
				list.add(new Token(kind, word, word, i));
				i = j;
			}
		}
		return list;
	}
}
