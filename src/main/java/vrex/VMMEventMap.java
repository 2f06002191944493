package vrex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import mlib.MException;
import mlib.MLogic;
import mlib.MO;
import mlib.MProgressLine;
import mlib.MResultSet;
import mlib.MSyncSet;
import mlib.XO;
import mlib.XOLookup;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/****************************************************************************
 * VMMEventMap keeps track of all active MasterPM / CatId relationships.
 * 
 ****************************************************************************/

@SuppressWarnings("javadoc")
public class VMMEventMap extends MLogic
{
  // Global variables
  private static final Logger v8Logger = LogManager.getLogger(VMMEventMap.class);
  /**
   * Maps each catalog ID to the MasterPM events currently active under it. Null until load() runs,
   * so update() and reconcile() need load() to have been called first.
   */
  public HashMap<Long, ArrayList<VMMEvent>> iCatMEventMap;

  public VMMEventMap( MO mo )
  {
    super(mo);
  }

  /**
   * Initial loading of the MasterPM state
   * @throws MException
   */
  public void load() throws MException
  {
    // MasterPM Events By CatId - one map per CatId
    v8Logger.info("Loading Master Event Map");
    // Replaces any earlier map, so calling load() again rebuilds the whole state from the
    // database.
    iCatMEventMap = new HashMap<Long, ArrayList<VMMEvent>>();

    MProgressLine progress = new MProgressLine();

    // Get MasterPM load xml
    XO sc = (XO) mo().getSessionObject("V8SelectXO");
    XO selectXO = XOLookup.lookup(sc, "MasterPM-Select");
    if (selectXO == null) throw new MException("[VMMEventMap] <MasterPM-Select> not specified in v8-select.xml");

    String mpmselect = (String) selectXO.getValue();
    // The select text holds a %%1 placeholder for its column list. Filling it with count(*) reuses
    // the same filter to size the progress line.
    int count = mo().queryInt(mpmselect.replace("%%1", "count(*)"));
    progress.setCount(count);

    // Column order must match the getLong(1), getString(2) and getInt(3) reads below.
    MResultSet rs = mo().select(mpmselect.replace("%%1", "mpm.masterpmid, mpm.masterpmnum, mpm.plusarevisionnum"));
    while (rs.next())
    {
      long MXMasterPMId = rs.getLong(1);
      String MXMasterPMNum = rs.getString(2);
      int rev = rs.getInt(3);
      // Every row from the load query is treated as ACTIVE, so no entries are removed during the
      // initial load.
      updateMap(MXMasterPMId, MXMasterPMNum, rev, "ACTIVE");
      progress.print();
    }
    rs.close();
  }

  /**
   * Load an individual MasterPM and update the map with its current status.
   * 
   * @param MXMasterPMId
   * @throws MException
   */
  private void loadActiveMEvent( long MXMasterPMId ) throws MException
  {
    // Only MasterPMs with a non-null plusaintaction are returned. If none match, the map is left
    // untouched. The status is the domain's maxvalue, so only a maxvalue of exactly ACTIVE keeps
    // or adds entries.
    MResultSet rs = mo().select("select mpm.masterpmnum, mpm.plusarevisionnum, sd.maxvalue " +
        " from masterpm mpm, synonymdomain sd" +
        " where mpm.masterpmid = " + MXMasterPMId +
        "   and mpm.plusaintaction is not null" +
        "   and sd.value = mpm.plusastatus" +
        "   and sd.domainid = 'PLUSAMASTERPMSTAT'");
    while (rs.next())
    {
      String MXMasterPMNum = rs.getString(1);
      int rev = rs.getInt(2);
      String status = rs.getString(3);
      updateMap(MXMasterPMId, MXMasterPMNum, rev, status);
    }
    rs.close();
  }

  /**
   * Records a MasterPM event under all of its catalog IDs and reconciles
   * the updated events afterwards.
   * 
   * @param MXMasterPMId
   * @param MXMasterPMNum
   * @param rev
   * @param status
   * @throws MException
   */
  private void updateMap( long MXMasterPMId, String MXMasterPMNum, int rev, String status )
      throws MException
  {
    // Record this event under all relevant catalog IDs
    VMMEvent event = new VMMEvent();
    event.setMasterPMId(MXMasterPMId);
    event.setMasterPMNum(MXMasterPMNum);
    event.setRev(rev);
    // Collects every event touched across all catalog IDs, so reconcile() checks each one once
    // against the database.
    Set<VMMEvent> events = new HashSet<VMMEvent>(); // list of updated events
    MResultSet rs = mo().select("select catid " +
        " from plusacaxmasterpm" +
        " where masterpmid = " + MXMasterPMId);
    while (rs.next())
      update(event, events, status, rs.getLong(1));
    rs.close();

    // Reconcile events if catids were omitted or removed
    reconcile(events);
  }

  /**
   * This method is complementary to updateMap
   * It actually updates the correct master event
   * (one per MasterPM).
   * 
   * @param event
   * @param events
   * @param status
   * @param catId
   */
  private void update( VMMEvent event, Set<VMMEvent> events, String status, long catId )
  {
    // Get all MPM events for this catalog id
    ArrayList<VMMEvent> catEvents = iCatMEventMap.get(catId);
    if (catEvents == null)
    {
      catEvents = new ArrayList<VMMEvent>();
      iCatMEventMap.put(catId, catEvents);
    }

    // Update the map to reflect new MasterPMs AND remove
    // old/cancelled/superseded rules
    Iterator<VMMEvent> itr = catEvents.iterator();
    while (itr.hasNext())
    {
      VMMEvent existing = itr.next();

      // if rev matches perfectly and not closed, do nothing
      if (status.equals("ACTIVE") && event.equals(existing))
      {
        // The existing instance is kept and the new event object is dropped, so catalog sets stay
        // attached to one object per MasterPM revision.
        rec(events, existing, catId);
        return;
      }

      // if rev matches perfectly but it is closed, delete
      if (!status.equals("ACTIVE") && event.equals(existing))
      {
        v8Logger.info("[VMMEventMap][Update] Removing CatId " + catId +
            " -> MasterPM " + existing.getMasterPMNum() +
            " Rev " + existing.getRev() + " -- " + status);
        rec(events, existing, catId);
        itr.remove();
        return;
      }

      // if rev supersedes one that already exists, remove the old one
      if (status.equals("ACTIVE") && event.supersedes(existing))
      {
        v8Logger.info("[VMMEventMap][Update] Removing CatId " + catId +
            " -> MasterPM " + existing.getMasterPMNum() +
            " Rev " + existing.getRev() + " -- superseded");
        rec(events, existing, catId);
        itr.remove();
        continue;
      }

      // if a newer rev already exists, the older one is not added
      if (status.equals("ACTIVE") && existing.supersedes(event))
        return;
    }

    // Add new MasterPM if status is not closed
    if (status.equals("ACTIVE"))
    {
      rec(events, event, catId);
      catEvents.add(event);
    }
  }

  /**
   * This method is complementary to updateMap
   * 
   * @param events
   * @param e
   * @param catId
   */
  private void rec( Set<VMMEvent> events, VMMEvent e, long catId )
  {
    events.add(e);
    // The catalog set is created lazily, so iCatIdSet is null on events that were never recorded.
    if (e.iCatIdSet == null) e.iCatIdSet = new HashSet<Long>();
    e.iCatIdSet.add(catId);
  }

  private void reconcile( Set<VMMEvent> events ) throws MException
  {
    // For each updated event, we have to sync it with the
    // source of truth by fetching the list of catalog IDs
    // that it should actually be in.
    for (VMMEvent event : events)
    {
      MSyncSet sync = new MSyncSet();
      // Seeds the sync set with the catalog IDs recorded in memory. Any that the query below does
      // not approve come back as deletes.
      sync.add(event.iCatIdSet);

      MResultSet rs = mo().select("select catid " +
          " from plusacaxmasterpm" +
          " where masterpmid = " + event.getMasterPMId());
      while (rs.next())
        sync.approve(rs.getLong(1));
      rs.close();

      // All deletes means this plan was removed from that catalog
      // and should be removed from the map as well
      HashMap<String, Object> deletes = sync.getDeletes();
      for (String key : deletes.keySet())
      {
        // Delete keys are strings, so they are parsed back to the Long map key. A key that is not
        // numeric throws NumberFormatException.
        Long catId = Long.parseLong(key);
        ArrayList<VMMEvent> catEvents = iCatMEventMap.get(catId);
        if (catEvents == null) continue;
        v8Logger.info("[VMMEventMap][Reconcile] Removing CatId " + catId +
            " -> MasterPM " + event.getMasterPMNum() +
            " Rev " + event.getRev());
        event.iCatIdSet.remove(catId);
        // Relies on VMMEvent.equals to find the entry in the list.
        catEvents.remove(event);
      }
    }
  }

  public static void sync( MO mo, VMStatus vms, long id ) throws MException
  {
    // Refreshes one MasterPM by id. The mo argument is not used; the instance's own mo() is.
    vms.iVMMEventMap.loadActiveMEvent(id);
  }

  public static void deletes( MO mo, VMStatus vms )
  {
  }

  private void deletes()
  {
  }
}
