/*
 * Starts, pulses and stops a background service built on an MO session, and records per-asset
 * transaction status in PLUSAANTRAN. The static v7start builds the session from the first
 * argument, creates one V8Service, connects V8XDB and registers the service as "V8Service", which
 * v7pulse and v7stop later look up. The instance v7start first prepares database triggers or a
 * sequence for the detected database type. It then loads the select XML, optionally empties work
 * tables, and starts writer, monitor, VREX, listener and worker objects, registering pools in the
 * session. The static PLUSAANTRAN helpers let workers mark a transaction in progress, complete or
 * failed. They share the convention that an id of zero or less means "no row to update".
 */
package v8;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.Scanner;

import mlib.MDataSet;
import mlib.MDataString;
import mlib.MDate;
import mlib.MException;
import mlib.MFileDirectives;
import mlib.MFileSpec;
import mlib.MLogic;
import mlib.MO;
import mlib.MOptimisticLockException;
import mlib.MStart;
import mlib.XMLReader;
import mlib.XO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import vrex.VMBDIRunPool;
import vrex.VMFLB;
import vrex.VMOWJ;
import vrex.VMOWO;
import vrex.VMOWT;
import vrex.VMStatusPool;

import vxmt.VXMT;

public class V8Service extends MLogic {
	
	/**
	 * Stored in the session as "V8Version" and logged at start-up.
	 */
	public final static String iV8Version = "7.6.7-05";
	/**
	 * Default for V8-Cache-Mem-Mode when the argument is absent; in this class it is only logged.
	 */
	public final static String iV8CMM = "64/512";
	/**
	 * Default for V8-Cache-AV-Mem-Mode when the argument is absent; in this class it is only
	 * logged.
	 */
	public final static String iV8CAVMM = "10240";
	
	private static final Logger v8Logger;
	private V8ServiceWriter iV8ServiceWriter;
	V8ServiceMonitor iV8ServiceMonitor;
	private V8ServiceVREX iV8ServiceVREX;
	V8ServiceListener iV8ServiceListener;
	private V8StatusPoolMonitor iV8StatusPoolMonitor;

	static {
		// Runs once when the class loads, before main, and removes both encoding properties before
		// the Log4j logger is obtained.
		System.getProperties().remove("sun.stdout.encoding");
		System.getProperties().remove("sun.stderr.encoding");
		v8Logger = LogManager.getLogger(V8Service.class);
	}
	
	/**
	 * A start-up failure is only logged and is not rethrown, so main returns normally.
	 */
	public static void main(String[] args) {
		try {
			v7start(args);
		} catch (Exception e) {
			v8Logger.error("Error during start up", e);
		}
	}

	/**
	 * With no arguments the ini defaults to "ini=v8.ini", and only args[0] reaches MStart. The
	 * service is registered under "V8Service" after V8XDB.connect and before the instance v7start
	 * runs, and the returned MO is what callers pass to v7pulse and v7stop.
	 */
	public static MO v7start(String[] args) throws MException {
		if (args.length == 0)
			args = new String[] { "ini=v8.ini" };
		final MO mo = new MStart(new String[] { args[0] }).iMO;
		V8Service service = new V8Service(mo);
		V8XDB.connect(mo);
		mo.setSessionObject("V8Service", service);
		service.v7start();
		return mo;
	}
	
	public static void v7pulse(MO mo) throws MException {
		// Precondition: v7start has already registered the service on this same MO.
		V8Service service = (V8Service) mo.getSessionObject("V8Service");
		service.v7pulse();
	}
	
	public static void v7stop(MO mo) throws MException {
		// Removes the registration before stopping, so the session no longer holds the stopped
		// service.
		V8Service service = (V8Service) mo.removeSessionObject("V8Service");
		service.v7stop();
	}
	
	public V8Service(MO mo) {
		super(mo);
	}

	/**
	 * Step order matters: schema objects are prepared before any worker starts. Stale INPROGRESS
	 * rows are deleted before the monitors and VREX run. Pools are registered before the workers
	 * that are started after them.
	 */
	public void v7start() throws MException {
		mo().setSessionObject("V8Version", iV8Version);
		v8Logger.info("V8-Version: " + iV8Version);
		v8Logger.info("V8-Options: " + mo().getArg("V8-Options", ""));
		v8Logger.info("V8-Cache-Mem-Mode: " + mo().getArg("V8-Cache-Mem-Mode", iV8CMM));
		v8Logger.info("V8-Cache-AV-Mem-Mode: " + mo().getArg("V8-Cache-AV-Mem-Mode", iV8CAVMM));
		v8Logger.info("Processors: " + Runtime.getRuntime().availableProcessors());
		MemoryUsage heapUsage = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
		v8Logger.info("Memory Max Heap Size: " + maxmem(heapUsage));
		
		// On SQL Server the sequence script runs first, then the separate insert and update
		// trigger scripts. Every other database goes through modifyRowstampTriggers.
		if (mo().getDBConnection().isSQLServer()) {
			createSqlServerPlusALFEventSequence();
			
			validatePlusALFEventTrigger("plusalfevent_triggerins");
			validatePlusALFEventTrigger("plusalfevent_triggerupd");
		} else {
			modifyRowstampTriggers();
		}
		
		if (VXMT.MTMode(mo()))
			v8Logger.info("V8 is running in MT mode");
		
		v8Logger.info("Database User = " + mo().getDBConnection().getUserName().toUpperCase());
		
		String scp = mo().getArg("V8-Select", "v8-select.xml");
		// Resolves the configured name to a file location, parses it and publishes the tree as
		// "V8SelectXO" for other components.
		String fs = MFileSpec.spec(mo(), scp);
		XO sc = XMLReader.read(mo(), fs);
		mo().setSessionObject("V8SelectXO", sc);
		v8Logger.info("v8-select.xml loaded from " + fs);
		
		if (mo().getArg("V8-Deletes-On-Startup", "N").equalsIgnoreCase("Y")) {
			try {
				// TBNAME is a placeholder swapped per table below. DB2 needs IMMEDIATE on
				// TRUNCATE, and other databases get an empty suffix. Each step commits on its own,
				// so if one fails the earlier truncates stay done, the later ones are skipped, and
				// only a warning is logged.
				String truncateSQL = "truncate table " + "TBNAME" + " " + (mo().getDBConnection().isDB2() ? "immediate" : "");
				v8Logger.info("V8-Deletes-On-Startup");
				v8Logger.debug("Truncating Table PLUSAANTRAN");
				mo().update$(truncateSQL.replaceFirst("TBNAME", "plusaantran"));
				mo().commit();
				v8Logger.debug("Truncating Table PLUSAANBDISTATUS");
				mo().update$(truncateSQL.replaceFirst("TBNAME", "plusaanbdistatus"));
				mo().commit();
				v8Logger.debug("Truncating Table PLUSANBDIMAPPING");
				mo().update$(truncateSQL.replaceFirst("TBNAME", "plusanbdimapping"));
				mo().commit();
				v8Logger.debug("Removing invalid PLUSASAEICONFIG records");
				// Keeps only configuration rows whose modelid still matches a plusacmmodel row.
				mo().update$("delete from plusasaeiconfig where modelid not in (select plusacmmodelid from plusacmmodel)");
				mo().commit();
				v8Logger.info("V8-Deletes-On-Startup Finished");
			} catch (Exception e) {
				v8Logger.warn(e.getMessage());
			}
		}
		
		iV8ServiceWriter = new V8ServiceWriter(mo());
		iV8ServiceWriter.start();
		mo().setSessionObject("V8ServiceWriter", iV8ServiceWriter);
		v8Logger.info("V8ServiceWriter started");
		
		VMStatusPool vmsp = new VMStatusPool(mo());
		mo().setSessionObject("VMStatusPool", vmsp);
		v8Logger.info("VMStatusPool initialized");		
		
		if (mo().getArg("statuspool-monitor-enabled", "Y").equalsIgnoreCase("Y")) {
			iV8StatusPoolMonitor = new V8StatusPoolMonitor(mo());
			iV8StatusPoolMonitor.start();
			v8Logger.info("V8StatusPoolMonitor started");
		}
		
		VMBDIRunPool vmrp = new VMBDIRunPool(mo());
		mo().setSessionObject("VMBDIRunPool", vmrp);
		v8Logger.info("VMBDIRunPool initialized");
		
		String instanceName = mo().getArg("v8-instance-name", "v8instance1");
		// Clears this instance's rows still marked INPROGRESS. Otherwise
		// insertPlusAANTranInprogress would keep returning -1 for their assets. The default name
		// matches the one used in insertPlusAANTranInprogress.
		mo().update$("delete from plusaantran where servername='" + MDataString.toSQL(instanceName)
				+ "' and status in (select value from synonymdomain where domainid='PLUSAANTRANSTATUS' and maxvalue='INPROGRESS')");
		mo().commit();
		
		if (mo().getArg("monitor-enabled", "Y").equalsIgnoreCase("Y")) {
			iV8ServiceMonitor = new V8ServiceMonitor(mo());
			iV8ServiceMonitor.start();
			v8Logger.info("V8ServiceMonitor started");
		}
		
		if (mo().getArg("vrex-enabled", "Y").equalsIgnoreCase("Y")) {
			iV8ServiceVREX = new V8ServiceVREX(mo());
			// Starts VREX here only when VREX-On-Start is exactly "N". When it is "Y", the start
			// is deferred to the end of v7start.
			if (mo().getArg("VREX-On-Start", "N").equals("N")) { 
				iV8ServiceVREX.start();
				v8Logger.info("V8ServiceVREX started");
			}
		}
		
		if (mo().getArg("service-listener-enabled", "Y").equalsIgnoreCase("Y")) {
			iV8ServiceListener = new V8ServiceListener(mo());
			iV8ServiceListener.start();
			v8Logger.info("V8ServiceListener started");
		}
		
		// Each of the four workers is placed in the session before its start call.
		VMOWO vmowo = new VMOWO(mo());
		mo().setSessionObject("VMOWO", vmowo);
		vmowo.start();
		
		VMOWT vmowt = new VMOWT(mo());
		mo().setSessionObject("VMOWT", vmowt);
		vmowt.start();
		
		VMOWJ vmowj = new VMOWJ(mo());
		mo().setSessionObject("VMOWJ", vmowj);
		vmowj.start();
		
		VMFLB vmflb = new VMFLB(mo());
		mo().setSessionObject("VMFLB", vmflb);
		vmflb.start();
		
		mo().commit();
		
		// This second check runs only after every pool and worker above is registered and
		// committed, because the configuration request and VREX start here may depend on them.
		// iV8ServiceVREX is created only when vrex-enabled is Y, so with vrex-enabled=N only the
		// update at the start runs.
		if (mo().getArg("VREX-On-Start", "N").equals("Y")) { 
			V8ServiceRequestHandler.start(mo(), "V8-Update-Config:G");
			if (iV8ServiceVREX != null) {
				iV8ServiceVREX.start();
				v8Logger.info("V8ServiceVREX started");
			}
		}
	}
	
	/**
	 * Converts bytes to whole mebibytes by integer division, for example 536870912 / 1024 / 1024 =
	 * 512, giving "512mb". If getMax reports -1 (undefined), the result is "0mb".
	 */
	private String maxmem(MemoryUsage usage) {
		long maxmem = usage.getMax() /1024/1024;
		return ""+maxmem + "mb";
	}
	
	/**
	 * The monitor, VREX and listener fields are set only when their enabled flags are Y, so a
	 * disabled one (null) is skipped.
	 */
	public void v7pulse() {
		// The writer is always created by v7start, so v7start must have completed before this is
		// called.
		iV8ServiceWriter.v7pulse();
		if (iV8ServiceMonitor != null) iV8ServiceMonitor.v7pulse();
		if (iV8ServiceVREX != null) iV8ServiceVREX.v7pulse();
		if (iV8ServiceListener != null) iV8ServiceListener.v7pulse();
	}
	
	/**
	 * The workers are stopped in the same order they were pulsed. As in v7pulse, disabled workers
	 * are skipped.
	 */
	public void v7stop() throws MException {
		iV8ServiceWriter.v7stop();
		if (iV8ServiceMonitor != null) iV8ServiceMonitor.v7stop();
		if (iV8ServiceVREX != null) iV8ServiceVREX.v7stop();
		if (iV8ServiceListener != null) iV8ServiceListener.v7stop();
		// The status pool monitor is never pulsed, only stopped, and it is stopped last.
		if (iV8StatusPoolMonitor != null) iV8StatusPoolMonitor.v7stop();
	}
	
	private void modifyRowstampTriggers() {
		boolean oracleRAC = false;
		// V8-MaxSeq-Struct is "<nodes>x<magnitude>"; more than one node means Oracle RAC
		String maxSeqStruct = mo().getArg("V8-MaxSeq-Struct", "1x20");
		// For example, "2x20" gives nodes 2 and magnitude 20, which selects the RAC path, while
		// the default "1x20" selects the single plusalfevent_trigger script. A non-numeric part,
		// or a node count above 1 with no "x" part, throws out of this method and out of v7start.
		String[] parts = maxSeqStruct.toLowerCase().split("x");
		int nodes = Integer.parseInt(parts[0]);
		if (nodes>1) {
			oracleRAC = true;
		}
		
		if (oracleRAC) {
			int magnitude = Integer.parseInt(parts[1]);
			validateOracleRACTriggers(magnitude);			
		}
		else {
			validatePlusALFEventTrigger("plusalfevent_trigger");
		}
	}
	
	/**
	 * Walks every table entry under every sync entry in xdb-sync.xml. It regenerates the
	 * <trigroot>_T trigger unless that trigger already contains the INSTANCENUMBER marker.
	 * tablesProcessed also stops a table listed twice from being recreated twice. An error on one
	 * table is logged and the loop continues, but a failure reading or parsing the file ends the
	 * whole method.
	 */
	private void validateOracleRACTriggers(int magnitude) {
		try {
			ArrayList<String> tablesProcessed = new ArrayList<>();
			
			String fs = MFileSpec.spec(mo(), "xdb-sync.xml");
			String data = MFileDirectives.contents(mo(), fs, true).trim();
			
			XO xo = XMLReader.parse(mo(), data);
			for (XO sync : xo) {
				for (XO table : sync) {
					String tableName = table.getArg("Name").toUpperCase();
					// Keeps the text before the first '|' and then before the first ':', for
					// example "asset|a:b" becomes "ASSET". A separator at position 0 is left in
					// place.
					if (tableName.indexOf('|') > 0) {
						tableName = tableName.substring(0, tableName.indexOf('|'));
					}
					if (tableName.indexOf(':') > 0) {
						tableName = tableName.substring(0, tableName.indexOf(':'));
					}
					
					String trigRoot = getTrigRoot(tableName);
					
					if (!isTriggerRecreationRequired(trigRoot)) {
						tablesProcessed.add(tableName);
					}
					
					if (!tablesProcessed.contains(tableName)) {

						String fileName;
						try {				
							String NL = System.getProperty("line.separator");
							// PLUSALFEVENT has its own template, and every other table shares
							// oraclerac_trigger.ora. On a non-Oracle database the exception is
							// raised, and logged, once per table.
							fileName = mo().getArg("Home")+File.separatorChar+"oraclerac_trigger.ora";
							if (tableName.equals("PLUSALFEVENT")) {
								fileName = mo().getArg("Home")+File.separatorChar+"oraclerac_plusalfevent_trigger.ora";
							}
							if (!mo().getDBConnection().isOracle())
								throw new MException("Oracle RAC enabled and not an Oracle DB!");
							try (FileInputStream fileInputStream = new FileInputStream(fileName)) {
								try (Scanner scanner = new Scanner(fileInputStream)) {
									StringBuilder sql = new StringBuilder();
									while (scanner.hasNextLine()) {
										String line = scanner.nextLine();
										// Lines starting with "--" or "/" are dropped so that the
										// rest forms one statement for execute. The {TRIG_ROOT},
										// {TABLE_NAME} and {MAGNITUDE} placeholders are filled per
										// table.
										if (!line.startsWith("--") && !line.startsWith("/")) {
											line = line.replaceAll("\\{TRIG_ROOT\\}", trigRoot);
											line = line.replaceAll("\\{TABLE_NAME\\}", tableName);
											line = line.replaceAll("\\{MAGNITUDE\\}", ""+magnitude);
											
											sql.append(line);
											sql.append(NL);
										}
									}
									if (v8Logger.isDebugEnabled())
										v8Logger.debug("Create trigger command: \n"+sql.toString());
									Connection con = mo().getDBConnection().getDBConn();
									Statement st = con.createStatement();
									try {
										// The table is marked processed before execution, so a
										// failed create is not retried for a later duplicate
										// entry.
										tablesProcessed.add(tableName);
										st.execute(sql.toString());
										mo().commit();
									} finally {
										st.close();
									}
								}
							}
						} catch (Exception e) {
							v8Logger.error("Error during creation of Oracle RAC rowstamp triggers, tablename="+tableName, e);
						}
					}					
				}
			}
		} catch (Exception e) {
			v8Logger.error("Error during validation of Oracle RAC rowstamp triggers", e);
		} 
	}
	
	/**
	 * The file name is the given base name plus a suffix chosen by database type: .db2 with
	 * {SCHEMA_NAME} set to the current schema, .ora, or .sqs. No suffix is added for any other
	 * type. All failures are logged rather than thrown, so start-up continues.
	 */
	private void validatePlusALFEventTrigger(String file) {
		try {				
			String NL = System.getProperty("line.separator");
			String fileName = mo().getArg("Home")+File.separatorChar+file;
			boolean isDB2 = mo().getDBConnection().isDB2();
			String schemaName = "";
			
			if (isDB2) {
				fileName = fileName + ".db2";
				schemaName = mo().queryString$("select current_schema from sysibm.sysdummy1").trim();
			} else if (mo().getDBConnection().isOracle()) {
			    fileName = fileName + ".ora";
			} else if (mo().getDBConnection().isSQLServer()) {
				fileName = fileName + ".sqs";
			}
			
			try (FileInputStream fileInputStream = new FileInputStream(fileName)) {
				try (Scanner scanner = new Scanner(fileInputStream)) {
					StringBuilder sql = new StringBuilder();
					while (scanner.hasNextLine()) {
						String line = scanner.nextLine();
						if (!line.startsWith("--") && !line.startsWith("/")) {
							if (isDB2) {
								line = line.replaceAll("\\{SCHEMA_NAME\\}", schemaName);
							}
							
							sql.append(line);
							sql.append(NL);
						}
					}
					if (v8Logger.isDebugEnabled())
						v8Logger.debug("Create trigger command: \n"+sql.toString());
					Connection con = mo().getDBConnection().getDBConn();
					Statement st = con.createStatement();
					try {
						// On SQL Server the existing insert or update trigger is dropped first,
						// chosen by the file-name suffix. A failed drop is treated as the trigger
						// being absent.
						if (mo().getDBConnection().isSQLServer()) {
							if (file.endsWith("ins")) {
								try {
									st.execute("DROP TRIGGER [dbo].PlusALFEventV8_Insert");
								} catch (Exception e) {
									v8Logger.debug("[dbo].PlusALFEventV8_Insert does not exist");
								}
							}
							if (file.endsWith("upd")) {
								try {
									st.execute("DROP TRIGGER [dbo].PlusALFEventV8_Update");
								} catch (Exception e) {
									v8Logger.debug("[dbo].PlusALFEventV8_Update does not exist");
								}
							}
						}
						st.execute(sql.toString());
						mo().commit();
					} finally {
						st.close();
					}
				}
			}
		} catch (Exception e) {
			v8Logger.error("Error during validation of PLUSALFEVENT rowstamp trigger", e);
		} 
	}
	
	/**
	 * Reads and runs plusalfevent_seq.sqs with the same comment filtering as the trigger scripts.
	 * A failed execution is taken to mean the sequence already exists, and the commit still runs.
	 */
	private void createSqlServerPlusALFEventSequence() {
		try {
			if (!mo().getDBConnection().isSQLServer()) {
				return;
			}
							
			String NL = System.getProperty("line.separator");
			String fileName = mo().getArg("Home")+File.separatorChar+"plusalfevent_seq.sqs";
			
			try (FileInputStream fileInputStream = new FileInputStream(fileName)) {
				try (Scanner scanner = new Scanner(fileInputStream)) {
					StringBuilder sql = new StringBuilder();
					while (scanner.hasNextLine()) {
						String line = scanner.nextLine();
						if (!line.startsWith("--") && !line.startsWith("/")) {
							sql.append(line);
							sql.append(NL);
						}
					}
					if (v8Logger.isDebugEnabled())
						v8Logger.debug("Create plusalfevent command: \n"+sql.toString());
					Connection con = mo().getDBConnection().getDBConn();
					Statement st = con.createStatement();
					try {
						try {
							st.execute(sql.toString());
						} catch (Exception e) {
							v8Logger.debug("[dbo].PLUSALFEVENTV8SEQ already exists.");
						}						
						mo().commit();
					} finally {
						st.close();
					}
				}
			}
		} catch (Exception e) {
			v8Logger.error("Error during creation of PLUSALFEVENTV8SEQ sequence", e);
		} 
	}
	
	/**
	 * The rowstamp acts as an optimistic lock. If no row matched, the update is committed before
	 * MOptimisticLockException is thrown. startdate and changedate get the same timestamp.
	 */
	public static void updatePlusAANTran(MO mo, Object rowstamp, int priority, String instanceName, String status) throws MException {
		Date now = MDate.dateNow();
		String updateSql = "update plusaantran set servername='" + MDataString.toSQL(instanceName) + "', startdate="
				+ MDate.dbToDate(mo, now) + ", changedate=" + MDate.dbToDate(mo, now)
				+ ", priority=" + priority
				+ ", status='" + MDataString.toSQL(status) + "' where rowstamp = ?";
		
		Object[] param = { rowstamp };
		int result = mo.update$(updateSql, param);
		mo.commit();
		if (result == 0)
			throw new MOptimisticLockException("PLUSAANTRAN record updated by another thread.");
	}
	
	public static void updatePlusAANTranComplete(MO mo, long plusAANTranId, long timeTaken) throws MException {
		// Ignores the -1 and 0 results of insertPlusAANTranInprogress.
		if(plusAANTranId <= 0) return;
		
		Date now = MDate.dateNow();
		// Converts milliseconds to seconds, for example 2500 becomes 2.5. The status value is
		// looked up through the COMPLETE entry of PLUSAANTRANSTATUS.
		String updateSql = "update plusaantran set percentcomp=100, timetaken=" + timeTaken / (float) 1000 + ", enddate="
				+ MDate.dbToDate(mo, now) + ", changedate=" + MDate.dbToDate(mo, now)
				+ ", status=(select value from synonymdomain where domainid='PLUSAANTRANSTATUS' and maxvalue='COMPLETE')"
				+ " where plusaantranid = " + plusAANTranId;
		
		mo.update$(updateSql);
		mo.commit();
	}
	
	public static void updatePlusAANTranError(MO mo, long plusAANTranId, Exception e) throws MException {
		// Ids of zero or less are ignored, as in updatePlusAANTranComplete.
		if(plusAANTranId <= 0) return;
		
		String updateSql = "update plusaantran set hasld=1, changedate=" + MDate.dbToDate(mo, MDate.dateNow())
				+ ", status=(select value from synonymdomain where domainid='PLUSAANTRANSTATUS' and maxvalue='ERROR')"
				+ " where plusaantranid = " + plusAANTranId;
		
		// Not committed yet; the status update and the long-description insert are committed
		// together at the end.
		mo.update$(updateSql);
		
		Writer writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		e.printStackTrace(printWriter);
		
		// Stores the full stack trace against the transaction's STATUS column, with a contentuid
		// such as "BDIV8_42" for id 42.
		MDataSet ds = new MDataSet(mo, "longdescription");
		ds.set("ldkey", plusAANTranId);
		ds.set("ldownertable", "PLUSAANTRAN");
		ds.set("ldownercol", "STATUS");
		ds.set("ldtext", writer.toString());
		ds.set("langcode", "EN");
		ds.set("contentuid", "BDIV8_" + plusAANTranId);
		ds.insert();
		mo.commit();
	}
	
	/**
	 * Returns -1 when an INPROGRESS row already exists for this top asset and site, and 0 when no
	 * such asset exists. Otherwise it inserts an INPROGRESS row owned by this instance and returns
	 * its new id.
	 */
	public static long insertPlusAANTranInprogress(MO mo, long assetId, String siteId) throws MException {

		int result = mo.queryInt("select 1 from plusaantran where status=(select value from synonymdomain where domainid='PLUSAANTRANSTATUS' and maxvalue='INPROGRESS') and topassetid=" + assetId + " and siteid='" + MDataString.toSQL(siteId)
							+ "'");
		
		if (result == 1) {
			return -1;
		}
		
		String instanceName = mo.getArg("v8-instance-name", "v8instance1");
		Date now = new Date();
		String[] args = mo.query("select assetnum, orgid, (select value from synonymdomain where domainid='PLUSAANTRANSTATUS' and maxvalue='INPROGRESS') from asset where assetid="
					+ assetId + " and siteid='" + MDataString.toSQL(siteId) + "'");
		
		if (args != null) {
			String assetNum = args[0];
			String orgId = args[1];
			String status = args[2];
			
			MDataSet ds = new MDataSet(mo, "plusaantran");
			ds.set("priority", 0L);
			ds.set("assetid", assetId);
			ds.set("orgid", orgId);
			ds.set("siteid", siteId);
			ds.set("status", status);
			ds.set("topassetid", assetId);
			ds.set("changedate", now);
			ds.set("createdby", "BDI_V8");
			ds.set("assetnum", assetNum);
			ds.set("topassetnum", assetNum);
			ds.set("hasld", 0L);
			ds.set("langcode", "EN");
			ds.set("createddate", now);
			ds.set("startdate", now);
			ds.set("servername", instanceName);
			ds.insert();
			
			mo.commit();
			return ds.getId();
		}
		
		return 0;
	}
	
	/**
	 * Falls back to the table name itself when maxtable has no row for it.
	 */
	public String getTrigRoot(String tableName) throws MException {
		String trigRoot = tableName;
		
		Connection con = mo().getDBConnection().getDBConn();
		Statement stmt = null;
		ResultSet rs = null;
		try {
			try {
				stmt = con.createStatement();
				rs = stmt.executeQuery("select trigroot from maxtable where tablename='"+MDataString.toSQL(tableName)+"'");
				if (rs.next()) {
					trigRoot = rs.getString(1);
				}
			} finally {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			}
		} catch (SQLException sqe) {
			throw new MException(sqe);
		}
		return trigRoot;
	}
	
	/**
	 * Looks up the Oracle trigger named <triggerName>_T. No such trigger returns true. A body
	 * containing "INSTANCENUMBER INTEGER" returns false. Any other body falls through and returns
	 * true.
	 */
	public boolean isTriggerRecreationRequired(String triggerName) throws MException {
		Connection con = mo().getDBConnection().getDBConn();
		Statement stmt = null;
		ResultSet rs = null;
		try {
			try {
				stmt = con.createStatement();
				rs = stmt.executeQuery("select trigger_body from user_triggers where trigger_name='"+MDataString.toSQL(triggerName)+"_T'");
				if (rs.next()) {
					String triggerBody = rs.getString(1);
					if (triggerBody.indexOf("INSTANCENUMBER INTEGER")>0) {
						return false;
					}
				} else {
					return true;
				}
			} finally {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			}
		} catch (SQLException sqe) {
			throw new MException(sqe);
		}
		return true;
	}
}
