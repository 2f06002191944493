package vrex;

import java.util.HashMap;

import mlib.MException;
import mlib.MInteger;
import mlib.MLogic;
import mlib.MO;
import mlib.MObjectPool;

/**
 * 
 * Pool of VMBDIRun objects.
 * 
 */
public class VMBDIRunPool extends MLogic {

  /**
   * amount of time we are prepared to wait for a BDIRun to be released by
   * another thread.
   * 
   */
  private int iWaitForReleaseMillisecs;

  private HashMap<Long, MObjectPool> iBDIRunMap;

  private HashMap<Long, String> iBDIRunRowStamps;

  /**
   * 
   * Standard/mandatory constructor.
   * 
   * @exception MException
   */
  public VMBDIRunPool(MO mo) throws MException {
    super(mo);
    iWaitForReleaseMillisecs = bdiRunPoolControl();
    iBDIRunMap = new HashMap<Long, MObjectPool>();
    iBDIRunRowStamps = new HashMap<Long, String>();
  } // end of constructor

  /**
   * 
   * BDIRunPool wait interval control.
   * 
   * @exception MException
   */

  private int bdiRunPoolControl() throws MException {
    String arg = mo().getArg("V8-VMBDIRun-Pool-Control", "400");
    int wait = MInteger.value(arg);
    // Wait time is limited to 100 through 60000 ms; a non-numeric value is left to MInteger.value.
    if (wait < 100) {
      throw new MException("[VMBDIRunPool][RunPoolControl] Error: parsing '"
          + arg + "' - minimum Wait is 100 ms");
    }
    if (wait > 60000) {
      throw new MException("[VMBDIRunPool][RunPoolControl] Error: parsing '"
          + arg + "' - maximum Wait is 60000 ms");
    }
    return wait;
  } // end of bdiRunPoolControl

  /**
   * 
   * cache bdirunpool, then add an bdirun to it for the current asset
   * 
   * @exception MException
   */
  private MObjectPool map(VMEIAsset vmeia, long vi)
      throws MException {
    // starting with an 'empty' pool
    String[] args = new String[0];
    // A pool of exactly one run per asset, so concurrent callers for the same asset wait for each
    // other.
    MObjectPool pool
        = new MObjectPool(mo(), "vrex.VMBDIRun", args, 1, 1);

    // take the single bdirun from the pool
    VMBDIRun bdir = (VMBDIRun) pool.getPool().get(0);

    bdir.initialize(vmeia, vi);

    // cache if appropriate
    if (mo().getArg("v8-cache-run-pool-enabled", "Y").equalsIgnoreCase("Y")) {
      // With caching off every acquire builds and initializes a new pool, and release finds no
      // pool to return to.
      iBDIRunMap.put(vmeia.iAssetUId, pool);
    }

    return pool;

  } // end of map

  /**
   * 
   * acquire a bdirun for this asset.
   * 
   * @exception MException
   */

  public VMBDIRun acquire(VMEIAsset vmeia, long vi)
      throws MException {
    // add pool if not previously cached
    MObjectPool pool;
    synchronized (iBDIRunMap) {
      pool = iBDIRunMap.get(vmeia.iAssetUId);
      if (pool == null) {
        pool = map(vmeia, vi);
      }
    }
    // Waits at most iWaitForReleaseMillisecs for another thread to release this asset's run.
    VMBDIRun bdir = (VMBDIRun) pool.acquire(true, iWaitForReleaseMillisecs);

    // reload when the rowstamp differs from the one last seen
    String rowstamp = bdir.getBDIRunRowStamp(vmeia);
    if (rowstamp != null) { // null when no rowstamp is supported
      String lastRowstamp = iBDIRunRowStamps.get(vmeia.iAssetUId);
      // The first acquire has no stored rowstamp and so never reloads; a reload happens only on a
      // real change.
      if (lastRowstamp != null && !rowstamp.equals(lastRowstamp)) { // not equal,
                                                               // reload
        bdir.reload(vmeia);
      }
      // current rowstamp, so add into rowstamp map;
      iBDIRunRowStamps.put(vmeia.iAssetUId, rowstamp);
    }

    // cleared out here, just in case something has been set on error.
    bdir.clearClipSeq();

    return bdir;

  } // end of acquire

  /**
   * 
   * release a popped bdirun.
   * 
   * @exception MException
   */
  public void release(VMEIAsset vmeia, VMBDIRun bdir)
      throws MException {
    // remember the rowstamp so acquire can detect changes
    iBDIRunRowStamps.put(vmeia.iAssetUId, bdir.getBDIRunRowStamp(vmeia));

    // Releasing for an uncached asset does nothing beyond recording the rowstamp.
    MObjectPool pool = iBDIRunMap.get(vmeia.iAssetUId);
    if (pool != null) {
      pool.release(bdir);
    }
  } // end of release

} // end of class VMBDIRunPool
