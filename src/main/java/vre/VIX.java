/*
 * Groups VIN values into lists under string keys, taken from VIR records. The direction fixed at
 * construction decides which side of each record gives the key and which side is stored.
 */
package vre;

import java.util.ArrayList;
import java.util.HashMap;

public class VIX {
//================================= pre classware ================================
 public enum IndexDirection {FWD, REV}
//================ private =============
  private IndexDirection iIndexDirection;
  private HashMap<String,ArrayList<VIN>> iIndex;
//================ public ==============
// constructor
  public VIX(IndexDirection dir) {
    iIndexDirection = dir;
    iIndex = new HashMap<String,ArrayList<VIN>>();
  }

// add 
  public void add(VIR r) {
    // FWD keys by r.iA.iKey and stores r.iB. REV keys by r.iB.iKey and stores r.iA.
    if (iIndexDirection==IndexDirection.FWD) {
      put(r.iA.iKey, r.iB);
    } else {
      put(r.iB.iKey, r.iA);
    }
  }
// get 
  public ArrayList<VIN> get(String k) {
    // Returns null for a key that was never added.
    return iIndex.get(k);
  }
//====================================== private by function ================================
// put
  private void put(String k, VIN n) {
    ArrayList<VIN> list = iIndex.get(k);
    if (list==null) {
      list = new ArrayList<VIN>();
      iIndex.put(k,list);
    }
    // Appends without a duplicate check, so adding one VIR twice stores its node twice.
    list.add(n);
  }
}
