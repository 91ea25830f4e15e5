/*
 * Points the settings at a fresh loopback receiver with SEND_DATA_TO_SERVER=N and checks that a
 * triggered event never reaches it.
 */
package com.mellatix;

import static org.junit.Assert.assertNull;

import com.mellatix.service.Mellatix_CI;

import org.junit.Test;

public class SendDataOffTest {

	@Test
	public void triggerEventSendsNothingUnlessSendDataIsY() throws Exception {
		FormReceiver collector = new FormReceiver(0);
		FormReceiver.useSettings("send_off_test.properties",
				"MELLATIX_COLLECTOR_URL=http://localhost:" + collector.server.getAddress().getPort() + "/collector\n"
				+ "SEND_DATA_TO_SERVER=N\nMELLATIX_CI_GUID=g\nMELLATIX_AGENT_TYPE=java\nMELLATIX_ENV=test\nSENDER_SLEEP_MS=100\n");

		Mellatix_CI.triggerEvent(null, "Apply Leave", "applyLeaveJava", "{}");

		// poll returns null when the time runs out, so a second without any form counts as nothing
		// sent.
		assertNull(collector.poll(1000));
	}
}
