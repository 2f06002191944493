/*
 * Evaluates CSL terms of the form "e<n>" for one PM attribute of an asset and turns overdue
 * results into status codes. Word n of the selected event row is an amount. Word n+1 names either
 * a date unit (date-based) or a meter (meter-based). Both paths store a remaining value in the
 * attribute's iCalcRem under "AK#flag", and for flag 'N' with option "ECP" they queue an SQL
 * update of plusalfevent. Call setup before eval, because the flag and row it sets drive every
 * later step; status codes gather per row in iStat until clearStat resets them.
 */
package vrex;

import csl.CSLEvaluate;
import csl.CSLMem;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import mlib.MDataString;
import mlib.MDate;
import mlib.MDouble;
import mlib.MException;
import mlib.MO;
import mlib.MString;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import v8.V8ServiceWriter;
import v8.V8XOptions;

import vxmt.VXMT;

public class VMEventCSLEval implements CSLEvaluate{
private static final Logger v8Logger= LogManager.getLogger(VMEventCSLEval.class);
	/**
	 * Ceiling date that est returns when no finite estimate can be made.
	 */
	private Date iDBMaxDate;
	private VMStatus iVMStatus;
	private VFBOMNode iNode;
	/**
	 * Used as a millisecond timestamp: due dates are measured from it and it is written out as
	 * dateduecalc.
	 */
	private long iVI;
	private VFSim iSim;
	private VMAssetAttr iAttr;
	private VMEvent iVMEvent;

	/**
	 * Meter state keyed by meter name, built on the 'N' pass and read back on other flags, so a
	 * meter's 'N' evaluation must come before its other flags or calcMBE returns null.
	 */
	private HashMap<String,VFCSLMBE> iMBEMap;

	/**
	 * One slot per row index, so setup may only pass an index from 0 to 2.
	 */
	private String[] iStat;
	private char iAWNFlag;
	private int iIndex;

	public final static String iMapCodeSeparator = "<<MC>>";

	/**
	 * Latest activation date, meter, offset and deferral for one meter-based term.
	 */
	private class VFCSLMBE {
	private Date iActiveDate;
	private VMAssetAttr iMeter;
	private double iOffset;
	private VMDeferralMap.VMDeferral iDeferral;

		};





public VMEventCSLEval( MO mo
		, VMStatus vms
		, VFBOMNode vn
		, long vi
		, VFSim sim
		, VMAssetAttr attr
		, VMEvent vme ) throws MException {
	iDBMaxDate = dbMaxDate( mo);
	iVMStatus = vms;
	iNode = vn;
	iVI = vi;
	iSim = sim;
	iAttr = attr;
	iVMEvent = vme;
	iMBEMap = new HashMap<String,VFCSLMBE>();
	clearStat();
	};

private Date dbMaxDate( MO mo)  throws MException {
	Calendar c = Calendar.getInstance();
	// The time fields are zeroed but milliseconds keep the current value.
	c.set( 9999, Calendar.DECEMBER, 31, 0, 0, 0);
	return new Date( c.getTimeInMillis()); }



/**
 * The index picks both the row of iVMEvent.iWords and the iStat slot that eval fills.
 */
public void setup( char awnFlag, int index) {
	iAWNFlag = awnFlag;
	iIndex = index;
	};







/**
 * For "e2" on row 0, ei is 2, AK is iWords[0][3] in upper case and the amount is iWords[0][2]. Any
 * other prefix, or a non-numeric suffix, throws. The result is true only when a status code was
 * produced.
 */
public boolean eval( MO mo, CSLMem m, String e) throws MException {
	if (!e.startsWith( "e")) throw new MException( "[VFCSLEvaluate][Eval] exception (1) on " + e);
	String snum = e.substring( 1);	
	if (!MString.isNumeric( snum)) throw new MException( "[VFCSLEvaluate][Eval] exception (2) on " + e);
	int ei = Integer.parseInt( snum);
	String AK = iVMEvent.iWords[ iIndex][ ei+1];
	AK = AK.toUpperCase();
	String stat = null;
	if( VMAssetAttr.isDateBased( AK)) {
		stat = calcDBE( mo, ei, AK);
		} else {
		stat = calcMBE( mo, ei, AK);
		}
	addStat( stat);
	if (stat != null) return true;
	return false;
	};

/**
 * Intentionally does nothing.
 */
public void squelch( int eix) {
	};

private String calcDBE( MO mo, int ei, String AK) throws MException {
	String avn = iAttr.iAVN + "~DBE";
	VMAssetAV av = VFAV.av_lat( mo, iVMStatus
			, iNode.iVMAsset
			, avn, iVI, "AV");
	if (av == null) return null;
	if (!av.iAVN.equals( avn)) {
		v8Logger.error( "Invalid AVN '" + av.iAVN +  "' for AssetUId "+iNode.iVMAsset.iAssetUId);
		}
	// The activation value's index is read as a millisecond date.
	Date active = new Date( av.iVIndex);
	double amount = Double.parseDouble( iVMEvent.iWords[ iIndex][ ei ]);
	double extendedBy = iAttr.iExtendedBy;
	char extendedByUnit = iAttr.iExtendedByUnit;
	// The first letter of AK is passed to MDate.add as the unit of the amount.
	Date base = MDate.add( active, AK.charAt( 0), amount);

	Date dueDate = null;
	if( iAttr.iPMForecastNewDate == null) {
		dueDate = MDate.add( base, extendedByUnit, extendedBy);
		} else {
		dueDate = iAttr.iPMForecastNewDate;
		}
	// Milliseconds from iVI to the due date, negative once past due. A due date two days after iVI
	// gives 172800000, which the ECP update writes as 2.0 days.
	double rem = ((double)dueDate.getTime() - (double)iVI);
	// Clamping to zero keeps a late soft task exactly at the overdue boundary that stat tests with
	// <= 0.
	if (iAttr.iSoftTask && rem < 0) rem = 0;

	if (iAttr.iCalcRem == null) iAttr.iCalcRem = new HashMap< String, Double>();
	iAttr.iCalcRem.put( AK +"#" + iAWNFlag, rem);

	iAttr.iCalcDueDate = dueDate.getTime();
	// The where clause includes changed values only, so rows that already match are left
	// untouched.
	if (iAWNFlag == 'N' && V8XOptions.isOpt(mo,"ECP")) {
		String remdays = rem / 86400000.0 + "";
		String cdd = MDate.dbToDate( mo, dueDate);
		String ddc = MDate.dbToDate( mo, new Date( iVI));
		V8ServiceWriter.add( mo,
			"update plusalfevent set v8update=1,   p_left = " + remdays +
			"," +
			" " +
			" p_duecount = null," +
			"  p_enditemduecount = null," +
			"  calcduedate = " + cdd +
			"," +
			"  dateduecalc = " + ddc +
			" where assetid = " + iNode.iVMAsset.iAssetId +
			"   and pmuid = " + iAttr.iPMUId +
			"   and siteid = '" + MDataString.toSQL(iNode.iVMAsset.iSiteId)+"'" +
			"   and inactivedate is null" +
			"   and pmmeterid is null" +
			"   and (p_left <> " + remdays + "" +
			"     or calcduedate is null or calcduedate <> " +  cdd + "" +
			"     or dateduecalc is null or dateduecalc <> " +  ddc + ")" );
		}

	return stat( iAttr, AK, iAWNFlag);		
	};


private String calcMBE( MO mo, int ei, String AK) throws MException {
		VFCSLMBE mbe;
		// A fresh activation is only looked up on the 'N' pass; later flags reuse it from iMBEMap.
		if( iAWNFlag == 'N') {
			mbe = new VFCSLMBE();
			mbe.iMeter = iNode.iVMAsset.iAttrMap.get( AK);
			if( mbe.iMeter == null) return null;
	
			String avn = iAttr.iAVN + "~MBE~" + AK;
			VMAssetAV av = VFAV.av_lat( mo, iVMStatus
				, iNode.iVMAsset
				, avn, iVI, "AV");
			if( av == null) return null;
			if( !av.iAVN.equals( avn)) {
				v8Logger.error( "Invalid AVN '" + av.iAVN +  "' for AssetUId "+iNode.iVMAsset.iAssetUId);
				}
		

			mbe.iActiveDate = new Date( av.iVIndex);
			mbe.iOffset = av.iNumericValue;
	
			mbe.iDeferral = iVMStatus.iVMDeferralMap.getDeferral( iNode.iVMAsset, iAttr.iPMUId, AK);
			iMBEMap.put( AK, mbe);
		} else {
			mbe = iMBEMap.get( AK);
		}
		if( mbe == null || mbe.iActiveDate == null || mbe.iMeter == null) {
			return null;
			}
		double amount 		= Double.parseDouble( iVMEvent.iWords[ iIndex][ ei ]);
		double extMeter 	= iAttr.iExtMeterMap == null ? 0
						: MDouble.value( iAttr.iExtMeterMap.get( AK));

		double calcValue 	= VFAVSum.calc( mo, iVMStatus, iNode.iVMAsset, AK, mbe.iActiveDate.getTime());
		double deferralValue = mbe.iDeferral == null ? 0
						: mbe.iDeferral.iDeferralValue;
		double simValue 	= iSim == null ? 0
						: iSim.get( AK);

		// With amount 500, extMeter 0, calcValue 20, offset 100 and deferral 50, due is 470. A
		// reading of 400 and simValue 10 then leave rem at 60.
		double due = amount + extMeter + calcValue - mbe.iOffset + deferralValue;
		double rem = due - mbe.iMeter.iCalcResult - simValue;

		if (iAttr.iCalcRem == null) iAttr.iCalcRem = new HashMap< String, Double>();
		iAttr.iCalcRem.put( AK +"#" + iAWNFlag, rem);


		VMEIAsset vmeia = iNode.iVMAsset.getEndItemAsset( mo, iVMStatus.iVMCache, iVI, true, false);
		Date dueDate = null;
		// A meter estimate date wins over a forecast date, and est is used only when neither is
		// set.
		if( iAttr.iPMForecastNewDate == null && iAttr.iPMMeterEstDate == null) {
			dueDate = est( mo, AK, mbe.iMeter.iCalcResult, rem, vmeia, iVI);
		} else {
			if( iAttr.iPMMeterEstDate != null) {
				dueDate = iAttr.iPMMeterEstDate;
			} else {
			if( iAttr.iPMForecastNewDate != null) {
				dueDate = iAttr.iPMForecastNewDate;
				}
			}
		}

		if( iAWNFlag == 'N'&& V8XOptions.isOpt(mo,"ECP")) {
			String eidc  = eidc( mo, AK, rem, vmeia);
			String est = MDate.dbToDate( mo, dueDate);
			String ddc = MDate.dbToDate( mo, new Date( iVI));
			V8ServiceWriter.add( mo,
			"update plusalfevent set v8update=1,   p_left = " + rem +
			"," +
			"  p_duecount = " + due + "," +
			"  p_enditemduecount = " + eidc + "," +
			"  calcduedate = " + est +	"," +
			"  dateduecalc = " + ddc +	"" +
			" where assetid = " + iNode.iVMAsset.iAssetId +
			"   and siteid = '" + MDataString.toSQL(iNode.iVMAsset.iSiteId)+"'" +
			"   and inactivedate is null" +
			"   and pmuid = " + iAttr.iPMUId +
			"   and pmmeterid = (" +
			"         select pmmeterid" +
			"         from pmmeter" +
			"          where pmnum = '" +  MDataString.toSQL(iAttr.iPMNum) + "'" +
			"   \t\tand pmmeter.siteid = '" + MDataString.toSQL(iNode.iVMAsset.iSiteId)+"'" +
			VXMT.ctrl(iNode.iVMAsset.iTenantId) +
			"            and metername = '" + MDataString.toSQL(AK) + "')" +
			"   and (p_left <> " + rem +
			"     or p_duecount <> " + due +
			"     or p_enditemduecount <> " + eidc +
			"     or calcduedate is null or calcduedate <> " + est +
			"     or dateduecalc is null or dateduecalc <> " + ddc + ")" );
		}
		return stat( iAttr, AK, iAWNFlag);	
		};



private String eidc( MO mo, String AK, double rem, VMEIAsset vmeia) throws MException {
	// The returned text is spliced into the SQL, so a missing end item writes SQL null.
	if( vmeia == null) return "null";
	VMAssetAttr eiattr = vmeia.iAttrMap.get( AK);
	if( eiattr == null) return null;
	// End-item due count is the end item's current reading plus what remains, so a reading of 1000
	// and rem 60 give 1060.
	double eidc = eiattr.iCalcResult + rem;
	return eidc + "";
	}


/**
 * Projects the due date as rem divided by the asset's average rate, counted in days from the
 * reading date. For example, rem 60 at rate 2 gives 30 days. A zero reading date, a zero rate,
 * more than 10000 years or a year past 9999 all give iDBMaxDate.
 */
private Date est( MO mo, String AK, double calcResult, double rem, VMEIAsset vmeia, long latestReadingDate) throws MException {
	if( latestReadingDate == 0) return iDBMaxDate;
	Date readingDate = new Date( latestReadingDate);
	VMAsset vma = iNode.iVMAsset;
	double rate = vma == null ? 0
					: vma.getAverageRate( mo, iVMStatus.iVMCache, AK, iVI);
	if( rate == 0) return iDBMaxDate;
	double days = rem / rate;
	if( days > 10000*365 ) return iDBMaxDate;
	Date estDate = MDate.add( readingDate, 'D', days);
	Calendar cal = Calendar.getInstance();
	cal.setTime( estDate);
	if( cal.get( Calendar.YEAR) > 9999 ) return iDBMaxDate;
	return estDate;
	}


/**
 * Hard flag letter: N becomes D, W and A are kept.
 */
private static char flag( char awnFlag) {
	return awnFlag == 'N' ? 'D' : awnFlag; }
/**
 * Soft flag letter: N becomes W.
 */
private static char softflag( char awnFlag) {
	return awnFlag == 'N' ? 'W' : awnFlag; }
private static String word( char awnFlag) {
	switch( awnFlag) {
		case 'N': return "Deadline";
		case 'W': return "Warning";
		default: return "Alert";
		}};
/**
 * Returns null while the remaining value for this flag is above zero. A soft task whose 'N' value
 * is at or below zero gives "SB" codes. Otherwise the result is an "EB" code with the work order.
 * For HOURS on flag 'W', rem -5, PM 7 and work order 9, a hard task gives "EBW~7~9#W".
 */
public static String stat( VMAssetAttr attr, String AK, char AWNFlag) {
	return attr.iSoftTask && attr.iCalcRem.get( AK +"#" + "N") <= 0 ? "SB" + softflag( AWNFlag) + "~" + attr.iPMUId + "#"  + softflag( AWNFlag)
		: (attr.iCalcRem.get( AK +"#" + AWNFlag) != null && attr.iCalcRem.get( AK +"#" + AWNFlag) > 0) ? null
		: "EB" + flag( AWNFlag) + "~" + attr.iPMUId + "~" + attr.iWorkOrderId + "#" + AWNFlag;
	}

// DOLD: status unless some remaining value is not overdue; otherwise: status if any remaining value is overdue
public static String stat( VMAssetAttr attr, char AWNFlag) {
    String STAT = null;
	HashMap<String,Double> remaining = attr.iCalcRem;

    boolean isDOLD = attr.iDOLD;
	boolean isStatusRequired = false;
	// DOLD starts from required and is cleared by the first not-overdue entry; otherwise it starts
	// false and is set by the first overdue entry.
	if( isDOLD) isStatusRequired = true;
	for( Iterator<String> it = remaining.keySet().iterator(); it.hasNext(); ) {
		String key = it.next();
		// Only entries computed for the requested flag take part.
		if( !key.endsWith( "#" + AWNFlag)) continue;
		
		boolean isOverdue = attr.iCalcRem.get( key) != null && attr.iCalcRem.get( key) <= 0;
		if( isDOLD) {
			if( !isOverdue) {
				isStatusRequired = false;
				break;
				}
		} else {
			if( isOverdue) {
				isStatusRequired = true;
				break;
				}
			}
		}

	if( isStatusRequired) {
		// Unlike the per-term form, this code carries no work order id.
		STAT = "EB" + flag( AWNFlag) + "~" + attr.iPMUId + "#" + AWNFlag;
	} 
	
	 return STAT;
    }

	

	public void clearStat() { iStat = new String[3]; };
	private void addStat( String stat) {
		// A second status on the same row is appended after the separator rather than replacing
		// the first.
		if( stat != null) iStat[ iIndex] = (iStat[ iIndex] == null ? stat : iStat[ iIndex] + iMapCodeSeparator + stat);
	}
	public boolean hasStat() {
		if( iStat[0] == null && iStat[1] == null && iStat[2] == null) return false;
		return true;
	};
	public String getStat() {	
		String S = "";
		for( String s : iStat) {
			// Filled slots are joined in index order; null is returned when every slot is empty.
			if( s != null) S = S + (S.equals( "") ? "" : iMapCodeSeparator) + s; 
			}
		return S.equals( "") ? null : S;
	};
	

}
