/*
 * Holds what is known of one device in an iDigi account: the ConnectWare ID, fixed by the
 * constructor, and the connection state, product, group and IP, which setters fill in afterwards.
 */
package renlerel;

/**
 * A Digi device registered in an iDigi account.
 * 
 */
public class IDigiDevice {

	private String connectWareID;
	/**
	 * False until setConnected is called; the window prints it as "connected" or "not connected".
	 */
	private boolean connected;
	private String product;
	private String group;
	private String ip;

	/**
	 * Creates a device with the given ConnectWare ID.
	 * 
	 * @param connectWareID	the ConnectWare ID of the device.
	 */
	public IDigiDevice(String connectWareID) {
		this.connectWareID = connectWareID;
	}

	public String getConnectWareID() {
		return connectWareID;
	}

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	public String getProduct() {
		return product;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getIP() {
		return ip;
	}

	public void setIP(String ip) {
		this.ip = ip;
	}
}
