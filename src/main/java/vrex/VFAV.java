/*
 * Static lookups over an asset's data indexed by version number. Attribute values live in a
 * TreeMap from index to VMAssetAV, read through the status's AV cache. Install records live in the
 * asset's iIRUMap. Floor methods return the latest entry at or before an index, and head and tail
 * methods return range views of the same maps. Each lookup returns null when the asset has no such
 * data, so callers must check.
 */
package vrex;

import java.util.HashMap;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import mlib.MException;
import mlib.MO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

///////////////////////////////////////////////////////////////////
/// VFAV  ///
//////////////////////////////////////////////////////////////////
public class VFAV {
//=================================== private ==================================
  private static final Logger v8Logger = LogManager.getLogger(VFAV.class);
 
// eMap: maps each name to its index
  public static HashMap<String,Integer> eMap(String[] en) {
    HashMap<String,Integer> eMap = new HashMap<String,Integer>();
    // A name listed twice keeps its last position. For example, {"a","b","a"} maps a to 2 and b to
    // 1.
    for (int i=0;i<en.length;i++) {
        eMap.put(en[i], i);
    }
    return eMap;
  }
 
// AV floor  
  public static VMAssetAV av_lat(MO mo, VMStatus vms, VMAsset vma, String AK, long vindex) throws MException {
    TreeMap<Long,VMAssetAV> avMap = AVMap(mo, vms, vma, AK);
    if (avMap==null) {return null;}
    // floorEntry picks the newest value at or before vindex. An index before the first entry gives
    // null.
    Map.Entry<Long,VMAssetAV> e = avMap.floorEntry(vindex);
    if (e==null) {return null;}
    return e.getValue();
  }
// AV floor with given operator
  public static VMAssetAV av_lat(MO mo, VMStatus vms, VMAsset vma, String AK, long vindex, String op) throws MException {
    NavigableMap<Long,VMAssetAV> head = headAVMap(mo, vms, vma, AK, vindex, true);
    if (head!=null) {
      // Scans backward from vindex, so the newest entry with a matching operator wins. For
      // example, with 10 "AV", 20 "AV+", vindex 25 and op "AV", it checks 20 and then returns the
      // entry at 10. The match is case-sensitive.
      for (Map.Entry<Long,VMAssetAV> e:head.descendingMap().entrySet()) {
        if (e.getValue().iOperator.equals(op)) {return e.getValue();}
      }
    }
    return null;
  }
// headAVMap
  private static NavigableMap<Long,VMAssetAV> headAVMap(MO mo, VMStatus vms, VMAsset vma, String AK, long vindex, boolean inclusive) throws MException {
    TreeMap<Long,VMAssetAV> avMap = AVMap(mo, vms, vma, AK);
    if (avMap==null) {return null;}
    // headMap gives a live view backed by the cached map, not a copy.
    return avMap.headMap(vindex, inclusive); 
  }

// tailAVMap
  public static NavigableMap<Long,VMAssetAV> tailAVMap(MO mo, VMStatus vms, VMAsset vma, String AK, long vindex, boolean inclusive) throws MException {
    TreeMap<Long,VMAssetAV> avMap = AVMap(mo, vms, vma, AK);
    if (avMap==null) {return null;}
    return avMap.tailMap(vindex, inclusive); 
  }
// AVMap
  private static TreeMap<Long,VMAssetAV> AVMap(MO mo, VMStatus vms, VMAsset vma, String AK) throws MException {
// get attr
    HashMap<String,VMAssetAttr> attrMap = vma.iAttrMap;
    // Each early return means "no values" for this asset and key, and it makes no cache read.
    if (attrMap==null) {return null;}
    VMAssetAttr attr = attrMap.get(AK);
    if (attr==null) {return null;}
    // A zero block id marks an attribute with no cached values.
    if (attr.iAVCacheBlockId==0) {return null;}
// get attr map
    return vms.iVMCacheAV.getAV(mo, vms, vma, attr).iAVMap;
  }

// IR floor  
  public static VMAssetIR ir_lat(VMAsset vma, long vindex) {
    if (vma.iIRUMap==null) {return null;}
    // floorKey and then get find the newest install record at or before vindex.
    Long k = vma.iIRUMap.floorKey(vindex);
    if (k==null) {return null;}
    return vma.iIRUMap.get(k);
  }

// tailIRUMap
  public static NavigableMap<Long,VMAssetIR> tailIRUMap(VMAsset vma, long vindex, boolean inclusive) {
    TreeMap<Long,VMAssetIR> iruMap = vma.iIRUMap;
    if (iruMap==null) {return null;}
    return iruMap.tailMap(vindex, inclusive); 
  }
}
