/*
 * Computes an asset's accumulated OEI at an index. It starts from the latest "AV" value. If that
 * value is older than the index, it adds elapsed index units for an end-item asset. For any other
 * asset, it adds the OEI growth of each asset it was installed on, over the installed span. The
 * result is rounded through MDouble.round to two places.
 */
package vrex;

import java.util.Map;
import java.util.NavigableMap;

import mlib.MDouble;
import mlib.MException;
import mlib.MO;

///////////////////////////////////////////////////////////////////
/// VFAVOEI ///
//////////////////////////////////////////////////////////////////
public class VFAVOEI extends VFAV {
//=================================== public ==================================
// calc
  public static double calc(MO mo, VMStatus vms, VMAsset vma, long vi) throws MException {
    VMAssetAV av = VFAVSum.ic(mo, vms, vma, "OEI", vi);
    double c = av.iNumericValue;
    if (av.iVIndex<vi) {
      c += (vma instanceof VMEIAsset)? dc(av.iVIndex, vi):pc(mo, vms, vma, av.iVIndex, vi);
    }
    return MDouble.round(c,2);
  }

// dc
  private static double dc(long vi1, long vi2) {
    // Elapsed units: 1000 to 4600 gives 3600.0.
    return (double) (vi2-vi1);
  }

// pc
  private static double pc(MO mo, VMStatus vms, VMAsset vma, long vi1, long vi2) throws MException {
    double c = 0;
    VMAssetIR iir = ir_lat(vma, vi1);
    // Starting at the newest install at or before vi1 counts a span that is already open at vi1.
    long vi3 = (iir==null)?vi1:iir.iVIndex;
    NavigableMap<Long,VMAssetIR> m = tailIRUMap(vma, vi3, true);
      
    if (m==null) {return c;}
    for (Map.Entry<Long,VMAssetIR> e:m.entrySet()) {
      VMAssetIR ir = e.getValue();
      if (ir.iInstalled!=null && ir.iInstalled.getTime()>vi2) {break;}
      // Each span is clamped to vi1 and vi2. The calc calls on the host asset recurse up the
      // install chain until they reach an end item or an asset without install records.
      long vii = (ir.iInstalled==null || ir.iInstalled.getTime()<vi1)? vi1:ir.iVIndex;
      long vir = (ir.iRemoved==null || (ir.iRemoved.getTime()>vi2))? vi2:VMAsset.vindex(ir.iRemoved);
      VMAsset p = vms.iVMCache.getVMAsset(mo, ir.iIRAssetId, vma.iSiteId, vma.iTenantId, 0);
      if (p==null) {continue;}
      c+= (p instanceof VMEIAsset)? dc(vii, vir):calc(mo, vms, p, vir)-calc(mo, vms, p, vii);
    }
    return c;
  }
}
