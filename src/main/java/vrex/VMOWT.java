/*
 * Tracks open work orders that carry the PM revision flag and belong to an ACTIVE preventive
 * maintenance record, grouped by the PM's asset and site, and reports each one as a warning on
 * validated nodes. When the OWT option is on, run loads every such pair once, sync adds the
 * flagged open work orders of one PM if it is active, and validate rechecks the cached entries for
 * a node's asset. Only the work order's status decides removal; the PM status is not rechecked.
 * All map changes and reads go through the synchronized map method.
 */
package vrex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import mlib.MDataString;
import mlib.MException;
import mlib.MO;
import mlib.MResultSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import v8.V8XOptions;

public class VMOWT
	extends Thread
{
	private final static Logger v8Logger = LogManager.getLogger(VMOWT.class);

	private MO iMO;
	/**
	 * Maps "assetnum~siteid" to a list of "pmuid~pmnum~wonum" values, each kept once per key.
	 */
	private Map<String, ArrayList<String>> iMap;



	public VMOWT(MO mo)
	{
		iMO = mo;
		iMap = Collections.synchronizedMap(new HashMap());
	}



	@Override
	public void run()
	{
		try
			{
			 if (!V8XOptions.isOpt(iMO, "OWT"))
			 {
			 	return;
			 }
			 checkOnStart();
			}
		catch (Exception e)
			{ v8Logger.error("Error during VMOWT.run", e); }
	}



	private void checkOnStart()
		throws MException
	{
		// Pairs each active PM with the work orders that share its number and site, have
		// plusaispmrev=1, and are not in a closed status group.
		MResultSet rs = iMO.select(
		 "select pm.pmuid, pm.assetnum, pm.siteid, pm.pmnum, wo.wonum "+
		 " from pm pm, workorder wo"+
		 " where pm.status in"+
		 " (select sd.value from synonymdomain sd"+
		 " where sd.domainid='PMSTATUS'"+
		 " and sd.maxvalue='ACTIVE')"+
		 "   and wo.pmnum = pm.pmnum"+
		 "   and wo.plusaispmrev=1"+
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

			// Example: PM 7 "PM1" on asset "B2" at site "S1" with work order "W5" adds "7~PM1~W5"
			// under "B2~S1".
			String key = mkKey(assetNum, siteId);
			String owt = mkValue(PMUId, PMNum, WONum);
			map("add|"+key+"|"+owt);
		}
		rs.close();

		v8Logger.debug(
		 "Completed - found "+(c==0?"zero":c)+
		 " open Work Orders where the PM has been revised"+
		  (c==1?"":"s"));
	}



	private void checkOnSync(MO mo, long PMUId)
		throws MException
	{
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
			String key = mkKey(ss[2], ss[3]);

			String status = ss[0];
			// Only an ACTIVE PM adds entries here. Other statuses leave existing entries as they
			// are.
			if (!status.equals("ACTIVE"))
				return;

			if (status.equals("ACTIVE"))
			{
				// Uses the same work order filter as the startup query, limited to this PM's
				// number and site.
				MResultSet rs = mo.select(
				 "select wo.wonum "+
				 " from workorder wo"+
				 " where wo.pmnum = '"+ MDataString.toSQL( ss[1] )+"'"+
				 "   and wo.siteid = '"+ MDataString.toSQL( ss[3] )+"'"+
				 "   and wo.plusaispmrev=1"+
				 "   and wo.status not in"+
				 "         (select sd.value from synonymdomain sd"+
				 "           where sd.domainid = 'WOSTATUS'"+
				 "             and sd.maxvalue in ('CAN', 'CLOSE', 'COMP', 'HISTEDIT'))"
				);
				while (rs.next())
				{
					String WONum = rs.getString(1);
					String owt = mkValue(PMUId, ss[1], WONum);
					map("add|"+key+"|"+owt);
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
	 * every get-then-change step runs under this lock.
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



	private void mapAdd(String key, String owt)
	{
		ArrayList<String> owts = iMap.get(key);
		if (owts == null)
		{
			owts = new ArrayList<String>();
			iMap.put(key, owts);
		}
		if (!owts.contains(owt))
			owts.add(owt);
	}



	/**
	 * Logs the work order number from value part 2 and leaves the emptied list in the map.
	 */
	private void mapRemove(String key, String owt)
	{
		ArrayList<String> owts = iMap.get(key);
		if (owts == null)
			return;

		if (owts.contains(owt))
		{
			String[] ss = owt.split("~");
			v8Logger.debug("[VMOWT][Remove] Work Order '"+ss[2]+"' is now closed");
			owts.remove(owt);
		}
	}



	/**
	 * A shallow clone lets vs1 iterate while other threads change the stored list.
	 */
	private ArrayList<String> mapCopy(String key)
	{
		ArrayList<String> owts = iMap.get(key);
		return owts==null ? null : (ArrayList<String>)owts.clone();
	}



	public static void validate(MO mo, VMStatus vms, VFBOMNode vn)
		throws MException
	{
		if (!V8XOptions.isOpt(mo, "OWT"))
		{
			return;
		}
		VMOWT vmowt = (VMOWT)mo.getSessionObject("VMOWT");

		VMAsset vma = vn.iVMAsset;
		if (vn.iVMAsset == null)
			return;

		String key = mkKey(vma.iAssetNum, vma.iSiteId);
		vmowt.vs1(mo, vms, vn, key);
	}



	/**
	 * Open entries get a warning. Closed entries are removed through map() after the loop
	 * finishes.
	 */
	private void vs1(MO mo, VMStatus vms, VFBOMNode vn, String key)
		throws MException
	{
		ArrayList<String> owts = map("copy|"+key);
		if (owts == null)
			return;

		ArrayList<String> rems = new ArrayList<String>();
		for (String owt : owts)
		{
			boolean isOpen = vs2(mo, key, owt);
			if (!isOpen)
			{
				rems.add("remove|"+key+"|"+owt);
				continue;
			}
			String[] ss = owt.split("~");
			// For value "7~PM1~W5" this adds "OWT~7#W:" followed by the bdiOWT narrative, with
			// "PM1" and "W5" inserted.
			vn.addMC("OWT~"+ss[0]+
			 "#W:"+
			 vms.iVMBDIMsgs.getNarrative_insertParameters(
			  "bdiOWT", new String[] {ss[1], ss[2]}));
		}

		for (String rem : rems)
		{
			map(rem);
		}
	}



	private boolean vs2(MO mo, String key, String owt)
		throws MException
	{
		// The site comes from key part 1 and the work order number from value part 2.
		String[] ss1 = key.split("~");
		String[] ss2 = owt.split("~");

		String woStat = mo.queryString(
		 "select sd.maxvalue "+
		 " from workorder wo, synonymdomain sd"+
		 " where wo.wonum = '"+MDataString.toSQL(ss2[2])+"'"+
		 "   and wo.siteid = '"+MDataString.toSQL(ss1[1])+"'"+
		 "   and sd.domainid = 'WOSTATUS'"+
		 "   and sd.value = wo.status"
		);

		// Statuses mapping to CAN, CLOSE, COMP or HISTEDIT, or a work order gone from the site,
		// mark the entry for removal.
		boolean closed = woStat == null || woStat.equals("CAN")||
		 woStat.equals("CLOSE")||
		 woStat.equals("COMP")||
		 woStat.equals("HISTEDIT");

		return !closed;
	}



	/**
	 * The id is a PM uid, passed to checkOnSync.
	 */
	public static void sync(MO mo, VMStatus vms, long id)
		throws MException
	{
		if (!V8XOptions.isOpt(mo, "OWT"))
		{
			return;
		}

		VMOWT vmowt = (VMOWT)mo.getSessionObject("VMOWT");
		vmowt.checkOnSync(mo, id);
	}



	public static void deletes(MO mo, VMStatus vms)
	{
	}



	private void deletes()
	{
	}
}
