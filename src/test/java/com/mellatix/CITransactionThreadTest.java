/*
 * Tests the sender thread against a loopback FormReceiver, using a settings file of its own that
 * points at the receiver's port and turns sending on. The first test runs the sender on the test
 * thread. The second starts it as a thread and adds an event while it sleeps. The third waits for
 * the shared Mellatix_CI processing thread to end and expects triggerEvent to post again.
 */
package com.mellatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.mellatix.service.CITransactionThread;
import com.mellatix.service.Mellatix_CI;

import java.util.concurrent.LinkedBlockingDeque;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sender, with settings of its own that allow a single pass.
 */
public class CITransactionThreadTest {

	static FormReceiver collector;

	@BeforeClass
	public static void startCollector() throws Exception {
		// Port 0 lets the system pick a free port, and the settings below read the actual port
		// back from the server.
		collector = new FormReceiver(0);
		// The tests rely on SENDER_STOP_IDLE_ITERATIONS=1 to make the sender end, so that run()
		// and join() below return.
		FormReceiver.useSettings("sender_test.properties",
				"MELLATIX_COLLECTOR_URL=http://localhost:" + collector.server.getAddress().getPort() + "/collector\n"
				+ "SEND_DATA_TO_SERVER=Y\nMELLATIX_CI_GUID=g\nMELLATIX_AGENT_TYPE=java\nMELLATIX_ENV=test\n"
				+ "SENDER_SLEEP_MS=500\nSENDER_STOP_IDLE_ITERATIONS=1\n");
	}

	@Test
	public void onePassSendsTheWholeQueue() throws Throwable {
		LinkedBlockingDeque<String> queue = new LinkedBlockingDeque<String>();
		for (int i = 0; i < 4; i++) {
			queue.add("eventName=e" + i);
		}
		// run() is called directly, so it returns only once the sender stops, and by then all four
		// forms should have been posted in queue order, e0 to e3.
		new CITransactionThread(queue).run();

		for (int i = 0; i < 4; i++) {
			assertEquals("e" + i, collector.poll(5000).get("eventName"));
		}
	}

	@Test
	public void eventQueuedDuringTheLastPassIsSentBeforeTheSenderStops() throws Throwable {
		LinkedBlockingDeque<String> queue = new LinkedBlockingDeque<String>();
		CITransactionThread sender = new CITransactionThread(queue);
		sender.start();
		// Waits until the sender is in its timed sleep, so the event is added during the last pass
		// rather than before the first.
		while (sender.getState() != Thread.State.TIMED_WAITING) {
			Thread.sleep(1);
		}
		queue.add("eventName=late");
		sender.join();

		assertEquals("late", collector.poll(5000).get("eventName"));
	}

	@Test
	public void stoppedSenderIsStartedAgainByTriggerEvent() throws Exception {
		// Waits until the shared processing thread has ended, so a form can arrive only if
		// triggerEvent starts the sender again.
		Mellatix_CI.ciProcessingThread.join();

		Mellatix_CI.triggerEvent(null, "Again", "restart", "{}");

		assertNotNull(collector.poll(5000));
	}
}
