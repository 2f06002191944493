/*
 * Holds one cached asset, filled by the static buildCache methods from SQL queries against the
 * asset, on-off, end-item configuration and build tables, then added to the VMCache by
 * buildCache_asset. Its install records are stored in two TreeMaps keyed by vindex time: iIRUMap
 * gives the parent the asset sits in, and iIRDMap gives the children installed in it. The
 * next-higher lookups walk up that parent chain through the cache one asset at a time, passing a
 * shared VMNHTrace so a loop ends the walk. Navigation returns null until buildCache_irmaps has
 * filled the maps.
 */
package vrex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import mlib.MCacheItem;
import mlib.MDataString;
import mlib.MDate;
import mlib.MException;
import mlib.MO;
import mlib.MResultSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VMAsset implements MCacheItem,Serializable 
{
    private static final long serialVersionUID = 1L;
    
    private static final Logger v8Logger = LogManager.getLogger(VMAsset.class);
    
    /**
     * Used as the cache item id; iAssetId plus iSiteId is what the SQL queries match on.
     */
    public long iAssetUId;
    public long iAssetId;
    public int iTenantId;
	public long iCacheBlockId;
	/**
	 * Owner string set by lock and cleared by release; null means unlocked.
	 */
	private String iLockOwner;
	
	/**
	 * The vi passed to the last buildCacheAndUpdateAsset call; isCurrent compares against it.
	 */
	public long iBuildCacheTime;
	
	public String iAssetNum;
	public long iCatId;
	public long iEICCatId;
	public String iItemNumber;
	public String iItemRev;
	public String iSerial;
	
	/**
	 * Model the cached iVMAssetPosition was built for; getAssetPosition rebuilds when a different
	 * model is asked for.
	 */
	private long iModelId;
	private VMAssetPosition iVMAssetPosition;
	
	public String iItemSetId;
	public String iOrgId;
	
	public String iSiteId;
	public boolean iISR;
	/**
	 * Reset to false on every rebuild; isCurrentTSX also needs it set on every installed ancestor
	 * up to the first end item.
	 */
	private boolean iIsCurrentTSXFlag;
	
	public boolean iRepair;
	public boolean iOverhaul;
	public boolean iInspect2;
	public boolean iInspect;
	public boolean iMoved;
	public boolean iSSR;
	
	/**
	 * Install records of this asset into a parent, keyed by vindex; read by isInstalled,
	 * getNHAssetIR and getEarliestOnTime.
	 */
	public TreeMap<Long,VMAssetIR> iIRUMap;
	
	/**
	 * Install records of children into this asset, keyed by vindex; subs reads iIRAssetId from
	 * each as the child.
	 */
	public TreeMap<Long,VMAssetIR> iIRDMap;
	
    public final ArrayList<String> iCalcMeters;
	
	public final HashMap<String,VMAssetAttr> iAttrMap;
	
	public HashMap<Long,VMTRAsset> iVMTRAssetMap;
	
	public VMAsset(long assetUId, int tenantId)
	{
		iAssetUId = assetUId;
		iTenantId = tenantId;
		
		iCalcMeters = new ArrayList<String>();
		iAttrMap = new HashMap<String,VMAssetAttr>();
		iVMTRAssetMap = new HashMap<Long,VMTRAsset>();
	}
	
	@Override
	public long getCacheItemId()
	{
		return iAssetUId;
	}
	
	@Override
	public long getCacheBlockId()
	{
		return iCacheBlockId;
	}
	
	@Override
	public void setCacheBlockId(long cacheBlockId)
	{
		this.iCacheBlockId = cacheBlockId;
	}
	
	/**
	 * Not re-entrant: a second call returns false even when the same owner already holds the lock.
	 */
	public synchronized boolean lock(String owner)
	{
		if (iLockOwner != null)
			return(false);
		iLockOwner = owner;
		return(true);
	}
	
	/**
	 * Clears the lock whatever owner holds it, so callers must only release after their own
	 * successful lock.
	 */
	public synchronized void release()
	{
		iLockOwner = null;
	}
	
	/**
	 * The cache entry counts as current when it was built at or after vi, e.g. built at 5000 is
	 * current for vi 4000 and 5000 but not 6000.
	 */
	public boolean isCurrent(long vi)
	{
		if( iBuildCacheTime >= vi )
			return true;
		else
			return false;
	}
	
	/**
	 * Adding 999 lets a record keyed up to 999 ms after vi count as being at vi; for example vi
	 * 5000 looks up key 5999 exactly, then the nearest lower key.
	 */
	public boolean isInstalled(long vi)
	{
		if(iIRUMap==null) return false;
		long vindex = vi + 999;
		if( iIRUMap.containsKey(vindex) ) return true;
		// When vi is earlier than every key (or the map is empty) there is no record, so the asset
		// is not installed.
		Map.Entry<Long,VMAssetIR> le = iIRUMap.lowerEntry(vindex);
		if(le==null) return false;
		VMAssetIR ir = le.getValue();
		// The nearest earlier install counts while it has no removal, or while vindex is before
		// the removal: installed at 1000 and removed at 9000, vi 7000 gives 7999 and true, vi 8500
		// gives 9499 and false.
		if(ir.iRemoved==null) return true;
		if(vindex < ir.iRemoved.getTime() ) return true;
		return false;
	}
	
	/**
	 * Same removal test as above, but on a record the caller already chose, with no map lookup.
	 */
	public boolean isInstalled(VMAssetIR ir, long vi)
	{
		if(ir.iRemoved==null) return true;
		long vindex = vi + 999;
		if(vindex < ir.iRemoved.getTime() ) return true;
		return false;
	}
	
	/**
	 * Resolves the parent install record to a cached asset and records it in trc; a parent already
	 * on the trace ends the walk with null, so the recursive callers below stop rather than loop.
	 */
	public VMAsset getNHAsset(MO mo, VMCache vmc, long vi, VMNHTrace trc, 
																boolean mustBeInstalled, boolean lookForward) throws MException
	{
		VMAssetIR ir = getNHAssetIR(vmc, vi, lookForward);
		if(ir==null) return null;
		// mustBeInstalled rejects any record with a removal date, even one later than vi.
		if( ir.iRemoved != null && mustBeInstalled ) return null;
		VMAsset pvma = vmc.getVMAsset(mo, ir.iIRAssetId, iSiteId, iTenantId, vi);
		if(trc!=null)
		{
			if(trc.alreadyContains(pvma))
			{
				trc.printTrace(pvma);
				// A trace of size one when a repeat is found is reported as the asset being
				// installed in itself.
				if(trc.size() == 1)
					v8Logger.warn("Asset " + pvma.iAssetNum + " is installed to itself");

				if(trc.size() == 1 && (pvma instanceof VMEIAsset))
					v8Logger.warn("End Item Asset " + pvma.iAssetNum + " is installed to itself");

				v8Logger.warn("Next-Higher Loop for = " + pvma.iAssetNum + " (trace size = " + trc.size() + ")");
				return null;
			}
			trc.add(pvma);
		}
		return pvma;
	}
	
	/**
	 * Returns an exact key match even if that record is removed; otherwise it steps back past
	 * records whose removal is before vindex. Example: records at 1000 (removed 3000) and 5000
	 * (removed 6000), vi 7000: vindex 7999 finds 5000, removed before, so vindex becomes 4999;
	 * that finds 1000, removed before, so vindex becomes 999; no lower entry is left, and with
	 * lookForward the record at 1000 is returned.
	 */
	public VMAssetIR getNHAssetIR(VMCache vmc, long vi, boolean lookForward) throws MException
	{
		if(iIRUMap == null) return null;
		
		long vindex = vi + 999;
		VMAssetIR ir = iIRUMap.get(vindex);
		if (ir != null)
			return ir;

		do
		{
			Map.Entry<Long,VMAssetIR> lowerEntry = iIRUMap.lowerEntry(vindex);
			if (lowerEntry == null)
			{
				//
				// If there is no IR BEFORE (lower) then get 
				// the one after if specified
				//
				if (lookForward)
				{
					Map.Entry<Long,VMAssetIR> higherEntry = iIRUMap.higherEntry(vindex);
					if (higherEntry != null)
						return (higherEntry.getValue());
				}
				
				// There is no next higher
				return null;
			}
			
			if (lowerEntry != null)
			{
				ir = lowerEntry.getValue();
				// A removal exactly at vindex is not past it, so that record is still returned as
				// the parent.
				if( (ir.iRemoved != null) && (vindex > ir.iRemoved.getTime()) )
				{
					//
					// Already removed; look at the record before this installation
					//
					vindex = ir.iInstalled.getTime() - 1;
				}
				else
					//
					// Next Higher has been found
					//
					break;
			}
		} 
		while (true);
			
		return (ir);
	}
	
	/**
	 * Follows only installed parents, with a fresh trace, and returns the highest asset reached,
	 * or this asset when it has no installed parent.
	 */
	public VMAsset getTopAsset(MO mo, VMCache vmc, long vi, boolean lookForward) throws MException
	{
		VMNHTrace trc = new VMNHTrace(this);
		return(getTopAsset(mo, vmc, vi, trc, lookForward));
	}
	
	private VMAsset getTopAsset(MO mo, VMCache vmc, long vi, VMNHTrace trc, boolean lookForward) throws MException
	{
		VMAsset nha = getNHAsset(mo, vmc, vi, trc, true, lookForward);
		if( nha != null )
			return( nha.getTopAsset(mo, vmc, vi, trc, lookForward) );
		return this;
	}
	
	/**
	 * Returns this asset if it is an end item, else the first end item found going up the parent
	 * chain, or null if the chain ends or loops first.
	 */
	public VMEIAsset getEndItemAsset(MO mo, VMCache vmc, long vi, boolean mustBeInstalled, boolean lookForward) throws MException
	{
		VMNHTrace trc = new VMNHTrace(this);
		return(getEndItemAsset( mo, vmc, vi, trc, mustBeInstalled, lookForward));
	}
	
	private VMEIAsset getEndItemAsset(MO mo, VMCache vmc, long vi, VMNHTrace trc, boolean mustBeInstalled, boolean lookForward) throws MException
	{
		if(isEndItem()) 
			return (VMEIAsset) this;
		
		VMAsset nha = getNHAsset(mo, vmc, vi, trc, mustBeInstalled, lookForward);
		if( nha != null )
			return( nha.getEndItemAsset(mo, vmc, vi, trc, mustBeInstalled, lookForward) );
		return null;
	}
	
	/**
	 * Climbs until it reaches an end item that is not itself installed at vi, so end items that
	 * sit inside another asset are passed over.
	 */
	private VMEIAsset getLastEndItemAsset(MO mo, VMCache vmc, long vi, VMNHTrace trc, 
																		boolean mustBeInstalled, boolean lookForward) throws MException
	{
		if( isEndItem() && !isInstalled(vi) )
			return (VMEIAsset) this;
		
		VMAsset nha = getNHAsset(mo, vmc, vi, trc, mustBeInstalled, lookForward);
		if( nha != null )
			return( nha.getLastEndItemAsset(mo, vmc, vi, trc, mustBeInstalled, lookForward) );
		return null;
	}
	
	public VMEIAsset getLastTopLevelEndItemAsset(MO mo, VMCache vmc, 
																	long vi, boolean mustBeInstalled, boolean lookForward) throws MException
	{
		VMNHTrace trc = new VMNHTrace(this);
		return(getLastTopLevelEndItemAsset(mo, vmc, vi, trc, mustBeInstalled, lookForward));
	}
	
	/**
	 * Starts at the parent, so this asset is never returned even when it is an uninstalled end
	 * item.
	 */
	private VMEIAsset getLastTopLevelEndItemAsset(MO mo, VMCache vmc, long vi, 
																VMNHTrace trc, boolean mustBeInstalled, boolean lookForward) throws MException
	{
		VMAsset nha = getNHAsset(mo, vmc, vi, trc, mustBeInstalled, lookForward);
		if( nha != null )
			return( nha.getLastEndItemAsset(mo, vmc, vi, trc, mustBeInstalled, lookForward) );
		return null;
	}
	
	/**
	 * Checks if the current Asset is an instance of the VMEIAsset class
	 * 
	 * @return true if the object is an End Item Asset
	 */
	public boolean isEndItem()
	{
		return(this instanceof VMEIAsset);
	}
	
	/**
	 * Walks child records keyed at or before vi + 999 and keeps those with no removal and a
	 * nonzero child id. Returns null when the map is missing or no record qualifies, but an empty
	 * list when records qualify and the cache returns no asset for any of them.
	 */
	public ArrayList<VMAsset> subs(MO mo, VMCache vmc, long vi) throws MException
	{
		if(iIRDMap == null) return null;
		
		ArrayList<VMAsset> vmas = null;
    	for( Map.Entry<Long,VMAssetIR> e : iIRDMap.headMap(vi + 999, true).entrySet() )
    	{
    		VMAssetIR ir = e.getValue();
    		if(ir.iRemoved==null && ir.iIRAssetId != 0)
    		{
    			if(vmas==null) vmas = new ArrayList<VMAsset>();
    			VMAsset c = vmc.getVMAsset(mo, ir.iIRAssetId, iSiteId, iTenantId, vi);
    			if(c!=null) vmas.add(c);
    		}
    	}
    	return vmas;
	}
	
	public VMAssetPosition getAssetPosition(MO mo, long modelId, VMCache vmc, long vi) throws MException
	{
		return(getAssetPosition(mo, modelId, vmc, vi, null));
	}
	
	public VMAssetPosition getAssetPosition(MO mo, long modelId, VMCache vmc, long vi, 
			VMAsset parentVMA) throws MException
	{
		// A build id of 0 means the last build found no build record, so every call retries the
		// queries until one is found.
		if( iModelId != modelId || iVMAssetPosition == null || iVMAssetPosition.getBuildId() == 0 )
		{
			buildCachePositionUsingModelId(mo, vmc, this, vi, modelId, parentVMA );
			iModelId = modelId;
		}
		return iVMAssetPosition;
	}
	
	/**
	 * TreeMap.firstKey throws NoSuchElementException on an empty map; only a null map gives 0.
	 */
	public long getEarliestOnTime()
	{
		if(iIRUMap == null) return 0;
		return iIRUMap.firstKey();
	}
	
	public boolean isCurrentTSX(MO mo, VMCache vmc, long vi) throws MException
	{
		VMNHTrace trc = new VMNHTrace(this);
		return(isCurrentTSX(mo, vmc, vi, trc));
	}
	
	/**
	 * Every asset walked through must have its flag set; the walk stops with the flag at the first
	 * end item or at the top of the installed chain.
	 */
	private boolean isCurrentTSX(MO mo, VMCache vmc, long vi, VMNHTrace trc) throws MException
	{
		if(!iIsCurrentTSXFlag) return false;
		
		if(isEndItem()) return iIsCurrentTSXFlag;
		
		VMAsset nha = getNHAsset(mo, vmc, vi, trc, true, false);
		if( nha != null )
			return nha.isCurrentTSX(mo, vmc, vi, trc);
		return iIsCurrentTSXFlag;
	}
	
	public void setCurrentTSXFlag(boolean b)
	{
		iIsCurrentTSXFlag = b;
	}
	
	/**
	 * Picks the most recent on-off record of this asset that started on or before vi and has no
	 * off time.
	 */
	public long getLastIRId(MO mo, long vi) throws MException
	{
		return mo.queryLong(
				  "select plusasaonoffid "
				+ " from plusasaonoff"
				+ " where assetid = " + iAssetId
				+ "   and siteid = '" + MDataString.toSQL(iSiteId) + "'"
				+ "   and ontime <= " + MDate.dbToDate(mo,vi)
				+ "   and offtime is null"
				+ " order by ontime desc");
	}
	
	public double getAverageRate(MO mo, VMCache vmc, String AK, long vi) throws MException
	{
		VMNHTrace trc = new VMNHTrace(this);
		return(getAverageRate(mo, vmc, AK, vi, trc));
	}
	
	/**
	 * Uses the first positive average for AK found on this asset or its nearest installed
	 * ancestor, e.g. child 0, parent 0, grandparent 2.5 gives 2.5; with none found it gives 0.
	 */
	private double getAverageRate(MO mo, VMCache vmc, String AK, long vi, VMNHTrace trc) throws MException
	{
		VMAssetAttr attr = iAttrMap.get(AK);
		if(attr!=null && attr.iAverage > 0) return attr.iAverage;
		VMAsset pvma = getNHAsset(mo, vmc, vi, trc, true, false);
		if(pvma!=null) return pvma.getAverageRate(mo, vmc, AK, vi, trc);
		return 0;
	}
	
	/**
	 * Returns null without caching when the asset number or item set could not be loaded. Install
	 * maps, positions and attributes are not built here; the other buildCache methods fill them.
	 */
	public static VMAsset buildCache_asset(MO mo, VMStatus vms, long assetUId, int tenantId, long vi) throws MException
	{
		boolean isEndItem = isEndItem_select(mo,assetUId);
		
		// Create VMAsset or VMEIAsset depending on whether it is an end item
		VMAsset vma = isEndItem ? new VMEIAsset(assetUId,tenantId) 
														: new VMAsset(assetUId,tenantId);
		
		buildCacheAndUpdateAsset(mo,vms,vma,vi);
		
		if(vma.iAssetNum == null || vma.iItemSetId == null) return null;
		
		if(isEndItem) 
			buildCacheAndUpdateEndItem(mo,(VMEIAsset) vma);
		
		vms.iVMCache.add(mo,vma);
		
		return vma;
	}
	
	public static boolean isEndItem_select(MO mo, long assetUId) throws MException
	{
		// A nonzero plusaconfigid marks an end item; ids of zero or below are never queried and
		// give false.
		if(assetUId>0)
			if(mo.queryLong("select a.plusaconfigid "
					+ " from asset a"
					+ " where a.assetuid = " + assetUId) != 0)
				return true;
		return false;
	}
	
	public static boolean isEndItem_select(MO mo, long assetId, String siteId) throws MException
	{
		if(assetId>0)
			if(mo.queryLong("select a.plusaconfigid "
							+ " from asset a"
							+ " where a.assetid = " + assetId
							+ "   and a.siteid = '" + MDataString.toSQL(siteId) + "'") != 0)
				return true;
		return false;
	}
		
	/**
	 * Stamps the build time and clears the TSX flag before loading, so a failed load still leaves
	 * a non-current flag.
	 */
	public static void buildCacheAndUpdateAsset(MO mo, VMStatus vms, VMAsset vma, long vi) throws MException
	{
		vma.iBuildCacheTime = vi;
		vma.iIsCurrentTSXFlag = false;
		
		VMAssetCat.updateAsset(mo,vma);
		
		// A missing asset number gets one repair attempt by VMAssetCat.fix followed by a second
		// load; a second failure is only logged.
		if(vma.iAssetNum==null)
		{
			VMAssetCat.fix(mo,vma);
			VMAssetCat.updateAsset(mo,vma);
		}
		
		if((vma.iAssetNum==null) || (vma.iItemSetId==null)) 
		{
			v8Logger.error("AssetUId=" + vma.iAssetUId 
					+ ", AssetId=" + vma.iAssetId 
					+ ", SiteID= " + vma.iSiteId
					+ " not found");
			
			if(vma.iCatId == 0)
			{
				v8Logger.error("AssetUId=" + vma.iAssetUId 
						+ ", AssetId=" + vma.iAssetId 
						+ ", SiteID= " + vma.iSiteId
						+ " has plusacatid=0");
			}
		}
	}
	
	public static void buildCacheAndUpdateEndItem(MO mo, VMEIAsset vmeia) throws MException
	{
		vmeia.iRegistration = mo.queryString(	"select plusareg"
											+ " from asset"
											+ " where assetuid = " + vmeia.iAssetUId);
		
		// Ordered with the primary configuration first, so the model, revision and catalog id come
		// from that first row only.
		MResultSet rs = mo.select("select eic.modelid, eic.configid, eic.revisionid, c.catid " + 
								" from plusasaeiconfig eic, plusacmconfig c" + 
								" where eic.assetid = " + vmeia.iAssetId + 
								"   and eic.siteid = '" + MDataString.toSQL(vmeia.iSiteId) + "'" + 
								"   and eic.offtime is null" + 
								"   and c.plusacmconfigid = eic.configid" + 
								" order by eic.isprimary desc");
		
		ArrayList<String> configIds = new ArrayList<String>();
		try
		{
			while (rs.next())
			{
				if( configIds.size() == 0 )
				{
					vmeia.iEIModelId = rs.getLong(1);
					// The list is attached on the first row and the later config ids are added to
					// the same list; with no rows, iConfigIds is left unchanged.
					vmeia.iConfigIds = configIds;
					vmeia.iRev = mo.queryInt("select revision " + 
																	"from plusacmrevision " + 
																	"where plusacmrevisionid = " + rs.getLong(3));
					vmeia.iEICCatId = rs.getLong(4);
				}
				configIds.add("" + rs.getLong(2));
			}
		}
		finally
		{
			rs.close();
		}
	}
	
	public static void buildCache_irmaps(MO mo, VMCache vmc, VMAsset vma) throws MException
	{
		vma.iIRUMap = VMAssetIR.buildCache(mo, vmc, vma, 'U');
		vma.iIRDMap = VMAssetIR.buildCache(mo, vmc, vma, 'D');
	}
	
	public static void buildCache_trassetmap(MO mo, VMCache vmc, VMAsset vma) throws MException
	{
		vma.iVMTRAssetMap = VMTRAsset.buildCache(mo, vmc, vma);
	}
	
	/**
	 * When no end item is found up the chain, the model id stays 0 and the existing position is
	 * left unchanged.
	 */
	public static void buildCache_position(MO mo, VMCache vmc, VMAsset vma, long vi ) throws MException
	{
		VMNHTrace trc = new VMNHTrace(vma);
		vma.iModelId = buildCache_position_getModelId(mo, vmc, vma, vi, trc);
		if(vma.iModelId == 0) return;
		buildCachePositionUsingModelId(mo, vmc, vma, vi, vma.iModelId);
	}
	
	private static long buildCache_position_getModelId(MO mo, VMCache vmc, VMAsset vma, 
																					long vi, VMNHTrace trc) throws MException
	{
		if( vma instanceof VMEIAsset )
		{
			return ((VMEIAsset)vma).iEIModelId;
		}
		else
		{
			// Removed parents and forward records are accepted here, so a model can be found even
			// for an asset not installed at vi.
			VMAsset nh = vma.getNHAsset(mo,vmc,vi,trc,false, true);
			if(nh!=null)
				return buildCache_position_getModelId(mo,vmc,nh,vi,trc);
			else
				return 0;
		}
	}
	
	private static void buildCachePositionUsingModelId(MO mo, VMCache vmc, VMAsset vma, 
																												long vi, long modelId) throws MException
	{
		buildCachePositionUsingModelId(mo, vmc, vma, vi, modelId, null);
	}
	
	private static void buildCachePositionUsingModelId(MO mo, VMCache vmc, VMAsset vma, 
									long vi, long modelId, VMAsset parentVMA) throws MException
	{		
		// The position is replaced before any query, so a thrown error or a failed match leaves a
		// position with no build data.
		vma.iVMAssetPosition = new VMAssetPosition();
		String onOff[] = null;
		
		if( !vma.isEndItem() )
		{
			// Non-end items take their on-off row from the parent install record, or else from
			// their latest on-off record starting at or before vi; end items skip this and use the
			// model's top LCN and ALC.
			VMAssetIR vmair = vma.getNHAssetIR(vmc, vi, true);
			if( vmair != null )
				onOff = mo.query("select lcn, alc, label, position, name " +
								" from plusasaonoff" +
								" where plusasaonoffid = " + vmair.iIRId);
			else
				onOff = mo.query("select lcn, alc, label, position, name " +
								" from plusasaonoff" +
								" where assetid = " + vma.iAssetId +
								"   and siteid = '" + MDataString.toSQL(vma.iSiteId) + "'" +
								"   and ontime <= "+ MDate.dbToDate(mo,vi) +
								" order by ontime desc");
		}

		//
		// Try finding the model ID in the base catalog
		//
		VMModel vmm = vmc.iVMStatus.iVMMCat.getVMModel(modelId);

		// Thrown after the position was reset, so getAssetPosition sees build id 0 and retries on
		// its next call.
		if( vmm == null )
			//
			// Show error message and bail-out
			//
			throw new MException("Error: AssetId=" + vma.iAssetId 
					+ ", SiteId=" + vma.iSiteId + ", ModelId " + modelId + " not found");
		
		if( onOff == null )
		{
			//
			// Use LCN and ALC from the Model itself if no ON-OFF record is
			// found
			//
			onOff = new String[]{vmm.iTopLCN,vmm.iALC,null,null,null};
		}
		
		// Validate the LCN and ALC from the On-Off table based on Parent Code values and Catid
		onOff = validateAndCorrectLCNALN(mo, vmc, vi, modelId, onOff, onOff[0], vma, parentVMA);

		// Find LCN and ALC in build records
		String buildData[] = mo.query(
			"select plusacmbuildid, position, builditemid, indenture, label " +
			" from plusacmbuild" +
			" where modelid = " + modelId +
			"   and lcn = '" + MDataString.toSQL(onOff[0]) + "'" +
			"   and alc = '" + MDataString.toSQL(onOff[1]) + "'"
			);

		// End items rely only on the LCN and ALC match; the catalog-id fallbacks below are for
		// installed components.
		if( buildData == null && !vma.isEndItem() )
		{
			VMAssetIR vmair = vma.getNHAssetIR(vmc, vi, true);
			if( vmair == null )
			{
				//
				// try matching catid 
				//
				buildData = mo.query(
					"select b.plusacmbuildid, b.position, b.builditemid, b.indenture, b.label " +
					" from plusacmbuild b, plusacmxcat xc" +
					" where b.builditemid = xc.builditemid and xc.catid = " + vma.iCatId +
					" and modelid = " + modelId
					);
				
				// Without an install record, any build row whose item matches the catalog id is
				// taken.
				if( buildData != null )
				{
					// Set update flag
					vma.iVMAssetPosition.setUpdateRequired(true);
				}
			}else{
				//
				// Try matching catid and position
				//
				String sql = "select b.plusacmbuildid, b.position, b.builditemid, b.indenture, b.label " +
					" from plusacmbuild b, plusacmxcat xc" +
					" where b.builditemid = xc.builditemid and xc.catid = " + vma.iCatId +
					" and modelid = " + modelId;
				
				// An empty or null position leaves the position filter out, making this the same
				// as the catalog-only query below.
				if( onOff[3] != null && !onOff[3].equals("") )
					sql += " and b.position = '" + MDataString.toSQL(onOff[3]) + "'";

				buildData = mo.query(sql);
				
				if( buildData != null )
				{
					// The update flag is raised only when the install record is not removed, so
					// removed installs still get a position but are not flagged.
					if( vmair.iRemoved == null )
						// Set update flag
						vma.iVMAssetPosition.setUpdateRequired(true);
				}
				else
				{
					//
					// Try matching catid
					//
					sql = "select b.plusacmbuildid, b.position, b.builditemid, b.indenture, b.label " +
						" from plusacmbuild b, plusacmxcat xc" +
						" where b.builditemid = xc.builditemid and xc.catid = " + vma.iCatId +
						" and modelid = " + modelId;

					buildData = mo.query(sql);
					if( buildData != null )
					{
						if( vmair.iRemoved == null )
							// Set update flag
							vma.iVMAssetPosition.setUpdateRequired(true);
					}
				}
			}
		}
		
		if( buildData != null )
		{
			// Label, position and name come from the on-off data, not from the build row, so a
			// corrected on-off row changes what is stored.
			vma.iVMAssetPosition.setBuildId(Long.parseLong(buildData[0]));
			vma.iVMAssetPosition.setBuildItemId(Long.parseLong(buildData[2]));
			vma.iVMAssetPosition.setIndenture(Integer.parseInt(buildData[3]));
			vma.iVMAssetPosition.setLabel(onOff[2]);
			vma.iVMAssetPosition.setPosition(onOff[3]);
			vma.iVMAssetPosition.setBuildItemName(onOff[4]);
		}
		else
			try
			{
				// Logging is wrapped so a failure while logging cannot stop the cache build.
				v8Logger.warn("Build Position not found for AssetID = " + vma.iAssetId + ", SiteID = " + vma.iSiteId);
				v8Logger.warn("modelId = " + modelId);
				
				if( onOff[0] != null )
					v8Logger.warn("LCN = " + onOff[0] );
				else
					v8Logger.warn("LCN is null" );
				
				if( onOff[1] != null )
					v8Logger.warn("ALC = " + onOff[1] );
				else
					v8Logger.warn("ALC is null" );
					
			}
			catch(Exception e)
			{
				v8Logger.error("Build Position not found Error",e);
			}
	}
	
	public static void buildCache_attrs(MO mo, VMStatus vms, VMAsset vma) throws MException
	{
		VMAssetAttr.buildCache(mo,vms,vma);
	}
	
	/**
	 * Validates the LCN value from the ONOFF table based on the parent Asset and the VMA Asset
	 * 
	 * @param mo connection
	 * @param vmc cache
	 * @param vi vindex
	 * @param modelId model id
	 * @param onOffData data from the ONOFF table [0]-LCN, [1]-ALC, [2]-Label, [3]-Position, [4]-Name
	 * @param lcn LCN string
	 * @param vma VMAsset
	 * @param parentVMA Parent VMAsset
	 * @return the on-off data, corrected if a matching build record was found
	 * @throws MException
	 */
	public static String[] validateAndCorrectLCNALN(MO mo, VMCache vmc, long vi, long modelId, String onOffData[], 
																							String lcn, VMAsset vma, VMAsset parentVMA) 
																							throws MException
	{
		// The position query above passes onOffData[0] as lcn, and parentVMA must already hold a
		// position, since its indenture is read below.
		if( parentVMA == null )
			return onOffData;
		
		// Get the current Asset Install Record of the parent
		VMAssetIR vmParentIR = parentVMA.getNHAssetIR(vmc, vi, true);
		
		String parentLCNALC[] = null;
		if( vmParentIR != null )
			// Retrieve the LCN and ALC on the parent asset based on the IR
			parentLCNALC = mo.query(
					"select lcn, alc " +
					" from plusasaonoff" +
					" where plusasaonoffid = " + vmParentIR.iIRId
					);
		else
			// Retrieve the LCN and ALC on the parent asset
			parentLCNALC = mo.query(
					"select lcn, alc " +
					" from plusasaonoff" +
					" where assetid = " + parentVMA.iAssetId +
					"   and siteid = '" + MDataString.toSQL(parentVMA.iSiteId) + "'" +
					"   and ontime <= "+ MDate.dbToDate(mo,vi) +
					" order by ontime desc");
		
		if( parentLCNALC == null )
		{
			v8Logger.info("[VMAsset.validateAndCorrectLCNALN] Parent PLUSASAOFF record not found for AssetID = " + vma.iAssetId + ", ParentAssetID = " + parentVMA.iAssetId);
			
			return onOffData;
		}
		
		// An LCN that begins with the parent's LCN is taken as correct, e.g. parent "A1" and child
		// "A1B" pass, while child "C2" goes to the correction queries.
		if( ( lcn == null ) || ( lcn.startsWith( parentLCNALC[0] ) ) )
		{
			// Do nothing the lcns match
		}
		else
		{
			// Lcns do not match correct the lcn based on the parent lcn
				
			StringBuilder sqlQuery = new StringBuilder(
					"select plusacmbuild.lcn, plusacmbuild.alc, plusacmbuild.label, plusacmbuild.position, plusacmbuilditem.name " +
					"from plusacmbuild, plusacmbuilditem where plusacmbuild.builditemid=plusacmbuilditem.plusacmbuilditemid");
			
			sqlQuery.append( " and plusacmbuild.modelid = " + modelId );

			// The replacement must sit one indenture level below the parent, under the parent's
			// LCN prefix, and be a build item for this asset's catalog id.
			sqlQuery.append( " and plusacmbuild.indenture = " + ( parentVMA.iVMAssetPosition.getIndenture() + 1 ) );
			
			sqlQuery.append( " and plusacmbuild.lcn like '" + MDataString.toSQL(parentLCNALC[0]) + "%'" );
			
			sqlQuery.append( " and plusacmbuild.builditemid in (select builditemid from plusacmxcat where catid = " + vma.iCatId + ")" );
			
			// Check Label
			String label = onOffData[2];
			
			// Get position
			String position = onOffData[3];
			
			// Check if it is a null value
			if ( position == null )
			{
				// Add IS NULL comparison
				sqlQuery.append( " and position is null" );
			}
			else
			{
				// Add position comparison
				sqlQuery.append( " and position = '" );
				sqlQuery.append( MDataString.toSQL(position) );
				sqlQuery.append( "'" );
			}
			
			// The first query also requires the label; when it finds nothing, the second query
			// drops the label and keeps the catalog and position filters.
			if( label != null )
				sqlQuery.append( " and exists (select 1 from plusacmlabel where plusacmlabel.builditemid = plusacmbuild.builditemid and label = '" + MDataString.toSQL(label) + "')" );
			
			String newOnOffData[] = mo.query(sqlQuery.toString());
						
			if( newOnOffData != null )
			{
				// Set the new Data from the on-off record
				onOffData = newOnOffData;
				
				// Set update
				vma.iVMAssetPosition.setUpdateRequired(true);
			}
			else
			{
				// Fix based on CATID and Position only
				sqlQuery = new StringBuilder(
					"select plusacmbuild.lcn, plusacmbuild.alc, plusacmbuild.label, plusacmbuild.position, plusacmbuilditem.name " +
					"from plusacmbuild, plusacmbuilditem where plusacmbuild.builditemid=plusacmbuilditem.plusacmbuilditemid");
			
				sqlQuery.append( " and plusacmbuild.modelid = " + modelId );

				sqlQuery.append( " and plusacmbuild.indenture = " + ( parentVMA.iVMAssetPosition.getIndenture() + 1 ) );
				
				sqlQuery.append( " and plusacmbuild.lcn like '" + MDataString.toSQL(parentLCNALC[0]) + "%'" );
				
				sqlQuery.append( " and plusacmbuild.builditemid in (select builditemid from plusacmxcat where catid = " + vma.iCatId + ")" );
				
				// Get position
				position = onOffData[3];
				
				// Check if it is a null value
				if ( position == null )
				{
					// Add IS NULL comparison
					sqlQuery.append( " and position is null" );
				}
				else
				{
					// Add position comparison
					sqlQuery.append( " and position = '" );
					sqlQuery.append( MDataString.toSQL(position) );
					sqlQuery.append( "'" );
				}
							
				newOnOffData = mo.query(sqlQuery.toString());
								
				if( newOnOffData != null )
				{
					// Set the new Data from the on-off record
					onOffData = newOnOffData;
					
					// Set update
					vma.iVMAssetPosition.setUpdateRequired(true);
				}
			}
		}
	
		// When neither query finds a row, the original on-off data is returned unchanged and no
		// flag is set.
		return onOffData;
	}
	
	public static Date vindex_getDate(long vindex)
	{
		return new Date(vindex_getDateInMillis(vindex));
	}

	/**
	 * Converts a vindex back to a time through MDate.clearMillis, the same call vindex(Date) uses.
	 */
	public static long vindex_getDateInMillis(long vindex)
	{
		Date d = new Date(vindex);
		return MDate.clearMillis(d);
	}
	
	public static long vindex(Date d)
	{
		// A null date maps to 0.
		if(d==null) return 0;
		return MDate.clearMillis(d);
	}
}
