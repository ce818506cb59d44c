/*
 * Runs Application.main end to end on a project table written into a temporary folder, then reads
 * the files it leaves under out/<sample>/amplicon/. Each test calls run at most once, because run
 * creates project.tsv with a fixed name. Tests that need other global settings call settings
 * first, which writes the settings file under the temporary home folder set up in setUp. Standard
 * error is captured during the run, and any windows the run opens are disposed after each test.
 */
package frontend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pipeline.GlobalSettings;
import testdata.Bisulfite;

/**
 * The analysis program as its users run it: Application.main on a project table.
 */
public class ApplicationTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File out;
	private String reference;

	@Before
	public void setUp() throws Exception {
		// Pointing user.home at a fresh folder means any settings written by a test go there and
		// are gone after it.
		System.setProperty("user.home", tmp.newFolder("home").getPath());
		// Only the path is set here; the output folder itself is left for the run to produce.
		out = new File(tmp.getRoot(), "out");
		// the R at 4 is a polymorphic site
		reference = Bisulfite.write(tmp.newFile("amplicon.fa"), ">amplicon\nGATRACGTCAGCGATCCATGCGTTACAGGTCA\n").getPath();
	}

	@After
	public void closeResults() {
		// Disposes every window left open by the run, including the ResultsFrame that the first
		// test inspects.
		for (Frame f : Frame.getFrames())
			f.dispose();
	}

	/**
	 * The file's name chooses its format: a ".fq" name gives FASTQ with one 'I' per base (Phred
	 * 40, which is the mean quality the first test expects), and any other name gives FASTA. Read
	 * names are the file name followed by the index, so the second read of s1.fa is "s1.fa1".
	 */
	private String reads(String name, String... patterns) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < patterns.length; i++) {
			String read = Bisulfite.read(patterns[i]);
			if (name.endsWith(".fq"))
				sb.append("@" + name + i + "\n" + read + "\n+\n" + read.replaceAll(".", "I") + "\n");
			else
				sb.append(">" + name + i + "\n" + read + "\n");
		}
		return Bisulfite.write(tmp.newFile(name), sb.toString()).getPath();
	}

	private String run(String rows) throws Exception {
		// The header row names the three columns; each row gives a sample, a reference and one or
		// more read files separated by tabs.
		File table = Bisulfite.write(tmp.newFile("project.tsv"), "Sample\tReference\tReads\n" + rows);
		PrintStream err = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setErr(new PrintStream(captured, true));
		try {
			Application.main(new String[] {table.getPath(), out.getPath()});
		} finally {
			// Standard error is restored even when main throws, so later tests print normally.
			System.setErr(err);
		}
		return captured.toString();
	}

	private List<String> lines(String sample, String file) throws Exception {
		// The folder is named amplicon, like both the reference file and its record.
		return Files.readAllLines(new File(out, sample + "/amplicon/" + file).toPath());
	}

	private void settings(String type, String context) throws Exception {
		File dir = new File(System.getProperty("user.home"), ".BiqHTSettings");
		dir.mkdirs();
		// The context string and analysis type are taken from the arguments, while the two type
		// names are always Bisulfite and oxBS.
		Bisulfite.write(new File(dir, "BiqHTGlobalSettings.xml"), "<globalSettings><analysisType>" + type
				+ "</analysisType><contextString>" + context + "</contextString><fileFormat>AUTO</fileFormat>"
				+ "<type1>Bisulfite</type1><type2>oxBS</type2><stroke>true</stroke></globalSettings>");
	}

	@Test
	public void readSetsInFastaAndFastqGiveTheirResults() throws Exception {
		run("s1\t" + reference + "\t" + reads("s1.fa", "111", "101", "100") + "\ns2\t" + reference + "\t" + reads("s2.fq", "000", "010") + "\n");

		// The four lines are a header at index 0 followed by the three reads in file order, so
		// index 2 is the second read.
		List<String> results = lines("s1", "results_Bisulfite.tsv");
		assertEquals(4, results.size());
		String[] row = results.get(2).split("\t");
		assertEquals("s1.fa1", row[0]);
		assertEquals("101", row[3]);
		// The pattern "101" has two methylated sites out of three, which gives 0.6667.
		assertEquals("0.6667", row[4]);
		assertEquals("010", lines("s2", "results_Bisulfite.tsv").get(2).split("\t")[3]);
		assertTrue(lines("s1", "summary_Bisulfite.dat").contains("Exported reads\t3"));
		// Across s1's patterns 111, 101 and 100, six of nine sites are methylated, which gives
		// 0.667.
		assertTrue(lines("s1", "summary_Bisulfite.dat").contains("Mean 5mC + 5hmC level\t0.667"));
		assertTrue(lines("s2", "summary_Bisulfite.dat").contains("Mean Quality of exported reads\t40.000"));
		assertEquals("ID\tr_4", lines("s1", "SNPs.tsv").get(0));
		assertEquals("s1.fa0\tt", lines("s1", "SNPs.tsv").get(1));
		for (String svg : new String[] {"patternmap_Bisulfite.svg", "barChart_Bisulfite.svg"})
			assertTrue(lines("s2", svg).get(1).startsWith("<svg"));
		assertTrue(lines("s1", "alignment_Bisulfite.mfa").contains(">s1.fa2 "));

		ResultsFrame view = null;
		for (Frame f : Frame.getFrames())
			if (f instanceof ResultsFrame)
				view = (ResultsFrame) f;
		assertEquals(2, view.summaryTable.getRowCount());
		// a column dragged to the front: its checkbox still hides the column it names
		view.summaryTable.moveColumn(1, 0);
		view.summaryTable.changeColumnVisibility(0);
		assertEquals(0, view.summaryTable.getColumnModel().getColumn(1).getWidth());
		// The per-site means of s1 are 3/3, 1/3 and 2/3.
		assertTrue(view.profileTable.getContentsAsStringBuffer().toString().contains("amplicon\ts1\t1.0\t0.3333333333333333\t0.6666666666666666"));

		// after the run, the project reads the results back
		BisulfiteAnalysisProject project = new BisulfiteAnalysisProject("again", new Application());
		project.setOutDir(out.getPath());
		project.projectStructureFromTable(new File(tmp.getRoot(), "project.tsv"));
		assertEquals(0, project.getNotAnalyzed().size());
		project.updateAllDatasets();
		BisulfiteReference amplicon = project.getReferences().get(0);
		// Sample index 1 is s2, whose reads 000 and 010 give the means 0, 0.5 and 0.
		assertArrayEquals(new Double[] {0.0, 0.5, 0.0}, project.getMeanMethProfiles().get(amplicon).get(project.getSamples().get(1)));
	}

	@Test
	public void twoReadSetsGiveTheComparison() throws Exception {
		settings("oxBS", "CG");
		run("s1\t" + reference + "\t" + reads("bs.fq", "111", "110") + "\t" + reads("ox.fq", "100", "100") + "\n");

		// The bs reads have 5 of 6 sites methylated and the ox reads 2 of 6, and the difference,
		// 3/6, is the 5hmC level.
		assertTrue(lines("s1", "summary_Comparison.dat").contains("Mean 5hmC level\t0.500"));
		List<String> summary = lines("s1", "results_Summary.tsv");
		// At site 2 the bs reads give 1.0 and the ox reads 0.0; at site 3 they give 0.5 and 0.0,
		// and the last column holds the difference.
		assertEquals("amplicon\ts1\t2\t1.0000\t0.0000\t1.0000", summary.get(2));
		assertEquals("amplicon\ts1\t3\t0.5000\t0.0000\t0.5000", summary.get(3));
		assertTrue(new File(out, "s1/amplicon/barChart_Difference.svg").isFile());
		assertTrue(new File(out, "s1/amplicon/barChart_Comparison.svg").isFile());
		assertEquals("100", lines("s1", "results_oxBS.tsv").get(1).split("\t")[3]);
		assertEquals("bs.fq0\tt", lines("s1", "SNPs.tsv").get(1));
		// Each data set gets its own polymorphism file.
		assertEquals("ox.fq0\tt", lines("s1", "SNPs_oxBS.tsv").get(1));
	}

	@Test
	public void settingsFileContextChangesTheSites() throws Exception {
		settings("Bisulfite", "CHG");
		run("s1\t" + reference + "\t" + reads("s1.fa", "000", "000") + "\n");
		// the CHG sites at 9 and 26, both converted, where CG has three sites
		assertEquals("00", lines("s1", "results_Bisulfite.tsv").get(1).split("\t")[3]);
		// A fresh Application reads the same settings file back, so the value written there is
		// what comes out.
		assertEquals("oxBS", new GlobalSettings(new Application().getGps()).getType2());
	}

	@Test
	public void aGapInTheLastColumnIsJustified() throws Exception {
		// a G inserted before the reference's last base
		String inserted = Bisulfite.read("000").substring(0, 31) + "G" + Bisulfite.read("000").substring(31);
		run("s1\t" + reference + "\t" + Bisulfite.write(tmp.newFile("s1.fa"), ">plain\n" + Bisulfite.read("111") + "\n>inserted\n" + inserted + "\n") + "\n");
		List<String> alignment = lines("s1", "alignment_Bisulfite.mfa");
		// the reference and the plain read get a gap in the last but one column
		assertTrue(alignment.get(1).endsWith("ggtc-a"));
		assertTrue(alignment.get(3).endsWith("ggtt-a"));
		// The inserted read itself keeps every base, lowercased and without a gap.
		assertEquals(inserted.toLowerCase(), alignment.get(5));
	}

	@Test
	public void failedReadSetEndsWithAMessageAndTheNextRuns() throws Exception {
		// An empty read file makes the first sample fail, and the second sample must still give
		// its header plus its two reads.
		String empty = Bisulfite.write(tmp.newFile("empty.fa"), "").getPath();
		String errors = run("bad\t" + reference + "\t" + empty + "\ngood\t" + reference + "\t" + reads("good.fa", "111", "000") + "\n");
		assertTrue(errors, errors.contains("The analysis of sample bad on " + reference + " failed"));
		assertEquals(3, lines("good", "results_Bisulfite.tsv").size());
	}

	@Test
	public void usageWithoutArguments() throws Exception {
		// This launches a separate JVM on the test classpath and passes it a table file that does
		// not exist.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"frontend.Application", new File(tmp.getRoot(), "none.tsv").getPath(), out.getPath()).start();
		assertTrue(new String(p.getErrorStream().readAllBytes()).startsWith("Usage: "));
		// The process must print its usage text on standard error and end with a non-zero exit
		// code.
		assertNotEquals(0, p.waitFor());
	}
}
