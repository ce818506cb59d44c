/*
 * Checks SequenceLoader on a folder of read files and on loads that fail. load runs the loader on
 * the calling thread with its length limits opened to every length, so no read here is dropped for
 * its length.
 */
package pipeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testdata.Bisulfite;

public class SequenceLoaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String reference() throws Exception {
		return Bisulfite.write(tmp.newFile("ref.fa"), ">ref\n" + Bisulfite.REFERENCE + "\n").getPath();
	}

	private SequenceLoader load(String reference, String reads, String format) throws Exception {
		SequenceLoader loader = new SequenceLoader(reference, reads, null, format, 20);
		loader.setMinLength(1);
		loader.setMaxLength(Integer.MAX_VALUE);
		loader.run();
		return loader;
	}

	@Test
	public void aFolderOfReadFiles() throws Exception {
		File dir = tmp.newFolder("reads");
		Bisulfite.write(new File(dir, "a.fa"), ">a1\nGATTACA\n>a2\nGATTACA\n");
		// a file name without a dot
		Bisulfite.write(new File(dir, "b"), ">b1\nGATTACAGATTACAGATTACA\n>b2\nGATTACAGATTACAGATTACA\n");
		SequenceLoader loader = load(reference(), dir.getPath(), "FASTA");

		assertTrue(loader.isSuccessful());
		assertEquals(4, loader.getBisSequences().size());
		// Two 7-base reads and two 21-base reads average (14 + 42) / 4 = 14.
		assertEquals(14.0, loader.getMeanReadLength(), 1e-9);
		// the reference and the four reads each have their own place in the load order
		assertEquals(Integer.valueOf(0), loader.loadingOrderMap.get("reference"));
		assertEquals(5, new HashSet<Integer>(loader.loadingOrderMap.values()).size());
	}

	@Test
	public void aFailedLoadIsNoSuccess() throws Exception {
		String reads = Bisulfite.write(tmp.newFile("reads.fa"), ">r\nGATTACA\n").getPath();
		// A reference path that does not exist makes the load unsuccessful and leaves no read
		// list.
		SequenceLoader missingReference = load(new File(tmp.getRoot(), "none.fa").getPath(), reads, "AUTO");
		assertFalse(missingReference.isSuccessful());
		assertNull(missingReference.getBisSequences());

		// J is no DNA symbol, so this FASTQ record fails the load under the AUTO format as well.
		String notDna = Bisulfite.write(tmp.newFile("bad.fq"), "@r\nGATJACA\n+\nIIIIIII\n").getPath();
		assertFalse(load(reference(), notDna, "AUTO").isSuccessful());
	}
}
