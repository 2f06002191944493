/*
 * Rebuilds the stored path and step rows of each model from the current links between builds. For
 * one model it loads the stored paths into an MSyncSet keyed by length~itemSet~tenant~buildIds,
 * walks the build links recursively into a VMPathSet and approves the walked keys. It then saves:
 * approved and new keys are activated or inserted with their steps, and keys reported as deletes
 * lose their path and step rows. Identity values come from sequences on DB2 and Oracle and from
 * the maxsequence table on SQL Server.
 */
package vrex;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import mlib.MDataString;
import mlib.MException;
import mlib.MLogic;
import mlib.MO;
import mlib.MStart;
import mlib.MSyncSet;
import mlib.XDBConnection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import vxmt.VXMT;

public class VMPathCompiler extends MLogic {

	private static final Logger v8Logger = LogManager.getLogger(VMPathCompiler.class);
	/**
	 * Supplies the model catalog whose VMModel receives the new path map. It is null with the
	 * no-argument constructor, and then no map is attached.
	 */
	private VMStatus iVMStatus;

	public static void main(String[] arg) {
		try {
			MO mo = (new MStart(new String[] {"ini=C:\\v8\\v8.ini"})).iMO;
			XDBConnection.dbConn(mo);
			v8Logger.info("--- Start Test ---");
			Connection dbConn = mo.getDBConnection().getDBConn();
			run("ORA", dbConn);
			v8Logger.info("--- end ---");
		} catch (Exception e) {
			v8Logger.error("Path Compiler Error", e);
		}
	}

	public VMPathCompiler() {
		super(null);
	}

	public VMPathCompiler(MO mo, VMStatus vms) {
		super(mo);
		iVMStatus = vms;
	}

	/**
	 * Syncs every model with tenant 0, limited by the v8-cache-model-itemset argument when it is
	 * set, and commits once after all models. Any failure is rethrown as MException.
	 */
	public void sync() throws MException {
		try {
			String db;
			if (mo().getDBConnection().isDB2()) {
				db = "DB2";
			} else if (mo().getDBConnection().isOracle()) {
				db = "ORA";
			} else {
				db = "SQLSERVER";
			}
			Connection dbConn = mo().getDBConnection().getDBConn();
			int tenantId = 0;
			sync(db, dbConn, tenantId);
			dbConn.commit();
		} catch (Exception e) {
			throw new MException(e);
		}
	}

	/**
	 * Syncs a single model, first reading its item set so that the path keys carry it.
	 */
	public void sync(long modelId) throws MException {
		try {
			String db;
			if (mo().getDBConnection().isDB2()) {
				db = "DB2";
			} else if (mo().getDBConnection().isOracle()) {
				db = "ORA";
			} else {
				db = "SQLSERVER";
			}
			Connection dbConn = mo().getDBConnection().getDBConn();
			String itemSetId = mo().queryString("select itemsetid from plusacmmodel where plusacmmodelid = " + modelId);
			int tenantId = 0;
			sync(db, dbConn, modelId, itemSetId, tenantId);
			dbConn.commit();
		} catch (Exception e) {
			throw new MException(e);
		}
	}

	/**
	 * The static entry points run without an MO, so mo() is null, the item set argument is ignored
	 * and no VMModel receives the map.
	 */
	public static void run(String db, Connection dbConn) throws Exception {
		VMPathCompiler vmpc = new VMPathCompiler();
		vmpc.sync(db, dbConn, 0);
		dbConn.commit();		
	}

	public static void run(String db, Connection dbConn, int tenantId) throws Exception {
		VMPathCompiler vmpc = new VMPathCompiler();
		vmpc.sync(db, dbConn, tenantId);
		dbConn.commit();
	}

	public static void run(String db, Connection dbConn, String itemSetID) throws Exception {
		VMPathCompiler vmpc = new VMPathCompiler();
		vmpc.sync(db, dbConn, 0, itemSetID);
		dbConn.commit();
	}

	private void sync(String db, Connection dbConn, int tenantId, String itemSetID) throws MException, SQLException {
		String modelSelect = "select plusacmmodelid, itemsetid "
			+ "from plusacmmodel "
            + " where itemsetid= '" + MDataString.toSQL(itemSetID) + "'"
			+ " order by plusacmmodelid";
		Statement st = dbConn.createStatement();
		ResultSet rs = st.executeQuery(modelSelect);
		try {
			while (rs.next()) {
				sync(db, dbConn, rs.getLong(1), rs.getString(2), tenantId);
			}
		} finally {
			rs.close();
			st.close();
		}
	}

	/**
	 * Builds the model query from the item set argument. For example "A, B" gives where itemsetid
	 * in ('A','B') after trimming, a single value gives an equality test, and no argument selects
	 * every model. Models are synced in id order.
	 */
	private void sync(String db, Connection dbConn, int tenantId) throws MException, SQLException {
		String modelItemSet = mo() != null ? mo().getArg("v8-cache-model-itemset") : null;
		String modelSelect = "select plusacmmodelid, itemsetid "
			+ " from plusacmmodel";
		if (modelItemSet != null) {			
			if (modelItemSet.indexOf(",") > -1) {
				String[] itemSets = modelItemSet.split(",");
				modelSelect += " where itemsetid in (";
				int count = 0;
				for (String itemSet : itemSets) {
					itemSet = itemSet.trim();
					if (count > 0) {
						modelSelect += ",";
					}
					modelSelect += "'" + MDataString.toSQL(itemSet) + "'";
					count++;
				}
				modelSelect += ")";
			} else {
				modelSelect += " where itemsetid='" + MDataString.toSQL(modelItemSet) + "'";
			}
		}
		modelSelect += " order by plusacmmodelid";
		Statement st = dbConn.createStatement();
		ResultSet rs = st.executeQuery(modelSelect);
		try {
			while (rs.next()) {
				sync(db, dbConn, rs.getLong(1), rs.getString(2), tenantId);
			}
		} finally {
			rs.close();
			st.close();
		}
	}

	/**
	 * The order matters: stored paths are loaded before the walked keys are approved, and save
	 * relies on those approvals to decide what to keep, insert or delete. The walk starts from an
	 * empty path with build 0, which VMPath.add ignores, so the model itself yields the length-0
	 * key.
	 */
	private void sync(String db, Connection dbConn, long modelId, String itemSetId, int tenantId) throws MException, SQLException {
		boolean mt = VXMT.MTMode();
		MSyncSet mss = buildSyncSet(dbConn, modelId, mt);
		VMModel vmm = iVMStatus == null ? null : iVMStatus.iVMMCat.getVMModel(modelId);
		VMPathSet pathset = new VMPathSet(modelId, itemSetId, tenantId);
		resync(dbConn, pathset, new VMPath(), modelId, 0);
		pathset.approve(mss);
		save(db, dbConn, modelId, mt, mss, vmm);
	}

	// Create a sync set of all paths
	private MSyncSet buildSyncSet(Connection dbConn, long modelId, boolean mt) throws MException, SQLException {
		// The tenant id is read only in multi-tenant mode; otherwise keys use 0.
		MSyncSet mss = new MSyncSet();
		Statement st = dbConn.createStatement();
		ResultSet rs = st.executeQuery(
			"select plusacmpathid, length, itemsetid" + (mt ? ", tenantid" : "") + "  from plusacmpath"
			+ " where modelid = " + modelId
			+ " order by plusacmpathid"
			);
		while (rs.next()) {
			buildSyncSetAdd(dbConn, modelId, mss, rs.getLong(1), rs.getInt(2), rs.getString(3), mt ? rs.getInt(4) : 0);
		}
		rs.close();
		st.close();
		return mss;
	}

	/**
	 * Rebuilds the key a stored path would have from its step rows in step order. A path of length
	 * 2 whose steps are 9 then 5 gives 2~IS~0~9~5, the same key that VMPath produces. Rows arrive
	 * in path-id order, so when two stored paths share a key, the later one with the higher id is
	 * deleted at once and the first is kept.
	 */
	private void buildSyncSetAdd(Connection dbConn, long modelId, MSyncSet mss, long pathId, int length, String itemSetId, int tenantId) throws MException, SQLException {
		String sk = length + "~" + itemSetId + "~" + tenantId;
		if (length > 0) {
			Statement st = dbConn.createStatement();
			ResultSet rs = st.executeQuery(
				  "select buildid"
				+ "  from plusacmstep"
				+ " where pathid = " + pathId
				+ " order by step"
				);
			while (rs.next()) {
				sk += "~" + rs.getLong(1);
			}
			rs.close();
			st.close();
		}
		if (mss.containsKey(sk)) {
			save_delete(dbConn, modelId, sk, pathId);
		} else {
			mss.add(sk, pathId);
		}
	}

	// Generate all paths
	private void resync(Connection dbConn, VMPathSet ps, VMPath p, long modelId, long buildId) throws MException, SQLException {
		// Adding at the front means a chain root → build 5 → build 9 ends as [9,5]. Each path is
		// added before its children are walked, so every shorter chain leading to a path is stored
		// as a path of its own.
		p.add(buildId);
		ps.add(p);
		Statement st = dbConn.createStatement();
		// Finds builds of other models, marked 'I', whose build item sits in a catalog configured
		// by a build of the current model. Each one is followed recursively on a cloned path, so
		// sibling branches do not share one list.
		ResultSet rs = st.executeQuery(
			  "select distinct b1.modelid, b1.plusacmbuildid"
			+ "  from plusacmbuild b1, plusacmxcat c, plusacmconfig f, plusacmbuild b2"
			+ " where b1.indicator = 'I'"
			+ "   and c.builditemid = b1.builditemid"
			+ "   and f.catid = c.catid"
			+ "   and b2.plusacmbuildid = f.buildid"
			+ "   and b2.modelid = " + modelId
			+ "   and b1.modelid <> " + modelId
			);
		while (rs.next()) {
			resync(dbConn, ps, p.clonePath(), rs.getLong(1), rs.getLong(2));
		}
		rs.close();
		st.close();
	}

	// Save the resolved paths
	private void save(String db, Connection dbConn, long modelId, boolean mt, MSyncSet mss, VMModel vmm) throws MException, SQLException {
		// Approved keys are activated before deletes and new keys after them. Each activation
		// records its step strings in this map, which then replaces the model's path map.
		VMPathMap map = new VMPathMap();
		if (mss.hasApproved()) {
			Iterator<String> ai = mss.getApproved().iterator();
			while (ai.hasNext()) {
				save_activate(db, dbConn, modelId, mt, mss, ai.next(), map);
			}
		}
		HashMap<String, Object> ds = mss.getDeletes();
		if (ds.size() > 0) {
			Iterator<Map.Entry<String, Object>> di = ds.entrySet().iterator();
			while (di.hasNext()) {
				Map.Entry<String, Object> d = di.next();
				save_delete(dbConn, modelId, d.getKey(), ((Long)d.getValue()).longValue());
			}
		}
		if (mss.hasNew()) {
			Iterator<String> ni = mss.getNew().iterator();
			while (ni.hasNext()) {
				save_activate(db, dbConn, modelId, mt, mss, ni.next(), map);
			}
		}
		if (vmm != null) {
			vmm.iVMPathMap = map;
		}
	}

	/**
	 * Activates the path row, then compares its stored step rows with the key. Matching steps are
	 * approved in msx, missing ones are inserted, and whatever msx reports as deletes is removed
	 * by id.
	 */
	private void save_activate(String db, Connection dbConn, long modelId, boolean mt, MSyncSet mss, String sk, VMPathMap map) throws MException, SQLException {
		String[] ss = sk.split("~");
		long pathId = save_activate_path(db, dbConn, modelId, mt, mss, sk, map, ss);
		MSyncSet msx = new MSyncSet();
		Statement st1 = dbConn.createStatement();
		ResultSet rs1 = st1.executeQuery("select plusacmstepid from plusacmstep where pathid = " + pathId);
		while (rs1.next()) {
			msx.add(rs1.getLong(1));
		}
		rs1.close();
		st1.close();
		save_activate_step(db, dbConn, modelId, mt, mss, sk, map, ss, pathId, msx);
		HashMap<String, Object> ds = msx.getDeletes();
		if (ds.size() > 0) {
			Statement st2 = dbConn.createStatement();
			Iterator<Map.Entry<String, Object>> di = ds.entrySet().iterator();
			while (di.hasNext()) {
				Map.Entry<String, Object> d = di.next();
				st2.executeUpdate("delete from plusacmstep where plusacmstepid = " + d.getKey());
			}
			st2.close();
		}
	}

	private long save_activate_path(String db, Connection dbConn, long modelId, boolean mt, MSyncSet mss, String sk, VMPathMap map, String[] ss) throws MException, SQLException {
		Object obj = mss.get(sk);
		// A key with no stored id, that is a new key, gives 0 and takes the insert branch. An
		// existing row is updated only when it is not already active.
		long pathId = obj == null ? 0 : ((Long) obj).longValue();
		Statement st = dbConn.createStatement();
		if (pathId != 0) {
			ResultSet rs = st.executeQuery("select active from plusacmpath where plusacmpathid = " + pathId);
			boolean active = false;
			if (rs.next()) {
				active = rs.getInt(1) == 1;
			}
			rs.close();
			if (!active) {
				st.executeUpdate("update plusacmpath set active = 1 where plusacmpathid = " + pathId);
			}
		} else {
			// ss holds length, item set and tenant in slots 0 to 2. The tenant column is written
			// only in multi-tenant mode.
			st.executeUpdate(
				 "insert into plusacmpath ("
				+ "  plusacmpathid, modelid, active, length, itemsetid"
				+ (mt ? ", tenantid"  : "")
				+ ") values ("
				+ nextIdentity(db, dbConn, "plusacmpath") // PlusACMPathId
				+ "," + modelId           // ModelId
				+ ", 1, " + ss[0]         // Active, Length
				+ ", '" + ss[1] + "'"     // ItemSetId
				+ (mt ? ", " + ss[2] : "")
				+ ")"
				);
			// Reads back the id just used so that the step rows can point at it.
			pathId = currIdentity(db, dbConn, "plusacmpath"); // PlusACMPathId
		}
		st.close();
		map.put("<>", pathId);
		return pathId;
	}

	private void save_activate_step(String db, Connection dbConn, long modelId, boolean mt, MSyncSet mss, String sk, VMPathMap map, String[] ss, long pathId, MSyncSet msx) throws MException, SQLException {
		String steps = "";
		Statement st = dbConn.createStatement();
		// Build ids start at slot 3 and step numbers at 1, and steps accumulates. For key
		// 2~IS~0~9~5, step 1 has pathsteps <9> and step 2 has <9><5>, and each of these strings is
		// mapped to this path id.
		for (int i=3; i<ss.length; i++) {
			steps += "<" + ss[i] + ">";
			String sql = "select plusacmstepid "
				+ " from plusacmstep"
				+ " where pathid = " + pathId
				+ "   and step = " + (i-2)
				+ "   and pathsteps = '" + steps + "'"
				+ "   and buildid = " + ss[i]
				+ "   and itemsetid = '" + ss[1] + "'"
				;
			ResultSet rs = st.executeQuery(sql);
			long stepId = 0;
			if (rs.next()) {
				stepId = rs.getLong(1);
			}
			rs.close();
			if (stepId != 0) {
				msx.approve(stepId);
			} else {
				st.executeUpdate(
					  "insert into plusacmstep ("
					+ "  plusacmstepid, pathid, step, pathsteps, buildid, itemsetid"
					+ (mt ? ", tenantid"  : "")
					+ ") values ("
					+ nextIdentity(db, dbConn, "plusacmstep") // PlusACMStepId
					+ ", " + pathId                           // PathId
					+ ", " + (i-2)                            // Step
					+ ", '" + steps + "'"                     // PathSteps
					+ ", " + ss[i]                            // BuildId
					+ ", '" + ss[1] + "'"                     // ItemSetId
					+ (mt ? ", " + ss[2] : "")
					+ ")"
					);
			}
			map.put(steps, pathId);
		}
		st.close();
	}

	/**
	 * Removes a path row together with all its step rows.
	 */
	private void save_delete(Connection dbConn, long modelId, String sk, long pathId) throws MException, SQLException {
		Statement st = dbConn.createStatement();
		st.executeUpdate("delete from plusacmpath where plusacmpathid = " + pathId);
		st.executeUpdate("delete from plusacmstep where pathid = " + pathId);
		st.close();
	}

	/**
	 * Gives the value expression for an insert: a sequence call on DB2 and Oracle, and a literal
	 * number reserved from maxsequence on SQL Server. Any other database name throws.
	 */
	private String nextIdentity(String db, Connection dbConn, String en) throws MException {
		String nextIdentity = null;
		switch (db) {
			case "DB2":
				nextIdentity = "next value for " + en + "seq";
				break;
			case "ORA":
				nextIdentity = en + "seq.nextval";
				break;
			case "SQLSERVER":
				nextIdentity = getNextIdentityForSQLServer(dbConn, en);
				break;
			default:
				throw new MException("Unknown database");
		}
		return nextIdentity;
	}
	
	// Returns the current maxreserved value from maxsequence and bumps it by one
	private String getNextIdentityForSQLServer(Connection dbConn, String entityName) throws MException {
		// Strips any prefix up to a dollar sign, so xf$metatable looks up METATABLESEQ. An empty
		// or null result makes parseLong throw NumberFormatException.
		String fixedEN = entityName.toUpperCase();
		
		int index = fixedEN.indexOf("$");
		if (index > -1) {
			fixedEN = fixedEN.substring(index+1, fixedEN.length()); 
		} 
		String sql = "(select maxreserved from maxsequence where sequencename='" +  fixedEN + "SEQ')";
		String nextIdentity = queryStringFromDBConn(dbConn, sql);
		long maxreserved = Long.parseLong(nextIdentity);
		
		maxreserved++;
		
		try (Statement stUpdate = dbConn.createStatement();) {
			stUpdate.executeUpdate("update maxsequence set maxreserved=" + maxreserved + " where sequencename='" +  fixedEN + "SEQ'");
		} catch (SQLException e) {
			throw new MException(e);
		}
		return nextIdentity;
	}

	/**
	 * On SQL Server the current id is taken as the largest value of the table's identity column.
	 */
	private long currIdentity(String db, Connection dbConn, String en) throws MException, SQLException {
		long currIdentity = 0;
		String sql = null;
		switch (db) {
			case "DB2":
				sql = "select previous value for " + en + "seq from sysibm.dual";
				currIdentity = Long.parseLong(queryStringFromDBConn(dbConn, sql));
				break;
			case "ORA":
				sql = "select " + en + "seq.currval from dual";
				currIdentity = Long.parseLong(queryStringFromDBConn(dbConn, sql));
				break;
			case "SQLSERVER":
				sql = getCurrIdentitySelectForSQLServer(dbConn, en);
				currIdentity = Long.parseLong(queryStringFromDBConn(dbConn, sql));
				break;
			default:
				throw new SQLException("Unknown database");
		}
		return currIdentity;
	}

	/**
	 * Resolves the table and column that maxsequence names for the sequence, mapping the bare
	 * METASCHEMA, METATABLE and METACOLUMN names back to their xf$ tables. It returns a max()
	 * query over them in lower case.
	 */
	private String getCurrIdentitySelectForSQLServer(Connection dbConn, String entityName) throws MException  {			
		String fixedEN = entityName.toUpperCase();
		
		int index = fixedEN.indexOf("$");
		if (index > -1) {
			fixedEN = fixedEN.substring(index+1, fixedEN.length());				 
		} 
		String sql = "(select tbname from maxsequence where sequencename='" +  fixedEN + "SEQ')" ;
		String tbName = queryStringFromDBConn(dbConn, sql);
		
		tbName = tbName.equals("METASCHEMA") ? "xf$metaschema" :
				tbName.equals("METATABLE")   ? "xf$metatable" :
					tbName.equals("METACOLUMN")  ? "xf$metacolumn" :
					tbName;
			
		sql = "select name from maxsequence where sequencename='" +  fixedEN + "SEQ'" ;

		String name = queryStringFromDBConn(dbConn,sql);

			
		sql = "select max(" + name.toLowerCase() + ") from " + tbName.toLowerCase();
				
		return sql;					
	}

	/**
	 * Returns the first column of the first row, or an empty string when there is no row. SQL
	 * errors are wrapped in MException.
	 */
	private String queryStringFromDBConn(Connection dbConn, String sql) throws MException {
		String result = "";
		try (Statement st = dbConn.createStatement()) {
			try (ResultSet rs = st.executeQuery(sql);) {
				if (rs.next()) {
					result = rs.getString(1);
				}
			}
		} catch (SQLException e) {
			throw new MException(e);
		}
		return result;		
	}	
}
