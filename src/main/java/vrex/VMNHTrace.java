package vrex;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps track of a loop in the error trace.<br>
 * <br>
 * This class is basically a wrapper for a list of VMAsset.<br>
 * It helps keep track of nh-trees for error trace purposes.<br>
 * The VMNHTrace.add(VMAsset) method will record the VMAsset
 * argument that has been passed into it.<br>
 * The VMNHTrace.alreadyContains(VMAsset) method will check if this tree has already
 * passed through the VMAsset argument that was passed in.<br>
 * 
 * @see VMAsset
 */
public class VMNHTrace
{
  /**
   * Order of the stack matters for printTrace. Lookups through alreadyContains use VMAsset.equals.
   */
  private static final Logger v8Logger = LogManager.getLogger(VMNHTrace.class);

  // Assets visited so far, in order
  private ArrayList<VMAsset> iStack;

  /**
   * The constructor sets the initial state of the VMNHTrace.<br>
   * The trace starts with the VMAsset passed in as an argument, so its size will be one.<br>
   * 
   * @param vma the VMAsset that starts the trace.
   */
  public VMNHTrace( VMAsset vma )
  {
    iStack = new ArrayList<VMAsset>();
    iStack.add(vma);
  }

  /**
   * Check if the parent VMAsset has already been tracked.
   * 
   * @param vma the parent VMAsset to be checked.
   * @return true if the VMAsset provided has occurred earlier in the trace.
   */
  public boolean alreadyContains( VMAsset vma )
  {
    // A linear scan, so loop detection costs grow with trace length.
    return iStack.contains(vma);
  }

  /**
   * The number of VMAssets in the trace.
   * 
   * @return the number of elements in the trace.
   */
  public int size()
  {
    return iStack.size();
  }

  /**
   * Add the VMAsset in the stack.
   * 
   * @param vma the VMAsset to be added.
   */
  public void add( VMAsset vma )
  {
    iStack.add(vma);
  }

  /**
   * Print exposes the assetnums of each VMAsset in the trace.
   * 
   * @param pvma the parent VMAsset that caused the loop (is not in the trace passed in).
   */
  public void printTrace( VMAsset pvma )
  {
    String trace = "";
    for (VMAsset vma : iStack)
    {
      trace += (trace.equals("") ? "" : " -> ") + vma.iAssetNum;
    }
    // The closing parent is appended after the stack, so the repeated asset shows up at both ends
    // of the loop, for example A -> B -> A.
    trace += " -> " + pvma.iAssetNum;
    v8Logger.warn("Trace: " + trace);

  }

}
