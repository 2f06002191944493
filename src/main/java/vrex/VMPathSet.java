/*
 * Collects the paths found for one model together with that model's item set and tenant. It then
 * has each path approve its sync key in the given MSyncSet, so stored paths not walked stay
 * unapproved.
 */
package vrex;

import java.util.ArrayList;
import java.util.Iterator;

import mlib.MException;
import mlib.MSyncSet;

public class VMPathSet {
	private long iModelId;
	private String iItemSetId;
	private int iTenantId;
	private ArrayList<VMPath> iPathSet;
	
	public VMPathSet(long modelId, String itemSetId, int tenantId) {
		iModelId = modelId;
		iItemSetId = itemSetId;
		iTenantId = tenantId;
		iPathSet = new ArrayList<VMPath>();
	}
	public void add(VMPath p) {
		iPathSet.add(p);
	}
	
	public void approve(MSyncSet mss) throws MException {
		Iterator<VMPath> i = iPathSet.iterator();
		while (i.hasNext()) {
			VMPath p = i.next();
			p.approve(iModelId, iItemSetId, iTenantId, mss);
		}
	}
}
