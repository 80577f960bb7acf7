/*
 * Checks a committed job's life: init, then run on another thread, then end once shutdown has
 * called terminateJob.
 */
package tip.server.service;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class JobServiceTest {

	@Test
	public void committedJobIsListedUntilShutdownEndsIt() throws Exception {
		final JobService service = new JobService();
		// StringBuffer because the job thread appends while the test thread reads.
		final StringBuffer steps = new StringBuffer();
		final CountDownLatch running = new CountDownLatch(1);
		final CountDownLatch terminated = new CountDownLatch(1);
		service.commitJob(service.new AbstractJob() {
			public void init() {
				steps.append("init ");
			}

			public void run() {
				steps.append("run ");
				running.countDown();
				try {
					terminated.await();
				} catch (InterruptedException e) {
				}
			}

			public void end() {
				steps.append("end");
			}

			public void terminateJob() {
				terminated.countDown();
			}
		});
		running.await();
		assertEquals(1, service.getRunningJobs());
		// The test expects shutdown to call terminateJob, which releases run, and to return only
		// after end has been called.
		service.shutdown();
		assertEquals(0, service.getRunningJobs());
		assertEquals("init run end", steps.toString());
	}
}
