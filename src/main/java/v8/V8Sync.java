/*
 * Finds changed rows in the tables listed in the xdb-sync.xml directives and feeds the affected
 * ids to the in-memory status routines. The constructor builds the sync ranges and an M21 helper,
 * then reads the directives: sync groups contain tables, and each usable table gets a rowstamp
 * index, its latest rowstamp per range and optional lookup queries. runSync walks every range;
 * scanEntity collects ids from rows past the remembered rowstamp into a per-group set, and
 * applySync hands each set to the matching routine while counting calls in iXC.
 */
package v8;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import mlib.M21;
import mlib.MDataString;
import mlib.MException;
import mlib.MFileDirectives;
import mlib.MFileSpec;
import mlib.MO;
import mlib.MResultSet;
import mlib.XDBColumn;
import mlib.XMLReader;
import mlib.XO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import vrex.VMCache;
import vrex.VMCat;
import vrex.VMDeferralMap;
import vrex.VMFLB;
import vrex.VMFlagMap;
import vrex.VMFormulaMap;
import vrex.VMMCat;
import vrex.VMMEventMap;
import vrex.VMOWJ;
import vrex.VMOWO;
import vrex.VMOWT;
import vrex.VMStatus;
import vrex.VMTRCat;
import vrex.VMTicketMap;

import vxmt.VXMT;

public class V8Sync {

  private static final Logger v8Logger = LogManager.getLogger(V8Sync.class);

  private MO iMO;
  private M21 iM21;
  private XO iXO;
  /**
   * Time windows scanned one after another; each keeps its own latest rowstamp per entity.
   */
  private ArrayList<V8SyncRange> iV8SyncRanges;
  private ArrayList<String> iSyncList;
  /**
   * Per sync group, the ids found changed in the current range; sync replaces each with an empty
   * set before scanning.
   */
  private HashMap<String,HashSet<Long>> iSyncMap;
  /**
   * Per sync group, the raw entity strings from the directives in file order, kept only when
   * parseEntity accepts them.
   */
  private HashMap<String,ArrayList<String>> iSyncEntityList;
  /**
   * Per raw entity string, queries that turn a changed row's key values into the ids to sync.
   */
  private HashMap<String,ArrayList<String>> iLookupMap;
  /**
   * Call counters per group, in the slots used by applySync; xsync reports only slots 4 to 9.
   */
  private int[] iXC;
  /**
   * True once any scan in the current runSync found ids; passed on to VMCache.sync.
   */
  private boolean iUpdates;

  public V8Sync(MO mo) throws MException {
    iMO = mo;
    if (!mo.hasDBConnection())
      throw new MException("[V8Sync] Exception: no database connection");
    iV8SyncRanges = V8SyncRange.getSyncRanges(mo);
    V8SyncRange.print(iV8SyncRanges);
    // In MT mode M21 is built on the source connection, so the connection is switched there and
    // back around it.
    boolean mt = VXMT.MTMode();
    if (mt) VXMT.setXDBConnection(mo,"Maximo"); // Switch to SRC DB
    iM21 = new M21(mo);
    if (mt) VXMT.setXDBConnection(mo,"V8");  // Switch back to V8 DB
    loadDirectives();
  }

  private void loadDirectives() throws MException {
    String fs = MFileSpec.spec(iMO, "xdb-sync.xml");
    String data = MFileDirectives.contents(iMO,fs,true);
    data = data.trim();
    iXO = XMLReader.parse(iMO,data);
    iSyncList = new ArrayList<String>();
    iSyncMap = new HashMap<String,HashSet<Long>>();
    iSyncEntityList = new HashMap<String,ArrayList<String>>();
    iLookupMap = new HashMap<String, ArrayList<String>>();
    // One value derived from the ranges, passed to addRowStampIndex for every table.
    int seqChars = V8SyncRange.seqChars(iMO,iV8SyncRanges);
    // Each top-level element is a sync group named by its Name argument; its children are the
    // tables.
    for (XO sync : iXO) {
      String syncName = sync.getArg("Name");
      iSyncList.add(syncName);
      for (XO table : sync) {
        String en = table.getArg("Name");
        String[] enx = parseEntity(en);
        if (enx == null) 
          continue; // Skip
        // The index is committed straight away, before the table's latest rowstamps are read.
        iM21.addRowStampIndex(enx[1], seqChars); // index point to RowStamp
        iMO.commit();
        // Rowstamps are keyed by the raw entity string, so one table listed twice with different
        // key columns keeps separate positions.
        loadRowStampMap(en,enx[1]);
        ArrayList<String> list = iSyncEntityList.get(syncName);
        if (list == null) {
          list = new ArrayList<String>();
          iSyncEntityList.put(syncName, list);
        }
        list.add(en);
        loadLookups(table);
      }
    }
  }

  private String[] parseEntity(String entityRaw) throws MException {
    // Entity text is a table name, optionally followed by ':' and dash-separated key columns, with
    // anything after '|' dropped; "t1:a-b|x" yields {"a-b","t1"}, while "t1" alone uses the
    // table's identity column.
    int barIndex = entityRaw.indexOf("|");
    String entityTrimmed = barIndex == -1 ? entityRaw : entityRaw.substring(0,barIndex).trim();
    int colonIndex = entityTrimmed.indexOf(":");
    String tableName = colonIndex == -1 ? entityTrimmed : entityTrimmed.substring(0,colonIndex).trim();
    XDBColumn xdbc = null;
    try {
      xdbc = iMO.getIdentity(tableName);
    } catch (MException e) {
      // Ignore
    }
    // A table without an identity column, or whose lookup threw, gives null and the callers skip
    // it.
    if (xdbc == null) {
      return null; // Ignore this entity
    }
    String idName = (colonIndex == -1 ? xdbc.iName : entityTrimmed.substring(colonIndex + 1).trim());
    return new String[]{idName,tableName};
  }
  
  private void loadRowStampMap(String en, String tableName) throws MException {
    boolean isSQLServer = iMO.getDBConnection().isSQLServer();
    boolean isDB2 = iMO.getDBConnection().isDB2();
    // For each range, stores the highest rowstamp at or after the start as this entity's latest;
    // the start is quoted except on SQL Server and DB2.
    for (V8SyncRange sr : iV8SyncRanges) {
      String startOfRange = (isSQLServer || isDB2 ? sr.getStartOfRange() : "'" + sr.getStartOfRange() + "'");
      String endOfRange = (sr.hasEndOfRange() ? (isSQLServer || isDB2 ? "convert(timestamp,'" + sr.getEndOfRange() + "')" : "'" + sr.getEndOfRange() + "'") : "");
      Object stmp = null;
      if (isSQLServer) {
        String rowstampColumn = "rowstamp";
        if (tableName.equalsIgnoreCase("plusalfevent")) {
          rowstampColumn = "v8rowstamp";
        }
        // Descending order puts the largest rowstamp first; the value's type differs per database
        // (object, long or string), and scanEntity casts with the same choice.
        stmp = iMO.queryObject("select " + rowstampColumn +
                                " from " + tableName + 
                                " where " + rowstampColumn + " >= " + startOfRange +
                                (sr.hasEndOfRange() ? " and rowstamp <= " + endOfRange : "") +
                                " order by " + rowstampColumn + "  desc");
      } else
      if (isDB2) {
        stmp = iMO.queryLong("select rowstamp"
                                + " from " + tableName 
                                + " where rowstamp >= " + startOfRange 
                                + (sr.hasEndOfRange() ? " and rowstamp <= " + endOfRange : "")
                                + " order by rowstamp desc");
      } else {
        stmp = iMO.queryString("select rowstamp"
                             + " from " + tableName 
                             + " where rowstamp >= " + startOfRange 
                             + (sr.hasEndOfRange() ? " and rowstamp <= " + endOfRange : "")
                             + " order by rowstamp desc");
      }
      sr.setLatest(en, stmp);
    }
  }

  private void loadLookups(XO table) throws MException {
    int i = 0;
    String en = table.getArg("Name");
    boolean mt = VXMT.MTMode();
    // Reads "lookup", then "lookup1", "lookup2" and on; "lookup" may be absent, but the first
    // missing numbered key ends the scan, so with lookup1 and lookup3 only lookup1 is read.
    while (true) {
      String lkupid = "lookup" + (i == 0 ? "" : i);
      i++;

      String lookup = table.getArg(lkupid);
      if (lookup == null && i > 1)
        break;
      if (lookup == null) 
        continue;

      ArrayList<String> list = iLookupMap.get(en);
      if (list == null) {
        list = new ArrayList<String>();
        iLookupMap.put(en, list);
      }
      // Outside MT mode the tenant join is removed, but only where the text reads exactly " and
      // v2.TenantId = v1.TenantId".
      if (!mt && lookup.contains("v2.TenantId = v1.TenantId"))
          lookup = lookup.replace(" and v2.TenantId = v1.TenantId","");
      list.add(lookup);
    }
  }

  public String runSync(VMStatus vms, long vi) {
    // Counters and the updates flag restart on each call; a range that throws is logged and the
    // remaining ranges still run.
    iXC = new int[16];
    iUpdates = false; 
    for (V8SyncRange sr : iV8SyncRanges) {
      try {
        sync(vms,sr,vi);
      } catch (Exception e) {
        v8Logger.error("Error during sync",e);
      }
    }
    return xsync();
  }

  private String sync(VMStatus vms,V8SyncRange sr,long vi) throws MException {
    // Initialize maps
    for (String syncName : iSyncList) {
      // Fresh sets per range, so ids found in one range are applied together with that range
      // alone.
      iSyncMap.put(syncName, new HashSet<Long>());
    }

    // Scan Maximo entities
    try {
      for (String syncName : iSyncList) {
        for (String en : iSyncEntityList.get(syncName)) {
          scanEntity(sr,syncName,en);
        }
      }
    } finally {
      // Apply the sync, also after a failed scan: the rowstamps of the rows already scanned have
      // advanced, so their ids must not be dropped.
      for (String syncName : iSyncList) {
        applySync(vms,syncName,vi);
      }
    }

    return xsync();
  }

  private String xsync() {
    // Reports the Models, AppleRules, Paths, Events, TechPubs and Assets counters, for example
    // "2|0|1|0|4|7".
    return iXC[4] + "|" + iXC[5] + "|" + iXC[6] + "|" + iXC[7] + "|" + iXC[8] + "|" + iXC[9];
  }

  private void scanEntity(V8SyncRange sr, String syncName, String en) throws MException {
    String[] enx = parseEntity(en);
    // The key part "a-b" selects "a, b" and fills two ids; the rowstamp follows them, at column
    // ids.length + 1.
    String columnList = enx[0].replace("-",", ");
    String[] cols = enx[0].split("-");
    String[] ids = new String[cols.length];
    
    HashSet<Long> syncSet = iSyncMap.get(syncName);
    String sql = "select " + columnList + ", RowStamp" +
                 " from " + enx[1];
    MResultSet rs1 = null;
    if (iMO.getDBConnection().isSQLServer()) {
      String rowStampColumn = "rowstamp";
      // Compared with the table name, as in loadRowStampMap, so a name carrying ":" or "|" still
      // switches to v8rowstamp.
      if (enx[1].equalsIgnoreCase("plusalfevent")) {
        sql = "select " + columnList + ", v8rowstamp" + " from " + enx[1];
        rowStampColumn = "v8rowstamp";
      }
      Object startStmp = sr.getLatest(en);
      // The end of range as loadRowStampMap reads it.
      String endOfRange = (sr.hasEndOfRange() ? "rowstamp <= convert(timestamp,'" + sr.getEndOfRange() + "')" : "");
      // A String start value means it was not captured as a native timestamp, so the whole table
      // is read, up to the end of range.
      if (startStmp == null || startStmp instanceof String) {
        rs1 = iMO.select((sql + (sr.hasEndOfRange() ? " where " + endOfRange : "")).toLowerCase());
      } else {
        Object[] params = {startStmp};
        sql += " where " + rowStampColumn + " > ?" + (sr.hasEndOfRange() ? " and " + endOfRange : "") + " order by " + rowStampColumn;
        rs1 = iMO.select(sql.toLowerCase(),params);
      } 
    }
    else if (iMO.getDBConnection().isDB2()) {
      // On DB2 the latest is a Long; when it is null no where clause is added, so every row is
      // read and the end of range is not applied.
      Long startStmp = (Long) sr.getLatest(en);
      if (startStmp != null) {
        sql += " where rowstamp > " + startStmp;
        if (sr.hasEndOfRange()) 
          sql += " and rowstamp <= convert(timestamp,'" + sr.getEndOfRange() + "')";
        sql += " order by rowstamp";
      }
      rs1 = iMO.select(sql);
    } 
    else {
      // Same as DB2, with the latest held as a string and compared as a quoted literal.
      String startStmp = (String) sr.getLatest(en);
      if (startStmp != null) {
        sql += " where rowstamp > '" + startStmp + "'";
        if (sr.hasEndOfRange()) 
          sql += " and rowstamp <= '" + sr.getEndOfRange() + "'";
        sql += " order by rowstamp";
      } 
      rs1 = iMO.select(sql); // Force search to start after (not at) synced point.  If no max id then do all rows.           
    }
    try {
      while (rs1.next()) {
        // A row with any null key column is skipped and does not move the rowstamp.
        boolean vk = true;
        for (int i = 0; i < ids.length; i++) {
          String vks = rs1.getString(i + 1);
          if (vks == null) {
            vk = false;
            break;
          }
          ids[i] = vks;
        }
        if (vk) {
          Object stmp = null;
          // Read with the type loadRowStampMap stores for this database, so the next scan's cast
          // of getLatest holds.
          if (iMO.getDBConnection().isSQLServer()) {
            stmp = rs1.getObject(ids.length + 1);
          }
          else if (iMO.getDBConnection().isDB2()) {
            stmp = rs1.getLong(ids.length + 1);
          } else {
            stmp = rs1.getString(ids.length + 1);
          }
        
          v8Logger.debug("[V8Sync][ScanEntity] " + en + " change detected, rowstamp=" + stmp);
          // With a start value the rows come in ascending rowstamp order, so after the loop the
          // latest is the largest rowstamp read.
          sr.setLatest(en,stmp);
          ArrayList<String> lookupList = iLookupMap.get(en);
          // Without lookups the first key column is the id itself and must parse as a long, or
          // NumberFormatException ends the scan.
          if (lookupList == null) {
            syncSet.add(Long.parseLong(ids[0]));
            continue;
          }
          for (String lookup : lookupList) {
            for (int i = 0; i < ids.length; i++) {
              // Replaces $$1, $$2 and so on with the key values, quotes doubled as in the quoted
              // literals they fill; $$1 also matches the start of $$10 and above.
              lookup = lookup.replace("$$" + (i + 1), MDataString.toSQL(ids[i]));
            }
            MResultSet rs2 = iMO.select(lookup);
            try {
              while (rs2.next()) {
                long id2 = rs2.getLong(1);
                // Ids of zero are left out of the set.
                if (id2 == 0L) 
                  continue;
                syncSet.add(id2);
              }
            } finally {
              rs2.close();
            }
          }
        }
      }
    } finally {
      rs1.close();
    }
    // Builds up across entities and ranges of one runSync, so the Assets group also sees ids found
    // earlier.
    iUpdates = iUpdates || !syncSet.isEmpty();
  }

  private void applySync(VMStatus vms,String syncName, long vi) throws MException {
    try {
      HashSet<Long> syncSet = iSyncMap.get(syncName);
      // An empty set means nothing changed in this group for the range; the finally still calls
      // setLastSynced.
      if (syncSet.size() == 0)
        return;
      // Flags and Formulas reload their whole map once, however many ids changed.
      if (syncName.equalsIgnoreCase("Flags")) {
        VMFlagMap.reload(iMO, vms);
        iXC[0]++;
      } else if (syncName.equalsIgnoreCase("Formulas")) {
        VMFormulaMap.reload(iMO, vms);
        iXC[1]++;
      } else {
        for (long id : syncSet) {
          if (syncName.equalsIgnoreCase("Catalog")) {
            VMCat.sync_CatSNR(iMO, vms, id);
            iXC[2]++;
          } else if (syncName.equalsIgnoreCase("TRPNRs")) {
            VMCat.sync_TRPNR(iMO, vms, id);
            iXC[3]++;
          } else if (syncName.equalsIgnoreCase("Models")) {
            VMMCat.sync_Model(iMO, vms, id);
            iXC[4]++;
          } else if (syncName.equalsIgnoreCase("AppleRules")) {
            VMMCat.sync_AppleRules(iMO, vms, id);
            iXC[5]++;
          } else if (syncName.equalsIgnoreCase("Paths")) {
            // Takes no id, yet runs and counts once per changed id.
            VMMCat.sync_Paths(iMO, vms);
            iXC[6]++;
          } else if (syncName.equalsIgnoreCase("Events")) {
            VMMEventMap.sync(iMO, vms, id);
            iXC[7]++;
          } else if (syncName.equalsIgnoreCase("TechPubs")) {
            VMTRCat.sync(iMO, vms, id, vi);
            iXC[8]++;
          } else if (syncName.equalsIgnoreCase("Assets")) {
            // Assets also receives whether any scan so far in this runSync found ids.
            VMCache.sync(iMO, vms, id, vi, iUpdates);
            iXC[9]++;
          } else if (syncName.equalsIgnoreCase("Deferrals")) {
            VMDeferralMap.sync(iMO,vms,id,vi);
            iXC[10]++;
          } else if (syncName.equalsIgnoreCase("Tickets")) {
            VMTicketMap.sync(iMO,vms,id);
            iXC[11]++;
          } else if (syncName.equalsIgnoreCase("OrphanWOs")) {
            // OrphanWOs drives two routines per id, counted in slots 12 and 13.
            VMOWO.sync(iMO,vms,id);
            iXC[12]++;
            VMOWT.sync(iMO,vms,id);
            iXC[13]++;
          } else if (syncName.equalsIgnoreCase("RevisedJPWOs")) {
            VMOWJ.sync(iMO,vms,id);
            iXC[14]++;
          } else if (syncName.equalsIgnoreCase("FLB")) {
            VMFLB.sync(iMO,vms,id);
            iXC[15]++;
          }
        }
      }
    } finally {
      // Runs after every group, including empty ones and when a routine throws.
      vms.setLastSynced();
    }
  }
}
