package genomic;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import logmanager.BiQError;
import logmanager.BiQEvent;
import logmanager.BiQLogManager;

import org.biojavax.bio.seq.RichSequence;

import frontend.BisulfiteAnalysisProject;
import frontend.BisulfiteReference;

/**
 * Finds where each reference of a project lies in the project's genome by NCBI's BLAST URL API
 * (CMD=Put, then CMD=Get while the search is WAITING) and reports its best hit through the log
 * manager. The service's base URL is the system property blast.url.
 */
public class LocationFetcher implements Runnable {

	private static final String SOURCE = "Location Fetcher";

	private BisulfiteAnalysisProject project;
	private BiQLogManager manager = new BiQLogManager();
	private String blastUrl = System.getProperty("blast.url", "https://blast.ncbi.nlm.nih.gov/Blast.cgi");

	public LocationFetcher(BisulfiteAnalysisProject project) {
		this.project = project;
	}

	@Override
	public void run() {
		if (project.getGenome() == null) {
			report(new BiQError(), "No genome is set for the project, so no reference locations are fetched.");
			return;
		}
		for (BisulfiteReference reference : project.getReferences()) {
			try {
				String[] hit = bestHit(reference);
				if (hit == null) {
					report(new BiQEvent(), "Reference " + reference.getName() + " was not found in " + project.getGenome() + ".");
					continue;
				}
				int start = Integer.parseInt(hit[8]);
				int end = Integer.parseInt(hit[9]);
				report(new BiQEvent(), "Reference " + reference.getName() + " lies on " + hit[1] + " from " + Math.min(start, end)
						+ " to " + Math.max(start, end) + ", strand " + (start <= end ? "plus" : "minus") + ".");
			} catch (Exception e) {
				BiQError error = new BiQError();
				error.convertException(e);
				report(error, "The location of reference " + reference.getName() + " could not be fetched from " + blastUrl + ".");
			}
		}
	}

	/**
	 * @return the fields of the reference's best hit in the tabular output, null without a hit
	 */
	private String[] bestHit(BisulfiteReference reference) throws Exception {
		BufferedReader in = new BufferedReader(new FileReader(reference.getFilePath()));
		String sequence = RichSequence.IOTools.readFastaDNA(in, null).nextRichSequence().seqString();
		in.close();
		String answer = ask("CMD=Put&PROGRAM=blastn&DATABASE=" + URLEncoder.encode(project.getGenome(), "UTF-8")
				+ "&QUERY=" + sequence);
		Matcher rid = Pattern.compile("RID = (\\S+)").matcher(answer);
		if (!rid.find())
			throw new IOException("No RID in the answer: " + answer);
		do {
			answer = ask("CMD=Get&FORMAT_TYPE=Tabular&RID=" + URLEncoder.encode(rid.group(1), "UTF-8"));
			if (answer.contains("Status=WAITING"))
				Thread.sleep(5000);
		} while (answer.contains("Status=WAITING"));
		// the hits come best first: the first line that is not a comment
		for (String line : answer.split("\n")) {
			String[] fields = line.trim().split("\t");
			if (!line.startsWith("#") && fields.length >= 12)
				return fields;
		}
		return null;
	}

	private String ask(String form) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(blastUrl).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = c.getOutputStream();
		out.write(form.getBytes(StandardCharsets.UTF_8));
		out.close();
		InputStream in = c.getInputStream();
		String answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		in.close();
		return answer;
	}

	private void report(BiQEvent event, String message) {
		event.collect(message, SOURCE);
		manager.handleEvent(event);
	}
}
