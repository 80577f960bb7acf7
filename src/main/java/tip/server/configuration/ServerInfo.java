/*
 * Describes one listening endpoint: a numeric id, an IPv4 address text, a port, a socket type and
 * the handlers attached to it. The parser creates it empty, sets fields through the String
 * overloads, then appends HandlerInfo objects in document order.
 */
package tip.server.configuration;

import java.util.LinkedList;
import java.util.List;

public class ServerInfo {
  public  enum SocketType {STREAM,DATAGRAM,UNKNOWN}
  int serverId;
  String ipv4;
  int port;
  SocketType sockType;

  /**
   * Matching ignores case, so "Stream" gives STREAM, and any unknown word gives UNKNOWN instead of
   * an error.
   */
  public static SocketType socketTypeFromStr(String s){

    if(s.compareToIgnoreCase("stream")==0) {
      return SocketType.STREAM;
    }
    else if(s.compareToIgnoreCase("datagram")==0) {
      return SocketType.DATAGRAM;
    }
    else {
      return SocketType.UNKNOWN;
    }

  }
  /**
   * Inverse of socketTypeFromStr, used by toString; UNKNOWN falls to the default branch.
   */
  public static String strFromSocketType(SocketType s) {
    switch(s) {
      case STREAM:
        return "STREAM";
      case DATAGRAM:
        return "DATAGRAM";
      default:
        return "UNKNOWN";
    }
  }

 List<HandlerInfo> handlers = new LinkedList<HandlerInfo>();

  ServerInfo() {

  }

  public ServerInfo(int aServerId, String ipv4, int port, SocketType socketType) {
     this.serverId = aServerId;
    this.ipv4 = ipv4;
    this.port = port;
    this.sockType = socketType;
  }

  public void addHandler( HandlerInfo h) {
      handlers.add(h);
  }

  @Override
  public String toString() {
    return "serverId="+serverId+"; "
        +"ipv4="+ipv4+"; "
        +"port="+port+"; socketType:"+
        strFromSocketType(sockType);
  }

  public int getServerId() {
    return serverId;
  }

  public void setServerId(int serverId) {
    this.serverId = serverId;
  }

  public String getIpv4() {
    return ipv4;
  }

  public void setIpv4(String ipv4) {
    this.ipv4 = ipv4;
  }

  public int getPort() {
    return port;
  }

  public void setPort(int port) {
    this.port = port;
  }

  /**
   * Integer.parseInt throws NumberFormatException for text that is not a decimal integer, such as
   * "80a".
   */
  public void setPort( String port) {
    this.port = Integer.parseInt(port);
  }

  public SocketType getSockType() {
    return sockType;
  }

  public void setSockType(SocketType sockType) {
    this.sockType = sockType;
  }

  public void setSockType( String s) {
    this.sockType = socketTypeFromStr(s);
  }

  public List<HandlerInfo> getHandlers() {
    return handlers;
  }

  public void setHandlers(List<HandlerInfo> handlers) {
    this.handlers = handlers;
  }
}
