/*
 * Tests device discovery end to end through the window against a TestServer over HTTPS, and also
 * the parsing of answers passed straight to IDigiDeviceDiscoverer. The first test sets the
 * server's DeviceCore answer and clicks Discover on the event thread. It then polls until the list
 * holds the expected rows before checking selection, wrong credentials and the error text.
 */
package renlerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static renlerel.TestServer.waitFor;

import javax.swing.SwingUtilities;

import org.junit.Test;

/** The devices of an iDigi account, asked from the window or parsed from a given answer. */
public class DeviceDiscoveryTest {

	renleRelView view;

	/**
	 * Builds one DeviceCore element; status "1" or "0" becomes "connected" or "not connected" in
	 * the list row.
	 */
	static String device(String connectWareID, String status, String ip) {
		return "<DeviceCore><devConnectwareId>" + connectWareID + "</devConnectwareId><dpConnectionStatus>" + status
				+ "</dpConnectionStatus><dpDeviceType>Gateway</dpDeviceType><grpId>1</grpId><dpLastKnownIp>" + ip
				+ "</dpLastKnownIp></DeviceCore>";
	}

	@Test
	public void listsTheAccountDevicesInTheWindow() throws Exception {
		// over HTTPS, with the server's certificate trusted as for the tank file
		TestServer server = new TestServer(TestServer.ssl());
		// The trust store properties are set before HttpsUtils.initializeHttps creates its
		// HttpsTrustManager.
		TestServer.trustTestKeystore(true);
		HttpsUtils.initializeHttps();
		server.files.put("/ws/DeviceCore", "<result><resultTotalRows>3</resultTotalRows><resultSize>3</resultSize>"
				+ device("A-1", "1", "10.0.0.1") + device("", "1", "10.0.0.2") + device("B-2", "0", "10.0.0.3") + "</result>");
		SwingUtilities.invokeAndWait(() -> {
			view = new renleRelView();
			view.hostField.setText(server.host());
			view.userField.setText(TestServer.USER);
			view.passwordField.setText(TestServer.PASSWORD);
			view.discoverButton.doClick();
		});
		// Discovery runs on its own thread and fills the model later through invokeLater, so the
		// test polls instead of asserting at once.
		waitFor(() -> view.deviceModel.size() == 2);
		assertEquals("A-1   connected   Gateway   10.0.0.1", view.deviceModel.get(0));
		assertEquals("B-2   not connected   Gateway   10.0.0.3", view.deviceModel.get(1));
		// Index 1 is B-2, because the device with the empty ID was dropped.
		SwingUtilities.invokeAndWait(() -> view.deviceList.setSelectedIndex(1));
		assertEquals("B-2", view.deviceid);

		// the discovery's credentials answer for no other request
		assertNull(new SendRequest_thread().sendRequest(TestServer.USER, "wrong", server.url("/ws/DeviceCore")));
		IDigiDeviceDiscoverer wrong = new IDigiDeviceDiscoverer(server.host(), TestServer.USER, "wrong", 5);
		assertNull(wrong.getDevices());
		assertEquals("Error retrieving iDigi devices: iDigi user or password not valid.", wrong.getErrorMessage());
		server.stop();
		view.dispose();
	}

	@Test
	public void parsesAGivenAnswer() {
		// The constructor that takes an answer parses that text and asks no server; zero rows are
		// expected to give an empty list, not null.
		assertEquals(0, new IDigiDeviceDiscoverer("<result><resultTotalRows>0</resultTotalRows></result>").getDevices().size());
		IDigiDeviceDiscoverer discoverer = new IDigiDeviceDiscoverer("<result/>");
		discoverer.setResponse("<error/>");
		assertNull(discoverer.getDevices());
		assertEquals("Error retrieving iDigi devices: Invalid answer", discoverer.getErrorMessage());
	}
}
