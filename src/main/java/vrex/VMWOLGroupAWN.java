/*
 * Sorts group members into three lists by their A, W or N flag and answers which member to apply
 * for one flag. Lists are created on first use, and other flags are ignored on add.
 */
package vrex;

import java.util.ArrayList;
import java.util.HashMap;

/*
 * Manage Group Member (attr) lists by AWN, for applying overdue's only.
 */
public class VMWOLGroupAWN
{
	private ArrayList<VMWOLGroupMember> iWOLA;
	private ArrayList<VMWOLGroupMember> iWOLW;
	private ArrayList<VMWOLGroupMember> iWOLN;

	public void add(VFBOMNode vn, VMAssetAttr attr, char AWNFlag)
	{
		// Any flag other than A, W or N adds nothing.
		switch (AWNFlag)
		{
		case 'A':
			if (iWOLA == null)
				iWOLA = new ArrayList<VMWOLGroupMember>();
			add(vn, attr, 'A', iWOLA);
		break;
		case 'N':
			if (iWOLN == null)
				iWOLN = new ArrayList<VMWOLGroupMember>();
			add(vn, attr, 'N', iWOLN);
		break;
		case 'W':
			if (iWOLW == null)
				iWOLW = new ArrayList<VMWOLGroupMember>();
			add(vn, attr, 'W', iWOLW);
		break;
		}
	}

	private void add(VFBOMNode vn, VMAssetAttr attr, char AWNFlag,	ArrayList<VMWOLGroupMember> list)
	{
		VMWOLGroupMember m = new VMWOLGroupMember(vn, attr, AWNFlag);
		list.add(m);
	}

	public VMWOLGroupMember findLastDue(char AWNFlag)
	{
		switch (AWNFlag)
		{
		case 'A': return findLastDue(iWOLA, AWNFlag);
		case 'W': return findLastDue(iWOLW, AWNFlag);
		// Any unknown flag is looked up in the N list.
		case 'N':
		default: return findLastDue(iWOLN, AWNFlag);
		}
	}

	// first member of the list, provided every member is overdue
	private VMWOLGroupMember findLastDue(ArrayList<VMWOLGroupMember> list, char AWNFlag)
	{
		if (list == null)
			return null;

		VMWOLGroupMember m = null;
		// Leaving the labelled block early with m set to null means one member that is not overdue
		// makes the whole list yield nothing; an empty list also yields null.
		check_OverDue: {
			for (VMWOLGroupMember e : list)
			{
				HashMap<String, Double> remaining = e.iAttr.iCalcRem;
				boolean isDOLD = e.iAttr.iDOLD;
				boolean overdue = false;
				// A DOLD attribute counts as overdue unless a matching key is not, so one with no
				// matching keys stays overdue.
				if (isDOLD)
					overdue = true; // any row not overdue fails
				for (String key : remaining.keySet())
				{
					if (!key.endsWith("#" + AWNFlag))
						continue;
					// Only keys ending in "#" plus the flag count, and a null remaining value
					// counts as not over; e.g. {"X#N": -3, "Y#N": 5} is overdue for a non-DOLD
					// attribute but not for a DOLD one.
					boolean isOver = e.iAttr.iCalcRem.get(key) != null
							&& e.iAttr.iCalcRem.get(key) <= 0;
					if (isDOLD)
					{
						// must be overdue
						if (isOver)
							continue;
						overdue = false;
						break;
					}
					if (isOver)
					{
						overdue = true;
						break;
					}
				}
				// A non-DOLD attribute with no matching key at or below 0 is not overdue.
				if (!overdue)
				{
					m = null;
					break check_OverDue;
				}
				if (m == null)
					m = e;
			}
		}
		return m;
	}
}
