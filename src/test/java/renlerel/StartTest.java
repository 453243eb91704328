/*
 * Runs the real entry point and finds its window among the open frames. It then watches the status
 * bar count down and the interval field reset itself. A second test starts a sender and a timer
 * and expects stop to end both threads within five seconds.
 */
package renlerel;

import static org.junit.Assert.assertFalse;
import static renlerel.TestServer.waitFor;

import java.awt.Frame;

import javax.swing.SwingUtilities;

import org.junit.Test;

/** The start opens the window, whose status bar counts down to the next refresh. */
public class StartTest {

	renleRelView view;

	@Test
	public void startsTheWindowAndItsTimerAndSetsABadIntervalBackToThree() throws Exception {
		renleRelApp.main(new String[0]);
		// main returns before the window exists, because it only queues work on the event thread,
		// so the test polls for the frame.
		waitFor(() -> {
			for (Frame frame : Frame.getFrames())
				if (frame instanceof renleRelView && frame.isShowing()) view = (renleRelView) frame;
			return view != null;
		});
		// Seeing "3 s" and then "1 s" shows that the countdown starts from the default interval
		// and steps down.
		waitFor(() -> view.statusLabel.getText().equals("Next refresh in 3 s"));
		waitFor(() -> view.statusLabel.getText().equals("Next refresh in 1 s"));

		for (String interval : new String[] { "-1", "x" }) {
			SwingUtilities.invokeAndWait(() -> view.jTextField1.setText(interval));
			waitFor(() -> view.jTextField1.getText().equals("3"));
		}
	}

	@Test
	public void stopEndsTheThreads() throws Exception {
		SendRequest_thread sender = new SendRequest_thread();
		TimerStatusRequest_thread timer = new TimerStatusRequest_thread(new renleRelView(), sender, "", "", "", "");
		timer.form.jTextField1.setText("1");
		sender.start();
		timer.start();
		// The threads are captured before stop is called, so the joins wait on the threads that
		// were actually started.
		Thread[] threads = { sender.th, timer.th };
		sender.stop();
		timer.stop();
		for (Thread thread : threads) {
			thread.join(5000);
			assertFalse(thread.isAlive());
		}
	}
}
