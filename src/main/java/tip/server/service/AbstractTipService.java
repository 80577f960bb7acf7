/*
 * Default TipService whose init reports false and whose shutdown does nothing.
 */
package tip.server.service;

/**
 * This is a simple implementation of TipService interface
 */

public abstract class AbstractTipService implements TipService {
  public boolean init() {
    return false;
  }

  public void shutdown() {
  }
}
