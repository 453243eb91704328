package renlerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Test;

/** J3: the tank file over HTTPS, from a server whose certificate the JVM's trust store holds, and from no other. */
public class HttpsTest {

	@Test
	public void readsOnlyFromATrustedServer() throws Exception {
		char[] storePass = "changeit".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(getClass().getResourceAsStream("/server.p12"), storePass);
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, storePass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		TestServer server = new TestServer(ssl);
		server.files.put("/ws/FileData/tank.xml", "<tank></tank>");
		String url = server.url("/ws/FileData/tank.xml");
		SendRequest_thread sender = new SendRequest_thread();

		System.setProperty("javax.net.ssl.trustStore", getClass().getResource("/server.p12").getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		assertEquals("<tank></tank>", sender.sendRequest(TestServer.USER, TestServer.PASSWORD, url));

		System.clearProperty("javax.net.ssl.trustStore");
		System.clearProperty("javax.net.ssl.trustStorePassword");
		assertNull(sender.sendRequest(TestServer.USER, TestServer.PASSWORD, url));
		server.stop();
	}
}
