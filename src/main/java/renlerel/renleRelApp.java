/*
 * Builds the window on the Swing event thread, starts its refresh timer with empty settings, then
 * shows the window.
 */
package renlerel;

import javax.swing.SwingUtilities;

/**
 * Starts the program: the main window and the thread that refreshes it.
 * 
 */
public class renleRelApp {

	public static void main(String[] args) {
		SwingUtilities.invokeLater(() -> {
			renleRelView view = new renleRelView();
			new TimerStatusRequest_thread(view, new SendRequest_thread(), "", "", "", "").start();
			view.setVisible(true);
		});
	}
}
