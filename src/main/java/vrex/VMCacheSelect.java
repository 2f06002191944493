package vrex;

import mlib.MException;
import mlib.MLogic;
import mlib.MO;
import mlib.XO;
import mlib.XOLookup;

import vxmt.VXMT;

/**
 * Builds the SQL used by the cache views from v8-select.xml, once per session, and adapts it for
 * counts, tenancy and per-view filters.
 */
public
class VMCacheSelect
     extends MLogic
{
 private  String  iEndItemSelect;
 private  String  iNonEndItemSelect;
 private  String  iCacheSelect;
 private  String  iServiceMonitorSelect;


 /**
  * One instance per session, stored under "VMCacheSelect"; the first call reads the config and
  * later calls reuse it.
  */
 public static
 VMCacheSelect get(MO mo) throws MException
 {
  VMCacheSelect vmcs = (VMCacheSelect)mo.getSessionObject("VMCacheSelect");
  if (vmcs == null) {
   vmcs = new VMCacheSelect(mo);
   mo.setSessionObject("VMCacheSelect",vmcs);
  } // if
  return vmcs;
 } // get()


 public
 VMCacheSelect(MO aMO) throws MException
 {
  super(aMO);
  init();
 } // VMCacheSelect()


////////////////
// Util Logic //
////////////////


 private
 void init() throws MException
 {
  // If the connection is not SQL Server, Oracle or DB2, xo stays null and the "not specified"
  // exception is thrown even when the config holds entries.
  XO sc = (XO)mo().getSessionObject("V8SelectXO");
   // :TODO: clean up, add txt files
  XO xo;

  xo = null;
  if (mo().getDBConnection().isSQLServer()) { 
   xo = XOLookup.lookup(sc,"End-Item-Select-SQLServer");
  }
  else if (mo().getDBConnection().isOracle()) { 
   xo = XOLookup.lookup(sc,"End-Item-Select-Oracle");
  }
  else if (mo().getDBConnection().isDB2()) {
   xo = XOLookup.lookup(sc,"End-Item-Select-DB2");
  } // else if
  if (xo == null) {
   if (mo().getDBConnection().isSQLServer()) { 
    throw new MException("[VMCacheSelect] <End-Item-Select-SQLServer> not specified in v8-select.xml");
   } //if
   else {
    throw new MException("[VMCacheSelect] <End-Item-Select> not specified in v8-select.xml");
   } // else
  } // if
  // The value is cast to String, so the config entry must hold plain text.
  iEndItemSelect = (String)xo.getValue();

  xo = null;
  if (mo().getDBConnection().isSQLServer()) { 
   xo = XOLookup.lookup(sc,"Non-End-Item-Select-SQLServer");
  }
  else if (mo().getDBConnection().isOracle()) { 
   xo = XOLookup.lookup(sc,"Non-End-Item-Select-Oracle");
  }
  else if (mo().getDBConnection().isDB2()) {
   xo = XOLookup.lookup(sc,"Non-End-Item-Select-DB2");
  } // else if
  if (xo == null) {
   if (mo().getDBConnection().isSQLServer()) { 
    throw new MException("[VMCacheSelect] <Non-End-Item-Select-SQLServer> not specified in v8-select.xml");
   } //if
   else {
    throw new MException("[VMCacheSelect] <Non-End-Item-Select> not specified in v8-select.xml");
   } // else
  } // if
  iNonEndItemSelect = (String)xo.getValue();

  // Cache-Select and Service-Monitor-Select use one statement for every database.
  xo = XOLookup.lookup(sc,"Cache-Select");
  if (xo == null) {
   throw new MException("[VMCacheSelect] <Cache-Select> not specified in v8-select.xml");
  } // if
  iCacheSelect = (String)xo.getValue();

  xo = XOLookup.lookup(sc,"Service-Monitor-Select");
  if (xo == null) {
   throw new MException("[VMCacheSelect] <Service-Monitor-Select> not specified in v8-select.xml");
  } // if
  iServiceMonitorSelect = (String)xo.getValue();

 } // init()


/////////////////
// Cache Logic //
/////////////////


 public static
 String SQL(MO mo,String select) throws MException
 {
  VMCacheSelect vmcs = get(mo);
  String sql = null;
  String filter = null;

  // Each view has a Select and a Count name that share one statement and filter. An unknown name
  // leaves sql null, and count() or tenant() then fails on it.
  if (select.equals("EndItemSelect")||select.equals("EndItemCount")) {
   sql = vmcs.iEndItemSelect;
   filter = mo.getArg("V8-End-Item-Select-Filter");
  }
  else if (select.equals("NonEndItemSelect")||select.equals("NonEndItemCount")) {
   sql = vmcs.iNonEndItemSelect;
   filter = mo.getArg("V8-Non-End-Item-Select-Filter");
  }
  else if (select.equals("ServiceMonitorSelect")||select.equals("ServiceMonitorCount")) {
   sql = vmcs.iServiceMonitorSelect;
   filter = mo.getArg("V8-Service-Monitor-Select-Filter");
  }
  else if (select.equals("CacheSelect")||select.equals("CacheCount")) {
   sql = vmcs.iCacheSelect;
   filter = mo.getArg("V8-Cache-Select-Filter");
  } // else if

  sql = count(select,sql);
  sql = tenant(select,sql);
  // A filter of "X" (any case) means match all, so nothing is spliced in.
  if (filter != null && !filter.equalsIgnoreCase("X")) {   // X => match all
   sql = splice(sql,filter);
  } // if

  return sql;
 } // SQL()


 /**
  * A Count request keeps everything from the main "from" onward and prefixes "select count(*)".
  * For example, "select a.x, a.tenantid from t a order by a.x" becomes "select count(*) from t a".
  */
 private static
 String count(String select,String sql)
 {
  if (!select.endsWith("Count")) {
   return sql;
  } // if

   // make sure "from plusaanbdistatus" appears after "select" (quick fix)
  // :TODO: 'from PLUSAAnBdiStatus' wont't work with DB2 if 'select from' statements are different
  int i0 = 0;
  // The search starts one character past "from plusaanbdistatus", so a "from" inside a column
  // subquery before it is skipped. Only the exact lower-case text is found.
  if (sql.indexOf("from plusaanbdistatus")>-1) {
   i0 = sql.indexOf("from plusaanbdistatus")+1;
  } // if
 
  int x = sql.indexOf("from",i0);
  // :TODO: what if x == -1
  sql = "select count(*) "+sql.substring(x);

  // Order by is dropped because a count does not need it.
  String s[] = orderBy(sql);
  sql = s[0];
  return sql;
 } // count()


 /**
  * Select statements must contain ", a.tenantid", or the call throws. Outside multi-tenant mode
  * that column is removed, so the statement returns one column fewer. Counts skip this step.
  */
 private static
 String tenant(String select,String sql) throws MException
 {
  if (select.endsWith("Count")) {
   return sql;
  } // if
  String tenant = ", a.tenantid";
  if (!sql.contains(tenant)) {
   throw new MException("[VMCacheSelect][Tenant] Error: "+select+": '"+tenant+"' clause missing");
  } // if
  if (VXMT.MTMode()) {
   return sql;
  } //if
  // not multi-tenant: drop the tenant column from the select
  sql = sql.replace(tenant,"");
  return sql;
 } // tenant()


 /**
  * Appends the filter after the statement, before its "order by" tail, which orderBy() splits
  * off and which is put back after the filter.
  */
 private static
 String splice(String sql,String filter)
 {
  String s[] = orderBy(sql);
  sql = s[0]+" "+filter+" "+s[1];
  return sql;
 } // splice()


 private static
 String[] orderBy(String s)
 {
  // Only the first lower-case "order by" is found; everything from it onward is the tail.
  int i = s.indexOf("order by");
  if (i != -1) {
   return new String[] { s.substring(0,i).trim(),s.substring(i) };
  } // if
  return new String[] { s,"" };
 } // orderBy()


} // VMCacheSelect
