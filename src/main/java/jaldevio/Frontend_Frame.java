package jaldevio;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;

import normetra.BisulfiteAlignment;

import org.biojavax.bio.seq.RichSequence;
import org.biojavax.bio.seq.RichSequenceIterator;

import pipeline.NWAligner;
import raldaVel.AlignmentJob;

/**
 * The alignment wizard. Next runs the next step (calcState) on its own thread: step 1 imports the
 * read file and the optional master sequence and aligns them, steps 2 to 5 align again without the
 * bad fits found so far, step 6 also exports the aligned sequences and the results page, and step 7
 * opens that page in the web browser. Restart goes back to the first step.
 */
public class Frontend_Frame extends JFrame {

	static final String CLUSTALW = "ClustalW";
	static final String LOCAL_NW = "local-NW";
	/** The method of the ClustalW alignment server. */
	static final String METHOD = "ClustalW.align";
	/** A read that scores under this against the first sequence is a bad fit. */
	static final int BAD_FIT_SCORE = 60;

	String JaldeVioVersion = "1.0";
	int CurrentState = 0;
	int hasMasterSequence = 0;
	File CW_ResultsHTML;
	Icon[] ProgressBar = new Icon[7];
	JLabel jLabel_ProgressBar = new JLabel();
	JButton jButton_Next = new JButton("Next");
	JButton jButton_Restart = new JButton("Restart");
	JPanel jPanel6 = new JPanel(new GridLayout(0, 2));
	JTextField readFileField = new JTextField(30);
	JTextField masterFileField = new JTextField(30);
	JTextField matrixFileField = new JTextField(30);
	JComboBox<String> runAlignment = new JComboBox<String>(new String[] {CLUSTALW, LOCAL_NW});
	JTextArea alignmentView = new JTextArea(20, 80);
	/** The thread of the step that Next started last. */
	Thread stepThread;

	private File readFile;
	/** The imported sequences, the master sequence first. */
	private ArrayList<String> names = new ArrayList<String>();
	private ArrayList<String> sequences = new ArrayList<String>();
	/** The names of the current round, in the order sent to the aligner. */
	private ArrayList<String> roundNames = new ArrayList<String>();
	private LinkedHashMap<String, StringBuilder> rows = new LinkedHashMap<String, StringBuilder>();
	private TreeMap<Integer, List<String>> badFits = new TreeMap<Integer, List<String>>();
	private boolean highlighting;

	public Frontend_Frame() {
		super("Alignment Wizard");
		for (int i = 0; i < ProgressBar.length; i++)
			ProgressBar[i] = new ImageIcon(new BufferedImage(300, 20, BufferedImage.TYPE_INT_ARGB));
		jLabel_ProgressBar.setIcon(ProgressBar[0]);
		alignmentView.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		alignmentView.setEditable(false);
		buildControls();

		jButton_Next.addActionListener(e -> {
			stepThread = new Thread(new calcState(++CurrentState, false, this));
			stepThread.start();
		});
		jButton_Restart.addActionListener(e -> {
			CurrentState = 0;
			badFits.clear();
			jButton_Next.setEnabled(true);
			jLabel_ProgressBar.setIcon(ProgressBar[0]);
			alignmentView.setText("");
			buildControls();
		});
		JPanel buttons = new JPanel();
		buttons.add(jButton_Restart);
		buttons.add(jButton_Next);
		JPanel south = new JPanel(new BorderLayout());
		south.add(jPanel6, BorderLayout.CENTER);
		south.add(buttons, BorderLayout.SOUTH);
		add(jLabel_ProgressBar, BorderLayout.NORTH);
		add(new JScrollPane(alignmentView), BorderLayout.CENTER);
		add(south, BorderLayout.SOUTH);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
	}

	private void buildControls() {
		jPanel6.removeAll();
		addFileControl("Read file (FASTA)", readFileField);
		addFileControl("Master sequence (optional)", masterFileField);
		jPanel6.add(new JLabel("Run Alignment"));
		jPanel6.add(runAlignment);
		addFileControl("Cost matrix for local-NW (optional)", matrixFileField);
		jPanel6.revalidate();
		jPanel6.repaint();
	}

	private void addFileControl(String label, JTextField field) {
		JButton browse = new JButton("Browse");
		browse.addActionListener(e -> {
			JFileChooser chooser = new JFileChooser();
			if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
				field.setText(chooser.getSelectedFile().getAbsolutePath());
		});
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(field, BorderLayout.CENTER);
		panel.add(browse, BorderLayout.EAST);
		jPanel6.add(new JLabel(label));
		jPanel6.add(panel);
	}

	/**
	 * Reads the master sequence (its first record), if one is given, and the reads.
	 */
	boolean importSequenceFiles() {
		names.clear();
		sequences.clear();
		badFits.clear();
		try {
			hasMasterSequence = 0;
			if (!masterFileField.getText().trim().isEmpty()) {
				readFasta(new File(masterFileField.getText().trim()), 1);
				hasMasterSequence = 1;
			}
			readFile = new File(readFileField.getText().trim()).getAbsoluteFile();
			readFasta(readFile, Integer.MAX_VALUE);
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, "Could not read the sequence files: " + e.getMessage(),
					"Import Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		CW_ResultsHTML = new File(readFile.getParentFile(), baseName() + "_results.html");
		return true;
	}

	private void readFasta(File file, int max) throws Exception {
		BufferedReader in = new BufferedReader(new FileReader(file));
		RichSequenceIterator it = RichSequence.IOTools.readFastaDNA(in, null);
		for (int i = 0; i < max && it.hasNext(); i++) {
			RichSequence seq = it.nextRichSequence();
			names.add(seq.getName());
			sequences.add(seq.seqString());
		}
		in.close();
	}

	private String baseName() {
		String name = readFile.getName();
		return name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
	}

	/**
	 * One alignment round of the first sequence and the reads that are not bad fits, with the
	 * ClustalW server or local-NW, then processPileup. With recalculate, all imported reads are in.
	 * 
	 * @return true when the round succeeded
	 */
	boolean generatePileup(int run, boolean recalculate) {
		if (recalculate)
			badFits.clear();
		roundNames.clear();
		ArrayList<String> roundSequences = new ArrayList<String>();
		for (int i = 0; i < names.size(); i++) {
			if (!isBadFit(names.get(i))) {
				roundNames.add(names.get(i));
				roundSequences.add(sequences.get(i));
			}
		}
		sync aligned = new sync();
		String output;
		String pairwise;
		try {
			if (LOCAL_NW.equals(runAlignment.getSelectedItem())) {
				List<String> readNames = roundNames.subList(1, roundNames.size());
				AlignmentJob job = new AlignmentJob(roundSequences.get(0),
						roundSequences.subList(1, roundSequences.size()).toArray(new String[0]),
						readNames.toArray(new String[0]), NWAligner.GAP_PENALTY, NWAligner.BONUS, true,
						matrixFileField.getText().trim());
				NWAligner aligner = new NWAligner(job, null);
				aligner.run();
				if (!aligner.isSuccessful())
					return false;
				// the two forms of the server: a ClustalW alignment and the pairwise scores
				StringBuilder alignment = new StringBuilder("CLUSTAL local-NW multiple sequence alignment\n\n");
				StringBuilder scores = new StringBuilder();
				alignment.append(String.format("%-30s %s\n", roundNames.get(0), roundSequences.get(0).toUpperCase()));
				for (int k = 0; k < readNames.size(); k++) {
					BisulfiteAlignment a = aligner.getAlignments().get(k);
					String ref = a.symbolListForLabel("reference").seqString();
					String read = a.symbolListForLabel(readNames.get(k)).seqString();
					// the read in the columns of the first sequence
					StringBuilder projected = new StringBuilder();
					for (int c = 0; c < ref.length(); c++)
						if (ref.charAt(c) != '-')
							projected.append(read.charAt(c));
					alignment.append(String.format("%-30s %s\n", readNames.get(k), projected.toString().toUpperCase()));
					scores.append(String.format("Sequences (1:%d) Aligned. Score:  %d\n", k + 2,
							Math.round(a.getSequenceIdentity() * 100)));
				}
				output = alignment.toString();
				pairwise = scores.toString();
				aligned.doneSuccess();
			} else {
				StringBuilder fasta = new StringBuilder();
				for (int i = 0; i < roundNames.size(); i++)
					fasta.append(">" + roundNames.get(i) + "\n" + roundSequences.get(i) + "\n");
				rpcCall call = new rpcCall(METHOD, fasta.toString(), aligned, this);
				runPart(call);
				output = call.getOutput();
				pairwise = call.getAlignment();
			}
			if (!aligned.isDone())
				return false;
			sync processed = new sync();
			runPart(new processPileup(output, pairwise, run, processed, this));
			return processed.isDone();
		} catch (InterruptedException e) {
			return false;
		} catch (IllegalArgumentException e) {
			// a cost matrix file that cannot be read or parsed
			JOptionPane.showMessageDialog(this, e.getMessage(), "Cost Matrix Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}

	private void runPart(Runnable part) throws InterruptedException {
		Thread t = new Thread(part);
		t.start();
		t.join();
	}

	private boolean isBadFit(String name) {
		for (List<String> bad : badFits.values())
			if (bad.contains(name))
				return true;
		return false;
	}

	/**
	 * Reads the rows of a ClustalW alignment and shows them.
	 */
	boolean extractAlignment(String output) {
		LinkedHashMap<String, StringBuilder> parsed = new LinkedHashMap<String, StringBuilder>();
		for (String line : output.split("\n")) {
			// the header, blank lines and the conservation lines are no rows
			if (line.startsWith("CLUSTAL") || line.trim().isEmpty() || Character.isWhitespace(line.charAt(0)))
				continue;
			String[] fields = line.trim().split("\\s+");
			if (fields.length > 1)
				parsed.computeIfAbsent(fields[0], k -> new StringBuilder()).append(fields[1]);
		}
		if (parsed.isEmpty())
			return false;
		rows = parsed;
		String text = formatRows();
		SwingUtilities.invokeLater(() -> {
			alignmentView.setText(text);
			alignmentView.getHighlighter().removeAllHighlights();
		});
		return true;
	}

	private String formatRows() {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, StringBuilder> row : rows.entrySet())
			text.append(String.format("%-30s %s\n", row.getKey(), row.getValue()));
		return text.toString();
	}

	/**
	 * Marks the reads that score under BAD_FIT_SCORE against the first sequence as this round's bad
	 * fits, and highlights their rows while highlighting is on.
	 */
	void findBadFits(String pairwise, int run) {
		ArrayList<String> bad = new ArrayList<String>();
		Matcher m = Pattern.compile("Sequences \\((\\d+):(\\d+)\\) Aligned\\. Score:\\s*(\\d+)").matcher(pairwise);
		while (m.find()) {
			if (Integer.parseInt(m.group(1)) != 1 || Integer.parseInt(m.group(3)) >= BAD_FIT_SCORE)
				continue;
			String name = roundNames.get(Integer.parseInt(m.group(2)) - 1);
			bad.add(name);
			int line = new ArrayList<String>(rows.keySet()).indexOf(name);
			if (highlighting && line >= 0) {
				SwingUtilities.invokeLater(() -> {
					try {
						alignmentView.getHighlighter().addHighlight(alignmentView.getLineStartOffset(line),
								alignmentView.getLineEndOffset(line), new DefaultHighlighter.DefaultHighlightPainter(Color.YELLOW));
					} catch (BadLocationException e) {
						e.printStackTrace();
					}
				});
			}
		}
		badFits.put(run, bad);
	}

	void highlight2(boolean on) {
		highlighting = on;
	}

	/**
	 * Writes the aligned sequences (FASTA) and the results page beside the read file.
	 */
	boolean exportSequences2() {
		try {
			PrintWriter fasta = new PrintWriter(new File(readFile.getParentFile(), baseName() + "_aligned.fasta"));
			for (Map.Entry<String, StringBuilder> row : rows.entrySet())
				fasta.print(">" + row.getKey() + "\n" + row.getValue() + "\n");
			fasta.close();
			PrintWriter html = new PrintWriter(CW_ResultsHTML);
			html.print("<html><head><title>Alignment of " + escape(readFile.getName()) + "</title></head><body>\n");
			html.print("<h1>Alignment of " + escape(readFile.getName()) + "</h1>\n<pre>\n" + escape(formatRows()) + "</pre>\n");
			html.print("<h2>Bad fits</h2>\n<ul>\n");
			for (Map.Entry<Integer, List<String>> round : badFits.entrySet())
				html.print("<li>Round " + round.getKey() + ": "
						+ (round.getValue().isEmpty() ? "none" : escape(String.join(", ", round.getValue()))) + "</li>\n");
			html.print("</ul>\n</body></html>\n");
			html.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Opens the wizard; the optional arguments are the read file and the master sequence file.
	 */
	public static void main(String[] args) {
		SwingUtilities.invokeLater(() -> {
			Frontend_Frame frame = new Frontend_Frame();
			if (args.length > 0)
				frame.readFileField.setText(args[0]);
			if (args.length > 1)
				frame.masterFileField.setText(args[1]);
			frame.setVisible(true);
		});
	}
}
