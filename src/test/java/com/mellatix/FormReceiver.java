package com.mellatix;

import com.mellatix.service.MellatixConstants;
import com.mellatix.utils.MellatixPropertyHandler;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Collector for the tests: records each posted form, decoded, on loopback.
 */
public class FormReceiver {

	private final LinkedBlockingQueue<Map<String, String>> forms = new LinkedBlockingQueue<Map<String, String>>();
	final HttpServer server;

	public FormReceiver(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/collector", exchange -> {
			String body = new BufferedReader(new InputStreamReader(exchange.getRequestBody(), "UTF-8")).readLine();
			Map<String, String> form = new HashMap<String, String>();
			for (String pair : body.split("&")) {
				String[] nameValue = pair.split("=", 2);
				form.put(nameValue[0], URLDecoder.decode(nameValue[1], "UTF-8"));
			}
			forms.add(form);
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
	}

	/** The next form received within the given time, or null. */
	public Map<String, String> poll(long millis) throws InterruptedException {
		return forms.poll(millis, TimeUnit.MILLISECONDS);
	}

	/**
	 * Writes settings of a test's own beside the classes, where the handler looks, and points the
	 * handler at them. Call before anything reads the settings.
	 */
	public static void useSettings(String fileName, String settings) throws Exception {
		File dir = new File(MellatixPropertyHandler.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
		Files.write(new File(dir, fileName).toPath(), settings.getBytes("UTF-8"));
		MellatixConstants.MELLATIX_PROPERTIESFILE = fileName;
	}
}
