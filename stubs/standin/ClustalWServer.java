// Stand-in for the ClustalW alignment server (XML-RPC), running Debian's clustalw; see README.
package standin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.xmlrpc.WebServer;

/**
 * Stand-in for the ClustalW alignment server that the alignment wizard calls over XML-RPC. Its
 * method ClustalW.align(fasta, version) runs Debian's clustalw on the FASTA text and answers the
 * .aln file and clustalw's output (with the pairwise scores), joined by "§§§".
 * 
 * Start: java -cp <classpath> standin.ClustalWServer <port>
 */
public class ClustalWServer {

	public String align(String fasta, String version) throws Exception {
		File dir = Files.createTempDirectory("clustalw").toFile();
		File in = new File(dir, "input.fa");
		File aln = new File(dir, "input.aln");
		Files.write(in.toPath(), fasta.getBytes(StandardCharsets.UTF_8));
		Process p = new ProcessBuilder("clustalw", "-INFILE=" + in, "-OUTFILE=" + aln).redirectErrorStream(true).start();
		String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (p.waitFor() != 0 || !aln.isFile())
			throw new Exception("clustalw failed: " + output);
		String alignment = new String(Files.readAllBytes(aln.toPath()), StandardCharsets.UTF_8);
		for (File f : dir.listFiles())
			f.delete();
		dir.delete();
		return alignment + "§§§" + output;
	}

	public static void main(String[] args) {
		WebServer server = new WebServer(Integer.parseInt(args[0]));
		server.addHandler("ClustalW", new ClustalWServer());
		server.start();
		System.out.println("ClustalW stand-in listening on port " + args[0]);
	}
}
