/*
 * Stand-in for the iDigi server, for trying renlerel on this machine: not the real service.
 * It answers only what renlerel asks, from the files in FOLDER, on 127.0.0.1:
 *   GET /ws/DeviceCore      the devices of FOLDER/devices.txt, one line a device:
 *                           Connectware ID, connection status (1 or 0), device type, group id, last known IP
 *   GET /ws/FileData/<path> the file FOLDER/FileData/<path> as it is on disk, 404 when there is none
 * Every request needs Basic authentication with USER and PASSWORD. HTTPS when a PKCS12 keystore is given.
 *
 * java stubs/IDigiServer.java PORT USER PASSWORD FOLDER [KEYSTORE STOREPASS]
 */
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class IDigiServer {

	public static void main(String[] args) throws Exception {
		InetSocketAddress address = new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0]));
		Path folder = Path.of(args[3]);
		HttpServer server;
		if (args.length > 5) {
			char[] storePass = args[5].toCharArray();
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			try (FileInputStream in = new FileInputStream(args[4])) {
				keyStore.load(in, storePass);
			}
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(keyStore, storePass);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keys.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(address, 0);
			https.setHttpsConfigurator(new HttpsConfigurator(context));
			server = https;
		} else {
			server = HttpServer.create(address, 0);
		}
		server.createContext("/ws/DeviceCore", exchange -> send(exchange, 200, deviceCore(folder.resolve("devices.txt"))))
				.setAuthenticator(authenticator(args[1], args[2]));
		server.createContext("/ws/FileData/", exchange -> {
			Path file = folder.resolve("FileData").resolve(exchange.getRequestURI().getPath().substring("/ws/FileData/".length()));
			if (Files.isRegularFile(file)) send(exchange, 200, Files.readString(file));
			else send(exchange, 404, "Not found");
		}).setAuthenticator(authenticator(args[1], args[2]));
		server.start();
		System.out.println("iDigi stand-in on " + (args.length > 5 ? "https" : "http") + "://127.0.0.1:" + args[0]);
	}

	static BasicAuthenticator authenticator(String user, String password) {
		return new BasicAuthenticator("iDigi") {
			@Override
			public boolean checkCredentials(String u, String p) {
				return user.equals(u) && password.equals(p);
			}
		};
	}

	/**
	 * Each device gets only the five elements read from its line, and resultTotalRows and
	 * resultSize always equal the line count, whatever query the request carries. The real iDigi
	 * DeviceCore service returns more fields per device and pages large results by the request's
	 * start and size.
	 */
	static String deviceCore(Path devicesFile) throws IOException {
		List<String> lines = Files.readAllLines(devicesFile);
		lines.removeIf(line -> line.isBlank());
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<result>\n");
		xml.append("\t<resultTotalRows>").append(lines.size()).append("</resultTotalRows>\n");
		xml.append("\t<resultSize>").append(lines.size()).append("</resultSize>\n");
		String[] names = { "devConnectwareId", "dpConnectionStatus", "dpDeviceType", "grpId", "dpLastKnownIp" };
		for (String line : lines) {
			String[] fields = line.split(",", -1);
			xml.append("\t<DeviceCore>\n");
			for (int i = 0; i < names.length; i++)
				xml.append("\t\t<").append(names[i]).append('>').append(i < fields.length ? fields[i].trim() : "")
						.append("</").append(names[i]).append(">\n");
			xml.append("\t</DeviceCore>\n");
		}
		return xml.append("</result>\n").toString();
	}

	static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
