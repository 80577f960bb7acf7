/*
 * Checks that the min-threads system property sets the dispatcher's pool size when it is a number
 * and is ignored otherwise.
 */
package tip.server;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import tip.server.configuration.TipConfiguration;

public class DefaultDispatcherTest {

	static int minThreadsWith(String value) throws Exception {
		System.setProperty(DefaultDispatcher.THREADPOOL_MIN_THREADS, value);
		DefaultDispatcher dispatcher = new DefaultDispatcher();
		dispatcher.start();
		try {
			return dispatcher.getThreadPool().getMinThreads();
		} finally {
			// Stopped in finally so that a failing read still ends the pool.
			dispatcher.stop();
		}
	}

	@Test
	public void minThreadsPropertySetsThePoolUnlessNotANumber() throws Exception {
		TipServer.getInstance().setTipConfig(new TipConfiguration());
		// Read from a dispatcher that was never started, which holds the default the property
		// would replace.
		int defaultMinThreads = new DefaultDispatcher().getThreadPool().getMinThreads();
		assertEquals(defaultMinThreads + 1, minThreadsWith("" + (defaultMinThreads + 1)));
		assertEquals(defaultMinThreads, minThreadsWith("many"));
	}
}
