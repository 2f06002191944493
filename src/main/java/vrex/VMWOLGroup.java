package vrex;

import java.util.HashMap;
import java.util.Map;

import mlib.MException;
import mlib.MO;

/**
 * Collects group members by WOL group and triggers at most one member per group. The map is
 * created lazily and reset to null by init.
 */
public class VMWOLGroup
{
	private HashMap<String, VMWOLGroupAWN> iWOLMap;

	public VMWOLGroup()
	{
		init();
	}

	public void init()
	{
		iWOLMap = null;
	}

	public void add(VFBOMNode vn, VMAssetAttr attr, char AWNFlag)
			throws MException
	{
		if (iWOLMap == null)
			iWOLMap = new HashMap<String, VMWOLGroupAWN>();
		String key = attr.iTRWOLGroup;
		VMWOLGroupAWN groupAWN = iWOLMap.get(key);
		if (groupAWN == null)
		{
			groupAWN = new VMWOLGroupAWN();
			iWOLMap.put(key, groupAWN);
		}
		groupAWN.add(vn, attr, AWNFlag);
	}

	/* iterate groups
	 *  findLastDue
	 *  apply
	 */
	public void apply(MO mo, VMConfigContext cc, VMStatus vms) throws MException
	{
		if (iWOLMap == null)
			return;
		for (Map.Entry<String, VMWOLGroupAWN> e	: iWOLMap.entrySet())
		{
			apply(mo, cc, vms, e.getValue());
		}
	}

	private void apply(MO mo, VMConfigContext cc, VMStatus vms, VMWOLGroupAWN groupAWN)
			throws MException
	{
		// The member chosen at the highest severity, N before W before A, is the only one applied;
		// the rest of the group is ignored.
		VMWOLGroupMember m = findLastDue(groupAWN);
		if (m != null)
			m.apply(mo, cc, vms);
	}

	/* get N list (else W list else A list)
	 * 	look for all '#N' in overdue state
	 *  else
	 * 	look for all '#W' in overdue state
	 *  else
	 * 	look for all '#A' in overdue state
	 */
	private VMWOLGroupMember findLastDue(VMWOLGroupAWN groupAWN)
	{
		VMWOLGroupMember m;
		m = groupAWN.findLastDue('N');
		if (m != null)
			return m;
		m = groupAWN.findLastDue('W');
		if (m != null)
			return m;
		m = groupAWN.findLastDue('A');
		return m;
	}
}
