/*
 * Keeps VMAsset objects in a block-based MCache keyed by asset UId, with iCacheBlockMap recording
 * the block that holds each asset. initialize either builds the cache from the database and writes
 * it, or rebuilds the map by scanning blocks already on disk; both paths end in cacheCycle, which
 * loads each mapped asset and calls loadCompleted. The build runs four passes over the CacheSelect
 * rows: asset, IR-maps, positions, attrs. Pass 1 must run first because the later passes find
 * assets through the map it fills. getVMAsset serves lookups through the map and builds unmapped
 * assets on demand, and sync rebuilds assets that are no longer current.
 */
package vrex;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import mlib.MCache;
import mlib.MCacheBlock;
import mlib.MCacheItem;
import mlib.MDataString;
import mlib.MDate;
import mlib.MException;
import mlib.MFileView;
import mlib.MLogic;
import mlib.MO;
import mlib.MProgressLine;
import mlib.MResultSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import vxmt.VXMT;

public class VMCache
	extends MCache {
	private static final Logger v8Logger = LogManager.getLogger(VMCache.class);

	/**
	 * Shared status passed into the asset build routines; the static sync reaches this cache
	 * through its iVMCache.
	 */
	public VMStatus iVMStatus;
	/**
	 * Asset UId to block id, filled by pass 1, buildCacheBlockMap or extendCache; getVMAsset and
	 * cacheCycle treat an asset absent here as not cached.
	 */
	public HashMap<Long, Long> iCacheBlockMap;
	/**
	 * Created lazily by getAssetUId; it also keeps results of 0, so an asset that was not found is
	 * not queried again.
	 */
	public HashMap<String, Long> iAssetUIdMap;

	public VMCache(MO pMO, VMStatus pVMStatus, String pCachePath, int pItemsPerCacheBlock, int pCacheBlocks, boolean pDeleteCacheOnStart)
		throws MException {
		super(pMO, pCachePath, pDeleteCacheOnStart ? "DeleteCacheOnStart" : null, pItemsPerCacheBlock, pCacheBlocks);
		this.iVMStatus = pVMStatus;
		iCacheBlockMap = new HashMap<Long, Long>();
	}

	/**
	 * The cycle is told that files must exist only after a build, so reusing a cache that has no
	 * files on disk skips the cycle.
	 */
	public void initialize(MO pMO, boolean pBuildCache, long pNowVIndex)
		throws MException {
		if (pBuildCache) {
			control(pMO, pNowVIndex);
			v8Logger.debug("Writing Cache...");
			save(pMO, false);
			v8Logger.debug(" OK");
			MLogic.freeMemory();
		} else {
			buildCacheBlockMap(pMO);
		}
		cacheCycle(pMO, pBuildCache);
	}

	/**
	 * The row count is read once for the progress lines, then all four passes re-read the full
	 * CacheSelect result in order 1 to 4.
	 */
	private void control(MO pMO, long pNowVIndex)
		throws MException {
		v8Logger.debug("Starting Cache: mode=build-cache");
		int cCacheCount = pMO.queryInt(VMCacheSelect.SQL(pMO, "CacheCount"));
		v8Logger.debug("Assets found: " + cCacheCount);
		for (int i = 1; i <= 4; i++) {
			pass(pMO, cCacheCount, pNowVIndex, i);
		}
	}

	private void pass(MO pMO, int pCacheCount, long pNowVIndex, int pPass)
		throws MException {
		MProgressLine cProgressLine = new MProgressLine();
		cProgressLine.setCount(pCacheCount);
		switch (pPass) {
			case 1:
				cProgressLine.setTitle("   Assets");
				break;
			case 2:
				cProgressLine.setTitle("  IR-Maps");
				break;
			case 3:
				cProgressLine.setTitle("Positions");
				break;
			case 4:
				cProgressLine.setTitle("    Attrs");
				break;
		}
		MResultSet cRs = pMO.select(VMCacheSelect.SQL(pMO, "CacheSelect"));
		try {
			while (cRs.next()) {
				long cAssetUId = cRs.getLong(1);
				// Column 4 holds the tenant only in multi-tenant mode; otherwise the tenant is 0.
				int cTenantId = VXMT.MTMode() ? cRs.getInt(4) : 0; // use-tenant-col - node
				VMAsset cVMA;
				if (pPass == 1) {
					cVMA = VMAsset.buildCache_asset(pMO, iVMStatus, cAssetUId, cTenantId, pNowVIndex);
					// A null build leaves the asset unmapped, so in later passes getVMAsset tries
					// extendCache for it again.
					if (cVMA == null) {
						continue;
					}
					iCacheBlockMap.put(cVMA.iAssetUId, cVMA.getCacheBlockId());
				} else {
					cVMA = getVMAsset(pMO, cAssetUId, cTenantId, pNowVIndex);
					if (cVMA == null) {
						continue;
					}
					switch (pPass) {
						case 2:
							VMAsset.buildCache_irmaps(pMO, this, cVMA);
							break;
						case 3:
							VMAsset.buildCache_position(pMO, this, cVMA, pNowVIndex);
							break;
						case 4:
							VMAsset.buildCache_attrs(pMO, iVMStatus, cVMA);
							break;
					}
				}
				// Each asset's work is committed on its own; skipped rows neither commit nor
				// advance the progress line.
				pMO.commit();
				cProgressLine.print();
			}
		} finally {
			cRs.close();
		}
	}

	/**
	 * Probes block ids 1, 2, 3 and so on, and stops at the first null or failing block; with
	 * blocks 1 and 2 present and block 3 missing, only two blocks are mapped. Each item key in a
	 * block is mapped to that block's id.
	 */
	private void buildCacheBlockMap(MO pMO)
		throws MException {
		for (int i = 0; true;) {
			MCacheBlock cCB = null;
			try {
				i++;
				cCB = getBlock(pMO, i);
			} catch (Exception e) {
			}
			if (cCB == null) {
				break;
			}
			HashMap<Long, MCacheItem> cMap = cCB.getItemMap();
			for (Map.Entry<Long, MCacheItem> e : cMap.entrySet()) {
				iCacheBlockMap.put(e.getKey(), cCB.getCacheBlockId());
			}
		}
	}

	/**
	 * Loads every mapped asset once through get and counts the non-null ones; rows absent from the
	 * map are skipped without a progress tick. The inherited iBlockLoadCounter is logged before
	 * loadCompleted.
	 */
	public void cacheCycle(MO pMO, boolean pMustExist)
		throws MException {
		if (!pMustExist) {
			File[] cCacheFiles = MFileView.view(iCachePath);
			if (cCacheFiles.length == 0) {
				v8Logger.debug("No cache files found");
				return;
			}
		}
		int cCacheCount = pMO.queryInt(VMCacheSelect.SQL(pMO, "CacheCount"));
		MProgressLine cProgressLine = new MProgressLine();
		cProgressLine.setCount(cCacheCount);
		v8Logger.debug("Assets found: " + cCacheCount);
		MResultSet cRs = pMO.select(VMCacheSelect.SQL(pMO, "CacheSelect"));
		cProgressLine.start_stopWatch();
		int i = 0;
		try {
			while (cRs.next()) {
				long cAssetUId = cRs.getLong(1);
				Long cCacheBlockId = iCacheBlockMap.get(cAssetUId);
				if (cCacheBlockId == null) {
					continue;
				}
				VMAsset cVMA = (VMAsset) get(pMO, cAssetUId, cCacheBlockId);
				cProgressLine.print();
				if (cVMA == null) {
					continue;
				}
				i++;
			}
			cProgressLine.stop_stopWatch();
		} finally {
			cRs.close();
		}
		v8Logger.debug("Assets found in cache: " + i);
		v8Logger.debug("Cycle Test: " + iBlockLoadCounter + " block" + (iBlockLoadCounter == 1 ? "" : "s") + " addressed");
		loadCompleted();
	}

	public static VMAsset sync(MO pMO, VMStatus pVMStatus, long pAssetUId, long pNowVIndex, boolean pDrop)
		throws MException {
		int cTenantId = 0;
		if (VXMT.MTMode()) {
			// The tenant is taken from the asset row and is needed for the cache lookup and build
			// calls.
			String[] cRow = pMO.query("select tenantid from asset where assetuid = " + pAssetUId); // use-tenant-col
			cTenantId = Integer.parseInt(cRow[0]);
		}
		// Lookup with pFailOnError false, so an asset not yet in the map returns null here instead
		// of being built.
		VMAsset cVMAsset = pVMStatus.iVMCache.getVMAsset(pMO, pAssetUId, cTenantId, pNowVIndex, false);
		if (cVMAsset != null) {
			if (!cVMAsset.isCurrent(pNowVIndex)) {
				// Drop mode discards the stale entry and builds a fresh one. The other mode
				// updates the object in place and returns null when the asset number or item set
				// id is missing after the update.
				if (pDrop) {
					pVMStatus.iVMCache.remove(pMO, cVMAsset.iAssetUId, cVMAsset.iCacheBlockId);
					cVMAsset = pVMStatus.iVMCache.extendCache(pMO, pAssetUId, cTenantId, pNowVIndex);
				} else {
					VMAsset.buildCacheAndUpdateAsset(pMO, pVMStatus, cVMAsset, pNowVIndex);
					if (cVMAsset.iAssetNum == null) {
						return null;
					} else if (cVMAsset.iItemSetId == null) {
						return null;
					} else {
						if (cVMAsset instanceof VMEIAsset) {
							VMAsset.buildCacheAndUpdateEndItem(pMO, (VMEIAsset) cVMAsset);
						}
						pVMStatus.iVMCache.extendCacheVMA(pMO, pVMStatus, cVMAsset, pNowVIndex);
					}
				}
			}
		}
		return cVMAsset;
	}

	public VMAsset getVMAsset(MO pMO, long pAssetId, String pSiteId, int pTenantId, long pNowVIndex)
		throws MException {
		long cAssetUId = getAssetUId(pMO, pAssetId, pSiteId);
		// getAssetUId yields 0 when the asset has no row, and the method then gives up with null.
		if (cAssetUId == 0) {
			v8Logger.error("No ASSET record found for AssetId=" + pAssetId + ", SiteID= " + pSiteId);
			return null;
		}
		return getVMAsset(pMO, cAssetUId, pTenantId, pNowVIndex);
	}

	public VMAsset getVMAsset(MO pMO, long pAssetUId, int pTenantId, long pNowVIndex)
		throws MException {
		return getVMAsset(pMO, pAssetUId, pTenantId, pNowVIndex, true);
	}

	/**
	 * With pFailOnError true, an unmapped asset is built and added through extendCache; with
	 * false, null is returned.
	 */
	public VMAsset getVMAsset(MO pMO, long pAssetUId, int pTenantId, long pNowVIndex, boolean pFailOnError)
		throws MException {
		Long cBlockId = iCacheBlockMap.get(pAssetUId);
		if (cBlockId == null) {
			if (pFailOnError) {
				return extendCache(pMO, pAssetUId, pTenantId, pNowVIndex);
			} else {
				return null;
			}
		}
		return (VMAsset) get(pMO, pAssetUId, cBlockId);
	}

	public long getAssetUId(MO pMO, long pAssetId, String pSiteId)
		throws MException {
		// Asset id 1234 at site "S1" gives the key "1234~S1".
		String cKey = pAssetId + "~" + pSiteId;
		if (iAssetUIdMap == null) {
			iAssetUIdMap = new HashMap<String, Long>();
		}
		if (iAssetUIdMap.containsKey(cKey)) {
			return iAssetUIdMap.get(cKey);
		} else {
			long cAssetUId =
				pMO.queryLong("select assetuid from asset where assetid = " + pAssetId + " and siteid = '" + MDataString.toSQL(pSiteId) + "'");
			iAssetUIdMap.put(cKey, cAssetUId);
			return cAssetUId;
		}
	}

	private VMAsset extendCache(MO pMO, long pAssetUId, int pTenantId, long pNowVIndex)
		throws MException {
		VMAsset cVMAsset = VMAsset.buildCache_asset(pMO, iVMStatus, pAssetUId, pTenantId, pNowVIndex);
		// Nothing is mapped when the asset build returns null.
		if (cVMAsset == null) {
			return null;
		}
		iCacheBlockMap.put(cVMAsset.iAssetUId, cVMAsset.getCacheBlockId());
		extendCacheVMA(pMO, iVMStatus, cVMAsset, pNowVIndex);
		return cVMAsset;
	}

	private void extendCacheVMA(MO pMO, VMStatus pVMStatus, VMAsset pVMAsset, long pNowVIndex)
		throws MException {
		// A time index of 0 means "now" and is replaced by the index of the current database date.
		if (pNowVIndex == 0) {
			pNowVIndex = VMAsset.vindex(MDate.dateNow(pMO));
		}
		VMAsset.buildCache_irmaps(pMO, this, pVMAsset);
		VMAsset.buildCache_position(pMO, this, pVMAsset, pNowVIndex);
		VMAsset.buildCache_attrs(pMO, pVMStatus, pVMAsset);
		// The trassetmap step runs only here; the build passes in pass do not call it.
		VMAsset.buildCache_trassetmap(pMO, this, pVMAsset);
	}

	public static void deletes(MO pMO, VMStatus pVMStatus) {
	}

	private void deletes() {
	}

}
