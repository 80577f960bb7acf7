package tip.component;

import org.eclipse.jetty.util.component.AbstractLifeCycle;

/**
 * A server part with a life cycle: start runs doStart, stop runs doStop.
 */
public abstract class AbstractTipComponent extends AbstractLifeCycle {
}
