/*
 * Static database checks that decide whether a technical record applies to a context, build, asset
 * meters or asset status; VMTRCat's position, catalog and PM checks call them per TR after the
 * in-memory filters. Each method builds one query from the ids it is given and reduces the rows to
 * a boolean.
 */
package vrex;

import mlib.MDataString;
import mlib.MDate;
import mlib.MException;
import mlib.MO;
import mlib.MResultSet;

import vxmt.VXMT;

public class VMTRSQL {

  	/**************************************************************
    api functions
  	**************************************************************/

	public static boolean isApplicableToModel(MO mo, VMConfigContext cc, long TRId) throws MException {
		// Applicable when any model row for the TR has no serial range, getEISerial gives null, or
		// that serial falls in the range; with no rows for the model the TR does not apply.
		MResultSet rs = mo.select("select srexpression "
				+ " from plusatrmodel"
				+ " where trid = " + TRId
				+ "   and modelid = " + cc.getModelId());
		boolean isApplicable = false;
		while (rs.next()) {
			String sr = rs.getString(1);
			String eiserial = cc.getEISerial();
			isApplicable = sr == null || eiserial == null || VMNRS.inRange(eiserial,  sr);
			if (isApplicable) break;
		}
		rs.close();
		return isApplicable;
	}
	
	public static boolean isApplicableToConfig(MO mo, VMConfigContext cc, long TRId, String buildId, long catId) throws MException {
		// A catId of 0 drops the catalog filter, which is what chkpos passes; buildId is inserted
		// unquoted, and configid may be any of the context's ids.
		if (mo.queryInt("select 1 "
				+ " from plusatrbuild"
				+ " where trid = " + TRId
				+ "   and buildid = " + buildId
				+ (catId == 0 ? "" : " and catid = " + catId)
				+ "   and configid in (" + cc.getContextIdsList() + ")") == 1) return true;
		return false;
	}

	public static boolean isDeferred(MO mo, VFBOMNode vn, long buildItemId, String buildId, int tenantId) throws MException {
		VMConfigContext cc = vn.iVMConfigContext;
		if (!cc.iVMModel.iValidateTR) return false;
		
		long configId = cc.getPrimaryConfigId();
		String d1 = MDate.dbToDate(mo, cc.iStatusVIndex);
		// Deferred when an active TR built for the primary config has a row for this build item
		// that is operative at the status index, not yet inoperative, past its mandatory date, and
		// whose autodeferraldays is above 0.
		int deferral = mo.queryInt("select autodeferraldays "
				+ " from plusatrbuilditem bi"
				+ " where bi.builditemid = " + buildItemId
				+ "   and (bi.operativedate is null or bi.operativedate <= " + d1 + ")"
				+ "   and (bi.inoperativedate is null or bi.inoperativedate > " + d1 + ")"
				+ "   and bi.mandatorydate is not null"
				+ "   and bi.mandatorydate <= " + d1
				+ "   and bi.trid in ("
				+ "         select b.trid"
				+ "           from plusatrbuild b"
				+ "          where b.buildid = " + buildId
				+ "            and b.configid = " + configId + ")"
				+"   and bi.trid in ("
				+ "         select tr.plusatrid"
				+ "           from plusatr tr"
				+ "          where tr.status in ("
				+ "                  select sd.value"
				+ "                    from synonymdomain sd"
				+ 					 VXMT.ctrlIS("sd", tenantId)				
				+ "                   where sd.domainid = 'PLUSATRSTATUS'"
				+ "                     and sd.maxvalue = 'ACTIVE'))");
		if (deferral > 0) return true;
		return false;
	}

	public static boolean chkBuildExists(MO mo, long TRId, String buildId, long configId, long catId) throws MException {
		// Stricter than isApplicableToConfig: one exact config id and catalog id.
		if (mo.queryInt("select 1"
				+ " from plusatrbuild"
				+ " where trid = " + TRId
				+ "   and buildid = " + buildId
				+ "   and configid = " + configId
				+ "   and catid = " + catId) == 1) return true;
		return false;
	}

	public static boolean isApplicableToAssetMeters(MO mo, VMConfigContext cc, VMStatus vms, VMAsset vma, long TRId) throws MException {
		long vi = cc.iStatusVIndex;
		String s1 = MDate.dbToDate(mo, vi);
		// Only meter events effective by vi count; with none the TR applies. Otherwise some
		// event's meter must exist as an asset attribute whose calculated value lies in range, a
		// to-count of 0 meaning no upper bound: from 100, to 0 and value 150 applies, while to 120
		// would not.
		MResultSet rs = mo.select("select e.assetfromcount, e.assettocount, m.metername "
				+ " from plusatrevent e, meter m"
				+ " where e.trid = " + TRId
				+ "   and e.effectivedate <= " + s1
				+ "   and e.meterid is not null"
				+ "   and m.meterid = e.meterid");
		boolean isApplicable = true;
		while (rs.next()) {
			isApplicable = false;
			double fromCount = rs.getDouble(1);
			double toCount = rs.getDouble(2);
			String AK = rs.getString(3);
			VMAssetAttr attr = vma.iAttrMap.get(AK);
			if (attr == null) continue;

			double c = attr.iCalcResult;
			isApplicable = c >= fromCount && (toCount == 0 || c <= toCount);
			if (isApplicable) break;
		}
		rs.close();
		return isApplicable;
	}
	
	public static boolean isNotApplicableOrFullyEmbodied(MO mo, VMConfigContext cc, VMStatus vms, VMAsset vma, long TRId) throws MException {
		boolean isNotApplicable = false;
		// True when the asset's record for this TR and site has a status mapped to NOT APPLICABLE
		// or COMPLETE, which makes chkpms skip the TR.
		int result = mo.queryInt("select 1 from plusatrasset "
				+" where trid="+TRId
				+" and assetid= " + vma.iAssetId
				+" and siteid='" + MDataString.toSQL(vma.iSiteId)+"'"
				+" and status in (select value from synonymdomain where domainid='PLUSATRASSETSTATUS'"
				+" and maxvalue in ('NOT APPLICABLE','COMPLETE'))");
		if(result == 1) isNotApplicable=true;
		return isNotApplicable;
	}

	public static boolean isSuperceded(MO mo, long TRId, int tenantId) throws MException {
		// True when the TR's status maps to SUPERSEDED.
		if (mo.queryInt("select 1 "
				+ " from plusatr tr"
				+ " where tr.plusatrid = " + TRId
				+ "   and tr.status in"
				+ "        (select sd.value"
				+ "           from synonymdomain sd"
				+ 					VXMT.ctrlIS("sd", tenantId)
				+ "          where sd.domainid = 'PLUSATRSTATUS'"
				+ "            and sd.maxvalue = 'SUPERSEDED')") == 1) {
			return true;
		}
		return false;
	}

	public static void superseded(long trid, long assetId) throws MException {

	}

}
