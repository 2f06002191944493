/*
 * Caches one VMCacheAVItem per asset attribute, located by the block id stored on the VMAssetAttr.
 * getAV reads that block and rebuilds the item from the database when nothing is found. The
 * rebuild adds an empty item, records its block on the attribute, then picks a loader by AVN
 * prefix: "MPM~" resolves a PM through its master PM, "PM~" uses a PM number directly, and
 * anything else names an asset meter. Both PM loaders copy active plusalfevent rows, ordered by
 * activedate, into the item as "AV" values.
 */
package vrex;

import java.util.Date;

import mlib.MCache;
import mlib.MDataString;
import mlib.MException;
import mlib.MO;
import mlib.MResultSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import vxmt.VXMT;

public class VMCacheAV
	extends MCache {
	private static final Logger v8Logger = LogManager.getLogger(VMCacheAV.class);

	public VMCacheAV(MO pMO, VMStatus pVMStatus, String pCachePath, int pItemsPerCacheBlock, int pCacheBlocks)
		throws MException {
		super(pMO, null, "VirtualCache", pItemsPerCacheBlock, pCacheBlocks);
	}

	/**
	 * The block id is written back to the attribute so that later getAV calls find this item.
	 */
	public VMCacheAVItem addAV(MO pMO, VMAssetAttr pA)
		throws MException {
		VMCacheAVItem vmcavi = new VMCacheAVItem();
		add(pMO, vmcavi);
		pA.iAVCacheBlockId = vmcavi.getCacheBlockId();
		return vmcavi;
	}

	public VMCacheAVItem getAV(MO pMO, VMStatus pVMStatus, VMAsset pVMA, VMAssetAttr pAttr)
		throws MException {
		// Item key 1 matches VMCacheAVItem.getCacheItemId, so the attribute's block id alone
		// selects the item.
		VMCacheAVItem cAVI = (VMCacheAVItem) super.get(pMO, 1L, pAttr.iAVCacheBlockId);
		if (cAVI == null) {
			cAVI = rebuildVMCacheAVItem(pMO, pVMStatus, pVMA, pAttr);
		}
		return cAVI;
	}

	private VMCacheAVItem rebuildVMCacheAVItem(MO pMO, VMStatus pVMStatus, VMAsset pVMA, VMAssetAttr pAttr)
		throws MException {
		VMCacheAVItem cVMCacheAVItem = new VMCacheAVItem();
		add(pMO, cVMCacheAVItem);
		pAttr.iAVCacheBlockId = cVMCacheAVItem.getCacheBlockId();
		if (pAttr.iAVN.startsWith("MPM~")) {
			rebuildVMCacheAVItem_MPM(pMO, pVMA, pAttr, cVMCacheAVItem);
		} else if (pAttr.iAVN.startsWith("PM~")) {
			rebuildVMCacheAVItem_PM(pMO, pVMA, pAttr, cVMCacheAVItem);
		} else {
			rebuildVMCacheAVItem_AssetMeter(pMO, pVMStatus, pVMA, pAttr, cVMCacheAVItem);
		}
		return cVMCacheAVItem;
	}

	/**
	 * Expects "MPM~master~DBE", or four parts whose fourth is the meter name. For "MPM~M1~DBE" no
	 * meter is used, and the events are matched with a null pmmeterid.
	 */
	private static void rebuildVMCacheAVItem_MPM(MO pMO, VMAsset pVMA, VMAssetAttr pAttr, VMCacheAVItem pVMCacheAVItem)
		throws MException {
		String[] cAVNParts = pAttr.iAVN.split("~");
		if (cAVNParts.length < 3) {
			v8Logger.error("Invalid AVN '" + pAttr.iAVN + "' for AssetUId " + pVMA.iAssetUId);
		}
		String cCSRMasterPM = cAVNParts[1];
		boolean cDBE = cAVNParts[2].equals("DBE");
		if ((!cDBE) && (cAVNParts.length < 4)) {
			v8Logger.error("Invalid AVN '" + pAttr.iAVN + "' for AssetUId " + pVMA.iAssetUId);
		}
		String cCSRMeterName = (cDBE ? null : cAVNParts[3]);
		// The PM is found by master PM, asset number, site and tenant control; column 0 is pmnum
		// and column 1 is pmuid.
		String[] cPMRow =
			pMO.query("select pmnum, pmuid "
				+ " from pm" + " where masterpm = '" + MDataString.toSQL(cCSRMasterPM) + "'"
				+ "   and assetnum = '" + MDataString.toSQL(pVMA.iAssetNum) + "'"
				+ "   and siteid = '" + MDataString.toSQL(pVMA.iSiteId) + "'"
				+ VXMT.ctrl(pVMA.iTenantId) // tenant-ctrl
		);
		String cCSRPMNum = cPMRow[0];
		String cCSRPMUId = cPMRow[1];
		long cCSRMasterPMMeterId;
		// DBE leaves the meter id at 0, which turns the event filter into "pmmeterid is null".
		if (cDBE) {
			cCSRMasterPMMeterId = 0;
		} else {
			cCSRMasterPMMeterId =
				pMO.queryLong("select pmmeterid "
					+ " from pmmeter" + " where pmnum = '" + MDataString.toSQL(cCSRPMNum) + "'"
					+ "   and assetnum = '" + MDataString.toSQL(pVMA.iAssetNum) + "'"
					+ "   and siteid = '" + MDataString.toSQL(pVMA.iSiteId) + "'"
					+ VXMT.ctrl(pVMA.iTenantId) // tenant-ctrl
					+ "   and metername = '" + MDataString.toSQL(cCSRMeterName) + "'");
		}
		MResultSet cRs =
			pMO.select("select activedate, duecountoffset "
				+ " from plusalfevent" + " where assetid = " + pVMA.iAssetId
				+ "   and siteid = '" + MDataString.toSQL(pVMA.iSiteId) + "'"
				+ "   and pmuid = " + cCSRPMUId
				+ "   and pmmeterid" + (cCSRMasterPMMeterId == 0 ? " is null" : " = " + cCSRMasterPMMeterId)
				+ "   and inactivedate is null"
				+ " order by activedate");
		try {
			while (cRs.next()) {
				Date cCRSActiveDate = cRs.getDate(1);
				// duecountoffset is stored as the anchor count of each AV entry, keyed by the
				// event's active date.
				double cCRSAnchorCount = cRs.getDouble(2);
				VMAssetAV.putAV(pAttr.iAVN, cCRSActiveDate, "AV", cCRSAnchorCount, pVMCacheAVItem);
			}
		} finally {
			cRs.close();
		}
	}

	/**
	 * Same layout as the MPM form, but the second part is the PM number itself, so only pmuid has
	 * to be looked up.
	 */
	private static void rebuildVMCacheAVItem_PM(MO pMO, VMAsset pVMA, VMAssetAttr pAttr, VMCacheAVItem pVMCacheAVItem)
		throws MException {
		String[] cAVNParts = pAttr.iAVN.split("~");
		if (cAVNParts.length < 3) {
			v8Logger.error("Invalid AVN '" + pAttr.iAVN + "' for AssetUId " + pVMA.iAssetUId);
		}
		String cCSRPMNum = cAVNParts[1];
		boolean cDBE = cAVNParts[2].equals("DBE");
		if ((!cDBE) && (cAVNParts.length < 4)) {
			v8Logger.error("Invalid AVN '" + pAttr.iAVN + "' for AssetUId " + pVMA.iAssetUId);
		}
		String cCSRMeterName = (cDBE ? null : cAVNParts[3]);
		long cCSRPMUId =
			pMO.queryLong("select pmuid "
				+ " from pm" + " where pmnum = '" + MDataString.toSQL(cCSRPMNum) + "'"
				+ "   and assetnum = '" + MDataString.toSQL(pVMA.iAssetNum) + "'"
				+ "   and siteid = '" + MDataString.toSQL(pVMA.iSiteId) + "'"
				+ VXMT.ctrl(pVMA.iTenantId) // tenant-ctrl
		);
		long cCSRMasterPMMeterId;
		if (cDBE) {
			cCSRMasterPMMeterId = 0;
		} else {
			cCSRMasterPMMeterId =
				pMO.queryLong("select pmmeterid "
					+ " from pmmeter" + " where pmnum = '" + MDataString.toSQL(cCSRPMNum) + "'"
					+ "   and assetnum = '" + MDataString.toSQL(pVMA.iAssetNum) + "'"
					+ "   and siteid = '" + MDataString.toSQL(pVMA.iSiteId) + "'"
					+ VXMT.ctrl(pVMA.iTenantId) // tenant-ctrl
					+ "   and metername = '" + MDataString.toSQL(cCSRMeterName) + "'");
		}
		MResultSet cRs =
			pMO.select("select activedate, duecountoffset "
				+ " from plusalfevent" + " where assetid = " + pVMA.iAssetId
				+ "   and siteid = '" + MDataString.toSQL(pVMA.iSiteId) + "'"
				+ "   and pmuid = " + cCSRPMUId
				+ "   and pmmeterid" + (cCSRMasterPMMeterId == 0 ? " is null" : " = " + cCSRMasterPMMeterId)
				+ "   and inactivedate is null"
				+ " order by activedate");
		try {
			while (cRs.next()) {
				Date cCRSActiveDate = cRs.getDate(1);
				double cCRSAnchorCount = cRs.getDouble(2);
				VMAssetAV.putAV(pAttr.iAVN, cCRSActiveDate, "AV", cCRSAnchorCount, pVMCacheAVItem);
			}
		} finally {
			cRs.close();
		}
	}

	/**
	 * The whole AVN is the meter name. Only the first active assetmeter row is used, and its
	 * anchor date and count become one AV entry before VMAssetAV.buildCache is called with the
	 * item. With no row, an error is logged and the item stays empty.
	 */
	private static void rebuildVMCacheAVItem_AssetMeter(MO pMO, VMStatus pVMStatus, VMAsset pVMA, VMAssetAttr pAttr,
		VMCacheAVItem pVMCacheAVItem)
		throws MException {
		if (pAttr.iAVN.contains("~")) {
			v8Logger.error("Invalid AVN '" + pAttr.iAVN + "' for AssetUId " + pVMA.iAssetUId);
		}
		String cAMMeterName = pAttr.iAVN;
		MResultSet cRs =
			pMO.select("select plusaanchordate, plusaanchorcount "
				+ " from assetmeter" + " where assetnum = '" + MDataString.toSQL(pVMA.iAssetNum) + "'"
				+ "   and siteid = '" + MDataString.toSQL(pVMA.iSiteId) + "'"
				+ VXMT.ctrl(pVMA.iTenantId) // tenant-ctrl
				+ "   and metername = '" + MDataString.toSQL(cAMMeterName) + "'"
				+ "   and active = 1");
		if (cRs.next()) {
			Date cCRSAnchorDate = cRs.getDate(1);
			double cCRSAnchorCount = cRs.getDouble(2);
			VMAssetAV.putAV(cAMMeterName, cCRSAnchorDate, "AV", cCRSAnchorCount, pVMCacheAVItem);
			VMAssetAV.buildCache(pMO, pVMStatus, pVMA, pAttr, pVMCacheAVItem);
		} else {
			v8Logger.error("AssetMeter " + cAMMeterName + " missing for AssetUId " + pVMA.iAssetUId);
		}
		cRs.close();
	}

}
