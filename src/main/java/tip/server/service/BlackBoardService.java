/*
 * Shared key-to-object store: put, get, isExist and eraseElement all run under one ReentrantLock.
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
    final ReentrantLock lock  = this.lock;
    lock.lock();
    try{
      return keyMap.containsKey(key);
    }
    finally {
      lock.unlock();
    }
  }
  public Object eraseElement(String key) {
    final ReentrantLock lock  = this.lock;
    lock.lock();
    try{
      return keyMap.remove(key);
    }
    finally {
      lock.unlock();
    }
  }
}
