/*
 * Demonstrates how the boxed key type affects lookups in a Long-keyed HashMap.
 */
package vxrc;

import java.util.HashMap;

import mlib.MLogic;
import mlib.MO;

public class VXDebug extends MLogic {

public static void main(String[] args) {
 {
  HashMap<Long, String> map = new HashMap();
  map.put(964L, "Hello");
  // 964 boxes to Integer, which never equals a Long key, so this prints null.
  System.out.println(map.get(964));
  System.out.println(map.get(964L));
  System.out.println(map.get(new Long(964L)));
 }
}

public VXDebug(MO mo) {
 super(mo);
}

}
