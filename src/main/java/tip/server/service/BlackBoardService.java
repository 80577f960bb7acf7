/*
 * Shared key-to-object store: put and get run under one ReentrantLock, while isExist and
 * eraseElement call the map directly.
 */
package tip.server.service;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

public class BlackBoardService extends AbstractTipService {

  HashMap<String, Object> keyMap=null;

  /**
   * A mutex for synchronizing access.
   */
  final ReentrantLock lock = new ReentrantLock();

  public BlackBoardService() {
    keyMap =  new HashMap<String, Object>();
  }

  /**
   * Returns the value previously stored under the key, or null if there was none.
   */
  public Object putElement(String key, Object element) {
     final ReentrantLock lock  = this.lock;
    lock.lock();
    try{
      return keyMap.put(key,element);
    }
    finally {
      lock.unlock();
    }
  }

  public Object getElement(String key) {
    final ReentrantLock lock  = this.lock;
    lock.lock();
    try{
      return keyMap.get(key);
    }
    finally {
      lock.unlock();
    }
  }

  /**
   * Distinguishes a missing key from one mapped to null, which getElement both report as null.
   */
  public boolean isExist(String key) {
    return keyMap.containsKey(key);
  }
  public Object eraseElement(String key) {
    return keyMap.remove(key);
  }
}
