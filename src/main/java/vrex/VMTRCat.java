/*
 * Keeps an in-memory index of active technical records and their build-item and catalog links, and
 * uses it to judge positions and catalog items on a node and to request PMs through createTRPM.
 * load builds three maps from the database: iTRMap by TR id, iBIMap by build-item id and iCatMap
 * by catalog id. It must run before chkpos, chkcat, chkpms or sync, which read those maps and
 * would otherwise find them null. sync and delete later replace or drop a single TR, first
 * unlinking it everywhere through remove. Date checks compare the status index vi directly with
 * millisecond times taken from getTime, where 0 stands for an absent date.
 */
package vrex;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import mlib.MDataString;
import mlib.MDate;
import mlib.MException;
import mlib.MLogic;
import mlib.MO;
import mlib.MResultSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import v8.V8ServiceVREX;
import v8.V8XOptions;

public class VMTRCat extends MLogic {
    private static final Logger v8Logger = LogManager.getLogger(V8ServiceVREX.class);

    /**
     * Every loaded TR by id, including ones sync reloaded as inactive, which keep empty link
     * lists.
     */
    private HashMap<Long, TR> iTRMap;
    /**
     * Build-item id to one TRBI per link row of each loaded active TR.
     */
    private HashMap<Long, ArrayList<TRBI>> iBIMap;
    /**
     * Catalog id to TRCat entries; each TRCat is listed under both its own catalog id and its
     * superseding catalog id, so chkcat must tell the two apart.
     */
    private HashMap<Long, ArrayList<TRCat>> iCatMap;

    public VMTRCat(MO mo) {
	super(mo);
    }

    /**
     * Starts from empty maps, so calling load again discards every TR loaded or synced before.
     */
    public void load(VMCat vmc, long vi) throws MException {
	v8Logger.info("Loading Technical Records Map");
	iTRMap = new HashMap<>();
	iBIMap = new HashMap<>();
	iCatMap = new HashMap<>();
	loadMaps(vmc, vi);
    }

    public void delete(long trid) {
	remove(trid);
    }

    /**
     * Drops the TR and its own build-item and catalog links, under catalog and superseding ids
     * alike; links of other TRs under the same ids stay.
     */
    private void remove(long trid) {
	TR tr = iTRMap.remove(trid);
	if (tr == null) return;
	for (long biid : tr.iBIList) iBIMap.get(biid).removeIf(trbi -> trbi.iTR == tr);
	// Catalog links need a scan of every list because an entry is also filed under its superseding
	// id, which iCatList does not record.
	for (ArrayList<TRCat> trcatlist : iCatMap.values()) trcatlist.removeIf(trcat -> trcat.iTR == tr);
    }

    private class TR {
	long iTRId;
	String iPublication;
	String iOrgId;
	String iSiteId;
	ArrayList<Long> iBIList;
	ArrayList<Long> iCatList;

	TR(long id, String pub, String orgId, String siteId) {
	    iTRId = id;
	    iPublication = pub;
	    iOrgId = orgId;
	    iSiteId = siteId;
	    iBIList = new ArrayList<>();
	    iCatList = new ArrayList<>();
	}
    }

    /**
     * One build-item link row of a TR; each date holds getTime milliseconds or 0 when the column
     * was null, and the checks treat 0 as no limit.
     */
    private class TRBI {
	TR iTR;
	long iOperativeDate;
	long iMandatoryDate;
	long iInoperativeDate;
	boolean iIsValidUntilRemoved;
	TRBI(TR tr) {
	    iTR = tr;
	}
    }

    /**
     * One catalog link row, or one expanded catalog id of an expression row; several TRCat objects
     * can share iTRCatId when an expression expands to several catalogs.
     */
    private class TRCat {
	TR iTR;
	long iTRCatId;
	long iCatId;
	long iInoperativeDate;
	boolean iIsValidUntilRemoved;
	long iOperativeDate;
	long iSupersedingCatId;
	TRCat(TR tr) {
	    iTR = tr;
	}
    }

    /**************************************************************
     * load maps
     **************************************************************/
    private void loadMaps(VMCat vmc, long vi) throws MException {
	// extract only active TR records from plusatr; skip those linked to more than 500 cats
	MResultSet rs = mo().select("select tr.plusatrid, tr.publication, tr.orgid, tr.siteid "
		+ "  from plusatr tr"
		+ " where (tr.recisiondate is null or "
		+ "       tr.recisiondate > " + MDate.dbToDate(mo(), vi) + ")"
		+ "   and (tr.supersededby is null or"
		+ "        tr.supersededby = 0)"
		+ "   and skipbdiprocessing=0"
		+ "   and tr.status in"
		+ "        (select sd.value"
		+ "           from synonymdomain sd"
		+ "          where sd.domainid = 'PLUSATRSTATUS'"
		+ "            and sd.maxvalue = 'ACTIVE')"
		+ " order by tr.plusatrid");
	// The query keeps TRs not rescinded by vi, not superseded, not flagged to skip processing and
	// whose status maps to ACTIVE; each is then loaded with its links.
	while (rs.next()) {
	    long TRId = rs.getLong(1);
	    String pub = rs.getString(2);
	    String orgId = rs.getString(3);
	    String siteId = rs.getString(4);

	    // TRs with more than 500 catalog link rows are left out entirely, not even entered in
	    // iTRMap; this limit is applied only at bulk load, not in sync.
	    int trCatCount = mo().queryInt("select count(1) from plusatr tr, plusatrcat cat where tr.plusatrid=cat.trid and  tr.plusatrid="+TRId);
	    if (trCatCount > 500 ) continue;
	    loadMap_TR(vmc, TRId, pub, orgId, siteId, true);
	}
	rs.close();
    }

    /**
     * An inactive TR goes into iTRMap with no links, so the check methods never see it while
     * delete and sync still find it.
     */
    private void loadMap_TR(VMCat vmc, long TRId, String pub, String orgId, String siteId, boolean active) throws MException {
	TR tr = new TR(TRId, pub, orgId, siteId);
	iTRMap.put(TRId, tr);
	if (active) {
	    loadMap_BIMap(tr);
	    loadMap_CatMap(tr, vmc);
	}
    }

    private void loadMap_BIMap(TR tr) throws MException {
	MResultSet rs = mo().select("select builditemid, operativedate, mandatorydate, inoperativedate, validuntilremoved "
		+ " from plusatrbuilditem where trid = " + tr.iTRId
		+ " order by builditemid");
	// A build item listed twice for the TR yields two TRBI entries and two ids in iBIList.
	while (rs.next()) {
	    long biid = rs.getLong(1);

	    TRBI trbi = new TRBI(tr);
	    Date d1 = rs.getDate(2);
	    trbi.iOperativeDate = d1 == null ? 0 : d1.getTime();
	    Date d2 = rs.getDate(3);
	    trbi.iMandatoryDate = d2 == null ? 0 : d2.getTime();
	    Date d3 = rs.getDate(4);
	    trbi.iInoperativeDate = d3 == null ? 0 : d3.getTime();
	    trbi.iIsValidUntilRemoved = rs.getInt(5) == 1;
	    tr.iBIList.add(biid);

	    ArrayList<TRBI> trbilist = iBIMap.get(biid);
	    if (trbilist == null) {
		trbilist = new ArrayList<TRBI>();
		iBIMap.put(biid, trbilist);
	    }
	    trbilist.add(trbi);
	}
	rs.close();
    }

    private void loadMap_CatMap(TR tr, VMCat vmc) throws MException {
	// Under the TRPNR opt-out the expression column is selected as a literal null, so only rows
	// with a plain catid are loaded.
	String c3 = V8XOptions.isOptOut(mo(), "TRPNR") ? "null" : "pnrexpression";
	MResultSet rs = mo().select("select plusatrcatid, catid, " + c3 + ", supersedingcatid,"
		+ "       inoperativedate, validuntilremoved, operativedate"
		+ "  from plusatrcat"
		+ " where trid = " + tr.iTRId
		+ " order by catid, supersedingcatid");
	while (rs.next()) {
	    long trcatId = rs.getLong(1);
	    long catId = rs.getLong(2);
	    String pnrexp = rs.getString(3);
	    // Rows with neither a catalog id nor an expression have nothing to attach to; when an
	    // expression is present the catid column is ignored.
	    if (catId == 0 && pnrexp == null) continue;
	    long scatId = rs.getLong(4);
	    Date inopdate = rs.getDate(5);
	    boolean isValidUntilRemoved = rs.getInt(6) == 1;
	    Date opdate = rs.getDate(7);

	    if (pnrexp != null) {
		// An expression expands to every catalog id it maps to in vmc, and each of those gets its
		// own TRCat. One of a TR that was inactive at load is not in iPNRMap, so it is looked up.
		ArrayList<Long> catIds = vmc.iPNRMap.get(pnrexp.toLowerCase());
		if (catIds == null) catIds = VMNRP.getCatIds(mo(), pnrexp);
		for (long catId2: catIds) {
		    loadMap_CatMap_add(tr, trcatId, catId2, pnrexp, scatId, inopdate, isValidUntilRemoved, opdate);
		}
	    } else {
		loadMap_CatMap_add(tr, trcatId, catId, pnrexp, scatId, inopdate, isValidUntilRemoved, opdate);
	    }
	}
	rs.close();
    }

    /**
     * Files the same TRCat under catId and under scatId, whatever value was read for the
     * superseding column; when the two are equal the entry appears twice in one list.
     */
    private void loadMap_CatMap_add(TR tr, long trcatId, long catId, String pnrexp, long scatId, Date inopdate, boolean isValidUntilRemoved, Date opdate) throws MException {
	tr.iCatList.add(catId);
	TRCat trcat = new TRCat(tr);
	trcat.iTRCatId = trcatId;
	trcat.iCatId = catId;
	trcat.iSupersedingCatId = scatId;
	trcat.iInoperativeDate = inopdate == null ? 0 : inopdate.getTime();
	trcat.iIsValidUntilRemoved = isValidUntilRemoved;
	trcat.iOperativeDate = opdate == null ? 0 : opdate.getTime();

	ArrayList<TRCat> trcatlist1 = iCatMap.get(catId);
	if (trcatlist1 == null) {
	    trcatlist1 = new ArrayList<TRCat>();
	    iCatMap.put(catId, trcatlist1);
	}
	trcatlist1.add(trcat);

	ArrayList<TRCat> trcatlist2 = iCatMap.get(scatId);
	if (trcatlist2 == null) {
	    trcatlist2 = new ArrayList<TRCat>();
	    iCatMap.put(scatId, trcatlist2);
	}
	trcatlist2.add(trcat);
    }

    /**************************************************************
     * functional methods
     **************************************************************/
    public ArrayList<String> chkpos(MO mo, VMStatus vms, VFBOMNode vn, long biid, String buildId, boolean chkMand) throws MException {
	// Returns the publications of TRs that make build item biid invalid at the status index, or
	// null when validation is off, the item has no TRs or none fails. A TR counts only if its org
	// and site fit the asset and it applies to the model and to buildId in the context's configs,
	// with no catalog filter.
	VMConfigContext cc = vn.iVMConfigContext;
	if (!cc.iVMModel.iValidateTR) return null;
	long vi = cc.iStatusVIndex;
	VMAsset vma = vn.iVMAsset;

	// get the tr builditem based on the pos
	ArrayList<String> mcs = null;
	ArrayList<TRBI> trbilist = iBIMap.get(biid);
	// if no tr for this position then no problem
	if (trbilist != null) {
	    boolean isPosValid;
	    boolean isTRSiteApplicable;
	   
	    for (TRBI trbi : trbilist) {
		isPosValid = true;
		isTRSiteApplicable = isOrgSiteApplicable(vn, trbi.iTR); // org site check TR
		if (!isTRSiteApplicable) continue;
		
		// chk dates:
		//  - chk the present buildItem operative date is less than vi (not future dated)
		//  - then chk validity of builditem mandatory and inop dates
		if (trbi.iOperativeDate != 0 && trbi.iOperativeDate > vi) isPosValid = false;
		// With chkMand, a mandatory date already passed also fails: vi 100 with mandatory 90
		// fails, while with chkMand false the mandatory date is ignored.
		if (isPosValid && chkMand && trbi.iMandatoryDate != 0 && trbi.iMandatoryDate < vi) isPosValid = false;
		if (isPosValid && trbi.iInoperativeDate != 0) {
			if(trbi.iInoperativeDate <= vi) {
		        isPosValid = false;
		        // The until-removed exception applies only when chkMand is false: the position
		        // becomes valid again if the install record from getNHAssetIR is installed at vi
		        // and its installed time precedes the inoperative date.
		        if (!chkMand && trbi.iIsValidUntilRemoved) {
		            // check for remove
		            VMAssetIR ir = vma == null ? null : vma.getNHAssetIR(vms.iVMCache, vi, false);
		            Date d1 = ir != null && vma.isInstalled(ir, vi) ? ir.iInstalled : null;
		            if (d1 != null && d1.getTime() < trbi.iInoperativeDate) isPosValid = true;
		        }
			}
		}
		
		// chk model, serial and config
		if (!VMTRSQL.isApplicableToModel(mo, cc, trbi.iTR.iTRId)) continue;
		// These applicability queries run for each site-applicable TR after the dates are judged;
		// a TR that fails them is skipped whatever its dates.
		if (!VMTRSQL.isApplicableToConfig(mo, cc, trbi.iTR.iTRId, buildId, 0)) continue;

		if (isPosValid) continue; // valid
		if (mcs == null) mcs = new ArrayList<String>();
		mcs.add(trbi.iTR.iPublication);
	    }
	}
	return mcs;
    }

    /**
     * Same scheme as chkpos for a catalog id, with the test chosen by which id the TRCat is filed
     * under.
     */
    public ArrayList<String> chkcat(MO mo, VMStatus vms, VFBOMNode vn, long catId, String buildId) throws MException {
	VMConfigContext cc = vn.iVMConfigContext;
	if (!cc.iVMModel.iValidateTR) return null;
	long vi = cc.iStatusVIndex;

	// get the tr cat based on the catId
	ArrayList<String> mcs = null;
	VMAsset vma = vn.iVMAsset;
	ArrayList<TRCat> trcatlist = iCatMap.get(catId);
	// if no tr for this cat then no problem
	if (trcatlist != null) {
	    boolean isCatValid;
	    boolean isTRSiteApplicable;
	    for (TRCat trcat : trcatlist) {
		isCatValid = true;
		
		isTRSiteApplicable = isOrgSiteApplicable(vn, trcat.iTR); // org site check TR
		if (!isTRSiteApplicable) continue;
		
		// chk for inoperative
		if (trcat.iCatId == catId && trcat.iInoperativeDate != 0) {
			// The inoperative test applies only to an entry whose own catalog id is catId, and its
			// until-removed exception uses the same installed-before-inoperative rule as chkpos,
			// without a chkMand condition.
			if(trcat.iInoperativeDate <= vi) {
		        isCatValid = false;
		        if (trcat.iIsValidUntilRemoved) {
		            // check for remove
		            VMAssetIR ir = vma == null ? null : vma.getNHAssetIR(vms.iVMCache, vi, false);
		            Date d1 = ir != null && vma.isInstalled(ir, vi) ? ir.iInstalled : null;
		            if (d1 != null && d1.getTime() < trcat.iInoperativeDate) isCatValid = true;
		        }
			}
		}
		// chk for superseding not valid
		if (isCatValid && trcat.iSupersedingCatId == catId && trcat.iOperativeDate != 0 && trcat.iOperativeDate > vi) {
		    // Reached when catId is the entry's superseding id and that link is not yet operative:
		    // with catalog 5 superseded by 7, operative 200 and vi 100, chkcat on 7 reports the TR
		    // while chkcat on 5, with no inoperative date, does not.
		    isCatValid = false;
		}
		
		// chk model, serial and config
		if (!VMTRSQL.isApplicableToModel(mo, cc, trcat.iTR.iTRId)) continue;
		// Unlike chkpos, the config check here also filters on the catalog id.
		if (!VMTRSQL.isApplicableToConfig(mo, cc, trcat.iTR.iTRId, buildId, catId)) continue;

		if (isCatValid) continue; // valid
		if (mcs == null) mcs = new ArrayList<String>();
		mcs.add(trcat.iTR.iPublication);
	    }
	}
	return mcs;
    }

    /**
     * Finds events of TRs linked to catId that should raise a PM for the node's asset and hands
     * each passing one to createTRPM; a node without its own asset is skipped.
     */
    public void chkpms(MO mo, VMStatus vms, VFBOMNode vn, long catId, String buildId) throws MException {
	VMConfigContext cc = vn.iVMConfigContext;
	if (!cc.iVMModel.iValidateTR) return;

	VMAsset vma = vn.iVMAsset;
	if (vma == null) return;

	// chk TR:
	//  - only if TRs exist for context
	//    - only create for active TR and meter conditions
	String TRCatIdList = "";
	ArrayList<TRCat> trcatlist = iCatMap.get(catId);
	if (trcatlist != null) {
		// More than 500 entries for the catalog ends the check with no PMs, keeping the IN list
		// below bounded.
		if(trcatlist.size() > 500 ) return;
		for (TRCat trcat : trcatlist) TRCatIdList += (TRCatIdList.equals("") ? "" : ", ") + trcat.iTRCatId;
	}
	if (TRCatIdList.equals("")) return;

	String esrexp = V8XOptions.isOptOut(mo(), "TRPNR") ? "null" : "e.srexpression";
	// One row per matching catalog link and event of a TR with autocreatepm set, whose org and
	// site fit the asset and with no PM yet for that event, asset and site, so one TR can yield
	// several rows. Under the TRPNR opt-out the event expression is a literal null, which skips
	// its serial test below.
	MResultSet rs = mo.select("select c.trid, c.srexpression, " + esrexp
		+ "  from plusatr t, plusatrcat c, plusatrevent e"
		+ " where c.plusatrcatid in (" + TRCatIdList + ")"
		+ "   and t.plusatrid = c. trid"
		+ "   and e.trid = c.trid"
		+ "   and t.autocreatepm=1"
		+ "   and ((t.orgid='" + MDataString.toSQL(vma.iOrgId) + "' and t.siteid='" + MDataString.toSQL(vma.iSiteId) + "')"
		+ " or (t.orgid='" + MDataString.toSQL(vma.iOrgId) + "' and t.siteid is null)"
		+ " or (t.orgid is null and t.siteid is null))"  
		+ "   and not exists ("
		+ "         select 1 from pm p"
		+ "          where p.plusatrid = e.trid"
		+ "            and p.plusatreventid = e.plusatreventid"
		+ "            and p.assetnum = '" + MDataString.toSQL(vma.iAssetNum) + "'"
		+ "            and p.siteid = '" + MDataString.toSQL(vma.iSiteId) + "')");
	// for each TR check serial range, build, model, meters and embodiment status
	while (rs.next()) {
	    long TRId = rs.getLong(1);
	    String SRExpCat = rs.getString(2);
	    String SRExpEvent = rs.getString(3);
	    if (SRExpCat != null && !VMNRS.inRange(vma.iSerial, SRExpCat)) continue;
	    if (SRExpEvent != null && !VMNRS.inRange(vma.iSerial, SRExpEvent)) continue;

	    // The build must exist for the primary config and the asset's own catalog id, not catId.
	    if (!VMTRSQL.chkBuildExists(mo, TRId, buildId, cc.getPrimaryConfigId(), vma.iCatId)) continue;
	    if (!VMTRSQL.isApplicableToModel(mo, cc, TRId)) continue;
	    if (!VMTRSQL.isApplicableToAssetMeters(mo, cc, vms, vma, TRId)) continue;
	    if (VMTRSQL.isNotApplicableOrFullyEmbodied(mo, cc, vms, vma, TRId)) continue;
	    vms.iVMAsync.createTRPM(cc.getMode(), vms.iVMCache, vma, cc.iStatusVIndex, TRId);
	}
	rs.close();
    }


  /**
   * Judges the TR's org and site against the node's asset, or the context's iVMEIAsset when the
   * node has none; with neither, every TR applies. A TR with a site but no org passes, since
   * neither branch below tests that case.
   */
  public  boolean isOrgSiteApplicable(VFBOMNode vn, TR tr) {
		VMAsset vma = vn.iVMAsset;
		if(vma == null){
				vma = vn.iVMConfigContext.iVMEIAsset; //context level validation
		}
		if(vma != null)  {
			  String trOrgId = tr.iOrgId;
			  String trSiteId = tr.iSiteId;
			  
			  if(trOrgId == null && trSiteId == null) return true; //tenant level TR
			  
			  String siteId = vma.iSiteId;
			  String orgId = vma.iOrgId;

			  if(trOrgId != null && trSiteId == null) { //org level TR
				  if(!trOrgId.equals(orgId)) return false;
			  }else if( trOrgId != null && trSiteId != null) { //org and site level TR
				  if(!trOrgId.equals(orgId) || !trSiteId.equals(siteId)) return false;
			  }
		}
		return true;
	}

    /**************************************************************
     * M implementation methods
     **************************************************************/
    public static void sync(MO mo, VMStatus vms, long TRId, long vi) throws MException {
	// Reloads one TR after a change: activity follows the same rules as the bulk-load query,
	// checked one query at a time, and querying stops at the first failed rule.
	VMCat vmc = vms.iVMCat;
	String[] trAttributes = mo.query("select publication, orgid, siteid from plusatr where plusatrid = " + TRId);
	String pub = trAttributes[0];
	String orgId = trAttributes[1];
	String siteId = trAttributes[2];

	Date recisionDate = mo.queryDate("select recisiondate from plusatr where plusatrid = " + TRId);
	// vi is compared with the recision date's millisecond time, so a recision exactly at vi makes
	// the TR inactive.
	boolean active = recisionDate == null || recisionDate.getTime() > vi;
	if (active) active = mo.queryInt("select skipbdiprocessing from plusatr where plusatrid = " + TRId) == 0;
	if (active) active = mo.queryLong("select supersededby from plusatr where plusatrid = " + TRId) == 0;
	if (active) {
	    String status = mo.queryString("select status from plusatr where plusatrid = " + TRId);
	    String maxStatus = mo.queryString("select maxvalue "
		    + " from synonymdomain where domainid = 'PLUSATRSTATUS'"
		    + "   and value = '" + MDataString.toSQL(status) + "'");
	    active = maxStatus.equals("ACTIVE");
	}
	// Removing first drops the old TRBI and TRCat entries; since loadMap_TR only adds, skipping
	// this would leave stale links next to the new ones.
	vms.iVMTRCat.remove(TRId);
	vms.iVMTRCat.loadMap_TR(vmc, TRId, pub, orgId, siteId, active);
    }

    public static void deletes(MO mo, VMStatus vms) {
    }

    private void deletes() {
    }
}
