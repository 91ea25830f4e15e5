// Stands in for the Mellatix collector server, which can't be had here. It takes the events that
// the library posts to MELLATIX_COLLECTOR_URL, prints each with its fields and answers with what it
// read. Start it before the sample: java stubs/Collector.java [port]   (port 8085 by default)

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class Collector {

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8085;
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);

		server.createContext("/collector", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Map<String, String> form = new LinkedHashMap<String, String>();
			for (String pair : body.split("&")) {
				String[] nameValue = pair.split("=", 2);
				form.put(nameValue[0], URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
			}
			System.out.println("Event received: " + form);

			byte[] answer = ("Received event " + form.get("eventName") + " / " + form.get("eventMethod")
					+ " with " + form.size() + " fields").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});

		server.start();
		System.out.println("Collector listening on http://localhost:" + port + "/collector");
	}
}
