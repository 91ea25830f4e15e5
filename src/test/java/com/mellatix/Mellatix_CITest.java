/*
 * Drives the public Mellatix_CI calls with the shipped settings, with a FormReceiver on the port
 * named in MELLATIX_COLLECTOR_URL so that posted events land in its queue. The tests check the
 * default sender settings, a settings lookup through a folder name containing a space, and the
 * form fields that events and transactions produce. All tests share one receiver and read forms in
 * the order they arrive.
 */
package com.mellatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mellatix.service.MellatixConstants;
import com.mellatix.service.Mellatix_CI;
import com.mellatix.utils.MellatixPropertyHandler;

import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonObject;

import org.apache.log4j.Logger;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Through Mellatix_CI with the shipped settings, as the sample calls it.
 */
public class Mellatix_CITest {

	static MellatixPropertyHandler settings;
	static FormReceiver collector;

	@Rule
	public TemporaryFolder folders = new TemporaryFolder();

	@BeforeClass
	public static void startCollector() throws Exception {
		settings = MellatixPropertyHandler.getInstance();
		// The port comes from the configured URL, so the shipped settings must name one, because
		// URL.getPort gives -1 when the port is absent.
		collector = new FormReceiver(new URL(settings.getValue("MELLATIX_COLLECTOR_URL")).getPort());
	}

	@Test
	public void senderSettingsHaveDefaultsWhenAbsent() {
		// The shipped file leaves these keys out, so the handler is expected to supply 2000 and
		// 90.
		assertEquals("2000", settings.getValue("SENDER_SLEEP_MS"));
		assertEquals("90", settings.getValue("SENDER_STOP_IDLE_ITERATIONS"));
	}

	@Test
	public void settingsBesideClassesInAFolderWithASpaceAreReadOnceTheyExist() throws Exception {
		File home = folders.newFolder("jar home");
		// A link named classes inside "jar home" points at the real class directory, so the
		// handler's code-source location contains a space.
		Path classes = Files.createSymbolicLink(new File(home, "classes").toPath(),
				Paths.get(MellatixPropertyHandler.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
		// Using the system loader's parent as parent makes the handler load afresh from the link,
		// with its own static state, and the log4j location lets it resolve Logger.
		ClassLoader loader = new URLClassLoader(new URL[] {classes.toUri().toURL(),
				Logger.class.getProtectionDomain().getCodeSource().getLocation()}, ClassLoader.getSystemClassLoader().getParent());
		Class<?> handler = loader.loadClass(MellatixPropertyHandler.class.getName());
		Method getInstance = handler.getMethod("getInstance");
		Method getValue = handler.getMethod("getValue", String.class);

		// No settings file exists beside the link yet, so the fresh handler should give the
		// default.
		assertEquals("2000", getValue.invoke(getInstance.invoke(null), "SENDER_SLEEP_MS"));
		// The file goes in home, the parent of the classes link, and the next read from the same
		// handler is expected to pick it up.
		Files.write(new File(home, MellatixConstants.MELLATIX_PROPERTIESFILE).toPath(), "MELLATIX_ENV=spaced\n".getBytes("UTF-8"));
		assertEquals("spaced", getValue.invoke(getInstance.invoke(null), "MELLATIX_ENV"));
	}

	@Test
	public void triggerEventPostsTheEventWithTheStoredUserProps() throws Exception {
		// The triggerEvent with ref-1 should carry these props as user_params, while the one with
		// a null ref sends "{}".
		Mellatix_CI.setUserProps("ref-1", "{\"user_first_name\":\"Guest\"}");
		Mellatix_CI.triggerEvent("ref-1", "Apply Leave", "applyLeaveJava", "{\"No Of Days\":5}");
		Mellatix_CI.triggerEvent(null, "Apply Leave", "applyLeaveJava", "{}");

		Map<String, String> form = collector.poll(10000);
		assertEquals("{\"No Of Days\":5}", form.get("ci_params"));
		assertEquals("{\"user_first_name\":\"Guest\"}", form.get("user_params"));
		assertEquals(settings.getValue("MELLATIX_CI_GUID"), form.get("guid"));
		assertEquals(settings.getValue("MELLATIX_AGENT_TYPE"), form.get("agent_type"));
		assertEquals(settings.getValue("MELLATIX_ENV"), form.get("env"));
		assertEquals("Apply Leave", form.get("eventName"));
		assertEquals("applyLeaveJava", form.get("eventMethod"));
		assertEquals("{}", collector.poll(10000).get("user_params"));
	}

	@Test
	public void completedTransactionIsSentAsOneTimedEvent() throws Exception {
		Mellatix_CI.setUserProps("ref-2", "{\"user_first_name\":\"Alex\"}");
		// UsrPropRefId inside the params is expected to be dropped from ci_params; user_params
		// still comes from ref-2.
		String transaction = Mellatix_CI.startTransaction("ref-2", "Apply Leave", "applyLeaveN",
				"{\"Employee Name\":\"ALEX\",\"UsrPropRefId\":\"other\"}");
		Mellatix_CI.completeTransaction(transaction);

		Map<String, String> form = collector.poll(10000);
		JsonObject ciParams = Json.createReader(new StringReader(form.get("ci_params"))).readObject();
		assertEquals("ALEX", ciParams.getString("Employee Name"));
		assertFalse(ciParams.containsKey("UsrPropRefId"));
		// Start and end times travel as string fields inside ci_params, and the start must not
		// come after the end.
		assertTrue(Long.parseLong(ciParams.getString("eventStartTime")) <= Long.parseLong(ciParams.getString("eventEndTime")));
		assertEquals("{\"user_first_name\":\"Alex\"}", form.get("user_params"));
		assertEquals("applyLeaveN", form.get("eventMethod"));
	}

	@Test
	public void transactionErrorsSendNothing() throws Exception {
		// A null ref should give no transaction, and completing an unknown id should post nothing,
		// so the first form that arrives must be "After errors".
		assertNull(Mellatix_CI.startTransaction(null, "Apply Leave", "applyLeaveN", "{}"));
		Mellatix_CI.completeTransaction("not a transaction");
		Mellatix_CI.triggerEvent(null, "After errors", "check", "{}");

		assertEquals("After errors", collector.poll(10000).get("eventName"));
	}
}
