package vrex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import csl.CSLBooleanExp;
import csl.CSLEvaluate;
import csl.CSLListMerge;
import csl.CSLMem;
import csl.CSLUtil;
import mlib.MException;
import mlib.MO;

/**
 * The CSL rule language's own rules, evaluated with CSLBooleanExp and a small evaluator: names
 * starting with t are true, with f false (CapabilityRuleTest goes through VMCapabilityCSLEval).
 */
class CSLRuleTest {

	/** Records "name@evalIndex" per element and "squelch:index" per discarded branch. */
	static class Rec implements CSLEvaluate {
		/**
		 * Cases assert on this list, so the order of entries is part of what they check.
		 */
		final List<String> log = new ArrayList<String>();

		@Override
		public boolean eval(MO mo, CSLMem mem, String element) throws MException {
			log.add(element + "@" + mem.getEvalIndex());
			if (element.startsWith("t")) return true;
			if (element.startsWith("f")) return false;
			// Any name outside t/f fails the case, so a parser that passed an operator or bracket
			// through as a name would be caught.
			throw new MException("unknown element " + element);
		}

		@Override
		public void squelch(int evalIndex) {
			log.add("squelch:" + evalIndex);
		}
	}

	static boolean eval(String exp) throws MException {
		// Runs with no MO and no shared memory.
		return CSLBooleanExp.eval(null, 'X', null, new Rec(), exp);
	}

	@Test
	void operatorsPrecedenceAndParentheses() throws MException {
		assertTrue(eval(""));                       // no roles: the " and "-joined list is empty
		assertTrue(eval("t1 and t2"));
		assertFalse(eval("t1 and f1"));
		assertTrue(eval("f1 or t1"));
		assertFalse(eval("f1 or f2"));
		assertTrue(eval("not f1"));
		assertTrue(eval("t1 or t2 and f1"));        // and binds tighter than or
		assertFalse(eval("(t1 or t2) and f1"));
		assertFalse(eval("not t1 or f1"));          // not binds tighter than or
		assertTrue(eval("not (t1 and f1)"));
		assertTrue(eval("T1 AND Not F1 Or f2"));    // keywords and bare names in any case
		assertTrue(eval("((t1)and(not f1))"));

		Rec r = new Rec();
		assertTrue(CSLBooleanExp.eval(null, 'X', null, r, "t1 or f1 or t2"));
		// There is no short-circuit: t1 already decides the or, yet f1 and t2 are still evaluated
		// at indexes 2 and 3. Only the false operand f1 is squelched.
		assertEquals(Arrays.asList("t1@1", "f1@2", "t2@3", "squelch:2"), r.log); // every element evaluated
	}

	@Test
	void quotedAndBracketedNames() throws MException {
		Rec r = new Rec();
		assertTrue(CSLBooleanExp.eval(null, 'X', null, r, "\"t with spaces\" and [ t2 ] and not \"f or t\""));
		// The quotes and brackets are stripped before a name reaches eval. The or inside "f or t"
		// is part of that name, not an operator.
		assertEquals(Arrays.asList("t with spaces@1", "t2@2", "f or t@3"), r.log);

		assertEquals(Arrays.asList("c1", "Name With Spaces", "[B2]", "123"),
				CSLUtil.getCSLElements("c1 and (\"Name With Spaces\" or [B2]) and not 123 or c1"));
		// Both null and blank input give null, not an empty list.
		assertNull(CSLUtil.getCSLElements(null));
		assertNull(CSLUtil.getCSLElements("  "));
	}

	@Test
	void syntaxErrors() {
		// The errors in order: unclosed parenthesis, stray closing one, trailing operator, leading
		// operator, two adjacent names, empty parentheses, unclosed quote.
		for (String exp : new String[] {"(t1 and t2", "t1)", "t1 and", "or t1", "t1 t2", "()", "\"t1"}) {
			Rec r = new Rec();
			MException e = assertThrows(MException.class, () -> CSLBooleanExp.eval(null, 'X', null, r, exp), exp);
			assertTrue(e.getMessage().startsWith("[CSLBooleanExp][Eval] Error:"), e.getMessage());
			assertTrue(r.log.isEmpty(), exp);     // parsed before any element is evaluated
		}
	}

	@Test
	void discardedBranchesAreSquelched() throws MException {
		Rec r = new Rec();
		assertFalse(CSLBooleanExp.eval(null, 'X', null, r, "(f1 or t1) and f2"));
		// the or drops f1; the false and then drops its true operand (f1 or t1) but keeps f2
		assertEquals(Arrays.asList("f1@1", "t1@2", "squelch:1", "f2@3", "squelch:2"), r.log);

		// Nested evaluation shares the memory: indexes stay distinct, and dropping an element drops
		// the branches evaluated inside it.
		CSLMem mem = new CSLMem();
		Rec nested = new Rec() {
			@Override
			public boolean eval(MO mo, CSLMem m, String element) throws MException {
				if (!element.equals("tcap")) return super.eval(mo, m, element);
				log.add(element + "@" + m.getEvalIndex());
				return CSLBooleanExp.eval(mo, 'X', m, this, "t1 and t2");
			}
		};
		assertFalse(CSLBooleanExp.eval(null, 'X', mem, nested, "tcap and f1"));
		assertEquals(Arrays.asList("tcap@1", "t1@2", "t2@3", "f1@4", "squelch:1", "squelch:2", "squelch:3"),
				nested.log);
		// The shared memory's index is back at 0 once the outermost evaluation returns.
		assertEquals(0, mem.getEvalIndex());
	}

	@Test
	void listMergeAlignsKeys() {
		List<String> lines = new ArrayList<String>();
		String[] vinKeys = {"10~L", "20", "10~L", null};
		String[] vmaKeys = {"10~L", "30", null, "10~L"};
		for (String[] ln : CSLListMerge.merge(vinKeys, vmaKeys)) {
			lines.add(ln[0] + "|" + ln[1] + "|" + ln[2]);
		}
		// Each row is key|first index|second index. Equal keys pair by occurrence: the second
		// "10~L" in each list pairs up as 2 and 3. A null never pairs. Unmatched second-list keys
		// follow all first-list rows, in their own order.
		assertEquals(Arrays.asList("10~L|0|0", "20|1|null", "10~L|2|3", "null|3|null", "30|null|1", "null|null|2"),
				lines);
		// An empty second list still gives one row per first-list key.
		assertEquals(2, CSLListMerge.merge(new String[] {"a", "b"}, new String[0]).size());
	}
}
