package frontend;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import pipeline.PipelineSettings;

/**
 * The reads of one sample on one reference: one read file for data set 1 and, for two read sets, a
 * second one for data set 2.
 */
public class ReadSet {

	private BisulfiteSample sample;
	private BisulfiteReference reference;
	private PipelineSettings pipelineSettings;
	private ArrayList<String> readFiles = new ArrayList<String>();

	public ReadSet(BisulfiteSample sample, BisulfiteReference reference) {
		this.sample = sample;
		this.reference = reference;
	}

	public BisulfiteSample getBisulfiteSample() {
		return sample;
	}

	public BisulfiteReference getBisulfiteReference() {
		return reference;
	}

	public PipelineSettings getPipelineSettings() {
		return pipelineSettings;
	}

	public void setPipelineSettings(PipelineSettings ps) {
		this.pipelineSettings = ps;
	}

	public void addBisulfiteReadFile(String file) {
		readFiles.add(file);
	}

	public ArrayList<String> getBisulfiteReadFiles() {
		return readFiles;
	}

	/**
	 * The rows of summary_Bisulfite.dat split at tabs, null while there is none.
	 */
	public String[][] getBisulfiteSummaryData() {
		return readOutput("summary_Bisulfite.dat", 0);
	}

	/**
	 * The data rows of results_Bisulfite.tsv split at tabs, null while there are none.
	 */
	public String[][] getBisulfiteResultsTable() {
		return readOutput("results_Bisulfite.tsv", 1);
	}

	public boolean hasOutput() {
		return new File(pipelineSettings.getOutDir(), "summary_Bisulfite.dat").isFile();
	}

	private String[][] readOutput(String fileName, int skip) {
		File f = new File(pipelineSettings.getOutDir(), fileName);
		if (!f.isFile())
			return null;
		List<String> lines;
		try {
			lines = Files.readAllLines(f.toPath());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		if (lines.size() <= skip)
			return null;
		String[][] rows = new String[lines.size() - skip][];
		for (int i = skip; i < lines.size(); i++)
			rows[i - skip] = lines.get(i).split("\t");
		return rows;
	}
}
