package tip.util;

/**
 * Jetty's class and resource loader helper under the project's name.
 */
public class Loader extends org.eclipse.jetty.util.Loader {
}
