/*
 * Checks MEL counts for a model during configuration validation. The constructor loads the model's
 * active plusacmmel rows into a map keyed by build item id, but only when the model asks for MR
 * validation. Otherwise the map stays null, and count and validate do nothing. count is called for
 * each placed node to tally build items and installed ones. validate then reports every entry
 * whose installed tally is below the required number and requests work orders for its low-state
 * nodes, with a due date set by the entry's category.
 */
package vrex;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import mlib.MDate;
import mlib.MException;
import mlib.MLogic;
import mlib.MO;
import mlib.MResultSet;

import v8.V8XOptions;

public class VMMEL extends MLogic {

	private HashMap<Long, VMMELC> iMELCounterMap;

	/**
	 * This is one MEL's tally. iBuildItems counts every node reported for the build item, and
	 * iInstalled counts those with state above -1. iNodes and iNodeStates are parallel lists kept
	 * in report order.
	 */
	private class VMMELC {
		long iMELId;
		int iRequired;
		int iBuildItems;
		int iInstalled;
		String iCategory;
		ArrayList<VFBOMNode> iNodes = new ArrayList<VFBOMNode>();
		ArrayList<Integer> iNodeStates = new ArrayList<Integer>();

		VMMELC(long melid, int req, String cat) {
			this.iMELId = melid;
			this.iRequired = req;
			this.iCategory = cat;
		}
	}

	public VMMEL(MO mo, VMConfigContext cc) throws MException {
		super(mo);
		if (cc.iVMModel.iValidateMR)
			initialize(cc);
	}

	private void initialize(VMConfigContext cc) throws MException {

		// initialize the MEL counter map, keyed by build item id
		this.iMELCounterMap = new HashMap<Long, VMMELC>();

		// get MELs
		String sql = "select plusacmmelid, builditemid, numbreq, category " + " from plusacmmel" + " where modelid = " + cc.getModelId()
				+ " " + "  and active = 1";
		MResultSet rs = mo().select(sql);
		while (rs.next()) {
			long melid = rs.getLong(1);
			long biid = rs.getLong(2);
			int req = rs.getInt(3);
			String cat = rs.getString(4);
			VMMELC vmmelc = new VMMELC(melid, req, cat);
			// A second active row for the same build item replaces the first in the map.
			this.iMELCounterMap.put(biid, vmmelc);
		}
		rs.close();

	}

	/**
	 * The method is static, so callers need only the node; it reaches the shared VMMEL through the
	 * node's config context. Nodes whose build item has no active MEL are ignored.
	 */
	public static void count(MO mo, VFBOMNode vn, VMModelPosition mp, int state) throws MException {

		// get node elements
		VMMEL mel = vn.iVMConfigContext.getVMMEL();

		// skip if model data is not avail
		if (mel.iMELCounterMap == null)
			return;

		// get vmmelc
		VMMELC vmmelc = mel.iMELCounterMap.get(mp.iBuildItemId);
		if (vmmelc == null)
			return;

		// mark
		vmmelc.iBuildItems++;
		// State 0 counts as installed here. validate requests work orders for states below 1,
		// which includes 0.
		vmmelc.iInstalled += (state > -1) ? 1 : 0;

		// save node
		vmmelc.iNodes.add(vn);
		vmmelc.iNodeStates.add(state);

	}

	/**
	 * Reads the tallies left by count, so all counting must finish before this runs. Nothing is
	 * reported unless the node resolves to an end-item asset.
	 */
	public void validate(MO mo, VMConfigContext cc, VMModel vmm, VMStatus vms, VFBOMNode eivnode) throws MException {

		// skip if model data is not avaiable
		if (this.iMELCounterMap == null)
			return;

		// skip if there is no effective eiasset
		VMAsset vma = eivnode.iVMAsset;
		VMEIAsset eiVma = vma.getEndItemAsset(mo, vms.iVMCache, cc.iStatusVIndex, true, true);
		if (eiVma == null)
			return;

		// Iterate builditem map
		for (Map.Entry<Long, VMMELC> entry : this.iMELCounterMap.entrySet()) {
			VMMELC vmmelc = entry.getValue();
			if (vmmelc.iInstalled < vmmelc.iRequired) {
				String melName = getName(mo, entry.getKey());
				// The MEL-RL option chooses the build item's labels over the positions of counted
				// nodes as the location text.
				String location = (V8XOptions.isOpt(mo(), "MEL-RL")) ? getLabels(mo, entry.getKey()) : getPositions(vmm, vms, vmmelc);
				// The narrative parameters, in order, are MEL name, location, build items found,
				// installed and required; for example 2 found, 1 installed and 2 required.
				eivnode
						.addMC("MEL~MEL"
								+ vmmelc.iMELId
								+ "#N:"
								+ vms.iVMBDIMsgs
										.getNarrative_insertParameters(
												"melProblemInvalidNumbRequired",
												new String[] { melName, location, vmmelc.iBuildItems + "", vmmelc.iInstalled + "",
														vmmelc.iRequired + "" }));
				for (int i = 0; i < vmmelc.iNodes.size(); i++)
					if (vmmelc.iNodeStates.get(i) < 1)
						createMELWorkOrder(mo(), cc, vms, vmmelc, i, melName, location);
			}
		}

	}

	private String getName(MO mo, long biid) throws MException {
		String sql = "select name from plusacmbuilditem" + " where plusacmbuilditemid = " + biid;
		return mo.queryString(sql);
	}

	/**
	 * Joins the distinct labels, in query order, with ", ". The result is empty when there are
	 * none.
	 */
	private String getLabels(MO mo, long biid) throws MException {
		ArrayList<String> lbls = new ArrayList<String>();
		String sql = "select label from plusacmlabel" + " where builditemid = " + biid;
		MResultSet rs = mo.select(sql);
		while (rs.next())
			if (!lbls.contains(rs.getString(1)))
				lbls.add(rs.getString(1));
		rs.close();
		String s = "";
		for (String lbl : lbls)
			s += ((s.equals("")) ? "" : ", ") + lbl;
		return s;
	}

	/**
	 * Joins the non-blank positions of the counted nodes, looked up by each node's VIN key, and
	 * returns "(?)" when none has one.
	 */
	private String getPositions(VMModel vmm, VMStatus vms, VMMELC vmmelc) {

		String ps = "";
		for (VFBOMNode vn : vmmelc.iNodes) {

			// get postion of node
			String buildId = vn.iVIN.iKey;
			VMModelPosition mp = vmm.iPositionMap.get(buildId);

			// mark if avail
			if ((mp.iPosition != null) && (!mp.iPosition.trim().equals("")))
				ps += ((ps.equals("")) ? "" : ", ") + mp.iPosition;

		}

		// return
		if (ps.equals(""))
			return "(?)";
		else
			return ps;

	}

	/**
	 * Nodes without a parent, or whose parent has no asset, get no work order.
	 */
	private static void createMELWorkOrder(MO mo, VMConfigContext cc, VMStatus vms, VMMELC vmmelc, int i, String name, String label)
			throws MException {

		// get parent asset
		VFBOMNode vn = vmmelc.iNodes.get(i);
		if (!vn.hasParent())
			return;
		VFBOMNode parent = (VFBOMNode) vn.parent();
		VMAsset pvma = parent.iVMAsset;

		if (pvma == null)
			return;

		// create work order
		String buildId = vn.iVIN.iKey;
		int numInstalled = vmmelc.iInstalled;
		long melid = vmmelc.iMELId;
		long schedFinish = calcSchedFinish(mo, vmmelc, cc.iStatusVIndex);
		vms.iVMAsync.createMELWO(cc.getMode(), vms.iVMCache, pvma, cc.iStatusVIndex, buildId, numInstalled, name, label, melid,
				schedFinish);

	}

	/**
	 * The due time is midnight of the status date plus the category interval plus one day, so
	 * category C gives 11 days.
	 */
	private static long calcSchedFinish(MO mo, VMMELC vmmelc, long vi) throws MException {
		Date date = new Date(vi);
		MDate.clearTime(date);
		int days = rect(vmmelc);
		return MDate.add(date, 'D', days + 1).getTime();
	}

	// rectification interval in days by MEL category
	private static int rect(VMMELC vmmelc) {
		// Only the first letter counts, so "C1" behaves as "C". Unknown letters get 1 day.
		char cat = vmmelc.iCategory.charAt(0);
		switch (cat) {
		case 'B':
			return 3;
		case 'C':
			return 10;
		case 'D':
			return 120;
		default:
			return 1;
		}
	}

}
