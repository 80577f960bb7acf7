/*
 * Holds one component entry read from configuration: an id, a lib path, a scope and a list of
 * key/value properties. The parser builds it with the no-argument constructor, then fills it
 * through the setters and addProperty.
 */
package tip.server.configuration;

import tip.util.Properties;

public class ComponentInfo {

  public enum ScopeType{
    SINGLETON,
    PROTOTYPE,
    UNKNOWN;

  }

  /**
   * Matching ignores case, so "Singleton" or "SINGLETON" give SINGLETON; any other text yields
   * UNKNOWN.
   */
  static public ScopeType scope_typeFromStr(String scope) {
    if(scope.compareToIgnoreCase("singleton")==0)
      return ScopeType.SINGLETON;
   if(scope.compareToIgnoreCase("prototype")==0)
     return ScopeType.PROTOTYPE;
    return ScopeType.UNKNOWN;
  }

  String id    = null;
  String  lib   = null;
  ScopeType  scope = ScopeType.UNKNOWN;

  Properties properties = null;

  public ComponentInfo() {
    properties = new Properties();
  }

  ComponentInfo(String aId, String aLib, ScopeType aScope ){
    this.id = aId;
    this.lib = aLib;
    this.scope = aScope;

    properties = new Properties();
  }

  void addProperty(Properties.Property property) {
    properties.addProperty(property);
  }

  public Properties getProperties() {
    return properties;
  }

  public void setProperties(Properties properties) {
    this.properties = properties;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getLib() {
    return lib;
  }

  public void setLib(String lib) {
    this.lib = lib;
  }

  public ScopeType getScope() {
    return scope;
  }

  public void setScope(ScopeType scope) {
    this.scope = scope;
  }
  /**
   * The parser uses this text overload, so an unrecognised scope name becomes UNKNOWN rather than
   * raising an error.
   */
  public void setScope(String scope) {
    this.scope = scope_typeFromStr(scope);
  }

  @Override
  public String toString() {
    return id;
  }
}
