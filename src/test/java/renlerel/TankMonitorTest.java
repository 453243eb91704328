/*
 * Drives the window and a TimerStatusRequest_thread against a plain-HTTP TestServer holding a tank
 * XML file. Each test types the credentials and URL and clicks Connect on the event thread. It
 * then calls refreshStatus directly rather than starting the timer, and flushes the event queue so
 * the labels are checked only after the queued updates have run. The tests cover the values and
 * valves shown, edits picked up on the next read, the dialogs that stop the monitoring, and the
 * alert limits.
 */
package renlerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.IOException;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The window shows the tank file that the timer thread reads, and its alerts. */
public class TankMonitorTest {

	/**
	 * Level 72, temperature 21.5 C, valve 1 open and valve 2 closed are the values the assertions
	 * expect.
	 */
	static final String TANK = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tank>\n\t<date>2026-12-16</date>\n"
			+ "\t<time>10:15:00</time>\n\t<level>72</level>\n\t<temperature scale=\"C\">21.5</temperature>\n"
			+ "\t<valve id=\"1\">open</valve>\n\t<valve id=\"2\">closed</valve>\n</tank>\n";
	static final String PATH = "/ws/FileData/tank.xml";

	TestServer server;
	renleRelView view;
	TimerStatusRequest_thread timer;

	@Before
	public void setUp() throws Exception {
		server = new TestServer(null);
		server.files.put(PATH, TANK);
		SwingUtilities.invokeAndWait(() -> view = new renleRelView());
		// The timer is built but never started, so no countdown runs alongside the tests' own
		// refreshStatus calls.
		timer = new TimerStatusRequest_thread(view, new SendRequest_thread(), "", "", "", "");
	}

	@After
	public void tearDown() {
		server.stop();
		view.dispose();
	}

	void connectAndRefresh(String password, String path) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			view.userField.setText(TestServer.USER);
			view.passwordField.setText(password);
			view.urlField.setText(server.url(path));
			view.connectButton.doClick();
		});
		refresh();
	}

	/** Reads the file as the timer thread does and waits for the window to show it. */
	void refresh() throws Exception {
		timer.refreshStatus();
		// An empty task posted with invokeAndWait returns only after every earlier invokeLater
		// task, such as the label updates, has run.
		SwingUtilities.invokeAndWait(() -> {});
	}

	/** Closes the message dialog that the window shows and returns its message. */
	static String closeDialog() throws Exception {
		String[] message = new String[1];
		// The dialog is searched for on the event thread. Its modal loop keeps processing queued
		// tasks, so this task runs while the dialog is open.
		SwingUtilities.invokeAndWait(() -> {
			for (Window window : Window.getWindows())
				if (window instanceof JDialog && window.isShowing()) {
					// showMessageDialog places the JOptionPane as the first component of the
					// dialog's content pane.
					message[0] = (String) ((JOptionPane) ((JDialog) window).getContentPane().getComponent(0)).getMessage();
					window.dispose();
				}
		});
		return message[0];
	}

	@Test
	public void showsTheTankFileAndItsEdits() throws Exception {
		connectAndRefresh(TestServer.PASSWORD, PATH);
		assertEquals("2026-12-16", view.dateValue.getText());
		assertEquals("10:15:00", view.timeValue.getText());
		assertEquals("21.5 C", view.temperatureValue.getText());
		assertEquals("72", view.levelValue.getText());
		assertEquals("Valve 1: open   Valve 2: closed   ", view.valvesValue.getText());

		// Each replacement touches one spot in TANK: "72" appears only in the level and "closed"
		// only in valve 2.
		server.files.put(PATH, TANK.replace("72", "40").replace("closed", "open"));
		refresh();
		assertEquals("40", view.levelValue.getText());
		assertEquals("Valve 1: open   Valve 2: open   ", view.valvesValue.getText());
		assertTrue(view.active);
	}

	@Test
	public void aFileThatCannotBeGotOrHasNoTankStopsTheMonitoring() throws Exception {
		// A wrong password makes the server answer 401, which is expected to produce the "getting
		// the file" message.
		connectAndRefresh("wrong", PATH);
		assertEquals("A problem occurred getting the file from iDigi, make sure the file is correctly stored.", closeDialog());
		assertFalse(view.active);

		// A well-formed file without a tank element is expected to produce the "processing"
		// message instead.
		server.files.put("/ws/FileData/other.xml", "<other/>");
		connectAndRefresh(TestServer.PASSWORD, "/ws/FileData/other.xml");
		assertEquals("There was a problem processing the file, verify that the file has a valid structure.", closeDialog());
		assertFalse(view.active);

		// a file cut off on the way is a file that could not be got
		server.server.createContext("/cut", exchange -> {
			// A length of 0 starts a chunked body. Half the tank file is written, and then the
			// throw closes the exchange before the last chunk, so the client sees the body break
			// off.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(TANK.substring(0, TANK.indexOf("\t<level>")).getBytes());
			exchange.getResponseBody().flush();
			throw new IOException("connection lost");
		});
		connectAndRefresh(TestServer.PASSWORD, "/cut");
		assertEquals("A problem occurred getting the file from iDigi, make sure the file is correctly stored.", closeDialog());
	}

	/**
	 * Sets both limits, runs checkAlert and flushes the queue. trim drops the trailing spaces and
	 * the single-space placeholder, so "Level 72 above 50.  " becomes "Level 72 above 50.".
	 */
	String alertWith(String levelLimit, String temperatureLimit) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			view.levelLimit.setText(levelLimit);
			view.temperatureLimit.setText(temperatureLimit);
		});
		view.checkAlert();
		SwingUtilities.invokeAndWait(() -> {});
		return view.alertLabel.getText().trim();
	}

	@Test
	public void alertsWhileAValueReadIsAboveItsLimit() throws Exception {
		connectAndRefresh(TestServer.PASSWORD, PATH);
		assertEquals("Level 72 above 50.", alertWith("50", "30"));
		assertEquals("Temperature 21.5 above 20.", alertWith("80", "20"));
		// Neither 72 > 80 nor 21.5 > 30 holds, so there is no alert.
		assertEquals("", alertWith("80", "30"));
		// An empty limit and a non-numeric limit both count as never exceeded.
		assertEquals("", alertWith("", "abc"));
	}
}
