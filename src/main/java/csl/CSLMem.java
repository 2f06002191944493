package csl;

import java.util.BitSet;

/**
 * Memory of a CSL evaluation: hands out the evaluation indexes of the element branches and
 * remembers which of them were squelched. Passing the same memory to a nested evaluation keeps
 * its indexes distinct from those of the outer one.
 */
public class CSLMem {

	/** Next index to hand out; 0 is never handed out, it means "outside any element". */
	private int iNext = 1;
	/**
	 * 0 until enter(). leave() puts back whatever enter() returned.
	 */
	private int iCurrent = 0;
	private final BitSet iSquelched = new BitSet();

	public CSLMem() {
	}

	/**
	 * The index of the element branch being evaluated, or 0 outside any element. Every element
	 * evaluation gets a new index (1, 2, ...), also when the same name appears again.
	 */
	public int getEvalIndex() {
		return iCurrent;
	}

	/** Starts a new element branch; returns the index to hand back to leave(). */
	int enter() {
		int saved = iCurrent;
		// Indexes are never reused, so a nested enter() always takes a number above all earlier
		// ones.
		iCurrent = iNext++;
		return saved;
	}

	void leave(int saved) {
		iCurrent = saved;
	}

	/** The index the next element branch will get; indexes below it are taken. */
	int next() {
		return iNext;
	}

	/** Marks the index squelched; false when it already was. */
	boolean squelch(int index) {
		// The false result for a repeat lets callers pass each index on to the evaluator only
		// once.
		if (iSquelched.get(index)) return false;
		iSquelched.set(index);
		return true;
	}
}
