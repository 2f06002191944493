/*
 * Caches models by id and loads their apple rules. Models load either up front, for the item sets
 * named by an argument, or on first request through getVMModel. The sync entry points reload a
 * single model or its rules and pass the id on to the path compiler.
 */
package vrex;

import java.util.HashMap;

import mlib.MDataString;
import mlib.MException;
import mlib.MLogic;
import mlib.MO;
import mlib.MResultSet;

/*
 * The model catalog isn't thread safe.
 *
 * It is a cache of the models by id. It's basically read-only once loaded.
 *
 */
public class VMMCat extends MLogic
{
	private HashMap<Long,VMModel> iModelMap;

	public VMMCat( MO mo )
	{
		super( mo );
		iModelMap = new HashMap<Long,VMModel>();
	}

	public void loadModels() throws MException
	{
		String modelItemSet = mo().getArg("v8-cache-model-itemset");
		
		String modelSelect = "select plusacmmodelid from plusacmmodel";
		// Without the v8-cache-model-itemset argument, every model is loaded. A comma list such as
		// "A, B" becomes itemsetid in ('A','B'), and a single value becomes an equality test.
		if ( modelItemSet != null )
		{
			if ( modelItemSet.indexOf(",") > -1 )
			{
				String[] itemSets = modelItemSet.split(",");
				modelSelect += " where itemsetid in (";
				
				int count = 0;
				for ( String itemSet: itemSets )
				{
					itemSet = itemSet.trim();
					if ( count > 0 )
						modelSelect += ",";
					
					modelSelect += "'" + MDataString.toSQL( itemSet ) + "'";
					count++;
				}
				
				modelSelect += ")";
			}
			else
			{
				modelSelect += " where itemsetid='" + MDataString.toSQL( modelItemSet ) + "'";
			}
		}
		
		MResultSet rs = mo().select( modelSelect );
		try
		{
			while( rs.next() )
			{
				long modelId = rs.getLong( 1 );
				loadModel( modelId );
				loadAppleRules( modelId );
			}
		}
		finally
		{
			rs.close();
		}
	}

	private VMModel loadModel( long modelId ) throws MException
	{
		// Id 0, or an id with no model row, returns null and caches nothing.
		if ( modelId == 0L ) return null;
		String modelName = mo().queryString( "select model from plusacmmodel" +
				" where plusacmmodelid = " + modelId );
		if ( modelName == null ) return null;
		// Any cached model for this id is replaced by the new instance, which goes into the map
		// before its contents load.
		VMModel m = new VMModel( mo(), this, modelId, 0L );
		iModelMap.put( new Long( modelId ), m );
		m.loadModel( modelName );
		return m;
	}

	private void loadAppleRules( long modelId ) throws MException
	{
		if ( modelId == 0L ) return;
		VMModel vmm = iModelMap.get( new Long( modelId ) );
		// An uncached model is loaded with its rules through getVMModel; a cached one only reloads
		// its rules.
		if ( vmm == null )
			vmm = getVMModel( modelId );
		else
			vmm.loadAppleRules( modelId );
	}
	
	public VMModel getVMModel( long modelId ) throws MException
	{
		// Loads on a miss, so callers get null only when the id is 0 or no model row exists.
		VMModel vmm = iModelMap.get( new Long( modelId ) );
		if ( vmm == null )
		{
			vmm = loadModel( modelId );
			if ( vmm != null )
				vmm.loadAppleRules( modelId );
		}
		return vmm;
	}
	
	public static void sync_Model( MO mo, VMStatus vms, long id ) throws MException
	{
		// Reloads in order: the model, then its rules, then the compiled paths for that id.
		vms.iVMMCat.loadModel( id );
		vms.iVMMCat.loadAppleRules( id );
		vms.iVMPathCompiler.sync( id );
	}

	public static void sync_AppleRules( MO mo, VMStatus vms, long id ) throws MException
	{
		vms.iVMMCat.loadAppleRules( id );
	}

	public static void sync_Paths( MO mo, VMStatus vms ) throws MException
	{
		vms.iVMPathCompiler.sync();
	}
	
	public static void deletes( MO mo, VMStatus vms )
	{
	}

	public static void appleRuleDeletes( MO mo, VMStatus vms )
	{
	}

	public static void pathDeletes( MO mo, VMStatus vms )
	{
	}
}
