/*
 * What TipParser reads from a configuration file: the admin port, the components and the servers.
 */
package tip.server.configuration;

import java.util.LinkedList;
import java.util.List;

public class TipConfiguration {
  int admPort;
  List<ComponentInfo> components = new LinkedList<ComponentInfo>();
  List<ServerInfo> servers = new LinkedList<ServerInfo>();

  public List<ComponentInfo> getComponents() {
    return components;
  }

  public List<ServerInfo> getServers() {
    return servers;
  }
}
