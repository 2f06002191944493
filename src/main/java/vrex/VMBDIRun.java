/*
 * Tracks the status and mapping rows of one run for an asset and writes them back to the
 * plusaanbdistatus and plusanbdimapping tables as versioned rows. Each status narrative reads
 * "runId+seq", and each in-memory row sits in one of two MSyncSets under a '+'-joined key that
 * starts with the run id and the seq. An initialize method first settles the run id, either by
 * reusing the one in the asset's current narrative or by drawing a new one, and loads both sets.
 * updateStatus and updateMapping then derive the seq from the configuration path and model
 * positions, create or refresh a row, and approve its key. commitStatus and commitMapping write
 * the approved rows and close the deleted ones, skipping keys outside the clip seq when setClipSeq
 * has set one.
 */
package vrex;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import mlib.MDataSet;
import mlib.MDataString;
import mlib.MDate;
import mlib.MDuplicateKeyException;
import mlib.MException;
import mlib.MLogic;
import mlib.MO;
import mlib.MObjectPoolInterface;
import mlib.MResultSet;
import mlib.MSyncSet;
import mlib.XO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import vre.VIN;

import vxmt.VXMT;

/**
 * The pool callbacks are empty, so all per-run state lives in iRunId, iClipSeq and the two sync
 * sets.
 */
public class VMBDIRun extends MLogic
        implements MObjectPoolInterface
{
    private static final Logger v8Logger = LogManager.getLogger(VMBDIRun.class);

    /**
     * Appears as the first part of every narrative and every sync-set key. It is set by
     * initialize, initializeNonEndItem or initializeRunId.
     */
    private long iRunId;
    /**
     * Stays null unless setClipSeq has run. While it is set, clip() makes the commits skip every
     * key whose seq does not start with it.
     */
    private String iClipSeq;

    /**
     * Holds status rows keyed by mkBDIStatusKey. updateStatus approves the keys, and commitStatus
     * reads the approved and deleted entries.
     */
    private MSyncSet iStatusSyncSet = new MSyncSet();
    /**
     * Holds mapping rows keyed by mkBDIMappingKey and feeds commitMapping the same way the status
     * set feeds commitStatus.
     */
    private MSyncSet iMappingSyncSet = new MSyncSet();

    public VMBDIRun(
            MO pO)
    {
        super(pO);
    }

    public long getRunId()
    {
        return iRunId;
    }

    /**
     * The first two parts are the narrative's run id and seq, and clip() reads the seq back at
     * index 1. For example, run 42, seq "0003", model 7, config 9, revision 2 and tenant 1 give
     * "42+0003+7+9+2+1".
     */
    private static String mkBDIStatusKey(
            String pRunId,
            String pSeq,
            long pModelId,
            long pConfigId,
            int pRevision,
            int pTenantId)
    {
        return new StringBuilder(String.valueOf(pRunId))
                .append("+")
                .append(pSeq)
                .append("+")
                .append(pModelId)
                .append("+")
                .append(pConfigId)
                .append("+")
                .append(pRevision)
                .append("+")
                .append(pTenantId)
                .toString();
    }

    /**
     * Has the same layout as the status key, with the map name, path id and PMU id added. For
     * example, run 42, seq "0003", map "ISR", model 7, config 9, path 5, PMU "0" and tenant 1 give
     * "42+0003+ISR+7+9+5+0+1".
     */
    private static String mkBDIMappingKey(
            String pRunId,
            String pSeq,
            String pMap,
            long pModelId,
            long pConfigId,
            long pPathId,
            String pPMUId,
            int pTenantId)
    {
        return new StringBuilder(String.valueOf(pRunId))
                .append("+")
                .append(pSeq)
                .append("+")
                .append(pMap)
                .append("+")
                .append(pModelId)
                .append("+")
                .append(pConfigId)
                .append("+")
                .append(pPathId)
                .append("+")
                .append(pPMUId)
                .append("+")
                .append(pTenantId)
                .toString();
    }

    /**
     * This callback and the three after it do nothing, so an instance gets its run state only
     * through the initialize methods that take an asset.
     */
    public void setUniqueId(String pUniqueId)
    {
    }

    public void initialize(MO pObjectStore)
            throws MException {}
    public void resetForReuse() {}
    public void destroy() {}

    /**
     * Looks up the narrative of the asset's current, active status row. With no such row, it draws
     * a fresh run id and loads nothing. Otherwise it reuses the narrative's run id, except for an
     * asset that is not installed at pVIndex and whose seq is not "0001", which gets a new id.
     */
    public void initialize(
            VMEIAsset pVMEIA,
            long pVIndex)
            throws MException
    {
        // The result is taken to be null when no row matches, and the branch below depends on
        // that.
        String narrative = mo().queryString("select narrative "
                + " from plusaanbdistatus"
                + " where assetid = " + pVMEIA.iAssetId + VXMT.ctrl(pVMEIA.iTenantId)
                + "   and siteid = '" + MDataString.toSQL(pVMEIA.iSiteId) + "'"
                + "   and currentconfig = 1"
                + "   and inactivetime is null");

        // If nothing found then get a new run Id
        if (narrative == null)
        {
            initializeRunId();
        }

        // Otherwise reuse the run Id from the narrative
        else
        {
            // The '+' is escaped because split takes a regex. For example, "42+0003~1" gives run
            // id 42 and clip "0003~1". The narrative must have at least the two parts runId+seq.
            String[] parts = narrative.split("\\+");
            iRunId = Long.parseLong(parts[0]);

            String clip = parts[1];

            // If the asset is not installed and the narrative's seq is not the 1st seq (clip), start a new run
            if (!pVMEIA.isInstalled(pVIndex) && !clip.equals("0001"))
            {
                initializeRunId();
            }

            // Ok, load up our sync sets then
            loadStatusSyncSet(pVMEIA);
            // Both loads come after the run id is settled because each filters rows by iRunId.
            // After a new id has been drawn, they find only rows already stored under that new id.
            loadMappingSyncSet(pVMEIA);
        }
    }

    /**
     * Does the same lookup as initialize but has no installed check, so an existing narrative's
     * run id is always reused and the sync sets are loaded for it.
     */
    public void initializeNonEndItem(VMAsset pVMA)
            throws MException
    {
        String narrative = mo().queryString("select Narrative "
                + " from PLUSAANBDIStatus"
                + " where AssetId = " + pVMA.iAssetId + VXMT.ctrl(pVMA.iTenantId)
                + "   and SiteId = '" + MDataString.toSQL(pVMA.iSiteId) + "'"
                + "   and CurrentConfig = 1"
                + "   and InactiveTime is null");

        if (narrative == null)
        {
            initializeRunId();
        }
        else
        {
            String[] parts = narrative.split("\\+");
            iRunId = Long.parseLong(parts[0]);

            // Ok, load up our sync sets then
            loadStatusSyncSet(pVMA);
            loadMappingSyncSet(pVMA);
        }
    }

    /**
     * Draws the next value of the database sequence. It does not clear the sync sets, so rows
     * loaded under an earlier id stay in them.
     */
    public void initializeRunId()
            throws MException
    {
        iRunId = mo().nextVal("PLUSABDIRunIdSeq");
    }

    /**
     * Discards whatever both sets held, including rows not yet committed, and reloads them from
     * the database for the current iRunId.
     */
    public void reload(VMEIAsset pVMA)
            throws MException
    {
        iStatusSyncSet.clear();
        iMappingSyncSet.clear();

        loadStatusSyncSet(pVMA);
        loadMappingSyncSet(pVMA);
    }

    /**
     * Loads every active status row at the asset's site whose narrative belongs to this run, not
     * only the asset's own rows. A row whose key is already taken is deleted from the table, and
     * the first row loaded with that key is kept.
     */
    private void loadStatusSyncSet(VMAsset pVMA)
            throws MException
    {
        // The trailing '+' in the pattern keeps run 42 from matching narratives of run 420.
        MResultSet rs = mo().select("select * from plusaanbdistatus"
                + " where siteid = '" + MDataString.toSQL(pVMA.iSiteId) + "'"
                + " and narrative like '" + iRunId + "+%'"
                + VXMT.ctrl(pVMA.iTenantId)
                + " and inactivetime is null");

        while (rs.next())
        {
            MDataSet ds = new MDataSet(mo(), "PLUSAANBDIStatus", rs);

            // For example, "42+0003~1" gives ss[0] "42" and ss[1] "0003~1", so the key matches the
            // one updateStatus builds for that seq.
            String[] ss = ds.getString("Narrative").split("\\+");
            String mk = mkBDIStatusKey(ss[0], ss[1], ds.getLong("ModelId"), ds.getLong("ConfigId"), ds.getInt("Revision"), pVMA.iTenantId);

            try
            {
                iStatusSyncSet.add(mk, ds);
            }
            catch(MDuplicateKeyException mdke)
            {
                // There's some flimsey duplicate stuff in there, fix it
                String sql = "delete from plusaanbdistatus where plusaanbdistatusid=" + ds.getLong("PLUSAANBDIStatusID");
                // The delete is issued at once, outside the commit cycle, and the row is never
                // added to the set.
                mo().update(sql);
            }
        }

        rs.close();
    }

    /**
     * Selects by the runid column rather than by narrative and has no site filter, so it loads
     * every active mapping row of the run for the tenant.
     */
    private void loadMappingSyncSet(VMAsset pVMA)
            throws MException
    {
        MResultSet rs = mo().select("select * from plusanbdimapping"
                + " where runid = " + iRunId
                + VXMT.ctrl(pVMA.iTenantId)
                + " and inactivetime is null");

        while (rs.next())
        {
            MDataSet ds = new MDataSet(mo(), "PLUSANBDIMapping", rs);

            // The key is rebuilt from the row's own columns, with PMUId read as a number and
            // turned into text.
            String mk = mkBDIMappingKey(iRunId + "", ds.getString("Seq"), ds.getString("Map"), ds.getLong("ModelId"), ds.getLong("ConfigId"), ds.getLong("PathId"), ds.getLong("PMUId") + "", pVMA.iTenantId);

            try
            {
                iMappingSyncSet.add(mk, ds);
            }
            catch(MDuplicateKeyException mdke)
            {
                // There's some flimsey duplicate stuff in there, fix it
                String sql = "delete from plusanbdimapping where plusanbdimappingid=" + ds.getLong("PLUSANBDIMappingID");
                mo().update(sql);
            }
        }

        rs.close();
    }

    /**
     * The query matches the same row initialize reads, but it is also restricted to narratives of
     * the current run.
     */
    public String getBDIRunRowStamp(VMEIAsset pVMA)
            throws MException
    {
        // Rowstamp of the current, active status row of this run for the asset
        return mo().queryString("select rowstamp "
                + " from plusaanbdistatus"
                + " where assetid = " + pVMA.iAssetId + VXMT.ctrl(pVMA.iTenantId)
                + "   and siteid = '" + MDataString.toSQL(pVMA.iSiteId) + "'"
                + "   and inactivetime is null"
                + "   and currentconfig=1"
                + "   and narrative like '" + iRunId + "+%'");
    }

    /**
     * Unlike the other narrative lookups, this one does not filter on currentconfig, inactivetime
     * or tenant, so any row of this run for the asset can supply the seq. It throws when the asset
     * has no row in the run.
     */
    public void setClipSeq(VMAsset pVMA)
            throws MException
    {
        String narrative = mo().queryString("select narrative "
                + " from plusaanbdistatus"
                + " where assetid = " + pVMA.iAssetId
                + "   and siteid = '" + MDataString.toSQL(pVMA.iSiteId) + "'"
                + "   and narrative like '" + iRunId + "+%'");

        if (narrative == null)
        {
            String msg = "No existing PLUSAANBDIStatus found for AssetId " + pVMA.iAssetId + ", new RunId = " + iRunId;

            throw new MException("Error: " + msg);
        }

        String[] parts = narrative.split("\\+");
        iClipSeq = parts[1];
    }

    public void clearClipSeq()
    {
        iClipSeq = null;
    }

    /**
     * Returns true when the key should be skipped. With iClipSeq "0003", the key "42+0003~1+..."
     * is kept, "42+00031+..." is also kept because the match is by prefix, and "42+0004+..." is
     * skipped. With no clip seq, nothing is skipped.
     */
    private boolean clip(String pMK)
    {
        if (iClipSeq == null)
            return false;

        String seq = pMK.split("\\+")[1];

        return !seq.startsWith(iClipSeq);
    }

    /**
     * Returns without doing anything when no seq can be derived, that is, when the node's system
     * has no model position. Otherwise it refreshes the keyed row or builds a new one with its
     * identity columns, and approves the key either way so commitStatus will write it.
     */
    public void updateStatus(
            VMConfigContext pConfigContext,
            VMModel pVMM,
            VFBOMNode pVN,
            String pStatus)
            throws MException
    {
        // Nothing to record for a node without an asset
        if (pVN.iVMAsset == null)
            return;

        String bdiseq = mkBDISeq(pConfigContext, pVMM, pVN);

        if (bdiseq == null)
            return;

        // The revision from the context is part of the key, so the same seq under another revision
        // gets its own status row.
        String mk = mkBDIStatusKey(iRunId + "", bdiseq, pConfigContext.getModelId(), pConfigContext.getPrimaryConfigId(), pConfigContext.getRevision(), pVN.iVMAsset.iTenantId);
        MDataSet ds = (MDataSet)iStatusSyncSet.get(mk);

        if (ds != null)
            updateStatus_updates(ds, pConfigContext, pVN.iVMAsset, pStatus);
        else
        {
            ds = new MDataSet(mo(), "PLUSAANBDIStatus");
            ds.set("Narrative", iRunId + "+" + bdiseq);
            ds.set("ModelId", pConfigContext.getModelId());
            ds.set("ConfigId", pConfigContext.getPrimaryConfigId());
            ds.set("Revision", pConfigContext.getRevision());
            ds.set("TenantId", pVN.iVMAsset.iTenantId);
            updateStatus_updates(ds, pConfigContext, pVN.iVMAsset, pStatus);

            try
            {
                iStatusSyncSet.add(mk, ds);
            }
            catch(MDuplicateKeyException mdke)
            {
                // Already in the sync set ... just ignore
            }
        }

        // Only approved keys are written by commitStatus.
        iStatusSyncSet.approve(mk);
    }

    /**
     * Builds the BDI seq. A node without a VIN yields "<parent seq num>:BMR:<assetId>", or
     * "BMR:<assetId>" when the parent has no VIN or no position; for example, parent position 0003
     * and asset 812 give "0003:BMR:812". A VIN node gets the concatenated position seq nums of
     * each configuration step, its own seq num, and "~<SQP index>". For example, "0002" and then
     * "0005" with SQP index 1 give "00020005~1".
     */
    private static String mkBDISeq(
            VMConfigContext pConfigContext,
            VMModel pVMM,
            VFBOMNode pVN)
            throws MException
    {
        // If the node isn't a VIN (bmr instead) then return the seq for that BMR
        if (pVN.iVIN == null)
        {
            VFBOMNode pvn = (VFBOMNode)pVN.parent();
            String seq = "";

            if (pvn != null && pvn.iVIN != null)
            {
                VMModelPosition pmp = pVMM.iPositionMap.get(pvn.iVIN.iKey);

                if (pmp != null)
                    seq = pmp.iBDISeqNum + ":";
            }

            // This branch requires the node to have an asset. updateStatus checks for one before
            // calling.
            return seq + "BMR:" + pVN.iVMAsset.iAssetId;
        }

        // Get the BMR sequnece for the system the BDI is on, walking up the config path as we need to
        String prefix = "";
        // The prefix is built in the order pathFromTop returns the contexts.
        ArrayList<XO> path = XO.pathFromTop(pConfigContext);

        for (XO step : path)
        {
            VMConfigContext ccstep = (VMConfigContext)step;

            // This happens at the top of the configuration path:
            if (ccstep.iIPBuildId == 0L)
            {
                continue;
            }

            // The step's build id is looked up in its parent context's model, because that is
            // where the position for that build sits.
            VMModel vmmp = ((VMConfigContext)step.parent()).iVMModel;

            // Take this VIN id and find it in the parent's model position map
            VMModelPosition mp = vmmp.iPositionMap.get(ccstep.iIPBuildId + "");

            // A step that cannot be placed throws, while a missing position for the node itself
            // only yields null below.
            if (mp == null)
                throw new MException("[VMBDIRun][MKBDISeq] VIN#1 " + ccstep.iIPBuildId + " not found in " + vmmp.iModelName);

            prefix += mp.iBDISeqNum;
        }

        // If that did not work then the system is not installed, so no BDI
        VMModelPosition mp = pVMM.iPositionMap.get(pVN.iVIN.iKey);

        if (mp == null)
            return null;

        // An SQP index of -1 means the node has none, and no "~" suffix is added.
        String sqp = pVN.iSQPIndex == -1 ? "" : ("~" + pVN.iSQPIndex);

        return prefix + mp.iBDISeqNum + sqp;
    }

    // Applies the status values to a status row; the new status is also kept as the client object for the commit
    private void updateStatus_updates(
            MDataSet pStatusDS,
            VMConfigContext pConfigContext,
            VMAsset pVMA,
            String pStatus)
    {
        // commitStatus reads this client object back as the status to write, so it must be set for
        // every row that gets approved.
        pStatusDS.setClientObject(pStatus);

        pStatusDS.set("Status", pStatus);
        // iRunIndex is stored as CurrentConfig. The commits run their bulk inactivation updates
        // only when it equals 1.
        pStatusDS.set("CurrentConfig", pConfigContext.iRunIndex);
        pStatusDS.set("AssetId", pVMA.iAssetId);
        pStatusDS.set("HoldRevision", pConfigContext.getHoldRevision());
        pStatusDS.set("OrgId", pVMA.iOrgId);
        pStatusDS.set("SiteId", pVMA.iSiteId);
    }

    /**
     * Writes every approved, unclipped status row at the instant iStatusVIndex. A stored, active
     * row that was modified is closed and re-inserted as a new version. A stored, unmodified row
     * is updated in place. A new row, or one whose asset has no active row with this seq, is
     * inserted. Deleted entries are then closed with an InactiveTime, and the set is reset.
     */
    public void commitStatus(VMConfigContext pConfigContext)
            throws MException
    {
        long vi = pConfigContext.iStatusVIndex;

        // The same value is used as Date milliseconds for row fields and through MDate.dbToDate
        // inside the SQL, so every row touched in this commit shares one timestamp.
        Date changeTime = new Date(vi);

        ArrayList<String> approved = iStatusSyncSet.getApproved();

        HashMap<Long, Boolean> inactivatedStatus = new HashMap<>();

        if (approved != null)
        {
            for (String mk : approved)
            {
                // The whole idea is to just look at the stuff the the model
                // we are clipping at has, so we filter the ones whose
                // sequence does not start with the clip's seq
                if (clip(mk))
                    continue;

                MDataSet existing = (MDataSet) iStatusSyncSet.get(mk);

                long assetId = existing.getLong("AssetId");
                boolean isStatusInactivated = false;
                String narrative = existing.getString("narrative");
                int plusPos = narrative.indexOf('+');
                // This is the full text after the first '+', not iClipSeq. For example,
                // "42+0003~1" gives "0003~1".
                String clipSeq = narrative.substring(plusPos + 1);

                if (inactivatedStatus.containsKey(assetId))
                {
                    isStatusInactivated = inactivatedStatus.get(assetId);
                } else
                {
                    isStatusInactivated = isStatusInactivated(existing, clipSeq);
                    // Only true results are cached, so an asset found active is queried again for
                    // each of its later keys.
                    if (isStatusInactivated) inactivatedStatus.put(assetId, isStatusInactivated);
                }
                // On run index 1, active current mapping rows of other runs for this asset are
                // closed, once for each approved status key.
                if (pConfigContext.iRunIndex == 1)
                {
                    mo().update("update plusanbdimapping" +
                            "   set inactivetime = " + MDate.dbToDate(mo(), vi) +
                            " where runid <> " + getRunId() +
                            "   and currentconfig = 1" +
                            "   and inactivetime is null" +
                            "   and assetid = " + existing.getLong("AssetId") +
                            "   and orgid = '" + MDataString.toSQL(existing.getString("OrgId")) + "'" +
                            "   and siteid = '" + MDataString.toSQL(existing.getString("SiteId")) + "'");
                }

                if (existing.isStored() && !isStatusInactivated)
                {
                    if (existing.isModified())
                    {
                        // There's information in the set of fields, so we are modifying the header and need to do a history operation.
                        MDataSet copy = existing.clone(false);

                        // The clone above keeps the new values. existing is put back to its loaded
                        // values and given only Updated and Inactive times, so the stored row
                        // becomes the closed version.
                        existing.init_from_initvalues();
                        existing.set("UpdatedTime", changeTime);
                        existing.set("InactiveTime", changeTime);
                        existing.update$();

                        // Now make our new version
                        copy.set("StatusedTime", changeTime);
                        copy.set("UpdatedTime", changeTime);
                        String newStatus = (String) existing.getClientObject();
                        copy.set("Status", newStatus);
                        // The clone goes into the set under the same key, so later calls in this
                        // run work on the newly inserted row.
                        copy.insert$();
                        // Time to update using data from the history rows instead
                        copy.init_from_updates();

                        // And put the new object on the map
                        iStatusSyncSet.replace(mk, copy);
                    }
                    else {
                        // Now we need to mark as inactive, any status record that belongs to the
                        // asset and is not current and is not clipped.
                        if (pConfigContext.iRunIndex == 1) {

                            // Closes this asset's other active current rows whose seq differs. For
                            // example, with clipSeq "0003", rows ending in "+0003" are left open
                            // whatever their run.
                            mo().update("update plusaanbdistatus" +
                                    "   set inactivetime = " + MDate.dbToDate(mo(), vi) +
                                    " where currentconfig = 1" +
                                    "   and inactivetime is null" +
                                    "   and narrative not like '%+" + clipSeq + "'" +
                                    "   and assetid = " + existing.getLong("AssetId") +
                                    "   and orgid = '" + MDataString.toSQL(existing.getString("OrgId")) + "'" +
                                    "   and siteid = '" + MDataString.toSQL(existing.getString("SiteId")) + "'");
                        }

                        existing.set("UpdatedTime", changeTime);
                        // Setting the init value to the change time and then setting null makes
                        // the update write inactivetime as null. The init call afterwards aligns
                        // the tracked value with the stored null.
                        existing.init("inactivetime", MDate.dbToDate(mo(), vi));
                        existing.set("inactivetime", null);
                        // Only restamp the status when it is different
                        String newStatus = (String) existing.getClientObject();
                        String oldStatus = existing.getString("Status");
                        // StatusedTime moves only when the status text actually changes. An
                        // unchanged status keeps its earlier StatusedTime.
                        if (!oldStatus.equals(newStatus)) {
                            existing.set("Status", newStatus);
                            existing.set("StatusedTime", changeTime);
                        }
                        existing.update$();
                        existing.init_from_updates();
                        existing.init("inactivetime", null);
                    }
                }

                // It was not in the database or it was found to be deactivated
                else
                {
                    if (pConfigContext.iRunIndex == 1)
                    {
                        // Before inserting, every active current status row of the asset is
                        // closed, whatever its run or seq.
                        mo().update("update plusaanbdistatus" +
                                "   set inactivetime = " + MDate.dbToDate(mo(), vi) +
                                " where currentconfig = 1" +
                                "   and inactivetime is null" +
                                "   and assetid = " + existing.getLong("AssetId") +
                                "   and orgid = '" + MDataString.toSQL(existing.getString("OrgId")) + "'" +
                                "   and siteid = '" + MDataString.toSQL(existing.getString("SiteId")) + "'");
                    }

                    // It was deactivated, so now we are putting it back in place as new
                    if (isStatusInactivated)
                    {
                        // The clone is inserted as a new row, and the object that was found
                        // inactive is left as it is.
                        MDataSet copy = existing.clone(false);
                        // Now make our new version
                        copy.set("StatusedTime", changeTime);
                        copy.set("UpdatedTime", changeTime);
                        String newStatus = (String) existing.getClientObject();
                        copy.set("Status", newStatus);
                        copy.insert$();
                        // Time to update using data from the history rows instead
                        copy.init_from_updates();
                        // And put the new object on the map
                        iStatusSyncSet.replace(mk, copy);
                    }
                    // Otherwise it is a new record
                    else
                    {
                        // Treat this as a new object and mark as "Statused"
                        existing.set("StatusedTime", changeTime);
                        existing.set("UpdatedTime", changeTime);
                        String newStatus = (String) existing.getClientObject();
                        existing.set("Status", newStatus);
                        // Inserts a row that is new to the database directly, stamped as statused
                        // now.
                        existing.insert$();
                        // Time to update using data from the history rows instead
                        existing.init_from_updates();
                    }
                }
            }
        }

        HashMap<String, Object> deletes = iStatusSyncSet.getDeletes();

        if (deletes != null)
        {
            for (Map.Entry<String, Object> e : deletes.entrySet())
            {
                String mk = e.getKey();

                if (clip(mk))
                    continue;

                MDataSet deleted = (MDataSet)e.getValue();

                // Deleted entries are closed by setting InactiveTime and are kept in the table,
                // then dropped from the set.
                deleted.set("UpdatedTime", changeTime);
                deleted.set("InactiveTime", changeTime);
                deleted.update$();

                iStatusSyncSet.remove(e.getKey());
            }
        }

        iStatusSyncSet.reset();
    }

    /**
     * pMap may carry "map~uid~workOrderId". For example, "ISR~123~456" gives map "ISR", uid "123"
     * and work order 456, while plain "ISR" gives uid "0" and work order 0. The row is refreshed
     * or created under its key and then approved for commitMapping.
     */
    public void updateMapping(
            VMConfigContext pConfigContext,
            VMModel pVMM,
            VMStatus pVMS,
            VFBOMNode pVN,
            String pMap,
            String pNarrative,
            int pTenantId)
            throws MException
    {
        String map = pMap.contains("~") ? pMap.split("~")[0] : pMap;
        String uid = pMap.contains("~") ? pMap.split("~")[1] : "0";
        VMModelPosition mp = pVN.iVIN == null ? null : pVMM.iPositionMap.get(pVN.iVIN.iKey);
        String bdiseq = mkBDISeq(pConfigContext, pVMM, pVN);

        String mk = mkBDIMappingKey(iRunId + "", bdiseq, map, pConfigContext.getModelId(), pConfigContext.getPrimaryConfigId(), pConfigContext.getPathId(), uid, pTenantId);
        long pathId = pConfigContext.getPathId();
        // A uid starting with "M" stays in the key but is never stored as PMUId.
        String pmuid = uid == null ? null : uid.startsWith("M") ? null : uid;
        long workOrderId = 0;

        // If we have some work order content here, let's extract it out
        if (pMap.contains("~"))
        {
            String[] mcSplit = pMap.split("~");

            // The work order id is read only when a third part exists. It must be numeric, or
            // parseLong throws.
            if (mcSplit.length > 2)
                workOrderId = Long.parseLong(mcSplit[2]);
        }

        MDataSet ds = (MDataSet) iMappingSyncSet.get(mk);

        if (ds != null)
            updateMapping_updates(ds, pConfigContext, pVMS, pVN, map, mp, bdiseq, pathId, pNarrative, pmuid, pConfigContext.iRunIndex, workOrderId);
        else
        {
            ds = new MDataSet(mo(), "PLUSANBDIMapping");
            ds.set("RunId", iRunId);
            ds.set("Seq", bdiseq);
            ds.set("Map", map);
            ds.set("ModelId", pConfigContext.getModelId());
            ds.set("ConfigId", pConfigContext.getPrimaryConfigId());

            // Only record a non-empty, non-zero PMU id
            if (pmuid != null && !pmuid.equals("") && !pmuid.equals("0"))
                ds.set("PMUId", pmuid);

            ds.set("TenantId", pTenantId);
            updateMapping_updates(ds, pConfigContext, pVMS, pVN, map, mp, bdiseq, pathId, pNarrative, pmuid, pConfigContext.iRunIndex, workOrderId);

            try
            {
                iMappingSyncSet.add(mk, ds);
            }
            catch(MDuplicateKeyException mdke)
            {
                // Already in the sync set ... just ignore
            }
        }

        // Only approved keys are written by commitMapping.
        iMappingSyncSet.approve(mk);
    }

    // Fills in the descriptive columns of a mapping row from the node, its asset and the model position
    private void updateMapping_updates(
            MDataSet pMXOUMapping,
            VMConfigContext pConfigContext,
            VMStatus pVMS,
            VFBOMNode pVN,
            String pMap,
            VMModelPosition pMP,
            String pBDISeq,
            long pPathId,
            String pNarrative,
            String pPMUid,
            int pRunIndex,
            long pWorkOrderId)
            throws MException
    {
        // A VIN node takes its build id, position, name and LCN from the model position, so pMP
        // must be non-null. Its label is the one marked as default for the position, or else any
        // label of the build item. An asset node takes all four values from the on/off record of
        // its role at the status time, or else from its current open record, or else "UNKNOWN". If
        // no role is found, all four stay null.
        VIN vin = pVN.iVIN;
        VMAsset vma = pVN.iVMAsset;
        VMAsset pvma = null;

        if (pVN.hasParent())
            pvma = ((VFBOMNode)pVN.parent()).iVMAsset;

        String buildId = null;
        String position = null;
        String name = null;
        String lcn = null;
        String label = null;
        String[] onOffAttributes;

        // Handle the VIN cases first
        if (vin != null)
        {
            buildId = vin.iKey;
            position = pMP.iPosition;
            name = pMP.iName;
            lcn = pMP.iLCN;

            if (pMP.iPosition != null)
            {
                label = mo().queryString("select label from plusacmlabel"
                        + " where builditemid = " + pMP.iBuildItemId
                        + " and defaultforpos = '" + MDataString.toSQL(pMP.iPosition) + "'");
            }

            if (label == null)
            {
                label = mo().queryString("select label from plusacmlabel where builditemid = " + pMP.iBuildItemId);
            }
        }
        // It was a VMA
        else
        {
            // Use the asset's role at the status time
            VMAssetIR ir = vma.getNHAssetIR(pVMS.iVMCache, pConfigContext.iStatusVIndex, true);
            onOffAttributes = null;

            if (ir != null)
            {
                onOffAttributes = mo().query("select label, position, name, lcn "
                        + " from plusasaonoff"
                        + " where plusasaonoffid = " + ir.iIRId);

                if (onOffAttributes != null)
                {
                    label = onOffAttributes[0];
                    position = onOffAttributes[1];
                    name = onOffAttributes[2];
                    lcn = onOffAttributes[3];
                }
                // Otherwise fall back to the asset's current on/off record
                else
                {
                    onOffAttributes = mo().query("select label, position, name, lcn"
                            + " from plusasaonoff"
                            + " where offtime is null"
                            + " and siteid = '" + MDataString.toSQL(vma.iSiteId) + "'"
                            + " and assetid = " + vma.iAssetId);

                    if (onOffAttributes != null)
                    {
                        label = onOffAttributes[0];
                        position = onOffAttributes[1];
                        name = onOffAttributes[2];
                        lcn = onOffAttributes[3];
                    }
                    else
                    {
                        // "UNKNOWN" is written only when a role was found but neither on/off
                        // lookup returned a row.
                        label = "UNKNOWN";
                        position = "UNKNOWN";
                        name = "UNKNOWN";
                        lcn = "UNKNOWN";
                    }
                }
            }
        }

        // A catalog id of 0, including the case with no asset, skips the lookup, and Item and Part
        // are written as null. The query returns item at index 0 and part at index 1.
        long MXCatId = vma == null ? 0 : vma.iCatId;
        String[] cat = MXCatId == 0 ? null : mo().query("select item, part from plusacacat where plusacacatid = " + MXCatId);

        pMXOUMapping.set("CatId", MXCatId);
        pMXOUMapping.set("PathId", pPathId);
        pMXOUMapping.set("BuildId", buildId);
        pMXOUMapping.set("Label", label);
        pMXOUMapping.set("Position", position);
        pMXOUMapping.set("Name", name);
        pMXOUMapping.set("LCN", lcn);
        pMXOUMapping.set("Seq", pBDISeq);
        pMXOUMapping.set("Serial", vma != null ? vma.iSerial : null);
        pMXOUMapping.set("Part", cat == null ? null : cat[1]);
        pMXOUMapping.set("Narrative", pNarrative);

        // AssetId falls back to the parent's asset, except for ISR maps, and is null when neither
        // asset exists. OrgId and SiteId below follow the same fallback without the ISR exception.
        if (vma != null)
            pMXOUMapping.set("AssetId", vma.iAssetId);

        // Without an asset, tie it to the parent's asset, except for ISR maps
        else if (pvma != null && !pMap.equals("ISR"))
            pMXOUMapping.set("AssetId", pvma.iAssetId);
        else
            pMXOUMapping.set("AssetId", null);

        pMXOUMapping.set("CurrentConfig", pRunIndex);
        pMXOUMapping.set("Item", cat == null ? null : cat[0]);

        // An empty or "0" PMU id leaves any PMUId already on the row unchanged.
        if (pPMUid != null && !pPMUid.equals("") && !pPMUid.equals("0"))
            pMXOUMapping.set("PMUId", pPMUid);

        if (vma != null)
        {
            pMXOUMapping.set("OrgId", vma.iOrgId);
            pMXOUMapping.set("SiteId", vma.iSiteId);
        }
        else if (pvma != null)
        {
            pMXOUMapping.set("OrgId", pvma.iOrgId);
            pMXOUMapping.set("SiteId", pvma.iSiteId);
        }
        else
        {
            pMXOUMapping.set("OrgId", null);
            pMXOUMapping.set("SiteId", null);
        }

        // A work order id of 0 or less clears the column, so a row refreshed without work-order
        // content loses its earlier value.
        if (pWorkOrderId > 0)
            pMXOUMapping.set("WorkOrderId", pWorkOrderId);
        else
            pMXOUMapping.set("WorkOrderId", null);

        // Only VIN nodes have a position, so rows for asset nodes keep whatever Indicator they
        // already had.
        if (pMP != null) pMXOUMapping.set("Indicator", pMP.iIndicator);
    }

    /**
     * Writes approved, unclipped mapping rows at the instant iStatusVIndex. A stored, modified row
     * is deleted and replaced by an inserted clone with a new ActiveTime, while a stored,
     * unmodified row is left alone. Anything else is inserted, either as a clone when its asset
     * counted as inactivated or as itself.
     */
    public void commitMapping(VMConfigContext pConfigContext)
            throws MException
    {
        long vi = pConfigContext.iStatusVIndex;

        Date changeTime = new Date(vi);

        HashMap<Long, Boolean> inactivatedMappings = new HashMap<>();

        ArrayList<String> approved = iMappingSyncSet.getApproved();

        if (approved != null)
        {
            for (String mk : approved)
            {
                // The whole idea is to just look at the stuff the model we are clipping at has
                if (clip(mk))
                    continue;

                MDataSet existing = (MDataSet) iMappingSyncSet.get(mk);

                long assetId = existing.getLong("AssetId");
                // Here the seq comes from the mapping's Seq column rather than from a narrative.
                String clipSeq = existing.getString("seq");
                boolean isMappingInactivated = false;

                if(inactivatedMappings.containsKey(assetId))
                {
                    isMappingInactivated = inactivatedMappings.get(assetId);
                }
                else
                {
                    isMappingInactivated = isMappingInactivated(existing, clipSeq);
                    // Both true and false results are cached, so the first key seen for an asset
                    // decides the case for all its other keys in this commit.
                    inactivatedMappings.put(assetId, isMappingInactivated);
                }

                if (existing.isStored() && !isMappingInactivated)
                {
                    if (existing.isModified())
                    {
                        // There's information in the set of fields, so we replace the stored row with a new version
                        MDataSet copy = existing.clone(false);

                        // Unlike commitStatus, the old row is deleted here, not closed with an
                        // InactiveTime.
                        existing.delete();

                        // Now make our new version
                        copy.set("ActiveTime", changeTime);
                        copy.insert$();
                        // Time to update using data from the history rows instead
                        copy.init_from_updates();

                        // And put the new object on the map
                        iMappingSyncSet.replace(mk, copy);
                    }
                }
                else
                {
                    // Now we need to mark as inactive, any mapping record that belongs to the
                    // asset and is from another run
                    if (pConfigContext.iRunIndex == 1)
                    {
                        mo().update("update plusanbdimapping" +
                                "   set inactivetime = " + MDate.dbToDate(mo(), vi) +
                                " where runid <> " + iRunId +
                                "   and currentconfig = 1" +
                                "   and inactivetime is null" +
                                "   and assetid = " + existing.getLong("AssetId") +
                                "   and orgid = '" + MDataString.toSQL(existing.getString("OrgId")) + "'" +
                                "   and siteid = '" + MDataString.toSQL(existing.getString("SiteId")) + "'");
                    }

                    // If the mapping was inactivated, insert a copy with a new ActiveTime,
                    // otherwise insert it as new.
                    if (isMappingInactivated)
                    {
                        // clone(false) returns a copy of the row object without its historical rows
                        MDataSet copy = existing.clone(false);
                        // Make note of ActiveTime in new record table.
                        copy.set("ActiveTime", changeTime);
                        copy.insert$();

                        // Time to update using data from the history rows instead
                        copy.init_from_updates();

                        // And put the new object on the map
                        iMappingSyncSet.replace(mk, copy);
                    }
                    // And if the record did not exist originally, just insert it as new
                    else
                    {
                        existing.set("ActiveTime", changeTime);
                        // InactiveTime is cleared so the inserted row starts active.
                        existing.set("InactiveTime", null);

                        existing.insert$();
                        // Time to update using data from the history rows instead
                        existing.init_from_updates();
                    }
                }
            }
        }

        HashMap<String, Object> deletes = iMappingSyncSet.getDeletes();

        if (deletes != null)
        {
            for (Map.Entry<String, Object> e : deletes.entrySet())
            {
                String mk = e.getKey();

                if (clip(mk))
                    continue;

                MDataSet deleted = (MDataSet)e.getValue();

                // Deleted entries are closed with an InactiveTime and removed from the set, the
                // same way commitStatus handles them.
                deleted.set("UpdatedTime", changeTime);
                deleted.set("InactiveTime", changeTime);
                deleted.update$();

                iMappingSyncSet.remove(e.getKey());
            }
        }

        iMappingSyncSet.reset();
    }

    /**
     * Matches narratives by suffix, with no filter on run or tenant. For example, seq "0003" finds
     * "42+0003" and also a narrative ending in "10003". The query result is taken as null when no
     * row matches.
     */
    public boolean isStatusInactivated(MDataSet existing, String clipSeq) throws MException {
        // A status counts as inactivated when no active current-config status row with this seq exists for the asset.
        String[] result = mo().query("select 1 from plusaanbdistatus where CurrentConfig = 1" +
                "   and narrative like '%" + clipSeq + "'" +
                "   and inactivetime is null" +
                "   and AssetId = " + existing.getLong("AssetId") +
                "   and SiteId = '" + MDataString.toSQL(existing.getString("SiteId")) + "'");

            if (result == null) {
                    return true;
            } else {
                    return false;
            }
    }

    /**
     * Returns true only when the asset has no active current row with this seq but does have one
     * from another run. It returns false both when a row with this seq is active and when the
     * asset has no active current row at all, which commitMapping treats as a brand-new mapping.
     */
    public boolean isMappingInactivated(MDataSet existing, String clipSeq)throws MException
    {
        String[] activeRecords = mo().query("select 1 from plusanbdimapping" +
                        " where seq = '" + clipSeq + "'" +
                        "   and CurrentConfig = 1" +
                        "   and inactivetime is null" +
                        "   and AssetId = " + existing.getLong("AssetId") +
                        "   and SiteId = '" + MDataString.toSQL(existing.getString("SiteId")) + "'");

            if (activeRecords == null) {
                    // look for an active mapping from a previous BDI run.
                    String[] anyPrevious = mo().query("select 1 from plusanbdimapping" +
                                    " where CurrentConfig = 1" +
                                    " and RunId <> " + iRunId +
                                    "   and inactivetime is null" +
                                    "   and AssetId = " + existing.getLong("AssetId") +
                                    "   and SiteId = '" + MDataString.toSQL(existing.getString("SiteId")) + "'");

                    if (anyPrevious == null)
                            return false;

                    return true;
            } else {
                    return false;
            }
    }
}
