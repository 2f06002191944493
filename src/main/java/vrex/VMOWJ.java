/*
 * Keeps an in-memory list, per asset and site, of open work orders that carry the job plan
 * revision flag and match their job plan by number and revision, and turns each one into a warning
 * on validated nodes. When the OWJ option is on, run fills the map once from the database, sync
 * adds the work orders of one active job plan, and validate rechecks the cached work orders for a
 * node's asset. Every read and write of the map goes through the synchronized map method as a
 * '|'-separated command string. The static validate and sync call into the instance stored under
 * the session key "VMOWJ".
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

/**
 * Extends Thread so that start() runs the startup load on its own thread, while validate and sync
 * run on the caller's thread against the same map.
 */
public class VMOWJ
	extends Thread
{
	private final static Logger v8Logger = LogManager.getLogger(VMOWJ.class);

	private MO iMO;
	/**
	 * Maps "assetnum~siteid" to a list of "jobplanid~jpnum~wonum" values. Each value is kept once
	 * per key. The get-then-put steps in mapAdd depend on the lock in map(), not on the
	 * synchronized wrapper alone.
	 */
	private Map<String, ArrayList<String>> iMap;



	public VMOWJ(MO mo)
	{
		iMO = mo;
		iMap = Collections.synchronizedMap(new HashMap());
	}



	/**
	 * An exception is logged and ends the thread, so the map keeps whatever rows were added before
	 * the failure.
	 */
	@Override
	public void run()
	{
		try
			{
			 if (!V8XOptions.isOpt(iMO, "OWJ"))
			 {
			 	return;
			 }
			 checkOnStart();
			}
		catch (Exception e)
			{ v8Logger.error("Error during VMOWJ.run", e); }
	}



	private void checkOnStart()
		throws MException
	{
		// Job plan scope matches when it is global (no org or site), org-wide, or specific to the
		// work order's site. Work orders whose status synonym maps to CAN, CLOSE, COMP or HISTEDIT
		// are left out.
		MResultSet rs = iMO.select(
		 "select jp.jobplanid, wo.assetnum, wo.siteid, jp.jpnum, wo.wonum "+
		 " from jobplan jp, workorder wo"+
		 " where wo.jpnum = jp.jpnum"+
		 "   and wo.pluscjprevnum = jp.pluscrevnum"+
		 "   and wo.plusaisjprev=1"+
		 "   and ((jp.orgid is null and jp.siteid is null)"+
			" or (jp.orgid=wo.orgid and jp.siteid is null)"+
			" or (jp.orgid=wo.orgid and jp.siteid=wo.siteid))"+
		 "   and wo.status not in"+
		 "         (select sd.value from synonymdomain sd"+
		 "           where sd.domainid = 'WOSTATUS'"+
		 "             and sd.maxvalue in ('CAN', 'CLOSE', 'COMP', 'HISTEDIT'))"
		);

		// Counts rows, not distinct map entries, so duplicate rows that mapAdd skips still raise
		// the logged total.
		int c = 0;
		while (rs.next())
		{
			c++;

			long jobPlanId = rs.getLong(1);
			String assetNum = rs.getString(2);
			String siteId   = rs.getString(3);
			String JPNum    = rs.getString(4);
			String WONum    = rs.getString(5);

			// Example: asset "A100", site "S1", job plan 42 "JP7", work order "W9" gives the
			// command "add|A100~S1|42~JP7~W9". Fields must not contain '|' or '~', because map()
			// and vs2 split on them.
			String key = mkKey(assetNum, siteId);
			String owj = mkValue(jobPlanId, JPNum, WONum);
			map("add|"+key+"|"+owj);
		}
		rs.close();

		// With c=1 the message reads "found 1 open Work Order where the Job Plan has been
		// revised". With c=0 it reads "found zero open Work Orders ...".
		v8Logger.info(
		 "Completed - found "+(c==0?"zero":c)+
		 " open Work Orders where the Job Plan has been revised"+
		  (c==1?"":"s"));
	}



	/**
	 * Unlike the startup query, this one does not match the revision number, requires the job plan
	 * to be ACTIVE, and filters on one job plan id. It only adds entries. Entries are removed only
	 * when validate finds them closed.
	 */
	private void checkOnSync(MO mo, long jobPlanId)
		throws MException
	{
		MResultSet rs = iMO.select(
		 "select distinct wo.assetnum, wo.siteid, jp.jpnum, wo.wonum "+
		 " from jobplan jp, workorder wo"+
		 " where wo.jpnum = jp.jpnum"+
		 "   and wo.plusaisjprev=1"+
		 "   and ((jp.orgid is null and jp.siteid is null)"+
			" or (jp.orgid=wo.orgid and jp.siteid is null)"+
			" or (jp.orgid=wo.orgid and jp.siteid=wo.siteid))"+
		 "   and wo.status not in"+
		 "         (select sd.value from synonymdomain sd"+
		 "           where sd.domainid = 'WOSTATUS'"+
		 "             and sd.maxvalue in ('CAN', 'CLOSE', 'COMP', 'HISTEDIT'))"+
		 "   and jp.status in (select value from synonymdomain where domainid='JOBPLANSTATUS' and maxvalue='ACTIVE')"+
		 "   and jp.jobplanid="+jobPlanId
		);

		while (rs.next())
		{
			String assetNum = rs.getString(1);
			String siteId   = rs.getString(2);
			String JPNum    = rs.getString(3);
			String WONum    = rs.getString(4);

			String key = mkKey(assetNum, siteId);
			String owj = mkValue(jobPlanId, JPNum, WONum);
			map("add|"+key+"|"+owj);
		}
		rs.close();
	}



	private static String mkKey(String assetNum, String siteId)
	{
		return assetNum+"~"+siteId;
	}



	private static String mkValue(long jobPlanId, String JPNum, String WONum)
	{
		return jobPlanId+"~"+JPNum+"~"+WONum;
	}



	/**
	 * Single locked entry point for the map. It takes the commands "add|key|value",
	 * "remove|key|value" and "copy|key". Only copy returns a list; add, remove and any unknown
	 * command return null.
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



	/**
	 * Creates the list the first time a key is added. The contains check is a linear scan of that
	 * key's list.
	 */
	private void mapAdd(String key, String owj)
	{
		ArrayList<String> owjs = iMap.get(key);
		if (owjs == null)
		{
			owjs = new ArrayList<String>();
			iMap.put(key, owjs);
		}
		if (!owjs.contains(owj))
			owjs.add(owj);
	}



	/**
	 * A list emptied by removal stays in the map, so a later copy returns an empty list rather
	 * than null.
	 */
	private void mapRemove(String key, String owj)
	{
		ArrayList<String> owjs = iMap.get(key);
		if (owjs == null)
			return;

		if (owjs.contains(owj))
		{
			String[] ss = owj.split("~");
			v8Logger.debug("[VMOWJ][Remove] Work Order '"+ss[2]+"' is now closed");
			owjs.remove(owj);
		}
	}



	/**
	 * Returns a shallow clone, so vs1 can iterate without holding the lock while other threads
	 * change the stored list. The elements are immutable strings.
	 */
	private ArrayList<String> mapCopy(String key)
	{
		ArrayList<String> owjs = iMap.get(key);
		return owjs==null ? null : (ArrayList<String>)owjs.clone();
	}



	public static void validate(MO mo, VMStatus vms, VFBOMNode vn)
		throws MException
	{
		if (!V8XOptions.isOpt(mo, "OWJ"))
		{
			return;
		}
		// The session must already hold a VMOWJ under this key when the option is on.
		VMOWJ vmowj = (VMOWJ)mo.getSessionObject("VMOWJ");

		VMAsset vma = vn.iVMAsset;
		if (vn.iVMAsset == null)
			return;

		String key = mkKey(vma.iAssetNum, vma.iSiteId);
		vmowj.vs1(mo, vms, vn, key);
	}



	/**
	 * Each cached value costs one status query in vs2. Closed values are collected and then
	 * removed one command at a time after the loop, each under the lock.
	 */
	private void vs1(MO mo, VMStatus vms, VFBOMNode vn, String key)
		throws MException
	{
		ArrayList<String> owjs = map("copy|"+key);
		if (owjs == null)
			return;

		ArrayList<String> rems = new ArrayList<String>();
		for (String owj : owjs)
		{
			boolean isOpen = vs2(mo, key, owj);
			if (!isOpen)
			{
				rems.add("remove|"+key+"|"+owj);
				continue;
			}
			String[] ss = owj.split("~");
			// For value "42~JP7~W9" this adds "OWJ~42#W:" followed by the bdiOWJ narrative, with
			// "JP7" and "W9" inserted.
			vn.addMC("OWJ~"+ss[0]+
			 "#W:"+
			 vms.iVMBDIMsgs.getNarrative_insertParameters(
			  "bdiOWJ", new String[] {ss[1], ss[2]}));
		}

		for (String rem : rems)
		{
			map(rem);
		}
	}



	private boolean vs2(MO mo, String key, String owj)
		throws MException
	{
		// The site is taken from key part 1 and the work order number from value part 2.
		String[] ss1 = key.split("~");
		String[] ss2 = owj.split("~");

		String woStat = mo.queryString(
		 "select sd.maxvalue "+
		 " from workorder wo, synonymdomain sd"+
		 " where wo.wonum = '"+MDataString.toSQL(ss2[2])+"'"+
		 "   and wo.siteid = '"+MDataString.toSQL(ss1[1])+"'"+
		 "   and sd.domainid = 'WOSTATUS'"+
		 "   and sd.value = wo.status"
		);

		// A null woStat, when no row matches, removes the entry too.
		boolean closed = woStat == null || woStat.equals("CAN")||
		 woStat.equals("CLOSE")||
		 woStat.equals("COMP")||
		 woStat.equals("HISTEDIT");

		return !closed;
	}



	/**
	 * The id is a job plan id, passed through to checkOnSync.
	 */
	public static void sync(MO mo, VMStatus vms, long id)
		throws MException
	{
		if (!V8XOptions.isOpt(mo, "OWJ"))
		{
			return;
		}

		VMOWJ vmowj = (VMOWJ)mo.getSessionObject("VMOWJ");
		vmowj.checkOnSync(mo, id);
	}



	public static void deletes(MO mo, VMStatus vms)
	{
	}



	private void deletes()
	{
	}
}
