package tip.util;

import java.util.LinkedList;
import java.util.List;

/**
 * A component's key/value properties, in the order of the configuration.
 */
public class Properties {

	public static class Property {
		String key;
		String value;

		public void setKey(String key) {
			this.key = key;
		}

		public void setValue(String value) {
			this.value = value;
		}
	}

	List<Property> properties = new LinkedList<Property>();

	public void addProperty(Property property) {
		properties.add(property);
	}

	/**
	 * Returns the value of the first property with this key, or null if there is none.
	 */
	public String getProperty(String key) {
		for (Property property : properties) {
			if (key.equals(property.key)) {
				return property.value;
			}
		}
		return null;
	}
}
