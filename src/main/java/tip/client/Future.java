package tip.client;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import tip.protocol.TipProto;

/**
 * The reply to one request, set once when it arrives.
 */
public class Future {

	private final CountDownLatch done = new CountDownLatch(1);
	private volatile TipProto.TipProtocol reply = null;

	/**
	 * Returns false if the reply was already set.
	 */
	public synchronized boolean setSuccess(TipProto.TipProtocol reply) {
		if (this.reply != null) {
			return false;
		}
		this.reply = reply;
		done.countDown();
		return true;
	}

	/**
	 * Waits for the reply: its service id (an error code of TipServerConstants where the server
	 * could not serve the request) and its user data. Returns null if none came in time.
	 */
	public TipProto.TipProtocol get(long timeout, TimeUnit unit) throws InterruptedException {
		done.await(timeout, unit);
		return reply;
	}
}
