package vrex;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import mlib.MDataString;
import mlib.MDate;
import mlib.MException;
import mlib.MO;
import mlib.MResultSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Independent removal/replacement record of an asset.
 */
public class VMAssetIR implements Serializable
{

	private static final Logger logger = LogManager.getLogger(VMAssetIR.class);
	
    private static final long serialVersionUID = 1L;

    public long iIRId; // plusasaonoffid (IR information)
    public long iIRAssetId; // related asset id
    public long iVIndex; // time index
    public java.util.Date iInstalled; // plusasaonoff.ontime
    public java.util.Date iRemoved; // plusasaonoff.offtime
    public char iType; // plusasaonoff.type

    /**
     * Builds and returns an independent replacement/removal map keyed by the
     * time index of the ontime. If no record is found, null is returned.
     */
    public static TreeMap<Long, VMAssetIR> buildCache(
        MO mo, VMCache vmc, VMAsset vma, char dir) throws MException
    {
        // Stays null until the first record is kept, so callers must handle a null map.
        TreeMap<Long, VMAssetIR> irmap = null;

        // Select independent replacement/removals. Downward by parent,
        // upward by the asset itself.
        MResultSet rs = null;
        // Any direction other than 'D' or 'U' leaves rs null, and the loop below throws.
        switch (dir)
        {
        case 'D':
            rs = mo.select(
                    "select plusasaonoffid, assetid, ontime, offtime, type "
                    + " from plusasaonoff where parentassetid = " + vma.iAssetId
                    + "   and siteid = '" + MDataString.toSQL(vma.iSiteId) + "'"
                    + " order by ontime");
            break;
        case 'U':
            // Reset before scanning, so the flag reflects only the records read in this call.
            vma.iISR = false; // default
            rs = mo.select(
                    "select plusasaonoffid, parentassetid, ontime, offtime, type "
                    + " from plusasaonoff where assetid = " + vma.iAssetId
                    + "   and siteid = '" + MDataString.toSQL(vma.iSiteId) + "'"
                    + "   and parentassetid is not null"
                    + " order by ontime");
            break;
        }

        try
        {
            while (rs.next())
            {
                long irid = rs.getLong(1);
                long id = rs.getLong(2);
                java.util.Date d1 = rs.getDate(3);
                java.util.Date d2 = rs.getDate(4);
                // A null type is stored as '.'.
                char type = rs.getString(5) == null ? '.' : rs.getString(5).charAt(0);
            
                if (dir == 'U')
                {
                    // ISR on a type F record, or a type N record with an off time.
                    boolean isr = type == 'F' || (type == 'N' && d2 != null);
                    // The ISR check runs before the on-time filter, so records without an on time
                    // still count toward the flag.
                    vma.iISR = vma.iISR || isr;
                }

                if (d1 == null)
                    continue; // no on time
                if (dir == 'D' && VMAsset.isEndItem_select(mo, id, vma.iSiteId))
                    continue; // end items are skipped on downward traversal

            
                VMAssetIR ir = new VMAssetIR();
                ir.iIRId = irid; 
                ir.iIRAssetId = id;
                ir.iVIndex = VMAsset.vindex(d1);
                ir.iInstalled = d1;
                ir.iRemoved = d2;
                ir.iType = type;

                if (irmap == null)
                    irmap = new TreeMap<Long, VMAssetIR>();
                // Records that share a time index are shifted to the next free index, in ontime order.
                // For example, two records at index 100 are stored at 100 and 101.
                while (irmap.containsKey(ir.iVIndex))
                    ir.iVIndex++; // key uniqueness
                irmap.put(ir.iVIndex, ir);
            }
        }
        finally
        {
            rs.close();
        }
        return irmap;
    }

    /**
     * Logs one debug line per entry; irmap must not be null.
     */
    public static void print(TreeMap<Long, VMAssetIR> irmap)
    {
        for (Map.Entry<Long, VMAssetIR> e : irmap.entrySet())
        {
            StringBuilder sb = new StringBuilder();
            sb.append("[VMAssetIR][Print] ");
            sb.append("VIndex=").append(e.getKey()).append(", ");
            sb.append("Id=").append(e.getValue().iIRId).append(", ");
            sb.append("AssetId=").append(e.getValue().iIRAssetId).append(", ");
            sb.append("Installed=").append(MDate.userDateTime(e.getValue().iInstalled)).append(", ");
            sb.append("Removed=").append(MDate.userDateTime(e.getValue().iRemoved));
            logger.debug(sb.toString());
        }
    } //end

    /**
     * Adds the message code ISR#N to the node when a type N removal with an
     * off time is recorded at this position under the parent asset.
     */
    public static void emptyISR(MO mo, VFBOMNode vn, VMModelPosition mp) throws MException
    {
        VFBOMNode p = (VFBOMNode)vn.parent();
        if (p == null)
            return;
        VMAsset pvma = p.iVMAsset; // parent asset
        if (pvma == null)
            return;
        
        long id = mo.queryLong(
                "select plusasaonoffid "
                + " from plusasaonoff where lcn = '" + MDataString.toSQL(mp.iLCN) + "'"
                + "   and alc = '" + MDataString.toSQL(mp.iALC) + "'"
                + "   and offtime is not null"
                + "   and parentassetid = " + pvma.iAssetId
                + "   and siteid = '" + MDataString.toSQL(pvma.iSiteId) + "'"
                + "   and type = 'N'");
        
        if (id != 0)
            vn.addMC("ISR#N");
    } //end

    /**
     * Flags an installed asset as ISR when it has an open removal record
     * without a parent. Once set, the flag is not cleared here.
     */
    public static void installedISR(MO mo, VFBOMNode vn) throws MException
    {
        VMAsset vma = vn.iVMAsset;
        if (vma == null)
            return;
    	
        // Keeps the flag from being reset when it was already set earlier, for example by the
        // upward buildCache scan.
        if (vma.iISR)
            return; //previously marked as ISR
        
        // Checks the asset is installed at the status time index of the node's configuration
        // context.
        long vi = vn.iVMConfigContext.iStatusVIndex;
        if (!vma.isInstalled(vi))
            return;

        long id = mo.queryLong(
                "select plusasaonoffid "
                + " from plusasaonoff where assetid = " + vma.iAssetId
                + "   and siteid = '" + MDataString.toSQL(vma.iSiteId) + "'"
                + "   and offtime is null"
                + "   and parentassetid is null");

        boolean isr = id != 0;
        // Here isr is always false on entry, so a missing record leaves the flag false.
        vma.iISR = isr;
    } //end

    /**
     * Checks for an active ISR mapping of the asset. Mode U checks the
     * current configuration, other modes the non-current one.
     */
    public static boolean nonEndItemISR(MO mo, VMConfigContext cc, VMAsset vma) throws MException
    {
        // Mode 'U' maps to currentconfig 1; every other mode maps to 0.
        int ri = cc.getMode() == 'U' ? 1 : 0;
    	  
        long id = mo.queryLong(
            "select plusanbdimappingid "
            + " from plusanbdimapping where assetid = " + vma.iAssetId
            + "   and siteid = '" + MDataString.toSQL(vma.iSiteId) + "'"
            + "   and map = 'ISR'"
            + "   and inactivetime is null"
            + "   and currentconfig = "+ri);
        return id != 0;
    } //end
}
