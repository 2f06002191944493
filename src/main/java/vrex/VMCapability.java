/*
 * Holds one capability row and turns its names into database ids. create copies a result-set row
 * into a new instance and files it in the map under its capability id. xreference then walks every
 * entry in the map: it resolves iReference to a config id or a TR id by querying, and rewrites
 * iCSL so each element name is replaced by the id of the ACTIVE capability with that name in the
 * given model. xreference reads iType, iReference, iCSL and the TR org and site, so create must
 * have filled them first.
 */
package vrex;

import csl.CSLUtil;

import java.util.ArrayList;
import java.util.HashMap;

import mlib.MException;
import mlib.MO;
import mlib.MResultSet;

import vxmt.VXMT;

public
class VMCapability
{
 // :TODO: handle dup names
 // :TODO: look at this, this is being computed every time it is asked. rev occaionally???
 // :TODO: add standard
 // :TODO: TR is not being hanled by new model


 public  String  iCapabilityId;
 public  String  iName;
 public  String  iType;        // Capability | Role | Specification | Technical Publication | Variant | System
 public  int     iRev;
 public  String  iReference;
 /**
  * Set by xreference to the plusacmconfigid whose variation matches iReference; iReferenceSystemId
  * gets the same id only when that config's type is System, otherwise 0.
  */
 public  long    iReferenceConfigId;
 public  long    iReferenceSystemId;

 /**
  * Set by xreference only for types starting with TECH in any case, from the plusatr row matching
  * the publication, org and site.
  */
 public  long    iReferenceTRId;
 
 
 /**
  * Expression over capability names; xreference rewrites it in place to use capability ids.
  */
 public  String  iCSL;
 public  String  iTROrgId;
 public  String  iTRSiteId;
 /**
  * Read from column 9 only when VXMT.MTMode() is true; otherwise 0.
  */
 public  int     iTenantId;


//////////////////
// Util Methods //
//////////////////


 public static
 void create(HashMap<String,VMCapability> map,MResultSet rs1) throws MException
 {
  // Columns are read by position: id, name, type, rev, reference, CSL, TR org, TR site, then
  // tenant. A later row with the same id replaces the earlier map entry.
  VMCapability x = new VMCapability();
   x.iCapabilityId = rs1.getString(1);
   map.put(x.iCapabilityId,x);
  x.iName = rs1.getString(2);
  x.iType = rs1.getString(3);
  x.iRev = rs1.getInt(4);
  x.iReference = rs1.getString(5);
  x.iCSL = rs1.getString(6);
  x.iTROrgId = rs1.getString(7);
  x.iTRSiteId = rs1.getString(8);
  x.iTenantId = (VXMT.MTMode()?rs1.getInt(9):0);
 } // create()


 public static
 void xreference(MO mo,long aBuildId,String aModelName,HashMap<String,VMCapability> map) throws MException
 {
  for (VMCapability x:map.values()) {

   // A Role is looked up by its own name, overwriting any loaded reference.
   if (x.iType.equalsIgnoreCase("Role")) {
    x.iReference = x.iName;
   } // if
   if (x.iReference != null) {
    if (x.iType.equalsIgnoreCase("Role")||x.iType.equalsIgnoreCase("Variant")||x.iType.equalsIgnoreCase("System")) {
     String r[] = mo.query(
      "select plusacmconfigid, type "+
      " from plusacmconfig"+
      " where buildid = "+aBuildId+
      "   and variation = '"+literal(x.iReference)+"'"
     );
     if (r == null) {
      throw new MException("[VMCapability][XReference] Error: '"+x.iReference+"' not found");
     } // if
     // r[0] is the config id and r[1] its type.
     x.iReferenceConfigId = Long.parseLong(r[0]);
     x.iReferenceSystemId = (r[1].equalsIgnoreCase("System")?Long.parseLong(r[0]):0);
    }
    else if (x.iType.toUpperCase().startsWith("TECH")) {
     // A null org or site must match null in the table, so the clause switches to 'is null'.
     x.iReferenceTRId = mo.queryLong(
      "select plusatrid "+
      " from plusatr"+
      " where publication = '"+literal(x.iReference)+"'"+
      "   and orgid "+(x.iTROrgId==null?"is null":"= '"+literal(x.iTROrgId)+"'")+
      "   and siteid "+(x.iTRSiteId==null?"is null":" = '"+literal(x.iTRSiteId)+"'")
     );
    } // else if
   } // if

   ArrayList<String> list = CSLUtil.getCSLElements(x.iCSL);
   if (list == null) { continue; }
   String s = " "+x.iCSL+" ";    // make sure first/last element will get " "
   // Parentheses get spaces so an element next to one still appears as ' name ': " (A or B) "
   // becomes "  ( A or B )  ".
   s = s.replace("("," ( ");
   s = s.replace(")"," ) ");
   for (String y:list) {
    String z = y;
     // The bracketed element is looked up without its brackets, but the replace below still
     // targets the original text y.
     if (z.startsWith("[") && z.endsWith("]")) {
      z = z.substring(1,z.length()-1).trim();
     } // if
    String id = mo.queryString(
     "select plusacmcapabilityid "+
     " from plusacmcapability"+
     " where model = '"+literal(aModelName)+"'"+
     "   and name = '"+literal(z)+"'"+
     "   and status = 'ACTIVE'"
    );
    // A name containing spaces is replaced in its quoted form.
    String t = (y.contains(" ")?" \""+y+"\" ":" "+y+" "); // handle names with spaces
    s = s.replace(t," "+id+" ");
   } // for
   x.iCSL = s.trim();
  } // for
 } // xreference()


 private static
 String literal(String s)
 {
  // Doubles single quotes so the value can sit inside a quoted SQL literal; null stays null.
  return (s==null?null:s.replace("'","''"));
 } // literal()


} // VMCapability
