/*
 * Uses one SendRequest_thread for both calls, so the trust decision is expected to follow the
 * system properties in force at each request.
 */
package renlerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The tank file over HTTPS, from a server whose certificate the JVM's trust store holds, and from no other. */
public class HttpsTest {

	@Test
	public void readsOnlyFromATrustedServer() throws Exception {
		TestServer server = new TestServer(TestServer.ssl());
		server.files.put("/ws/FileData/tank.xml", "<tank></tank>");
		String url = server.url("/ws/FileData/tank.xml");
		SendRequest_thread sender = new SendRequest_thread();

		TestServer.trustTestKeystore(true);
		assertEquals("<tank></tank>", sender.sendRequest(TestServer.USER, TestServer.PASSWORD, url));

		// With the properties cleared, the JVM falls back to its default trust store, which does
		// not hold the test certificate.
		TestServer.trustTestKeystore(false);
		assertNull(sender.sendRequest(TestServer.USER, TestServer.PASSWORD, url));
		server.stop();
	}
}
