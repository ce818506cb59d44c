package genomic;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import frontend.BisulfiteAnalysisProject;
import standin.BlastServer;
import testdata.Bisulfite;

public class LocationFetcherTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String random(Random r, int length) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++)
			sb.append("ACGT".charAt(r.nextInt(4)));
		return sb.toString();
	}

	@Test
	public void referencesAreFoundInTheGenomeOrReportedMissing() throws Exception {
		// The fixed seed makes the genome, the amplicon and the unmatched reference the same on
		// every run.
		Random r = new Random(5);
		String amplicon = random(r, 120);
		File genomes = tmp.newFolder("genomes");
		// The amplicon follows 1000 random bases, so in 1-based coordinates it spans 1001 to 1120
		// of chr7, as the first assertion expects.
		Bisulfite.write(new File(genomes, "mouse_genomic.fa"), ">chr7\n" + random(r, 1000) + amplicon + random(r, 500) + "\n");
		String found = Bisulfite.write(tmp.newFile("found.fa"), ">found\n" + amplicon + "\n").getPath();
		String nowhere = Bisulfite.write(tmp.newFile("nowhere.fa"), ">nowhere\n" + random(r, 120) + "\n").getPath();
		String reads = Bisulfite.write(tmp.newFile("reads.fa"), ">r\n" + amplicon + "\n").getPath();
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		BlastServer.main(new String[] {String.valueOf(port), genomes.getPath()});
		System.setProperty("blast.url", "http://localhost:" + port + "/Blast.cgi");

		BisulfiteAnalysisProject project = new BisulfiteAnalysisProject("p", null);
		project.projectStructureFromTable(Bisulfite.write(tmp.newFile("p.tsv"), "S\tR\tF\ns\t" + found + "\t" + reads + "\ns\t" + nowhere + "\t" + reads + "\n"));
		project.setGenomeString("Mouse");
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// Autoflush sends each printed line straight into the buffer, which the polling loop
		// reads.
		System.setOut(new PrintStream(captured, true));
		try {
			project.fetchLocations();
			// Waits up to 600 polls of 100 ms for the missing reference's line before both lines
			// are checked.
			for (int i = 0; i < 600 && !captured.toString().contains("Reference nowhere"); i++)
				Thread.sleep(100);
		} finally {
			System.setOut(out);
		}
		String report = captured.toString();
		assertTrue(report, report.contains("Reference found lies on chr7 from 1001 to 1120, strand plus."));
		assertTrue(report, report.contains("Reference nowhere was not found in mouse_genomic."));
	}
}
