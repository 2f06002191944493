/*
 * Keeps a running total per meter name, starting each new meter at 0 before adding.
 */
package vrex;

import java.util.HashMap;

///////////////////////////////////////////////////////////////////
/// VFSim ///
//////////////////////////////////////////////////////////////////
public class VFSim {
//====================================== private ==================================
  private HashMap<String,Double> iMap;

//====================================== public =====================================
// constructor
  public VFSim() {
    iMap = new HashMap<String,Double>();
  }
// add 
  public void add(String meter,double c1) {
    if (!iMap.containsKey(meter)) {iMap.put(meter,0d);}
    iMap.put(meter,iMap.get(meter)+c1);
  }
// get 
  public double get(String meter) {
    // Only names passed to add may be read, because a missing name gives null, and unboxing null
    // to double throws.
    return iMap.get(meter);
  }


}
