/*
 * Lists the devices of an account on a DeviceCore web service, either by an HTTPS GET with Basic
 * credentials or by parsing a reply handed in earlier. getDevices chooses the path, and both paths
 * end in parseResponse, which checks the root element and feeds each DeviceCore element to
 * parseDevice. Only elements with a ConnectWare ID become IDigiDevice objects in the shared
 * devices list. Errors are never thrown to the caller: getDevices returns null and leaves text for
 * getErrorMessage. The same list object is cleared and refilled by each parse, so a list returned
 * earlier changes when getDevices runs again.
 */
package renlerel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Class used to discover Digi devices which have established a management relationship with
 * the iDigi account passed in the constructor.
 *  
 */
public class IDigiDeviceDiscoverer {

	// Constants.
	private static final String HTTP_HEAD = "https://";
	/**
	 * Appended after HTTP_HEAD and the host to form the request URL.
	 */
	private static final String REQUEST_PATH = "/ws/DeviceCore";
	private static final String FIELD_RESULT = "result";
	/**
	 * A value of 0 here makes parseResponse return the empty list without looking for devices.
	 */
	private static final String FIELD_TOTAL_ROWS = "resultTotalRows";
	private static final String FIELD_RESULT_SIZE = "resultSize";
	private static final String FIELD_DEVICE_CORE = "DeviceCore";
	private static final String FIELD_DEV_CELLULAR_MODEM_ID = "devCellularModemId";
	/**
	 * A device element whose text here is missing or only blanks is skipped.
	 */
	private static final String FIELD_DEV_CONNECTWARE_ID = "devConnectwareId";
	private static final String FIELD_DEV_EFFECTIVE_END_DATE = "devEffectiveEndDate";
	private static final String FIELD_DEV_EFFECTIVE_START_DATE = "devEffectiveStartDate";
	private static final String FIELD_DEV_ID = "devId";
	private static final String FIELD_DEV_MAC = "devMac";
	private static final String FIELD_DEV_PART_NUMBER = "devPartNumber";
	private static final String FIELD_DEV_RECORD_END_DATE = "devRecordEndDate";
	private static final String FIELD_DEV_RECORD_START_DATE = "devRecordStartDate";
	private static final String FIELD_DEV_SERIAL_NO = "devSerialNo";
	private static final String FIELD_DEV_TERMINATED = "devTerminated";
	private static final String FIELD_DEV_VERSION = "devVersion";
	/**
	 * Parsed as an integer; only 1 marks a device as connected.
	 */
	private static final String FIELD_DP_CONNECTION_STATUS = "dpConnectionStatus";
	private static final String FIELD_DP_CONTACT = "dpContact";
	private static final String FIELD_DP_DESCRIPTION = "dpDescription";
	private static final String FIELD_DP_DNS_HOST = "dpDnshost";
	private static final String FIELD_DP_DEVICE_TYPE = "dpDeviceType";
	private static final String FIELD_DP_FIRMWARE_LEVEL = "dpFirmwareLevel";
	private static final String FIELD_DP_FIRMWARE_LEVEL_DESC = "dpFirmwareLevelDesc";
	private static final String FIELD_DP_GLOBAL_IP = "dpGlobalIp";
	private static final String FIELD_DP_LAST_CONNECT_TIME = "dpLastConnectTime";
	private static final String FIELD_DP_LAST_KNOWN_IP = "dpLastKnownIp";
	private static final String FIELD_DP_LOCATION = "dpLocation";
	private static final String FIELD_DP_MAP_LAT = "dpMapLat";
	private static final String FIELD_DP_MAP_LONG = "dpMapLong";
	private static final String FIELD_DP_PAN_ID = "dpPanId";
	private static final String FIELD_DP_RESTRICTED_STATUS = "dpRestrictedStatus";
	private static final String FIELD_DP_SERVER_ID = "dpServerId";
	private static final String FIELD_ID = "id";
	private static final String FIELD_CST_ID = "cstId";
	private static final String FIELD_GRP_ID = "grpId";
	private static final String FIELD_XP_EXT_ADDR =	"xpExtAddr";

	// Variables.
	private String user;
	private String password;
	private String host;
	private String errorMessage;
	/**
	 * When non-null, getDevices parses this text and never contacts the server.
	 */
	private String response;
	/**
	 * Reused across calls: cleared at the start of each parse and returned by reference.
	 */
	ArrayList <IDigiDevice> devices = new ArrayList <IDigiDevice> ();
	/**
	 * In seconds; getDevices multiplies it by 1000 for the read timeout, so 30 becomes 30000 ms.
	 */
	private int timeout;

	/**
	 * Creates a <code>IDigiDeviceDiscoverer</code> object from the given user
	 * account and password.
	 * 
	 * @param host		the IP or host of the iDigi server.
	 * @param user 		the user account.
	 * @param password 	the account password.
	 * @param timeout 	the timeout for the reading operation.
	 */
	public IDigiDeviceDiscoverer(String host, String user, String password, int timeout) {
		this.user = user;
		this.password = password;
		this.host = host;
		this.timeout = timeout;
	}
	
	/**
	 * Creates a <code>IDigiDeviceDiscoverer</code> object from the given response.
	 * 
	 * @param response the response from an iDigi server.
	 */
	public IDigiDeviceDiscoverer(String response) {
		// Host and credentials stay null here, which getDevices never touches while the response
		// is set.
		this.response = response;
	}

	/**
	 * Sets the response to be parsed by <code>getDevices</code>.
	 * 
	 * @param response the response from an iDigi server.
	 */
	public void setResponse(String response) {
		// Setting null sends the next getDevices call to the server, which needs the host and
		// credentials from the four-argument constructor.
		this.response = response;
	}
	
	/**
	 * Performs the discovery of the devices. If a response was given, it is parsed
	 * instead of querying the server.
	 * 
	 * @return	the list of <code>IDigiDevice</code> objects connected to the iDigi account, or
	 * 			<code>null</code> if there was an error during the discovery process.
	 */
	public ArrayList <IDigiDevice> getDevices() {

		
		if (response != null)
		{
			// Parse and return
			try
			{
				// A reply with the wrong root element also comes back as null, with errorMessage
				// set by parseResponse.
				return parseResponse(response);
			} catch (JDOMException e1) {
				errorMessage = "Error retrieving iDigi devices: " + e1.getMessage();
				return null;
			} catch (IOException e1) {
				errorMessage = "Error retrieving iDigi devices: " + e1.getMessage();
				return null;
			}  
		}
		
		// Initialize error message.
		errorMessage = "";

		HttpURLConnection connection = null;
		BufferedReader read = null;
		try {
			// Create HTTPUrlConnection.
			URL url = new URL(HTTP_HEAD + host + REQUEST_PATH);
			connection = (HttpURLConnection)url.openConnection();
			connection.setReadTimeout (timeout*1000);
			connection.setDoOutput(false);
			connection.setDoInput(true);
			connection.setUseCaches(false);
			// Credentials must be applied before getInputStream, because that call sends the
			// request.
			setCredentials(connection, user, password);

			// Get answer from server.
			read = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			// This local builder hides the field of the same name. readLine drops line ends, so
			// lines are joined with nothing between them.
			StringBuilder response = new StringBuilder(); 
			String line;
			while ((line = read.readLine()) != null)
				response.append(line);

			// Check HTTP status before doing anything else.
			int responseCode = connection.getResponseCode();
			// This is reached only after the body was read. HttpURLConnection already throws
			// IOException from getInputStream for statuses of 400 and up, so this branch sees the
			// other non-200 codes.
			if (responseCode != HttpURLConnection.HTTP_OK) {
				errorMessage = "Error retrieving iDigi devices: HTTP Status " + responseCode + " - " + connection.getResponseMessage();
				
				read.close();
				return null;
			}

			// Parse and return
			return parseResponse(response.toString());
			
		} catch (MalformedURLException e) {
			errorMessage = "Error retrieving iDigi devices: " + e.getMessage();
			return null;
		} catch (IOException e) {
			// The text matches the ProtocolException that HttpURLConnection raises on a redirect
			// loop, which this code reports as rejected credentials.
			if (e.getMessage().contains("Server redirected too many")) 
				errorMessage = "Error retrieving iDigi devices: iDigi user or password not valid.";
			else 
				errorMessage = "Error retrieving iDigi devices: " + e.getMessage();
			return null;
		} catch (JDOMException e) {
			errorMessage = "Error retrieving iDigi devices: " + e.getMessage();
			return null;
		} finally {
			// Runs on every return path, including the early error returns.
			if (connection != null) connection.disconnect();
		}
	}

	/**
	 * Parses the given XML answer from the iDigi API and stores the devices processed.
	 * 
	 * @param response the XML answer from the iDigi API.
	 * @return the list of devices, or <code>null</code> if the answer is not valid.
	 */
	private ArrayList <IDigiDevice> parseResponse(String response) throws JDOMException, IOException {

		// Without this, devices from a previous call would remain in the returned list.
		devices.clear();
		
		// Create a JDOM SAXBuilder to parse the xml. Someone could use the DOM parser instead.
		SAXBuilder parser = new SAXBuilder();
		// Do not resolve external entities.
		parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
		// With both features off, entity references in a DOCTYPE do not make the parser fetch
		// outside files or URLs.
		parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		// Create a JDOM document using the XML file as input.
		Document doc = parser.build(new StringReader(response));

		// Get root element.
		Element root = doc.getRootElement();

		// Check result.
		if (root.getName().equals(FIELD_RESULT) == false) {
			errorMessage = "Error retrieving iDigi devices: Invalid answer";
			return null;
		}

		// Get number of devices.
		Element results = root.getChild(FIELD_TOTAL_ROWS);
		// The count element must exist and hold an integer; a value of 0 returns the just-cleared,
		// empty list.
		if (Integer.parseInt(results.getValue()) == 0)
			return devices;

		// Parse devices.
		List <Element> devicesFound = root.getChildren(FIELD_DEVICE_CORE);
		for (Iterator <Element> it = devicesFound.iterator(); it.hasNext();) {
			// Get the device element.
			Element deviceElement = it.next();
			// parseDevice adds to the shared list itself, so nothing is collected here.
			parseDevice(deviceElement);
		}
		
		return devices;
	}

	/**
	 * Parses the given XML branch for a single device and keeps it if it has
	 * a ConnectWare ID. 
	 * 
	 * @param deviceElement	the branch with information about a device.
	 */
	private void parseDevice(Element deviceElement) {

		// Security checks.
		if (deviceElement == null) return;
		
		// Create the iDigiDevice object with the information found in the XML.

		// ConnectWare ID.
		String connectWareID = deviceElement.getChildText(FIELD_DEV_CONNECTWARE_ID);
		// A missing, empty or blank ID such as "  " drops the element without an error.
		if (connectWareID == null || connectWareID.trim().length() == 0)
			return;
		
		// Create the device.
		IDigiDevice device = new IDigiDevice(connectWareID);
		
		// Check connection.
		int connected = Integer.parseInt(deviceElement.getChildText(FIELD_DP_CONNECTION_STATUS)); 
		// The status text must be an integer: "1" gives connected, while "0" or any other number
		// gives not connected.
		if (connected == 1)	device.setConnected(true);
		else				device.setConnected(false);
			
	
		device.setProduct(deviceElement.getChildText(FIELD_DP_DEVICE_TYPE));
		device.setGroup(deviceElement.getChildText(FIELD_GRP_ID));
		
		Element ipElement = deviceElement.getChild(FIELD_DP_LAST_KNOWN_IP);
		// The IP is left unset when the element is missing; an empty element sets an empty string.
		if (ipElement != null)
			device.setIP(ipElement.getValue());

		devices.add(device);
	}

	/**
	 * Apply the user credentials to the given HTTP connection.
	 * 
	 * @param connection	the HTTP connection to apply the user credentials.
	 * @param username		the user name to use with the HTTP connection.
	 * @param password		the user password to use with the HTTP connection.
	 */
	private void setCredentials(HttpURLConnection connection, String username, String password) {
		StringBuilder credentials;

		credentials = new StringBuilder();

		// User "u" with password "p" gives "u:p", and user "u" with a null password gives just
		// "u". An empty user gives no header at all, since the password is appended only after a
		// user.
		if (username != null && username.length() > 0) {
			credentials.append(username);
		}
		if (password != null && credentials.length() > 0) {
			credentials.append(":");
			credentials.append(password);
		}

		if (credentials.length() > 0) {
			// The header sends the credentials with the first request instead of waiting for a
			// challenge.
			connection.setRequestProperty("Authorization", "Basic " + Base64.encodeString(credentials.toString(), false));

			/* This authenticator answers the server's requests for credentials; it is set on this
			 * connection alone, so that it does not answer for the other requests of the program */
			connection.setAuthenticator(new HttpAuthenticator(username, password));
		}
	}


	/**
	 * Returns the error message that occurred during the discovery process.
	 * 
	 * @return the error message that occurred during the discovery process.
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Used to provide a way to authenticate
	 * 
	 */
	public static class HttpAuthenticator extends Authenticator {
		private String user;
		private String password;

		public HttpAuthenticator(String user, String password) {
			this.user = user;
			this.password = password;
		}

		@Override
		protected PasswordAuthentication getPasswordAuthentication () {
			// Called by the connection when the server asks for credentials; a fresh char array is
			// built on each call.
			return new PasswordAuthentication(this.user, password.toCharArray());
		}
	}

	
}
