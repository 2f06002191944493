package vxmt;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mlib.MException;
import mlib.MO;
import mlib.MResultSet;
import mlib.MStart;
import mlib.XDBConnection;

/**
 * Installs or removes the V8 user in the Multi-Tenant select permissions and insert triggers
 */
public class MTInstall {
	/**
	 * main(String[] args) to execute this java class
	 */
	public static void main(String[] args) {
		try {
			install(args);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private static void install(String[] args) 
		throws MException {
		System.out.println("--- Start V8 MT Installation ---");

		// default ini when no args are given
		if(args.length == 0) {
			args = new String[]{ "ini=v8.ini" };
		}

		// Only the first argument reaches MStart; the second picks install or remove.
		MO mo = new MStart(new String[]{ args[0] }).iMO;
		
		XDBConnection.dbConn(mo);

		// Any second argument other than "Install", in any letter case, means remove.
		boolean inst = args.length < 2 || args[1].equalsIgnoreCase("Install");
		System.out.println("[MTInstall][Install] I/R mode ["+(inst? "Install" : "Remove")+"]");

		boolean mt = VXMT.MTMode(mo);

		if(!mt) {
			throw new MException("[MTInstall][Install] Error: V8 is not running in MT mode");
		}

		// The DDL runs on the standard Maximo connection, not the V8 user connection that VXMT set
		// up.
		VXMT.setXDBConnection(mo, "Maximo");
    
		install_onSelect(mo, inst);
    
		install_onInsert(mo, inst);

		System.out.println("--- end ---");
	}
	
	private static void install_onSelect(MO mo, boolean inst) 
		throws MException {
		// view_permission:
		// select permissions use the V8 user id [v8-db-user].

		String v8user = VXMT.getV8User(mo); // [v8-db-user]
		String[] ctrlText = VXMT.getCtrlText(mo); // 0=<Base> 1=<New> 2=<Old>

		// The control texts are quoted into the regex, so they match as the literal rule text.
		Pattern newPattern = Pattern.compile("^[(].+[)] "+Pattern.quote(ctrlText[1])+"$");
		Pattern oldPattern = Pattern.compile("^[(].+[)] "+Pattern.quote(ctrlText[2])+"$");
		Pattern[] patterns = { newPattern, oldPattern };
		
		// CRAFT
			String result = onSelect(mo, inst, v8user, ctrlText, patterns, "CRAFT");
			System.out.println("  >>> [OnSelect] CRAFT"+" - "+result);

		// MX (all)
		MResultSet rs = mo.select("select Name from MetaTable where XDBCode = 'MX' order by Name");

		while(rs.next()) {
			String tableName = rs.getString(1);

			String tableResult = onSelect(mo, inst, v8user, ctrlText, patterns, tableName);

			System.out.println("  >>> [OnSelect]"+" "+tableName+" - "+tableResult);
		}

		rs.close();
	}
	
	// [v8-db-user]
	private static String onSelect(MO mo, boolean inst, String v8user, String[] ctrlText, Pattern[] patterns, String tableName) 
		throws MException {
		
		String ctrlName = tableName.toUpperCase()+"_RULES"; // <table>_RULES

		// <table> select rule mentions V8User
		String ruleText = null;

		try {
			ruleText = mo.queryString("select RuleText from SysCat.Controls where ControlName = '"+ctrlName+"'");
		} catch(Exception e) {
			// A failing query is reported in the result text, so one table does not stop the
			// others.
			return "error\n"+e;
		}

		if(ruleText == null) {
			return "no SysCat.Controls RuleText";
		}

		// <table>.RuleText
		ruleText = ruleText.trim();
		// Whitespace is collapsed to single spaces so the stored rule text can be compared with
		// the configured texts however the database formatted it.
		ruleText = ruleText.replaceAll("[ \r\n\t]+", " ");

		// installed / already installed
		Matcher m1 = patterns[0].matcher(ruleText);
		String installed = m1.find()? m1.group() : null;

		if(installed != null) {
			// install
			if(inst) {
				return "already installed";
			}

			// remove
			return onSelect_remove(mo, v8user, ctrlText, tableName, ctrlName, ruleText);
		}

		// remove: not installed, left alone
		if(!inst) {
			return "not installed";
		}

		// old installed?
		Matcher m2 = patterns[1].matcher(ruleText);
		String oldInstalled = m2.find()? m2.group() : null;
		
		if(oldInstalled != null) {
			// truncate RuleText
			// - so that we can re-use onSelect_install
			ruleText = ruleText.substring(1, ruleText.lastIndexOf(") OR"));
		}

		// install (/ re-install)
		return onSelect_install(mo, v8user, ctrlText, tableName, ctrlName, ruleText);
	}
	
	// [v8-db-user]
	private static String onSelect_install(MO mo, String v8user, String[] ctrlText, String tableName, String ctrlName, String ruleText) 
		throws MException {
		
		mo.update$(
				"create or replace permission "+ctrlName
				+"     on "+tableName.toUpperCase()+" TAB for rows"
				+"  where ("+ruleText+") "+ctrlText[1] // Named Allow
				+" enforced for all access enable");

		mo.commit$();

		// V8
		return "installed "+v8user;
	}
	
	private static String onSelect_remove(MO mo, String v8user, String[] ctrlText, String tableName, String ctrlName, String ruleText) 
		throws MException {
		
		// truncate RuleText
		ruleText = ruleText.substring(1, ruleText.lastIndexOf(") OR"));

		mo.update$(
				"create or replace permission "+ctrlName
				+"     on "+tableName.toUpperCase()+" TAB for rows"
				+"  where "+ruleText
				+" enforced for all access enable");

		mo.commit$();

		// V8
		return "removed "+v8user;
	}
	
	// [v8-db-user]
	private static void install_onInsert(MO mo, boolean inst) 
		throws MException {
		// edit_permission:
		// insert permissions use the V8 user id [v8-db-user].

		String v8user = VXMT.getV8User(mo); // [v8-db-user]
		String[] insertTables = VXMT.getInsertTables(mo);
		String[] trigText = VXMT.getTrigText(mo); // 0=<Base> 1=<New> 2=<Old>
		
		String result = onInsert(mo, inst, v8user, trigText, "CRAFT");
		System.out.println("  >>> [OnInsert]"+" CRAFT - "+result);

		for(String tableName : insertTables) {
			String tableResult = onInsert(mo, inst, v8user, trigText, tableName.toUpperCase());
			System.out.println("  >>> [OnInsert]"+" "+tableName.toUpperCase()+" - "+tableResult);
		}
	}
	
	// [v8-db-user]
	private static String onInsert(MO mo, boolean inst, String v8user, String[] trigText, String tableName) 
		throws MException {

		// <table> insert trigger mentions V8User

		// insert trigger of the table whose name ends with 'M'
		String triggerName = mo.queryString("select TrigName"
									+"  from SysCat.Triggers"
									+" where TrigName like '%M' escape '\\'"
									+"   and TrigEvent='I'"
									+"   and TabName = '"+tableName.toUpperCase()+"'");
		
		// <table>.TrigText
		String triggerText = null;

		try {
			triggerText = mo.queryString("select Text"
							+"  from SysCat.Triggers"
							+" where TrigName = '"+triggerName+"'"); // the whole TEXT, however long
		} catch(Exception e) {
			return "(error)\n"+e;
		}

		if(triggerText == null) {
			return "no SysCat.Triggers Text for "+triggerName;
		}
		
		triggerText = triggerText.trim();
		triggerText = triggerText.replaceAll("[ \r\n\t]+", " ");

		// Texts without the base clause are left alone, since the replacements below would not
		// find it.
		if(!triggerText.contains(trigText[0])) {
			return "unexpected SysCat.Triggers Text for "+triggerName;
		}

		String action = "installed";

		// installed / already installed
		if(triggerText.contains(trigText[1])) {
			// install
			if(inst) {
				return "already installed";
			}

			// remove
			triggerText = triggerText.replace(trigText[1], trigText[0]);
			action = "removed";
		}
		else {
			// remove: not installed, left alone
			if(!inst) {
				return "not installed";
			}

			if(triggerText.contains(trigText[2])) {
				// old installed
				triggerText = triggerText.replace(trigText[2], trigText[0]);
			}

			// install
			triggerText = triggerText.replace(trigText[0], trigText[1]);
		}

		try {
			// A failed drop is ignored, so recreating the trigger also works when the drop does
			// not succeed.
			mo.update$("drop trigger "+triggerName);
		} catch(Exception ignore) { }

		// The whole trigger text read from SysCat.Triggers is run again as DDL.
		mo.update$(triggerText);
		mo.commit$();

		return action+" "+v8user;
	}
}
