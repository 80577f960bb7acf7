/*
 * Describes one handler of a server: its name and the ordered service ids it serves, which the
 * parser appends one at a time through addServiceId.
 */
package tip.server.configuration;

import java.util.LinkedList;
import java.util.List;

public class HandlerInfo {
  String        _name;
  List<String>  _serviceIds = new LinkedList<String>();

  HandlerInfo() {}

  HandlerInfo(String name) {
    this._name = name;
  }

  public String getName() {
    return _name;
  }

  public void setName(String _name) {
    this._name = _name;
  }

  public void addServiceId( String id) {
    _serviceIds.add(id);
  }

  public List<String> getServiceIds() {
    return _serviceIds;
  }

  public void setServiceIds(List<String> _serviceIds) {
    this._serviceIds = _serviceIds;
  }


}
