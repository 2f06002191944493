/*
 * Reads and repairs the catalog and item data of an asset held in a VMAsset. updateAsset copies
 * asset and catalog columns into the VMAsset found by its iAssetUId. It then flags whether other
 * unmoved assets share its catalog id and serial number, and touches those that have an active
 * current status but no active SSR mapping. fix looks up the asset by id and site, derives a
 * fallback part and item number, finds or inserts the matching item and catalog rows through
 * verifyItem and verifyCat, points the asset at them and commits. itemNum, MXItem and MXCACat are
 * public helpers that build item numbers and insert records.
 */
package vrex;

import mlib.MDataSet;
import mlib.MDataString;
import mlib.MException;
import mlib.MO;
import mlib.MResultSet;

public class VMAssetCat
{
    /**
     * Requires vma.iAssetUId to be set. The other fields are filled from the first joined
     * asset/catalog row. Because the join needs an existing catalog entry, an asset without one
     * matches no row and leaves the fields as they were.
     */
    public static void updateAsset(MO mo, VMAsset vma) throws MException
    {
        MResultSet rs = mo.select(
            "select a.assetid, a.assetnum, c.plusacacatid, c.item, c.rev, a.serialnum, "
            + "a.plusalastrepairdate,"
            + "        a.itemsetid, a.orgid, a.siteid, a.moved "
            + " from asset a, plusacacat c"
            + " where a.AssetUId = " + vma.iAssetUId
            + "   and c.plusacacatid = a.plusacatid");
        if (rs.next())
        {
            vma.iAssetId = rs.getLong(1);
            vma.iAssetNum = rs.getString(2);
            vma.iCatId = rs.getLong(3);
            vma.iItemNumber = rs.getString(4);
            vma.iItemRev = rs.getString(5);
            vma.iSerial = rs.getString(6);
            // iRepair is true whenever a last repair date is recorded, whatever its value.
            vma.iRepair = rs.getString(7) != null;
            vma.iItemSetId = rs.getString(8);
            vma.iOrgId = rs.getString(9);
            vma.iSiteId = rs.getString(10);
            vma.iMoved = rs.getInt(11) == 1;
        }
        rs.close();

        // Counts only other assets (a different assetuid) with the same catalog id and serial
        // number and moved = 0, so iSSR becomes true for one or more. It uses iCatId and iSerial
        // as set above, so after a missed lookup it uses whatever values vma already held.
        vma.iSSR = mo.queryInt(
            "select count(1)"
            + " from asset a"
            + " where a.assetuid <> " + vma.iAssetUId
            + "   and a.plusacatid = " + vma.iCatId
            + "   and a.serialnum = '" + MDataString.toSQL(vma.iSerial) + "'"
            + "   and a.moved=0") > 0; //case where same serial number is assigned to more than one assets.
            
        if (vma.iSSR)
        {
            // Repeats the same filter to visit each duplicate asset together with its site.
            MResultSet rs2 = mo.select(
               "select a.assetid, a.siteid"
               + " from asset a"
               + " where a.assetuid <> " + vma.iAssetUId
               + "   and a.plusacatid = " + vma.iCatId
               + "   and a.serialnum = '" + MDataString.toSQL(vma.iSerial) + "'"
               + "   and a.moved=0");
            
            boolean isCommitRequired = false;
            while (rs2.next())
            {
                long assetID = rs2.getLong(1);
                String siteID = rs2.getString(2);
                
                // Only duplicates with an active status row in the current configuration are
                // considered further.
                boolean statusExists = mo.queryInt("select count(1) from plusaanbdistatus "
                		+" where assetid="+assetID+" and siteid='"+MDataString.toSQL(siteID)+"'"
                		+" and inactivetime is null and currentconfig = 1") > 0;
                
                if (statusExists)
                {
                	boolean mappingExists = mo.queryInt("select count(1) from plusanbdimapping "
                			 							+" where assetid="+assetID+" and siteid='"+MDataString.toSQL(siteID)+"'"
                			 							+" and map='SSR' and inactivetime is null") > 0;
                	if (!mappingExists)
                	{
                		// The update sets assetuid to its own value, so no column changes. It is
                		// issued only for duplicates with an active status but no active SSR
                		// mapping, and it marks that a commit is needed.
                		mo.update("update asset set assetuid=assetuid where assetid="+assetID+" and siteid='"+MDataString.toSQL(siteID)+"'");
                		isCommitRequired = true;
                	}	
                }
            }
            
            // Commits once after the loop, and only when at least one such update was issued.
            if (isCommitRequired)
                mo.commit();
            
            rs2.close();
        }
    } //end

    /**
     * Repairs the item number and catalog reference of an asset, creating the
     * item and the catalog entry when they do not exist yet.
     */
    public static void fix(MO mo, VMAsset vma) throws MException
    {
        // Asset.
        MResultSet rs = mo.select(
            "select a.assetuid, a.plusacatid, a.itemnum, a.description, "
          + " a.itemsetid "
          + " from asset a"
          + " where a.assetid = " + vma.iAssetId
          + "   and a.siteid = '" + MDataString.toSQL(vma.iSiteId)
          + "'");
        
        // Zero and null act as the "not found" markers for the checks below.
        long assetUId = 0L, catId = 0L;
        String itemNum = null, desc = null, itemSetId = null;
        if (rs.next())
        {
            assetUId = rs.getLong(1);
            catId = rs.getLong(2);
            itemNum = rs.getString(3);
            desc = rs.getString(4);
            itemSetId = rs.getString(5);
        }
        rs.close();

        // itemSetId must be defined; itemNum may be missing.
        if (assetUId == 0 || itemSetId == null)
            return;

        // Fallback part and item numbers.
        String mpn = mpn(itemNum, desc);
        // With no item number, mpn was built from the description, so itemNum(mpn, null) simply
        // returns mpn. For example, the description " Fuel Pump Assembly " gives the item number
        // "Fuel-Pump-Assembly".
        if (itemNum == null)
            itemNum = itemNum(mpn, null);
        
        // Verify item.
        long itemId = verifyItem(mo, itemNum, desc, itemSetId);
        // Returns before any update when the item can be neither found nor created.
        if (itemId == 0)
            return;
        mo.update("update asset set itemnum = '" + MDataString.toSQL(itemNum) + "' " + "where assetuid = " + assetUId);

        // Verify catalog.
        catId = verifyCat(mo, itemNum, itemSetId, mpn, desc, itemId);
        // A zero catalog id returns before the commit, leaving the itemnum update issued above
        // uncommitted by this method.
        if (catId == 0)
            return;
        mo.update("update asset set plusacatid = " + catId + " where "
            + "assetuid = " + assetUId); // update asset
        
        mo.commit(); // commit configuration
    } //end

    /**
     * Picks a part number: the item number when present; otherwise the trimmed description with
     * each space replaced by a dash and cut to 25 characters; otherwise a fixed placeholder.
     */
    private static String mpn(String itemNum, String desc)
    {
        if (itemNum != null)
            return itemNum;
        if (desc != null)
        {
            String mpn = desc.trim().replace(" ", "-");
            if (mpn.length() > 25)
                mpn = mpn.substring(0, 25);
            return mpn;
        }
        return "UNK-ITEM-NUM";
    } //end

    /**
     * Verify item and return its identifier.
     * 
     * @param mo
     * @param itemNum
     * @param desc
     * @param itemSetId
     * @return verified item identifier zero if error
     * @throws MException
     */
    private static long verifyItem(MO mo, String itemNum, String desc, String itemSetId) throws MException
    {
        // Looks up the item by number within the item set. A result of zero leads to inserting a
        // new item through MXItem and returning the id of the inserted record.
        long itemId = mo.queryLong(
            "select itemid "
            + " from item where itemnum = '" + MDataString.toSQL(itemNum) + "'"
            + "   and itemsetid = '" + MDataString.toSQL(itemSetId) + "'");
        if (itemId == 0)
        {
            MDataSet ds = MXItem(mo, itemNum, desc, itemSetId);
            itemId = ds.getId();
        }
        return itemId;
    } //end

    /**
     * Verify catalog and return its identifier.
     * 
     * @param mo
     * @param itemNum
     * @param itemSetId
     * @param mpn
     * @param desc
     * @param itemId
     * @return verified catalog identifier zero if error
     * @throws MException
     */
    private static long verifyCat(MO mo, String itemNum, String itemSetId, String mpn, String desc, long itemId) throws MException
    {
        // Follows the same find-or-create pattern for the catalog entry, keyed by item number and
        // item set. A new entry gets mpn as its part, no revision, and the given item id.
        long catId = mo.queryLong(
            "select plusacacatid "
            + " from plusacacat "
            + "where item = '" + MDataString.toSQL(itemNum) + "'"
            + "   and itemsetid = '" + MDataString.toSQL(itemSetId) + "'");
        if (catId == 0)
        {
            MDataSet ds = MXCACat(mo, itemNum, mpn, null, desc, itemId, itemSetId);
            catId = ds.getId();
        }
        return catId;
    } //end

    /**
     * Appends the revision in brackets: mpn "ABC-12" with rev "3" gives "ABC-12 [3]", and a null
     * rev gives "ABC-12".
     */
    public static String itemNum(String mpn, String rev)
    {
        // "0" counts as no revision
        return rev != null && !rev.equals("0") ? mpn + " [" + rev + "]"
                                               : mpn;
    } //end

    public static MDataSet MXItem(MO mo, String itemNum, String desc, String itemSetId) throws MException
    {
        // Builds a new Item record as a rotating, non-lot, active item in English and inserts it.
        // The returned data set carries the new id that verifyItem reads.
        MDataSet ds = new MDataSet(mo, "Item");
        ds.set("ItemNum", itemNum);
        ds.set("Description", desc);
        ds.set("Rotating", 1L);
        ds.set("LotType", "NOLOT");
        ds.set("ExternalRefId", "X-15");
        ds.set("ItemSetId", itemSetId);
        ds.set("ItemType", "ITEM");
        ds.set("LangCode", "EN");
        ds.set("Status", "ACTIVE");
        ds.insert$();
        return ds;
    } //end

    public static MDataSet MXCACat(
        MO mo, String itemNum, String mpn, String rev, String desc,
        long itemId, String itemSetId)
        throws MException
    {
        // Builds a PLUSACACat record for the given item and inserts it. Callers read the new id
        // from the returned data set.
        MDataSet ds = new MDataSet(mo, "PLUSACACat");
        ds.set("Item", itemNum);
        ds.set("Part", mpn);
        ds.set("Rev", rev);
        ds.set("Description", desc);
        ds.set("ItemId", itemId);
        ds.set("CompaniesId", null); // no manufacturer
        ds.set("SerialFormat", null); // no serial format
        ds.set("CyclesPerDay", 0L); // static assets
        ds.set("ItemSetId", itemSetId);
        ds.set("LangCode", "EN");
        ds.insert$();
        return ds;
    } //end
}
