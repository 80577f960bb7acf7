package tip.xml;

/**
 * Jetty's XML parser, with its Node, under the project's name.
 */
public class XmlParser extends org.eclipse.jetty.xml.XmlParser {
}
