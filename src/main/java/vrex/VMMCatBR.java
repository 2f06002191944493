/*
 * Combines category-rule outcomes by precedence and evaluates each rule's secondary clause. add
 * runs the clause only when the incoming result is true, then keeps the result of the lowest
 * precedence seen and ANDs results that share it. A clause is either a short numeric id handed to
 * VMModel.eval or a semicolon list of CSL items. eval_csl normalises each item and sends it to i1,
 * i3 or i4, or to a JavaScript check in modstatus. The static PREMOD, POSTMOD, ACTYPE and CONFIG
 * helpers take the same cc and vma that modstatus binds for its script.
 */
package vrex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import mlib.MDataString;
import mlib.MException;
import mlib.MResultSet;
import mlib.MString;

public class VMMCatBR {
	/**
	 * Starts true at precedence 3, so an instance that receives no add reports a pass. A later add
	 * with precedence below 3 replaces this state, one at 3 is ANDed with it, and one above 3 is
	 * ignored.
	 */
	private boolean iResult = true;
	private int iPrec = 3;

	public VMMCatBR() {
	}

	public boolean getResult() {
		return this.iResult;
	}

	public int getPrec() {
		return this.iPrec;
	}

	/**
	 * A false result skips the secondary clause, so clause checks can only turn a pass into a
	 * fail. An MException from clause evaluation propagates and leaves iResult and iPrec
	 * unchanged.
	 */
	public void add(VMConfigContext cc, VMModel vmm, VMStatus vms, VXCSL csl, VMAppleRule rule, boolean result, int prec, VMLog log)
			throws MException {

		// process secondary clauses
		if (result && rule.iSecondaryClause != null)
			result = eval(cc, vmm, vms, csl, rule, rule.iSecondaryClause.trim(), log);

		// check precedent
		if (prec < this.iPrec) {
			// A lower precedence replaces the combined result outright. From the start state,
			// add(prec 2, false) gives false at 2, a later add(prec 3, true) is ignored, and
			// add(prec 2, true) leaves false because equal precedences are ANDed.
			this.iResult = result;
			this.iPrec = prec;
		} else if (prec == this.iPrec)
			this.iResult = (this.iResult && result);

	}

	private boolean eval(VMConfigContext cc, VMModel vmm, VMStatus vms, VXCSL csl, VMAppleRule rule, String clauses, VMLog log)
			throws MException {

		// Under 16 characters, an all-digit clause stays within long range for parseLong. Such a
		// clause is evaluated as an id by VMModel.eval instead of as CSL text.
		if ((clauses.length() < 16) && (MString.isNumeric(clauses))) {
			long appleId = Long.parseLong(clauses);
			return VMModel.eval(cc, vmm, vms, csl, appleId, log);
		}

		boolean result = true;
		// Items are ANDed left to right and evaluation stops at the first false, so with "A;B" and
		// A false, B is never evaluated.
		String[] items = clauses.split(";");
		for (String item : items) {
			result = result && eval_csl(cc, vmm, vms, csl, rule, item, log);
			if (!result)
				return false;
		}
		return true;

	}

	/**
	 * Clauses that match no known prefix and contain none of the four keywords pass, so
	 * unrecognised text never fails a rule. The keyword test is a substring match anywhere in the
	 * clause.
	 */
	private boolean eval_csl(VMConfigContext cc, VMModel vmm, VMStatus vms, VXCSL csl, VMAppleRule rule, String clause, VMLog log)
			throws MException {

		// normalize input
		clause = clause.trim();
		// Blank items, such as the one after a trailing semicolon, pass.
		if (clause.equals("")) // ignore null clause
			return true;

		// substitute the old indicators
		clause = clause.replace("i1(", "item-one-way(");
		clause = clause.replace("i3(", "item-not-interchangeable(");
		clause = clause.replace("i4(", "item-interchangeable-as-a-set(");

		// check CSL method
		if (clause.startsWith("item-one-way"))
			return i1(vmm, vms, csl, rule, clause);
		else if (clause.startsWith("item-not-interchangeable"))
			return i3(vmm, vms, csl, rule, clause);
		else if (clause.startsWith("item-interchangeable-as-a-set"))
			return i4(cc, vmm, rule, clause);
		else if (clause.contains("POSTMOD") || clause.contains("PREMOD") || clause.contains("ACTYPE") || clause.contains("CONFIG"))
			return modstatus(cc, vmm, rule, clause);
		else
			// non-conforming CSL
			return true;

	}

	// item-one-way(item,item)
	private boolean i1(VMModel vmm, VMStatus vms, VXCSL csl, VMAppleRule rule, String clause) throws MException {

		// check for onoff category rule
		if (!rule.iType.equals("HO"))
			throw new MException("[CSL][I1] Eval Error #1");

		// extract clause info
		clause = clause.substring(12);
		// Dropping the 12 characters of "item-one-way" leaves "(a,b)". Parentheses and exactly two
		// comma-separated items are required, so "(a)" or "(a,b,c)" raise an error.
		String[] parms;
		if (clause.startsWith("(") && clause.endsWith(")")) {
			clause = clause.substring(1, clause.length() - 1);
			parms = clause.split(",");
			if (parms.length != 2)
				throw new MException("[CSL][I1] Eval Error #3");
		} else
			throw new MException("[CSL][I1] Eval Error #2");

		// get database objects
		if (csl == null)
			throw new MException("[CSL][I1] Eval Error #4");

		// normalize clause parms
		parms[0] = parms[0].trim();
		parms[1] = parms[1].trim();

		// get vast build id of *MUST BE HEADOFFICE* rule RY1
		long ruleBuildId = rule.iRY1;
		// The position of the rule's RY1 build id supplies the LCN and ALC that narrow the on/off
		// history query below.
		VMModelPosition mp = vmm.iPositionMap.get(String.valueOf(ruleBuildId));
		if (mp == null)
			throw new MException("[CSL][I1] Eval Error #5 (VIN " + ruleBuildId + " not found in " + vmm.iModelName + ")");

		// category of the first item must be the rule category RY2
		long ruleCatId = rule.iRY2;
		// If the first item is not in the rule's RY2 category, evaluation fails with an exception
		// rather than returning false.
		String sql = "select plusacacatid from plusacacat where item = '" + MDataString.toSQL(parms[0]) + "'";
		long catId1 = csl.iMO.queryLong(sql);
		if (catId1 != ruleCatId)
			throw new MException("[CSL][I1] Eval Error #6");

		// get category of the second item
		sql = "select plusacacatid from plusacacat where item = '" + MDataString.toSQL(parms[1]) + "'";
		long catId2 = csl.iMO.queryLong(sql);

		// get the immediate parent nh asset
		VMAsset nh = csl.iVMAsset.getNHAsset(csl.iMO, vms.iVMCache, csl.iVMStatusIndex, null, true, false);
		// Without a parent NH asset there is no history to check, so the clause passes.
		if (nh == null)
			return true;

		// create where clause with header office location values (approximate)
		String where = " where parentassetid = " + nh.iAssetId + "   and siteid = '" + MDataString.toSQL(nh.iSiteId) + "'"
				+ "   and lcn = '" + mp.iLCN + "'" + "   and alc = '" + mp.iALC + "'" + "   and ontime is not null";

		// search assets for ON/OFF assets from latest to oldest
		sql = "select assetid " + " from plusasaonoff" + where + " order by ontime desc";
		MResultSet rs = csl.iMO.select(sql);
		boolean result = true;
		// Rows come newest first and the first row is skipped, so only earlier on/off records
		// count. The clause fails once one of them holds an asset in the second item's category.
		// With records X (newest), Y and Z, and Y in that category, the result is false; one
		// record or none gives true. Assets the cache does not return are skipped.
		for (int i = 0; rs.next();) {
			if (i++ == 0)
				continue;
			long id = rs.getLong(1);
			VMAsset vma = vms.iVMCache.getVMAsset(csl.iMO, id, nh.iSiteId, nh.iTenantId, 0);
			if (vma == null)
				continue;
			long catId3 = vma.iCatId;
			result = (catId3 != catId2);
			if (!result)
				break;
		}
		rs.close();
		return result;

	}

	// item-not-interchangeable(item)
	private boolean i3(VMModel vmm, VMStatus vms, VXCSL csl, VMAppleRule rule, String clause) throws MException {

		// check for onoff category rule
		if (!rule.iType.equals("HO"))
			throw new MException("[CSL][I3] Eval Error #1");

		// extract clause info
		clause = clause.substring(24);
		// After the 24 characters of "item-not-interchangeable", the rest must be "(item)". The
		// text inside is used whole, commas included.
		if (clause.startsWith("(") && clause.endsWith(")"))
			clause = clause.substring(1, clause.length() - 1);
		else
			throw new MException("[CSL][I3] Eval Error #2");

		// get database objects
		if (csl == null)
			throw new MException("[CSL][I3] Eval Error #3");

		// get vast build id of *MUST BE HEADOFFICE* rule RY1
		long ruleBuildId = rule.iRY1;
		VMModelPosition mp = vmm.iPositionMap.get(String.valueOf(ruleBuildId));
		if (mp == null)
			throw new MException("[CSL][I3] Eval Error #4 (VIN " + ruleBuildId + " not found in " + vmm.iModelName + ")");

		// category of the item must be the rule category RY2
		long ruleCatId = rule.iRY2;
		String sql = "select plusacacatid from plusacacat where item = '" + MDataString.toSQL(clause) + "'";
		long catId1 = csl.iMO.queryLong(sql);
		if (catId1 != ruleCatId)
			throw new MException("[CSL][I3] Eval Error #5");

		// get the immediate parent nh asset
		VMAsset nh = csl.iVMAsset.getNHAsset(csl.iMO, vms.iVMCache, csl.iVMStatusIndex, null, true, false);
		// Unlike item-one-way, a missing NH asset raises an exception here instead of passing.
		if (nh == null)
			throw new MException("[CSL] Eval Error #5");

		// create where clause with header office location values (approximate)
		String where = " where parentassetid = " + nh.iAssetId + "   and siteid = '" + MDataString.toSQL(nh.iSiteId) + "'"
				+ "   and lcn = '" + mp.iLCN + "'" + "   and alc = '" + mp.iALC + "'" + "   and ontime is not null";

		// search assets for ON/OFF assets from latest to oldest
		sql = "select assetid " + " from plusasaonoff" + where + " order by ontime desc";
		MResultSet rs = csl.iMO.select(sql);
		boolean result = true;
		// This is the same newest-first scan as item-one-way, skipping the latest record. Here an
		// earlier record fails the clause when its asset shares the item's own category.
		for (int i = 0; rs.next();) {
			if (i++ == 0)
				continue;
			long id = rs.getLong(1);
			VMAsset vma = vms.iVMCache.getVMAsset(csl.iMO, id, nh.iSiteId, nh.iTenantId, 0);
			if (vma == null)
				continue;
			long catId2 = vma.iCatId;
			result = (catId2 != catId1);
			if (!result)
				break;
		}
		rs.close();
		return result;

	}

	/**
	 * Passes only when, for every build id in the clause's set other than RY1 whose BOM node has
	 * an asset, that asset's category is in the clause's category set. Build ids whose node has no
	 * asset are skipped, and a build id with no BOM node raises an error.
	 */
	private boolean i4(VMConfigContext cc, VMModel vmm, VMAppleRule rule, String clause) throws MException {

		// check for onoff category rule
		if (!rule.iType.equals("HO"))
			throw new MException("[CSL][I4] Eval Error #1");

		// extract clause info
		clause = clause.substring(29);
		// Skips the 29 characters of "item-interchangeable-as-a-set". The text inside the
		// parentheses goes whole to the model's CSL lookups for build ids and category ids.
		if (clause.startsWith("(") && clause.endsWith(")"))
			clause = clause.substring(1, clause.length() - 1);
		else
			throw new MException("[CSL][I4] Eval Error #2");

		// get build set ids & cat ids
		HashSet<Long> bids = vmm.iVMModelCSL.getI4BuildIdMap(clause);
		HashSet<Long> cids = vmm.iVMModelCSL.getI4CatIdMap(clause);

		// get vast build id of *MUST BE HEADOFFICE* rule RY1
		long ruleBuildId = rule.iRY1;

		// each element must be in the set
		for (long bid : bids) {

			// skip if item is current rule matched item
			if (bid == ruleBuildId)
				continue;

			// get st asset of interchangeabele item
			VFBOMNode vn = cc.getVFBOMNode('V', bid);
			if (vn == null)
				throw new MException("[CSL][I4] Eval Error #3");
			VMAsset vma = vn.iVMAsset;
			if (vma == null)
				continue;

			// get category of interchangeable item... if not, the rule breaks!
			Long catId = vma.iCatId;
			// catId is boxed to Long, so the HashSet lookup compares by value.
			if (!cids.contains(catId))
				return false;

		}

		// we made it
		return true;

	}

	/**
	 * Returns false without running the script when the RY1 node has no asset. A missing node
	 * raises an error.
	 */
	private boolean modstatus(VMConfigContext cc, VMModel vmm, VMAppleRule rule, String expression) throws MException {

		boolean result = false;

		// get vast build id of *MUST BE HEADOFFICE* rule RY1
		long ruleBuildId = rule.iRY1;
		VFBOMNode vn = cc.getVFBOMNode('V', ruleBuildId);
		if (vn == null)
			throw new MException("[CSL][modstatus] Eval Error");
		VMAsset vma = vn.iVMAsset;

		// evaluate expression
		if (vma != null) {

			// define vars
			ScriptEngineManager factory = new ScriptEngineManager();
			// Each call builds a new engine and binds cc and vma as script variables.
			ScriptEngine engine = factory.getEngineByName("JavaScript");
			engine.put("cc", cc);
			engine.put("vma", vma);

			// evaluate expression
			try {
				// The cast requires the expression to yield a boolean. Script errors are rethrown
				// as MException carrying the engine's message.
				result = (Boolean) engine.eval(expression);
			} catch (ScriptException se) {
				throw new MException("[CSL][modstatus] Eval Error: " + se.getMessage());
			}

		}

		// done
		return result;

	}

	/**
	 * True unless the plusatr row found by publication or publicationref, within the asset's item
	 * set, is COMPLETE in this asset's map. It returns the opposite of POSTMOD in every case,
	 * including true when the query throws.
	 */
	public static boolean PREMOD(VMConfigContext cc, VMAsset vma, String publication) {
		try {
			String sql = "select plusatrid from plusatr where (publication='" + MDataString.toSQL(publication) + "'"
					+ " or publicationref='" + MDataString.toSQL(publication) + "') and itemsetid='" + MDataString.toSQL(vma.iItemSetId)
					+ "'";
			long trId = cc.iMO.queryLong(sql);
			HashMap<Long, VMTRAsset> trAssetMap = vma.iVMTRAssetMap;
			if (!trAssetMap.containsKey(trId))
				return true;
			String status = trAssetMap.get(trId).iStatus;
			if (!status.equals("COMPLETE"))
				return true;
			return false;
		} catch (MException me) {
			me.printStackTrace();
			return true;
		}
	}

	/**
	 * True only when that plusatr row is in the asset's map with status COMPLETE. Lookup errors
	 * give false.
	 */
	public static boolean POSTMOD(VMConfigContext cc, VMAsset vma, String publication) {
		try {
			String sql = "select plusatrid from plusatr where (publication='" + MDataString.toSQL(publication) + "'"
					+ " or publicationref='" + MDataString.toSQL(publication) + "') and itemsetid='" + MDataString.toSQL(vma.iItemSetId)
					+ "'";
			long trId = cc.iMO.queryLong(sql);
			HashMap<Long, VMTRAsset> trAssetMap = vma.iVMTRAssetMap;
			if (!trAssetMap.containsKey(trId))
				return false;
			String status = trAssetMap.get(trId).iStatus;
			if (!status.equals("COMPLETE"))
				return false;
			return true;
		} catch (MException me) {
			me.printStackTrace();
			return false;
		}
	}

	/**
	 * True only when a positive model id is found for the name in the asset's item set and it
	 * equals the context model's id. Lookup errors give false.
	 */
	public static boolean ACTYPE(VMConfigContext cc, VMAsset vma, String model) {
		try {
			String sql = "select plusacmmodelid from plusacmmodel where model='" + MDataString.toSQL(model) + "' and itemsetid='"
					+ MDataString.toSQL(vma.iItemSetId) + "'";
			long modelId = cc.iMO.queryLong(sql);
			if (modelId > 0)
				if (cc.iVMModel.iModelId == modelId)
					return true;
			return false;
		} catch (MException me) {
			me.printStackTrace();
			return false;
		}
	}

	/**
	 * Only VMEIAsset carries configuration ids, so any other asset gives false. Ids are compared
	 * as text, so a found id 42 matches the entry "42".
	 */
	public static boolean CONFIG(VMConfigContext cc, VMAsset vma, String configuration) {
		try {
			ArrayList<String> configIDs = null;
			if (vma instanceof VMEIAsset)
				configIDs = ((VMEIAsset) vma).iConfigIds;
			String sql = "select plusacmconfigid from plusacmconfig where variation='" + MDataString.toSQL(configuration)
					+ "' and itemsetid='" + MDataString.toSQL(vma.iItemSetId) + "'";
			long configId = cc.iMO.queryLong(sql);
			if (configId > 0)
				if ((configIDs != null) && (configIDs.contains(configId + "")))
					return true;
			return false;
		} catch (MException me) {
			me.printStackTrace();
			return false;
		}
	}

}
