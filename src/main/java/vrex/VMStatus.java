/*
 * Builds and validates the status tree of one cached asset at a time. initialize loads the
 * catalogs, maps and two disk caches from MO arguments, and must follow setUniqueId because both
 * cache paths end in iId. VFBOM then pairs the model's build positions with the asset's installed
 * sub-assets through recursive buildTree calls, can re-root the result as a system view, and runs
 * validate, which calculates meters for every context before checking each node's position and
 * part lines. Checks attach message codes with addMC; in update mode ('U') they also queue SQL,
 * start async PM and work-order actions and sync end-item configurations.
 */
package vrex;

import csl.CSLListMerge;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import mlib.MCache;
import mlib.MDataSet;
import mlib.MDataString;
import mlib.MDate;
import mlib.MDouble;
import mlib.MException;
import mlib.MInteger;
import mlib.MO;
import mlib.MObjectPoolInterface;
import mlib.MProgressLine;
import mlib.MResultSet;
import mlib.MString;
import mlib.MSyncSet;
import mlib.XO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import v8.V8ServiceWriter;
import v8.V8Sync;
import v8.V8XOptions;

import vre.VIE;
import vre.VIN;
import vre.VIX;

/**
 * Pooled through MObjectPoolInterface; resetForReuse keeps everything, so a reused instance still
 * holds the caches and maps built by its first initialize.
 */
public class VMStatus implements MObjectPoolInterface {
	private static final Logger v8Logger = LogManager.getLogger(VMStatus.class);

	/**
	 * Set by setUniqueId and appended to both cache directory names, which gives each instance its
	 * own cache paths.
	 */
	public String iId;
	public VMCat iVMCat;
	public VMMCat iVMMCat;
	public VMTRCat iVMTRCat;
	public VMPathCompiler iVMPathCompiler;
	public VMFlagMap iVMFlagMap;
	public VMFormulaMap iVMFormulaMap;
	public VMMEventMap iVMMEventMap;
	public VFExec iVFExec;
	public VMWOLGroup iVMWOLGroup;
	/**
	 * Main cache path, built in initialize as the V8-Cache argument, the platform separator and
	 * cache-<iId>; destroy deletes it when it is non-null.
	 */
	public String iMoccasin;
	public String iMoccasinAV;
	public VMCache iVMCache;
	public VMCacheAV iVMCacheAV;
	public VMBDIMsgs iVMBDIMsgs;
	public VMDeferralMap iVMDeferralMap;
	public VMTicketMap iVMTicketMap;
	public VMAsync iVMAsync;
	public V8Sync iV8Sync;

	/**
	 * Wall-clock milliseconds of the last setLastSynced call; 0 until that call.
	 */
	private long lastSynced;
	
	/**
	 * Cleared by the MPV opt-out in initialize; when false, validate_rln skips validate_rln_events
	 * for every node.
	 */
	private boolean iValidateMaintenancePlans = true;

	/**
	 * Does nothing: every field stays null until initialize runs.
	 */
	public VMStatus(MO mo) {
	}

	public void setUniqueId(String id) {
		iId = id;
	}

	/**
	 * The order matters where one load feeds another: VMCat is loaded before VMTRCat.load receives
	 * it, and both cache paths are built from iId, which must already be set.
	 */
	public void initialize(MO mo) throws MException {
		// Load moment in milliseconds, used as the status index for the TR catalog and deferral
		// loads below.
		long vi = MDate.dateNow(mo).getTime();

		iVMCat = new VMCat(mo);
		iVMCat.load();
		iVMMCat = new VMMCat(mo);
		iVMTRCat = new VMTRCat(mo);
		iVMTRCat.load(iVMCat, vi);
		iVMPathCompiler = new VMPathCompiler(mo, this);
		iVMFlagMap = new VMFlagMap(mo);
		iVMFlagMap.load();
		iVMFormulaMap = new VMFormulaMap(mo);
		iVMFormulaMap.load();
		iVMMEventMap = new VMMEventMap(mo);
		iVMMEventMap.load();
		iVFExec = new VFExec(mo);
		iVMWOLGroup = new VMWOLGroup();
		// With iId "7" this yields <V8-Cache dir>/cache-7; the AV cache below uses cache-AV-7 in
		// the same directory.
		iMoccasin = mo.getArg("V8-Cache") + File.separatorChar + "cache-"
				+ iId;
		iMoccasinAV = mo.getArg("V8-Cache") + File.separatorChar + "cache-AV-"
				+ iId;

		// Start modes: rebuild-cache deletes and rebuilds, quick-start (the default) deletes
		// without building, and any other value keeps the existing cache and builds nothing.
		String csm = mo.getArg("V8-Cache-Start-Mode", "quick-start");
		boolean deleteCache = csm.equalsIgnoreCase("rebuild-cache")
				|| csm.equalsIgnoreCase("quick-start");
		boolean buildCache = csm.equalsIgnoreCase("rebuild-cache");
		// The default "64/512" parses to block size 64 and block limit 512, passed as blks[0] and
		// blks[1].
		String cmm = mo.getArg("V8-Cache-Mem-Mode", "64/512");
		int blks[] = cacheMemMode(cmm);
		iVMCache = new VMCache(mo, this, iMoccasin, blks[0], blks[1],
				deleteCache);

		// The AV cache reads one number, default 10240, as its limit; the fixed 1 goes in the slot
		// where the main cache gets its block size.
		String cmmav = mo.getArg("V8-Cache-AV-Mem-Mode", "10240");
		int avs = cacheMemModeAV(cmmav);
		iVMCacheAV = new VMCacheAV(mo, this, iMoccasinAV, 1, avs);

		// The main cache is initialized with the index of the current date; buildCache is true
		// only in rebuild-cache mode.
		iVMCache.initialize(mo, buildCache, VMAsset.vindex(MDate.dateNow(mo)));
		iVMBDIMsgs = new VMBDIMsgs(mo);
		iVMBDIMsgs.load();

		iVMDeferralMap = new VMDeferralMap(mo);
		iVMDeferralMap.load(vi);
		iVMTicketMap = new VMTicketMap(mo);
		iVMTicketMap.load();
		iVMAsync = new VMAsync(mo);
		iV8Sync = new V8Sync(mo);

		// The MPV opt-out turns off maintenance-plan validation for every later VFBOM run of this
		// instance.
		if (V8XOptions.isOptOut(mo, "MPV")){
			v8Logger.debug("-MPV option set. Maintenance Plans will not be validated.");
			iValidateMaintenancePlans = false;
		}
		
		v8Logger.info("--- Initialization Complete ---");
	}

	/**
	 * Empty on purpose in effect: a pooled instance keeps its loaded maps and caches between uses.
	 */
	@Override
	public void resetForReuse() {
	}

	/**
	 * Deletes both cache directories; an MException from the first delete is caught so the second
	 * still runs, and a path left null because initialize never ran is skipped.
	 */
	@Override
	public void destroy() {
		if (iMoccasin != null)
			try {
				MCache.deleteCache(iMoccasin);
			} catch (MException me) {
			}
		if (iMoccasinAV != null)
			try {
				MCache.deleteCache(iMoccasinAV);
			} catch (MException me) {
			}
	}

	/**
	 * Parses "size/limit" with size 1..1,000,000 and limit 1..10,000,000, else MException. E.g.
	 * "64/512" gives {64, 512}; "512" fails the slash check; only the first slash splits, so
	 * "1/2/3" hands "2/3" to MInteger.value for the limit.
	 */
	private int[] cacheMemMode(String cmm) throws MException {
		int i = cmm.indexOf("/");
		if (i == -1)
			throw new MException(
					"[VMStatus][CacheMemMode] Error: can't parse '" + cmm + "'");
		int blockSize = MInteger.value(cmm.substring(0, i));
		if (blockSize < 1)
			throw new MException("[VMStatus][CacheMemMode] Error: parsing '"
					+ cmm + "' - minimum BlockSize is 1");
		if (blockSize > 1000 * 1000)
			throw new MException("[VMStatus][CacheMemMode] Error: parsing '"
					+ cmm + "' - maximum BlockSize is 1M");
		int blockLimit = MInteger.value(cmm.substring(i + 1));
		if (blockLimit < 1)
			throw new MException("[VMStatus][CacheMemMode] Error: parsing '"
					+ cmm + "' - minimum BlockLimit is 1");
		if (blockLimit > 10 * 1000 * 1000)
			throw new MException("[VMStatus][CacheMemMode] Error: parsing '"
					+ cmm + "' - maximum BlockLimit is 10M");
		return new int[] { blockSize, blockLimit };
	}

	/**
	 * Single-number form of the same limit rule: 1..10,000,000, else MException.
	 */
	private int cacheMemModeAV(String cmmav) throws MException {
		int blockLimit = MInteger.value(cmmav);
		if (blockLimit < 1)
			throw new MException("[VMStatus][CacheMemMode] Error: parsing '"
					+ cmmav + "' - minimum AV BlockLimit is 1");
		if (blockLimit > 10 * 1000 * 1000)
			throw new MException("[VMStatus][CacheMemMode] Error: parsing '"
					+ cmmav + "' - maximum AV BlockLimit is 10M");
		return blockLimit;
	}

	/**
	 * Hands this instance and the status index vi to iV8Sync and returns its string unchanged.
	 */
	public String sync(long vi) {
		return iV8Sync.runSync(this, vi);
	}

	/**
	 * Runs one full status pass for a cached asset and returns {root node, run id, elapsed
	 * seconds}. Throws when assetUId is not in the cache, or in system mode when the model has no
	 * system matching the context's system id.
	 */
	public Object[] VFBOM(MO mo, boolean vex, MProgressLine pl, String xsync,
			VMConfigContext cc, VFBOMNode vnode, long buildId, long assetUId,
			long assetId, String siteId, long cacheBlockId, VFSim sim)
			throws MException {
		v8Logger.info("Started Processing Asset with AssetID=" + assetId + " and SiteID="+ siteId);
		long modelId = cc.getModelId();
		VMModel vmm = iVMMCat.getVMModel(modelId);
		// Reset per asset so the closing log line reports block loads for this run only.
		iVMCache.iBlockLoadCounter = 0;
		// Cleared here and applied once at the end of validate, so work orders collected for this
		// asset don't mix with an earlier run.
		iVMWOLGroup.init();
		// A build id not found in the model's index still gets a fresh VIN, so the root node
		// always has a key.
		VIN vin = vmm.iVIEM.iVIM.getVIN(buildId + "", false);
		if (vin == null) // BuildId not in BDI
			vin = new VIN(buildId +"");
		VMAsset vma = (VMAsset) iVMCache.get(mo, assetUId, cacheBlockId);

		if (vma == null) // AssetUId not in V8's cache
			throw new MException("VFBOM Error: AssetUId=" + assetUId + " not found in V8's cache");
		long runId = 0;
		try {
			// Shelf-life mode is set before the tree is built because eventTriggered reads it
			// while validating.
			cc.initShelfLifeModeCtrl(mo, iVMMCat, iVMCache, vma);
			// Level 1 makes vnode itself the root instead of adding a child; -1 means no
			// serialized-quantity slot.
			buildTree(mo, cc, vmm, vin, vma, 1, vnode, -1);
			// In system view the returned root is a copy from sysview. It is null when the model has
			// no matching system, which ends the run with an error.
			if (cc.getMode() == 'S')
				vnode = sysview(mo, cc, vnode);
			if (vnode == null)
				throw new MException("[VMStatus][VFBOM] Error: no system " + cc.getSystemId() + " for ModelId " + modelId);
			validate(mo, vex, cc, sim, vma.iTenantId);
		
			// With the SRC option and role ids, the capability check runs in 'V' mode; config ids
			// and mode are saved first and restored after, and the evaluation index is reset to 0
			// so later code sees the primary pass.
			if (V8XOptions.isOpt(mo, "SRC") && cc.getRoleIds() != null){
				cc.saveConfigIds();
				cc.saveMode();
				cc.setMode('V');
			
				VMCapabilityCSLEval.validate(mo, vex, this, vnode, sim, vma.iTenantId);
			
				cc.restoreConfigIds();
				cc.restoreMode();
				cc.setEvalIndex(0);
			}

			// Messages are merged and calculated before status records the run, whose id becomes
			// the second element of the result.
			vnode.mergeMC();
			vnode.calcMC(true);
			runId = vnode.status(mo, this, vma.iTenantId);
		} finally {
			if (cc.iLog != null)
				cc.iLog.close();
		}

		// End-item configuration sync runs only in update mode, only for a VMEIAsset and only
		// after a successful pass.
		if (cc.getMode() == 'U' && vma instanceof VMEIAsset)
			updateEndItem(mo, iVMCache, (VMEIAsset) vma, cc);

		// E.g. 12345 ms becomes 12.345 secs after rounding to 3 places.
		long ms = pl.stop_stopWatch_getTime();
		double secs = MDouble.round((double) ms / 1000, 3);

		// One line per asset: ids, seconds, the xsync tag, the context's node-map size and the
		// block loads counted since the reset above.
		v8Logger.info((MString.rPad("Asset with AssetID=" + vma.iAssetId + " in Site=" + vma.iSiteId + " --- ",18)) 
		+ (MString.rPad("Processed in [" + secs + " secs] ", 14)) + xsync + " - " + cc.VFBOMMapSize() + "|" + iVMCache.iBlockLoadCounter);
		return new Object[] { vnode, runId, secs };
	}

	/**
	 * Adds a node for one (VIN, asset) pair under p, then pairs the position's child VINs with the
	 * asset's sub-assets and recurses. Either side may be null: a null VIN is an installed asset
	 * with no matching position, a null asset an empty position. An 'I' leaf instead finds its
	 * installed item through On/Off rows and opens a child context.
	 */
	private void buildTree(MO mo, VMConfigContext cc, VMModel vmm, VIN vin,
			VMAsset vma, int lvl, VFBOMNode p, int sqpIndex) throws MException {
		if (p == null)
			return;
		// Build id from the VIN key, 0 when there is no VIN; used for the position update and the
		// child context below.
		long bid = vin == null ? 0 : Long.parseLong(vin.iKey);
		VMModelPosition mp = vin == null ? null : vmm.iPositionMap
				.get(vin.iKey);
		// Positions flagged to skip BDI checks get no node and no subtree at all.
		if (mp != null && mp.iSkipBDIChecks)
			return;

		VFBOMNode vn;
		// Level 1 fills the caller's root; deeper levels create a child and attach it to p.
		if (lvl == 1)
			vn = p;
		else {
			vn = new VFBOMNode(p);
			p.add(vn);
		}
		vn.iVIN = vin;
		vn.iSQPIndex = sqpIndex;
		vn.iVMAsset = vma;
		vn.iVMConfigContext = cc;
		vn.iVMModel = vmm;
		// The first node built in a context becomes its end-item node; later calls leave it
		// unchanged.
		if (cc.getEIVNode() == null)
			cc.setEIVNode(vn);

		// Every node is registered in the context's 'V' map with its slot index, including nodes
		// that are not expanded further.
		cc.addVFBOMNode('V', vn, sqpIndex);

		// Under a serialized-quantity parent the node is registered but never expanded.
		if (p.isSerializedQtyPosition())
			return;

		long vi = cc.iStatusVIndex;

		// Marks the node from mp; validate_lln later compares its child count with
		// iSerializedQtyMinMax.
		if (mp != null && mp.iSerializedQty)
			vn.addSerializedQty(mp);

		// Update the existing On/Off record when the position has changed
		if (cc.getMode() == 'U' && vin != null && vma != null) {
			// Cached position of the asset under this model at the status index; isUpdateRequired
			// compares it with the model position.
			VMAssetPosition vmap = vma.getAssetPosition(mo, cc.getModelId(),
					iVMCache, vi);
			VMAssetIR ir = vma.getNHAssetIR(iVMCache, vi, true);
			if (isUpdateRequired(mo, vmm, vmap, vin, vma, ir, bid, iVMCache, vi)) {
				// An installed item (indenture other than 1, or not an end item) with an NHA
				// record updates that record's id; otherwise, including an indenture-1 end item or
				// a null ir, the asset's last record id is used.
				long irId = (vmap.getIndenture() != 1 || !vma.isEndItem())
						&& ir != null ? ir.iIRId : vma.getLastIRId(mo, vi);
				// A record to update but no model position for the build id is logged as error 1
				// and the whole subtree is dropped.
				if (mp == null && irId > 0) {
					logBuildTreeError(1, vin, vmm);
					return;
				}
				if (irId > 0) {
					// Queued through V8ServiceWriter rather than run now; the cached position is
					// updated at once so later comparisons see the new build id, position and
					// label and the update flag is cleared.
					StringBuilder sb = new StringBuilder("update plusasaonoff set lcn = '").append(MDataString.toSQL(mp.iLCN)).append("',")
							.append(" alc = '").append(MDataString.toSQL(mp.iALC)).append("',")
							.append(" name = '").append(
									MDataString.toSQL(mp.iName)).append("',")
							.append(" position = '").append(
									MDataString.toSQL(mp.iPosition)).append("', ")
							.append(" label = '").append(
									MDataString.toSQL(mp.iLabel)).append("'")
							.append(" where plusasaonoffid = ").append(irId);
					V8ServiceWriter.add(mo, sb.toString());
					vmap.setBuildId(bid);
					vmap.setPosition(mp.iPosition);
					vmap.setLabel(mp.iLabel);
					vmap.setUpdateRequired(false);
				}
			}
		}

		ArrayList<VIN> subVINs;
		String[] vinKeys;
		// ip is set only for a leaf whose indicator is "I", and sqp only for a leaf that is a
		// serialized-quantity position.
		boolean ip = false, sqp = false;
		subVINs = null;
		if (vin != null)
			subVINs = vmm.iVIEM.iVIM.getNodeIndex(vin,
					VIX.IndexDirection.REV);
		if (subVINs != null) { // Not Leaf
			// Each child key is buildItemId or buildItemId~position, e.g. 42~LH, the same form as
			// the asset keys built below so the merge can match them.
			vinKeys = new String[subVINs.size()];
			int i = 0;
			for (VIN cvin : subVINs) {
				VMModelPosition cmp = vmm.iPositionMap.get(cvin.iKey);
				// A child VIN without a model position aborts the whole subtree (error 3) before
				// any child node is created.
				if (cmp == null) {
					logBuildTreeError(3, vin, vmm);
					return;
				}
				vinKeys[i++] = cmp.iBuildItemId
						+ (cmp.iPosition != null ? "~" + cmp.iPosition : "");
			}
		} else {
			// Leaf position: a VIN without a model position is logged as error 2; an empty key
			// list means every sub-asset below is unmatched.
			if (vin != null) {
				if (mp == null) {
					logBuildTreeError(2, vin, vmm);
					return;
				}
				ip = mp.iIndicator.equals("I");
				sqp = vn.isSerializedQtyPosition();
				// A serialized-quantity leaf starts an empty VIN list that grows by one copy of
				// its own VIN per sub-asset.
				if (sqp)
					subVINs = new ArrayList<VIN>();
			}
			vinKeys = new String[0];
		}

		// An 'I' position takes its child from the newest open On/Off row rather than from the
		// asset's subs.
		if (ip) {
			// The lookup needs the parent node's asset id and site; with no parent asset there is
			// nothing to find.
			if (p.iVMAsset == null)
				return;
			if (mp == null) {
				logBuildTreeError(4, vin, vmm);
				return;
			}

			String sql = "select assetid from plusasaonoff "
					+ "where assetid is not null "
					+ "  and parentassetid = " + p.iVMAsset.iAssetId
					+ "  and siteid = '" + MDataString.toSQL(p.iVMAsset.iSiteId) + "'"
					+ "  and lcn = '" + MDataString.toSQL(mp.iLCN) + "'" + "  and alc = '"
					+ MDataString.toSQL(mp.iALC) + "'" + "  and ontime is not null"
					+ "  and offtime is null" +
					// To get last SWap entry for purpose or rebuild
					" order by ontime desc";
			// 0 is treated as no installed item, which leaves the position without a child.
			long assetId = mo.queryLong(sql);
			if (assetId == 0) // No Installed Item for IP Posistion
				return;
			// The installed asset must be in the cache at the status index and be an end item;
			// otherwise the position keeps no child.
			VMAsset cvma = iVMCache.getVMAsset(mo, assetId, p.iVMAsset.iSiteId,
					p.iVMAsset.iTenantId, cc.iStatusVIndex);

			if (cvma == null) { // Installed AssetUId not in V8's cache
				return;
			}

			if (!(cvma instanceof VMEIAsset)) {
				return;
			}
			// Opens a child context for the installed end item, linked to cc and sharing its log;
			// the recreate-empties setting is copied down so deletes and recreates behave the same
			// below.
			VMConfigContext ccc = VMConfigContext.createcc(mo, cc.getMode(),
					this, cc.iStatusVIndex, cc, bid, (VMEIAsset) cvma, "C",
					"R", 0, cc.iLog);
			ccc.setRecreateEmpties(cc.getRecreateEmpties());
			long cmid = ccc.getModelId();
			VMModel cvmm = iVMMCat.getVMModel(cmid);
			VMAssetPosition cvmap = cvma.getAssetPosition(mo, cmid, iVMCache,
					cc.iStatusVIndex);
			// The child model's VIN comes from the installed asset's own position build id, not
			// from the parent's position.
			VIN cvin = cvmm.iVIEM.iVIM.getVIN(cvmap.getBuildId() + "", false);
			// Recursion at lvl + 1 attaches the child under vn in the new context.
			buildTree(mo, ccc, cvmm, cvin, cvma, lvl + 1, vn, -1);

		} else {
			ArrayList<VMAsset> subVMAs = null;
			if (vma != null)
				subVMAs = vma.subs(mo, iVMCache, cc.iStatusVIndex);

			if (!sqp) {
				// Sub-asset keys use the same buildItemId~position form as vinKeys; a sub-asset
				// with no position under this model gets a null key.
				String[] vmaKeys = null;

				if (subVMAs != null)
					vmaKeys = new String[subVMAs.size()];
				else
					vmaKeys = new String[0];

				int j = 0;
				if (subVMAs != null) {
					for (VMAsset cvma : subVMAs) {
						VMAssetPosition cvmap = cvma.getAssetPosition(mo,
								cc.getModelId(), iVMCache, vi, vma);
						vmaKeys[j++] = cvmap == null ? null : cvmap
								.getBuildItemId()
								+ (cvmap.getPosition() != null ? "~"
										+ cvmap.getPosition() : "");
					}
				}
				// Entries [1] and [2] of each merged line are read as indexes into subVINs and
				// subVMAs; a value that doesn't parse as an int becomes -1, which means no match
				// on that side.
				ArrayList<String[]> lines = CSLListMerge.merge(vinKeys,
						vmaKeys);
				for (String[] ln : lines) {
					int v1 = -1;
					try {
						v1 = Integer.parseInt(ln[1]);
					} catch (Exception e) {
					}
					VIN cvin = v1 == -1 ? null : subVINs.get(v1);
					int v2 = -1;
					try {
						v2 = Integer.parseInt(ln[2]);
					} catch (Exception e) {
					}
					VMAsset cvma = v2 == -1 ? null : subVMAs.get(v2);
					// Every pair recurses in the same context with slot -1, since only
					// serialized-quantity children carry a slot.
					buildTree(mo, cc, vmm, cvin, cvma, lvl + 1, vn, -1);
				}
			} else {
				// Serialized quantity position: every sub asset shares the same VIN
				int j= 0;
				// Each sub-asset gets its own node under the same VIN with slots 0, 1, 2 and so
				// on, and subVINs grows in step with them.
				if (subVMAs != null){
					for (VMAsset cvma : subVMAs){
						subVINs.add(vin);
						buildTree(mo, cc, vmm, vin, cvma, lvl + 1, vn,j++);
					}
				}
			}
		}
	}
	
	/**
	 * Logs which check (1 to 4) found a build id missing from the model, with the model name; vin
	 * must be non-null, and each caller returns right after.
	 */
	private void logBuildTreeError(int i, VIN vin, VMModel vmm){
		v8Logger.error("[VMStatus][BuildTree][ERROR][" + i + "] BuildId '" + vin.iKey
				+ "' not found in " + vmm.iModelName);
	}

	/**
	 * Builds a system-view copy: the root copies the 'V' node of the model's 'E' build, then
	 * system adds copies of the system model's positions, all registered in the 'S' map. Returns
	 * null when the model has no system map or no system for the context's system id.
	 */
	public static VFBOMNode sysview(MO mo, VMConfigContext cc, VFBOMNode p)
			throws MException {
		HashMap<Long, VMModel> systemMap = p.iVMModel.iSystemMap;
		if (systemMap == null)
			return null;
		VMModel sys = systemMap.get(cc.getSystemId());
		if (sys == null)
			return null;
		String sql = "select plusacmbuildid "
				+ " from plusacmbuild where modelid = " + cc.getModelId()
				+ "   and indicator = 'E'";
		// Build id of the model's 'E' row, used as the key of the already built 'V' node to copy.
		long sysbid = mo.queryLong(sql);
		VFBOMNode q = cc.getVFBOMNode('V', sysbid).copy(null);
		cc.addVFBOMNode('S', q, -1);
		system(cc, sys.iVIEM, q);
		return q;
	}

	/**
	 * Walks the system model's index down from q's VIN; for each child VIN the 'V' node with that
	 * key is copied under q, registered in the 'S' map and expanded the same way, so it relies on
	 * a 'V' node existing for each VIN.
	 */
	private static void system(VMConfigContext cc, VIE viem, VFBOMNode q)
			throws MException {
		ArrayList<VIN> subVINs = viem.iVIM.getNodeIndex(
				q.iVIN, VIX.IndexDirection.REV);
		if (subVINs == null)
			return;
		for (VIN cvin : subVINs) {
			VFBOMNode c = cc.getVFBOMNode('V', cvin.iKey).copy(q);
			cc.addVFBOMNode('S', c, -1);
			q.add(c);
			system(cc, viem, c);
		}
	}

	/**
	 * Two passes over the contexts from cc.walk: meters first for each end-item node and every
	 * other 'X'-map node, then line checks, so all meters exist before any node is checked. The
	 * work-order group is applied once at the end for the whole tree.
	 */
	public void validate(MO mo, boolean vex, VMConfigContext cc, VFSim sim, int tenantId) throws MException {
		if (cc.iLog != null) {
			cc.iLog.println("Trace starting...");
			cc.iLog.println("Configuration Context: " + cc.print());
		}
		// walk's items are each cast to VMConfigContext in both passes.
		ArrayList<XO> ccs = cc.walk();
		for (XO xo : ccs) {
			VMConfigContext ccx = (VMConfigContext) xo;
			iVFExec.calcMeters(this, ccx.getEIVNode().iVMAsset,
					ccx.iStatusVIndex, sim);
			// The end-item node is skipped here because its meters were calculated just above.
			for (VFBOMNode vn : ccx.getVFBOMNodeMap('X').values()) {
				if (vn != ccx.getEIVNode())
					iVFExec.calcMeters(this, vn.iVMAsset, ccx.iStatusVIndex,
							sim);
			}
		}

		for (XO xo : ccs) {
			VMConfigContext ccx = (VMConfigContext) xo;
			VMModel vmmx = iVMMCat.getVMModel(ccx.getModelId());
			validate_ln(mo, vex, ccx.getEIVNode(), sim, tenantId);
			for (VFBOMNode vn : ccx.getVFBOMNodeMap('X').values()) {
				VFBOMNode parent = (VFBOMNode) vn.parent();
				if (vn != ccx.getEIVNode())
					// Loose and bad. No apply method for Invalid
					// Position/Multiple Recalc check.
					if (parent != null && parent.iIsInvalidPosition) {
						// The child inherits the invalid flag and its own line checks are skipped.
						vn.iIsInvalidPosition = true;
					} else
						validate_ln(mo, vex, vn, sim, tenantId);
			}
			// MEL validation runs per context after all its nodes are checked.
			ccx.validate_mel(mo, vmmx, this);
		}
		iVMWOLGroup.apply(mo, cc, this);
	}

	/**
	 * Validates one node: in update mode with recreate-empties on, open empty On/Off rows under
	 * its asset are deleted first, so validate_lln can recreate them, then the position line and
	 * the part line are checked in that order.
	 */
	public void validate_ln(MO mo, boolean vex, VFBOMNode vn, VFSim sim, int tenantId)
			throws MException {
		VMConfigContext cc = vn.iVMConfigContext;
		if (cc.iLog != null)
			cc.iLog.linebreak();
		if (cc.getMode() == 'U' && cc.isRecreateEmpties())
			deleteEmptyOnOffs(mo, vn, cc.getRecreateEmpties());

		validate_lln(mo, vex, vn, tenantId);
		validate_rln(mo, vex, vn, sim, tenantId);
	}

	/**
	 * Deletes open rows with no installed asset whose parent is this node's asset;
	 * YES_SKIPUNTRACKED limits it to nontracked=0, matching createEmptyOnOff, which skips 'N'
	 * positions in that mode.
	 */
	private void deleteEmptyOnOffs(MO mo, VFBOMNode vn, VMConfigContext.RECREATE_EMPTIES recreateEmpties) throws MException {
		VMAsset vma = vn.iVMAsset;
		if (vma == null) 
			return;
		String additionalWhere = "";
		if (recreateEmpties == VMConfigContext.RECREATE_EMPTIES.YES_SKIPUNTRACKED)
			additionalWhere = " and nontracked=0"; 
		mo.update(  "delete from plusasaonoff "
		          + "where parentassetid = " + vma.iAssetId 
		          + "   and assetid is null"
		          + "   and offtime is null" 
		          + "   and siteid = '" + MDataString.toSQL(vma.iSiteId) + "'" 
		          + additionalWhere);
	}

	/**
	 * Checks the position side of a node: serialized-quantity bounds, then TR, VIEV and VIES on
	 * the position key, each only if the previous passed; then, for a valid empty position,
	 * mandatory, deferral, empty On/Off and work-order handling. With vex it builds the coloured
	 * left line.
	 */
	private void validate_lln(MO mo, boolean vex, VFBOMNode vn, int tenantId) throws MException {
		VMConfigContext cc = vn.iVMConfigContext;
		// E.g. bounds 2/4: 1 child adds SSU#N, 5 children add SSO#N, 2 to 4 add nothing.
		if (vn.isSerializedQtyPosition()){
			if (vn.size() < vn.iSerializedQtyMinMax[0])
				vn.addMC("SSU#N");
			if (vn.size() > vn.iSerializedQtyMinMax[1])
				vn.addMC("SSO#N");
		} 

		if (vn.iVIN == null) { // Multiple Position or Additional AsBuilt Asset
			vn.iLLn = "[Bold][UNK][Off]";
			if (cc.iLog != null)
				cc.iLog.println("VIN is null");
			vn.iIsInvalidPosition = true;
			vn.addMC("BMR#N:"
					+ iVMBDIMsgs.getNarrative("bdiInvBuild1"));
			return;
		}
		String buildId = vn.iVIN.iKey;
		VMModelPosition mp = vn.iVMModel.iPositionMap.get(buildId);
		// An unknown build id ends the check with no message, unlike a null VIN.
		if (mp == null)
			return;

		boolean ei = mp.iIndicator.equals("E");
		// End-item positions ('E') print in bold.
		String ln = mp == null ? "?" : ei ? "[Bold]" + mp.iName + "[Off]"
				: mp.iName;

		// Non-'S' indicators and any position go in magenta; e.g. name Wheel, indicator I,
		// position LH gives "Wheel [Magenta][Bold] *I* LH[Off]".
		if (!mp.iIndicator.equals("S") || mp.iPosition != null) {
			ln += " [Magenta][Bold]";
			ln += mp.iIndicator.equals("S") ? "" : " *" + mp.iIndicator + "*";
			ln += mp.iPosition == null ? "" : " " + mp.iPosition;
			ln += "[Off]";
		}

		if (cc.iLog != null)
			cc.iLog.println(ln);

		boolean valid = true;
		// Key form B$<buildId> used by the VIEV and VIES checks below.
		String position = "B$" + buildId;
		boolean imp1 = true;
		boolean imp2 = true;
		boolean imp3 = true;
		// null means the TR catalog raises nothing; a list means the position is invalid and the
		// list is inserted into the narrative.
		ArrayList<String> mcs = iVMTRCat.chkpos(mo, this, vn,
				mp.iBuildItemId, buildId, false);
		imp1 = mcs == null;
		if (!imp1) {
			// A message is added only when an asset is installed; valid is cleared in every case.
			if (cc.getMode() == 'V' && vn.iVMAsset == null)
				;
			else if (vn.iVMAsset != null)
				vn.addMC("BMR#N:"
						+ iVMBDIMsgs.getNarrative_insertList(
								"bdiInvBuild2", mcs));
			valid = false;
		}
		if (imp1) {
			imp2 = VMModel.VIEV(cc, vn.iVMModel, this, null, position, true,
					cc.iLog);
			if (!imp2) {
				if (cc.getMode() == 'V' && vn.iVMAsset == null)
					;
				else if (vn.iVMAsset != null)
					vn.addMC("BMR#N");
				valid = false;
			}
			if (cc.iLog != null)
				cc.iLog.println("[XF] Position " + position + " "
						+ (imp2 ? "is" : "is not") + " valid");
		}
		if (imp1 && imp2) {
			imp3 = VMModel.VIES(cc, vn.iVMModel, this, null, position, true,
					cc.iLog);
			if (!imp3) {
				if (cc.getMode() == 'V' && vn.iVMAsset == null)
					;
				else if (vn.iVMAsset != null)
					vn.addMC("EMR#N");
				valid = false;
			}
			if (cc.iLog != null)
				cc.iLog.println("[XE] Position " + position + " "
						+ (imp3 ? "is" : "is not") + " valid");
		}
		// For an 'I' position with no asset, a newest open On/Off row that holds an asset means
		// the position is not empty.
		boolean ip = mp.iIndicator.equals("I");
		boolean isEmptyPosition = vn.iVMAsset == null
				&& (!ip || !hasOnOff(mo, cc, vn, false));

		// Only an empty position that passed all three checks feeds the mandatory, deferral and
		// recreate logic below.
		boolean isValidEmptyPosition = isEmptyPosition && imp1 && imp2 && imp3;
		boolean isMandatory = iVMFlagMap.mandatoryFlag(cc, buildId);
		// TR Mandatory Part check
		boolean isTRMandatory = isValidEmptyPosition
				&& iVMTRCat.chkpos(mo, this, vn, mp.iBuildItemId, buildId,
						true) != null;

		// Check to see if the mandatory part deferral exists
		boolean isTRMandatoryDeferred = isTRMandatory
				&& VMTRSQL.isDeferred(mo, vn, mp.iBuildItemId, buildId, tenantId);

		// Recreate Empties
		if (isValidEmptyPosition && cc.getMode() == 'U' && cc.isRecreateEmpties())
			createEmptyOnOff(mo, cc, vn);

		// Parent node's asset; the SEI work-order lookups and creation below need it.
		VMAsset pvma = vn.hasParent() ? ((VFBOMNode) vn.parent()).iVMAsset
				: null;

		// Look for Open SEI work orders
		String openSEIWONum = null;
		// The open SEI work order is looked up only when it can matter: update mode, a mandatory
		// valid empty position and a parent asset.
		if (isValidEmptyPosition && cc.getMode() == 'U'
				&& (isMandatory || isTRMandatory) && pvma != null)
			openSEIWONum = VMDeferralMap.openSEIWO(mo, pvma, buildId);

		// Update mode reports one of: SEP#W for a TR deferral, SED#W when the open SEI order has a
		// deferral, otherwise SEI#N for a mandatory position.
		if (isValidEmptyPosition && cc.getMode() == 'U') {
			// Report the mandatory part deferral
			if (isTRMandatoryDeferred)
				vn.addMC("SEP#W");
			else if ((isMandatory || isTRMandatory) && pvma != null) {
				boolean isWOMandatoryDeferred = (isMandatory || isTRMandatory)
						&& VMDeferralMap.openSEIWODeferralExists(mo, this,
								pvma, openSEIWONum, cc.iStatusVIndex);
				if (isWOMandatoryDeferred)
					vn.addMC("SED#W");
				else
					vn.addMC("SEI#N");
			}
		}

		// View mode: SMM#N for a mandatory position, otherwise SMO#W when the newest open On/Off
		// row for it has no asset.
		if (isValidEmptyPosition && cc.getMode() == 'V')
			if (isMandatory || isTRMandatory)
				vn.addMC("SMM#N");
			else if (!hasOnOff(mo, cc, vn, true))
				vn.addMC("SMO#W");

		// No WO creation if the part has a deferral
		if (isValidEmptyPosition
				&& cc.getMode() == 'U'
				&& (isMandatory || isTRMandatory)
				&& !isTRMandatoryDeferred
				// No WO creation if an open SEI work order already exists
				&& openSEIWONum == null
				&& iVMFlagMap.createWorkOrderFlag(cc, buildId))
			iVMAsync
					.createSEIWO(cc.getMode(), iVMCache, pvma, cc.iStatusVIndex,
							buildId);

		if (vex) { // Validate Excel
			// Splits at the magenta part so only the name is recoloured: red when any check
			// failed, cyan for a valid empty position, otherwise the line stays as built.
			String[] llns = ln.split(" \\[Magenta\\]");
			if (!valid) {
				vn.iLLn = "[Red][Bold]" + llns[0] + "[Off]"
						+ (llns.length > 1 ? " [Magenta]" + llns[1] : "");
			} else {
				if (isValidEmptyPosition)
					vn.iLLn = "[Cyan][Bold]" + llns[0] + "[Off]"
							+ (llns.length > 1 ? " [Magenta]" + llns[1] : "");
				else
					vn.iLLn = ln;
			}
		}
	}

	/**
	 * Checks the installed-part side. With no asset, the empty position is counted (empty ISR, MEL
	 * with -1) and the vex line is not built. With an asset, a known position and no
	 * allow-any-part flag, it runs either the non-serialized check or the chain of catalog, plan,
	 * FLB, ticket, event, ISR, MEL and open-work checks.
	 */
	private void validate_rln(MO mo, boolean vex, VFBOMNode vn, VFSim sim, int tenantId)
			throws MException {
		VMConfigContext cc = vn.iVMConfigContext;
		VMModel vmm = iVMMCat.getVMModel(cc.getModelId());
		VMAsset vma = vn.iVMAsset;
		if (vma == null) { // Not Installed in End Item
			if (cc.iLog != null)
				cc.iLog.println("VMA is null");
			if (vn.iVIN != null) {
				String buildId = vn.iVIN.iKey;
				VMModelPosition mp = vmm.iPositionMap.get(buildId);
				if (mp == null)
					return;
				VMAssetIR.emptyISR(mo, vn, mp);
				VMMEL.count(mo, vn, mp, -1);
			}
			return;
		}
		if (vn.iVIN != null) { // In BDI
			String buildId = vn.iVIN.iKey;
			VMModelPosition mp = vmm.iPositionMap.get(buildId);
			if (mp == null)
				return;
			long catId = vma.iCatId;
			// Catalog key A$<buildId>$<catId>, e.g. A$42$7.
			String cat = "A$" + buildId + "$" + catId;

			// Positions flagged allow-any-part skip every part check but still get the vex line.
			if (!iVMFlagMap.allowAnyPartFlag(cc, buildId)) {
				if (mp.iNonSerialized)
					VMNonSerialized.check(mo, this, vn, buildId, cat, mp,
							tenantId);
				else {
					validate_rln_cat(mo, vn, buildId, catId, cat, mp, tenantId);
					iVMTRCat.chkpms(mo, this, vn, catId, buildId);

					VMFLB.validateFLBStatus(mo, this, vn);
					VMFLB.FLBFlightStatus(mo, this, vn);

					String stat = iVMTicketMap.getOpenTicketStatus(vma);
					if (stat != null) {
						// An open ticket with status AOG gives AOG#N; any other status gives
						// NAD#W.
						vn.addMC(stat.equals("AOG") ? "AOG#N" : "NAD#W");
					}

					// Events are skipped for moved assets, positions with inactive events and runs
					// with the MPV opt-out.
					if (!vma.iMoved && !iVMFlagMap.eventsInactiveFlag(cc, buildId)
							&& iValidateMaintenancePlans)
						validate_rln_events(mo, cc, vn, sim, vma, catId, cat,
								buildId);

					VMAssetIR.installedISR(mo, vn);
					if (vma.iISR)
						vn.addMC("ISR#N");
					VMOMP.validate(mo, this, vn);

					// MEL count is 0 when the node already holds an NMC message, else 1; the empty
					// case above passes -1.
					VMMEL.count(mo, vn, mp, vn.hasNMC() ? 0 : 1);
					VMWB.validate(mo, this, vn);
					VMOWO.validate(mo, this, vn);
					VMOWT.validate(mo, this, vn);
					VMOWJ.validate(mo, this, vn);

					// Same serial number on another asset of the same catalog
					if (vma.iSSR) {
						// iSSR is re-queried and overwritten, so the flag clears when no other
						// unmoved asset of the same catalog has this serial.
						String sql = "select count(1) from asset a where a.assetuid <> "
								+ vma.iAssetUId
								+ "   and a.plusacatid = "
								+ vma.iCatId
								+ "   and a.serialnum = '"
								+ MDataString.toSQL(vma.iSerial)
								+ "'" + "   and a.moved=0";
						vma.iSSR = mo.queryInt(sql) > 0;
						if (vma.iSSR)
							vn
									.addMC("SSR#N:"
											+ iVMBDIMsgs.getNarrative("bdiSSRmessage"));
					}
					
					// TSX calculation runs only on evaluation index 0; VFBOM resets the index to 0
					// after the SRC pass.
					if (cc.getEvalIndex() == 0)
						VMTSX.calc(mo, this, vn);
				}
			}
		}
		// E.g. tag T1, part P9, serial S5 gives " - [Cyan]T1:P9:S5[Off]"; with an NMC message the
		// part number is red and cyan resumes after it.
		if (vex) { // Excel
			String s = "";
			String vtag = vma.iAssetNum;
			String pn = vma.iItemNumber;
			String serial = vma.iSerial;

			if (vtag != null)
				s += " - [Cyan]" + vtag;
			if (pn != null)
				s += ":"
						+ (!vn.hasNMC() ? pn : colorize("red", pn)
								+ "[Cyan]");
			if (serial != null)
				s += ":" + serial;
			vn.iRLn = s + "[Off]";
		}
	}

	/**
	 * Checks the installed catalog in four steps, each only if all before passed: TR catalog
	 * (SIR#N with the list), build association plus VIEV on cat (SIR#N), VIES (EIR#N) and VIEX
	 * (XDP#N).
	 */
	private void validate_rln_cat(MO mo, VFBOMNode vn, String buildId, long catId,
			String cat, VMModelPosition mp, int tenantId) throws MException {
		VMConfigContext cc = vn.iVMConfigContext;
		VMModel vmm = iVMMCat.getVMModel(cc.getModelId());
		boolean imp1 = true;
		boolean imp2 = true;
		boolean imp3 = true;
		boolean imp4 = true;
		ArrayList<String> impTR = iVMTRCat.chkcat(mo, this, vn, catId, buildId);
		imp1 = impTR == null;
		if (!imp1)
			vn.addMC("SIR#N:"
					+ iVMBDIMsgs.getNarrative_insertList("bdiTR1", impTR));
		if (imp1) {
			// Spare for End Item
			// (CSL:BuildItem:SpareForEndItem~-~AND)
			boolean ip = mp.iIndicator.equals("E") && vn.hasParent();
			// For an 'E' position under a parent node, the parent context's position must accept
			// the part too.
			VMConfigContext ip_cc = null;
			VMModel ip_vmm = null;
			String ip_buildId = null;
			VMModelPosition ip_mp = null;
			long ip_catId = 0;
			// Part should be associated to the XArtCat/BuildId
			String sql = "select plusacmxcatid "
					+ " from plusacmxcat where builditemid = "
					+ mp.iBuildItemId + "   and catid = " + catId;
			// Any plusacmxcat row with a non-zero id counts as the part being associated.
			imp2 = mo.queryLong(sql) != 0;
			if (imp2 && ip) {
				ip_cc = (VMConfigContext) cc.parent();
				ip_vmm = iVMMCat.getVMModel(ip_cc.getModelId());
				ip_buildId = ((VFBOMNode) vn.parent()).iVIN.iKey;
				ip_mp = ip_vmm.iPositionMap.get(ip_buildId);
				// Unlike a missing own position, a missing parent position stops validation with
				// an exception.
				if (ip_mp == null) {
					throw new MException(
							"[VMStatus][Validate-RLN-Cat] VIN "
									+ ip_buildId + " not found in "
									+ ip_vmm.iModelName);
				}
				// The parent-side check uses the asset's EIC catalog id, falling back to its own
				// catalog when that is 0; the query accepts either id.
				ip_catId = vn.iVMAsset.iEICCatId;
				if (ip_catId == 0)
					ip_catId = catId;
				sql = "select plusacmxcatid "
						+ " from plusacmxcat where builditemid = "
						+ ip_mp.iBuildItemId + "   and catid in (" + catId
						+ ", " + ip_catId + ")";
				imp2 = mo.queryLong(sql) != 0;
			}
			if (imp2) {
				// p carries the MO, status index and asset into VIEV; the same p is reused for the
				// parent-side catalog key.
				VXCSL p = new VXCSL();
				p.iMO = mo;
				p.iVMStatusIndex = cc.iStatusVIndex;
				p.iVMAsset = vn.iVMAsset;
				imp2 = VMModel.VIEV(cc, vmm, this, p, cat, true, cc.iLog);
				if (imp2 && ip) {
					String ip_cat = "A$" + ip_buildId + "$" + ip_catId;
					imp2 = VMModel.VIEV(ip_cc, ip_vmm, this, p, ip_cat, true,
							cc.iLog);
				}
			}
			if (!imp2) {
				vn.addMC("SIR#N");
			}
			if (cc.iLog != null)
				cc.iLog.println("[HO] Cat " + cat + " "
						+ (imp2 ? "is" : "is not") + " valid");
		}
		if (imp1 && imp2) {
			imp3 = VMModel.VIES(cc, vmm, this, null, cat, true, cc.iLog);
			if (!imp3) {
				vn.addMC("EIR#N");
			}
			if (cc.iLog != null)
				cc.iLog.println("[HN] Cat " + cat + " "
						+ (imp3 ? "is" : "is not") + " valid");
		}
		if (imp1 && imp2 && imp3) {
			imp4 = VMModel.VIEX(cc, this, null, cat, cc.iLog);
			if (!imp4) {
				vn.addMC("XDP#N");
			}
			if (cc.iLog != null)
				cc.iLog.println("[H2] Cat " + cat + " "
						+ (imp4 ? "is" : "is not") + " valid");
		}
	}

	/**
	 * First filters the catalog's master events to those valid for this position (VIEV then VIES
	 * on E$build$cat$masterPM) and compares them with the asset's MPM~ attributes, creating,
	 * activating or revising PMs in update mode. Then every PM~ and MPM~ attribute is checked for
	 * a missing master, ENR, a superseded TR and triggered or target-date work orders.
	 */
	private void validate_rln_events(MO mo, VMConfigContext cc, VFBOMNode vn, VFSim sim,
			VMAsset vma, long catId, String cat, String buildId)
			throws MException {
		VMModel vmm = iVMMCat.getVMModel(cc.getModelId());
		// Works on a copy so the removals below leave iVMMEventMap's list unchanged.
		ArrayList<VMMEvent> mevs = validate_rln_mevs_clone(catId);
		if (cc.iLog != null)
			cc.iLog.println("Number of Master Events for " + cat + " found = "
					+ (mevs == null ? 0 : mevs.size()));
		if (mevs != null) {
			for (Iterator<VMMEvent> iterator = mevs.iterator(); iterator
					.hasNext();) {
				VMMEvent mev = iterator.next();
				// E.g. build 42, catalog 7, master PM 3 gives E$42$7$3.
				String mevent = "E$" + buildId + "$" + catId + "$"
						+ mev.getMasterPMId();
				boolean imp3 = VMModel.VIEV(cc, vmm, this, null, mevent, true,
						cc.iLog);
				if (cc.iLog != null)
					cc.iLog.println("[C2] MEvent " + mevent + " "
							+ (imp3 ? "is" : "is not") + " valid");
				boolean imp4 = imp3
						&& VMModel.VIES(cc, vmm, this, null, mevent, true,
								cc.iLog);
				// Invalid events are dropped from the copy, so the attribute loops below see only
				// valid masters.
				if (!imp4)
					iterator.remove();
				// With a log, VIES is run again with the flag false only to log a result; removal
				// above is already decided.
				if (cc.iLog != null) {
					imp4 = VMModel.VIES(cc, vmm, this, null, mevent, false,
							cc.iLog);
					cc.iLog.println("[C3] MEvent " + mevent + " "
							+ (imp4 ? "is" : "is not") + " valid");
				}
			}
			for (VMMEvent mev : mevs) {
				VMAssetAttr ev = vma.iAttrMap.get("MPM~"
						+ mev.getMasterPMNum());
				if (ev == null) {
					// NOT FOUND
					if (cc.getMode() == 'V') {
						vn.addMC("EMC#W");
					} else {
						// However, if the same PM is already defined for the
						// asset,
						// then we should use the only one rather than cloning
						// a new one from a master PM.
						Object[] MXPM = VXSQL.getExistingPM(mo, vma, mev
								.getMasterPMNum(), cc.iStatusVIndex);
						// An existing INACTIVE PM is reactivated when MXPM has 3 entries, or 4
						// with the fourth false, and its stop date is null or after the status
						// index; VMAction.activate must also return true before the async status
						// change.
						if (MXPM != null) {
							String pmNum = (String) MXPM[0];
							String pmStatus = (String) MXPM[1];
							if (pmStatus.equals("INACTIVE")
									&& (MXPM.length == 3 || (MXPM.length == 4 && !(Boolean) MXPM[3]))) {
								boolean changePMStatus = true;
								Date pmStopDate = (Date) MXPM[2];
								if (pmStopDate != null
										&& pmStopDate.getTime() <= cc.iStatusVIndex) {
									changePMStatus = false;
								}
								
								if (changePMStatus && VMAction.activate(mo, vma, cc.iStatusVIndex, pmNum)) {
									iVMAsync.changePMStatus(cc.getMode(),
											iVMCache, vma, cc.iStatusVIndex,
											pmNum, "ACTIVE");
								}
							}
						} else {
							// No PM at all: ENR~-<masterPMId> is reported and a PM is created from
							// the master.
							vn.addMC("ENR~-" + mev.getMasterPMId() + "#N");
							iVMAsync.createPM(cc.getMode(), iVMCache, vma,
									cc.iStatusVIndex, mev.getMasterPMNum());
						}
					}
				} else {
					// A non-overridden PM with a different revision gives EMC#W in view mode; in
					// update mode a higher PM revision is set to the master's (e.g. PM 5, master 3
					// becomes 3) and a lower one is revised asynchronously.
					if (!ev.iOverride && ev.iRev != mev.getRev()) {
						// MISMATCH - use max(PM rev, master rev)
						if (cc.getMode() == 'V') {
							vn.addMC("EMC#W");
						} else {
							if (ev.iRev > mev.getRev()) {
								StringBuilder sb = new StringBuilder(
										"update PM set PLUSAMPMRevisionNum = ")
										.append(mev.getRev()).append(
												" where PMUId = ").append(
												ev.iPMUId);
								V8ServiceWriter.add(mo, sb.toString());
							} else
								iVMAsync.revisePM(cc.getMode(), iVMCache, vma,
										cc.iStatusVIndex,
										mev.getMasterPMNum(), ev.iPMNum);
						}
					}
				}
			}
		}

		// Only PM~ and MPM~ keys are checked, skipping any containing ~DBE or ~MBE~.
		for (Map.Entry<String, VMAssetAttr> e : vma.iAttrMap.entrySet()) {
			if (!e.getKey().startsWith("PM~")
					&& !e.getKey().startsWith("MPM~"))
				continue;
			if (e.getKey().contains("~DBE"))
				continue;
			if (e.getKey().contains("~MBE~"))
				continue;

			VMAssetAttr ev = e.getValue();
			if (e.getKey().startsWith("MPM~")) {
				// substring(4) strips the MPM~ prefix, leaving the master PM number.
				String mpmnum = e.getKey().substring(4);
				boolean isValidEvent = false;
				if (mevs != null) {
					for (VMMEvent mev : mevs) {
						// isValidEvent ends true only when the loop broke on a match.
						if (isValidEvent = mev.getMasterPMNum()
								.equals(mpmnum))
							break;
					}
				}
				// A master PM no longer valid gives EID~ in view mode; in update mode a
				// non-shelf-life PM is set INACTIVE unless it is in a pending OMP revision plan,
				// and the AJPMS opt-out also reports EID~.
				if (!isValidEvent) {
					// Master PM does not exist
					if (cc.getMode() == 'V') {
						vn.addMC("EID~" + ev.iPMUId + "#W");
					} else if (!ev.iShLife) {
						if (!isInOMPRevPlan(mo, vma, ev)) {
							iVMAsync.changePMStatus(cc.getMode(), iVMCache,
									vma, cc.iStatusVIndex, ev.iPMNum,
									"INACTIVE");
						}
						if (cc.getMode() == 'U'
								&& V8XOptions.isOptOut(mo, "AJPMS")) {
							vn.addMC("EID~" + ev.iPMUId + "#W");
						}
					}
				}
			}
			// ENR attributes are reported and skip the rest; superseded TRs are recorded and
			// skipped; only the remaining ones are calculated.
			if (VXSQL.ENR(mo, vma, ev.iPMUId)) {
				vn.addMC("ENR~" + ev.iPMUId + "#N");
				continue;
			}
			if (ev.iTRId != 0
					&& VMTRSQL.isSuperceded(mo, ev.iTRId, vma.iTenantId)) {
				VMTRSQL.superseded(ev.iTRId, vma.iAssetId);
				continue;
			}
			// A non-null status means triggered; an untriggered target-date event still queues a
			// work order with different flags.
			String stat = VFExec.calcEvent(mo, this, vn, cc.iStatusVIndex, sim,
					ev);
			if (stat != null)
				eventTriggered(mo, cc, this, vn, ev, stat);
			else if (ev.iUseTargetDate)
				iVMAsync.createPMWO(cc.getMode(), iVMCache, vn.iVMAsset,
						cc.iStatusVIndex, ev.iPMNum, false, true);
		}
	}

	/**
	 * True when the query's value is 1: the asset, site and PM appear as a task of an OMP revision
	 * plan whose status maps to PNDREV or SUBMIT.
	 */
	public static boolean isInOMPRevPlan(MO mo, VMAsset vma, VMAssetAttr ev) throws MException {
		return mo.queryInt("select 1 from plusaomp o, plusaomprevplantask ot where "
											+"o.ompnum=ot.ompnum and o.revisionnum=ot.revisionnum and o.itemsetid=ot.itemsetid and "
											+"o.status in (select value from synonymdomain sd where sd.domainid='PLUSAOMPSTATUS' and sd.MAXVALUE in ('PNDREV', 'SUBMIT')) and "
											+"ot.assetnum='"+MDataString.toSQL(vma.iAssetNum)+"'" +
											" and ot.siteid='"+MDataString.toSQL(vma.iSiteId)+"'" +
											" and ot.pmnum='"+MDataString.toSQL(ev.iPMNum)+"'") == 1;
	}

	/**
	 * The unchecked cast is needed because ArrayList.clone returns Object; the copy is shallow, so
	 * event objects are still shared.
	 */
	@SuppressWarnings("unchecked")
	private ArrayList<VMMEvent> validate_rln_mevs_clone(long assetCatId) throws MException {
		// Cloned so that removing invalid events doesn't alter the shared map
		ArrayList<VMMEvent> mevs = iVMMEventMap.iCatMEventMap.get(assetCatId);
		return mevs == null ? null : (ArrayList<VMMEvent>) mevs.clone();
	}

	/**
	 * Reports a triggered event unless its PM is in a pending OMP revision plan. In update mode
	 * EBD~ statuses also update FLB discrepancy status, and a work order is created when none
	 * exists for the PM, except non-shelf-life PMs while shelf-life mode is uninstalled; otherwise
	 * a target-date PM still gets one with other flags.
	 */
	public static void eventTriggered(MO mo, VMConfigContext cc, VMStatus vms,
			VFBOMNode vn, VMAssetAttr attr, String stat) throws MException {
		if (isInOMPRevPlan(mo, vn.iVMAsset, attr))
			return;
		vn.addMC(stat);
		if (cc.getMode() == 'U') {
			if (stat.startsWith("EBD~")) {
				VMFLB.FLBDiscrepanyStatus(mo, vms, vn, attr, cc.iStatusVIndex);
			}
			
			boolean generateWO = true;
			if (cc.isShelfLifeModeUninstalled() && !attr.iShLife){
				generateWO = false;
			}
			if (generateWO && !VXSQL.WOExists(mo, vn.iVMAsset, attr.iPMUId))
				vms.iVMAsync.createPMWO(cc.getMode(), vms.iVMCache, vn.iVMAsset,
						cc.iStatusVIndex, attr.iPMNum, true,
						attr.iUseTargetDate);
			else if (attr.iUseTargetDate)
				vms.iVMAsync.createPMWO(cc.getMode(), vms.iVMCache, vn.iVMAsset,
						cc.iStatusVIndex, attr.iPMNum, false,
						attr.iUseTargetDate);
		}
	}

	/**
	 * Maps a colour name to markup, e.g. ("red", "P9") gives "[Red][Bold]P9[Off]"; a null colour
	 * or gray returns s unchanged, and an unknown name is used as the prefix as it stands.
	 */
	public static String colorize(String color, String s) {
		if (color == null)
			return s;
		if (color.equals("red"))
			color = "[Red][Bold]";
		else if (color.equals("magenta"))
			color = "[Magenta][Bold]";
		else if (color.equals("blue"))
			color = "[Blue][Bold]";
		else if (color.equals("gray"))
			color = null;
		else if (color.equals("green"))
			color = "[Green][Bold]";
		else if (color.equals("orange"))
			color = "[Yellow][Bold]";
		return color == null ? s : color + s + "[Off]";
	}

	/**
	 * Aligns the end item's model, primary config and revision with the context, then syncs its
	 * open EI config rows: kept rows get IsPrimary corrected, new keys are inserted and dropped
	 * ones closed at the status time. Each stage commits on its own.
	 */
	private static void updateEndItem(MO mo, VMCache vmc, VMEIAsset vmeia,
			VMConfigContext cc) throws MException {

		String sql = "select r.plusacmrevisionid " + " from plusacmbuild b, plusacmrevision r "
				+ "where b.modelid = " + cc.getModelId() + "   and b.indicator = 'E'"
				+ "   and r.buildid = b.plusacmbuildid" + "   and r.revision = " + cc.getRevision();
		// 0 means no revision row for the model's 'E' build and the context revision, which stops
		// the sync with an exception.
		long revisionId = mo.queryLong(sql);
		if (revisionId == 0)
			throw new MException("[VMStatus][UpdateEndItem] Error: ModelId " + cc.getModelId() + ", 'E', "
					+ "Revision " + cc.getRevision() + " not found");

		MResultSet rs1 = mo.select("select plusamodelid, plusaconfigid, plusarevisionid "
				+ " from asset where assetid = " + vmeia.iAssetId + "   and siteid = '"
				+ MDataString.toSQL(vmeia.iSiteId) + "'");
		// The asset row is read without checking next, so it is expected to exist.
		rs1.next();
		long m = rs1.getLong(1);
		long c = rs1.getLong(2);
		long r = rs1.getLong(3);
		rs1.close();
		// The asset is updated and committed only when any of the three ids differs.
		if (m != cc.getModelId() || c != cc.getPrimaryConfigId() || r != revisionId) {
			StringBuilder sb = new StringBuilder("update asset set ")
				.append(" plusamodelid = ").append(cc.getModelId()).append(",")
				.append("  plusaconfigid = ")	.append(cc.getPrimaryConfigId()).append(",")
				.append("  plusarevisionid = ").append(revisionId)
				.append(" where assetid = ").append(vmeia.iAssetId)
				.append("   and siteid = '").append(MDataString.toSQL(vmeia.iSiteId))
				.append("'");
			mo.update(sb.toString());
			mo.commit();
		}

		// Do the EIEC sync
		MSyncSet sync = new MSyncSet();
		MResultSet rs2 = mo.select("select ei.plusasaeiconfigid, ei.modelid, c.plusacmconfigid, r.revision "
				+ " from plusasaeiconfig ei, plusacmconfig c, plusacmrevision r"
				+ " where ei.assetid = "
				+ vmeia.iAssetId
				+ "   and ei.siteid = '"
				+ MDataString.toSQL(vmeia.iSiteId)
				+ "'"
				+ "   and ei.offtime is null "
				+ " and c.plusacmconfigid = ei.configid"
				+ " and r.plusacmrevisionid = ei.revisionid");

		while (rs2.next()) {
			long id = rs2.getLong(1);
			// Key form model~config~revision, e.g. 10~200~3, matching the approve keys built from
			// the context.
			String sk = rs2.getLong(2) + "~" + rs2.getLong(3) + "~" + rs2.getInt(4);
			sync.add(sk, id);
		}
		rs2.close();

		// Also, we need to add the primaryConfigId with the current revision
		sync.approve(//
				cc.getModelId() + "~" + cc.getPrimaryConfigId() + "~" + cc.getRevision());

		// The loop starts at 1; the primary config is approved just above.
		for (int i = 1; i < cc.configIdListSize(); i++)
			sync.approve(cc.getModelId() + "~" + cc.getConfigId(i) + "~" + cc.getRevision());

		// Update IsPrimary flag
		ArrayList<String> approvedlist = sync.getApproved();
		if (approvedlist != null)
			for (String sk : approvedlist) {
				long id = (Long) sync.get(sk);
				String[] ss = sk.split("~");
				long configId = Long.parseLong(ss[1]);
				boolean isPrimary = configId == cc.getPrimaryConfigId(); 
				sql = "select isprimary " + " from plusasaeiconfig where plusasaeiconfigid = " + id;
				boolean currentValue = mo.queryInt(sql) == 1;
				if (currentValue != isPrimary)
					mo.update("update plusasaeiconfig " + "  set isprimary = " + (isPrimary ? 1 : 0)
							+ ", PersonId = 'V8'" + " where plusasaeiconfigid = " + id);
			}
		mo.commit();

		// Inserts and closes use the context's status time, not the wall clock.
		Date d1 = new Date(cc.iStatusVIndex);
		// Add new configurations
		ArrayList<String> newlist = sync.getNew();
		if (newlist != null)
			for (String sk : newlist) {
				String[] ss = sk.split("~");
				long configId = Long.parseLong(ss[1]);
				boolean isPrimary = configId == cc.getPrimaryConfigId();
				boolean isInitial = false;
				// A new non-primary config of an installable model is marked initial and given a
				// comment.
				if (!isPrimary && cc.iVMModel.iIsInstallable)
					isInitial = true;

				MDataSet ds1 = new MDataSet(mo, "PLUSASAEIConfig");
				ds1.set("ModelId", ss[0]);
				ds1.set("ConfigId", configId);
				ds1.set("RevisionId", revisionId);
				ds1.set("TransTime", d1);
				ds1.set("AssetId", vmeia.iAssetId);
				ds1.set("PersonId", "V8");
				ds1.set("OrgId", vmeia.iOrgId);
				ds1.set("SiteId", vmeia.iSiteId);
				ds1.set("AssetNum", vmeia.iAssetNum);
				ds1.set("OnTime", d1);
				ds1.set("IsPrimary", isPrimary);
				ds1.set("IsInitial", isInitial);
				ds1.set("TenantId", vmeia.iTenantId);
				if (isInitial)
					ds1.set("CommentsText", "Initial Configuration");
				ds1.insert$();
			}
		mo.commit();

		// Turn off deleted configurations
		HashMap<String, Object> deletelist = sync.getDeletes();
		if (deletelist != null)
			for (Map.Entry<String, Object> e : deletelist.entrySet()) {
				long id = (Long) e.getValue();
				// Deleted configurations are closed by setting offtime, not removed.
				mo.update("update plusasaeiconfig " + "  set offtime = " + MDate.dbToDate(mo, d1)
						+ ", personid = 'V8'" + " where plusasaeiconfigid = " + id);
			}
		mo.commit();
	}

	/**
	 * Same config sync as updateEndItem, but the model, config and
	 * revision on the asset are left unchanged. Every inserted row is marked initial.
	 */
	public static void updateNonEndItem(MO mo, VMAsset vma, VMConfigContext cc) throws MException {

		// Get the revision id
		String sql = "select r.plusacmrevisionid " + " from plusacmbuild b, plusacmrevision r "
				+ "where b.modelid = ? " + "   and b.indicator = 'E'"
				+ "   and r.buildid = b.plusacmbuildid" + "   and r.revision = ?";
		// Same queries as updateEndItem, but the values go in as bind parameters.
		Object[] revSqlParams = new Object[] { cc.getModelId(), cc.getRevision() };
		long revisionId = mo.queryLong(sql, revSqlParams);
		if (revisionId == 0)
			throw new MException("[VMStatus][UpdateEndItem] Error: ModelId " + cc.getModelId() + ", 'E', "
					+ "Revision " + cc.getRevision() + " not found");

		// Do the EIEC sync
		MSyncSet sync = new MSyncSet();
		String eiConfigSelectSql = "select ei.plusasaeiconfigid, ei.modelid, c.plusacmconfigid, r.revision "
				+ "from plusasaeiconfig ei, plusacmconfig c, plusacmrevision r "
				+ "where ei.assetid = ? "
				+ "  and ei.siteid = ? "
				+ "  and ei.offtime is null "
				+ "  and c.plusacmconfigid = ei.configid "
				+ "  and r.plusacmrevisionid = ei.revisionid";
		Object[] eiConfigSqlParams = new Object[] { vma.iAssetId, vma.iSiteId };
		MResultSet rs2 = mo.select(eiConfigSelectSql, eiConfigSqlParams);

		while (rs2.next()) {
			long id = rs2.getLong(1);
			String sk = rs2.getLong(2) + "~" + rs2.getLong(3) + "~" + rs2.getInt(4);
			sync.add(sk, id);
		}
		rs2.close();

		// Also, we need to add the primaryConfigId with the current revision
		sync.approve(cc.getModelId() + "~" + cc.getPrimaryConfigId() + "~" + cc.getRevision());

		for (int i = 1; i < cc.configIdListSize(); i++)
			sync.approve(cc.getModelId() + "~" + cc.getConfigId(i) + "~" + cc.getRevision());

		// Update IsPrimary flag
		ArrayList<String> approvedlist = sync.getApproved();
		if (approvedlist != null)
			for (String sk : approvedlist) {
				long id = (Long) sync.get(sk);
				String[] ss = sk.split("~");
				long configId = Long.parseLong(ss[1]);
				boolean isPrimary = configId == cc.getPrimaryConfigId(); 
				sql = "select isprimary from plusasaeiconfig where plusasaeiconfigid = ?";
				Object[] sqlParams = new Object[] { id };
				int result = mo.queryInt(sql, sqlParams);
				boolean currentValue = result == 1;
				if (currentValue != isPrimary)
					mo.update("update plusasaeiconfig " + "set isprimary = " + (isPrimary ? 1 : 0)
							+ ", PersonId = 'V8'" + " where plusasaeiconfigid = " + id);
			}
		mo.commit();

		Date d1 = new Date(cc.iStatusVIndex);
		// Add new configurations
		ArrayList<String> newlist = sync.getNew();
		if (newlist != null)
			for (String sk : newlist) {
				String[] ss = sk.split("~");
				long configId = Long.parseLong(ss[1]);
				boolean isPrimary = configId == cc.getPrimaryConfigId();
				boolean isInitial = true; // Because it is non-EI

				MDataSet ds1 = new MDataSet(mo, "PLUSASAEIConfig");
				ds1.set("ModelId", ss[0]);
				ds1.set("ConfigId", configId);
				ds1.set("RevisionId", revisionId);
				ds1.set("TransTime", d1);
				ds1.set("AssetId", vma.iAssetId);
				ds1.set("PersonId", "V8");
				ds1.set("OrgId", vma.iOrgId);
				ds1.set("SiteId", vma.iSiteId);
				ds1.set("AssetNum", vma.iAssetNum);
				ds1.set("OnTime", d1);
				ds1.set("IsPrimary", isPrimary);
				ds1.set("TenantId", vma.iTenantId);
				ds1.set("IsInitial", isInitial);
				ds1.insert$();
			}
		mo.commit();

		// Turn off deleted configurations
		HashMap<String, Object> deletelist = sync.getDeletes();
		if (deletelist != null)
			for (Map.Entry<String, Object> e : deletelist.entrySet()) {
				long id = (Long) e.getValue();
				mo.update("update plusasaeiconfig " + "set offtime = " + MDate.dbToDate(mo, d1)
						+ ", personid = 'V8'" + " where plusasaeiconfigid = " + id);
			}
		mo.commit();

	}

	/**
	 * Looks at the newest open On/Off row at or before the status time for the position's LCN and
	 * ALC under the parent asset: empty=true returns true only if that row has no asset, false
	 * only if it has one. Returns false when the position, parent node, parent asset or row is
	 * missing.
	 */
	private boolean hasOnOff(MO mo, VMConfigContext cc, VFBOMNode vn,
			boolean empty) throws MException {
		VMModelPosition mp = vn.iVMModel.iPositionMap
				.get(vn.iVIN.iKey);
		if (mp == null)
			return false;
		VFBOMNode pvn = (VFBOMNode) vn.parent();
		if (pvn == null)
			return false;
		VMAsset pvma = pvn.iVMAsset;
		if (pvma == null)
			return false;

		// This finds the latest On/Off for MIOs
		String sql = "select plusasaonoffid, assetid "
				+ " from plusasaonoff where parentassetid = "
				+ pvma.iAssetId 
				+ "   and siteid = '"+MDataString.toSQL(pvma.iSiteId)+"'"
				+ "   and lcn = '" + MDataString.toSQL(mp.iLCN) + "'"
				+ "   and alc = '" + MDataString.toSQL(mp.iALC) + "'" 
				+ "   and ontime is not null" 
				+ "   and ontime <= "
				+ MDate.dbToDate(mo, cc.iStatusVIndex) 
				+ "   and offtime is null" 
				+ " order by ontime desc";

		// vs[1] is the assetid column of the row read; null there means an empty row.
		String[] vs = mo.query(sql);
		if (vs == null)
			return false;
		if (empty) {
			if (vs[1] == null)
				return true;
			else
				return false;
		} else if (vs[1] != null)
			return true;
		else
			return false;
	}

	/**
	 * Queues an insert of an open On/Off row with no asset for this empty position under the
	 * parent asset, copying the position's name, LCN, ALC, label and flags and setting CurTopAsset
	 * to the tree's top asset. Nothing is written if the position, parent or top asset is missing.
	 */
	private void createEmptyOnOff(MO mo, VMConfigContext cc, VFBOMNode vn)
	throws MException {
		VMModelPosition mp = vn.iVMModel.iPositionMap
				.get(vn.iVIN.iKey);
		if (mp == null)
			return;

		VFBOMNode pvn = (VFBOMNode) vn.parent();
		if (pvn == null)
			return;
		VMAsset pvma = pvn.iVMAsset;
		if (pvma == null)
			return;

		// Non-tracked positions are not recreated with YES_SKIPUNTRACKED
		VMConfigContext.RECREATE_EMPTIES recreateEmpties = cc.getRecreateEmpties();
		if (recreateEmpties == VMConfigContext.RECREATE_EMPTIES.YES_SKIPUNTRACKED
				&& mp.iIndicator.equals("N")) {
			return;
		}

			// Get Label from PLUSACMLabel
			long modelId = cc.getModelId();
			String labelSystem = iVMMCat.getVMModel(modelId).iLabelSystem;
			String label = null;
			// The first label whose defaultforpos equals the position (both null counts) wins;
			// with no match the last row read is used, and null when there are no rows.
			String labelSql = "select label, defaultforpos"
				+ " from plusacmlabel where builditemid = "
				+ mp.iBuildItemId
				+ "   and labelsystem = '"
				+ MDataString.toSQL(labelSystem) + "'";
			MResultSet rs = mo.select(labelSql);
			while (rs.next()) {
				label = rs.getString(1);
				String defaultForPos = rs.getString(2);
			if ((mp.iPosition == null && defaultForPos == null) ||
					(mp.iPosition != null && defaultForPos != null && defaultForPos.equals(mp.iPosition)))
					break;
			}
			rs.close();

		// get top asset being recreated
		VFBOMNode tvn = (VFBOMNode) vn.top();
		if (tvn == null)
			return;
		VMAsset tvma = tvn.iVMAsset;
		if (tvma == null)
			return;

		// May be null when no earlier removal or parent on time exists.
		Date emptyOnTime = getEmptyOntime(mo, pvma, cc, mp.iLCN, mp.iALC);

		// Insert a new empty On/Off record
		MDataSet ds1 = new MDataSet(mo, "PLUSASAOnOff");
		ds1.set("Label", label);
		ds1.set("Position", mp.iPosition);
		ds1.set("Name", mp.iName);
		ds1.set("LCN", mp.iLCN);
		ds1.set("ALC", mp.iALC);
		ds1.set("OnTime", emptyOnTime);
		ds1.set("OffTime", null);
		ds1.set("AssetId", null);
		ds1.set("ParentAssetId", pvma.iAssetId);
		ds1.set("NonSerialized", mp.iNonSerialized);
		ds1.set("OrgId", pvma.iOrgId);
		ds1.set("SiteId", pvma.iSiteId);
		ds1.set("Type", "G");
		ds1.set("NonTracked", mp.iIndicator.equals("N"));
		ds1.set("Software", mp.iIndicator.equals("W"));

		// curTopAsset must contain the top asset in the asset tree
		ds1.set("CurTopAsset", tvma.iAssetId);

		ds1.set("TenantId", pvma.iTenantId);

		// Queued like the position update in buildTree rather than written now.
		V8ServiceWriter.add(mo, ds1.insert_getSQL());
	}

	/**
	 * Returns the later of the last off time of any row with an asset for this LCN and ALC under
	 * the parent, and the parent's own earliest on time; null only when both are null. E.g. last
	 * removal at t=500 and parent first on at t=200 gives 500.
	 */
	private Date getEmptyOntime(MO mo, VMAsset pvma,
			VMConfigContext cc, String lcn, String alc) throws MException {
		
		String sql;

		Date offDateTime = null;
		sql 			= "select max(offtime) from plusasaonoff "
			        		+ " where parentassetid = " + pvma.iAssetId
			        		+ " and siteid = '" + MDataString.toSQL(pvma.iSiteId) + "'"
			        		+ " and lcn = '" + MDataString.toSQL(lcn) + "'"
			        		+ " and alc = '" + MDataString.toSQL(alc) + "'"
			        		+ " and assetid is not null"
			        		+ " and offtime is not null" 		
			        		+ " union"
			        		+ " select min(ontime) as ondate from plusasaonoff"
			        		+ " where assetid = " + pvma.iAssetId
			        		+ " and siteid = '" + MDataString.toSQL(pvma.iSiteId) + "'";
			
		MResultSet rs = mo.select(sql);
		while (rs.next()) {
			Date tempTimestamp = rs.getDate(1);


			Date tempOffDateTime = null;
			 if (tempTimestamp != null){
				 tempOffDateTime = tempTimestamp;
             }

			// Either value may be null, so use the latest non-null value
			if (tempOffDateTime != null) {
				if (offDateTime == null) {
					offDateTime = tempOffDateTime;
				} else if (tempOffDateTime.after(offDateTime)) {
						offDateTime = tempOffDateTime;
				}
			}
		}

		rs.close();
		
		return offDateTime;
	}

	/**
	 * True when the cached build id differs from bid or the position is flagged. An uninstalled
	 * indenture-1 end item also compares the newest open row's name and position with the model; a
	 * non end item compares position, label and name. Other end items stop after the first two
	 * checks.
	 */
	private boolean isUpdateRequired(MO mo, VMModel vmm, VMAssetPosition vmap,
			VIN vin, VMAsset vma, VMAssetIR ir, long bid, VMCache vmc, long vi)
			throws MException {
		if (vmap.getBuildId() != bid)
			return true;
		if (vmap.isUpdateRequired())
			return true;
		if (vmap.getIndenture() == 1 && vma.isEndItem() && !vma.isInstalled(vi)) {
			String[] labelPositionName = mo.query("select label, position, name "
					+ " from plusasaonoff where assetid = "
					+ vma.iAssetId
					+ "   and siteid = '"
					+ MDataString.toSQL(vma.iSiteId)
					+ "'"
					+ "   and ontime <= "
					+ MDate.dbToDate(mo, vi)
					+ "   and offtime is null"
					+ " order by ontime desc");
			if (labelPositionName != null) {
				String position = labelPositionName[1];
				String name = labelPositionName[2];
				VMModelPosition mp = vmm.iPositionMap.get(vin.iKey);
				if (mp != null && !mp.iName.equals(name))
					return true;
				if (mp != null) {
					// A null and a non-null position count as different; two nulls count as equal.
					if ((position == null && mp.iPosition != null)
							|| (position != null && mp.iPosition == null)
							|| (position != null && mp.iPosition != null && !position.equals(mp.iPosition)))
						return true;
				}
			}
		} else if (!vma.isEndItem()) {
			VMModelPosition mp = vmm.iPositionMap.get(vin.iKey);
			if (mp != null && vmap != null) {
				if (!Objects.equals(vmap.getPosition(), mp.iPosition))
					return true;
				if (!Objects.equals(vmap.getLabel(), mp.iLabel))
					return true;
				if (!Objects.equals(vmap.getBuildItemName(), mp.iName))
					return true;
			}
		}
		return false;
	}

	public long getLastSynced() {
		return lastSynced;
	}

	/**
	 * Uses the system clock, whereas initialize takes its time from MDate.dateNow(mo).
	 */
	public void setLastSynced() {
		this.lastSynced = new Date().getTime();
	}
}
