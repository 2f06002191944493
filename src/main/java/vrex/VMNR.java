/*
 * Compares and reshapes part-number-like strings and comma-separated ranges of them such as
 * "A1..A9, B2". parse splits a value into letter runs, digit runs and symbol segments, recorded in
 * a mask of 'A', 'N' and '*'. compare first remasks two values so their segments line up, then
 * orders letter runs by length and then alphabetically, and digit runs numerically. The static
 * helpers turn range text into low/high pairs and use that ordering to test membership and
 * overlap, merge entries into canonical text, increment a value and build an SQL like-prefix
 * clause.
 */
package vrex;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

import mlib.MInteger;
import mlib.MLexi;
import mlib.MString;

@SuppressWarnings("javadoc")
public class VMNR implements Comparator<String>
{

  /**************/
  /* VALIDATION */
  /**************/

  public static boolean isValid( String numberRange )
  {
    // Empty ranges are valid
    if (numberRange == null || numberRange.trim().equals("")) return true;

    // Actual validation
    parseNumberRange(numberRange);

    // Success
    return true;
  }

  /*****************************/
  /* CONVENIENCE STATIC METHODS */
  /*****************************/

  public static boolean inRange( String s, String numberRange )
  {
    // A blank range accepts every value, even a null s.
    if (numberRange == null || numberRange.trim().equals("")) return true;

    // Each row is {low, high}, and high is null for a single value.
    String[][] ranges = parseNumberRange(numberRange);
    for (int i = 0; i < ranges.length; i++)
    {
      String low = ranges[i][0];
      String high = ranges[i][1];

      // no high: will return true if string matches
      if (high == null)
      {
        // A single value matches under the full comparison, so "A01" equals "A1" because digit
        // runs are compared as numbers.
        if (VMNR.cmp("EQ", s, low)) return true;
        continue;
      }

      // LOW <= S <= HIGH
      if (inRange(s, low, high)) return true;
    }

    return false;
  }

  /**
   * Only the endpoints of each entry of numberRange1 are tested against numberRange2, and a blank
   * numberRange2 makes inRange true.
   */
  public static boolean doesRangeOverlap( String numberRange1, String numberRange2 )
  {
    if (numberRange1 == null || numberRange1.trim().equals("")) return true;

    String[][] ranges = parseNumberRange(numberRange1);
    for (int i = 0; i < ranges.length; i++)
    {
      String low = ranges[i][0];
      String high = ranges[i][1];

      // LOW is in range
      if (inRange(low, numberRange2)) return true;

      // HIGH is in range
      if (high != null)
        if (inRange(high, numberRange2)) return true;
    }

    return false;
  }

  public static boolean inRange(String s, String low, String high)
  {
    // Both bounds are inclusive.
    if (s == null || s.equals("")) return false;
    if (!VMNR.cmp("LE", low, s)) return false;
    if (!VMNR.cmp("GE", high, s)) return false;
    return true;
  }

  public static boolean cmp( String op, String s1, String s2 )
  {
    // A fresh instance per call is enough because VMNR has no fields.
    return (new VMNR()).compare(op, s1, s2);
  }

  public static String inc( String numberRange )
  {
    // parse uppercases the value and toString rebuilds it from every segment, so "a-9" becomes
    // "A-10".
    VMNR vmnr = new VMNR();
    VMNR.VMNumberRange num = vmnr.parse(numberRange);
    inc(num);
    return num.toString();
  }

  public static String format( String numberRange )
  {
    if (numberRange == null || numberRange.trim().equals("")) return "";

    String[][] ranges = parseNumberRange(numberRange);
    // Entries are sorted and entries that overlap or touch are merged before printing.
    ranges = normalize(ranges);

    String result = "";
    for (int i = 0; i < ranges.length; i++)
    {
      if (!result.equals("")) result += ", ";
      String low = ranges[i][0];

      if (ranges[i][1] == null)
        result += low;
      else
        result += low + ".." + ranges[i][1];
    }

    return result;
  }

  /*******************/
  /* COMPARISONS */
  /*******************/

  protected boolean compare( String op, String s1, String s2 )
  {
    int result = compare(s1, s2);

    if (op.equals("EQ")) if (result == 0) return true;
      else return false;
    if (op.equals("NE")) if (result == 0) return false;
      else return true;

    if (op.equals("LT")) if (result < 0) return true;
      else return false;
    if (op.equals("GT")) if (result > 0) return true;
      else return false;

    if (op.equals("LE")) if (result <= 0) return true;
      else return false;
    if (op.equals("GE")) if (result >= 0) return true;
      else return false;

    // An unrecognised op returns false instead of failing.
    return false;
  }

  public int compare( String first, String second )
  {
    VMNR.VMNumberRange nr1 = this.parse(first);
    VMNR.VMNumberRange nr2 = this.parse(second);
    return compare(nr1, nr2);
  }

  /*********************/
  /* PARSE/COMPARE/ETC */
  /*********************/

  protected VMNR.VMNumberRange parse( String input )
  {
    VMNR.VMNumberRange nr = new VMNR.VMNumberRange();

    // A null input gives an empty mask with no segments, which remask pads when it is compared.
    if (input == null) return nr;
    input = input.toUpperCase();

    // flag is the kind of run being built: 'A' letters, 'N' digits, '*' at the start or after a
    // symbol. Symbols seen while flag is '*' only collect in segment, and they are dropped when a
    // letter or digit starts a new run, so "A--1" yields the segments A, -, 1.
    char flag = '*';
    String segment = "";
    for (char c : input.toCharArray())
    {
      if (isAlpha(c) && flag != 'A')
      {
        if (flag == 'N')
          nr.add('N', segment);
        flag = 'A';
        segment = "" + c;
      }
      else if (isNumeric(c) && flag != 'N')
      {
        if (flag == 'A')
          nr.add('A', segment);
        flag = 'N';
        segment = "" + c;
      }
      else if (isSymbol(c) && flag != '*')
      {
        // A symbol after a letter or digit closes that run and is stored alone as a '*' segment,
        // so "AB12-3" gives mask "AN*N" with the segments AB, 12, -, 3.
        nr.add(flag, segment);
        flag = '*';
        nr.add(flag, "" + c);
        segment = "";
      }
      else
      {
        segment += c;
      }
    }

    if (!segment.equals(""))
    {
      nr.add(flag, segment);
    }

    return nr;
  }

  protected boolean isAlpha( char c )
  {
    if (c >= 'A' && c <= 'Z') return true;
    return false;
  }

  protected boolean isNumeric( char c )
  {
    if (c >= '0' && c <= '9') return true;
    return false;
  }

  protected boolean isSymbol( char c )
  {
    // Lowercase letters would count as symbols here, which is why parse uppercases first.
    if (isAlpha(c) || isNumeric(c)) return false;
    return true;
  }

  protected int compare( VMNR.VMNumberRange nr1, VMNR.VMNumberRange nr2 )
  {
    // First we re-mask everything so all segments match up
    if (!nr1.iMask.equals(nr2.iMask)) remask(nr1, nr2);

    // Now we should go through each segment and compare
    int segIndex = 0;
    // mask() omits '*' and getSegment maps positions through index, so symbol segments never
    // affect the order.
    for (char c : nr1.mask().toCharArray())
    {
      // Alphas
      if (c == 'A')
      {
        String seg1 = nr1.getSegment(segIndex);
        String seg2 = nr2.getSegment(segIndex);
        segIndex++;

        // Try length match
        int cmp = seg1.length() - seg2.length();
        // The shorter letter run sorts first, so "Z" comes before "AA".
        if (cmp == 0)
        {
          // On length match, go alphabetically
          cmp = seg1.compareTo(seg2);
        }
        if (cmp != 0) return cmp;
      }

      // Numbers
      else if (c == 'N')
      {
        // BigInteger ignores leading zeros and cannot overflow. For "A9" against "A10" the letters
        // tie, then 9 < 10 gives a negative result.
        BigInteger n1 = new BigInteger(nr1.getSegment(segIndex));
        BigInteger n2 = new BigInteger(nr2.getSegment(segIndex));
        segIndex++;
        int cmp = n1.compareTo(n2);
        if (cmp != 0) return cmp;
      }

      // Symbols
      else if (c == '*')
      {
        segIndex++;
      }
    }

    // After running through the correct mask, all are equal
    return 0;
  }

  /**
   * Masks here hold only 'A' and 'N', so a mismatch always pairs a letter run with a digit run.
   */
  protected void remask( VMNR.VMNumberRange nr1, VMNR.VMNumberRange nr2 )
  {
    int max = MInteger.max(nr1.maskLength(), nr2.maskLength());

    for (int i = 0; i < max; i++)
    {
      // When i reaches the end of a shorter mask, maskCharAt appends an 'N' with segment "0". For
      // "A1" against "A1B", nr1 gets that padding at i=2, and the last-position rule then turns it
      // into 'A'. Its "0" then sorts below "B".
      char m1 = nr1.maskCharAt(i);
      char m2 = nr2.maskCharAt(i);

      // Mask characters don't match
      // if this is not the last char then it's an addition of a segment
      // if this is the last char then it's an overrun on a number or letter
      if (m1 != m2 && i == max - 1)
      {
        // At the last position the mask character is overwritten but its segment is kept, so a
        // digit run is then compared as letters.
        if (m1 == 'A')
          nr2.maskSetCharAt(i, 'A');
        else
          nr1.maskSetCharAt(i, 'A');
      }
      else if (m1 != m2)
      {
        // Before the last position, a placeholder letter run "A" is inserted. So "1" against "A1"
        // becomes "A1" against "A1", and compare returns 0.
        if (m1 == 'A')
          nr2.maskInsertCharAt(i, 'A');
        else
          nr1.maskInsertCharAt(i, 'A');
        // The insertion can lengthen the longer mask, so the bound follows it.
        max = MInteger.max(nr1.maskLength(), nr2.maskLength());
      }
    }
  }

  /*******************/
  /* VMNumberRange CLASS */
  /*******************/

  protected class VMNumberRange
  {
    /**
     * add grows both fields together, so iMask.charAt(k) is the kind of iSegments.get(k), '*'
     * entries included.
     */
    protected String           iMask     = "";
    protected ArrayList<String> iSegments = new ArrayList<String>();

    public void add( char c, String s )
    {
      iMask += c;
      iSegments.add(s);
    }

    /**
     * Maps the i-th non-symbol segment to its position in iMask and iSegments. With mask "AN*N",
     * index(2) is 3, and an i past the end gives iMask.length().
     */
    protected int index( int i )
    {
      int j = 0;
      int k = -1;
      while (k < i)
      {
        if (j == iMask.length()) return j;

        if (iMask.charAt(j++) != '*')
        {
          k++;
        }
      }

      return j - 1;
    }

    // Mask Methods
    public String mask()
    {
      return iMask.replaceAll("\\*", "");
    }

    public int maskLength()
    {
      return mask().length();
    }

    public char maskCharAt( int i )
    {
      if (i == maskLength()) maskInsertCharAt(i, 'N'); // convenience
      int k = index(i);
      return iMask.charAt(k);
    }

    public void maskSetCharAt( int i, char c )
    {
      boolean end = i + 1 < maskLength();
      int k = index(i);
      iMask = iMask.substring(0, k) + c + (end ? "" : iMask.substring(k + 1)) ;
    }

    public void maskInsertCharAt( int i, char c )
    {
      int k = index(i);
      iMask = iMask.substring(0, k) + c + iMask.substring(k);
      // The placeholder segment keeps iSegments aligned with iMask.
      iSegments.add(k, (c == 'A' ? "A" : "0"));
    }

    // Segment Methods
    public String getSegment( int i )
    {
      int k = index(i);
      return iSegments.get(k);
    }

    public String toString()
    {
      String result = "";
      if (iSegments != null)
      {
        for (String seg : iSegments)
        {
          result += seg;
        }
      }
      return result;
    }

    public String print()
    {
      String result = "[" + iMask + "] ";
      if (iSegments != null)
      {
        for (String seg : iSegments)
        {
          result += seg + " ";
        }
      }
      return result.trim();
    }
  }

  /*********************/
  /* PROTECTED PARSING */
  /*********************/

  protected static String[][] parseNumberRange( String sr )
  {
    // Scrub spaces
    sr = sr.replaceAll("[ \r\n\t]+", "");

    // Remove superfluous dots and commas
    while (sr.contains("..."))
      sr = sr.replaceAll("\\.\\.\\.", "..");
    // Collapsing commas stops "1,,2" from producing an empty entry. A leading comma still leaves
    // an empty low, which normalize skips.
    while (sr.contains(",,"))
      sr = sr.replaceAll(",,", ",");

    // Two steps
    // 1) Split up on commas
    String[] e1 = sr.split(",");

    // 2) Split up on dots and sort high/low
    String[][] e2 = new String[e1.length][];
    for (int i = 0; i < e1.length; i++)
    {
      // A trailing ".." leaves no second part, so "A.." is stored with a null high.
      String[] e3 = e1[i].split("\\.\\.");
      e2[i] = new String[2];
      if (e3.length > 0) e2[i][0] = e3[0];
      // Ends that VMNRS.cmp reports equal leave high null, so "5..5" is stored like "5". If the
      // ends are not LT, they are swapped so the first slot holds the lower end.
      if (e3.length > 1 && !VMNRS.cmp("EQ", e3[0], e3[1]))
      {
        if (VMNRS.cmp("LT", e3[0], e3[1]))
        {
          // normal case low..high
          e2[i][1] = e3[1];
        }
        else
        {
          // backwards case high..low
          e2[i][0] = e3[1];
          e2[i][1] = e3[0];
        }
      }
    }

    return e2;
  }

  protected static String[][] normalize( String[][] input )
  {
    // The map is ordered by VMNRS. Its value is the high, or the low itself for a single value.
    TreeMap<String, String> map = new TreeMap<String, String>(new VMNRS());

    // Load super and sub into tree map
    for (String[] row : input)
    {
      if (row[0].equals("")) continue;
      // When lows repeat, the entry with the larger high is kept.
      if (map.containsKey(row[0]) && (row[1] == null || !VMNR.cmp("GT", row[1], map.get(row[0])))) continue;
      map.put(row[0], (row[1] == null ? row[0] : row[1]));
    }

    // Reduce the tree map
    String current = map.isEmpty() ? null : map.firstKey();
    while (current != null)
    {
      String value = map.get(current);
      // next is the value just after the current high, and a key at or below it is adjacent or
      // overlapping. With keys ordered 1, 4, 6, the map {1:3, 4:4, 6:7} becomes {1:4, 6:7}, since
      // 4 <= inc("3").
      String next = VMNR.inc(value);

      // See if higher key will fit nicely in range
      String higher = map.higherKey(current);
      if (higher == null) break;
      if (VMNR.cmp("LE", higher, next))
      {
        // move up higher value
        String nextValue = map.get(higher);
        // current is not advanced after a merge, so a chain of adjacent entries collapses into
        // one.
        if (VMNR.cmp("GT", nextValue, value)) map.put(current, nextValue);

        // remove previous key and begin loop
        map.remove(higher);
      }
      else
      {
        // value is out of range
        current = map.higherKey(current);
      }
    }

    // Recompile matrix
    String[][] result = new String[map.size()][2];
    int idx = 0;
    for (Map.Entry<String, String> entry : map.entrySet())
    {
      // An entry whose value equals its key goes back to a single value with a null high.
      result[idx++] = new String[] {
          entry.getKey(),
          (entry.getKey().equals(entry.getValue()) ? null : entry.getValue())};
    }

    return result;
  }

  /**
   * Only the last segment changes, and a trailing symbol segment is left as it is.
   */
  protected static void inc( VMNumberRange nr )
  {
    // Increments only the last segment.
    int i = nr.iSegments.size()-1;
    String segment = nr.iSegments.get(i);
    char flag = nr.iMask.charAt(i);
    if (flag == 'A')
    {
      nr.iSegments.set(i, MLexi.next(segment));
    }
    else if (flag == 'N')
    {
      // "A009" becomes "A10" because the BigInteger result drops leading zeros.
      nr.iSegments.set(i, new BigInteger(segment).add(BigInteger.ONE).toString());
    }
  }
  
  protected static String SQLWhereClause( String[] bounds )
  {
    // A single bound gives an equality test with its quotes doubled. The [!--$CN--] token stays in
    // the text as it is.
    if (bounds[1] == null) return "[!--$CN--] = '"+bounds[0].replace("'", "''")+"'";
    VMNR vmnr = new VMNR();
    
    VMNumberRange nr1 = vmnr.parse(bounds[0]);
    VMNumberRange nr2 = vmnr.parse(bounds[1]);
    // Remasking adds placeholder segments so that both bounds index their segments alike.
    vmnr.remask(nr1, nr2);
    
    int min = MInteger.min(nr1.iSegments.size(),nr2.iSegments.size());
    String cl = "";
    boolean escape = false;
    for (int i = 0; i < min; i++)
    {
      String low = nr1.iSegments.get(i);
      String high = nr2.iSegments.get(i);
      
      String cp = MString.commonPrefix(low, high);
      // escaped form of the prefix for use inside the like pattern
      String ep = cp.replace("'", "''");
      if (ep.contains("%") || ep.contains("_"))
      {
        // Tildes are doubled first so the tildes added for % and _ are not doubled again.
        ep = ep.replace("~", "~~");
        ep = ep.replace("%", "~%");
        ep = ep.replace("_","~_");
        escape = true;
      }
      
      // A low segment that is a prefix of a different high one (1 of 1..10) is no prefix of the range.
      cl += (cp.equals(low) && !low.equals(high) ? "" : ep);
      // The first differing segment ends the prefix. For "AB100".."AB199", AB matches and "1" is
      // the common part of 100 and 199, which gives "like 'AB1%'".
      if (!low.equals(high))
      {
        cl = "[!--$CN--] like '"+cl+"%'" + (escape ? " escape '~'" : "");
        break;
      }
    }
    
    return cl;
  }

}
