/*
 * Caches every plusacmformula row, keyed by name and tenant, together with the distinct meter
 * names that each formula refers to in square brackets. load and reload rebuild both maps from
 * scratch.
 */
package vrex;

import java.util.ArrayList;
import java.util.HashMap;

import mlib.MException;
import mlib.MLogic;
import mlib.MO;
import mlib.MResultSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import vxmt.VXMT;

public class VMFormulaMap extends MLogic
{
	private static final Logger v8Logger = LogManager.getLogger(VMFormulaMap.class);
	private HashMap<String, String> iFormulaMap;
	private HashMap<String, ArrayList<String>> iFormulaMeterNames;
	
	public VMFormulaMap( MO mo )
	{
		super( mo );
	}

	public void load() throws MException
	{
		v8Logger.info("Loading Formula Map");

		loadFormulaMap();
	}
	
	private void loadFormulaMap() throws MException
	{
		iFormulaMap = new HashMap<String, String>();
		iFormulaMeterNames = new HashMap<String, ArrayList<String>>();
		MResultSet r = mo().select(
				  "select name, formula"
				+ (VXMT.MTMode() ? ", TenantId" : "")
				+ "  from plusacmformula"
		);
		// The tenant column is selected only in multi-tenant mode; otherwise every key uses tenant
		// 0.
		boolean mt = VXMT.MTMode();
		while( r.next() )
			addFormula(
					r.getString( 1 ),
					mt ? r.getInt( 3 ) : 0,
					r.getString( 2 )
			);
		r.close();
	}
	
	private void addFormula( String meterName, int tenantId, String MXFormula )
	{
		iFormulaMap.put( meterName + "~" + tenantId, MXFormula );
		iFormulaMeterNames.put( meterName + "~" + tenantId, getMeterNames( MXFormula ) );
	}
	
	/**
	 * Collects distinct trimmed names between brackets, so "[A] + 2*[ B ] - [A]" gives [A, B]. An
	 * unclosed '[' ends the scan.
	 */
	private static ArrayList<String> getMeterNames( String formula )
	{
		ArrayList<String> ms = new ArrayList<String>();
		int p, q;
		
		for ( int x = 0; x < formula.length(); x = q+1 )
		{
			p = formula.indexOf( "[", x );
			if ( p == -1 ) break;
			q = formula.indexOf( "]", p+1 );
			if ( q == -1 ) break;
			String m = formula.substring( p+1, q ).trim();
			if ( !ms.contains( m ) )
				ms.add( m );
		}

		return ms;
	}

	public String getFormula( String meterName, int tenantId )
	{
		// Null when no formula exists for that name and tenant.
		return iFormulaMap.get( meterName + "~" + tenantId );
	}
	
	public ArrayList<String> getFormulaMeterNames( String meterName, int tenantId )
	{
		return iFormulaMeterNames.get( meterName + "~" + tenantId );
	}
	
	public static void reload( MO mo, VMStatus vms ) throws MException
	{
		vms.iVMFormulaMap.loadFormulaMap();
	}

	public static void deletes( MO mo, VMStatus vms )
	{
	}

	private void deletes()
	{
	}
}
