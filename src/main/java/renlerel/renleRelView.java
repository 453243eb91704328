/*
 * Builds the Swing window for watching a tank file over REST and holds the settings that
 * TimerStatusRequest_thread reads. Connect copies the user, password and URL into plain fields and
 * sets active. Discover runs IDigiDeviceDiscoverer on a worker thread and fills the device list,
 * and picking a row sets deviceid. The public change and check methods may be called from any
 * thread, because each one queues its work on the event thread with invokeLater. As a result, the
 * labels, the valves map and the last level and temperature are changed only on that thread.
 */
package renlerel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Main window: the iDigi account, the REST URL of the tank file, the values read
 * from it, the alert limits, the discovered devices and a status bar with the
 * time left before the next refresh.
 * 
 */
public class renleRelView extends JFrame {

	// Read by TimerStatusRequest_thread.
	String user = "";
	String password = "";
	String url = "";
	String deviceid = "";
	/**
	 * Set true only by Connect and false only by showCloseWindow; volatile makes each change
	 * visible to other threads at once.
	 */
	volatile boolean active = false;
	/**
	 * Refresh interval in seconds, starting at 3; StartTest expects an entry of "-1" or "x" to be
	 * put back to "3".
	 */
	JTextField jTextField1 = new JTextField("3");

	JTextField hostField = new JTextField();
	JTextField userField = new JTextField();
	JPasswordField passwordField = new JPasswordField();
	JTextField urlField = new JTextField(30);
	JTextField levelLimit = new JTextField();
	JTextField temperatureLimit = new JTextField();
	JButton discoverButton = new JButton("Discover");
	JButton connectButton = new JButton("Connect");
	JLabel dateValue = new JLabel();
	JLabel timeValue = new JLabel();
	JLabel temperatureValue = new JLabel();
	JLabel levelValue = new JLabel();
	JLabel valvesValue = new JLabel();
	JLabel alertLabel = new JLabel(" ");
	JLabel statusLabel = new JLabel(" ");
	DefaultListModel<String> deviceModel = new DefaultListModel<String>();
	JList<String> deviceList = new JList<String>(deviceModel);

	/**
	 * Kept in the same order as deviceModel, so a list index picks the matching device; each
	 * successful discovery replaces the whole list.
	 */
	private ArrayList<IDigiDevice> devices = new ArrayList<IDigiDevice>();
	/**
	 * Keyed by valve id. Insertion order keeps every valve where it was first seen, and a repeated
	 * id only updates its status.
	 */
	private Map<String, String> valves = new LinkedHashMap<String, String>();
	/**
	 * The last level and temperature read are kept as text for checkAlert. They stay empty until
	 * the first read, and above treats empty as no alert.
	 */
	private String level = "";
	private String temperature = "";
	// Placeholders: the art of the busy frames is missing.
	Icon[] busyIcons = new Icon[14];
	private Icon idleIcon = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));

	public renleRelView() {
		super("renlerel");
		for (int i = 0; i < busyIcons.length; i++)
			busyIcons[i] = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));

		// Two columns and any number of rows: each addRow fills a label cell and a field cell, so
		// the two buttons added directly share one row.
		JPanel fields = new JPanel(new GridLayout(0, 2, 4, 4));
		addRow(fields, "iDigi host", hostField);
		addRow(fields, "User", userField);
		addRow(fields, "Password", passwordField);
		addRow(fields, "REST URL", urlField);
		addRow(fields, "Refresh every (seconds)", jTextField1);
		addRow(fields, "Level limit", levelLimit);
		addRow(fields, "Temperature limit", temperatureLimit);
		fields.add(discoverButton);
		fields.add(connectButton);
		addRow(fields, "Date", dateValue);
		addRow(fields, "Time", timeValue);
		addRow(fields, "Temperature", temperatureValue);
		addRow(fields, "Level", levelValue);
		addRow(fields, "Valves", valvesValue);

		alertLabel.setForeground(Color.RED);
		JPanel center = new JPanel(new BorderLayout());
		center.add(new JScrollPane(deviceList), BorderLayout.CENTER);
		center.add(alertLabel, BorderLayout.SOUTH);
		add(fields, BorderLayout.NORTH);
		add(center, BorderLayout.CENTER);
		add(statusLabel, BorderLayout.SOUTH);

		// The fields are copied only on a click, so later edits take effect at the next Connect.
		// active is written last: a thread that reads it as true then also sees the three new
		// values.
		connectButton.addActionListener(e -> {
			user = userField.getText();
			password = new String(passwordField.getPassword());
			url = urlField.getText();
			active = true;
		});
		discoverButton.addActionListener(e -> discoverDevices());
		deviceList.addListSelectionListener(e -> {
			int index = deviceList.getSelectedIndex();
			// The index is negative when nothing is selected, as after deviceModel.clear, and
			// deviceid then keeps its last value.
			if (index >= 0) deviceid = devices.get(index).getConnectWareID();
		});
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		pack();
	}

	private static void addRow(JPanel panel, String label, JComponent field) {
		panel.add(new JLabel(label));
		panel.add(field);
	}

	/**
	 * Lists the devices of the iDigi account, asked in a thread of its own.
	 */
	private void discoverDevices() {
		// The field texts are read here on the event thread; only the request itself runs on the
		// new thread.
		final IDigiDeviceDiscoverer discoverer = new IDigiDeviceDiscoverer(hostField.getText(),
				userField.getText(), new String(passwordField.getPassword()), 10);
		new Thread(() -> {
			final ArrayList<IDigiDevice> found = discoverer.getDevices();
			SwingUtilities.invokeLater(() -> {
				// A null result from getDevices marks a failure, and the current list and devices
				// are then left as they were.
				if (found == null) {
					JOptionPane.showMessageDialog(this, discoverer.getErrorMessage());
					return;
				}
				// devices and deviceModel are replaced together on the event thread, so the
				// selection listener's index always matches the device list.
				devices = found;
				deviceModel.clear();
				for (IDigiDevice device : found)
					deviceModel.addElement(device.getConnectWareID() + "   "
							+ (device.isConnected() ? "connected" : "not connected") + "   "
							+ device.getProduct() + "   " + device.getIP());
			});
		}).start();
	}

	/**
	 * Shows the values read from the tank file.
	 */
	public void changeValues(final String date, final String time, final String temperature, final String scale, final String level) {
		// temperature and level are also stored here, so a checkAlert call made after this one
		// compares the new values: both tasks run in queue order.
		SwingUtilities.invokeLater(() -> {
			this.temperature = temperature;
			this.level = level;
			dateValue.setText(date);
			timeValue.setText(time);
			// For example, "21.5" with scale "C" shows as "21.5 C".
			temperatureValue.setText(temperature + " " + scale);
			levelValue.setText(level);
		});
	}

	/**
	 * Shows the status of a valve beside the last status of every other valve seen.
	 */
	public void changeStatusValve(final String id, final String status) {
		SwingUtilities.invokeLater(() -> {
			// After valve 1 reports open and valve 2 reports closed, the label reads "Valve 1:
			// open   Valve 2: closed   ", trailing spaces included.
			valves.put(id, status);
			StringBuilder text = new StringBuilder();
			for (Map.Entry<String, String> valve : valves.entrySet())
				text.append("Valve ").append(valve.getKey()).append(": ").append(valve.getValue()).append("   ");
			valvesValue.setText(text.toString());
		});
	}

	/**
	 * Stops the monitoring and shows the message in a dialog.
	 */
	public void showCloseWindow(final String message) {
		// active is cleared on the calling thread rather than queued, so any thread checking it
		// sees false at once, even while the dialog waits for the event thread.
		active = false;
		SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this, message));
	}

	/**
	 * Shows the busy frame <code>index</code> (0 to 13) and the seconds left before
	 * the next refresh, or the idle state when <code>index</code> is -1.
	 */
	public void changeStatusBusyIcon(final int index, final int seconds) {
		SwingUtilities.invokeLater(() -> {
			// index must be -1 or 0 to 13. Any negative value shows the idle state, and 14 or more
			// throws ArrayIndexOutOfBoundsException on the event thread; seconds is ignored when
			// idle.
			statusLabel.setIcon(index < 0 ? idleIcon : busyIcons[index]);
			statusLabel.setText(index < 0 ? "Refreshing" : "Next refresh in " + seconds + " s");
		});
	}

	/**
	 * Shows an alert while the last level or temperature read is above its limit.
	 */
	public void checkAlert() {
		SwingUtilities.invokeLater(() -> {
			// With level 72, a level limit of 50 and the temperature under its limit, the label
			// reads "Level 72 above 50.  ". When both values are above their limits, the two parts
			// are joined.
			String alert = "";
			if (above(level, levelLimit)) alert = "Level " + level + " above " + levelLimit.getText() + ".  ";
			if (above(temperature, temperatureLimit)) alert += "Temperature " + temperature + " above " + temperatureLimit.getText() + ".";
			// A single space instead of empty text keeps the label's height, so the layout does
			// not jump.
			alertLabel.setText(alert.isEmpty() ? " " : alert);
		});
	}

	/**
	 * Returns false whenever either side is not a number, including an empty value before the
	 * first read or an empty limit. For example, "72" against "50" gives true, and "72" against
	 * "abc" gives false.
	 */
	private static boolean above(String value, JTextField limit) {
		try {
			return Double.parseDouble(value) > Double.parseDouble(limit.getText());
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
