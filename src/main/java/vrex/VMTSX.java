/*
 * Computes time-since figures for each meter of an asset (since last repair, overhaul, inspection,
 * second inspection and install, plus life to date) and queues one update per meter into
 * plusaassettimesince. calc is the entry point: it checks the option, evaluation pass and asset,
 * then for each meter asks tsx, tsinst and VFAVSum.calc for values and hands them to update.
 * resetTRX is separate: it writes one figure and its reset date to assetmeter and commits at once.
 */
package vrex;

import java.util.Date;

import mlib.MDataString;
import mlib.MDate;
import mlib.MException;
import mlib.MLong;
import mlib.MO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import v8.V8ServiceWriter;
import v8.V8XOptions;

public class VMTSX
{
	private static final Logger v8Logger = LogManager
			.getLogger(VMTSX.class);

	public static void calc(MO mo, VMStatus vms, VFBOMNode vn)
			throws MException
	{
		// Nothing is computed unless the TSX option is on for this MO.
		if (!V8XOptions.isOpt(mo, "TSX"))
			return;
		VMConfigContext cc = vn.iVMConfigContext;
		// Only evaluation index 0 does the work, so other evaluation passes of the same node write
		// nothing.
		if (cc.getEvalIndex() != 0)
			return;
		long vi = cc.iStatusVIndex;
		VMAsset vma = vn.iVMAsset;
		if (vma == null)
			return;
		// Assets whose figures are already current for this status index are skipped.
		if (vma.isCurrentTSX(mo, vms.iVMCache, vi))
			return;
		for (VMAssetAttr attr : vma.iAttrMap.values())
		{
			String AK = attr.iAVN;
			// Meter names containing "~" are skipped.
			if (AK.contains("~"))
				continue;
			// A figure stays null when its flag is off on the asset or, inside tsx, when no reset
			// index is recorded; null is written as SQL NULL.
			Double tsr = !vma.iRepair ? null
					: tsx(mo, vms, vma, "TSR", AK, attr.iTSR,
							MLong.value(attr.iTSRReset), vi);
			Double tso = !vma.iOverhaul ? null
					: tsx(mo, vms, vma, "TSO", AK, attr.iTSO,
							MLong.value(attr.iTSOReset), vi);
			Double tsi = !vma.iInspect ? null
					: tsx(mo, vms, vma, "TSI", AK, attr.iTSI,
							MLong.value(attr.iTSIReset), vi);
			Double ts2 = !vma.iInspect2 ? null
					: tsx(mo, vms, vma, "TS2", AK, attr.iTS2,
							MLong.value(attr.iTS2Reset), vi);
			// Time since install counts from the index of the asset's install record, or is 0.0
			// when there is none.
			VMAssetIR vmair = vma.getNHAssetIR(vms.iVMCache, vi, false);
			double tsinst = vmair == null ? 0.0
					: tsinst(mo, vms, vma, AK, vmair.iVIndex, vi);
			double cv = VFAVSum.calc(mo, vms, vma, AK, vi);
			update(mo, vma, AK, tsr, tso, tsi, ts2, tsinst, cv);
		}
	}

	private static Double tsx(MO mo, VMStatus vms, VMAsset vma, String TSX,
			String AK, double ts, long resetVi, long vi) throws MException
	{
		// A reset index of 0 means no reset, so the figure is null rather than a number.
		if (resetVi == 0)
			return null;
		// Adds usage from the reset index to now onto the stored value, e.g. ts 100.0 and pc 25.5
		// give 125.5.
		double pc = VFAVSum.pc(mo, vms, vma, AK, resetVi, vi);
		return ts + pc;
	}

	private static double tsinst(MO mo, VMStatus vms, VMAsset vma, String AK,
			long fromVi, long vi) throws MException
	{
		if (fromVi == 0)
			return 0.0;
		// Usage since install is the difference of two cumulative sums, e.g. 40.0 at install and
		// 65.0 now give 25.0.
		double cv1 = VFAVSum.calc(mo, vms, vma, AK, fromVi);
		double cv2 = VFAVSum.calc(mo, vms, vma, AK, vi);
		return cv2 - cv1;
	}

	private static void update(MO mo, VMAsset vma, String meterName,
			Double tsr, Double tso, Double tsi, Double ts2, Double tsinst,
			Double cv) throws MException
	{
		// The where clause matches only rows where some column would change: a null figure matches
		// a non-null column, and a number matches a null or different column.
		V8ServiceWriter
				.add(mo,
						"update plusaassettimesince set"
								+ "  sincelastrepair = " + tsr
								+ ","
								+ "  sincelastoverhaul = "	+ tso	+ ","
								+ "  sincelastinspect = " + tsi + ","
								+ "  sincelastinspect2 = "	+ ts2 + ","
								+ "  sinceinstall = " + tsinst + ","
								+ "  lifetodate = " + cv
								+ " where assetnum = '" + MDataString.toSQL(vma.iAssetNum) + "'"
								+ "   and siteid = '" + MDataString.toSQL(vma.iSiteId) + "'"
								+ "   and metername = '" + MDataString.toSQL(meterName) + "'"
								+ "   and ("
								+ (tsr == null ? "sincelastrepair is not null"
										: " (sincelastrepair is null"
												+ " or sincelastrepair <> "	+ tsr + ")")
								+ "     or "
								+ (tso == null ? "sincelastoverhaul is not null"
										: " (sincelastoverhaul is null"
												+ " or sincelastoverhaul <> "	+ tso + ")")
								+ "     or "
								+ (tsi == null ? "sincelastinspect is not null"
										: " (sincelastinspect is null"
												+ " or sincelastinspect <> "	+ tsi + ")")
								+ "     or "
								+ (ts2 == null ? "sincelastinspect2 is not null"
										: " (sincelastinspect2 is null"
												+ " or sincelastinspect2 <> "	+ ts2 + ")")
								+ "     or "
								+ (tsinst == null ? "sinceinstall is not null"
										: " (sinceinstall is null"
												+ " or sinceinstall <> " + tsinst + ")")
								+ "     or lifetodate <> " + cv
								+ "     )"
								);
	}

	/**
	 * Looks up assetnum and siteid by asset id; cn1 and cn2 are column names placed into the SQL
	 * as given.
	 */
	public static void resetTRX(MO mo, long assetId, String meterName,
			String cn1, double tsx, String cn2, Date reset) throws MException
	{
		String vs[] = mo.query("select assetnum, siteid from asset where assetid = " + assetId);
		mo.update("update assetmeter set "
				+ cn1 + " = " + tsx + ", "
				+ cn2 + " = " + MDate.dbToDate(mo, reset)
				+ " where assetnum = '" + MDataString.toSQL(vs[0]) + "'"
				+ "   and siteid = '" + MDataString.toSQL(vs[1]) + "'"
				+ "   and metername = '" + MDataString.toSQL(meterName) + "'");
		mo.commit();
	}
}
