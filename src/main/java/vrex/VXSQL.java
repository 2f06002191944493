/*
 * Query helpers for PM handling. getExistingPM returns the PM built from a master PM for an asset
 * and site, or null if none. ENR and WOExists check the asset's active plusalfevent rows for a PM
 * uid, the first for rows not yet reviewed, the second for one with a work order.
 */
package vrex;

import java.util.Date;

import mlib.MDataString;
import mlib.MException;
import mlib.MO;
import mlib.MResultSet;

import v8.V8XOptions;

import vxmt.VXMT;

public class VXSQL
{
	public static Object[] getExistingPM(MO mo, VMAsset vma, String MXMasterPMNum, long vi)
			throws MException
	{
		// With the SHL option on, a shelf-life column is selected and the array gains a fourth
		// element.
		boolean isOptSHL = V8XOptions.isOpt(mo, "SHL");
		MResultSet rs = null;
		Object[] MXPM = null;
		try
		{
			// The status is returned as its PMSTATUS domain maxvalue, not the raw value.
			rs = mo.select("select p.pmnum, (select maxvalue from synonymdomain where domainid='PMSTATUS' and value=p.status), p.plusastopdate"
					+ (isOptSHL ? ", p.PLUSMShLife" : "")
					+ "  from pm p"
					+ " where p.assetnum = '" + MDataString.toSQL(vma.iAssetNum) + "'"
					+ "   and p.siteid = '" + MDataString.toSQL(vma.iSiteId) + "'"
					+ VXMT.ctrl("p", vma.iTenantId)
					+ "   and p.masterpm = '" + MDataString.toSQL(MXMasterPMNum) + "'");
			// Only the first matching row is read.
			if (rs.next())
			{
				String pmNum = rs.getString(1);
				String pmStatus = rs.getString(2);
				Date pmStopDate = rs.getDate(3);
				if (isOptSHL)
				{
					// Shelf life is true only for the value 1.
					Boolean isShlfLife = rs.getInt(4) == 1;
					MXPM = new Object[]
					{ pmNum, pmStatus, pmStopDate, isShlfLife };
				}
				else
				{
					MXPM = new Object[]
					{ pmNum, pmStatus, pmStopDate };
				}
			}
		} finally
		{
			// The result set is closed even if reading a row throws.
			if (rs != null)
				rs.close();
		}
		return MXPM;
	}

	public static boolean ENR(MO mo, VMAsset vma, long MXPMUId)
			throws MException
	{
		int c = mo.queryInt("select count(*) "
				+ " from plusalfevent where assetid = " + vma.iAssetId
				+ VXMT.ctrl(vma.iTenantId)
				+ "   and siteid = '" + MDataString.toSQL(vma.iSiteId) + "'"
				+ "   and pmuid = " + MXPMUId
				+ "   and inactivedate is null"
				+ "   and activedatereviewed = 0");
		if (c > 0)
			return true;
		return false;
	}

	public static boolean WOExists(MO mo, VMAsset vma, long MXPMUId)
			throws MException
	{
		// Any nonzero event id counts as an existing work order.
		long eventId = mo.queryInt("select e.plusalfeventid "
				+ " from plusalfevent e where e.assetid = " + vma.iAssetId
				+ "   and e.siteid = '" + MDataString.toSQL(vma.iSiteId) + "'"
				+ VXMT.ctrl(vma.iTenantId)
				+ "   and e.pmuid = " + MXPMUId
				+ "   and e.inactivedate is null"
				+ "   and e.workorderid is not null");
		if (eventId != 0)
			return true;
		return false;
	}
}
