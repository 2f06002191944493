package vrex;

import mlib.MLogic;
import mlib.MO;

/**
 * Logic for the Meters.
 * 
 */
public class VMMeter extends MLogic
{

  /**
   * Holds no meter state. It only binds the logic base class to the given MO.
   */
  public VMMeter( MO mo )
  {
    super(mo);
  }
}
