package vrex;

import java.util.HashMap;
import java.util.HashSet;

import mlib.MException;
import mlib.MLogic;
import mlib.MO;

/**
 * Cross Scenario Logic for the model. This class
 * holds the logic associated with the Interchangeable (i4) references.
 */
@SuppressWarnings("javadoc")
public class VMModelCSL extends MLogic
{

  // Key is a String (an i4 set name), value is a HashSet of longs which are
  // the build item IDs of the rules in this i4 set.
  private HashMap<String, HashSet<Long>> iI4BuildIdMap;

  // Key is a String (an i4 set name), value is a HashSet of longs which are
  // the catalogue item IDs of the rules in this i4 set.
  private HashMap<String, HashSet<Long>> iI4CatIdMap;

  /**
   * Logic class used to track i4 sets.
   */
  public VMModelCSL( MO mo )
  {
    // Both i4 maps stay null until the first addI4, so the getters return null before any set has
    // been seen.
    super(mo);
  }

  // Parse an item's secondary clause and capture any interchangeable (i4) values
  public void impI4( VMAppleRule r )
      throws MException
  {
    // FORMAT:
    // 1. item-interchangeable-as-a-set(MV_5GHZ_2E1)
    // 2. item-interchangeable-as-a-set(MV_5GHZ_2E1); 
    //    item-interchangeable-as-a-set(MV_5GHZ_2E1)

    String clause = r.iSecondaryClause;
    // Example: "i4(A); item-interchangeable-as-a-set(b)" adds sets A and B. Parts with any other
    // prefix are skipped silently.
    String[] parts = clause.split(";"); // include multiple interchangeable per item
    for (String part : parts)
    {
      // Remove spaces;
      part = part.trim();
      part = part.replace(" ", "");
      // An empty part such as "x;;i4(A)" is skipped, so the sets after it are still added.
      if (part.equals("")) continue;
      // i4( is shorthand and is expanded first, so both spellings go through the same parsing
      // below.
      part = part.replace("i4(", "item-interchangeable-as-a-set(");
      if (part.startsWith("item-interchangeable-as-a-set"))
      {
        // 29 is the length of "item-interchangeable-as-a-set", so what remains should be "(NAME)".
        part = part.substring(29);
        if (!part.startsWith("(") || !part.endsWith(")"))
          throw new MException("[VMModelCSL][ImpI4] Eval Error #1");
        // Set is case insensitive - convert all to uppercase
        part = part.substring(1, part.length() - 1);
        // Uppercased here and in both getters, so set lookups ignore case.
        addI4(r, part.toUpperCase());
      }
    }
  }

  /**
   * Add the i4 set value to iI4BuildIdMap and iI4CatIdMap.
   */
  private void addI4( VMAppleRule r, String setName )
  {
    // Put in Build Item map
    if (iI4BuildIdMap == null) iI4BuildIdMap = new HashMap<String, HashSet<Long>>();

    HashSet<Long> bs = iI4BuildIdMap.get(setName);
    if (bs == null)
    {
      bs = new HashSet<Long>();
      iI4BuildIdMap.put(setName, bs);
    }

    // We'll key off of buildid, make the long only once
    Long bid = new Long(r.iRY1);
    // HashSet.add already ignores duplicates. The contains check does not change the result.
    if (!bs.contains(bid)) bs.add(bid);

    // Also put in Catalogue Item Map
    if (iI4CatIdMap == null) iI4CatIdMap = new HashMap<String, HashSet<Long>>();

    HashSet<Long> cs = iI4CatIdMap.get(setName);
    if (cs == null)
    {
      cs = new HashSet<Long>();
      iI4CatIdMap.put(setName, cs);
    }

    // We'll key off of catid, make the long only once
    Long cid = new Long(r.iRY2);
    if (!cs.contains(cid)) cs.add(cid);
  }

  /**
   * Retrieve the HashSet of build item IDs based on given i4 set name.
   * 
   * @param setName the interchangeable as a set name.
   * @return a HashSet of Build Item IDs, or null if none.
   */
  public HashSet<Long> getI4BuildIdMap( String setName )
  {
    if (iI4BuildIdMap == null) return null;
    return iI4BuildIdMap.get(setName.toUpperCase());
  }

  /**
   * Retrieve the HashSet of catalogue item IDs based on given i4 set name.
   * 
   * @param setName the interchangeable as a set name.
   * @return a HashSet of Catalogue Item IDs, or null if none.
   */
  public HashSet<Long> getI4CatIdMap( String setName )
  {
    if (iI4CatIdMap == null) return null;
    return iI4CatIdMap.get(setName.toUpperCase());
  }
}
