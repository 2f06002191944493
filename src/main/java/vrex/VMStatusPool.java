/*
 * Keeps a bounded pool of VMStatus objects whose wait time and sizes come from the
 * V8-Cache-Pool-Control argument, and brings stale ones up to date. The constructor parses that
 * setting before it creates the pool. acquire and release hand single objects out and take them
 * back. sync takes every object it can get without creating new ones, syncs those that are stale
 * and then returns them all.
 */
package vrex;

import java.util.ArrayList;

import mlib.MDate;
import mlib.MException;
import mlib.MInteger;
import mlib.MLogic;
import mlib.MO;
import mlib.MObjectPool;
import mlib.MObjectPoolInterface;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VMStatusPool extends MLogic
{
    private static final Logger v8Logger = LogManager.getLogger(VMStatusPool.class);
    //----------------------------------------------------
    // STI
    private int iWaitForReleaseMillisecs;
    private MObjectPool iPool;
    //----------------------------------------------------
    public VMStatusPool(MO mo) throws MException
    {
        super(mo);
        // The default 400/1/8 means a wait of 400 ms, a start size of 1 object and at most 8
        // objects.
        String cpc = mo.getArg("V8-Cache-Pool-Control", "400/1/8");
        int[] cpcvs = cachePoolControl(cpc);
        iWaitForReleaseMillisecs = cpcvs[0];
        String[] args = new String[0];
        iPool = new MObjectPool(mo(), "vrex.VMStatus", args, cpcvs[1], cpcvs[2]);
    }
    //-----------------------------------------------
    private int[] cachePoolControl(String cpc) throws MException
    {
        // Expects exactly three slash-separated integers, such as "1000/2/10". Each one is
        // range-checked, so the wait is 100 to 60000 ms and both sizes are 1 to 100; no check
        // compares the start size with the max size.
        String[] ss = cpc.split("/");
        if (ss.length != 3) throw new MException("[VMStatusPool][CachePoolControl] Error: can't parse '" + cpc + "'");
        int wait = MInteger.value(ss[0]);
        if (wait < 100) throw new MException("[VMStatusPool][CachePoolControl] Error: parsing '" + cpc + "' - minimum Wait is 100 ms");
        if (wait > 60000) throw new MException("[VMStatusPool][CachePoolControl] Error: parsing '" + cpc + "' - maximum Wait is 60000 ms");
        int startSize = MInteger.value(ss[1]);
        if (startSize < 1) throw new MException("[VMStatusPool][CachePoolControl] Error: parsing '" + cpc + "' - minimum StartSize is 1");
        if (startSize > 100) throw new MException("[VMStatusPool][CachePoolControl] Error: parsing '" + cpc + "' - maximum StartSize is 100");
        int maxSize = MInteger.value(ss[2]);
        if (maxSize < 1) throw new MException("[VMStatusPool][CachePoolControl] Error: parsing '" + cpc + "' - minimum MaxSize is 1");
        if (maxSize > 100) throw new MException("[VMStatusPool][CachePoolControl] Error: parsing '" + cpc + "' - maximum MaxSize is 100");
        return new int[] { wait, startSize, maxSize };
    }
    //----------------------------------------------------
    public VMStatus acquire() throws MException
    {
        // The true flag makes the pool wait, up to iWaitForReleaseMillisecs.
        return (VMStatus) iPool.acquire(true, iWaitForReleaseMillisecs);
    }
    //----------------------------------------------------
    public void sync(long msSinceLastSync) throws MException
    {
        ArrayList<MObjectPoolInterface> poolObjectsToRelease = new ArrayList<MObjectPoolInterface>();
        
        try
        {
            while (true)
            {
                // Each object is held, not released, until the finally block, and the loop ends
                // only when this returns null.
                VMStatus vms = (VMStatus)iPool.acquireNoCreate();

                if (vms == null)
                {
                    break;
                }

                // Recorded before syncing, so the object is still released if its sync throws.
                poolObjectsToRelease.add(vms);

                // An object is stale when it was last synced before now minus the interval. For
                // example, with now at 10,000, an interval of 3,000 and lastSynced at 6,000, 6,000
                // < 7,000, so it is synced.
                if (vms.getLastSynced() < (MDate.dateNow(mo()).getTime() - msSinceLastSync))
                {
                    v8Logger.debug("Peforming sync on VMStatus object: " + vms.iId + " : " + vms.iMoccasin);
                    // The time passed to the object's sync has its milliseconds cleared.
                    vms.sync(MDate.clearMillis(MDate.dateNow(mo()))); 
                    v8Logger.debug("Finished sync on VMStatus object: " + vms.iId + " : " + vms.iMoccasin);
                }
            }
        }
        finally
        {
            // Only release when all objects have been acquired
            for (MObjectPoolInterface poolObjectToRelease : poolObjectsToRelease)
            {
                try 
                {
                    iPool.release(poolObjectToRelease);
                }
                catch (Exception e)
                {
                    // A failed release is logged and the loop goes on, so the remaining objects
                    // are still released; an exception from a sync still propagates after this
                    // block.
                    v8Logger.error(e);
                }
            }
        }
    }
    //----------------------------------------------------
    public void release(VMStatus vms) throws MException
    {
        iPool.release(vms);
    }
    //----------------------------------------------------
    public void destroy(VMStatus vms) throws MException
    {
        iPool.destroy(vms);
    }
    //----------------------------------------------------
    public int getTransientSize()
    {
        return iPool.getTransientSize();
    }
    //----------------------------------------------------
    public MObjectPoolInterface acquire(boolean wait, int ms) throws MException
    {
        // Unlike acquire(), this lets the caller choose whether and how long to wait, and it
        // returns the pool object without casting it.
        return iPool.acquire(wait, ms);
    }
    //----------------------------------------------------
}
