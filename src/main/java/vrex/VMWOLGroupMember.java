package vrex;

import mlib.MException;
import mlib.MO;

/*
 * One attribute of a WOL group together with its AWN flag.
 * Applying it triggers the event for the attribute's status under that flag.
 */
public class VMWOLGroupMember
{
	public VFBOMNode iNode;
	public VMAssetAttr iAttr;
	public char iAWNFlag;

	public VMWOLGroupMember(VFBOMNode vn, VMAssetAttr attr, char AWNFlag)
	{
		iNode = vn;
		iAttr = attr;
		iAWNFlag = AWNFlag;
	}

	public void apply(MO mo, VMConfigContext cc, VMStatus vms)
			throws MException
	{
		String stat = VMEventCSLEval.stat(iAttr, iAWNFlag);
		// A null status means nothing fires for this flag.
		if (stat == null)
			return;
		VMStatus.eventTriggered(mo, cc, vms, iNode, iAttr, stat);
	}
}
