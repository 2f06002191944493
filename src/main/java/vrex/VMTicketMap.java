/*
 * Keeps a map of assets with an open ticket, keyed by asset number, tenant id and site, each set
 * to "AOG" or "NAD". A ticket is open when its actual finish is null and its status is set. load
 * rebuilds the whole map, while sync adds a single ticket into the map already built, so load must
 * run first. getOpenTicketStatus returns null for assets without an open ticket.
 */
package vrex;

import java.util.HashMap;

import mlib.MDataString;
import mlib.MException;
import mlib.MLogic;
import mlib.MO;
import mlib.MResultSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import vxmt.VXMT;

public class VMTicketMap extends MLogic
{
	private static final Logger v8Logger = LogManager
			.getLogger(VMTicketMap.class);

	private HashMap<String, String> iTicketMap;
	private String iVMTicketMapSelect;

	public VMTicketMap(MO mo) throws MException
	{
		super(mo);

		boolean mt = VXMT.MTMode();
		// The tenant column is selected only in multi-tenant mode; outside it the tenant id in
		// keys is 0.
		iVMTicketMapSelect =
				"select t.assetnum, t.siteid, t.plusastatus"
						+ (mt ? ", t.tenantid" : "")
						+ "  from ticket t"
						+ " where t.actualfinish is null"
						+ "   and t.plusastatus is not null";
	}

	public void load() throws MException
	{
		v8Logger.info("Loading Ticket Map");
		iTicketMap = new HashMap<String, String>();
		MResultSet rs = mo().select(iVMTicketMapSelect);
		boolean mt = VXMT.MTMode();
		while (rs.next())
		{
			addTicket(rs.getString(1),
					mt ? rs.getInt(4) : 0,
					rs.getString(2),
					rs.getString(3));
		}
		rs.close();
	}

	private void loadTicket(long ticketId) throws MException
	{
		// Appending works because the base select already ends in a where clause.
		MResultSet rs = mo().select(iVMTicketMapSelect
				+ " and t.TicketId = " + ticketId);
		boolean mt = VXMT.MTMode();
		if (rs.next())
		{
			addTicket(rs.getString(1),
					mt ? rs.getInt(4) : 0,
					rs.getString(2),
					rs.getString(3));
		}
		rs.close();
	}

	private void addTicket(String assetNum, int tenantId, String siteId, String plusaStatus)
		throws MException
	{
		String maxValue =
				mo().queryString("select maxvalue "
						+ " from synonymdomain where domainid = 'PLUSASTAT'  "
						+ " and value = '" + MDataString.toSQL(plusaStatus) + "'");
		// Any status whose domain maxvalue is not "AOG" is stored as "NAD".
		String awnFlag = maxValue.equals("AOG") ? "AOG" : "NAD";
		String key = assetNum + "~" + tenantId + "~" + siteId;
		String existing = iTicketMap.get(key);
		// AOG wins: an NAD entry can be replaced, but an AOG entry never is, so NAD then AOG gives
		// AOG, and AOG then NAD stays AOG.
		if (existing == null || existing.equals("NAD"))
		{
			iTicketMap.put(key, awnFlag);
		}
	}

	public String getOpenTicketStatus(VMAsset vma)
	{
		String key = vma.iAssetNum + "~" + vma.iTenantId + "~" + vma.iSiteId;
		return iTicketMap.get(key);
	}

	public static void sync(MO mo, VMStatus vms, long id) throws MException
	{
		vms.iVMTicketMap.loadTicket(id);
	}

	public static void deletes(MO mo, VMStatus vms)
	{
	}

	@SuppressWarnings("unused")
	private void deletes()
	{
	}
}
