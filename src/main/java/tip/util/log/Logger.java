package tip.util.log;

/**
 * The server's logger: Jetty's Logger under the project's name.
 */
public interface Logger extends org.eclipse.jetty.util.log.Logger {
}
