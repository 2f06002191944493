/*
 * Finds catalog and serial-number pairs that more than one unmoved asset shares, and flags BOM
 * nodes whose asset matches one of them. Running the thread fills the key list once through
 * checkOnStart, and sync rebuilds it later. validate takes the instance stored in the session
 * under "VMSSR" and checks a node's key against that list. The queries and mkKey build keys in the
 * same "catalogId:serial" form, so a change to that format must be made in all three places.
 */
package vrex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mlib.MException;
import mlib.MO;
import mlib.MResultSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VMSSR extends Thread
{
    private static final Logger v8Logger = LogManager.getLogger(VMSSR.class);
    /**
     * Held for the object's lifetime, and both queries run on it.
     */
    private MO iMO;
    
    /**
     * A synchronized list that validate reads while the thread or sync may be filling or replacing
     * it.
     */
    private List<String> iKeyList;
    //--------------------------------------------------------------------------
    public VMSSR(MO mo)
    {
        iMO = mo;
        iKeyList = Collections.synchronizedList(new ArrayList<String>());
    }
    //--------------------------------------------------------------------------
    @Override
    public void run()
    {
        try
        {
            // Errors are logged and the thread ends, which leaves iKeyList as it stood, possibly
            // empty or partly filled.
            checkOnStart();
        }
        catch (Exception e)
        {
            v8Logger.error("Error during VMOWO.run", e);
        }
        };
    //--------------------------------------------------------------------------
    // Collects "catalogId:serial" keys of assets whose serial number occurs more than once
    private void checkOnStart() throws MException
    {
        iKeyList = Collections.synchronizedList(new ArrayList<String>());
        // The grouping includes itemsetid but the key does not, so the same catalog and serial in
        // two item sets adds the same key twice; contains still matches either way.
        MResultSet rs = iMO.select
            ("select serialnum, plusacatid, itemsetid, count(*)  "
            + " from asset where serialnum is not null and plusacatid is not null and moved=0  "
            + " group by serialnum, plusacatid, itemsetid  "
            + " having count(*) > 1" );
        try
        {
            while (rs.next())
            {
                String serialnum = rs.getString(1);
                long catID = rs.getLong(2);
                String key = catID + ":" + serialnum;
                iKeyList.add(key);
            }
        }
        finally
        {
            // Closed even when reading a row throws, so the result set is not left open.
            rs.close();
        }
    }
    //--------------------------------------------------------------------------
    private void checkOnSync(MO mo) throws MException
    {
        // The mo parameter is not used; the query runs on the MO passed to the constructor. The
        // new list replaces the old one only once it is complete.
        List<String> keyList = Collections.synchronizedList(new ArrayList<String>());
        MResultSet rs = iMO.select
            ("select serialnum, plusacatid, itemsetid, count(*)  "
            + " from asset where serialnum is not null and plusacatid is not null and moved=0  "
            + " group by serialnum, plusacatid, itemsetid  "
            + " having count(*) > 1" );
        try
        {
            while (rs.next())
            {
                String serialnum = rs.getString(1);
                long catID = rs.getLong(2);
                String key = catID + ":" + serialnum;
                keyList.add(key);
            }
        }
        finally
        {
            rs.close();
        }
        iKeyList = keyList;
    }
    //--------------------------------------------------------------------------
    private static String mkKey(Long catID, String serial)
    {
        // For example, catID 42 and serial "A7" give "42:A7", the same form the queries produce; a
        // null catID or serial appears as the text null.
        return catID + ":" + serial;
    }
    //--------------------------------------------------------------------------
    public static void validate(MO mo, VMStatus vms, VFBOMNode vn) throws MException
    {
        // Relies on an instance having been stored in the session under this name.
        VMSSR vmssr = (VMSSR) mo.getSessionObject("VMSSR");
        VMAsset vma = vn.iVMAsset;
        // Nodes that have no asset are not checked.
        if (vma == null) return;
        String key = mkKey(vma.iCatId, vma.iSerial);
        vmssr.vs1(mo, vms, vn, key);
    }
    //--------------------------------------------------------------------------
    private void vs1(MO mo, VMStatus vms, VFBOMNode vn, String key) throws MException
    {
        if (iKeyList.contains(key))
        {
            // The message is prefixed with SSR#N: and carries the narrative text found under
            // bdiSSRmessage.
            vn.addMC("SSR#N:" + vms.iVMBDIMsgs.getNarrative("bdiSSRmessage"));
        }
    }
    //--------------------------------------------------------------------------
    public static void sync(MO mo, VMStatus vms, long id) throws MException
    {
        VMSSR vmssr = (VMSSR) mo.getSessionObject("VMSSR");
        // Rebuilds the whole list; the id argument plays no part.
        vmssr.checkOnSync(mo);
    }
    //--------------------------------------------------------------------------
    public static void deletes(MO mo, VMStatus vms)
    {
    }
    //--------------------------------------------------------------------------
    private void deletes()
    {
    }
    //--------------------------------------------------------------------------
}
