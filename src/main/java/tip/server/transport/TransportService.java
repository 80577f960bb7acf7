/*
 * Runs a daemon thread that starts the network listeners, then drains the server's shared outbound
 * queue, writing each message's protocol payload through the endpoint it carries. start must be
 * called before stop; stop clears the running flag, interrupts the thread to break a blocking
 * wait, and joins it so the listeners are closed before it returns.
 */
package tip.server.transport;

import tip.protocol.TipMessage;
import tip.server.TipServer;
import tip.transport.netty.MessageServer;
import tip.util.TipDeque;
import tip.util.log.Log;
import tip.util.log.Logger;

public class TransportService implements Runnable {

    private static Logger logger = Log.getLogger(TransportService.class.getName());
    public static final int IDLE_THREAHOLD_SEC = 10;
    boolean isRunning;
    TipDeque<TipMessage> outQueue;
    Thread transportThread;

    public TransportService() {
        outQueue = TipServer.getInstance().getOutQueue();
        transportThread = new Thread(this);
    }

    public void start() {
        logger.info("transport starting.");
        isRunning = true;
        transportThread.setName("TransportService");
        transportThread.setDaemon(true);
        transportThread.start();
    }

    public void stop() {
        logger.info("transport stopping.");
        isRunning = false;
        // The flag alone cannot end a thread parked in block_front; the interrupt makes it throw
        // and re-check the loop condition.
        transportThread.interrupt();
        logger.info("wait for transport to stop.");
        try {
            transportThread.join();
        } catch (InterruptedException e) {
            logger.info("TransportService stop interrupted.");
        }
    }

    public void run() {
        logger.info("transport started.");

        MessageServer ms = new MessageServer();
        ms.start();

        TipMessage outMsg = null;
        while (isRunning) {
            try {
                outQueue.block_front();
                outMsg = outQueue.pop_front();
                logger.debug("new Messge out", outMsg);
                outMsg.getEndpoint().write(outMsg.getProto());
            } catch (InterruptedException e) {
                logger.info("TransportService thread interrrupted.");
            }
        }

        // Reached only after the loop exits, so channels are closed on the transport thread
        // itself.
        ms.stop();

        logger.info("transport stopped.");
    }
}
