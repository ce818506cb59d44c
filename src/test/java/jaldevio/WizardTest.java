package jaldevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.ClustalWServer;
import testdata.Bisulfite;

/**
 * The wizard's steps as Next runs them, under a display.
 */
public class WizardTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String server;
	private Frontend_Frame frame;

	@BeforeClass
	public static void startServer() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		ClustalWServer.main(new String[] {String.valueOf(port)});
		server = "http://localhost:" + port + "/";
	}

	@After
	public void close() {
		// Disposes the frame that each test built, so no window outlives its test.
		frame.dispose();
	}

	private Frontend_Frame frame(String alignment) throws Exception {
		frame = new Frontend_Frame();
		frame.readFileField.setText(Bisulfite.write(tmp.newFile("reads.fa"), ">r1\n" + Bisulfite.read("111") + "\n>r2\n"
				+ Bisulfite.read("101") + "\n>stranger\nTTTTTTTTTTTTAAAAAAAAAAAAAAAAAAAATTTTTTTTT\n>r3\n" + Bisulfite.read("000") + "\n").getPath());
		frame.masterFileField.setText(Bisulfite.write(tmp.newFile("master.fa"), ">master\n" + Bisulfite.REFERENCE + "\n").getPath());
		frame.runAlignment.setSelectedItem(alignment);
		return frame;
	}

	private void next() throws Exception {
		SwingUtilities.invokeAndWait(() -> frame.jButton_Next.doClick());
		frame.stepThread.join();
		// An empty task queued behind any updates the step thread posted, so those updates have
		// run before the test reads the view.
		SwingUtilities.invokeAndWait(() -> {});
	}

	private void stepsOneToSix() throws Exception {
		next();
		assertEquals(1, frame.CurrentState);
		assertTrue(frame.alignmentView.getText().contains("master "));
		assertEquals("the stranger highlighted", 1, frame.alignmentView.getHighlighter().getHighlights().length);
		for (int step = 2; step <= 6; step++)
			next();
		assertEquals(6, frame.CurrentState);
		assertFalse(frame.alignmentView.getText().contains("stranger"));

		// The aligned reads are expected next to reads.fa, under a name built from it, without the
		// stranger and with r2 unchanged.
		String aligned = new String(Files.readAllBytes(new File(tmp.getRoot(), "reads_aligned.fasta").toPath()));
		assertTrue(aligned.contains(">r2\n" + Bisulfite.read("101") + "\n"));
		assertFalse(aligned.contains("stranger"));
		String html = new String(Files.readAllBytes(frame.CW_ResultsHTML.toPath()));
		assertTrue(html.contains("<li>Round 1: stranger</li>") && html.contains("<li>Round 2: none</li>"));
	}

	@Test
	public void stepsWithTheClustalWServer() throws Exception {
		System.setProperty("alignment.server.url", server);
		frame("ClustalW");
		stepsOneToSix();

		// step 7 shows the results page, or prints its URL
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured, true));
		try {
			next();
		} finally {
			System.setOut(out);
		}
		// The printed URL must be that of the same results file checked above, and the state does
		// not advance past 6.
		assertTrue(captured.toString().contains(frame.CW_ResultsHTML.toURI().toURL().toString()));
		assertEquals(6, frame.CurrentState);
	}

	@Test
	public void stepsWithLocalNW() throws Exception {
		// Port 1 serves as an address that nothing answers on, so the local aligner has to finish
		// all six steps without any server.
		System.setProperty("alignment.server.url", "http://localhost:1/");
		frame("local-NW");
		stepsOneToSix();
	}

	@Test
	public void unreachableServerEndsTheStep() throws Exception {
		System.setProperty("alignment.server.url", "http://localhost:1/");
		frame("ClustalW");
		SwingUtilities.invokeAndWait(() -> frame.jButton_Next.doClick());
		// rpcCall's dialog is modal: close it
		JDialog dialog = null;
		// Polls up to 300 times at 100 ms for a showing dialog, which the step thread opens once
		// the call fails.
		for (int i = 0; i < 300 && dialog == null; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing())
					dialog = (JDialog) w;
		}
		assertEquals("ClustalW Server Connection Error", dialog.getTitle());
		JDialog shown = dialog;
		// a dispose that comes before the dialog's modal loop has started does not end it: repeat it
		while (frame.stepThread.isAlive()) {
			SwingUtilities.invokeAndWait(() -> shown.dispose());
			frame.stepThread.join(1000);
		}
		// The failed step leaves the wizard at state 0.
		assertEquals(0, frame.CurrentState);
	}
}
