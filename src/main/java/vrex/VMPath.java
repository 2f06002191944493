/*
 * Holds one chain of build ids, with the last one added first, and turns it into the sync key
 * length~itemSet~tenant~id~id that it approves in an MSyncSet, so the key can be matched against
 * stored paths.
 */
package vrex;

import java.util.ArrayList;

import mlib.MException;
import mlib.MSyncSet;

public class VMPath {
	private ArrayList<Long> iPathList;
	
	public VMPath() {
		iPathList = new ArrayList<Long>();
	}
	public VMPath(ArrayList<Long> list) {
		iPathList = list;
	}
	public void add(long step) {
		if (step > 0) {
			// Inserting at the front keeps the deepest build first. The root call passes 0, and
			// zero or negative steps are skipped.
			iPathList.add(0, new Long(step));
		}
	}
	public VMPath clonePath() {
		ArrayList<Long> clone = new ArrayList<Long>(iPathList.size());
		for (long step : iPathList) {
			clone.add(step);
		}
		return new VMPath(clone);
	}
	public void approve(long modelId, String itemSetId, int tenantId, MSyncSet mss) throws MException {
		int length = iPathList.size();
		String sk = length + "~" + itemSetId + "~" + tenantId;
		if (length > 0) {
			for (int j=0; j<length; j++) {
				sk += "~" + iPathList.get(j);
			}
		}
		mss.approve(sk);
	}
}
