/*
 * Computes an attribute's accumulated value at an index. The latest "AV" entry is the base, and
 * "AV+" increments recorded from that point up to the index are added. For each asset this one was
 * installed on, that asset's own growth of the same attribute over the installed span is also
 * added. pc calls calc on the host asset, so the sum recurses up the install chain.
 */
package vrex;

import java.util.Map;
import java.util.NavigableMap;

import mlib.MDouble;
import mlib.MException;
import mlib.MO;

///////////////////////////////////////////////////////////////////
/// VFAVSum ///
//////////////////////////////////////////////////////////////////
public class VFAVSum extends VFAV {
//=================================== public ==================================
// calc
  public static double calc(MO mo, VMStatus vms, VMAsset vma, String AK, long vi) throws MException {
    VMAssetAV av = ic(mo, vms, vma, AK, vi);
    double c = av.iNumericValue;
    // For example, AV 100 at 10, AV+ 5 at 20, AV+ 3 at 40 and vi 30: dc adds 5, giving 105 before
    // pc.
    if (av.iVIndex<vi) {
      c += dc(mo, vms, vma, AK, av.iVIndex, vi);
      c += pc(mo, vms, vma, AK, av.iVIndex, vi);
    }
    return MDouble.round(c,2);
  }
// ic 
  public static VMAssetAV ic(MO mo, VMStatus vms, VMAsset vma, String AK, long vi) throws MException {
    VMAssetAV av = av_lat(mo, vms, vma, AK, vi, "AV");
    // A missing base gives a fresh VMAssetAV, so callers never receive null.
    if (av==null) {av = new VMAssetAV();}
    return av;
  }
 
// dc 
  public static double dc(MO mo, VMStatus vms, VMAsset vma, String AK, long vi1, long vi2) throws MException {
    double c = 0;
    NavigableMap<Long,VMAssetAV> tail = tailAVMap(mo, vms, vma, AK, vi1, true);
    if (tail!=null) {
      for (Map.Entry<Long,VMAssetAV> e:tail.entrySet()) {
        VMAssetAV av = e.getValue();
        // The tail is ordered by key, so the first entry past vi2 ends the scan. The operator test
        // here ignores case.
        if (av.iVIndex>vi2) {break;}
        if (av.iOperator.equalsIgnoreCase("AV+")) {c+=av.iNumericValue;}
      }  
      return c;
    }
    return c;
  }


// pc
  public static double pc(MO mo, VMStatus vms, VMAsset vma, String AK, long vi1, long vi2) throws MException {
    double c = 0;
    VMAssetIR iir = ir_lat(vma, vi1);
    // Starting at the newest install at or before vi1 counts a span that is already open at vi1.
    long vi3 = (iir==null)?vi1:iir.iVIndex;

    NavigableMap<Long,VMAssetIR> m = tailIRUMap(vma, vi3, true);
      
    if (m==null) {return c;}
    for (Map.Entry<Long,VMAssetIR> e:m.entrySet()) {
      VMAssetIR ir = e.getValue();
      if (ir.iInstalled!=null && ir.iInstalled.getTime()>vi2) {break;}
      // An install that is undated or before vi1 starts at vi1. A removal that is missing or after
      // vi2 ends at vi2.
      long vii = (ir.iInstalled==null || ir.iInstalled.getTime()<vi1)? vi1:ir.iVIndex;
      long vir = (ir.iRemoved==null || (ir.iRemoved.getTime()>vi2))? vi2:VMAsset.vindex(ir.iRemoved);
      VMAsset p = vms.iVMCache.getVMAsset(mo, ir.iIRAssetId, vma.iSiteId, vma.iTenantId, 0);
      if (p==null) {continue;}
// difference of the installed part's value between install and removal
      double ci = calc(mo, vms, p, AK, vii);
      double cr = calc(mo, vms, p, AK, vir);
      // For example, if the host reads 40 at install and 65 at removal, this adds 25.
      c+=cr-ci;
    }
    return c;
  }
}
