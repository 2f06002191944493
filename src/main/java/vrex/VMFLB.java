/*
 * Keeps a per-asset cache of log status and aircraft status and uses it, along with direct
 * queries, to attach messages to asset nodes and to queue discrepancy work. Running the thread
 * fills the synchronized map from every plusaflb row. sync refreshes one row by id, and
 * validateFLBStatus reads the map through the instance stored as the session object "VMFLB".
 * FLBFlightStatus and FLBDiscrepanyStatus query the database on each call instead of reading the
 * map. Status tests use the maxvalue of the matching synonymdomain row, so site-defined values are
 * compared by their internal value.
 */
package vrex;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import mlib.MDataString;
import mlib.MDate;
import mlib.MException;
import mlib.MO;
import mlib.MResultSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import v8.V8XOptions;

import vxmt.VXMT;

public class VMFLB extends Thread
{
	private static final Logger v8Logger = LogManager.getLogger(VMFLB.class);
	private MO iMO;
	/**
	 * Keyed by assetnum~siteid, so asset "100" at site "S1" gives "100~S1". It is synchronized
	 * because run fills it on its own thread while validateFLBStatus and sync may use it from the
	 * caller's thread.
	 */
	private Map<String,VMFLBStatus> flbStatusMap;
	
	public VMFLB( MO mo )
	{
		iMO = mo;
		flbStatusMap = Collections.synchronizedMap( new HashMap<String,VMFLBStatus>() );
	}
	
	public void run()
	{
		try
		{
			// Errors are only logged, so a failed load leaves the map empty or partly filled, and
			// lookups then find no entry.
			checkOnStart();
		}
		catch (Exception e)
		{
			v8Logger.error("Error during VMOWJ.run", e);
		}
	}

	public static void validateFLBStatus( MO mo, VMStatus vms, VFBOMNode vn ) throws MException
	{
		if ( !V8XOptions.isOpt( mo, "FLB" ) )
			return;
		if ( !(vn.iVMAsset instanceof VMEIAsset) )
			return;
		VMEIAsset vmeia = (VMEIAsset)vn.iVMAsset;
		// Expects a VMFLB registered under this session key. Until its thread has loaded this
		// asset's row, the lookup below returns null and no message is added.
		VMFLB vmflb = (VMFLB)mo.getSessionObject("VMFLB");
		String key = vmeia.iAssetNum + "~" + vmeia.iSiteId;
		VMFLBStatus vmFLBStatus = vmflb.flbStatusMap.get( key );
		if ( vmFLBStatus == null )
			return;
		String flbStatus = vmFLBStatus.getStatus();
		// Only logs whose internal status is ACTIVE or LOCK produce a message.
		if ( !flbStatus.equals("ACTIVE") && !flbStatus.equals("LOCK") )
			return;
		String aircraftStatus = vmFLBStatus.getAircraftStatus();
		// GROUNDED and UNKNOWN add an AOG#N message, and LRTS and DRTS add a NAD#W message. Any
		// other aircraft status adds nothing.
		if ( aircraftStatus.equals("GROUNDED") )
			vn.addMC(	"AOG#N:" + vms.iVMBDIMsgs.getNarrative_insertList( "flbACGrounded", null ) );
		else if ( aircraftStatus.equals("UNKNOWN") )
			vn.addMC(	"AOG#N:" + vms.iVMBDIMsgs.getNarrative_insertList( "flbACUnknown", null ) );
		else if ( aircraftStatus.equals("LRTS") )
			vn.addMC( "NAD#W:" + vms.iVMBDIMsgs.getNarrative_insertList( "flbACLRTS", null ) );
		else if ( aircraftStatus.equals("DRTS") )
			vn.addMC( "NAD#W:" + vms.iVMBDIMsgs.getNarrative_insertList( "flbACDRTS", null ) );
	}
	
	public static void FLBFlightStatus( MO mo, VMStatus vms, VFBOMNode vn ) throws MException
	{
		// Gated on the MPM option, not FLB, and reads the database directly instead of the cache.
		if ( !V8XOptions.isOpt( mo, "MPM" ) )
			return;
		if ( !(vn.iVMAsset instanceof VMEIAsset) )
			return;
		VMEIAsset vmeia = (VMEIAsset)vn.iVMAsset;
		// Finds flights on the asset's active or locked logs whose validmission and plusaflbajust
		// are both 0. Each row adds one MPM#N message.
		MResultSet rs = mo.select(
				  "select flb.flbnum, flt.dateflt, flt.departureloc "
				+ " from plusaflb flb, plusafltdata flt"
				+ " where flb.assetnum = '" + MDataString.toSQL( vmeia.iAssetNum ) + "'" + VXMT.ctrl( "flb", vmeia.iTenantId )
				+ "   and flb.siteid = '" + MDataString.toSQL( vmeia.iSiteId ) + "'"
				+ "   and flb.status in"
				+ "         (select sd2.value"
				+ "            from synonymdomain sd2"
				+ "           where sd2.domainid = 'PLUSAFLBSTATUS'" + VXMT.ctrlIS( "sd2", vmeia.iTenantId )
				+ "             and sd2.maxvalue in ('ACTIVE', 'LOCK'))"
				+ "   and flt.flbnum = flb.flbnum"
				+ "   and flt.validmission = 0"
				+ "   and flt.plusaflbajust = 0"
		);
		while ( rs.next() )
		{
			String flbNum = rs.getString( 1 );
			String fltDate = MDate.userDate( rs.getDate( 2 ) );
			String departureLoc = rs.getString( 3 );
			// A null location becomes an empty string, so the inserted parameter is blank rather
			// than null.
			if ( departureLoc == null ) departureLoc = "";
			vn.addMC(
					"MPM#N:"
					+ vms.iVMBDIMsgs.getNarrative_insertParameters(
							"flbMPM", new String[] { flbNum, fltDate, departureLoc } ) );
		}
		rs.close();
	}

	// Create the FLB discrepancy (if any) and update discrepancy statuses
	public static void FLBDiscrepanyStatus(	MO mo,
											VMStatus vms,
											VFBOMNode vn,
											VMAssetAttr ev,
											long vi ) throws MException
	{
		if ( !V8XOptions.isOpt( mo, "FLB" ) )
			return;
		VMAsset vma = vn.iVMAsset;
		// Discrepancies are checked and created against the top asset, so a child node's event is
		// recorded at its top-level asset's site.
		VMAsset pvma = vma.getTopAsset( mo, vms.iVMCache, vi, true );
		long workOrderId = ev.iWorkOrderId;
		// The creation step runs only when a top asset exists and the event carries a work order
		// id. Otherwise control goes straight to the RTS scan.
		if ( pvma != null && workOrderId > 0 )
		{
			// True only when the query returns 1, meaning a discrepancy row already refers to this
			// work order's wonum at the top asset's site.
			boolean discrepancyExists = mo.queryInt(
					  "select 1 from plusaflbdiscrepancy"
					+ " where wonum = (select wonum from workorder where workorderid=" + workOrderId + ")"
					+ " and siteid=" + "'" + MDataString.toSQL(pvma.iSiteId) + "'"
			 ) == 1;

			// A discrepancy is queued only if none exists and the event is not in an OMP revision
			// plan. Once the row exists, repeat calls queue nothing.
			if ( !discrepancyExists && !VMStatus.isInOMPRevPlan( mo, vma, ev ) )
				vms.iVMAsync.createFLBDiscrepancy( 'U', vms.iVMCache, pvma, vi, ev );
			
			// Nodes whose own asset is not a VMEIAsset stop here; other nodes go on to the RTS
			// scan.
			if ( !(vn.iVMAsset instanceof VMEIAsset) )
				return;
		}
		
		// Tests the top asset, not the node's own asset, so the scan also runs for such a node
		// when the creation step was skipped.
		if ( pvma instanceof VMEIAsset )
		{
			VMEIAsset vmeia = (VMEIAsset)pvma;
			// Lists top-level discrepancies (pid null) on the asset's active or locked logs, with
			// each discrepancy status mapped to its internal value.
			MResultSet rs = mo.select(
					  "select sd1.maxvalue, dcr.wonum, flb.flbnum, dcr.flbdiscrepnum "
					+ " from plusaflb flb, plusaflbdiscrepancy dcr, synonymdomain sd1"
					+ " where flb.assetnum = '" + MDataString.toSQL( vmeia.iAssetNum ) + "'" + VXMT.ctrl( "flb", vmeia.iTenantId )
					+ "   and flb.siteid = '" + MDataString.toSQL( vmeia.iSiteId ) + "'"
					+ "   and flb.status in"
					+ "         (select sd2.value"
					+ "            from synonymdomain sd2"
					+ "           where sd2.domainid = 'PLUSAFLBSTATUS'" + VXMT.ctrlIS( "sd2", vmeia.iTenantId )
					+ "             and sd2.maxvalue in ('ACTIVE', 'LOCK'))"
					+ "   and dcr.flbnum = flb.flbnum"
					+ "   and dcr.siteid = flb.siteid"
					+ "   and dcr.pid is null"
					+ "   and sd1.domainid = 'PLUSAFLBDCRSTAT'"
					+ "   and sd1.value = dcr.status"
					+ VXMT.ctrlIS( "sd1", vmeia.iTenantId )
			);
			while ( rs.next() )
			{
				String dcrStatus = rs.getString( 1 );
				if ( dcrStatus.equals( "RTS" ) )
				{
					String WONum = rs.getString( 2 );
					// Reads the PM number of the discrepancy's work order, but only while that
					// order's internal status is not CAN, CLOSE or COMP.
					String FLBDiscrepPMNum = mo.queryString(
							  "select wo.pmnum "
							+ " from workorder wo"
							+ "	where wo.wonum = '" + MDataString.toSQL( WONum ) + "'" + VXMT.ctrl( "wo", vmeia.iTenantId )
							+ "   and wo.siteid = '" + MDataString.toSQL( vmeia.iSiteId ) + "'"
							+ "   and wo.status not in"
							+ "         (select sd1.value"
							+ "            from synonymdomain sd1"
							+ "           where sd1.domainid = 'WOSTATUS'"
							+ "             and sd1.maxvalue in ('CAN', 'CLOSE', 'COMP'))"
					);
					// Skips the row when that PM differs from the event's PM, for example order PM
					// "P2" against event PM "P1". With SFT on, it also skips when the PM's
					// plusasofttask is 1. A null PM passes the first test.
					if (  ( FLBDiscrepPMNum != null && !FLBDiscrepPMNum.equals( ev.iPMNum ) )
						|| (V8XOptions.isOpt( mo, "SFT" )
							&& mo.queryInt(
								  "select plusasofttask "
								+ " from pm where pmnum = '" + MDataString.toSQL( FLBDiscrepPMNum ) + "'"
								+ VXMT.ctrl( vmeia.iTenantId )
								+ "   and siteid = '" + MDataString.toSQL( vmeia.iSiteId ) + "'"
							) == 1
						)
					)
						continue;
					// Generate an event if FLB discrepancy status changes to RTS
					String FLBNum = rs.getString( 3 );
					String FLBDiscrepNum = rs.getString( 4 );
					// The site value whose internal value is GROUNDED, passed to the queued status
					// change.
					String groundedValue = mo.queryString(
							  "select value "
							+ " from synonymdomain where domainid = 'PLUSAFLBDCRSTAT'"
							+ VXMT.ctrl( vmeia.iTenantId )
							+ "   and maxvalue = 'GROUNDED'"
					);
					vms.iVMAsync.createChgFLBDiscStatus(
							'U',
							vms.iVMCache,
							vmeia,
							vi,
							FLBNum,
							FLBDiscrepNum,
							groundedValue
					);
				}
			}
			rs.close();
		}
	}
	
	private void checkOnStart() throws MException
	{
		// Loads every log with no status or tenant filter. A log whose status or acstatus has no
		// synonym row is dropped by the joins.
		MResultSet rs = iMO.select(
				  "select sd1.maxvalue, sd2.maxvalue, flb.assetnum, flb.siteid"
				+ " from plusaflb flb, synonymdomain sd1, synonymdomain sd2 "
				+ "  where sd1.domainid = 'PLUSAFLBSTATUS'"
				+ "   and sd1.value = flb.status"
				+ "   and sd2.domainid = 'PLUSAFLBACSTATUS'"
				+ "   and sd2.value = flb.acstatus"
		);
		while( rs.next() )
		{
			String flbStatus = rs.getString( 1 );
			String aircraftStatus = rs.getString( 2 );
			String assetNum = rs.getString( 3 );
			String siteId = rs.getString( 4 );
			// When several logs share an asset and site, the row read last overwrites the others.
			// The query has no ordering, so which one wins is not fixed.
			String key = assetNum + "~" + siteId;
			VMFLBStatus vmFLBStatus = new VMFLBStatus( flbStatus, aircraftStatus );
			flbStatusMap.put( key, vmFLBStatus );
		}
		rs.close();
	}

	public static void sync( MO mo, VMStatus vms, long id ) throws MException
	{
		// Does nothing unless the FLB option is on, the same gate validateFLBStatus uses.
		if ( !V8XOptions.isOpt( mo, "FLB" ) )
			return;
		VMFLB vmflb = (VMFLB)mo.getSessionObject( "VMFLB" );
		// The refresh queries through the MO held since construction, not the one passed here.
		vmflb.checkOnSync( mo, id );
	}
	
	private void checkOnSync( MO mo, long flbId ) throws MException
	{
		// Same query as the start-up load, narrowed to one plusaflbid.
		MResultSet rs = iMO.select(
				  "select sd1.maxvalue, sd2.maxvalue, flb.assetnum, flb.siteid"
				+ " from plusaflb flb, synonymdomain sd1, synonymdomain sd2 "
				+ " where flb.plusaflbid = " + flbId
				+ "   and sd1.domainid = 'PLUSAFLBSTATUS'"
				+ "   and sd1.value = flb.status"
				+ "   and sd2.domainid = 'PLUSAFLBACSTATUS'"
				+ "   and sd2.value = flb.acstatus"
		);
		while( rs.next() )
		{
			String flbStatus = rs.getString( 1 );
			String aircraftStatus = rs.getString( 2 );
			String assetNum = rs.getString( 3 );
			String siteId = rs.getString( 4 );
			String key = assetNum + "~" + siteId;
			VMFLBStatus vmFLBStatus = new VMFLBStatus( flbStatus, aircraftStatus );
			// Entries are only added or replaced, so a log that no longer matches keeps its
			// earlier entry.
			flbStatusMap.put( key, vmFLBStatus );
		}
		rs.close();
	}

	/**
	 * Holds the internal (maxvalue) log status and aircraft status for one asset and site.
	 */
	private class VMFLBStatus
	{
		String status, aircraftStatus;
		
		VMFLBStatus( String status, String aircraftStatus )
		{
			this.status = status;
			this.aircraftStatus = aircraftStatus;
		}
		
		public String getStatus()
		{
			return status;
		}
		
		public String getAircraftStatus()
		{
			return aircraftStatus;
		}
	}
}
