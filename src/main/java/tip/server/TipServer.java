package tip.server;

import java.io.File;

import tip.protocol.TipMessage;
import tip.protocol.TipProto;
import tip.server.component.ComponentManager;
import tip.server.configuration.TipConfiguration;
import tip.server.configuration.TipParser;
import tip.server.service.BlackBoardService;
import tip.server.service.JobService;
import tip.server.transport.TransportService;
import tip.util.TipDeque;
import tip.util.log.Log;
import tip.util.log.Logger;

public class TipServer {

	private static final Logger logger = Log.getLogger(TipServer.class.getName());
	private static volatile TipServer tipserver = null;

	TipConfiguration pTipConfig = null;
	TipDeque<TipMessage> slot_outQueue = new TipDeque<TipMessage>();
	TipDeque<TipMessage> slot_inQueue = new TipDeque<TipMessage>();
	BlackBoardService slot_srv_bbService = new BlackBoardService();
	JobService slot_srv_jobService = new JobService();
	AbstractTipDispatcher slot_dispatcher = null;
	TransportService ts = null;
	ComponentManager slot_component_manager = null;

	boolean isRunning = false;

	Thread dispatchThead = null;

	public class DispatchThread implements Runnable {

		public void run() {

			TipServer server = TipServer.getInstance();
			TipDeque<TipMessage> inQueue = server.getInQueue();

			while (server.isRunning()) {
				try {
					inQueue.block_front();
					TipMessage request = inQueue.pop_front();
					logger.debug("get Message from server: serverId:{}, request:{}",
							request.getServerId(), request.getProto());
					if (!server.getDispatcher().dispatchMessage(request)) {
						TipProto.TipProtocol.Builder tb = TipProto.TipProtocol.newBuilder();
						tb.setServiceId(TipServerConstants.EC_WRONG_SERVICEID);
						tb.setTransactionId(request.getProto().getTransactionId());
						TipMessage errorResponse = new TipMessage(tb.build(),
								request.getServerId(), request.getEndpoint());
						server.getOutQueue().push_back(errorResponse);
					}
				} catch (InterruptedException e) {
					logger.info("dispatch Thread interrupted.");
				}
			}

		}
	}

	private TipServer() {

	}

	public static TipServer getInstance() {
		TipServer result = tipserver;
		if (result == null) {
			synchronized (TipServer.class) {
				// re-read under the lock so concurrent callers share one instance
				result = tipserver;
				if (result == null) {
					tipserver = result = new TipServer();
				}
			}

		}

		return result;
	}

	public void init() {
		if (pTipConfig == null) {
			logger.warn("must setTipConfig() first");
			throw new NullPointerException();
		}

		if (slot_inQueue == null) {
			slot_inQueue = new TipDeque<TipMessage>();
		}

		if (slot_outQueue == null) {
			slot_outQueue = new TipDeque<TipMessage>();
		}

		if (slot_srv_bbService == null) {
			slot_srv_bbService = new BlackBoardService();
		}

		if (slot_srv_jobService == null) {
			slot_srv_jobService = new JobService();
		}

		if (slot_component_manager == null) {
			slot_component_manager = new ComponentManager();
		}

		if (ts == null) {
			ts = new TransportService();
		}

	}

	public boolean start() {
		if (pTipConfig == null) {
			logger.warn("No TipConfiguration available!");
			return false;
		}

		logger.info("TIP Server is now starting...");
		slot_srv_bbService.init();
		slot_srv_jobService.init();

		slot_component_manager.init();

		if (slot_dispatcher == null) {
			slot_dispatcher = new DefaultDispatcher();
		}
		try {
			slot_dispatcher.start();
		} catch (Exception e) {
			logger.warn("dispatcher failed to start", e);
			System.exit(-1);
		}

		ts.start();

		this.dispatchThead = new Thread(new DispatchThread());
		this.dispatchThead.setName("DispatchThread");
		this.dispatchThead.setDaemon(true);
		this.isRunning = true;

		this.dispatchThead.start();

		logger.info("TIP Server started.");
		return true;
	}

	public void stop() {
		this.isRunning = false;
		this.dispatchThead.interrupt();
		try {
			slot_dispatcher.stop();
		} catch (Exception e) {
			logger.warn("dispatcher failed to stop");
		}

		ts.stop();
	}

	public void markAsStopped() {
		this.isRunning = false;
	}

	public void setDispatcher(AbstractTipDispatcher dispatcher) {
		slot_dispatcher = dispatcher;
	}

	public TipConfiguration getTipConfig() {
		return pTipConfig;
	}

	public void setTipConfig(TipConfiguration pTipConfig) {
		this.pTipConfig = pTipConfig;
	}

	public TipDeque<TipMessage> getOutQueue() {
		return slot_outQueue;
	}

	public void setOutQueue(TipDeque<TipMessage> slot_outQueue) {
		this.slot_outQueue = slot_outQueue;
	}

	public TipDeque<TipMessage> getInQueue() {
		return slot_inQueue;
	}

	public void setInQueue(TipDeque<TipMessage> slot_inQueue) {
		this.slot_inQueue = slot_inQueue;
	}

	public boolean isRunning() {
		return isRunning;
	}

	public AbstractTipDispatcher getDispatcher() {
		return slot_dispatcher;
	}

	public ComponentManager getComponentManger() {
		return slot_component_manager;
	}

	public BlackBoardService getBlackBoardService() {
		return slot_srv_bbService;
	}

	public void setBlackBoardService(BlackBoardService slot_srv_bbService) {
		this.slot_srv_bbService = slot_srv_bbService;
	}

	/**
	 * Starts the server with the configuration file named by the argument; it runs until the
	 * process is stopped.
	 */
	public static void main(String[] args) throws Exception {
		TipConfiguration config = new TipConfiguration();
		if (!new TipParser(config).parse(new File(args[0]).toURI().toURL())) {
			System.err.println(args[0] + " is not a valid TIP configuration");
			System.exit(1);
		}
		final TipServer server = getInstance();
		server.setTipConfig(config);
		server.init();
		server.start();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				server.stop();
			}
		});
	}

}
