package vrex;

import mlib.MException;
import mlib.MResultSet;

import vxmt.VXMT;

/**
 * Positional mapping of one rule row; column order of the selecting query must match create.
 */
public class VMAppleRule {

	public long iAppleId;
	public String iType;
	public int iRev;
	public boolean iPos;
	public long iRX1;
	public long iRX2;
	public long iRX3;
	public long iRY1;
	public long iRY2;
	public long iRY3;
	public long iRY4;
	public long iRY5;
	public boolean iIsExclusive;
	public String iSecondaryClause;
	public int iTenantId;
	public String itemSetId;

	public static VMAppleRule create(

			MResultSet rs

	) throws MException {

		VMAppleRule ar = new VMAppleRule();

		ar.iAppleId = rs.getLong(1);
		ar.iType = rs.getString(2);
		ar.iRev = rs.getInt(3);
		// Flags are stored as integers; any value other than 1 reads as false.
		ar.iPos = rs.getInt(4) == 1;
		ar.iRX1 = rs.getLong(5);
		ar.iRX2 = rs.getLong(6);
		ar.iRX3 = rs.getLong(7);
		ar.iRY1 = rs.getLong(8);
		ar.iRY2 = rs.getLong(9);
		ar.iRY3 = rs.getLong(10);
		ar.iRY4 = rs.getLong(11);
		ar.iRY5 = rs.getLong(12);
		ar.iIsExclusive = rs.getInt(13) == 1;
		ar.iSecondaryClause = rs.getString(14);
		ar.itemSetId = rs.getString(15);
		
		// the tenant column is only selected in multi-tenant mode
		// Reading column 16 outside multi-tenant mode would fail, since that column is absent;
		// iTenantId then stays 0.
		if (VXMT.MTMode()) {
			ar.iTenantId = rs.getInt(16);
		}

		return ar;

	}

}
