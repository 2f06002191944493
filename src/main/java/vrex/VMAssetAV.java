package vrex;

import java.io.Serializable;
import java.util.Date;

import mlib.MDataString;
import mlib.MException;
import mlib.MO;
import mlib.MResultSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import vxmt.VXMT;

/**
 *  An asset attribute existential value.
 *  In-memory storage is the set of avs per cache item.
 *
 */
public class VMAssetAV implements Serializable {

	private static final Logger v8Logger = LogManager.getLogger(VMAssetAV.class);
	private static final long serialVersionUID = 1L;
	public String iAVN;
	public long iVIndex;
	public String iOperator;
	public double iNumericValue;

	/**
	 * Build the AV cache from the asset's meter readings.
	 */
	 
	public static void buildCache(//
			MO mo, //
			VMStatus vms, //
			VMAsset vma, //
			VMAssetAttr attr, //
			VMCacheAVItem vmcavi
	) throws MException {
		String MXReadingType;
		double MXDelta;
		double MXReading;
		Date MXReadingDate;
		String op;

		MResultSet rs = mo.select(
				"select readingtype, delta, reading, readingdate " + //
						" from meterreading" + //
						" where assetnum = '" + MDataString.toSQL(vma.iAssetNum) + "'" + //
						"   and siteid = '" + MDataString.toSQL(vma.iSiteId) + "'" + VXMT.ctrl(vma.iTenantId) + //
						"   and metername = '" + MDataString.toSQL(attr.iAVN) + "'" + //
						" order by readingdate");

		// Rows arrive oldest first, so for AV+ counters the running total in putAV accumulates in
		// date order.
		try {
			while (rs.next()) {

				MXReadingType = rs.getString(1);
				MXDelta = rs.getDouble(2);
				MXReading = rs.getDouble(3);
				MXReadingDate = rs.getDate(4);

				// Delta meters supply the delta column as an additive AV+ value; every other reading
				// type supplies the absolute reading as AV.
				op = MXReadingType.equalsIgnoreCase("Delta") ? "AV+" : "AV";
				double count = (MXReadingType.equalsIgnoreCase("Delta") ? MXDelta : MXReading);

				createAV(mo, vms, vma, attr, vmcavi, attr.iAVN, MXReadingDate, op, count);

			}
		} finally {
			rs.close();
		}

	}

	/**
	 * Create an attribute existential value and put it into the cache item.
	 */
	public static void createAV(//
			MO mo, //
			VMStatus vms, //
			VMAsset vma, //
			VMAssetAttr attr, //
			VMCacheAVItem vmcavi, //
			String avn, //
			Date MXReadingDate, //
			String op, //
			double count//
	) throws MException {
		// A null cache item means the caller has none yet; an attribute with block id 0 gets a new
		// block, otherwise one is looked up.
		if (vmcavi==null) {
			vmcavi = attr.iAVCacheBlockId == 0
					// no cache block yet for this attribute
					? vms.iVMCacheAV.addAV(mo, attr)
					// select a cache item from the cache blocks
					: vms.iVMCacheAV.getAV(mo, vms, vma, attr);

		}

		putAV(avn,MXReadingDate, op, count, vmcavi);
		
	}
	
	/**
	 * Add or update an existential value in the cache item, keyed by vindex.
	 * @throws MException
	 */
	public static void putAV(//
		String avn, //
		Date MXReadingDate, //
		String op, //
		double count,//
		VMCacheAVItem vmcavi
		)
	  throws MException
	{
		long vindex = VMAsset.vindex(MXReadingDate);

		VMAssetAV av = new VMAssetAV();
		av.iAVN = avn;
		av.iVIndex = vindex;
		av.iOperator = op;
		av.iNumericValue = count;
		
		// Readings that map to the same vindex collide here. An existing AV always wins and the
		// new value is dropped. Two AV+ values sum, e.g. 3 then 5 gives 8. An AV+ arriving after
		// nothing, or AV over AV+, replaces the entry.
		VMAssetAV existingAV = vmcavi.iAVMap.get(vindex);
		if (existingAV!=null) {
			if (existingAV.iOperator.equals("AV")) {
				//it is an attribute AV opposit to the AV+ counters.
				//prioritize AV over any other reading.
				return;
			} else if (existingAV.iOperator.equals("AV+") && av.iOperator.equals("AV+")) {
					//get the running total of the diff.
					av.iNumericValue += existingAV.iNumericValue;
			}
		}
		vmcavi.iAVMap.put(vindex, av);
		
	}


}
