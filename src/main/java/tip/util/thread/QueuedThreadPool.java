package tip.util.thread;

/**
 * Jetty's thread pool, telling how many jobs wait in its queue.
 */
public class QueuedThreadPool extends org.eclipse.jetty.util.thread.QueuedThreadPool {

	public int getQueuedJobs() {
		return getQueue().size();
	}
}
