/*
 * Lifecycle contract for server services: init reporting success, then shutdown.
 */
package tip.server.service;

/**
 * This is a general TipService interface
 */

public interface TipService {
  public boolean init ();
  public void        shutdown();
}
