/*
 * Holds the process-wide server state as a lazily created singleton and wires its services
 * together. Callers set a configuration, call init to create any missing queues and services, and
 * then call start. start initializes the blackboard, job and component services, starts the
 * dispatcher and the transport, and launches a daemon thread. That thread blocks on the in queue,
 * hands each message to the dispatcher, and pushes an EC_WRONG_SERVICEID reply onto the out queue
 * when no handler list exists. stop clears the running flag, interrupts that thread, and stops the
 * dispatcher and the transport.
 */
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
	/**
	 * Volatile so that the double-checked locking in getInstance never sees a partly built server.
	 */
	private static volatile TipServer tipserver = null;

	TipConfiguration pTipConfig = null;
	TipDeque<TipMessage> outQueue = new TipDeque<TipMessage>();
	TipDeque<TipMessage> inQueue = new TipDeque<TipMessage>();
	BlackBoardService blackBoardService = new BlackBoardService();
	JobService jobService = new JobService();
	AbstractTipDispatcher dispatcher = null;
	TransportService ts = null;
	ComponentManager componentManager = null;

	/**
	 * Condition of the dispatch loop; set true just before the thread starts, and false by stop or
	 * markAsStopped.
	 */
	boolean isRunning = false;

	Thread dispatchThread = null;

	public class DispatchThread implements Runnable {

		public void run() {

			TipServer server = TipServer.getInstance();
			TipDeque<TipMessage> inQueue = server.getInQueue();

			while (server.isRunning()) {
				try {
					// Waits until the queue has an element; an interrupt from stop lands in the
					// catch below, after which the loop rechecks isRunning.
					inQueue.block_front();
					TipMessage request = inQueue.pop_front();
					logger.debug("get Message from server: serverId:{}, request:{}",
							request.getServerId(), request.getProto());
					// false means no handler list exists for this server and service pair; the
					// error reply keeps the transaction id but carries no user data.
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
		// Reads the volatile field once into a local, so the common path costs one read and takes
		// no lock.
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
		// init requires the configuration to be set first and throws NullPointerException without
		// it.
		if (pTipConfig == null) {
			logger.warn("must setTipConfig() first");
			throw new NullPointerException();
		}

		// Only null members are replaced, so objects already supplied through setters are kept.
		if (inQueue == null) {
			inQueue = new TipDeque<TipMessage>();
		}

		if (outQueue == null) {
			outQueue = new TipDeque<TipMessage>();
		}

		if (blackBoardService == null) {
			blackBoardService = new BlackBoardService();
		}

		if (jobService == null) {
			jobService = new JobService();
		}

		if (componentManager == null) {
			componentManager = new ComponentManager();
		}

		if (ts == null) {
			ts = new TransportService();
		}

	}

	public boolean start() {
		// start does not call init; componentManager and ts are created only there, so init must
		// run first.
		if (pTipConfig == null) {
			logger.warn("No TipConfiguration available!");
			return false;
		}

		logger.info("TIP Server is now starting...");
		blackBoardService.init();
		jobService.init();

		componentManager.init();

		// A dispatcher supplied through setDispatcher is kept; otherwise DefaultDispatcher is
		// used.
		if (dispatcher == null) {
			dispatcher = new DefaultDispatcher();
		}
		try {
			dispatcher.start();
		} catch (Exception e) {
			logger.warn("dispatcher failed to start", e);
			// A dispatcher that fails to start ends the whole process with status -1.
			System.exit(-1);
		}

		ts.start();

		// The dispatch thread starts only after the dispatcher, so dispatchMessage is never called
		// before the handler map is built.
		this.dispatchThread = new Thread(new DispatchThread());
		this.dispatchThread.setName("DispatchThread");
		// As a daemon this thread does not keep the JVM alive on its own.
		this.dispatchThread.setDaemon(true);
		// Must be true before the thread starts, or its loop would exit at once.
		this.isRunning = true;

		this.dispatchThread.start();

		logger.info("TIP Server started.");
		return true;
	}

	public void stop() {
		this.isRunning = false;
		// Wakes the thread if it is waiting in block_front, so it can see the cleared flag.
		this.dispatchThread.interrupt();
		try {
			dispatcher.stop();
		} catch (Exception e) {
			logger.warn("dispatcher failed to stop");
		}

		ts.stop();
	}

	/**
	 * Only clears the flag; the dispatch loop ends after its current wait returns, and no service
	 * is stopped.
	 */
	public void markAsStopped() {
		this.isRunning = false;
	}

	public void setDispatcher(AbstractTipDispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}

	public TipConfiguration getTipConfig() {
		return pTipConfig;
	}

	public void setTipConfig(TipConfiguration pTipConfig) {
		this.pTipConfig = pTipConfig;
	}

	public TipDeque<TipMessage> getOutQueue() {
		return outQueue;
	}

	public void setOutQueue(TipDeque<TipMessage> outQueue) {
		this.outQueue = outQueue;
	}

	public TipDeque<TipMessage> getInQueue() {
		return inQueue;
	}

	public void setInQueue(TipDeque<TipMessage> inQueue) {
		this.inQueue = inQueue;
	}

	public boolean isRunning() {
		return isRunning;
	}

	public AbstractTipDispatcher getDispatcher() {
		return dispatcher;
	}

	public ComponentManager getComponentManger() {
		return componentManager;
	}

	public BlackBoardService getBlackBoardService() {
		return blackBoardService;
	}

	public void setBlackBoardService(BlackBoardService blackBoardService) {
		this.blackBoardService = blackBoardService;
	}

	/**
	 * Starts the server with the configuration file named by the argument; it runs until the
	 * process is stopped.
	 */
	public static void main(String[] args) throws Exception {
		TipConfiguration config = new TipConfiguration();
		// args[0] is the configuration file path; a file that fails to parse ends the process with
		// status 1.
		if (!new TipParser(config).parse(new File(args[0]).toURI().toURL())) {
			System.err.println(args[0] + " is not a valid TIP configuration");
			System.exit(1);
		}
		final TipServer server = getInstance();
		server.setTipConfig(config);
		server.init();
		server.start();
		// Runs stop when the JVM shuts down, so the dispatcher and transport are stopped on exit.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				server.stop();
			}
		});
	}

}
