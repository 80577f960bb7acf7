/*
 * Routes each incoming message to the components configured for its server and service id, and
 * runs them on a thread pool. doStart builds a map from a server-id/service-id key to an ordered
 * list of handler names, then starts the pool. dispatchMessage looks that list up, borrows one
 * instance per name from the server's ComponentManager and hands a Task to the pool. The Task
 * tries the handlers in order until one returns true, gives every borrowed instance back, and
 * pushes a reply with the same transaction id onto the server's out queue. doStart must run before
 * dispatchMessage, since only doStart fills the map.
 */
package tip.server;

import com.google.protobuf.ByteString;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import tip.client.Request;
import tip.client.Response;
import tip.protocol.TipMessage;
import tip.protocol.TipProto;
import tip.server.component.AbstractComponent;
import tip.server.component.ComponentManager;
import tip.server.configuration.HandlerInfo;
import tip.server.configuration.ServerInfo;
import tip.server.configuration.TipConfiguration;
import tip.util.log.Log;
import tip.util.log.Logger;
import tip.util.thread.QueuedThreadPool;

public class DefaultDispatcher extends AbstractTipDispatcher {

	private final Logger logger = Log.getLogger(DefaultDispatcher.class.getName());

	/**
	 * Pairs a borrowed instance with the component name it was obtained under, so that release
	 * looks up the same holder and its scope.
	 */
	class Handler {
		String name = null;
		AbstractComponent instance = null;

		public Handler(String name, AbstractComponent instance) {
			this.name = name;
			this.instance = instance;
		}
	};

	/**
	 * Runs one request on a pool thread, from trying the handlers through queueing the reply.
	 */
	class Task implements Runnable {
		private final Logger logger = Log.getLogger(Task.class.getName());

		private final List<Handler> handlers;
		private final TipMessage tipRequest;

		public Task(List<Handler> userComponents, TipMessage request) {
			this.handlers = userComponents;
			this.tipRequest = request;
		}

		public void run() {
			logger.debug("Task thread started");
			TipProto.TipProtocol proto = tipRequest.getProto();

			// Starts as true, so the reply is marked not handled unless some handler returns true;
			// a RuntimeException from a handler also leaves it true.
			boolean errorOccured = true;
			String serviceId = proto.getServiceId();
			Request request = new Request(proto.getUserData().toByteArray());
			Response response = new Response();

			try {
				// Stops at the first handler that claims the request; the handlers after it are
				// never called but are still released below.
				for (Handler handler : handlers) {
					if (handler.instance.handleMessage(serviceId,
							request, response)) {
						errorOccured = false;
						break;
					}
				}
			} catch (RuntimeException e) {
				logger.warn("Task : handler failed serviceId:" + serviceId, e);
			}

			// Runs even after a handler threw, so every borrowed instance is returned; the
			// holder's scope decides whether free() is called.
			for (Handler handler : handlers) {
				TipServer.getInstance().getComponentManger()
						.releaseInstance(handler.name, handler.instance);
			}

			TipProto.TipProtocol.Builder tb = TipProto.TipProtocol.newBuilder();
			// An unhandled request gets the code EC_REQUEST_NOT_HANDLED in the service id field
			// instead of the original service id.
			if (errorOccured) {
				logger.warn("Task : request not handled serviceId:{} request:{}",
						serviceId, request);
				tb.setServiceId(TipServerConstants.EC_REQUEST_NOT_HANDLED);
			} else {
				tb.setServiceId(proto.getServiceId());
			}
			// The transaction id is copied on success and on error alike, so the reply can be
			// matched to its request.
			tb.setTransactionId(proto.getTransactionId());
			// User data is set only when a handler left data in the response; otherwise the field
			// stays unset.
			if (response.getData() != null) {
				tb.setUserData(ByteString.copyFrom(response.getData()));
			}

			// The reply keeps the request's server id and endpoint and goes onto the server's
			// shared out queue.
			TipMessage tipResponse = new TipMessage(tb.build(), tipRequest.getServerId(), tipRequest.getEndpoint());
			TipServer.getInstance().getOutQueue().push_back(tipResponse);
			logger.debug("Task finished");
			logger.debug("request: {}", tipRequest.getProto());
			logger.debug("response: {}", tipResponse.getProto());
		}
	}

	/**
	 * Name of the system property that doStart reads to set the pool's minimum thread count.
	 */
	static public final String THREADPOOL_MIN_THREADS = "tip.server.DefaultDispatcher.minTreads";

	QueuedThreadPool _threadpool = new QueuedThreadPool();
	/**
	 * Keyed by getKey(serverId, serviceId); each value lists handler names in configuration order,
	 * which is the order in which Task tries them.
	 */
	HashMap<String, List<String>> _serviceId2Handlers = new HashMap<String, List<String>>();

	public DefaultDispatcher() {
	};

	/**
	 * Returns null when no handler is configured for that server and service pair.
	 */
	public List<String> getHandlerList(int serverId, String serviceId) {
		String key = getKey(serverId, serviceId);
		return _serviceId2Handlers.get(key);
	}

	@Override
	public boolean dispatchMessage(TipMessage request) {
		// Here we'll get a list of all consequtive handlers rgistered for this request.
		// Then we create a Task for the ThreadPool to handle the request.
		logger.debug("dispatching request", request);
		TipProto.TipProtocol proto = request.getProto();

		List<String> handlers = getHandlerList(request.getServerId(), proto.getServiceId());
		if (handlers == null) {
			logger.warn("no handlers for " + proto.getServiceId()
					+ "in server: " + request.getServerId());
			// Returning false creates no Task and leaves the error reply to the caller.
			return false;
		}
		List<Handler> userComponents = new LinkedList<Handler>();
		TipServer server = TipServer.getInstance();
		ComponentManager componentManager = server.getComponentManger();
		// Names whose instance comes back null (unknown component or failed prototype create) are
		// dropped, so a Task may get an empty list and then reply not handled.
		for(String componentName : handlers) {
			AbstractComponent instance = componentManager.getInstance(componentName);
			if(instance != null) {
				userComponents.add(new Handler(componentName, instance));
			}
		}
		Task task = new Task(userComponents, request);
		_threadpool.dispatch(task);
		logger.debug("dispatched request", request);
		return true;
	}

	private String getKey(int serverId, String serviceId) {
		// Example: server 3 and service "7" give "3$$7"; the separator keeps the numeric server id
		// apart from the service text.
		return "" + serverId + "$$" + serviceId;
	}

	@Override
	public void doStart() {
		TipServer server = TipServer.getInstance();
		TipConfiguration config = server.getTipConfig();
		for(ServerInfo serverInfo : config.getServers()) {
			int serverId = serverInfo.getServerId();
			for(HandlerInfo handlerInfo : serverInfo.getHandlers()) {
				for(String serviceId : handlerInfo.getServiceIds()) {
					String key = getKey(serverId, serviceId);
					// Several handlers may list the same service id, and each name is appended to
					// one shared list, so they are tried in configuration order.
					if(_serviceId2Handlers.get(key) == null) {
						_serviceId2Handlers.put(key, new LinkedList<String>());
					}
					List<String> list = _serviceId2Handlers.get(key);
					list.add(handlerInfo.getName());
				}
			}
		}
		try {
			// A missing property keeps the pool's default minimum; a non-numeric value is logged
			// and ignored, and zero or negative values are ignored without a log.
			String minThreads = System.getProperty(THREADPOOL_MIN_THREADS);
			if(minThreads != null) {
				try {
					int minthreads = Integer.parseInt(minThreads);
					if(minthreads > 0) {
						_threadpool.setMinThreads(minthreads);
					}
				} catch (Exception e){
					logger.warn("System Proporty:" + THREADPOOL_MIN_THREADS + "should be INT");
				}
			}
			// The pool starts whatever the outcome of reading the property.
			_threadpool.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void doStop() {
		try {
			_threadpool.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getQueuedJobs() {
		return _threadpool.getQueuedJobs();
	}

	public QueuedThreadPool getThreadPool() {
		return _threadpool;
	}

}
