/*
 * Groups an MO, a status index and an asset as public fields.
 */
package vrex;

import mlib.MO;

public class VXCSL
{
	public MO iMO;
	public long iVMStatusIndex;

	public VMAsset iVMAsset;
}
