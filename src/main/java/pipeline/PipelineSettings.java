package pipeline;

/**
 * The settings of one read set's run: its output directory, the quality filter's bounds (a value
 * is kept within min..max, both included), the loader's minimum quality and read-length limits,
 * and which outputs are written.
 */
public class PipelineSettings {

	private String outDir;

	public double minAlignmentScore = 0;
	public double maxAlignmentScore = Double.MAX_VALUE;
	public double minSequenceIdentity = 0.9;
	public double maxSequenceIdentity = 1;
	public double minMethLevel = 0;
	public double maxMethLevel = 1;
	public double minMissingSitesFraction = 0;
	public double maxMissingSitesFraction = 0.5;
	public double minConversionRate = 0.9;
	public double maxConversionRate = 1;

	/** Minimum Phred quality of a FASTQ read's bases. */
	public int minQuality = 20;
	public int minReadLength = 1;
	public int maxReadLength = Integer.MAX_VALUE;

	public boolean heatmap = true;
	public boolean barChart = true;
	public boolean sequences = true;
	public boolean conversionRate = true;
	public boolean polymorphisms = true;

	public String getOutDir() {
		return outDir;
	}

	public void setOutDir(String outDir) {
		this.outDir = outDir;
	}
}
