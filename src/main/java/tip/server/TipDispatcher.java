package tip.server;

import tip.protocol.TipMessage;

interface TipDispatcher {

  /** Dispatch a received Tip request to the next handler
   *  
   * @param request - The TIP request to handle
   * @return returns true if handler was found for the request.
   */
   boolean dispatchMessage(TipMessage request);

}
