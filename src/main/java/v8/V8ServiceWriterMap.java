package v8;

import java.util.HashMap;

/**
 * Two-way map between job keys and MaxAsyncJob ids. It is not synchronized and is used only by the
 * writer thread.
 */
public class V8ServiceWriterMap {

  private HashMap<String, Long> iAsyncJobMapFW;   // Keyed by job key -- Value is the MaxAsyncJob id
  private HashMap<Long, String> iAsyncJobMapBW;  // Keyed by the MaxAsyncJob id -- Value is the job key

  public V8ServiceWriterMap() {
    iAsyncJobMapFW = new HashMap<String, Long>();
    iAsyncJobMapBW = new HashMap<Long, String>();
  }
  
  public void put(String key, long asyncJobId) {
    iAsyncJobMapFW.put(key, asyncJobId);
    // A key put again leaves its old id in the backward map.
    iAsyncJobMapBW.put(asyncJobId, key);
  }

  public long getFW(String key) {
    Long id = iAsyncJobMapFW.get(key);
    // Zero means "no job", which the caller treats as not yet created.
    return id == null ? 0L : id.longValue();
  }

  public String getBW(long asyncJobId) {
    return iAsyncJobMapBW.get(asyncJobId);
  }

  public void remove(long asyncJobId) {
    String key = iAsyncJobMapBW.remove(asyncJobId);
    // An unknown id makes key null, which HashMap accepts, so removing it is a no-op.
    iAsyncJobMapFW.remove(key);
  }
  
  public void clear() {
    iAsyncJobMapFW.clear();
    iAsyncJobMapBW.clear();
  }

}
