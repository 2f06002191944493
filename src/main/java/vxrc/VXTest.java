/*
 * Builds an MO from an ini file, passes it to XDBConnection.dbConn, and prints each row of a
 * two-column query on CT2. The MO that MStart builds is handed to the constructor, and test and
 * install reach the database through mo(). install drops and recreates four tables, each with its
 * own sequence, maps generic column types through sqlType, then commits. Sequence creation and
 * table drops ignore their errors, but table creation does not.
 */
package vxrc;

import mlib.MException;
import mlib.MLogic;
import mlib.MO;
import mlib.MResultSet;
import mlib.MStart;
import mlib.XDBConnection;
import mlib.XDBType;

public class VXTest extends MLogic {

/**
 * Connects to the database and runs the test.
 *
 */
public static void main(String[] args) {
 // Any exception from startup, the connection or the query is caught below and printed as a stack
 // trace.
 try {

  MO mo = new MStart(new String[] {"ini=C:\\v8\\v8.ini"}).iMO;
  XDBConnection.dbConn(mo);

  System.out.println("--- Start Test ---");

  VXTest xTest = new VXTest(mo);
  xTest.test();

  System.out.println("--- end ---");

 } catch(Exception ex) {
  ex.printStackTrace();
 }
}

/**
 * Makes a new Test.
 *
 */
public VXTest(MO mo) {
 super(mo);
}

private void test() throws MException {

// Database test

 {
  MResultSet rs = mo().select("select Name, Comment from CT2");
  // The finally block closes the result set even when next or a getter throws.
  try {
   while (rs.next()) {
    // Column one is read as an int and column two as a string, and they are printed with a space
    // between.
    System.out.println(rs.getInt(1) + " " + rs.getString(2));
   }
  } finally {
   rs.close();
  }
 }
}

private void install() throws MException {
 // Errors are swallowed here, so an existing sequence does not stop the rebuild, and each later
 // table follows the same pattern.
 try {
  // With these options the first value is 1000, then 1001, with 20 values cached, no upper bound
  // and no wraparound.
  mo().update$("create sequence PLUSACMModelSystemSeq MINVALUE 1 NOMAXVALUE INCREMENT BY 1 START WITH 1000 CACHE 20 ORDER NOCYCLE");
 } catch(Exception ex) {
 }
 try {
  // Drop failures, such as a missing table, are ignored so that the create after them still runs.
  mo().update$("drop table PLUSACMModelSystem");
 } catch(Exception ex) {
 }
 // Table creation is not guarded, so a failure throws out of install and skips the later tables
 // and the commit.
 mo().update$(""+
  "create table PLUSACMModelSystem ("+
  "  PLUSACMModelSystemId  " + sqlType("Integer") + ","+
  "  System                " + sqlType("Varchar(30)") + ","+
  "  Dscription            " + sqlType("Varchar(100)") + ","+
  "  ItemSetId             " + sqlType("Varchar(8)") +
  ")");

 try {
  mo().update$("create sequence PLUSACMSysBuildSeq MINVALUE 1 NOMAXVALUE INCREMENT BY 1 START WITH 1000 CACHE 20 ORDER NOCYCLE");
 } catch(Exception ex) {
 }
 try {
  mo().update$("drop table PLUSACMSysBuild");
 } catch(Exception ex) {
 }
 mo().update$(""+
  "create table PLUSACMSysBuild ("+
  "  PLUSACMSysBuildId     " + sqlType("Integer") + ","+
  "  ModelId               " + sqlType("Integer") + ","+
  "  ConfigId              " + sqlType("Integer") + ","+
  "  BuildId               " + sqlType("Integer") + ","+
  "  LCN                   " + sqlType("Varchar(60)") + ","+
  "  ALC                   " + sqlType("Varchar(6)") + ","+
  "  Indenture             " + sqlType("Integer") + ","+
  "  HigherLCN             " + sqlType("Varchar(60)") + ","+
  "  LCNSuffix             " + sqlType("Varchar(60)") + ","+
  "  ItemSetId             " + sqlType("Varchar(8)") +
  ")");

 try {
  mo().update$("create sequence PLUSACMCapabilitySeq MINVALUE 1 NOMAXVALUE INCREMENT BY 1 START WITH 1000 CACHE 20 ORDER NOCYCLE");
 } catch(Exception ex) {
 }
 try {
  mo().update$("drop table PLUSACMCapability");
 } catch(Exception ex) {
 }
 mo().update$(""+
  "create table PLUSACMCapability ("+
  "  PLUSACMCapabilityId   " + sqlType("Integer") + ","+
  "  Model                 " + sqlType("Varchar(20)") + ","+
  "  Name                  " + sqlType("Varchar(20)") + ","+
  "  Description           " + sqlType("Varchar(255)") + ","+
  "  Type                  " + sqlType("Varchar(20)") + ","+
  "  Status                " + sqlType("Varchar(20)") + ","+
  "  RevisionNum           " + sqlType("Integer") + ","+
  "  Reference             " + sqlType("Varchar(100)") + ","+
  "  CSL                   " + sqlType("Varchar(4000)") + ","+
  "  Value                 " + sqlType("Varchar(255)") + ","+
  "  LCN                   " + sqlType("Varchar(60)") + ","+
  "  TRSiteId              " + sqlType("Varchar(8)") + ","+
  "  TROrgId               " + sqlType("Varchar(8)") + ","+
  "  HistoryFlag           " + sqlType("Integer") + ","+
  "  ItemSetId             " + sqlType("Varchar(8)") +
  ")");

 try {
  mo().update$("create sequence PLUSACMXCapSeq MINVALUE 1 NOMAXVALUE INCREMENT BY 1 START WITH 1000 CACHE 20 ORDER NOCYCLE");
 } catch(Exception ex) {
 }
 try {
  mo().update$("drop table PLUSACMXCap");
 } catch(Exception ex) {
 }
 mo().update$(""+
  "create table PLUSACMXCap ("+
  "  PLUSACMXCapId         " + sqlType("Integer") + ","+
  "  Name                  " + sqlType("Varchar(20)") + ","+
  "  Model                 " + sqlType("Varchar(20)") + ","+
  "  ParentCapabilityId    " + sqlType("Integer") + ","+
  "  RevisionNum           " + sqlType("Integer") + ","+
  "  ItemSetId             " + sqlType("Varchar(8)") +
  ")");

 // Reached only when all four tables were created.
 mo().commit();
}

/**
 * Maps a generic type such as Varchar(30) to a database-specific column type by delegating to
 * XDBType with this object's mo().
 */
private String sqlType(String genericType) throws MException {
 return XDBType.convert_XFDB_to_database(mo(), genericType);
}

}
