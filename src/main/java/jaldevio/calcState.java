/*
 * Advances the step-by-step analysis frame by one state, calling the frame's import, pileup and
 * export methods for that state and then setting the progress bar icon that matches it.
 * CurrentState on the frame is shared with this runnable: each failing step and the browser step
 * lower it by one, so the frame goes back to the previous state. Step 1 also imports sequence
 * files unless it is a recalculation, and step 7 only opens the results page.
 */
package jaldevio;

import edu.stanford.ejalbert.BrowserLauncher;

import java.net.URL;

import javax.swing.SwingUtilities;

/**
 * Runs one wizard step off the UI thread; its changes to the controls are handed to the UI thread.
 * On any failure it decrements caller.CurrentState and returns before the progress bar is updated.
 */
class calcState implements Runnable {
	protected int state;
	protected boolean recalculate;
	protected Frontend_Frame caller;

	public calcState(int state, boolean recalculate, Frontend_Frame caller) {
		this.state = state;
		this.recalculate = recalculate;
		this.caller = caller;
	}

	public void run() {

		System.out.println("States: " + state + '\t' + caller.CurrentState);

		switch (state) {
			case 1:

				// A recalculation reuses the files already imported.
				if (!recalculate) {
					if (!caller.importSequenceFiles()) {
						caller.CurrentState--;
						return;
					}
				}

				if (!caller.generatePileup(1, recalculate)) {
					caller.CurrentState--;
					return;
				}

				// Without a master sequence the user cannot move past this step.
				if (caller.hasMasterSequence == 0) {
					SwingUtilities.invokeLater(() -> caller.jButton_Next.setEnabled(false));
				}
				break;
			case 2:
				if (!caller.generatePileup(2, recalculate)) {
					caller.CurrentState--;
					return;
				}
				break;
			case 3:
				if (!caller.generatePileup(3, recalculate)) {
					caller.CurrentState--;
					return;
				}
				break;
			case 4:
				if (!caller.generatePileup(4, recalculate)) {
					caller.CurrentState--;
					return;
				}
				break;
			case 5:
				if (!caller.generatePileup(5, recalculate)) {
					caller.CurrentState--;
					return;
				}
				// remove all controls from screen, but do not change the
				// surrounding Frame
				SwingUtilities.invokeLater(() -> {
					caller.jPanel6.removeAll();
					caller.jPanel6.setSize(0, 0);
					caller.repaint();
				});
				break;
			case 6:

				if (!caller.generatePileup(6, recalculate)) {
					caller.CurrentState--;
					return;
				}

				if (!caller.exportSequences2()) {
					caller.CurrentState--;
					return;
				}
				break;
			case 7:
				// Opening the results does not count as a state, and the method returns before the
				// progress bar code, so the bar keeps its last icon.
				caller.CurrentState--;
				state = 6;
				String url_name = "";
				try {
					URL url = caller.CW_ResultsHTML.toURI().toURL();
					url_name = url.toString();
					System.out.println("Starting web browser for URL: "
							+ url_name);

					// The browser is started only when the results file exists; a missing file
					// gives no message.
					if (caller.CW_ResultsHTML.exists()) {
						BrowserLauncher launcher = new BrowserLauncher();
						launcher.openURLinBrowser(url.toString());
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					System.out
							.println("Could not start web browser. "
									+ "Please check whether your web browser is installed correctly. "
									+ "Alternatively, you can copy the URL manually to "
									+ "your favorite web browser: " + url_name);
				}

				return;
		}

		// set progress bar
		SwingUtilities.invokeLater(() -> caller.jLabel_ProgressBar.setIcon(caller.ProgressBar[state]));
	}

}
