package tip.util.log;

import org.eclipse.jetty.util.log.StdErrLog;

/**
 * Jetty's Log, whose getLogger hands out the project's Logger.
 */
public class Log extends org.eclipse.jetty.util.log.Log {

	static class TipLogger extends StdErrLog implements Logger {
		TipLogger(String name) {
			super(name);
		}
	}

	public static Logger getLogger(String name) {
		return new TipLogger(name);
	}
}
