/*
 * Checks how BisulfiteAnalysisProject turns project tables into samples, references and read sets
 * without running any analysis. Every file holds the same one-record FASTA whatever its extension,
 * so the extension alone decides whether a file is accepted. project uses an unnamed temporary
 * file for each table, so one test may load several tables. Error messages are checked through the
 * text that reaches standard error.
 */
package frontend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testdata.Bisulfite;

public class BisulfiteAnalysisProjectTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String fasta(String name) throws Exception {
		// The record is always named x, so any reference name the project uses must come from the
		// file name.
		return Bisulfite.write(tmp.newFile(name), ">x\n" + Bisulfite.REFERENCE + "\n").getPath();
	}

	private BisulfiteAnalysisProject project(String rows) throws Exception {
		// The project gets no Application.
		BisulfiteAnalysisProject project = new BisulfiteAnalysisProject("p", null);
		project.setOutDir(new File(tmp.getRoot(), "out").getPath());
		project.projectStructureFromTable(Bisulfite.write(tmp.newFile(), "Sample\tReference\tReads\n" + rows));
		return project;
	}

	/** Runs the table through the project and returns what reached standard error. */
	private String errors(String rows) throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setErr(new PrintStream(captured, true));
		try {
			project(rows);
		} finally {
			// Standard error is restored even if loading the table throws.
			System.setErr(err);
		}
		return captured.toString();
	}

	@Test
	public void tableGivesReadSetsUnderBothDataModels() throws Exception {
		// The two references use different extensions, .fa and .fasta, and are both accepted.
		String refA = fasta("refA.fa"), refB = fasta("refB.fasta");
		String r1 = fasta("r1.fa"), r2 = fasta("r2.fq"), r3 = fasta("r3.fa"), r4 = fasta("r4.fa"), r4ox = fasta("r4ox.fa");
		// The table has four rows over two samples and two references, and the last row carries a
		// second read file.
		BisulfiteAnalysisProject project = project("s1\t" + refA + "\t" + r1 + "\ns1\t" + refB + "\t" + r2 + "\ns2\t" + refA + "\t" + r3
				+ "\ns2\t" + refB + "\t" + r4 + "\t" + r4ox + "\n");

		assertEquals(2, project.getSamples().size());
		assertEquals(2, project.getReferences().size());
		// This set is taken under data model 0, before the switch, so the comparison that follows
		// shows both models hold the same four read sets.
		HashSet<ReadSet> bySample = new HashSet<ReadSet>(project.getAllReadSets());
		project.setDataModel(1);
		assertEquals(4, bySample.size());
		assertEquals(bySample, new HashSet<ReadSet>(project.getAllReadSets()));

		// The reference is looked up as "refB", its file name without the extension.
		ReadSet rs = project.getReadSetByNames("s2", "refB");
		assertEquals(Arrays.asList(r4, r4ox), rs.getBisulfiteReadFiles());
		assertEquals(new File(tmp.getRoot(), "out/s2/refB").getAbsolutePath(), rs.getPipelineSettings().getOutDir());
		assertEquals(refB, rs.getBisulfiteReference().getFilePath());
		// All four read sets count as not analysed, since nothing has been run.
		assertEquals(4, project.getNotAnalyzed().size());

		// removing a sample detaches its read sets from the references; the last one switches the model
		project.setDataModel(0);
		project.removeSample(project.getSamples().get(0));
		// Removing s1 leaves only the two read sets of s2, under both models.
		assertEquals(2, project.getAllReadSets().size());
		assertEquals(0, project.getDataModel());
		project.setDataModel(1);
		assertEquals(2, project.getAllReadSets().size());
		project.setDataModel(0);
		project.removeSample(project.getSamples().get(0));
		// Removing the last sample leaves data model 1 set and no read sets.
		assertEquals(1, project.getDataModel());
		assertEquals(0, project.getAllReadSets().size());
	}

	@Test
	public void missingFilesAndWrongFormatsReachTheLogManager() throws Exception {
		String ref = fasta("ref.fa"), reads = fasta("reads.fa");
		String missing = new File(tmp.getRoot(), "missing.fa").getPath();
		assertTrue(errors("s1\t" + ref + "\t" + missing + "\n").contains("File " + missing + " does not exist."));
		// A missing file is reported whether it stands in the first or the second reads column.
		assertTrue(errors("s1\t" + ref + "\t" + reads + "\t" + missing + "\n").contains("File " + missing + " does not exist."));
		String text = fasta("reads.txt");
		// A .txt extension is rejected even though the file holds FASTA text.
		assertTrue(errors("s1\t" + ref + "\t" + reads + "\t" + text + "\n").contains("File " + text + " has wrong file format."));
		String noExtension = fasta("reference");
		// A reference file without an extension is rejected in the same way.
		assertTrue(errors("s1\t" + noExtension + "\t" + reads + "\n").contains("File " + noExtension + " has wrong file format."));
	}

	@Test
	public void aSecondTableWithPathsRelativeToItsFolder() throws Exception {
		BisulfiteAnalysisProject project = project("s1\t" + fasta("refA.fa") + "\t" + fasta("r1.fa") + "\n");
		File dir = tmp.newFolder("second");
		for (String name : new String[] {"refB.fa", "r2.fa"})
			Bisulfite.write(new File(dir, name), ">x\n" + Bisulfite.REFERENCE + "\n");
		// This second table names its files only by their base names.
		project.projectStructureFromTable(Bisulfite.write(new File(dir, "table.tsv"), "Sample\tReference\tReads\ns1\trefB.fa\tr2.fa\n"));

		// the sample s1 of the first table takes the read set
		assertEquals(1, project.getSamples().size());
		assertEquals(2, project.getAllReadSets().size());
		// The relative name is resolved against the folder of the table that names it.
		assertEquals(Arrays.asList(new File(dir, "r2.fa").getPath()), project.getReadSetByNames("s1", "refB").getBisulfiteReadFiles());
	}
}
