package vrex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The SQL pre-filter of a part-number range (VMNRP runs it, then inRange decides): a LIKE on the
 * prefix the whole range shares, an equality for a single part.
 */
class ProgramsTest {

	@Test
	void rangeWhereClause() {
		// Worked: A2..A9 sort between A1 and A10, so only "A" is shared. A15..A19 all share "A1".
		assertEquals("[!--$CN--] like 'A%'", VMNR.SQLWhereClause(new String[] {"A1", "A10"}));
		// Worked: from "5" to "50" covers names like "6" and "49", so no prefix holds and LIKE
		// matches everything.
		assertEquals("[!--$CN--] like '%'", VMNR.SQLWhereClause(new String[] {"5", "50"}));
		assertEquals("[!--$CN--] like 'A1%'", VMNR.SQLWhereClause(new String[] {"A15", "A19"}));
		// '_' is a LIKE wildcard, so it is escaped with '~'.
		assertEquals("[!--$CN--] like 'A~_%' escape '~'", VMNR.SQLWhereClause(new String[] {"A_1", "A_10"}));
		// A null upper bound gives an equality, and the quote is doubled for SQL.
		assertEquals("[!--$CN--] = 'O''1'", VMNR.SQLWhereClause(new String[] {"O'1", null}));
	}
}
