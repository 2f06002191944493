package vrex;

import java.util.ArrayList;
import java.util.HashMap;

import mlib.MException;
import mlib.MLogic;
import mlib.MO;
import mlib.MResultSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * load and hold the BDI messages.
 * 
 * <p>
 * Provide 'insert' function(s) to allow data to be inserted into cached messages.
 * 
 */
public class VMBDIMsgs extends MLogic {

  /**
   * standard logging access.
   * 
   */
  private static final Logger v8Logger =
      LogManager.getLogger(VMBDIMsgs.class);

  /**
   * 
   * message map.
   * 
   */
  public HashMap<String, String> iMsgMap; // message map

  /**
   * 
   * Standard/mandatory constructor.
   * 
   */
  public VMBDIMsgs(MO mo) {
    // nothing more than pass mo to the mlogic object.
    super(mo);
  } // end of constructor

  /**
   * 
   * load.
   * 
   */
  public void load() throws MException {

    // Replaces any previous map, so load() also works as a full reload.
    v8Logger.info("Loading BDIStatus Message Map");
    iMsgMap = new HashMap<>();
    loadMsgMap();

  } // end of load

  /**
   * 
   * message map.
   * 
   */
  public void loadMsgMap()
      throws MException {

    // condition blurb
    MResultSet rsc =
        mo().select("select maxvalue, description "
            + " from synonymdomain where domainid = 'PLUSABDICOND'"
            + "   and value = maxvalue");
    while (rsc.next()) {
      // Only synonym rows whose value equals maxvalue are taken, keyed by maxvalue.
      iMsgMap.put(rsc.getString(1), rsc.getString(2));
    }
    rsc.close();

    // message keys
    MResultSet rsm =
        mo().select("select msgkey, value "
            + " from maxmessages where msgkey in "
            + "        ('bdiInvBuild1', 'bdiInvBuild2', 'bdiTR1', "
            + "         'flbACGrounded', 'flbACUnknown', 'flbACLRTS', 'flbACDRTS', 'flbMPM', "
            + "         'bdiQtLess', 'bdiQtExceed', 'bdiInsLessZero', "
            + "         'melProblemInvalidNumbRequired', 'bdiWBVariance', 'bdiOEX', 'bdiOWO', 'bdiOWT', 'bdiOWJ', 'bdiSSRmessage') "
            + "  and msggroup = 'plusabdi'");
    // Message keys share the map with the condition codes; a duplicate key here overwrites the
    // condition text.
    while (rsm.next()) {
      iMsgMap.put(rsm.getString(1), rsm.getString(2));
    }
    rsm.close();

  } // end of loadMsgMap

  /**
   * 
   * get text corresponding to the provided key.
   * 
   */
  public String getNarrative(String code) {
    // Returns null for an unknown key or when load() has not run, where the null map throws
    // instead.
    return iMsgMap.get(code);
  }

  /**
   * 
   * get text corresponding to the provided key and insert list.
   * 
   */
  public String getNarrative_insertList(String msgKey, ArrayList<String> params) {

    String msg = iMsgMap.get(msgKey);
    if (msg == null) {
      // A missing message becomes a placeholder with one slot, since the whole list fills {0}.
      msg = mkmsg(msgKey, 1);
    }

    if (params != null) {
      String joined = "";
      for (String param : params) {
        // Joined as comma-space list; an empty list replaces {0} with an empty string.
        joined += (joined.equals("") ? "" : ", ") + param;
      }
      msg = msg.replace("{0}", joined);
      return msg;
    }
    return msg;

  } // end of getNarrative_insertList

  /**
   * 
   * get text corresponding to the provided key and insert parameters.
   * 
   */
  public String getNarrative_insertParameters(String msgKey, String[] params) {

    String msg = iMsgMap.get(msgKey);
    if (msg == null) {
      // params must be non-null; its length sizes the placeholder and drives the loop.
      msg = mkmsg(msgKey, params.length);
    }
    for (int i = 0; i < params.length; i++) {
      msg = msg.replace("{" + i + "}", params[i]);
    }
    return msg;

  } // end of getNarrative_insertParameters

  /**
   * 
   * make message when missing from MaxMessages.
   * 
   */
  private String mkmsg(String msgKey, int count) {

    // For key abc and count 2 this gives "[ABC] {0}, {1}".
    String msg = "[" + msgKey.toUpperCase() + "]";
    for (int i = 0; i < count; i++) {
      msg += (i == 0 ? " " : ", ") + "{" + i + "}";
    }
    return msg;

  } // end of mkmsg

} // end of class VMBDIMsgs
