/*
 * Holds pending items in a list behind one lock; op dispatches on a command: "Add" (any case)
 * appends, "Size" counts, "Get" removes the oldest or returns null when empty.
 */
package v8;

import java.util.ArrayList;

public class V8ServiceWriterQueue {

  private ArrayList<Object> iQueue;
  
  public V8ServiceWriterQueue() {
    iQueue = new ArrayList<Object>();
  }
  
  public Object op(String cmd) {
    return op(cmd,null);
  }
  
  public synchronized Object op(String cmd, Object obj) {
    if (cmd.equalsIgnoreCase("Add")) {
      iQueue.add(obj);
    } else
    if (cmd.equals("Size")) {
      return iQueue.size();
    } else
    if (cmd.equals("Get") && iQueue.size() > 0) {
      return iQueue.remove(0);
    }
    return null;
  }
}
