package csl;

import java.util.ArrayList;

import mlib.MException;
import mlib.MO;

/**
 * Evaluates a CSL boolean expression (see {@link CSLUtil} for the syntax), judging each element
 * with a {@link CSLEvaluate}. {@code not} binds tighter than {@code and}, and {@code and} tighter
 * than {@code or}.
 * <p>
 * Each element evaluation is a branch with its own evaluation index (see {@link CSLMem}). When an
 * {@code and} or {@code or} has its result, the operands that did not decide it are discarded and
 * every index used inside them, nested evaluations included, is passed to
 * {@link CSLEvaluate#squelch(int)}: the false operands of a true {@code or} and the true operands
 * of a false {@code and}. When all operands agree with the result none is discarded; {@code not}
 * discards nothing.
 */
public class CSLBooleanExp {

	/**
	 * The value of expression; a null or blank expression is true.
	 * <p>
	 * mode 'X' evaluates every element, also after the result is known, so the evaluator sees all
	 * of them (evaluators record per-element results); it is the only mode. mem may be null for a
	 * fresh memory. Bare element names are handed to the evaluator in lower case (they are
	 * case-insensitive like the keywords), quoted and bracketed names as written. The whole
	 * expression is parsed before any element is evaluated, so a syntax error (unbalanced
	 * parenthesis, missing operand or operator, unterminated quote or bracket) throws before the
	 * evaluator is called.
	 */
	public static boolean eval(MO mo, char mode, CSLMem mem, CSLEvaluate evaluator, String expression)
			throws MException {
		// 'X' is the only mode accepted, so any other mode throws before parsing.
		if (mode != 'X') throw new MException("[CSLBooleanExp][Eval] Error: unsupported mode '" + mode + "'");
		if (expression == null || expression.isBlank()) return true;
		Node root = new Parser(expression).parse();
		// A caller's memory is reused as is. Nested evaluations then draw indexes after those of
		// the outer one.
		return value(mo, mem == null ? new CSLMem() : mem, evaluator, root);
	}

	/** A parsed expression: an element (iName), a not (one argument) or an and/or (two or more). */
	private static final class Node {
		final char iOp;
		final String iName;
		final ArrayList<Node> iArgs = new ArrayList<Node>();

		Node(char op, String name) {
			iOp = op;
			iName = name;
		}
	}

	private static boolean value(MO mo, CSLMem mem, CSLEvaluate ev, Node n) throws MException {
		if (n.iOp == CSLUtil.Token.BARE) {
			// Restored in finally, so even when the evaluator throws, the enclosing element's
			// index is current again.
			int saved = mem.enter();
			try {
				return ev.eval(mo, mem, n.iName);
			} finally {
				mem.leave(saved);
			}
		}
		if (n.iOp == CSLUtil.Token.NOT) return !value(mo, mem, ev, n.iArgs.get(0));

		int k = n.iArgs.size();
		boolean[] v = new boolean[k];
		// Operand i owns the indexes from[i] up to from[i+1]-1, including nested ones. Example:
		// three single elements starting at index 1 give from = {1, 2, 3, 4}.
		int[] from = new int[k + 1];
		boolean and = n.iOp == CSLUtil.Token.AND;
		boolean r = and;
		// There is no short-circuit: every operand is evaluated even after r is settled.
		for (int i = 0; i < k; i++) {
			from[i] = mem.next();
			v[i] = value(mo, mem, ev, n.iArgs.get(i));
			r = and ? r && v[i] : r || v[i];
		}
		from[k] = mem.next();
		for (int i = 0; i < k; i++) {
			// Operands that agree with the result are kept. Only the ones that did not decide it
			// are squelched.
			if (v[i] == r) continue;
			for (int x = from[i]; x < from[i + 1]; x++) {
				// mem.squelch is false for an index an inner and/or already squelched, so the
				// evaluator hears of each index once.
				if (mem.squelch(x)) ev.squelch(x);
			}
		}
		return r;
	}

	/**
	 * Recursive descent: or := and {"or" and}; and := not {"and" not}; not := "not" not | primary;
	 * primary := element | "(" or ")".
	 */
	private static final class Parser {
		private final String iExp;
		private final ArrayList<CSLUtil.Token> iTokens;
		private int iPos = 0;

		Parser(String expression) throws MException {
			iExp = expression;
			iTokens = CSLUtil.tokens(expression, "[CSLBooleanExp][Eval]");
		}

		Node parse() throws MException {
			Node n = or();
			if (iPos < iTokens.size()) {
				CSLUtil.Token t = iTokens.get(iPos);
				if (t.iKind == CSLUtil.Token.CLOSE) throw error("unbalanced parenthesis, ')' without '('", t);
				throw error("operator expected before '" + t.iRaw + "'", t);
			}
			return n;
		}

		private Node or() throws MException {
			Node n = and();
			// A single operand is returned unwrapped, so and/or nodes always hold two or more
			// arguments.
			if (!at(CSLUtil.Token.OR)) return n;
			Node or = new Node(CSLUtil.Token.OR, null);
			or.iArgs.add(n);
			while (at(CSLUtil.Token.OR)) {
				iPos++;
				or.iArgs.add(and());
			}
			return or;
		}

		private Node and() throws MException {
			Node n = not();
			if (!at(CSLUtil.Token.AND)) return n;
			Node and = new Node(CSLUtil.Token.AND, null);
			and.iArgs.add(n);
			while (at(CSLUtil.Token.AND)) {
				iPos++;
				and.iArgs.add(not());
			}
			return and;
		}

		private Node not() throws MException {
			if (!at(CSLUtil.Token.NOT)) return primary();
			iPos++;
			Node not = new Node(CSLUtil.Token.NOT, null);
			// Recursing lets "not not a" nest. Each not wraps exactly one argument.
			not.iArgs.add(not());
			return not;
		}

		private Node primary() throws MException {
			if (iPos >= iTokens.size()) {
				throw new MException("[CSLBooleanExp][Eval] Error: element expected at the end of '" + iExp + "'");
			}
			CSLUtil.Token t = iTokens.get(iPos++);
			if (t.iKind == CSLUtil.Token.OPEN) {
				Node n = or();
				// The error reports the offset of the unclosed '('.
				if (!at(CSLUtil.Token.CLOSE)) throw error("unbalanced parenthesis, '(' not closed", t);
				iPos++;
				return n;
			}
			// Keywords never arrive here as BARE, so an element named "and", "or" or "not" must be
			// quoted or bracketed.
			if (t.iKind == CSLUtil.Token.BARE) return new Node(CSLUtil.Token.BARE, t.iText.toLowerCase());
			if (t.isElement()) return new Node(CSLUtil.Token.BARE, t.iText);
			throw error("element expected instead of '" + t.iRaw + "'", t);
		}

		private boolean at(char kind) {
			return iPos < iTokens.size() && iTokens.get(iPos).iKind == kind;
		}

		private MException error(String what, CSLUtil.Token t) {
			return new MException("[CSLBooleanExp][Eval] Error: " + what + " at offset " + t.iPos + " in '" + iExp + "'");
		}
	}
}
