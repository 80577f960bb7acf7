/*
 * Loads every configured component at start-up and hands out instances by component id according
 * to each component's scope. init reads the server configuration, wraps each component in a
 * ComponentHolder, and initializes the loaded object with its properties. It then registers it
 * under its id and skips any component that fails to load. getInstance returns the shared object
 * for SINGLETON scope and a freshly created and initialized copy for PROTOTYPE. releaseInstance
 * calls free only for PROTOTYPE, so every instance obtained should be passed back under the same
 * name.
 */
package tip.server.component;

import java.util.HashMap;

import tip.server.TipServer;
import tip.server.configuration.ComponentInfo;
import tip.server.configuration.TipConfiguration;
import tip.util.log.Log;
import tip.util.log.Logger;

public class ComponentManager {
    
	private static final Logger logger = Log.getLogger(ComponentManager.class.getName());
    /**
     * Keyed by component id and filled only by init, so lookups made before init find nothing.
     */
    private HashMap<String, ComponentHolder> _componentMap = new HashMap<String, ComponentHolder>();

    /**
     * if success, return a handle..
     * else return null
     */
    private ComponentHolder loadComponent(ComponentInfo info) {
    	ComponentHolder ch = new ComponentHolder();
    	// A holder whose init failed is discarded, and the null return tells init to skip it.
    	if(!ch.init(info)) {
    		ch = null;
    	}
    	return ch;
    }
    
    public void init() {
		TipServer server = TipServer.getInstance();
		TipConfiguration config = server.getTipConfig();
    	ComponentHolder ch;
		for (ComponentInfo componentInfo : config.getComponents()) {
			ch = loadComponent(componentInfo);
			if (ch == null) {
				logger.warn("failed to load component "
						+ componentInfo.getId());
				continue;
			}
			logger.info("load component "	+ componentInfo.getId());
			// The loaded object is initialized once here; each PROTOTYPE copy is initialized again
			// in getInstance.
			ch.component.init(ch.componentInfo.getProperties());
			// A duplicate id replaces the holder registered earlier under that id.
			_componentMap.put(componentInfo.getId(), ch);
		}
    }

    /**
     * return component instance to be used by server
     * 
     * @param componentName - name of handler
     */
    public AbstractComponent getInstance(String componentName) {
    	logger.debug("## getting component Instance: " + componentName);
        ComponentHolder ch = _componentMap.get(componentName);
        AbstractComponent instance = null;
        if (ch == null) {
        	logger.warn("no such component " + componentName);
        } else {
        	// Scopes other than SINGLETON and PROTOTYPE leave instance null.
        	switch(ch.componentInfo.getScope()) {
        	case SINGLETON:
        		instance = ch.component;
        		break;
        	case PROTOTYPE:
        		instance = ch.component.create();
        		// A null result from create is returned as null, and the dispatcher then drops
        		// that handler.
        		if(instance != null) {
        			instance.init(ch.componentInfo.getProperties());
        		} else {
        			logger.warn("Invalid create function in component: " + ch.getComponentInfo());
        		}
        		break;
        	default:
        		break;
        	}
        }
        return instance;
    }

    /**
     * free component instance to release some resources it took
     */
    public void releaseInstance(String componentName, AbstractComponent pComponent) {
        // A null instance or an unknown name is ignored, so releasing a failed lookup is harmless.
        if (pComponent == null) {
            return;
        }
        ComponentHolder ch = _componentMap.get(componentName);
        if(ch == null) {
        	return;
        }
        switch(ch.componentInfo.getScope()) {
        case SINGLETON:
        	break; //Will never free a singleton during server operation.
        case PROTOTYPE:
        	pComponent.free();
        	break;
        default:
        	break;
        }
    }

    /**
     * returns the number of loaded components
     */
    public int loadedComponent() {
        return _componentMap.size();
    }

}
