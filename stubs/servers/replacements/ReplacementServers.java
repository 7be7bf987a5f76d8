/*
 * Replacements, on this machine, for the servers the app talks to (the real ones can't be had):
 * - the throughput server, TCP measure.example:5001, in the line protocol of the socket tasks;
 * - the stats server, http://stats.example, answering the top connections from connections.tsv;
 * - the upload server, https://www.tracker-host.example, storing what it is sent per UUID.
 * stubs/hosts maps the three names to 127.0.0.1. The upload server's certificate is made here with
 * the JDK's keytool, and trust.p12 beside it is the trust store that the app's JVM is given.
 * Run from the project root after `mvn test-compile`:
 *   java -cp target/test-classes replacements.ReplacementServers
 */
package replacements;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.robolectric.annotation.internal.DoNotInstrument;

// Not instrumented when a test starts it under Robolectric, so it keeps the real clock
@DoNotInstrument
public class ReplacementServers {

	public static final File DATA_DIR = new File("target/replacement-servers");
	public static final File UPLOADS = new File(DATA_DIR, "uploads");
	private static final File CONNECTIONS = new File("stubs/servers/connections.tsv");
	private static final String PASSWORD = "replacement";

	private final ServerSocket d_throughput;
	private final HttpServer d_stats;
	private final HttpsServer d_upload;
	private int d_uploadCount;

	public static void main(String[] a_args) throws Exception {
		start();
		System.out.println("Replacement servers listening on 127.0.0.1 ports 5001, 80 and 443");
	}

	public static ReplacementServers start() throws Exception {
		return new ReplacementServers();
	}

	private ReplacementServers() throws Exception {
		InetAddress loopback = InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 });
		d_throughput = new ServerSocket(5001, 50, loopback);
		Thread acceptor = new Thread(() -> acceptThroughputTests());
		acceptor.setDaemon(true);
		acceptor.start();

		d_stats = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
		d_stats.createContext("/SignalTracker/top_connections_mobile_v2.php", this::topConnections);
		d_stats.start();

		d_upload = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
		d_upload.setHttpsConfigurator(new HttpsConfigurator(serverContext()));
		d_upload.createContext("/SignalTracker/upload_data_v2.php", this::storeUpload);
		d_upload.start();
	}

	public void stop() throws IOException {
		d_throughput.close();
		d_stats.stop(0);
		d_upload.stop(0);
	}

	// -- throughput server

	private void acceptThroughputTests() {
		while (!d_throughput.isClosed()) {
			try {
				Socket socket = d_throughput.accept();
				new Thread(() -> throughputTest(socket)).start();
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	// "download", bursts, size: sends bursts lines of size characters, then "end".
	// "upload": counts the characters of the lines up to "end", answers the count and the
	// milliseconds it took, rounded up.
	private void throughputTest(Socket a_socket) {
		try (Socket socket = a_socket) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
			PrintWriter out = new PrintWriter(socket.getOutputStream(), false);
			String command = in.readLine();
			if ("download".equals(command)) {
				int bursts = Integer.parseInt(in.readLine().trim());
				int size = Integer.parseInt(in.readLine().trim());
				char[] line = new char[size];
				Arrays.fill(line, 'a');
				for (int i = 0; i < bursts; i++) {
					out.println(line);
					out.flush();
					// 1 ms between bursts, as a link slower than loopback: the app times the
					// transfer with a millisecond clock and divides by that time
					Thread.sleep(1);
				}
				out.println("end");
			} else if ("upload".equals(command)) {
				long start = System.nanoTime();
				long count = 0;
				String line;
				while ((line = in.readLine()) != null && !line.equals("end")) {
					count += line.length();
				}
				out.println(count);
				out.println((System.nanoTime() - start + 999999) / 1000000);
			}
			out.flush();
		} catch (IOException | RuntimeException | InterruptedException e) {
			e.printStackTrace();
		}
	}

	// -- stats server

	private void topConnections(HttpExchange a_exchange) throws IOException {
		try {
			Map<String, String> form = readForm(a_exchange);
			String connectivity = form.get("connectivity");
			String direction = form.get("direction");
			String networkName = form.get("network_name");
			double south = Double.parseDouble(form.get("bl_latitude"));
			double west = Double.parseDouble(form.get("bl_longitude"));
			double north = Double.parseDouble(form.get("tr_latitude"));
			double east = Double.parseDouble(form.get("tr_longitude"));
			int topN = Integer.parseInt(form.get("top_n"));

			List<String[]> found = new ArrayList<>();
			for (String row : Files.readAllLines(CONNECTIONS.toPath(), StandardCharsets.UTF_8)) {
				String[] c = row.split("\t", -1);
				if (row.startsWith("#") || c.length < 8) {
					continue;
				}
				double lat = Double.parseDouble(c[0]);
				double lon = Double.parseDouble(c[1]);
				boolean inside = lat >= south && lat <= north
						&& (west <= east ? lon >= west && lon <= east : lon >= west || lon <= east);
				if (inside && c[2].equals(connectivity) && c[3].equals(direction)
						&& (!connectivity.equals("3G") || c[5].equals(networkName))) {
					found.add(c);
				}
			}
			found.sort(Comparator.comparingDouble((String[] c) -> Double.parseDouble(c[4])).reversed());

			StringBuilder json = new StringBuilder("[");
			for (int i = 0; i < Math.min(topN, found.size()); i++) {
				String[] c = found.get(i);
				json.append(i > 0 ? "," : "").append("{\"latitude\":").append(c[0]).append(",\"longitude\":").append(c[1])
						.append(",\"avg_rate\":").append(c[4])
						.append(c[2].equals("WiFi") ? ",\"wifi_SSID\":" : ",\"network_name\":").append(quote(c[5]))
						.append(",\"address\":").append(quote(c[6])).append(",\"network_open\":").append(c[7]).append('}');
			}
			answer(a_exchange, 200, json.append(']').toString());
		} catch (RuntimeException e) {
			answer(a_exchange, 400, "bad request: " + e);
		}
	}

	private static String quote(String a_text) {
		return '"' + a_text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
	}

	// -- upload server

	private void storeUpload(HttpExchange a_exchange) throws IOException {
		Map<String, String> form = readForm(a_exchange);
		String uuid = form.get("UUID");
		if (uuid == null || !uuid.matches("[A-Za-z0-9-]+") || form.get("data") == null) {
			answer(a_exchange, 400, "error");
			return;
		}
		File folder = new File(UPLOADS, uuid);
		folder.mkdirs();
		synchronized (this) {
			Files.write(new File(folder, System.currentTimeMillis() + "-" + (d_uploadCount++) + ".txt").toPath(),
					form.get("data").getBytes(StandardCharsets.UTF_8));
		}
		answer(a_exchange, 200, "success");
	}

	private static SSLContext serverContext() throws Exception {
		File keyStore = new File(DATA_DIR, "server.p12");
		if (!keyStore.exists()) {
			DATA_DIR.mkdirs();
			File cert = new File(DATA_DIR, "server.crt");
			keytool("-genkeypair", "-alias", "upload", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=www.tracker-host.example", "-ext", "SAN=dns:www.tracker-host.example",
					"-keystore", keyStore.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD);
			keytool("-exportcert", "-rfc", "-alias", "upload", "-file", cert.getPath(),
					"-keystore", keyStore.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD);
			keytool("-importcert", "-noprompt", "-alias", "upload", "-file", cert.getPath(),
					"-keystore", new File(DATA_DIR, "trust.p12").getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD);
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keyStore)) {
			keys.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keys, PASSWORD.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(factory.getKeyManagers(), null, null);
		return context;
	}

	private static void keytool(String... a_args) throws Exception {
		List<String> command = new ArrayList<>();
		command.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
		command.addAll(Arrays.asList(a_args));
		Process process = new ProcessBuilder(command).inheritIO().start();
		if (process.waitFor() != 0) {
			throw new IOException("keytool failed: " + command);
		}
	}

	// -- shared

	private static Map<String, String> readForm(HttpExchange a_exchange) throws IOException {
		String body = new String(a_exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	private static void answer(HttpExchange a_exchange, int a_status, String a_body) throws IOException {
		byte[] bytes = a_body.getBytes(StandardCharsets.UTF_8);
		a_exchange.sendResponseHeaders(a_status, bytes.length);
		try (OutputStream out = a_exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
