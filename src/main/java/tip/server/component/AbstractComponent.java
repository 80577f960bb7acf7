package tip.server.component;

import tip.client.Request;
import tip.client.Response;
import tip.util.Properties;

public abstract class AbstractComponent {
	
	/** 
	 * Component main handler. Should return true if handled. 
	 * 
	 * @param serviceId Integer server allocated service id (text).
	 * @param request
	 * @param response
	 * @return true if handled
	 */
	public abstract boolean handleMessage(String serviceId, Request request, Response response);
	/** 
	 * This function will be called when the component is loaded, and for each prototype instance created. 
	 * All initializations goes here..
	 * @param properties
	 */
	public abstract void init(Properties properties);
	/** 
	 * This will be called for prototype only.
	 * @return a new instance, or null on failure
	 */
	public abstract AbstractComponent create();
	/** 
	 * This will be called when a prototype instance is released.
	 * Shall be used to release resources used.
	 */
	public abstract void free();

}
