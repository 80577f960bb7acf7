/*
 * Base for dispatchers that joins the component start/stop lifecycle to the dispatch contract,
 * leaving all three methods to subclasses.
 */
package tip.server;

import tip.component.AbstractTipComponent;
import tip.protocol.TipMessage;

public abstract class AbstractTipDispatcher extends AbstractTipComponent implements
		TipDispatcher {

	abstract public boolean dispatchMessage(TipMessage request);

	@Override
	abstract public void doStart();

	@Override
	abstract public void doStop();
}
