/*
 * Adds an OEX message to a BOM node for each active OMP linked to the node's model, within the
 * asset's tenant, whose expiration date is at or before the status time. Only end-item assets are
 * checked, and only when the OMP option is enabled.
 */
package vrex;

import mlib.MDate;
import mlib.MException;
import mlib.MO;
import mlib.MResultSet;

import v8.V8XOptions;

import vxmt.VXMT;

public class VMOMP {

	public static void validate (
			MO mo ,
			VMStatus vms ,
			VFBOMNode vn
			) throws MException
	{
		if ( ! V8XOptions.isOpt( mo , "OMP" ) ) return; // optional module not enabled

		VMAsset vma = vn.iVMAsset;
		
		if ( vma == null || ! vma.isEndItem() ) return; // only checked for end items
		
		VMConfigContext cc = vn.iVMConfigContext;
		MResultSet rs = mo.select(
				"select o.ompnum, o.revisionnum, o.expirationdate "
				+ " from plusaompmodel m, plusaomp o"
				+ " where m.modelid = " + cc.getModelId()
				+ "   and o.ompnum = m.ompnum"
				+ "   and o.revisionnum = m.revisionnum"
				+ "   and o.expirationdate <= " + MDate.dbToDate( mo , cc.iStatusVIndex )
				+ "   and o.status in"
				+ "         (select sd.value from synonymdomain sd"
				+ "           where sd.domainid = 'PLUSAOMPSTATUS'"
				+ VXMT.ctrlIS( "sd" , vma.iTenantId ) // restrict to this tenant
				+ "             and sd.maxvalue = 'ACTIVE')"
				);
		// Each row yields one message carrying the OMP number and revision.
		while ( rs.next() ) {
			
			String ompnum = rs.getString( 1 );
			int rev = rs.getInt( 2 );
			
			vn.addMC( "OEX#N:" + vms.iVMBDIMsgs.getNarrative_insertParameters( "bdiOEX" , new String[]{ ompnum , "" + rev } ) );
			
		}
		rs.close();
	}

}
