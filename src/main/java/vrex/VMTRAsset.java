/*
 * Builds a map from trid to a VMTRAsset that holds the translated status of each plusatrasset row
 * for one asset at one site.
 */
package vrex;

import java.io.Serializable;
import java.util.HashMap;

import mlib.MDataString;
import mlib.MException;
import mlib.MO;
import mlib.MResultSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VMTRAsset implements Serializable
{
    private static final Logger v8Logger = LogManager.getLogger(VMTRAsset.class);
    //----------------------------------------------------
    private static final long serialVersionUID = 1L;
    //----------------------------------------------------
    // STI
    
    // PLUSATRASSETSTATUS synonym domain
    public String iStatus;
    
    //----------------------------------------------------
    //----------------------------------------------------
    //----------------------------------------------------
    //----------------------------------------------------
    //----------------------------------------------------
    //----------------------------------------------------
    public static HashMap<Long,VMTRAsset> buildCache(MO mo, VMCache vmc, VMAsset vma) throws MException
    {
        HashMap<Long,VMTRAsset> trAssetMap = null;
        // The subquery turns the stored status into its synonym maxvalue; the asset and site come
        // from vma, and the site id goes through MDataString.toSQL.
        MResultSet rs = mo.select
            ("select trid, " 
            + "(select maxvalue from synonymdomain sd where sd.domainid='PLUSATRASSETSTATUS' and sd.value=plusatrasset.status) " 
            + " from plusatrasset where assetid = " + vma.iAssetId
            + "   and siteid = '" + MDataString.toSQL(vma.iSiteId) + "'");
        try
        {
            while (rs.next())
            {
                long trid = rs.getLong(1);
                String status = rs.getString(2);
                VMTRAsset trAsset = new VMTRAsset();
                trAsset.iStatus = status;
                // The map is created on the first row, so an asset with no rows yields null rather
                // than an empty map, and callers must handle null.
                if (trAssetMap == null) trAssetMap = new HashMap<Long,VMTRAsset>();
                // A repeated trid replaces the earlier entry.
                trAssetMap.put(trid, trAsset);
            }
        }
        finally
        {
            rs.close();
        }
        return trAssetMap;
    }
    //----------------------------------------------------
}
