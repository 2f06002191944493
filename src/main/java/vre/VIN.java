package vre;

/**
 * VIN: vertex Inference Node
 */
public class VIN
{
	public String iKey;	// unique key name for VIN
	/**
	 * The object referred to by this node
	 */
	private Object iClientObject;
	/**
	 * Init with name
	 */
	public VIN(String pKey)
	{
		// The key is also used as the VIM map key and in rule keys.
		iKey=pKey;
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
}
