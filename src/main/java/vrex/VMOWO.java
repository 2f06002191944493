/*
 * Tracks open work orders whose preventive maintenance record is INACTIVE, grouped by the PM's
 * asset and site, and reports each one as a warning on validated nodes. When the OWO option is on,
 * run loads all such pairs once, sync adds the open work orders of one PM if that PM is inactive,
 * and validate rechecks the cached entries for a node's asset. Entries are dropped when the PM is
 * active again, when the PM row is gone, or when the work order is closed or gone. All map access
 * is serialized through the synchronized map method's string commands.
 */
package vrex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import mlib.MDataString;
import mlib.MDate;
import mlib.MException;
import mlib.MO;
import mlib.MResultSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import v8.V8XOptions;

public class VMOWO
	extends Thread
{
	private final static Logger v8Logger = LogManager.getLogger(VMOWO.class);

	private MO iMO;
	/**
	 * Maps "assetnum~siteid" to a list of "pmuid~pmnum~wonum" values, with no duplicates per key.
	 */
	private Map<String, ArrayList<String>> iMap;



	public VMOWO(MO mo)
	{
		iMO = mo;
		iMap = Collections.synchronizedMap(new HashMap());
	}



	@Override
	public void run()
	{
		try
			{
			 // With the option off nothing is loaded, and validate and sync return before they
			 // touch the instance.
			 if (!V8XOptions.isOpt(iMO, "OWO"))
			 {
			 	return;
			 }
			 checkOnStart();
			}
		catch (Exception e)
			{ v8Logger.error("Error during VMOWO.run", e); }
	}



	private void checkOnStart()
		throws MException
	{
		// Pairs each inactive PM with the work orders that share its PM number and site and whose
		// status synonym is not CAN, CLOSE, COMP or HISTEDIT.
		MResultSet rs = iMO.select(
		 "select pm.pmuid, pm.assetnum, pm.siteid, pm.pmnum, wo.wonum "+
		 " from pm pm, workorder wo"+
		 " where pm.status in"+
		 " (select sd.value from synonymdomain sd"+
		 " where sd.domainid='PMSTATUS'"+
		 " and sd.maxvalue='INACTIVE')"+
		 "   and wo.pmnum = pm.pmnum"+
		 "   and wo.siteid = pm.siteid"+
		 "   and wo.status not in"+
		 "         (select sd.value from synonymdomain sd"+
		 "           where sd.domainid = 'WOSTATUS'"+
		 "             and sd.maxvalue in ('CAN', 'CLOSE', 'COMP', 'HISTEDIT'))"
		);

		int c = 0;
		while (rs.next())
		{
			c++;

			long PMUId = rs.getLong(1);
			String assetNum = rs.getString(2);
			String siteId   = rs.getString(3);
			String PMNum    = rs.getString(4);
			String WONum    = rs.getString(5);

			// The key uses the PM's asset and site, not the work order's. Example: PM 15 "PM3" on
			// asset "A1" at site "S2" with work order "W8" adds "15~PM3~W8" under "A1~S2".
			String key = mkKey(assetNum, siteId);
			String owo = mkValue(PMUId, PMNum, WONum);
			map("add|"+key+"|"+owo);
		}
		rs.close();

		v8Logger.debug(
		 "Completed - found "+(c==0?"zero":c)+
		 " orphan Work Order"+
		  (c==1?"":"s"));
	}



	private void checkOnSync(MO mo, long PMUId)
		throws MException
	{
		// Reads the PM's status synonym together with its number, asset and site in one row.
		String sql =
		 "select synonymdomain.maxvalue, pmnum, assetnum, pm.siteid"+
		 " from pm, synonymdomain"+
		 " where pm.status=synonymdomain.value"+
		 "  and synonymdomain.domainid='PMSTATUS'"+
		 " and pmuid = "+PMUId;
		// A null result, meaning no matching PM row, leaves the map unchanged.
		String[] ss = mo.query(sql);
		if (ss != null)
		{
			// Any null column stops the method and logs the SQL, before a key is built from those
			// values.
			if (ss[0]==null || ss[1]==null || ss[2]==null || ss[3]==null)
			{
				v8Logger.warn("VMOWO check on sync returned invalid data"+sql);
				return;
			}

			String key = mkKey(ss[2], ss[3]);

			String status = ss[0];
			// Only an inactive PM adds entries. Entries for a PM that is active again are not
			// removed here; vs2 drops them at validation.
			if (!status.equals("INACTIVE"))
				return;

			if (status.equals("INACTIVE"))
			{
				// Finds work orders at the PM's own site by PM number. The PMUId passed in is
				// reused in each value, so it matches the values loaded at startup.
				MResultSet rs = mo.select(
				 "select wo.wonum "+
				 " from workorder wo"+
				 " where wo.pmnum = '"+ MDataString.toSQL( ss[1] )+"'"+
				 "   and wo.siteid = '"+ MDataString.toSQL( ss[3] )+"'"+
				 "   and wo.status not in"+
				 "         (select sd.value from synonymdomain sd"+
				 "           where sd.domainid = 'WOSTATUS'"+
				 "             and sd.maxvalue in ('CAN', 'CLOSE', 'COMP', 'HISTEDIT'))"
				);
				while (rs.next())
				{
					String WONum = rs.getString(1);
					String owo = mkValue(PMUId, ss[1], WONum);
					map("add|"+key+"|"+owo);
				}
				rs.close();
				return;
			}
		}
	}



	private static String mkKey(String assetNum, String siteId)
	{
		return assetNum+"~"+siteId;
	}



	private static String mkValue(long PMUId, String PMNum, String WONum)
	{
		return PMUId+"~"+PMNum+"~"+WONum;
	}



	/**
	 * Accepts "add|key|value", "remove|key|value" and "copy|key". Only copy returns a list, and
	 * the lock makes each get-then-change step atomic.
	 */
	private synchronized ArrayList<String> map(String cmd)
	{
		String[] ss = cmd.split("\\|");
		if (ss[0].equals("add"))
			mapAdd(ss[1], ss[2]);
		else if (ss[0].equals("remove"))
			mapRemove(ss[1], ss[2]);
		else if (ss[0].equals("copy"))
			return mapCopy(ss[1]);

		return null;
	}



	private void mapAdd(String key, String owo)
	{
		ArrayList<String> owos = iMap.get(key);
		if (owos == null)
		{
			owos = new ArrayList<String>();
			iMap.put(key, owos);
		}
		if (!owos.contains(owo))
			owos.add(owo);
	}



	/**
	 * Logs the work order number from value part 2. The emptied list is left in the map.
	 */
	private void mapRemove(String key, String owo)
	{
		ArrayList<String> owos = iMap.get(key);
		if (owos == null)
			return;

		if (owos.contains(owo))
		{
			String[] ss = owo.split("~");
			v8Logger.debug("[VMOWO][Remove] Work Order '"+ss[2]+"' is now closed");
			owos.remove(owo);
		}
	}



	/**
	 * A shallow clone, so callers iterate outside the lock.
	 */
	private ArrayList<String> mapCopy(String key)
	{
		ArrayList<String> owos = iMap.get(key);
		return owos==null ? null : (ArrayList<String>)owos.clone();
	}



	public static void validate(MO mo, VMStatus vms, VFBOMNode vn)
		throws MException
	{
		if (!V8XOptions.isOpt(mo, "OWO"))
		{
			return;
		}
		VMOWO vmowo = (VMOWO)mo.getSessionObject("VMOWO");

		VMAsset vma = vn.iVMAsset;
		if (vn.iVMAsset == null)
			return;

		String key = mkKey(vma.iAssetNum, vma.iSiteId);
		vmowo.vs1(mo, vms, vn, key);
	}



	/**
	 * Collects the values that vs2 reports as not open and removes them after the loop.
	 */
	private void vs1(MO mo, VMStatus vms, VFBOMNode vn, String key)
		throws MException
	{
		ArrayList<String> owos = map("copy|"+key);
		if (owos == null)
			return;

		ArrayList<String> rems = new ArrayList<String>();
		for (String owo : owos)
		{
			boolean isOpen = vs2(mo, key, owo);
			if (!isOpen)
			{
				rems.add("remove|"+key+"|"+owo);
				continue;
			}
			String[] ss = owo.split("~");
			// For value "15~PM3~W8" this adds "OWO~15#W:" followed by the bdiOWO narrative, with
			// "PM3" and "W8" inserted.
			vn.addMC("OWO~"+ss[0]+
			 "#W:"+
			 vms.iVMBDIMsgs.getNarrative_insertParameters(
			  "bdiOWO", new String[] {ss[1], ss[2]}));
		}

		for (String rem : rems)
		{
			map(rem);
		}
	}



	private boolean vs2(MO mo, String key, String owo)
		throws MException
	{
		String[] ss1 = key.split("~");
		String[] ss2 = owo.split("~");

		// A PM that is ACTIVE again, or whose row is gone (null pmStat), removes the entry before
		// any work order lookup.
		String pmStat = mo.queryString(
		 "select sd.maxvalue "+
		 " from pm, synonymdomain sd"+
		 " where pm.pmuid ="+ss2[0]+
		 "   and pm.siteid = '"+MDataString.toSQL(ss1[1])+"'"+
		 "   and sd.domainid = 'PMSTATUS'"+
		 "   and sd.value = pm.status"
		);

		if (pmStat == null || pmStat.equals("ACTIVE"))
			return false;

		// Entries whose work order reached a closed status, or is gone from the site, are also
		// removed.
		String woStat = mo.queryString(
		 "select sd.maxvalue "+
		 " from workorder wo, synonymdomain sd"+
		 " where wo.wonum = '"+MDataString.toSQL(ss2[2])+"'"+
		 "   and wo.siteid = '"+MDataString.toSQL(ss1[1])+"'"+
		 "   and sd.domainid = 'WOSTATUS'"+
		 "   and sd.value = wo.status"
		);

		boolean closed = woStat == null ||
		 woStat.equals("CAN")||
		 woStat.equals("CLOSE")||
		 woStat.equals("COMP")||
		 woStat.equals("HISTEDIT");

		return !closed;
	}



	/**
	 * Sets the PM's changedate to the current date, which MDate turns into database text, then
	 * commits on the same MO.
	 */
	public static void updatePM(MO mo, long PMUId)
		throws MException
	{
		mo.update("update pm set changedate = "+MDate.dbToDate(mo, MDate.dateNow())+
		 " where pmuid = "+PMUId);
		mo.commit();

	}



	/**
	 * The id is a PM uid.
	 */
	public static void sync(MO mo, VMStatus vms, long id)
		throws MException
	{
		if (!V8XOptions.isOpt(mo, "OWO"))
		{
			return;
		}

		VMOWO vmowo = (VMOWO)mo.getSessionObject("VMOWO");
		vmowo.checkOnSync(mo, id);
	}



	public static void deletes(MO mo, VMStatus vms)
	{
	}



	private void deletes()
	{
	}
}
