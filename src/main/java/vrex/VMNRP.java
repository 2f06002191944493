/*
 * Looks up catalog, asset and build data for part number ranges and for a TR through JDBC queries.
 * Range text is parsed by inherited VMNR helpers into SQL predicates that prefilter rows, and part
 * numbers that come back are then rechecked in Java with inRange. getTRBuildPositions drives a
 * chain: getTRCatIds gathers cat ids, hasTRBuildItems picks which build item table to join,
 * getCMXCatResults lists builds per cat, getVariantConfigIds supplies cached variant configs per
 * model, and isValidXXX filters each build/config/cat triple through XF and HO rule rows. Each
 * query method rethrows SQLException as MException after closing its statement and result set.
 */
package vrex;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

import mlib.MException;
import mlib.MO;
import mlib.MStart;
import mlib.XDBConnection;

public class VMNRP extends VMNR {

    public static void main(String[] args) {
        try {
            // Starts the library from a fixed ini file and connects to the database, then prints
            // each build position found for TR id 1.
            MO mo = new MStart( new String[] { "ini=C:\\v8\\v8.ini" } ).iMO;
            XDBConnection.dbConn(mo);
            System.out.println( "--- Start Test ---" );
            Connection dbConn = mo.getDBConnection().getDBConn();
            ArrayList<Long[]> bps = getTRBuildPositions(dbConn, 1L);
            for ( Long[] bp : bps ) {
                System.out.println( "TR-Build-Position: " + bp[0] + ", " + bp[1] + ", " + bp[2]);
            }
            System.out.println( "--- end ---" );
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

	/**
	 * <br>checks whether the part number range is valid
	 */

    public static boolean isValid ( String partNumberRange )
    {
        return VMNR.isValid( partNumberRange );
    }

    /**
     * <br>tidies the part number range into standard format
     */

    public static String format ( String partNumberRange )
    {
        return VMNR.format( partNumberRange );
    }

    /**
     * <br>returns the number of assets having part numbers in a given range at a specified organization/site
     * <br>(specify null to leave that unspecified)
     */

	public static int countAssets (
			Connection dbConn ,
			String partNumberRange ,
			String orgId ,
			String siteId ) throws MException
	{
		return (Integer) getAssetUIds_select( "CountAssets" , dbConn , partNumberRange , orgId , siteId , 0 );
	}

    /**
     * <br>returns the uids of the assets having part numbers in a given range at a specified organization/site
     * <br>(specify null to leave that unspecified)
     * <br>a count of 0 returns an empty list
     */

	@SuppressWarnings( "unchecked" )
	public static ArrayList<Long> getAssetUIds (
			Connection dbConn ,
			String partNumberRange ,
			String orgId ,
			String siteId ,
			int count ) throws MException
	{
		return (ArrayList<Long>) getAssetUIds_select( "GetAssetUIds" , dbConn , partNumberRange , orgId , siteId , count );
	}

	/**
	 * <br>cmd "CountAssets" returns the count of assets as an Integer
	 * <br>cmd "GetAssetUIds" returns the asset uids as a list (empty when count is 0)
	 */

	private static Object getAssetUIds_select (
			String cmd ,
			Connection dbConn ,
			String pnrexp ,
			String orgId ,
			String siteId ,
			int count ) throws MException
	{
		// An empty parse means no usable range: "CountAssets" counts 0 here, "GetAssetUIds" returns
		// an empty list.
		String[][] p = parseNumberRange( pnrexp );
		if ( p.length == 0 || ( cmd.equals( "GetAssetUIds" ) && count == 0 ) )
		{
			if ( cmd.equals( "CountAssets" ) ) return 0;
			return new ArrayList<Long>();
		}

		// The shared from/where body is built once and later prefixed by either a count or an id
		// select. Asset rows must be unmoved, linked to a catalog entry and not in any status
		// whose synonym maps to DECOMMISSIONED; a null orgId or siteId drops that filter, and
		// single quotes are doubled so a value such as O'X stays one SQL literal 'O''X'.
		String sql = ""
		+ "  from asset a, plusacacat c\n"
		+ " where a.moved = 0\n"
		+ "   and a.plusacatid is not null\n"
		+ "   and a.status not in\n"
		+ "         (select sd.value\n"
		+ "            from synonymdomain sd\n"
		+ "           where sd.domainid = 'LOCASSETSTATUS'\n"
		+ "             and sd.maxvalue = 'DECOMMISSIONED')\n"
		+ ( orgId == null ? "" : "   and a.orgid = '" + orgId.replace( "'" , "''" ) + "'\n" )
		+ ( siteId == null ? "" : "   and a.siteid = '" + siteId.replace( "'" , "''" ) + "'\n" )
		+ "   and c.plusacacatid = a.plusacatid\n"
		+ "   and ("
		;

		// Each parsed range part becomes one predicate from SQLWhereClause with its column
		// placeholder set to c.Part, and the parts are ORed, so two parts give (clause1 or
		// clause2).
		for ( int i = 0; i < p.length; i++ )
		{
			sql += (i == 0 ? "" : " or \n        ");
			sql += SQLWhereClause( p[i] ).replace("[!--$CN--]", "c.Part");
		}

		sql += ")";

		if ( cmd.equals( "CountAssets" ) )
		{
			Statement st = null;
			ResultSet rs = null;
			
			try
			{
				// The count comes from the SQL predicates alone, without the inRange recheck
				// applied to the uid list.
				String sql1 = "select count(*)\n" + sql;
				st = dbConn.createStatement();
				rs = st.executeQuery( sql1 );
				// count(*) yields exactly one row, so the result of next() is not tested.
				rs.next();
				Integer c = rs.getInt( 1 );
				rs.close();
				st.close();
				return c;
			}
			catch ( SQLException e )
			{
				try { rs.close(); } catch ( Exception e2 ) {}
				try { st.close(); } catch ( Exception e2 ) {}
				
				throw new MException( e );
			}
		}
		else if ( cmd.equals( "GetAssetUIds" ) )
		{
			ArrayList<Long> ids = new ArrayList<Long>();

			Statement st = null;
			ResultSet rs = null;
			
			try
			{
				// Rows come in ascending assetuid order, and each row's part number is rechecked
				// with inRange against the whole expression, so the list holds only uids passing
				// both the SQL prefilter and inRange.
				String sql2 = "select a.assetuid, c.part\n" + sql + " order by a.assetuid";
				st = dbConn.createStatement();
				rs = st.executeQuery( sql2 );
				
				while ( rs.next() )
				{
					long assetUId = rs.getLong( 1 );
					String partNumber = rs.getString( 2 );
					if ( inRange( partNumber , pnrexp ) )
					{
						ids.add( assetUId );
					}
				}
				
				rs.close();
				st.close();
				
				return ids;
			}
			catch ( SQLException e )
			{
				try { rs.close(); } catch ( Exception e2 ) {}
				try { st.close(); } catch ( Exception e2 ) {}
				
				throw new MException( e );
			}
		}
		else
		{
			return null;
		}
	}
	
	
	/**
	 * <br> gets the cat ids referenced by the TR, returning null when there are none
	 * <br> then obtains the variant configurations permissible by the models being built
	 * <br> then restricts them according to the XF and HO rules
	 */
	
	public static ArrayList<Long[]> getTRBuildPositions (
			Connection dbConn ,
			long TRId 
			) throws MException
	{
		// Returns null when the TR has no cat ids; otherwise a list of triples that may be empty.
		return getPositions_select( dbConn , TRId );
	}

	private static ArrayList<Long[]> getPositions_select ( // each entry contains build id, variant config id, then cat id
			Connection dbConn ,
			long TRId 
			) throws MException
	{
		MO mo = getMO  ( dbConn );
		HashMap<Long, ArrayList<Long>> configMap = new HashMap<Long, ArrayList<Long>>();
		ArrayList<Long[]> results = new ArrayList<Long[]>();
		
		ArrayList<Long> catIds = getTRCatIds( dbConn , TRId ); // get the cat things included in the TR
		if ( catIds == null ) return null; // no cat ids for this TR

		// catIds is non-empty here, so this yields a comma-separated list for an SQL in (...)
		// clause, e.g. ids 5 and 9 give "5, 9".
		String catIdList = "";
		for ( long id : catIds )
		{
			catIdList += catIdList.equals( "" ) ? "" : ", ";
			catIdList += id;
		}

		// When the TR has its own build items, they replace the model build items in the join made
		// by getCMXCatResults.
		boolean TRBI = hasTRBuildItems( dbConn , TRId );

		getCMXCatResults( dbConn , mo , TRId , configMap , results , catIdList , TRBI );
		
		return results;
	}
	
	private static MO getMO (
			Connection dbConn 
			)
	{
		return null;
	}

	/**
	 * Collects cat ids in the order of the TR's catalog rows, without duplicates. A row with a
	 * part number range expression contributes every catalog entry matching that range, through
	 * getCatIds_select appending to this same list; a row without one contributes its own catid.
	 * An empty result is returned as null rather than as an empty list.
	 */
	private static ArrayList<Long> getTRCatIds (
			Connection dbConn ,
			long TRId 
			) throws MException
	{
		ArrayList<Long> ids = new ArrayList<Long>();

		Statement st = null;
		ResultSet rs = null;
		
		try
		{
			String sql = ""
			+ "select catid, pnrexpression "
			+ " from plusatrcat where trid = " + TRId
			+ " order by plusatrcatid"
			;

			st = dbConn.createStatement();
			rs = st.executeQuery( sql );

			while ( rs.next() )
			{
				long id = rs.getLong( 1 );
				String pnrexp = rs.getString( 2 );
				
				if ( pnrexp != null )
				{
	    			getCatIds_select( dbConn , ids , pnrexp );
				}
				else
				{
					if ( ! ids.contains( id ) )
					{
						ids.add( id );
					}
				}

			}

			rs.close();
			st.close();
		}
		catch ( SQLException e )
		{
			throw new MException( e );
		}
		finally
		{
			// also on an MException of a nested query
			try { rs.close(); } catch ( Exception e2 ) {}
			try { st.close(); } catch ( Exception e2 ) {}
		}

		if ( ids.size() == 0 ) return null;
		return ids;
	}

	/**
	 * Runs one range expression on the MO's connection; the list is empty when nothing matches or
	 * the expression parses to nothing.
	 */
	public static ArrayList<Long> getCatIds (
			MO mo ,
			String pnrexp
			) throws MException
	{
		ArrayList<Long> ids = new ArrayList<Long>();
		
		getCatIds_select( mo.getDBConnection().getDBConn() , ids , pnrexp );
		
		return ids;
	}

	/**
	 * Appends to ids the plusacacat ids whose part passes both the ORed SQL predicates and
	 * inRange, skipping ids already present; an empty parse runs no query and leaves ids
	 * unchanged.
	 */
	private static void getCatIds_select (
			Connection dbConn ,
			ArrayList<Long> ids ,
			String pnrexp
			) throws MException
	{
		String[][] p = parseNumberRange( pnrexp );
		if ( p.length == 0 ) return;

		Statement st = null;
		ResultSet rs = null;
		
		try
		{
			String sql = ""
			+ "select plusacacatid, part\n"
			+ "  from plusacacat\n"
			+ " where\n"
			;

			for ( int i = 0; i < p.length; i++ )
			{
				sql += (i == 0 ? "" : " or \n        ");
				sql += SQLWhereClause( p[i] ).replace("[!--$CN--]", "Part");
			}

			sql += "\n order by plusacacatid";

			st = dbConn.createStatement();
			rs = st.executeQuery( sql );
			
			while ( rs.next() )
			{
				long catId = rs.getLong( 1 );
				String partNumber = rs.getString( 2 );
				
				if ( ! ids.contains( catId ) && inRange( partNumber , pnrexp ) ) ids.add( catId );
			}

			rs.close();
			st.close();
		}
		catch ( SQLException e )
		{
			try { rs.close(); } catch ( Exception e2 ) {}
			try { st.close(); } catch ( Exception e2 ) {}
			
			throw new MException( e );
		}
	}

	/**
	 * True when at least one plusatrbuilditem row has this trid; only the first row is read.
	 */
	private static boolean hasTRBuildItems (
			Connection dbConn ,
			long TRId
			) throws MException
	{
		boolean hasTRBuildItems = false;
		
		Statement st = null;
		ResultSet rs = null;
		
		try
		{
			String sql = ""
			+ "select plusatrbuilditemid "
			+ " from plusatrbuilditem where trid = " + TRId
			;

			st = dbConn.createStatement();
			rs = st.executeQuery( sql );

			if ( rs.next() )
			{
				hasTRBuildItems = true;
			}

			rs.close();
			st.close();
		}
		catch ( SQLException e )
		{
			try { rs.close(); } catch ( Exception e2 ) {}
			try { st.close(); } catch ( Exception e2 ) {}
			
			throw new MException( e );
		}
		
		return hasTRBuildItems;
	}

	/**
	 * Lists, for each cat in catIdList, the builds whose build item links to that cat through
	 * plusacmxcat. TRBI switches the build item table and key column: true gives plusatrbuilditem
	 * joined on builditemid and limited to this TR, false gives plusacmbuilditem joined on
	 * plusacmbuilditemid with no TR filter. Each build row is crossed with all variant configs of
	 * its model, and only triples passing isValidXXX are appended to results, in cat then build
	 * order.
	 */
	private static void getCMXCatResults (
			Connection dbConn ,
			MO mo ,
			long TRId ,
			HashMap<Long, ArrayList<Long>> configMap ,
			ArrayList<Long[]> results ,
			String catIdList ,
			boolean TRBI
			) throws MException
	{
		PreparedStatement st = null;
		ResultSet rs = null;
		
		try
		{
			String sql = ""
			+ "select b.modelid, b.plusacmbuildid, x.catid\n"
			+ "  from plusacmxcat x, plusa" + (TRBI ? "tr" : "cm") + "builditem bi, plusacmbuild b\n"
			+ " where x.catid in (" + catIdList + ")\n"
			+ "   and bi." + (TRBI ? "" : "plusacm") + "builditemid = x.builditemid\n"
			+ "   and b.builditemid = bi." + (TRBI ? "" : "plusacm") + "builditemid\n"
			+ (TRBI ? "   and bi.trid = ?\n" : "")
			+ " order by x.catid, b.plusacmbuildid"
			;

			st = dbConn.prepareStatement( sql );
			// The parameter marker exists only in the TRBI form of the query, so it is bound only
			// then.
			if ( TRBI ) st.setLong( 1 , TRId );
			rs = st.executeQuery();

			while ( rs.next() )
			{
				long modelId = rs.getLong( 1 );
				long buildId = rs.getLong( 2 );
				long catId = rs.getLong( 3 );

				ArrayList<Long> configIds = getVariantConfigIds( mo , dbConn , modelId , configMap );
				for ( long configId : configIds )
				{
					if ( isValidXXX( dbConn , buildId , configId , catId ) ) results.add( new Long[]{ buildId , configId , catId } );
				}
			}

			rs.close();
			st.close();
		}
		catch ( SQLException e )
		{
			throw new MException( e );
		}
		finally
		{
			// also on an MException of a nested query
			try { rs.close(); } catch ( Exception e2 ) {}
			try { st.close(); } catch ( Exception e2 ) {}
		}
	}

	/**
	 * configMap keeps the list per model id for the whole getPositions_select call, empty lists
	 * included, so each model is queried at most once. Configs come from builds of the model with
	 * indicator 'E' and must be non-abstract, with a status mapping to ACTIVE and a type mapping
	 * to VARIANT, in ascending id order.
	 */
	private static ArrayList<Long> getVariantConfigIds (
			MO mo ,
			Connection dbConn ,
			long modelId ,
			HashMap<Long, ArrayList<Long>> configMap
			) throws MException
	{
		ArrayList<Long> configIds = configMap.get( modelId );
		if ( configIds != null ) return configIds;

		configIds = new ArrayList<Long>();
		Statement st = null;
		ResultSet rs = null;

		try
		{
			String sql = ""
			+ "select c.plusacmconfigid "
			+ " from plusacmbuild b, plusacmconfig c"
			+ " where b.modelid = " + modelId
			+ "   and b.indicator = 'E'"
			+ "   and c.buildid = b.plusacmbuildid"
			+ "   and c.abstract = 0"
			+ "   and c.status in"
			+ "         (select sd1.value"
			+ "            from synonymdomain sd1"
			+ "           where sd1.domainid = 'PLUSACMCONFSTATUS'"
			+ "             and sd1.maxvalue = 'ACTIVE')"
			+ "   and c.type in"
			+ "         (select sd2.value"
			+ "            from synonymdomain sd2"
			+ "           where sd2.domainid = 'PLUSACONFIGTYPE'"
			+ "             and sd2.maxvalue = 'VARIANT')"
			+ " order by c.plusacmconfigid"
			;

			st = dbConn.createStatement();
			rs = st.executeQuery( sql );

			while ( rs.next() )
			{
				configIds.add( rs.getLong( 1 ) );
			}

			rs.close();
			st.close();
		}
		catch ( SQLException e )
		{
			try { rs.close(); } catch ( Exception e2 ) {}
			try { st.close(); } catch ( Exception e2 ) {}
			
			throw new MException( e );
		}

		configMap.put( modelId , configIds );

		return configIds;
	}

	/**
	 * The XF rule is matched on config and build only, since an RY2 of 0 drops the ry2 filter; the
	 * HO rule also matches the cat and is queried only after XF passes.
	 */
	private static boolean isValidXXX ( // both parts 1 & 2 are required to be positive
			Connection dbConn ,
			long buildId ,
			long configId ,
			long catId
			) throws MException
	{
		boolean b1 = isValidXXXRuleCheck( dbConn , "XF" , configId , buildId , 0L );
		if ( ! b1 ) return false;

		boolean b2 = isValidXXXRuleCheck( dbConn , "HO" , configId , buildId , catId );
		if ( ! b2 ) return false;

		return true; // both parts are true
	}

	/**
	 * Reads rulepositive from the highest revision of the primary rule row of this type matching
	 * rx1 and ry1, plus ry2 when RY2 is non-zero. With no matching row the default 1 stands, so a
	 * missing rule passes; any stored value other than 1, such as 0, fails.
	 */
	private static boolean isValidXXXRuleCheck (
			Connection dbConn ,
			String type ,
			long RX1 ,
			long RY1 ,
			long RY2
			) throws MException
	{
		int rulePositive = 1; // true by default

		Statement st = null;
		ResultSet rs = null;
		
		try
		{
			String sql = ""
			+ "select rulepositive "
			+ " from plusacmapple where appletype = '" + type + "'"
			+ "   and isprimary = 1"
			+ "   and rx1 = " + RX1
			+ "   and ry1 = " + RY1
			+ ( RY2 == 0L ? "" : " and ry2 = " + RY2 )
			+ " order by revision desc";

			st = dbConn.createStatement();
			rs = st.executeQuery( sql );

			if ( rs.next() ) rulePositive = rs.getInt( 1 );

			rs.close();
			st.close();
		}
		catch ( SQLException e )
		{
			try { rs.close(); } catch ( Exception e2 ) {}
			try { st.close(); } catch ( Exception e2 ) {}
			
			throw new MException( e );
		}

		if ( rulePositive == 1 ) return true;

		return false;
	}
}
