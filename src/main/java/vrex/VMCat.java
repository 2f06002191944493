/*
 * Keeps two lookup maps loaded from the database: serial-range expressions keyed by plusacacatsr
 * id, and lower-cased part-number-range expressions from active, non-superseded TR catalogs, each
 * mapped to the cat ids VMNRP.getCatIds returns. load creates and fills both maps; the static sync
 * methods then add single rows through a VMStatus's iVMCat, so they need load to have run. Entries
 * are only added or replaced, never removed. With the TRPNR option opted out, iPNRMap stays null
 * and PNR loading is skipped.
 */
package vrex;

import java.util.ArrayList;
import java.util.HashMap;

import mlib.MException;
import mlib.MLogic;
import mlib.MO;
import mlib.MResultSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import v8.V8XOptions;

public
class VMCat
 extends MLogic
{
 private   static final Logger v8Logger = LogManager.getLogger(VMCat.class);


 /**
  * A repeated id replaces the stored expression.
  */
 public   HashMap<Long,String>            iSNRMap;
 /**
  * Keys are lower-cased PNR expressions; values are the cat ids found for them.
  */
 public   HashMap<String,ArrayList<Long>> iPNRMap;


 // :TODO: partial updates


 public
 VMCat(MO aMO)
 {
  super(aMO);
 } // VMCat()


////////////////
// Init Logic //
////////////////


 public
 void load() throws MException
 {
  load_SNRMap();
  load_PNRMap();
 } // load


 private
 void load_SNRMap() throws MException
 {
  v8Logger.info("Loading Serial-Number-Range Map");
  iSNRMap = new HashMap<Long,String>();
  MResultSet rs = mo().select("select plusacacatsrid, srexpression "+" from plusacacatsr");
  while (rs.next()) {
   addSNR(rs.getLong(1),rs.getString(2));
  } //while
  rs.close();
 } // load_SNRMap


 private
 void load_PNRMap() throws MException
 {
  // With TRPNR opted out, iPNRMap is never created, so readers must allow null.
  if (V8XOptions.isOptOut(mo(),"TRPNR")) {
   return;
  } // if
  v8Logger.info("[VMCat][Load] Loading Part-Number-Range Map");
  iPNRMap = new HashMap<String,ArrayList<Long>>();
  // Only TRs with supersededby null or 0 and a status whose synonym maps to ACTIVE contribute;
  // distinct drops repeats, and addPNR drops case-only repeats.
  MResultSet rs = mo().select(
   "select distinct trcat.pnrexpression "+
   " from plusatr tr, plusatrcat trcat"+
   " where (tr.supersededby is null or"+
   "        tr.supersededby = 0)"+
   "   and tr.status in"+
   "        (select sd.value"+
   "           from synonymdomain sd"+
   "          where sd.domainid = 'PLUSATRSTATUS'"+
   "            and sd.maxvalue = 'ACTIVE')"+
   "   and trcat.trid = tr.plusatrid"
  );
  while (rs.next()) {
   addPNR(rs.getString(1));
  } // while
  rs.close();
 } // load_PNRMap


////////////////////
// Synce SNRs/PNR //
////////////////////


 private
 void loadCatSNR(long aCatSRId) throws MException
 {
  // If no row has this id, the map is left unchanged and any old expression stays.
  MResultSet rs = mo().select("select srexpression "+" from plusacacatsr where plusacacatsrid = "+aCatSRId);
  while (rs.next()) {
   addSNR(aCatSRId,rs.getString(1));
  } //while
  rs.close();
 } // loadCatSNR


 private
 void addSNR(long aCatSRId,String aSRExp) throws MException
 {
  iSNRMap.put(aCatSRId,aSRExp);
 } // addSNR


 private
 void loadTRPNR(long aTRCatId) throws MException
 {
  // Same opt-out check as load_PNRMap, which also keeps addPNR from writing into a null map.
  if (V8XOptions.isOptOut(mo(),"TRPNR")) {
   return;
  } // if
  MResultSet rs = mo().select("select pnrexpression "+" from plusatrcat where plusatrcatid = "+aTRCatId);
  while (rs.next()) {
   addPNR(rs.getString(1));
  } // while
  rs.close();
 } // loadTRPNR


 private
 void addPNR(String aPNRExp) throws MException
 {
  if (aPNRExp == null) { return; }
  String s = aPNRExp.toLowerCase();               // lower-case for quick comparisons
  // An expression already present keeps its cat ids; they are not recomputed.
  if (iPNRMap.containsKey(s)) { return; }
  iPNRMap.put(s,VMNRP.getCatIds(mo(),s));
 } // addPNR


/////////////////////////
// SNR/PNR MC Override //
/////////////////////////


 public static
 void sync_CatSNR(MO mo,VMStatus vmStatus,long aCatId) throws MException
 {
  // addSNR writes into iSNRMap, so load() must have run on that VMCat.
  vmStatus.iVMCat.loadCatSNR(aCatId);
 } // sync_CatSNR


 public static
 void sync_TRPNR(MO mo,VMStatus vmStatus,long aCatId) throws MException
 {
  vmStatus.iVMCat.loadTRPNR(aCatId);
 } // sync_TRPNR


 public static
 void deletes(MO mo,VMStatus vmStatus) throws MException
 {
  vmStatus.iVMCat.deletes();
 } // deletes


 private
 void deletes()
 {
  // nothing to remove
 } // deletes


} // VMCat
