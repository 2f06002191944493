/*
 * Wraps one node visited along an inference trace, with an optional attached object that a caller
 * can supply.
 */
package vre;

public class VIPStep
{
	public VIN iNode;
	/**
	 * The object referred to by this step
	 */
	private Object iClientObject;
	public VIPStep(VIN pNode)
	{
		iNode=pNode;	// VIN node
	}
	public String getId()
	{
		return iNode.iKey;
	}
	public boolean hasClientObject()
	{
		if (iClientObject != null)
		{
			return true;
		}
		return false;
	}
	public void setClientObject(Object pObj)
	{
		iClientObject = pObj;
	}
	public Object getClientObject()
	{
		return iClientObject;
	}
	/**
	 * The copy shares the same node but leaves the attached object out.
	 */
	public VIPStep clone()
	{
		return new VIPStep(iNode);
	}
}
