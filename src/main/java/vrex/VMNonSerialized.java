/*
 * Checks a non-serialized BOM node against its model position and adds coded messages to the node
 * for each failure. For each catalog item it sums the non-serial quantities booked on the node's
 * NH asset IR up to the status time, flags negative sums, then runs the TR check, the
 * cross-reference and VIEV check, and the VIES check, each only after the earlier ones pass.
 * Finally the asset's total quantity at its site is compared with the position's min and max.
 */
package vrex;

import java.util.ArrayList;

import mlib.MDataString;
import mlib.MDate;
import mlib.MException;
import mlib.MO;
import mlib.MResultSet;

public class VMNonSerialized {

	public static void check (
			MO mo ,
			VMStatus vms ,
			VFBOMNode vn ,
			String buildId ,
			String cat ,
			VMModelPosition mp ,
			int tenantId
			)
			throws MException
	{
		VMConfigContext cc = vn.iVMConfigContext;
		long vi = cc.iStatusVIndex;

		// Transactions after the status index vi are left out of the sums below.
		long irid = vn.iVMAsset.getNHAssetIR( vms.iVMCache , vi , false ).iIRId;
		MResultSet rs = mo.select( ""
		+ "select catid, sum(quantity) "
		+ " from plusasanonserial where onoffid = " + irid
		+ "   and transtime <= " + MDate.dbToDate( mo , vi )
		+ " group by catid"
		);
		while ( rs.next() ) {
		
			long catId = rs.getLong( 1 );
			int qty = rs.getInt( 2 );
			if ( qty < 0 ) { // less than zero
				String cmitem = mo.queryString( "select item from plusacacat where plusacacatid = " + catId );
				vn.addMC( "BMR#N:" + vms.iVMBDIMsgs.getNarrative_insertParameters( "bdiInsLessZero" , new String[]{ cmitem , "" + qty } ) );
				continue; // already recorded this error
			}
			
			boolean imp1 = true;
			boolean imp2 = true;
			boolean imp3 = true;
			
			// chkcat returns null when the TR check passes, otherwise a list that is inserted into
			// the SIR message.
			ArrayList<String> impTR = vms.iVMTRCat.chkcat( mo , vms , vn , catId , buildId );
			imp1 = impTR == null;
			if ( ! imp1 ) vn.addMC( "SIR#N:" + vms.iVMBDIMsgs.getNarrative_insertList( "bdiTR1" , impTR ) );
	
			if ( imp1 ) { // SIR and EIR can be processed...
	
				imp2 = mo.queryLong( "select plusacmxcatid "
						+ " from plusacmxcat where builditemid = " + mp.iBuildItemId
						+ "   and catid = " + catId ) != 0;
				if ( imp2 )	imp2 = VMModel.VIEV( cc , vn.iVMModel , vms , null , cat , true , null );
				if ( ! imp2 ) vn.addMC( "SIR#N" );
	
				if ( imp1 && imp2 )
				{
					imp3 = VMModel.VIES( cc , vn.iVMModel , vms , null , cat , true , null );
					if ( ! imp3 ) vn.addMC( "EIR#N" );
				}
			}
		}
		rs.close();
		
		// This total is per asset and site with no time limit, unlike the per-catalog sums above.
		int qty = mo.queryInt( "select sum(quantity) "
		+ " from plusasanonserial where assetid = " + vn.iVMAsset.iAssetId
		+ "   and siteid = '" + MDataString.toSQL( vn.iVMAsset.iSiteId ) + "'"
		);
		
		if ( qty < mp.iMinQty ) {
		
			minfx( vms , vn , qty , mp.iMinQty );
			
		} else if ( qty > mp.iMaxQty ) {
			
			vn.addMC( "BMR#N:" + vms.iVMBDIMsgs.getNarrative_insertParameters( "bdiQtExceed" , new String [] { qty + "" , mp.iMaxQty + "" } ) );

		}
	}
	
	private static void minfx ( VMStatus vms , VFBOMNode vn , int qty , int min ) throws MException
	{
		String s1 = vms.iVMBDIMsgs.getNarrative( "bdiQtLess" );
        // The narrative holds {0} twice; replaceFirst fills the first with qty and the second with
        // min, so qty 2 and min 5 are inserted as 2 then 5.
        s1 = s1.replaceFirst( "\\{0\\}" , qty + "" );
        s1 = s1.replaceFirst( "\\{0\\}" , min + "" );
        vn.addMC( "BMR#N:" + s1 );
	}

}
