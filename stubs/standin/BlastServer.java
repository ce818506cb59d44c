// Stand-in for NCBI's BLAST URL API (HTTP), running Debian's blastn; see README.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for NCBI's BLAST URL API, as genomic.LocationFetcher uses it. CMD=Put (PROGRAM=blastn,
 * DATABASE, QUERY) runs Debian's blastn with the query against the FASTA file <DATABASE>.fa of the
 * folder given at the start and answers an RID; CMD=Get (RID, FORMAT_TYPE=Tabular) answers the hits
 * in tabular form, best first.
 * 
 * Start: java -cp <classpath> standin.BlastServer <port> <database folder>
 */
public class BlastServer {

	private final File databases;
	private final Map<String, String> results = new ConcurrentHashMap<String, String>();

	public BlastServer(File databases) {
		this.databases = databases;
	}

	private String answer(Map<String, String> form) throws Exception {
		if ("Put".equals(form.get("CMD"))) {
			File query = File.createTempFile("query", ".fa");
			Files.write(query.toPath(), (">query\n" + form.get("QUERY") + "\n").getBytes(StandardCharsets.UTF_8));
			Process p = new ProcessBuilder("blastn", "-query", query.getPath(), "-subject",
					new File(databases, form.get("DATABASE") + ".fa").getPath(), "-outfmt", "6").start();
			String hits = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			String errors = new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
			query.delete();
			if (p.waitFor() != 0)
				throw new Exception(errors);
			String rid = "RID" + (results.size() + 1);
			results.put(rid, hits);
			return "<!--QBlastInfoBegin\n    RID = " + rid + "\n    RTOE = 0\nQBlastInfoEnd\n-->\n";
		}
		String hits = results.get(form.get("RID"));
		if (hits == null)
			return "<!--QBlastInfoBegin\n\tStatus=UNKNOWN\nQBlastInfoEnd\n-->\n";
		return "# BLASTN\n# Fields: query id, subject id, % identity, alignment length, mismatches, gap opens, "
				+ "q. start, q. end, s. start, s. end, evalue, bit score\n" + hits;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2)
				form.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
		}
		byte[] reply;
		int status = 200;
		try {
			reply = answer(form).getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			reply = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
			status = 500;
		}
		exchange.sendResponseHeaders(status, reply.length);
		OutputStream out = exchange.getResponseBody();
		out.write(reply);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
		BlastServer blast = new BlastServer(new File(args[1]));
		server.createContext("/", blast::handle);
		server.start();
		System.out.println("BLAST stand-in listening on port " + args[0]);
	}
}
