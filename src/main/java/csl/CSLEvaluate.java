package csl;

import mlib.MException;
import mlib.MO;

/**
 * Judges the elements of a CSL expression for {@link CSLBooleanExp}.
 */
public interface CSLEvaluate {

	/**
	 * The truth of one element. The name comes without its quotes or brackets; mem is the memory of
	 * the running evaluation, and mem.getEvalIndex() is the index of this element's branch.
	 */
	boolean eval(MO mo, CSLMem mem, String element) throws MException;

	/**
	 * Called once for each evaluation index whose branch was discarded, so that whatever was recorded
	 * under that index can be dropped.
	 */
	void squelch(int evalIndex);
}
