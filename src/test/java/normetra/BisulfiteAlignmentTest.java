/*
 * Checks the per-read results of NWAligner on bisulfite reads of the test reference: CG sites,
 * patterns, levels, conversion rates, identity, scores, missing sites, polymorphisms and the
 * effect of a cost matrix file. align names the reads read0, read1 and so on, runs the aligner on
 * the calling thread, requires success and returns the alignments, which the tests index in read
 * order.
 */
package normetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pipeline.NWAligner;
import raldaVel.AlignmentJob;
import testdata.Bisulfite;

public class BisulfiteAlignmentTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final MethylationContext CG = MethylationContext.CG;

	private List<BisulfiteAlignment> align(String reference, String matrixFile, String... reads) {
		String[] names = new String[reads.length];
		for (int i = 0; i < reads.length; i++)
			names[i] = "read" + i;
		// An empty matrix path gives the default scoring, in which a reference C against a read T
		// scores like a match, as the plain case below shows.
		NWAligner aligner = new NWAligner(new AlignmentJob(reference, reads, names, 2, 1, true, matrixFile), null);
		aligner.run();
		assertTrue(aligner.isSuccessful());
		return aligner.getAlignments();
	}

	@Test
	public void readsGiveTheirPatternsLevelsConversionAndIdentity() throws Exception {
		// Restores the reference's C at 0-based index 15, a C outside any CG that read 011 had
		// turned into T.
		String unconverted = Bisulfite.read("011").substring(0, 15) + "C" + Bisulfite.read("011").substring(16);
		List<BisulfiteAlignment> al = align(Bisulfite.REFERENCE, "", Bisulfite.read("101"), unconverted);

		// Sites are the 1-based columns of the reference's CG Cs, which sit at 0-based indexes 5,
		// 11 and 20; two of three sites methylated gives a level of 2/3.
		assertEquals(Arrays.asList(6, 12, 21), al.get(0).getMethylationSites(CG));
		assertEquals("101", al.get(0).getMethPatternString(CG));
		assertEquals(Arrays.asList(1, 0, 1), al.get(0).getMethylationPattern(CG));
		assertEquals(2.0 / 3, al.get(0).getMethLevel(CG), 1e-9);
		assertEquals(1.0, al.get(0).getConversionRate(CG), 1e-9);
		assertEquals(1.0, al.get(0).getSequenceIdentity(), 1e-9);
		// Each of the 32 columns scores 1, with the converted Ts counting as matches.
		assertEquals(32.0, al.get(0).getAlignmentScore(), 1e-9);
		assertEquals(0, al.get(0).getMissingSites(CG));

		// one of the five Cs outside CG left unconverted
		assertEquals("011", al.get(1).getMethPatternString(CG));
		assertEquals(0.8, al.get(1).getConversionRate(CG), 1e-9);
	}

	@Test
	public void costMatrixFileChangesTheAlignment() throws Exception {
		String text = "\tA\tC\tG\tT\nA\t1\t-5\t-5\t-5\nC\t-5\t1\t-5\t-5\nG\t-5\t-5\t1\t-5\nT\t-5\t-5\t-5\t1\n";
		File matrix = Bisulfite.write(tmp.newFile("matrix.tsv"), text);
		BisulfiteAlignment plain = align("AAACAAA", "", "AAATAAA").get(0);
		BisulfiteAlignment costed = align("AAACAAA", matrix.getPath(), "AAATAAA").get(0);

		assertEquals(7, plain.getLength());
		assertEquals(7.0, plain.getAlignmentScore(), 1e-9);
		// C against T costs 5 by the matrix, more than a gap in each row
		assertEquals(8, costed.getLength());
		// Six matching columns give 6 and the two gaps together take 4, leaving 2, which is above
		// the 1 that the single mismatch at -5 would leave.
		assertEquals(2.0, costed.getAlignmentScore(), 1e-9);

		// with Windows line ends
		File crlf = Bisulfite.write(tmp.newFile("crlf.tsv"), text.replace("\n", "\r\n"));
		assertEquals(8, align("AAACAAA", crlf.getPath(), "AAATAAA").get(0).getLength());
		// A non-numeric entry in the matrix is rejected with IllegalArgumentException.
		File bad = Bisulfite.write(tmp.newFile("bad.tsv"), "\tA\tC\nA\tone\t-5\n");
		assertThrows(IllegalArgumentException.class, () -> align("AAACAAA", bad.getPath(), "AAATAAA"));
	}

	@Test
	public void sitesTheReadDoesNotShow() throws Exception {
		// the read starts after the first site; an A inserted into the last CG
		String read = Bisulfite.read("111").substring(8, 21) + "A" + Bisulfite.read("111").substring(21);
		// The read holds reference indexes 8 to 20 with an A after the C at 20. The first site
		// therefore lies before the read, and the last site's C and G are split by a column that
		// the reference lacks.
		BisulfiteAlignment a = align(Bisulfite.REFERENCE, "", read).get(0);

		assertEquals("reference row gap inside the last site", "c-g",
				a.symbolListForLabel("reference").seqString().substring(20, 23));
		assertEquals(Arrays.asList(6, 12, 21), a.getMethylationSites(CG));
		assertEquals("x1x", a.getMethPatternString(CG));
		// null marks a site that the read does not show, and the level counts only the one shown
		// site, which is methylated.
		assertEquals(Arrays.asList(null, 1, null), a.getMethylationPattern(CG));
		assertEquals(2, a.getMissingSites(CG));
		assertEquals(2.0 / 3, a.getMissingSitesFraction(CG), 1e-9);
		assertEquals(1.0, a.getMethLevel(CG), 1e-9);
	}

	@Test
	public void noSitesNoLevels() throws Exception {
		// a read that covers no site and a reference without C outside CG
		BisulfiteAlignment a = align("TTTTTTTTCGAAAAAAAA", "", "AAAAAAAA").get(0);
		// The eight As align inside the A run, so no site is covered, and with no C outside CG the
		// level and the conversion rate have nothing to count and come out as NaN.
		assertEquals("x", a.getMethPatternString(CG));
		assertTrue(Double.isNaN(a.getMethLevel(CG)));
		assertTrue(Double.isNaN(a.getConversionRate(CG)));
		BisulfiteAlignment none = align("TTTTAAAA", "", "TTTTAAAA").get(0);
		assertTrue(Double.isNaN(none.getMissingSitesFraction(CG)));
	}

	@Test
	public void polymorphismsAreTheReadsBasesAtTheReferencesAmbiguities() throws Exception {
		// R at 4 and N at 33, which the first read does not reach
		String reference = "GATRACGTCAGCGATCCATGCGTTACAGGTCAN";
		String read = Bisulfite.read("111");
		// The first read puts G at the R and, at 32 bases, ends before the N. The second, GATTACG,
		// has t at the R and is too short to reach the N. Each unreached ambiguity gives -.
		List<BisulfiteAlignment> al = align(reference, "", read.substring(0, 3) + "G" + read.substring(4), "GATTACG");
		assertEquals(Arrays.asList("g", "-"), al.get(0).getPolymorphisms());
		assertEquals(Arrays.asList("t", "-"), al.get(1).getPolymorphisms());
	}
}
