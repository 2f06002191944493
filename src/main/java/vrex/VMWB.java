package vrex;

import mlib.MDataString;
import mlib.MException;
import mlib.MO;
import mlib.MResultSet;

import vxmt.VXMT;

/*
 * interaction with MisWB module, creating a WO if WB outside limits
 *
 * algorithm:
 * 1. walk the W&B rows, most recent wbdate first
 *	a. skip rows whose work order is still open
 *	b. the first other row decides whether the asset is in limits
 * 2. if not in limits, report it and create a WO unless one is already open
 */
public class VMWB
{
	public static void validate(MO mo, VMStatus vms, VFBOMNode vn)
			throws MException
	{
		// Runs only for models set to validate W&B and only for end items.
		if (!vn.iVMConfigContext.iVMModel.iValidateWB)
			return;
		VMAsset vma = vn.iVMAsset;
		if (vn.iVMAsset == null || !vma.isEndItem())
			return;
		MResultSet rs =
				mo.select("select wonum, isinlimits "
						+ " from plusmwoastwb where assetnum = '"
						+ MDataString.toSQL(vma.iAssetNum) + "'"
						+ VXMT.ctrl(vma.iTenantId)
						+ "   and siteid = '" + MDataString.toSQL(vma.iSiteId) + "'"
						+ " order by wbdate desc");
		// With no qualifying rows, the asset counts as in limits.
		int isInLimits = 1;
		while (rs.next())
		{
			String wonum = rs.getString(1);
			// A row with no work order always decides.
			if (wonum == null)
			{
				isInLimits = rs.getInt(2);
				break;
			}
			else if (!isOpen(mo, wonum, vma))
			{
				isInLimits = rs.getInt(2);
				break;
			}
		}
		rs.close();
		if (isInLimits == 1)
			return; // in limits
		// The message casts to VMEIAsset, which relies on isEndItem having been checked.
		vn.addMC("W&B#N:"
				+ vms.iVMBDIMsgs.getNarrative_insertParameters("bdiWBVariance",
						new String[] { ((VMEIAsset) vma).iRegistration }));
		// A variance work order is created only if none is already open, so repeated passes never
		// duplicate it.
		if (exists(mo, vma))
			return;
		VMConfigContext cc = vn.iVMConfigContext;
		vms.iVMAsync.createWBWO(cc.getMode(), vms.iVMCache,
				vn.iVMAsset, cc.iStatusVIndex);
	}

	/**
	 * Open means the work order's status maps to none of CAN, CLOSE or COMP. A zero id is taken as
	 * no match.
	 */
	private static boolean isOpen(MO mo, String wonum, VMAsset vma)
			throws MException
	{
		long workOrderId = mo.queryLong("select wo.workorderid "
				+ " from workorder wo where wo.wonum = '"
				+ MDataString.toSQL(wonum) + "'"
				+ VXMT.ctrl("wo", vma.iTenantId)
				+ "   and wo.siteid = '" + MDataString.toSQL(vma.iSiteId) + "'"
				+ "   and wo.status not in"
				+ "         (select sd.value from synonymdomain sd"
				+ "           where sd.domainid = 'WOSTATUS'"
				+ VXMT.ctrlIS("sd", vma.iTenantId)
				+ "             and sd.maxvalue in ('CAN', 'CLOSE', 'COMP'))");
		if (workOrderId != 0)
			return true;
		return false;
	}

	/**
	 * Same open test as isOpen, limited to work orders flagged as W&B variance.
	 */
	private static boolean exists(MO mo, VMAsset vma)
			throws MException
	{
		long workOrderId = mo.queryLong("select wo.workorderid "
				+ " from workorder wo where wo.assetnum = '"
				+ MDataString.toSQL(vma.iAssetNum) + "'"
				+ VXMT.ctrl("wo", vma.iTenantId)
				+ "   and wo.siteid = '" + MDataString.toSQL(vma.iSiteId) + "'"
				+ "   and wo.plusmiswbvarwo = 1"
				+ "   and wo.status not in"
				+ "         (select sd.value from synonymdomain sd"
				+ "           where sd.domainid = 'WOSTATUS'"
				+ VXMT.ctrlIS("sd", vma.iTenantId)
				+ "             and sd.maxvalue in ('CAN', 'CLOSE', 'COMP'))");
		if (workOrderId != 0)
			return true;
		return false;
	}
}
