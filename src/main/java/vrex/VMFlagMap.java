package vrex;

import java.util.HashMap;

import mlib.MException;
import mlib.MLogic;
import mlib.MO;
import mlib.MResultSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Cache of plusacmflag rows, read through a configuration context's config ids and revision.
 */
public class VMFlagMap extends MLogic
{
	private static final Logger v8Logger = LogManager.getLogger(VMFlagMap.class);
	public HashMap<String, Boolean> iMap;
	
	public VMFlagMap( MO mo )
	{
		super( mo );
	}

	public void load() throws MException
	{
		v8Logger.info("Loading Flag Map");

		loadFlagMap();
	}
	
	private void loadFlagMap() throws MException
	{
		iMap = new HashMap<String, Boolean>();
		MResultSet r = mo().select(
				  "select foreignentity, foreignkey, flagtype, flag, "
				+ "      buildid, revision "
				+ " from plusacmflag"
		);
		while( r.next() )
			addFlag(
					r.getString( 1 ),
					r.getString( 2 ),
					r.getString( 3 ),
					r.getInt( 4 ) == 1,
					r.getLong( 5 ),
					r.getInt( 6 )
			);
		r.close();
	}

	/**
	 * query appends "~configId~rev" to "entity~type~buildId", so foreignkey must hold the
	 * configuration id, e.g. "PLUSACMCONFIG~MANDATORY~12~C1~3".
	 */
	private String addFlag( String FE, String FK, String type, boolean flag, long buildId, int rev )
	{
		// foreignentity~flagtype~buildid~foreignkey~rev
		String key = FE + "~" + type + "~" +
					 buildId + "~" + FK + "~" + rev;
		iMap.put( key, new Boolean( flag ) );
		return key;
	}

	/**
	 * Does the specified build (in the specified configuration context) allow any-by-itself
	 * parts to be ordered (even if they're not orderable parts).
	 */
	public boolean allowAnyPartFlag( VMConfigContext cc, String buildId )
	{
		return query( cc, "PLUSACMCONFIG~ALLOWANYPART~" + buildId, '&' );
	}
	
	/**
	 * Returns true if it's ok to generate a wo as a result of a part failure.
	 */
	public boolean createWorkOrderFlag( VMConfigContext cc, String buildId )
	{
		return query( cc, "PLUSACMCONFIG~CREATEWO~" + buildId, '|' );
	}
	
	/**
	 * Returns true if data events aren't allowed.
	 */
	public boolean eventsInactiveFlag( VMConfigContext cc, String buildId )
	{
		return query( cc, "PLUSACMCONFIG~EVENTSINACTIVE~" + buildId, '|' );
	}
	
	/**
	 * If true, then the part is "mandatory" which means that it's a part that
	 * must be ordered when the parent is installed.
	 */
	public boolean mandatoryFlag( VMConfigContext cc, String buildId )
	{
		return query( cc, "PLUSACMCONFIG~MANDATORY~" + buildId, '|' );
	}
	
	/**
	 * Mode determines how the flags of the configurations are combined:
	 * '&' = false as soon as one flag is false, '|' = true as soon as one flag is true.
	 * The latest revision at or below the context's revision is used per configuration.
	 */
	private boolean query( VMConfigContext cc, String key, char mode )
	{
		String[] configIds = cc.getConfigIds();
		int rev = cc.getRevision();
		
		Boolean anyTrue = null;
		
		for ( String configId: configIds )
		{
			// Walks down from the context revision to 0 and takes the first flag found per
			// configuration, e.g. revision 5 with flags at 2 and 4 uses 4.
			for ( int r = rev; r >= 0; r-- )
			{
				Boolean flag = iMap.get( key + "~" + configId + "~" + r );
				if ( flag != null )
				{
					// anyTrue only records that some flag found so far was true.
					if ( anyTrue == null )
					{
						if ( flag.booleanValue() )
							anyTrue = new Boolean( true );
					}
					
					// Build tree logic values
					if ( mode == '&' )
					{
						if ( !flag.booleanValue() )
							return false;
					}
					else if ( mode == '|' )
					{
						if ( flag.booleanValue() )
							return true;
					}
					
					break;	// done at this revision.
				}
			}
		}
		
		// no deciding flag found: true only if some flag was set
		if ( anyTrue == null ) return false;
		// In '&' mode this is true only if at least one flag was found and none was false. No
		// flags at all gives false in either mode.
		return anyTrue.booleanValue();
	}

	public static void reload( MO mo, VMStatus vms ) throws MException
	{
		// Builds a new map and swaps it in rather than clearing the old one.
		vms.iVMFlagMap.loadFlagMap();
	}

	public static void deletes( MO mo, VMStatus vms )
	{
	}

	private void deletes()
	{
	}
}
