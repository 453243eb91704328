/*
 * Starts a com.sun.net.httpserver server on a port the system picks and answers every path from
 * the shared files map, so tests can change answers while it runs. Basic authentication checks
 * every request against USER and PASSWORD, and a bad pair gets 401 before the handler runs. ssl
 * and trustTestKeystore tie both ends to server.p12: the server presents its key from it, and the
 * client trusts it through the JVM trust store properties. waitFor polls for results that other
 * threads produce.
 */
package renlerel;

import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * A server on 127.0.0.1 at a free port that serves <code>files</code> by path, 404 for
 * any other, behind Basic authentication; over HTTPS when an SSL context is given.
 */
class TestServer {

	static final String USER = "user";
	static final String PASSWORD = "secret";

	/**
	 * A concurrent map, because the server's thread reads it while tests put new answers.
	 */
	final Map<String, String> files = new ConcurrentHashMap<String, String>();
	final HttpServer server;

	TestServer(SSLContext ssl) throws IOException {
		// Port 0 lets the system choose a free port; host and url report the port it chose.
		InetSocketAddress address = new InetSocketAddress("127.0.0.1", 0);
		if (ssl == null) {
			server = HttpServer.create(address, 0);
		} else {
			HttpsServer https = HttpsServer.create(address, 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			server = https;
		}
		server.createContext("/", exchange -> {
			String file = files.get(exchange.getRequestURI().getPath());
			// The length sent is the UTF-8 byte count, not the character count, so the response
			// headers match the body written.
			byte[] body = (file == null ? "Not found" : file).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(file == null ? 404 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		}).setAuthenticator(new BasicAuthenticator("test") {
			@Override
			public boolean checkCredentials(String user, String password) {
				return USER.equals(user) && PASSWORD.equals(password);
			}
		});
		server.start();
	}

	/** The SSL context of a server whose certificate is in the test keystore server.p12. */
	static SSLContext ssl() throws Exception {
		char[] storePass = "changeit".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(TestServer.class.getResourceAsStream("/server.p12"), storePass);
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, storePass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		// No trust managers are given: the server only presents its own key and asks no
		// certificate of the client.
		ssl.init(keys.getKeyManagers(), null, null);
		return ssl;
	}

	/** Makes the JVM trust the test keystore, as a user's -Djavax.net.ssl.trustStore does, or no longer. */
	static void trustTestKeystore(boolean trust) {
		if (trust) {
			System.setProperty("javax.net.ssl.trustStore", TestServer.class.getResource("/server.p12").getPath());
			System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		} else {
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStorePassword");
		}
	}

	String host() {
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	String url(String path) {
		return (server instanceof HttpsServer ? "https://" : "http://") + host() + path;
	}

	void stop() {
		// A delay of 0 stops at once without waiting for exchanges in progress.
		server.stop(0);
	}

	/** Waits up to ten seconds for the condition, which other threads make true. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 200 tries of 50 ms make up the ten seconds. The condition is checked once more after the
		// loop, so a change during the last sleep still counts.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		if (!condition.getAsBoolean()) fail("timed out");
	}
}
