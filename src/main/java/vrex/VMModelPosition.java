package vrex;

import mlib.MException;

/**
 * Class that is used to keep track
 * of all positions within a particular asset.
 * 
 */
public class VMModelPosition
{
  /**
   * Plain data holder. Fields are public and mutable, and the constructor copies its arguments
   * without any checks.
   */
  public long    iBuildItemId;
  public String  iName;
  public String  iLabel;
  public String  iLCN;
  public String  iALC;
  public String  iIndicator;
  public String  iPosition;
  public boolean iNonSerialized;
  public boolean iSerializedQty;
  public int     iMinQty;
  public int     iMaxQty;
  public String  iBDISeqNum;
  public boolean iSkipBDIChecks;

  /**
   * Constructor.
   * 
   * @param buildItemId the BUILDITEMID the position is derived from
   */
  public VMModelPosition( long buildItemId, String name, String label, String lcn, String alc, String indicator,
      String position, boolean nonSerialized, boolean serializedQty, int min, int max,
      String bdiseq, boolean skipBDIChecks )
      throws MException
  {
    // Min and max quantities are stored as given, with no check that min is at most max.
    iBuildItemId = buildItemId;
    iName = name;
    iLabel = label;
    iLCN = lcn;
    iALC = alc;
    iIndicator = indicator;
    iPosition = position;
    iNonSerialized = nonSerialized;
    iSerializedQty = serializedQty;
    iMinQty = min;
    iMaxQty = max;
    iBDISeqNum = bdiseq;
    iSkipBDIChecks = skipBDIChecks;
  }
}
