package com.mellatix;

import static org.junit.Assert.assertNotNull;

import com.mellatix.service.Mellatix_CI;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sender, with settings of its own that allow a single pass.
 */
public class CITransactionThreadTest {

	static FormReceiver collector;

	@BeforeClass
	public static void startCollector() throws Exception {
		collector = new FormReceiver(0);
		FormReceiver.useSettings("sender_test.properties",
				"MELLATIX_COLLECTOR_URL=http://localhost:" + collector.server.getAddress().getPort() + "/collector\n"
				+ "SEND_DATA_TO_SERVER=Y\nMELLATIX_CI_GUID=g\nMELLATIX_AGENT_TYPE=java\nMELLATIX_ENV=test\n"
				+ "SENDER_SLEEP_MS=100\nSENDER_STOP_IDLE_ITERATIONS=1\n");
	}

	@Test
	public void stoppedSenderIsStartedAgainByTriggerEvent() throws Exception {
		Mellatix_CI.ciProcessingThread.join();

		Mellatix_CI.triggerEvent(null, "Again", "restart", "{}");

		assertNotNull(collector.poll(5000));
	}
}
