/*
 * Keeps one shared VXMT, created from the first non-null MO passed to get(mo), that reads the
 * multi-tenant config file, builds rule and trigger texts for the configured V8 user, and opens a
 * second DB2 connection as that user. Through that connection it probes the catalog and metadata
 * to decide whether MT mode is on. The static accessors all read fields off that shared instance.
 * setXDBConnection moves an MO between the saved standard and V8 connections. The ctrl helpers
 * build TenantId predicates to append to an existing where clause.
 */
package vxmt;

import mlib.MException;
import mlib.MFileSpec;
import mlib.MLogic;
import mlib.MO;
import mlib.XDBConnection;
import mlib.XMLReader;
import mlib.XO;
import mlib.XOLookup;

/**
 * V(8) Customer Multi-Tenant (MT) Support for XDB Application
 */
public class VXMT extends MLogic {
	// properties/constants
	private static VXMT iVXMT;
	/**
	 * Stays false when the config arg is absent or "X", or when a probe in init fails outside
	 * debug mode.
	 */
	private boolean iMTMode; // false=SingleTenant, true=MultiTenant
	private String iV8User;
	private String iV8Password;
	private String iV8OldUser;
	/**
	 * Index 0 keeps the [v8-db-user] placeholder, index 1 has it replaced by iV8User, and index 2
	 * has it replaced by iV8OldUser.
	 */
	private String[] iCtrlText; // 0=<Base> 1=<New> 2=<Old>
	private String[] iInsertTables;
	private String[] iTrigText; // 0=<Base> 1=<New> 2=<Old>
	private XDBConnection iXDBMaximo;
	private XDBConnection iXDBV8;

	public VXMT(MO mo) 
		throws MException {
		super(mo);

		init();
	}

	public static VXMT get() 
		throws MException {
		return get(null);
	}

	public static VXMT get(MO mo) 
		throws MException {
		
		// Only the first call with a non-null MO builds the instance, and later MO values are
		// ignored. A call with null before that returns null.
		if(iVXMT == null && mo != null) {
			iVXMT = new VXMT(mo);
		}

		return iVXMT;
	}

	// V8-MT-Config
	private void init() 
		throws MException {
		
		String mtConfigPath = mo().getArg("V8-MT-Config");

		// On this branch every field stays null and iMTMode stays false, so the accessors return
		// null.
		if(mtConfigPath == null || mtConfigPath.equalsIgnoreCase("X")) {
			// MT switched off
		}
		else {
			String fileSpec = MFileSpec.spec(mo(), mtConfigPath);
			XO mtConfig = XMLReader.read(mo(), fileSpec);

			// V8-MT-Config
				// arg V8-DB-User
				XO v8UserXO = XOLookup.lookup(mtConfig, "V8-DB-User");

				if(v8UserXO == null) {
					throw new MException("[VXMT][Init] <V8-DB-User> not specified in "+fileSpec);
				}

				iV8User = (String)v8UserXO.getValue();

				// arg V8-DB-Password
				XO v8PasswordXO = XOLookup.lookup(mtConfig, "V8-DB-Password");

				if(v8PasswordXO == null) {
					throw new MException("[VXMT][Init] <V8-DB-Password> not specified in "+fileSpec);
				}

				iV8Password = (String)v8PasswordXO.getValue();

				// arg V8-Old-DB-User
				XO oldUserXO = XOLookup.lookup(mtConfig, "V8-Old-DB-User");

				// The old user is optional and falls back to a fixed name, so index 2 of the rule
				// and trigger texts always exists.
				iV8OldUser = oldUserXO == null? "V8XXX" : (String)oldUserXO.getValue();

				// V8-Control-Rule
				XO ruleTextXO = XOLookup.lookup(mtConfig, "V8-Control-Rule-Text");

				if(ruleTextXO == null) {
					throw new MException("[VXMT][Init] <V8-Control-Rule-Text> not specified in "+fileSpec);
				}

				String ruleText = (String)ruleTextXO.getValue();
				// RuleText
					// <Control>.RuleText
					String ruleTextV8User = ruleText.replace("[v8-db-user]", iV8User);
					// For example, with rule text "(U = '[v8-db-user]')" and user V8A, index 1
					// becomes "(U = 'V8A')". Index 0 keeps the placeholder.
					String ruleTextOldUser = ruleText.replace("[v8-db-user]", iV8OldUser);

				iCtrlText = new String[]{ ruleText, ruleTextV8User, ruleTextOldUser }; // 0=<Base> 1=<New> 2=<Old>

				// V8-Insert-Tables
				XO insertTablesXO = XOLookup.lookup(mtConfig, "V8-Insert-Tables");

				if(insertTablesXO == null) {
					throw new MException("[VXMT][Init] <V8-Insert-Tables> not specified in "+fileSpec);
				}

				// "ASSET, WORKORDER" becomes ["ASSET","WORKORDER"] after the trim loop. A doubled
				// comma leaves an empty entry.
				iInsertTables = ((String)insertTablesXO.getValue()).split(",");

				for(int i = 0; i < iInsertTables.length; i++) {
					iInsertTables[i] = iInsertTables[i].trim();
				}

				// V8-Trigger-Text
				XO trigTextXO = XOLookup.lookup(mtConfig, "V8-Trigger-Text");

				if(trigTextXO == null) {
					throw new MException("[VXMT][Init] <V8-Trigger-Text> not specified in "+fileSpec);
				}

				String trigText = (String)trigTextXO.getValue();
				// Text
					int i = trigText.lastIndexOf(" AND ");
					// <Table>.TrigText
					String trigTextBase = trigText.substring(0, i);
					String trigTextV8User = trigText.replace("[v8-db-user]", iV8User);
					String trigTextOldUser = trigText.replace("[v8-db-user]", iV8OldUser);
				
				// The base is the text before the last " AND ", with no user substituted. For "A
				// AND B AND X='[v8-db-user]'" it is "A AND B". If the text has no " AND ",
				// lastIndexOf gives -1 and substring throws.
				iTrigText = new String[]{ trigTextBase, trigTextV8User, trigTextOldUser };

			// standard Maximo connection
			iXDBMaximo = mo().getDBConnection();
			
			// Runs on the standard connection and is committed before the V8 connection is opened.
			mo().update$("grant dataaccess on database to user "+iV8User);
			mo().commit$();
			
			// V8 user connection
			iXDBV8 = dbConn(mo(), this);
			// From here on, queries on this MO run as the V8 user, so the probes below see what
			// that user may see.
			mo().setDBConnection(iXDBV8);
			mo().getDBConnection().setExtFlag(true);

			mo().commit$();

			boolean debug = mo().getArg("V8-MT-Debug-Mode", "N").equals("Y");

			// MT checks as seen by the V8 user
			int controlCount = 0;
			int tenantRegCount = 0;
			int assetTenantColumn = 0;
			int acaCatTenantColumn = 0;

			// Each probe swallows its failure and leaves its value at 0, which the test below
			// reads as not MT.
			try {
				controlCount = mo().queryInt("select count(*) from SysCat.Controls");
			} catch(Exception e) {
				if(debug) {
					System.out.println(e.toString());
				}
			}

			try {
				tenantRegCount = mo().queryInt("select count(*) from TenantReg");
			} catch(Exception e) {
				if(debug) {
					System.out.println(e.toString());
				}
			}

			try {
				assetTenantColumn = mo().queryInt("select c.MetaColumnId"
											+"  from MetaTable t, MetaColumn c"
											+" where t.Name = 'ASSET'"
											+"   and c.MetaTableId = t.MetaTableId"
											+"   and c.Name = 'TENANTID'");
			} catch(Exception e) {
				if(debug) {
					System.out.println(e.toString());
				}
			}

			try {
				acaCatTenantColumn = mo().queryInt("select c.MetaColumnId"
											+"  from MetaTable t, MetaColumn c"
											+" where t.Name = 'PLUSACACAT'"
											+"   and c.MetaTableId = t.MetaTableId"
											+"   and c.Name = 'TENANTID'");
			} catch(Exception e) {
				if(debug) {
					System.out.println(e.toString());
				}
			}

			System.out.println("[VXMT][Init] MT Mode: "+controlCount+"-"+tenantRegCount+"-"+assetTenantColumn+"-"+acaCatTenantColumn+(debug? " [*]" : ""));

			// MT needs at least one control and a TENANTID column on both ASSET and PLUSACACAT.
			// tenantRegCount is only printed. Debug mode skips the test and forces MT on.
			if(!debug && (controlCount < 1 || assetTenantColumn < 1 || acaCatTenantColumn < 1)) {
				// not MT: back to the standard Maximo connection
				mo().setDBConnection(iXDBMaximo);
				mo().getDBConnection().setExtFlag(true);
				return;
			}

			iMTMode = true;
		}
	}

	/**
	* Returns whether MT mode is on, without creating the VXMT instance.
	*/
	public static boolean MTMode() 
		throws MException {
		
		VXMT vxmt = get(null);

		// Unlike MTMode(mo), this never creates the instance, so it returns false before any
		// get(mo).
		return vxmt != null && vxmt.iMTMode ? true : false;
	}

	public static boolean MTMode(MO mo) 
		throws MException {

		VXMT vxmt = get(mo);
		// Creates the instance on first use, which runs init and its grant and probes.
		return vxmt.iMTMode;
	}

	public static String getV8User(MO mo) 
		throws MException {

		VXMT vxmt = get(mo);
		return vxmt.iV8User;
	}

	public static String[] getCtrlText(MO mo) 
		throws MException {
		
		VXMT vxmt = get(mo);
		return vxmt.iCtrlText; // 0=<Base> 1=<New> 2=<Old>
	}

	public static String[] getInsertTables(MO mo) 
		throws MException {
		
		VXMT vxmt = get(mo);
		return vxmt.iInsertTables;
	}

	public static String[] getTrigText(MO mo) 
		throws MException {
		
		VXMT vxmt = get(mo);
		return vxmt.iTrigText; // 0=<Base> 1=<New> 2=<Old>
	}

	/**
	 * Provide either Maximo or V8, to switch the MO DBConnection to either the standard Maximo connection or the V8 user connection.
	 */
	public static void setXDBConnection(MO mo, String name) 
		throws MException {

		XDBConnection xdbc = getXDBConnection(mo, name);

		mo.setDBConnection(xdbc);
		mo.getDBConnection().setExtFlag(true);
	}

	private static XDBConnection getXDBConnection(MO mo, String name) 
		throws MException {

		VXMT vxmt = get(mo);

		// Case-sensitive, so "maximo" throws. Before MT init both fields are null, and the MO
		// would be given a null connection.
		if(name.equals("Maximo")) {
			return vxmt.iXDBMaximo;
		}
		else if(name.equals("V8")) {
			return vxmt.iXDBV8;
		}
		else {
			throw new MException("[VXMT][GetXDBConnection] Error: unrecognized database connection: "+name);
		}
	}

	public static String ctrl(int id) {

		// Id 0 adds no filter. ctrl(5) gives " and TenantId = 5".
		return id == 0? "" : " and TenantId = "+id;
	}

	public static String ctrl(String alias, int id) {

		return id == 0? "" : " and "+alias+".TenantId = "+id;
	}

	// also accepts rows of TenantId 0
	public static String ctrlIS(String alias, int id) {
		// ctrlIS("a", 5) gives " and (a.TenantId = 5 or a.TenantId = 0)". The parentheses keep the
		// "or" from escaping the enclosing and-chain.
		return id == 0? 
					"" :
					" and ("+alias+".TenantId = "+id
							+" or "
							+alias+".TenantId = 0)";
    }

	public static XDBConnection dbConn(MO mo, VXMT vxmt) 
		throws MException {

		try {
			String connect = mo.getArg("xdb-connect-db2");
			// Uses the user and password already loaded by init, so this can only be called after
			// the config has been read. The schema defaults to MAXIMO.
			String schemaName = mo.getArg("xdb-schema-name", "MAXIMO");

			return XDBConnection.dbConn(XDBConnection.DBProductName.DB2, schemaName, connect, vxmt.iV8User, vxmt.iV8Password);
		} catch(MException e) {
			// The cause is not chained, so only the user name appears in the error.
			throw new MException("[VXMT][DBConn] Error: failed to connect as user "+vxmt.iV8User);
		}
	}

	/**
	 * Grants DBADM on the database to the V8 user.
	 */
	public static void V8UserGrants(MO mo) 
		throws MException {
		
		VXMT vxmt = get(mo);

		try {
			// Goes through update, which prints the SQL and commits.
			update(mo, "GRANT DBADM ON DATABASE TO USER "+vxmt.iV8User);
		} catch(MException e) {
			e.printStackTrace();
			throw new MException("[VXMT][V8UserGrants] Error: failed to setup user "+vxmt.iV8User);
		}
	}

	private static void update(MO mo, String sql)
		throws MException {

		System.out.println("[VXMT][Update] "+sql);
		mo.update(sql);
		mo.commit();
	}
}
