/*
 * Runs one read set from its files to its exported results. analyse chains SequenceLoader,
 * NWAligner and QualityFilter through runStep, which blocks until each step's thread releases this
 * object or ends, and checks each step's output before the next one starts. Justification runs on
 * the calling thread. Each data set is stored in the per-data-set lists only after every check has
 * passed, so index 0 holds the first read file and index 1 the second. Any failed check throws,
 * and run turns the exception into a BiQError event and returns false.
 */
package pipeline;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import logmanager.BiQError;
import normetra.BisulfiteAlignment;
import raldaVel.AlignmentJob;

/**
 * The run of one read set: for data set 1 and, with the analysis type "oxBS" and a second read
 * file, data set 2, the SequenceLoader, NWAligner, QualityFilter and Justifier, then the Exporter.
 * Each step runs on its own thread while this caller waits for it.
 */
public class ReadSetPipeline extends Synchronizable {

	private String referenceFile;
	private List<String> readFiles;
	private String sample;
	private PipelineSettings ps;
	private GlobalSettings gps;

	/**
	 * These lists are filled by analyse in step with each other, one entry per data set, and are
	 * read back by index in run.
	 */
	private List<SequenceLoader> loaders = new ArrayList<SequenceLoader>();
	private List<List<BisulfiteAlignment>> alignments = new ArrayList<List<BisulfiteAlignment>>();
	private List<Justifier> justifiers = new ArrayList<Justifier>();
	/**
	 * This field holds the aligner of the last data set analysed, and that aligner is the one
	 * handed to the exporter.
	 */
	private NWAligner aligner;

	public ReadSetPipeline(String referenceFile, List<String> readFiles, String sample, PipelineSettings ps,
			GlobalSettings gps) {
		this.referenceFile = referenceFile;
		this.readFiles = readFiles;
		this.sample = sample;
		this.ps = ps;
		this.gps = gps;
	}

	/**
	 * @return true when every step finished; a failed step ends the run with a message through
	 *         the log manager
	 */
	public boolean run() {
		startPoint = new Date();
		try {
			if (readFiles.isEmpty())
				throw new Exception("The read set has no read file.");
			analyse(readFiles.get(0));
			// A third or later read file is never analysed, and with any other analysis type only
			// the first one is.
			boolean two = gps.getAnalysisType().equals("oxBS") && readFiles.size() > 1;
			if (two)
				analyse(readFiles.get(1));

			// When there is only one data set, null stands in the place of data set 2's
			// alignments.
			Exporter exporter = new Exporter(alignments.get(0), two ? alignments.get(1) : null, this);
			exporter.setSequenceLoader1(loaders.get(0));
			exporter.setJustifier1(justifiers.get(0));
			if (two) {
				exporter.setSequenceLoader2(loaders.get(1));
				exporter.setJustifier2(justifiers.get(1));
			}
			exporter.setAligner(aligner);
			exporter.setContext(gps.getContext());
			exporter.setColors(gps.getHeatMapColors());
			exporter.setStroke(gps.getStroke());
			exporter.setRelative(gps.getRelativeColors());
			exporter.setType1(gps.getType1());
			exporter.setType2(gps.getType2());
			exporter.setSample(sample);
			exporter.setOutDir(ps.getOutDir());
			exporter.setHeatmap(ps.heatmap);
			exporter.setBarChart(ps.barChart);
			exporter.setWriteSeq(ps.sequences);
			exporter.setOutputConvRate(ps.conversionRate);
			exporter.setPolymorphisms(ps.polymorphisms);
			// runStep returns false when the exporter's thread ends without releasing this object.
			if (!runStep(exporter))
				throw new Exception("The export to " + ps.getOutDir() + " did not finish.");
			return true;
		} catch (Exception e) {
			// Every failure, whether thrown here or in analyse, ends as this one event, and its
			// message names both the sample and the reference file.
			BiQError error = new BiQError();
			error.collect("The analysis of sample " + sample + " on " + referenceFile + " failed: " + e.getMessage(), "Pipeline");
			error.convertException(e);
			manager.handleEvent(error);
			return false;
		}
	}

	/**
	 * Loads, aligns, filters and justifies the reads of one data set.
	 */
	private void analyse(String readFile) throws Exception {
		SequenceLoader loader = new SequenceLoader(referenceFile, readFile, this, gps.getFileFormat(), ps.minQuality);
		loader.setMinLength(ps.minReadLength);
		loader.setMaxLength(ps.maxReadLength);
		// Whether loading succeeded is judged by what the loader holds afterwards: a missing
		// reference or read list stops this data set.
		runStep(loader);
		if (loader.rseq == null || loader.getBisSequences() == null)
			throw new Exception("Could not load " + referenceFile + " and " + readFile + ".");

		// The reads are aligned against the reference using NWAligner's gap penalty and bonus
		// constants.
		aligner = new NWAligner(new AlignmentJob(loader.getReferenceString(), loader.getBisSequenceStrings(),
				loader.getBisSequenceNames(), NWAligner.GAP_PENALTY, NWAligner.BONUS, true, ""), this);
		runStep(aligner);
		// NWAligner releases this object even after an exception, so only its own success flag
		// tells whether the alignment failed.
		if (!aligner.isSuccessful())
			throw new Exception("Could not align the reads of " + readFile + ".");

		QualityFilter filter = new QualityFilter(aligner.getAlignments(), this);
		filter.setContext(gps.getContext());
		filter.setMinAlignmentScore(ps.minAlignmentScore);
		filter.setMaxAlignmentScore(ps.maxAlignmentScore);
		filter.setMinSequenceIdentity(ps.minSequenceIdentity);
		filter.setMaxSequenceIdentity(ps.maxSequenceIdentity);
		filter.setMinMethLevel(ps.minMethLevel);
		filter.setMaxMethLevel(ps.maxMethLevel);
		filter.setMinMissingSitesFraction(ps.minMissingSitesFraction);
		filter.setMaxMissingSitesFraction(ps.maxMissingSitesFraction);
		filter.setMinConversionRate(ps.minConversionRate);
		filter.setMaxConversionRate(ps.maxConversionRate);
		runStep(filter);
		if (!filter.isSuccess())
			throw new Exception("No read of " + readFile + " passed the quality filter.");

		// The justifier uses the reference sequence and the filtered alignments, not the raw
		// aligner output.
		Justifier justifier = new Justifier(loader.getSequence("reference"), filter.getAlignmentList(), loader);
		// This call runs on this thread rather than through runStep, and it finishes before the
		// lists are filled.
		justifier.justify();

		// The lists are filled only now, so a data set that failed any check leaves no partial
		// entry behind.
		loaders.add(loader);
		alignments.add(filter.getAlignmentList());
		justifiers.add(justifier);
	}
}
