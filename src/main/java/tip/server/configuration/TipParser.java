/*
 * Reads an XML configuration document and fills a TipConfiguration with the admin port, component
 * entries and server entries. All instances share one XmlParser, created once with its DTD
 * reference redirected to a classpath resource. Each parse call holds the parser's monitor while
 * parsing, then configure walks the root node, rejecting documents without the expected root,
 * adminport or components, and otherwise appending ComponentInfo and ServerInfo objects to the
 * configuration's lists; a document without servers gives none.
 */
package tip.server.configuration;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import tip.util.Loader;
import tip.util.Properties;
import tip.util.log.Log;
import tip.util.log.Logger;
import tip.xml.XmlParser;

/**
 * Implement parsing logic for xml version of configuration file
 */
public class TipParser {
  private static final Logger logger = Log.getLogger(TipParser.class.getName());

  TipConfiguration _tipConfiguration = null;

  private static XmlParser _parser;
  private XmlParser.Node _tip;

  public TipParser(TipConfiguration tipConfig) {
    this._tipConfiguration = tipConfig;
    initParser();
  }

  /**
   * Synchronized on the class so concurrent constructors create the shared parser only once; a
   * missing DTD resource is only logged, leaving the parser in use without the redirect.
   */
  private static synchronized void initParser() {
    if (_parser != null) {
      return;
    }
    _parser = new XmlParser();
    try {
      URL configURL = Loader.getResource(TipParser.class, "tip/xml/tip.dtd", true);
      _parser.redirectEntity("tip.dtd", configURL);
    } catch (ClassNotFoundException e) {
      logger.warn(e.toString());
      logger.debug(e);
    }
  }

  /**
   * Replaces each $(name) with the system property of that name, or with nothing if unset; with
   * property base=/opt, "$(base)/lib" becomes "/opt/lib". The matcher is rebuilt after every
   * replacement because the string it scanned has changed, and quoteReplacement keeps a $ or
   * backslash in a value literal.
   */
  public static String expandEnv(String str) {
    String result = str;
    String patternStr = "\\$\\([^\\$\\(\\)]*\\)";

    Pattern pattern = Pattern.compile(patternStr);
    Matcher matcher = pattern.matcher(result);

    while (matcher.find()) {
      String key = matcher.group();
      // Strips the leading "$(" and trailing ")", so "$(base)" becomes "base".
      key = key.substring(2, key.length() - 1);
      String value = System.getProperty(key);
      if (value == null) {
        value = "";
      }
      result = matcher.replaceFirst(Matcher.quoteReplacement(value));
      pattern = Pattern.compile(patternStr);
      matcher = pattern.matcher(result);

    }
    return result;
  }
  public boolean parse(InputStream configuration) throws IOException, SAXException {
    InputSource source = new InputSource(configuration);
    // Every instance uses this one parser, so parsing is serialized on it.
    synchronized (_parser) {
      _tip = _parser.parse(source);
    }
    return configure();
  }
  public boolean parse(URL configuration) throws IOException, SAXException {
    synchronized (_parser) {
      _tip = _parser.parse(configuration.toString());
    }
    return configure();
  }

  private boolean configure() {
    if (!_tip.getTag().equals("tip")) {
      return false;
    }
    String tmp = _tip.getAttribute("adminport");
    if (tmp == null)
      return false;
    _tipConfiguration.admPort = Integer.parseInt(tmp);

    XmlParser.Node components = _tip.get("components");
    if (components == null) {
      return false;
    }
    for (int i = 0; i < components.size(); i++) {
      Object o = components.get(i);
      // String children are text between elements, such as whitespace, and are skipped.
      if (o instanceof String)
        continue;
      XmlParser.Node component = (XmlParser.Node) o;

      ComponentInfo comInfo = new ComponentInfo();
      comInfo.setId(component.getAttribute("id"));
      comInfo.setLib(expandEnv(component.getAttribute("lib")));
      comInfo.setScope(component.getAttribute("scope"));
      Iterator iter = component.iterator();

      while (iter.hasNext()) {
        Object child = iter.next();
        if (child instanceof String) {
          continue;
        }
        XmlParser.Node property = (XmlParser.Node) child;
        Properties.Property p = new Properties.Property();
        p.setKey(property.getAttribute("id"));
        p.setValue(property.getAttribute("value"));
        comInfo.addProperty(p);
      }
      _tipConfiguration.components.add(comInfo);
    }

    // Server ids are assigned 0, 1, 2 in document order, not read from the file.
    int serverIdCount=0;
    XmlParser.Node  servers = _tip.get("servers");
    for(int i = 0; servers != null && i< servers.size(); i++) {
      Object o = servers.get(i);
      if (o instanceof String)
        continue;
      XmlParser.Node server = (XmlParser.Node) o;
      ServerInfo serverInfo = new ServerInfo();
      serverInfo.setPort(server.getAttribute("port"));
      serverInfo.setIpv4(server.getAttribute("ipv4"));
      serverInfo.setSockType(server.getAttribute("socktype"));
      serverInfo.setServerId(serverIdCount++);
      Iterator iter = server.iterator();
      while(iter.hasNext()){
        Object child = iter.next();
        if(child instanceof String)
          continue;
        XmlParser.Node handler = (XmlParser.Node) child;
        HandlerInfo h = new HandlerInfo();
        h.setName(handler.getAttribute("name"));
        String sid = handler.getAttribute("serviceid");
        // A colon-separated list, so "a:b" registers service ids a and b on this handler.
        String [] ids = sid.split(":");
        for(String id : ids){
          h.addServiceId(id);
        }
        serverInfo.addHandler(h);
      }
      _tipConfiguration.servers.add(serverInfo);
    }
    return true;
  }


}
