/*
 * Exports the filtered bisulfite alignments of one data set, or of two data sets to compare, into
 * one output directory as tab-separated tables, multi-FASTA files, SVG heat maps and bar charts,
 * per-read SNP tables and plain-text summaries. A caller sets the context, types, loaders,
 * justifiers, flags and output directory through the setters, then starts run(). run writes each
 * data set's outputs in turn; with two sets it then writes the comparison summary, the difference
 * and dual bar charts and the per-site summary table, and unless it returns early it calls
 * release() on the caller. Per-site values flow from each alignment's methylation pattern through
 * getMethMatrix, which codes reads as rows of 1, -1 and 0, into getMeanMethArray, whose per-site
 * percentages feed the charts and tables. Errors inside the writers are rethrown as Exceptions
 * carrying stack-trace text, and run catches and prints them so that later outputs are still
 * attempted.
 */
package pipeline;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Vector;

import normetra.BisulfiteAlignment;
import normetra.BisulfiteSequence;
import normetra.MethylationContext;

import org.biojava.bio.symbol.IllegalAlphabetException;
import org.biojava.bio.symbol.SimpleSymbolList;
import org.biojava.utils.ChangeVetoException;
import org.biojava.utils.regex.RegexException;
import org.biojavax.bio.seq.io.FastaFormat;
import org.biojavax.bio.seq.io.FastaHeader;

import svg.SVGBarChart;
import svg.SVGColorScheme;
import svg.SVGHeatMap;

/**
 * @see SVGHeatMap
 * @see SVGBarChart
 * @see SVGColorScheme
 * @see SequenceLoader
 * @see BisulfiteAlignment
 * @see Justifier
 * @see MethylationContext
 */

public class Exporter extends Synchronizable implements Runnable {

	/**
	 * Components of a table file
	 */
	private List<BisulfiteAlignment> al;	// sequences after filtering
	/**
	 * Second data set's filtered alignments. A null value makes the constructor choose single
	 * mode, and every two-set output (comparison summary, dual and difference charts,
	 * results_Summary.tsv) reads this list.
	 */
	private List<BisulfiteAlignment> al2;
	private MethylationContext context;		// possible methylation context
	private File outdir;					// output directory
	private File tableFile;					// include methylation level, sequence identity, score and etc.
	private SequenceLoader sl;				// initial sequences including read, rRead and aligned
	/**
	 * Loader for the second data set, set through setSequenceLoader2 and returned by
	 * getSequenceLoader(2); its reference accession and read counts go into the set-2 and
	 * comparison summaries.
	 */
	private SequenceLoader sl2;
	private NWAligner nwa;
	private Justifier jf;					// modified sequences including read, rRead and justified(optional)
	/**
	 * Justifier for data set 2; when it is non-null, run writes that set's justified sequences to
	 * alignment_<type>.mfa.
	 */
	private Justifier jf2;
	/**
	 * Set through setHeatmap; when true, run draws patternmap_<type>.svg for each data set that
	 * has more than one alignment.
	 */
	private boolean heatmap;			
	/**
	 * Set through setBarChart; when true, run draws one bar chart per data set and, with two sets,
	 * also the Difference and Comparison charts.
	 */
	private boolean barChart;					
	private boolean sequences;				// export original loaded sequences
	private String sample;					// title of sample
	private boolean writeConvRate;			// whether to write conversion rate to table file or not
	private boolean polymorphisms;			// export SNPs	
	
	/**
	 * Drawing properties
	 */
	private SVGColorScheme colors;
	/**
	 * Read only by generateHeatmap, where it decides the length of the argument array handed to
	 * SVGHeatMap.
	 */
	private boolean stroke;
	
	/**
	 * Expanded components
	 */
	private File snpFile;
	/**
	 * The type strings are matched against "Bisulfite", "oxBS", "TAB", "CAB" and "fCAB" and also
	 * become part of each output file name; an unmatched type gives an empty identifier label.
	 */
	private String type;	// type of the first data set
	/**
	 * Chooses the sign of every difference: for "oxBS" and "TAB" set 2 is subtracted from set 1,
	 * for "CAB" and "fCAB" set 1 from set 2, and any other value leaves the difference unset.
	 */
	private String type2;	// type of the second data set
	/**
	 * Fixed by the constructor from whether al2 is null; no setter changes it, so the configured
	 * loaders and types have to match it.
	 */
	private boolean single;
	/**
	 * Passed unchanged to SVGHeatMap as its relative flag.
	 */
	private boolean relative;
	
	/**
	 * Holds the text of the last error; each handler rebuilds it before passing it to
	 * throwException.
	 */
	private String message = "";

	/**
	 * Records the two alignment lists and the Synchronizable to be released when run finishes;
	 * loaders, aligner and the sequence flag start empty and are filled later through setters.
	 */
	public Exporter(List<BisulfiteAlignment> al, List<BisulfiteAlignment> al2, Synchronizable caller) {
		this.al = al;
		this.al2 = al2;
		this.caller = caller;
		sl = null;
		sl2 = null;
		nwa = null;
		sequences = false;
		// A null second list means one data set: run then exports only call 1 and skips all
		// comparison output.
		if (al2 == null) single = true; else single = false;
	}
	
	public void setSequenceLoader1(SequenceLoader sl) {
		this.sl = sl;
	}
	
	public void setSequenceLoader2(SequenceLoader sl) {
		this.sl2 = sl;
	}
	
	/**
	 * Maps a data-set number to its loader; only 1 and 2 are answered, and any other number,
	 * including the comparison number 3, gives null.
	 */
	public SequenceLoader getSequenceLoader(int call) {
		if (call==1) return sl;
		if (call==2) return sl2;
		return null;
	}
	
	public void setJustifier1(Justifier jf) {
		this.jf = jf;
	}
	
	public void setJustifier2(Justifier jf) {
		this.jf2 = jf;
	}
	
	/**
	 * Uses the same numbering as getSequenceLoader; a null result for a set makes run skip that
	 * set's alignment file.
	 */
	public Justifier getJustifier(int call) {
		if (call==1) return jf;
		if (call==2) return jf2;
		return null;
	}
	
	/**
	 * Returns the list for data set 1 or 2; any other number gives null.
	 */
	public List<BisulfiteAlignment> getAlignment(int call) {
		if (call==1) return al;
		if (call==2) return al2;
		return null;
	}
	
	public void setAligner(NWAligner nwa) {
		this.nwa = nwa;
	}
	
	/**
	 * Writes all configured outputs in a fixed order: for each data set the table, the optional
	 * source and alignment FASTA files, the heat map, the bar chart, the SNP file and its summary;
	 * then, for two sets, the comparison summary, the difference and dual bar charts and
	 * results_Summary.tsv.
	 */
	@Override
	public void run() {
		
		// An exception from prepareOutDir is only printed, so the run continues into the writers;
		// a false result instead leaves run at once, without calling release() on the caller.
		try {
			
			if(!prepareOutDir()) 
				return;
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		// In single mode only data set 1 is exported, and release() is called once all its outputs
		// have been attempted.
		if(single){
			int call = 1;
			// A data set with one alignment or none gets no table, FASTA, chart or SNP output, yet
			// its summary below is still written.
			if(getAlignment(call).size() > 1){
				// The table, FASTA files and heat map share one try, so an exception in any of
				// them skips the rest of that group; the bar chart and SNP file have their own
				// tries and are still attempted.
				try {
					// writeTableFile and writeSeq report problems by throwing, which lands in the
					// catch below; a false result would end run here without release().
					if (!writeTableFile(call)) return;
					if (isWriteSeq() && !writeSeq("loader",call)) return;
					// The justified-sequence file is written whenever a justifier was set,
					// whatever the sequence flag says.
					if (getJustifier(call) != null && !writeSeq("aligner",call)) return;
					
					if (heatmap) generateHeatmap(call);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				if (barChart) {
					try {
						generateSingleBarChart(call);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (polymorphisms) {
					try {
						writePolymorphismsFile(call);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			
			try {
				// The summary is written even when the set was too small for the other outputs; a
				// false result only prints a notice.
				if (!writeSummary(call)) System.out.println("\n\tSummary generation failed");
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			caller.release();
			return;
		}else{
			// Both data sets go through the same steps as in single mode, set 1 before set 2, so
			// each set's type names its own files.
			for(int call=1; call<=2;call++){
				
				if(getAlignment(call).size() > 1){
					try {
						// Same early-exit rule as in single mode: a false result here stops run
						// before set 2, the comparison output and release().
						if (!writeTableFile(call)) return;
						if (isWriteSeq() && !writeSeq("loader",call)) return;
						if (getJustifier(call) != null && !writeSeq("aligner",call)) return;
						
						if (heatmap) generateHeatmap(call);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					if (barChart) {
						try {
							generateSingleBarChart(call);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (polymorphisms) {
						try {
							writePolymorphismsFile(call);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				
				try {
					if (!writeSummary(call)) System.out.println("\n\tSummary generation failed");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// Call 3 writes summary_Comparison.dat, which sets the means of both data sets side by
			// side.
			int call=3;
			try {
				if (!writeSummary(call)) System.out.println("\n\tSummary generation failed");
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			//write Dual barChart & difference chart
			
			if (barChart) {
				// Both charts share one try: if the difference chart throws, the dual chart is not
				// drawn.
				try {
					generateDifferenceBarChart();
					generateDualBarChart();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			try {
				// The per-site comparison table comes last; an exception is printed and release()
				// still follows.
				if (!writeCompTableFile()) return;
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// The caller is released only here or at the end of single mode; the early returns
			// above skip it.
			caller.release();
		}
	}
	
	/**
	 * Draws one data set's per-site mean level as barChart_<type>.svg, with the bars spaced by the
	 * distances between the methylation sites of the reference.
	 */
	private void generateSingleBarChart(int call) throws Exception {
		
		System.out.printf("\tStarted drawing a "+ getType(call) +" bar Chart %s\n", new Date().toString());
		collectStatusInfo("Started drawing a "+ getType(call) +" bar Chart", "Exporter");
		manager.handleEvent(info);
		
		String[] CpG_labels = null;
		try {
			// The label count comes from the first alignment's pattern string, so the list must be
			// non-empty; run calls this only when a set has more than one alignment.
			CpG_labels = new String[getAlignment(call).get(0).getMethPatternString(context).length()];
		} catch (RegexException e1) {
			message = "Syntax error in regular-expression pattern " 
					+ this.convertException(e1);
			this.throwException(message);
			return;
		} catch (IllegalAlphabetException e1) {
			message = "Syntax error in regular-expression pattern " 
					+ this.convertException(e1);
			this.throwException(message);
			return;
		}
		for(int i=0; i < CpG_labels.length; i++){
			// Labels are the context's ID followed by a 1-based site number and padding spaces;
			// for an ID X the labels are X1, X2 and so on, each with trailing blanks.
			CpG_labels[i] = context.getID() + (i+1) + "                   ";
		}
		
		double[] meanLevels = null;
		try {
			double[][] matrix;
			// A number above 2 is drawn from data set 1's matrix.
			if(call > 2){
				matrix = getMethMatrix(context, 1);
			}else{
				matrix = getMethMatrix(context, call);
			}
			meanLevels = getMeanMethArray(matrix);
		} catch (RegexException e) {
			message = "Syntax error in regular-expression pattern " 
					+ this.convertException(e);
			this.throwException(message);
			
			return;
		} catch (IllegalAlphabetException e) {
			message = "Syntax error in regular-expression pattern " 
					+ this.convertException(e);
			this.throwException(message);
			return;
		}
		
		HashMap<String, SimpleSymbolList> hm = new HashMap<String, SimpleSymbolList>();
		// Both map entries are built from the reference's symbols, so the sites found below come
		// from the reference alone, not from any read.
		hm.put("reference", new SimpleSymbolList(getSequenceLoader(call).getSequence("reference").getInternalSymbolList()));
		hm.put("reference2", new SimpleSymbolList(getSequenceLoader(call).getSequence("reference").getInternalSymbolList()));
		BisulfiteAlignment ba = new BisulfiteAlignment(hm, "reference");
		
		/**
		 *  get methylation site from regex-results
		 */
		List<Integer> sites = null;
		try {
			// A failure here leaves the method through throwException, so the distance code below
			// never runs with a null list.
			sites = ba.getMethylationSites(context);
		} catch (RegexException e1) {
			
			message = "Syntax error in regular-expression pattern " 
					+ this.convertException(e1);
			this.throwException(message);
			
		} catch (IllegalAlphabetException e1) {

			message = "Syntax error in regular-expression pattern " 
					+ this.convertException(e1);
			this.throwException(message);
		}
		
		/**
		 * recalculate the distances between CpGs
		 * for SVGBarChart
		 */
		// The distances array holds one more slot than there are sites. Slot 0 is the first site's
		// position, each middle slot is the gap to the previous site, and the last slot is the
		// distance from the last site to the end of the reference. For example, sites at 5, 12 and
		// 40 on a reference of length 60 give 5, 7, 28, 20.
		int[] distances = new int[sites.size()+1];
		for(int j=0;j<sites.size();j++){
			if(j==0){
				distances[j] = sites.get(j).intValue();
			}else{
				distances[j] = sites.get(j).intValue() - sites.get(j-1).intValue();
			}
		}
		
		// The last slot measures from the last site to the reference length; the computation needs
		// at least one site.
		distances[distances.length-1] = ba.getLength() - sites.get(sites.size()-1).intValue();
		
		Vector<String> xLabels = new Vector<String>();
		for (int i=0; i<CpG_labels.length; i++) xLabels.add(CpG_labels[i]);
		
		String[] svgArgs = new String[1];
		// The output directory's path plus a fixed name gives the file, e.g. barChart_oxBS.svg
		// inside outdir for type oxBS.
		svgArgs[0] = outdir + "/barChart_"+ getType(call) +".svg";

		String identifier = getIdentifierforSVG(getType(call));
		
		// The chart object is not kept; only its construction is used here, with the mean levels,
		// spacings, labels, colours, identifier and target path.
		new SVGBarChart(meanLevels, distances, xLabels, colors, identifier, svgArgs);
		System.out.printf("\tFinished drawing the "+ getType(call) +" bar Chart %s\n", new Date().toString());
		collectStatusInfo("Finished drawing the "+ getType(call) +" bar Chart", "Exporter");
		manager.handleEvent(info);
	}
	
	/**
	 * Draws the mean levels of both data sets side by side in barChart_Comparison.svg; labels and
	 * site spacing come from data set 1's first alignment and reference.
	 */
	private void generateDualBarChart() throws Exception {

		System.out.printf("\tStarted drawing a "+ getType(3) +" bar Chart %s\n", new Date().toString());
		collectStatusInfo("Started drawing a "+ getType(3) +" bar Chart", "Exporter");
		manager.handleEvent(info);
		
		String[] CpG_labels = null;
		try {
			// Labels and distances both come from set 1, so set 2's means are drawn against set
			// 1's site positions.
			CpG_labels = new String[getAlignment(1).get(0).getMethPatternString(context).length()];
		} catch (RegexException e1) {
			message = "Syntax error in regular-expression pattern " 
					+ this.convertException(e1);
			this.throwException(message);
			return;
		} catch (IllegalAlphabetException e1) {
			message = "Syntax error in regular-expression pattern " 
					+ this.convertException(e1);
			this.throwException(message);
			return;
		}
		for(int i=0; i < CpG_labels.length; i++){
			CpG_labels[i] = context.getID() + (i+1) + "                   ";
		}
		
		double[] meanLevels1 = null;
		double[] meanLevels2 = null;
		try {
			double[][] matrix1 = getMethMatrix(context, 1);
			// Each matrix is built from its own set's reads and reference, so its width is the
			// site count of that set's reference.
			double[][] matrix2 = getMethMatrix(context, 2);
			meanLevels1 = getMeanMethArray(matrix1);
			meanLevels2 = getMeanMethArray(matrix2);
		} catch (RegexException e) {
			message = "Syntax error in regular-expression pattern " 
					+ this.convertException(e);
			this.throwException(message);
			
			return;
		} catch (IllegalAlphabetException e) {
			message = "Syntax error in regular-expression pattern " 
					+ this.convertException(e);
			this.throwException(message);
			return;
		}
		
		HashMap<String, SimpleSymbolList> hm = new HashMap<String, SimpleSymbolList>();
		hm.put("reference", new SimpleSymbolList(getSequenceLoader(1).getSequence("reference").getInternalSymbolList()));
		hm.put("reference2", new SimpleSymbolList(getSequenceLoader(1).getSequence("reference").getInternalSymbolList()));
		BisulfiteAlignment ba = new BisulfiteAlignment(hm, "reference");
		
		/**
		 *  get methylation site from regex-results
		 */
		List<Integer> sites = null;
		try {
			sites = ba.getMethylationSites(context);
		} catch (RegexException e1) {
			
			message = "Syntax error in regular-expression pattern " 
					+ this.convertException(e1);
			this.throwException(message);
			
		} catch (IllegalAlphabetException e1) {

			message = "Syntax error in regular-expression pattern " 
					+ this.convertException(e1);
			this.throwException(message);
		}
		
		/**
		 * recalculate the distances between CpGs
		 * for SVGBarChart
		 */
		int[] distances = new int[sites.size()+1];
		for(int j=0;j<sites.size();j++){
			if(j==0){
				distances[j] = sites.get(j).intValue();
			}else{
				distances[j] = sites.get(j).intValue() - sites.get(j-1).intValue();
			}
		}
		
		distances[distances.length-1] = ba.getLength() - sites.get(sites.size()-1).intValue();
		
		Vector<String> xLabels = new Vector<String>();
		for (int i=0; i<CpG_labels.length; i++) xLabels.add(CpG_labels[i]);
		
		String[] svgArgs = new String[1];
		svgArgs[0] = outdir + "/barChart_"+ getType(3) +".svg";

		String identifier1 = getIdentifierforSVG(getType(1));
		String identifier2 = getIdentifierforSVG(getType(2));
		
		// The series order follows type2: for "oxBS" or "TAB" set 1 comes first, for "CAB" or
		// "fCAB" set 2 comes first with the identifiers swapped to match, and any other type draws
		// no chart while the finish message is still sent.
		if(type2.equals("oxBS") || type2.equals("TAB")){ 
			new SVGBarChart(meanLevels1, meanLevels2, distances, xLabels, colors, identifier1,identifier2, svgArgs);
		}
		
		if(type2.equals("CAB") || type2.equals("fCAB")){ 
			new SVGBarChart(meanLevels2, meanLevels1, distances, xLabels, colors, identifier2,identifier1, svgArgs);
		}
		
		System.out.printf("\tFinished drawing the "+ getType(3) +" bar Chart %s\n", new Date().toString());
		collectStatusInfo("\tFinished drawing the "+ getType(3) +" bar Chart", "Exporter");
		manager.handleEvent(info);
	}
	
	/**
	 * Draws, per site, the difference between the two sets' mean percentages as
	 * barChart_Difference.svg, using set 1's reference for labels and spacing.
	 */
	private void generateDifferenceBarChart() throws Exception {

		System.out.printf("\tStarted drawing a "+ getType(4) +" bar Chart %s\n", new Date().toString());
		collectStatusInfo("\tStarted drawing a "+ getType(4) +" bar Chart", "Exporter");
		manager.handleEvent(info);
		
		String[] CpG_labels = null;
		try {
			CpG_labels = new String[getAlignment(1).get(0).getMethPatternString(context).length()];
		} catch (RegexException e1) {
			message = "Syntax error in regular-expression pattern " 
					+ this.convertException(e1);
			this.throwException(message);
			return;
		} catch (IllegalAlphabetException e1) {
			message = "Syntax error in regular-expression pattern " 
					+ this.convertException(e1);
			this.throwException(message);
			return;
		}
		for(int i=0; i < CpG_labels.length; i++){
			CpG_labels[i] = context.getID() + (i+1) + "                   ";
		}
		
		double[] meanLevels1 = null;
		double[] meanLevels2 = null;
		try {
			double[][] matrix1 = getMethMatrix(context, 1);
			double[][] matrix2 = getMethMatrix(context, 2);
			meanLevels1 = getMeanMethArray(matrix1);
			meanLevels2 = getMeanMethArray(matrix2);
		} catch (RegexException e) {
			message = "Syntax error in regular-expression pattern " 
					+ this.convertException(e);
			this.throwException(message);
			
			return;
		} catch (IllegalAlphabetException e) {
			message = "Syntax error in regular-expression pattern " 
					+ this.convertException(e);
			this.throwException(message);
			return;
		}
		
		//Difference
		double[] differenceLevels = new double[meanLevels1.length];
		
		// The loop runs over set 2's length while the result has set 1's length. With type2
		// "oxBS", set-1 mean 80 and set-2 mean 30 give 50; with "CAB", set-1 40 and set-2 70 give
		// 30. A NaN mean on either side gives NaN, and an unmatched type2 leaves 0.
		for (int j = 0; j < meanLevels2.length; j++ ) {
				if(type2.equals("oxBS") || type2.equals("TAB")){ 
					differenceLevels[j] = meanLevels1[j]-meanLevels2[j];
				}
				if(type2.equals("CAB") || type2.equals("fCAB")){
					differenceLevels[j] = meanLevels2[j]-meanLevels1[j];
				}
		}

		HashMap<String, SimpleSymbolList> hm = new HashMap<String, SimpleSymbolList>();
		hm.put("reference", new SimpleSymbolList(getSequenceLoader(1).getSequence("reference").getInternalSymbolList()));
		hm.put("reference2", new SimpleSymbolList(getSequenceLoader(1).getSequence("reference").getInternalSymbolList()));
		BisulfiteAlignment ba = new BisulfiteAlignment(hm, "reference");
		
		/**
		 *  get methylation site from regex-results
		 */
		List<Integer> sites = null;
		try {
			sites = ba.getMethylationSites(context);
		} catch (RegexException e1) {
			
			message = "Syntax error in regular-expression pattern " 
					+ this.convertException(e1);
			this.throwException(message);
			
		} catch (IllegalAlphabetException e1) {

			message = "Syntax error in regular-expression pattern " 
					+ this.convertException(e1);
			this.throwException(message);
		}
		
		/**
		 * recalculate the distances between CpGs
		 * for SVGBarChart
		 */
		int[] distances = new int[sites.size()+1];
		for(int j=0;j<sites.size();j++){
			if(j==0){
				distances[j] = sites.get(j).intValue();
			}else{
				distances[j] = sites.get(j).intValue() - sites.get(j-1).intValue();
			}
		}
		
		distances[distances.length-1] = ba.getLength() - sites.get(sites.size()-1).intValue();
		
		Vector<String> xLabels = new Vector<String>();
		for (int i=0; i<CpG_labels.length; i++) xLabels.add(CpG_labels[i]);
		
		String[] svgArgs = new String[1];
		svgArgs[0] = outdir + "/barChart_"+ getType(4) +".svg";

		// The label is the opposite identifier of type2, e.g. "5hmC" for "oxBS".
		String identifier = getOppositeIdentifierforSVG(getType(2));
		
		new SVGBarChart(differenceLevels, distances, xLabels, colors, identifier, svgArgs);
		System.out.printf("\tFinished drawing the "+ getType(4) +" bar Chart %s\n", new Date().toString());
		collectStatusInfo("Finished drawing the "+ getType(4) +" bar Chart", "Exporter");
		manager.handleEvent(info);
	}
	
	/**
	 * source: "loader" or "aligner"
	 * @throws Exception 
	 */	
	
	private boolean writeSeq(String source, int call) throws Exception {
		
		String fname = null;
		if (source.equals("loader")) fname = "sourceSequences_"+ getType(call) +".mfa";
		else if (source.equals("aligner")) fname = "alignment_"+ getType(call) +".mfa";
		File seqFile = new File(outdir, fname);
		// An existing file is reused; the PrintStream below truncates it, so earlier contents are
		// replaced.
		if (! seqFile.exists()) {
			try {
				seqFile.createNewFile();
			} catch (IOException e) {
				
				message = "The sequence output file does not exist and can not be created. "
						+ this.convertException(e);
				this.throwException(message);
				
				return false;
			}
		}
		PrintStream fos = null;
		try {
			fos = new PrintStream(seqFile);
		} catch (FileNotFoundException e1) {
			
			message = "The sequence output file does not exist and can not be created. "
					+ this.convertException(e1);
			this.throwException(message);
		}
		
		// The header shows only the sequence name, with identifier, accession, version and
		// namespace switched off.
		FastaHeader fh = new FastaHeader();
		fh.setShowIdentifier(false);
		fh.setShowAccession(false);
		fh.setShowVersion(false);
		fh.setShowNamespace(false);
		fh.setShowName(true);
		
		BisulfiteSequence rseq = null;
		if (source.equals("loader")) rseq = getSequenceLoader(call).getSequence("reference");
		else if (source.equals("aligner")) rseq = getJustifier(call).getJustifiedSequence("reference");
		FastaFormat ff = new FastaFormat(); 	
		// Sequence lines wrap at 60 symbols.
		ff.setLineWidth(60);
		ff.setHeader(fh);
		try {
			ff.beginWriting();
		} catch (IOException e2) {
			
			message = "The sequence output file does not exist and can not be written on. "
					+ this.convertException(e2);
			// The stream is closed before throwing so the file handle is not left open.
			fos.close();
			this.throwException(message);
		}
		try {
			ff.writeSequence(rseq, fos);
		} catch (IOException e1) {
			
			message = "The sequence output file does not exist and can not be written on. "
					+ this.convertException(e1);
			fos.close();
			this.throwException(message);
		}
		
		for(BisulfiteAlignment a: getAlignment(call)) {
			BisulfiteSequence bseq = null;
			// Each read is looked up by its bisulfite label, so the loader or justifier must hold
			// a sequence under every exported label.
			if(source.equals("loader")) bseq = getSequenceLoader(call).getSequence(a.getBisulfiteLabel());
			else if(source.equals("aligner")) bseq = getJustifier(call).getJustifiedSequence(a.getBisulfiteLabel());
			try {
				ff.writeSequence(bseq, fos);
			} catch (ChangeVetoException e) {
				
				message = "Encountered a problem creating an aligned sequence for "
						+ bseq.getName() + this.convertException(e);
				fos.close();
				this.throwException(message);
			} catch (NoSuchElementException e) {
				
				message = "Encountered a problem creating an aligned sequence for "
						+ bseq.getName() + this.convertException(e);
				fos.close();
				this.throwException(message);
			} catch (IOException e) {
				
				message = "Encountered a problem opening an aligned sequence for "
						+ bseq.getName() + this.convertException(e);
				fos.close();
				this.throwException(message);
			}
		}
		fos.flush();
		fos.close();

		return true;
	}
	
	/**
	 * Include ID, AlignmentScore, SequenceIdentity, MethylationPattern, MethylationLevel, and Missing number
	 * Optional: Conversion Rate
	 */
	private boolean writeTableFile(int call) throws Exception{
		
		// Both table writers store their file in tableFile, so the field holds whichever table was
		// written last.
		tableFile = new File(outdir, "results_" + getType(call) +".tsv");
		if (!tableFile.exists()) {
			try {
				tableFile.createNewFile();
			} catch (IOException e) {
				
				message = "The table file does not exist and can not be created" + this.convertException(e);
				this.throwException(message);
				
				return false;
			}
		}
		PrintWriter tw;
		try {
			tw = new PrintWriter(tableFile);
		} catch (FileNotFoundException e) {
			
			message = "Could not write to a table file" + this.convertException(e);
			this.throwException(message);
			
			return false;
		}
		
		// The mean columns are named through the table identifier of the set's type, e.g.
		// "Mean_5mC" for oxBS; any call other than 2 uses type 1.
		String mean = "\tMean_" + getIdentifierforTableFile(getType1());
		
		if(call==2){
			mean = "\tMean_" + getIdentifierforTableFile(getType2());
		}
		
		//write table headers
		tw.print("ID\tAlignment_Score\tSequence_Identity" + mean + " pattern" 
				+ mean + "\tMissing_CG_Number" + 
				(writeConvRate ? "\tConversion" : "") + "\tReference" + (sample!= null ? "\tSample" : "") +"\n");

		// Every line ends with the reference accession, read once from the set's loader.
		String reference = getSequenceLoader(call).getSequence("reference").getAccession();		

		// The format must stay in step with the header and with the arguments added below: the
		// conversion and sample fields appear in all three only when writeConvRate is set or a
		// sample is given. Without either the format holds seven fields, with both nine.
		String format = "%s\t%1.2f\t%1.4f\t%s\t%1.4f\t%d" + (writeConvRate ? "\t%1.4f" : "") + "\t%s" + (sample!= null ? "\t%s" : "") +"\n";
		
		for(BisulfiteAlignment a: getAlignment(call)) {
			
			// A fresh list per alignment keeps the arguments in the same order and count as the
			// format.
			ArrayList<Object> arguments = new ArrayList<Object>();
			/**
			 * get methylation level from regex symbol-list
			 */
			try {
				arguments.add(a.getBisulfiteLabel());
				arguments.add(a.getAlignmentScore());
				arguments.add(a.getSequenceIdentity());
				arguments.add(a.getMethPatternString(context));
				arguments.add(a.getMethLevel(context));
				arguments.add(a.getMissingSites(context));
				if (writeConvRate) arguments.add(a.getConversionRate(context));
				arguments.add(reference);
				if(sample != null)
					arguments.add(sample);
			} catch (RegexException e) {
				
				message = "Encountered a problem writing out methylation data for "
						+ a.getBisulfiteLabel() + this.convertException(e);
				// throwException throws for any non-empty message, so a failure on one read ends
				// the whole table write, after closing the file, and the read is never printed.
				tw.close();
				this.throwException(message);
			} catch (IllegalAlphabetException e) {
				
				message = "Encountered a problem writing out methylation data for "
						+ a.getBisulfiteLabel() + this.convertException(e);
				tw.close();
				this.throwException(message);
			} catch (Exception e) {
				
				message = "Encountered a problem writing out methylation data for "
						+ a.getBisulfiteLabel() + this.convertException(e);
				tw.close();
				this.throwException(message);
			}
			// A line is printed only after all its arguments were gathered, and each line is
			// flushed, so a later failure leaves the earlier lines in the file.
			tw.printf(Locale.US, format, arguments.toArray(new Object[arguments.size()]));
			tw.flush();
		}
		tw.flush();
		tw.close();

		return true;
	}
	
	/**
	 * Include position and the mean levels of both data sets and their difference.
	 */
	private boolean writeCompTableFile() throws Exception{
		
		tableFile = new File(outdir, "results_Summary.tsv");
		if (!tableFile.exists()) {
			try {
				tableFile.createNewFile();
			} catch (IOException e) {
				
				message = "The table file does not exist and can not be created" + this.convertException(e);
				this.throwException(message);
				
				return false;
			}
		}
		PrintWriter tw;
		try {
			tw = new PrintWriter(tableFile);
		} catch (FileNotFoundException e) {
			
			message = "Could not write to a table file." + this.convertException(e);
			this.throwException(message);
			
			return false;
		}

		//write table headers
		tw.print("Reference" + (sample!= null ? "\tSample" : "") + "\tCGPosition" + "\tMean_" + getIdentifierforTableFile(getType1()) 
																		+  "_level" + "\tMean_" + getIdentifierforTableFile(getType2()) 
																		+ "_level" + "\tMean_" + getOppositeIdentifierforSVG(getType2())
																		+ "_level" +"\n");
		
		// The reference accession comes from set 1's loader.
		String reference = getSequenceLoader(1).getSequence("reference").getAccession();		

		// The three %1.4f fields print four decimals with a point as separator; a NaN level prints
		// as "NaN".
		String format = "%s" + (sample!= null ? "\t%s" : "") + "\t%s" + "\t%1.4f" + "\t%1.4f" + "\t%1.4f" +"\n";
		
		// Rows 0 and 1 hold the per-site percentages of sets 1 and 2; row 2 receives their
		// difference.
		double[][]levels = new double[3][];
		
		try {
			for (int i=0; i<2; i++){
				double[][] matrix = getMethMatrix(context, i+1);
				levels[i] = getMeanMethArray(matrix);
			}
		} catch (RegexException e) {
			message = "Syntax error in regular-expression pattern" 
					+ this.convertException(e);
			this.throwException(message);
		} catch (IllegalAlphabetException e) {
			message = "Syntax error in regular-expression pattern" 
					+ this.convertException(e);
			this.throwException(message);
		}
		
		ArrayList<Object> arguments = new ArrayList<Object>();
		
		// The loop follows set 1's site count, so set 2 must have at least as many sites.
		for(int j=0; j < levels[0].length; j++){
			/*
			 * turn the percentages of this position into fractions and derive their difference
			 */
			for(int k=0; k < levels.length-1; k++){
				// k stops before row 2, so only the two set rows are scaled, e.g. 75 becomes 0.75.
				levels[k][j] = levels[k][j]/100;
			}
			
			// Row 2 is re-created for every site, so it only ever holds the current site's value,
			// which is printed in the same pass. With type2 "oxBS", 0.75 and 0.25 give 0.5; "CAB"
			// and "fCAB" reverse the order.
			levels[2] = new double[levels[0].length];
			if (type2.equals("oxBS") || type2.equals("TAB")) levels[2][j] = levels[0][j] - levels[1][j];
			if (type2.equals("CAB") || type2.equals("fCAB")) levels[2][j] = levels[1][j] - levels[0][j];
			arguments = new ArrayList<Object> ();
			arguments.add(reference);
			if(sample != null)
				arguments.add(sample);
			// Site numbers in the table start at 1.
			arguments.add((j+1)+"");
			arguments.add(levels[0][j]);
			arguments.add(levels[1][j]);
			arguments.add(levels[2][j]);
	
			tw.printf(Locale.US, format, arguments.toArray(new Object[arguments.size()]));
			tw.flush();
		}
		
		tw.flush();
		tw.close();

		return true;
	}

	/**
	 * Writes the polymorphisms of each read; returns false if the reference has no polymorphic sites.
	 * @throws Exception 
	 */
	private boolean writePolymorphismsFile(int call) throws Exception {
		
		ArrayList<String> labels = getSequenceLoader(call).getSequence("reference").getPolymorphicSites(); 
		
		// Nothing is created when the reference has no polymorphic sites.
		if (labels.size() == 0) {
			return false;
		}
		
		// Data set 2 of a run with two data sets writes to its own file, e.g. SNPs_oxBS.tsv.
		snpFile = new File(outdir, call == 2 ? "SNPs_" + getType(call) + ".tsv" : "SNPs.tsv");
		if(!snpFile.exists()){
			try {
				snpFile.createNewFile();
			} catch (IOException e) {
				
				message = "The SNP file does not exist and can not be created."
						+ this.convertException(e);
				this.throwException(message);
				
				return false;
			}
		}
		
		PrintWriter snpw;
		try {
			snpw = new PrintWriter(snpFile);
		} catch (FileNotFoundException e) {
			
			message = "Could not write to the SNP file." + this.convertException(e);
			this.throwException(message);
			
			return false;
		}
		
		// The format is built alongside the header so it has one %s for ID and one per label,
		// tab-separated with a newline after the last; labels A and B give "%s\t%s\t%s\n".
		StringBuffer formatBuffer = new StringBuffer();
		snpw.print("ID\t");
		formatBuffer.append("%s\t");
		for (int i=0; i < labels.size(); i++){
			snpw.print(labels.get(i));
			if (i < labels.size()-1) {
				snpw.print("\t");
				formatBuffer.append("%s\t");
			}
			else {
				snpw.print("\n");
				formatBuffer.append("%s\n");
			}
		}
		String format = new String(formatBuffer);
		for(BisulfiteAlignment a: getAlignment(call)) {           	
			ArrayList<String> arguments = a.getPolymorphisms();
			// The label goes in at index 0 so it lines up with the ID column; this inserts into
			// the list that getPolymorphisms returned.
			arguments.add(0, a.getBisulfiteLabel());
			// A read with fewer values than labels makes printf throw
			// MissingFormatArgumentException; extra values are ignored.
			snpw.printf(Locale.US, format, arguments.toArray(new Object[arguments.size()]));
		}
		snpw.flush();
		snpw.close();
		
		return true;
	}

	/**
	 * for the record purpose 		
	 */
	public void setSample(String sample) {
		// A non-null sample adds a Sample column to both tables and a Sample line to every
		// summary.
		this.sample = sample;
	}

	public void setOutDir(String outDir) {
		// The path is used as given; prepareOutDir checks it, or creates it, when run starts.
		this.outdir = new File(outDir);
	}
	
	/**
	 * confirm the existence of output directory
	 * @throws Exception 
	 */
	private boolean prepareOutDir() throws Exception {
		
		// Returns true when outdir exists as a directory or was created together with any missing
		// parents; a path that exists as a plain file gives false with a printed notice.
		if(!outdir.exists()){
			try {
				// mkdirs reports a failure by its result
				if (!outdir.mkdirs()) return false;
			} catch (SecurityException e) {
				
				message = "The output directory does not exist and can not be created."
						+ this.convertException(e);
				this.throwException(message);
				
				return false;
			}
		}else if (!outdir.isDirectory()) {
			System.out.println("The output directory exists but not a directory. Exiting ...");
			return false;
		}
		return true;
	}
	
	/**
	 * Draws one data set's read-by-site pattern matrix as patternmap_<type>.svg, labelled with the
	 * same per-site labels as the bar charts.
	 */
	private void generateHeatmap(int call) throws Exception {
		
		System.out.printf("\tStarted drawing a "+ getType(call) +" heatmap %s\n", new Date().toString());
		collectStatusInfo("Started drawing a "+ getType(call) +" heatmap", "Exporter");
		manager.handleEvent(info);
		
		String[] CpG_labels = null;
		try {
			CpG_labels = new String[getAlignment(call).get(0).getMethPatternString(context).length()];
		} catch (RegexException e1) {
			message = "Syntax error in regular-expression pattern"
					+ this.convertException(e1);
			this.throwException(message);
			return;
		} catch (IllegalAlphabetException e1) {
			message = "Syntax error in regular-expression pattern"
					+ this.convertException(e1);
			this.throwException(message);
			return;
		}
		for(int i=0; i < CpG_labels.length; i++){
			CpG_labels[i] = context.getID() + (i+1) + "                   ";
		}
		
		double[][] matrix = null;
		try {
			// Rows are reads and columns are sites, in the 1, -1 and 0 coding produced by
			// getMethMatrix.
			matrix = getMethMatrix(context, call);
		} catch (RegexException e) {
			message = "Syntax error in regular-expression pattern"
					+ this.convertException(e);
			this.throwException(message);
			
			return;
		} catch (IllegalAlphabetException e) {
			message = "Syntax error in regular-expression pattern"
					+ this.convertException(e);
			this.throwException(message);
			return;
		}
		
		Vector<String> xLabels = new Vector<String>();
		for (int i=0; i<CpG_labels.length; i++) xLabels.add(CpG_labels[i]);
		
		String[] svgArgs = null;
		boolean hasStroke = this.isStroke(); 
		// Only slot 0 is filled; the stroke setting reaches SVGHeatMap solely through the array
		// having five slots instead of four.
		if (hasStroke) svgArgs = new String[5];
		else svgArgs = new String[4];
		svgArgs[0] = outdir + "/patternmap_"+ getType(call) +".svg";

		String identifier = getIdentifierforSVG(getType(call));
		
		// The set's identifier, the literal "Pattern" and the relative flag go along with the
		// matrix; the object itself is not kept.
		new SVGHeatMap(matrix, xLabels, colors, identifier, "Pattern", relative, svgArgs);
		System.out.printf("\tFinished drawing the "+ getType(call) +" heatmap %s\n", new Date().toString());
		collectStatusInfo("Finished drawing the "+ getType(call) +" heatmap", "Exporter");
		manager.handleEvent(info);
	}
	
	/**
	 * Turns the read-by-site matrix into one percentage per site: methylated reads (1) over reads
	 * with a call (1 or -1), times 100, with 0 entries counted in neither. A column 1, -1, 0, 1
	 * gives 2 of 3, about 66.67. The matrix needs at least one row, as the width is read from row
	 * 0.
	 */
	private double[] getMeanMethArray(double[][] matrix) {
		/*
		 * get methylation percentage of each position!!!
		 */
		
		double[] meanArray = new double[matrix[0].length];
		
		double meth = 0;
		double sum = 0;
		
		for(int i=0; i<matrix[0].length;i++){
			meth = 0;
			sum = 0;
			for(int j=0; j<matrix.length;j++){
				if(matrix[j][i] == 1){
					meth = meth + 1;
					sum = sum + 1;
				}
				if(matrix[j][i] == -1){
					sum = sum + 1;
				}
			}
			// sum grows with every call, so a zero sum means no read has a call at this site and
			// the level is NaN.
			if(sum != 0){
				meanArray[i] = meth/sum*100;
			}else if(sum == 0 && meth == 0){
				meanArray[i] = Double.NaN;
			}else{
				meanArray[i] = 0;
			}
		}
		
		return meanArray;
	}
	
	/**
	 * Returns one row per read and one column per site of the reference. Reads whose pattern is
	 * shorter than the number of sites found in the reference are dropped, and the number dropped
	 * is printed.
	 */
	private double[][] getMethMatrix(MethylationContext context, int call) throws RegexException, IllegalAlphabetException {
		/**
		 *  get the number of methylation sites from the reference sequence 
		 */
		int ncgs = 0;
		// Sites are counted on the reference alone, so every row below has one column per
		// reference site.
		HashMap<String, SimpleSymbolList> m = new HashMap<String, SimpleSymbolList>();
		// A number above 2 is read as data set 1, for both the reference and the reads.
		if(call>2) call=1;	//difference of sites should be equal
		m.put("reference", new SimpleSymbolList(getSequenceLoader(call).getSequence("reference").getInternalSymbolList()));
		m.put("reference2", new SimpleSymbolList(getSequenceLoader(call).getSequence("reference").getInternalSymbolList()));
		BisulfiteAlignment ra = new BisulfiteAlignment(m, "reference");
		// sometimes the reference is not fully covered by strand reads
		ncgs = ra.getMethylationSites(context).size();

		// fill in the methylation matrix
		List<double[]> ml = new ArrayList<double[]>();
		for(int i=0; i<getAlignment(call).size(); i++) {
			// The pattern is read with the same context as the reference sites, and its first ncgs
			// entries are taken in order; entries past ncgs are ignored.
			List<Integer> ma = getAlignment(call).get(i).getMethylationPattern(context);
			// methylation array tends to be smaller than ncgs
			// some reads are unaligned to the reference
			if(ma.size()>=ncgs) {
				// Every row is ncgs wide, so all rows have the same length.
				double[] row = new double[ncgs]; // ncpg dimension; row = reads accross reference CGpos
				for(int j=0; j<ncgs; j++) {
					// Coding: null becomes 0 (no call), 1 becomes 1, 0 becomes -1, and any other
					// value keeps the default 0. A pattern of 1, 0, null gives the row 1, -1, 0.
					Integer state = ma.get(j);
					if(state == null) row[j] = 0; 			// N or nucleotides other than CG can be detected by regex pattern
					else if(state == 1) row[j] = 1; 					// methylated 
					else if(state == 0) row[j] = -1; 					// unmethylated
				}
				ml.add(row);					// list of reads (rows)
			}
		}
		
		// build a 2D array from list; reads accross all positions 
		double[][] matrix = new double[ml.size()][];
		int index = 0;
		for(double[] r: ml) matrix[index++] = r;
		
		// The count of dropped reads goes only to standard output; the caller gets no other sign
		// of it.
		if(ml.size() < getAlignment(call).size())
			System.out.printf("\t%d sequences were excluded\n", getAlignment(call).size()-ml.size());
		return matrix;
		
	}

	/**
	 * Writes the summary of data set 1 or 2, or of their comparison (call 3)
	 */
	public boolean writeSummary(int call) throws Exception{
		
		// Writes summary_<type>.dat as tab-separated label and value lines; call 1 or 2 describes
		// one set, call 3 writes summary_Comparison.dat covering both, and any other number leaves
		// the created file without content.
		File sf = new File(outdir, "summary_" + getType(call) + ".dat");
		PrintWriter sw;
		try {
			// The PrintWriter creates or truncates the file, so a rerun replaces the earlier
			// summary.
			sw = new PrintWriter(sf);
		} catch (FileNotFoundException e) {
			
			message = "Could not write to a summary file" + this.convertException(e);
			this.throwException(message);
			return false;
		}
		
		if(call == 1){
			
			String methylationtype = getIdentifierforSVG(getType(1));
			
			sw.printf(Locale.US, "Amplicon\t%s\n", getSequenceLoader(call).getSequence("reference").getAccession());
			if (sample != null) sw.printf(Locale.US, "Sample\t%s\n", sample);
			sw.printf(Locale.US, "Loaded reads\t%d\n", getSequenceLoader(call).getNumberOfReadReads());
			// Filtered-out reads are loaded reads minus exported alignments, e.g. 500 loaded and
			// 420 exported give 80.
			sw.printf(Locale.US, "Filtered out reads\t%d\n", getSequenceLoader(call).getNumberOfReadReads() - al.size());
			sw.printf(Locale.US, "Exported reads\t%d\n", al.size());
			sw.printf(Locale.US, "Mean " + methylationtype + " level\t%1.3f\n", getMeanMethylation(context, call));
			sw.printf(Locale.US, "Standard deviation\t%1.3f\n", getMethylationSD(context, call));
			sw.printf(Locale.US, "Mean conversion rate\t%1.3f\n", getMeanConversion(context, call));
			sw.printf(Locale.US, "Mean sequence identity\t%1.3f\n", getMeanSequenceIdentity(context, call));
			sw.printf(Locale.US, "Mean read length\t%1.1f\n", getMeanReadLength(context, call));
			// The quality lines appear only when set 1's loader reports ".fq" as its read file
			// type.
			if (sl.getReadFileType().equals(".fq")) {
				sw.printf(Locale.US, "Mean Quality of loaded reads\t%1.3f\n", getSequenceLoader(call).getOverallMeanSequenceQuality());
				sw.printf(Locale.US, "Mean Quality of exported reads\t%1.3f\n", getSequenceLoader(call).getMeanSequenceQuality());
			}

			// Elapsed time since the caller's start point: whole minutes from the milliseconds,
			// then the remaining whole seconds, so 125,500 ms gives 2 min 5 sec.
			int min = (int)(new Date().getTime() - caller.startPoint.getTime())/60000;
			int sec = (int)(new Date().getTime() - caller.startPoint.getTime() - min * 60000)/1000;
			sw.printf(Locale.US, "Elapsed time\t%d min %d sec\n",min,sec);
			
			sw.flush();
		}
		
		//for 2nd sequence
		if(call == 2){
			
			String methylationtype = getIdentifierforSVG(getType(2));
			
			sw.printf(Locale.US, "Amplicon\t%s\n", getSequenceLoader(call).getSequence("reference").getAccession());
			if (sample != null) sw.printf(Locale.US, "Sample\t%s\n", sample);
			sw.printf(Locale.US, "Loaded reads\t%d\n", getSequenceLoader(call).getNumberOfReadReads());
			// Set 2's counts use al2, so this branch needs a second list.
			sw.printf(Locale.US, "Filtered out reads\t%d\n", getSequenceLoader(call).getNumberOfReadReads() - al2.size());
			sw.printf(Locale.US, "Exported reads\t%d\n", al2.size());
			sw.printf(Locale.US, "Mean " + methylationtype + " level\t%1.3f\n", getMeanMethylation(context, call));
			sw.printf(Locale.US, "Standard deviation\t%1.3f\n", getMethylationSD(context, call));
			sw.printf(Locale.US, "Mean conversion rate\t%1.3f\n", getMeanConversion(context, call));
			sw.printf(Locale.US, "Mean sequence identity\t%1.3f\n", getMeanSequenceIdentity(context, call));
			sw.printf(Locale.US, "Mean read length\t%1.1f\n", getMeanReadLength(context, call));
			if (sl2.getReadFileType().equals(".fq")) {
				sw.printf(Locale.US, "Mean Quality of loaded reads\t%1.3f\n", getSequenceLoader(call).getOverallMeanSequenceQuality());
				sw.printf(Locale.US, "Mean Quality of exported reads\t%1.3f\n", getSequenceLoader(call).getMeanSequenceQuality());
			}

			int min = (int)(new Date().getTime() - caller.startPoint.getTime())/60000;
			int sec = (int)(new Date().getTime() - caller.startPoint.getTime() - min * 60000)/1000;
			sw.printf(Locale.US, "Elapsed time\t%d min %d sec\n",min,sec);
			
			sw.flush();
		}
			
		if(call == 3){
			
			String methylationtype1 = getIdentifierforSVG(getType(1));
			String methylationtype2 = getIdentifierforSVG(getType(2));
			String methylationtype3 = getOppositeIdentifierforSVG(getType(2));
			
			sw.printf(Locale.US, "Amplicon\t%s\n", getSequenceLoader(1).getSequence("reference").getAccession());
			if (sample!= null) sw.printf(Locale.US, "Sample\t%s\n", sample);
			sw.printf(Locale.US, "Loaded " + getType(1) +" reads\t%d\n", getSequenceLoader(1).getNumberOfReadReads());
			sw.printf(Locale.US, "Loaded " + getType(2) +" reads\t%d\n", getSequenceLoader(2).getNumberOfReadReads());
			sw.printf(Locale.US, "Filtered out " + getType(1) +" reads\t%d\n", getSequenceLoader(1).getNumberOfReadReads() - al.size());
			sw.printf(Locale.US, "Filtered out " + getType(2) +" reads\t%d\n", getSequenceLoader(2).getNumberOfReadReads() - al2.size());
			sw.printf(Locale.US, "Exported " + getType(1) +" reads\t%d\n", al.size());
			sw.printf(Locale.US, "Exported " + getType(2) +" reads\t%d\n", al2.size());
			sw.printf(Locale.US, "Mean " + methylationtype1 + " level\t%1.3f\n", getMeanMethylation(context, 1));
			sw.printf(Locale.US, "Mean " + methylationtype2 + " level\t%1.3f\n", getMeanMethylation(context, 2));
			
			// The third mean is the difference of the two set means, in the same direction as the
			// difference chart; for any other type2 the line is left out.
			if(type2.equals("oxBS") || type2.equals("TAB")) sw.printf(Locale.US, "Mean " + methylationtype3 + " level\t%1.3f\n",
					getMeanMethylation(context, 1)-getMeanMethylation(context, 2));
			if(type2.equals("CAB") || type2.equals("fCAB")) sw.printf(Locale.US, "Mean " + methylationtype3 + " level\t%1.3f\n",
					getMeanMethylation(context, 2)-getMeanMethylation(context, 1));
			
			sw.printf(Locale.US, getType(1)+ " Standard deviation\t%1.3f\n", getMethylationSD(context, 1));
			sw.printf(Locale.US, getType(2)+ " Standard deviation\t%1.3f\n", getMethylationSD(context, 2));
			sw.printf(Locale.US, getType(1)+ " Mean conversion rate\t%1.3f\n", getMeanConversion(context, 1));
			sw.printf(Locale.US, getType(2)+ " Mean conversion rate\t%1.3f\n", getMeanConversion(context, 2));
			sw.printf(Locale.US, getType(1)+ " Mean sequence identity\t%1.3f\n", getMeanSequenceIdentity(context, 1));
			sw.printf(Locale.US, getType(2)+ " Mean sequence identity\t%1.3f\n", getMeanSequenceIdentity(context, 2));
			sw.printf(Locale.US, getType(1)+ " Mean read length\t%1.1f\n", getMeanReadLength(context, 1));
			sw.printf(Locale.US, getType(2)+ " Mean read length\t%1.1f\n", getMeanReadLength(context, 2));
			
			// In the comparison, set 1's read file type alone decides whether all four quality
			// lines are written.
			if (sl.getReadFileType().equals(".fq")) {
				sw.printf(Locale.US, "Mean Quality of loaded "+ getType(1) +" reads\t%1.3f\n", getSequenceLoader(1).getOverallMeanSequenceQuality());
				sw.printf(Locale.US, "Mean Quality of loaded "+ getType(2) +" reads\t%1.3f\n", getSequenceLoader(2).getOverallMeanSequenceQuality());
				sw.printf(Locale.US, "Mean Quality of exported "+ getType(1) +" reads\t%1.3f\n", getSequenceLoader(1).getMeanSequenceQuality());
				sw.printf(Locale.US, "Mean Quality of exported "+ getType(2) +" reads\t%1.3f\n", getSequenceLoader(2).getMeanSequenceQuality());
			}
			
			int min = (int)(new Date().getTime() - caller.startPoint.getTime())/60000;
			int sec = (int)(new Date().getTime() - caller.startPoint.getTime() - min * 60000)/1000;
			sw.printf(Locale.US, "Elapsed time\t%d min %d sec\n",min,sec);
			
			sw.flush();
		}
		
		sw.close();	
		return true;
	}
	
	private double getMeanConversion(MethylationContext context, int call) {
		/**
		 *  mean over the reads with a defined conversion rate
		 */
		double mcr = 0; 
		int excluded = 0;
		int size = getAlignment(call).size();
		for(BisulfiteAlignment a: getAlignment(call)) {
			double level = a.getConversionRate(context);
			// Double.equals compares bit patterns, so NaN equals NaN here, unlike with the ==
			// operator. Rates 0.98, NaN and 0.96 sum to 1.94 over 2 reads, giving 0.97.
			if(!Double.valueOf(level).equals(Double.NaN)) mcr += level;
			else excluded++;
		}
		
		// With no reads, or only NaN rates, the mean is 0, not NaN.
		return (size - excluded > 0 ? mcr/(size-excluded) : 0);
	}
	
	private double getMeanSequenceIdentity(MethylationContext context, int call) {
		double si = 0; 
		// Each identity is divided by the list size before adding, which equals the plain mean;
		// 0.9 and 0.8 give 0.45 + 0.4 = 0.85. An empty list never divides and returns 0.
		for(BisulfiteAlignment a: getAlignment(call)) si += a.getSequenceIdentity()/getAlignment(call).size();
		
		return (si);
	}
	
	private double getMeanReadLength(MethylationContext context, int call) {
		
		// The value comes straight from the data set's loader.
		return getSequenceLoader(call).getMeanReadLength();
	}
	
	// placeholder, writes nothing
	public boolean writeMethylationMatrix() {
		
		return true;
	}

	/**
	 * Averages getMethLevel over the reads with a non-NaN level, with the same NaN test and zero
	 * fallback as getMeanConversion; levels 40, NaN and 60 give 50. A pattern error is rethrown as
	 * an Exception carrying the stack-trace text.
	 */
	private double getMeanMethylation(MethylationContext context, int call) throws Exception {
		
		double mml = 0;
		int excluded = 0;
		int size = getAlignment(call).size();
		for(BisulfiteAlignment a: getAlignment(call)) {
			/**
			 * get methylation level from regex symbol-list
			 */
			try {
				double level = a.getMethLevel(context);
				if(!Double.valueOf(level).equals(Double.NaN)) mml += level;
				else excluded++;
			} catch (RegexException e) {
				
				message = "Syntax error in regular-expression pattern" 
						+ this.convertException(e);
				this.throwException(message);
			} catch (IllegalAlphabetException e) {
				
				message = "Syntax error in regular-expression pattern" 
						+ this.convertException(e);
				this.throwException(message);
			}
		}
		return (size - excluded > 0 ? mml/(size-excluded) : 0);
	}

	/**
	 * Population standard deviation of the per-read levels around getMeanMethylation, skipping NaN
	 * levels.
	 */
	private double getMethylationSD(MethylationContext context, int call) throws Exception {
		
		double var = 0;
		double msl = 0;
		int excluded = 0;
		try {
			// If computing the mean throws, the trace is printed and the mean stays 0, so the
			// deviations are then measured from 0.
			msl = getMeanMethylation(context, call);
		} catch (Exception e1) {
			
			e1.printStackTrace();
		}
		for(BisulfiteAlignment a: getAlignment(call)) {
			/**
			 * get methylation level from regex symbol-list
			 */
			try {
				double ml = a.getMethLevel(context);
				if(!Double.valueOf(ml).equals(Double.NaN)) var += Math.pow(ml - msl, 2);
				else excluded++;
			} catch (RegexException e) {
				
				message = "Syntax error in regular-expression pattern" 
						+ this.convertException(e);
				this.throwException(message);
			} catch (IllegalAlphabetException e) {
				
				message = "Syntax error in regular-expression pattern" 
						+ this.convertException(e);
				this.throwException(message);
			}
		}
		// The divisor is the number of reads with a level, as for the mean. For example, levels 40,
		// NaN and 60 give mean 50, squared deviations 100 + 100 = 200, and sqrt(200 / 2) = 10. If
		// every level is NaN, the result is 0.
		int size = getAlignment(call).size();
		return (size - excluded > 0 ? Math.sqrt(var/(size-excluded)) : 0);
	}

	public MethylationContext getContext() {
		return context;
	}

	/**
	 * context.getID() is read for every chart label and the context drives all pattern, level and
	 * site calls, so it has to be set before run.
	 */
	public void setContext(MethylationContext context) {
		this.context = context;
	}
	
	public boolean isHeatmap() {
		return heatmap;
	}

	public void setHeatmap(boolean heatmap) {
		this.heatmap = heatmap;
	}
	
	public boolean isBarChart() {
		return barChart;
	}
	
	public void setBarChart(boolean barChart) {
		this.barChart = barChart;
	}

	/**
	 * Controls only the loader-sourced sourceSequences file; the alignment file depends on a
	 * justifier instead.
	 */
	public void setWriteSeq(boolean writeSeq) {
		this.sequences = writeSeq;
	}

	public boolean isWriteSeq() {
		return sequences;
	}

	/**
	 * When true, the table gets a Conversion column and the format an extra %1.4f field.
	 */
	public void setOutputConvRate(boolean outputConvRate) {
		this.writeConvRate = outputConvRate;
	}
	
	public SVGColorScheme getColors() {
		return colors;
	}
	
	public void setColors(SVGColorScheme colorScheme) {
		this.colors = colorScheme;
	}
	
	/**
	 * Returns the full stack-trace text of e, which forms the tail of every error message built
	 * here.
	 */
	public String convertException(Exception e) {
		
		Writer result = new StringWriter();
		e.printStackTrace(new PrintWriter(result));
		
		return result.toString();
	}
	
	/**
	 * Throws a plain Exception carrying the message unless it is empty; every caller here builds a
	 * non-empty message, so each call throws and the code after it is skipped.
	 */
	public void throwException(String message) throws Exception {
		
		if(!message.equals("")) throw new Exception(message);
	}

	public void setPolymorphisms(boolean polymorphisms) {
		this.polymorphisms = polymorphisms;
	}
	
	public boolean isPolymorphisms() {
		return polymorphisms;
	}
	
	public void setStroke(boolean str){
		this.stroke = str;
	}
	public boolean isStroke(){
		return stroke;
	}	
	public String getType1(){
		return this.type;
	}
	
	public void setType1(String type){
		this.type = type;
	}
	
	public String getType2(){
		return this.type2;
	}
	
	public void setRelative(boolean rel){
		this.relative = rel;
	}
	
	public void setType2(String type){
		this.type2 = type;
	}
	
	/**
	 * Maps call numbers to the names used in file names and labels: 1 and 2 give the set types, 3
	 * "Comparison", 4 "Difference", and any other number null.
	 */
	public String getType(int call){
		if(call == 1)
			return this.type;
		else if (call == 2)
			return this.type2;
		else if (call == 3)
			return "Comparison";
		else if (call == 4)
			return "Difference";
		else
			return null;
	}
	
	/**
	 * Maps a type name to the label string shown in charts and summaries, e.g. "oxBS" to "5mC"; an
	 * unknown type gives an empty string and a null type throws NullPointerException.
	 */
	public String getIdentifierforSVG(String s){
		if(s.equals("Bisulfite"))
			return "5mC + 5hmC";
		if(s.equals("oxBS"))
			return "5mC";
		if(s.equals("TAB"))
			return "5hmC";
		if(s.equals("fCAB"))
			return "5mC + 5hmC + 5fC";
		if(s.equals("CAB"))
			return "5mC + 5hmC + 5caC";
		
		return "";
	}
	
	/**
	 * Same mapping as getIdentifierforSVG, used for the table column names.
	 */
	public String getIdentifierforTableFile(String s){
		if(s.equals("Bisulfite"))
			return "5mC + 5hmC";
		if(s.equals("oxBS"))
			return "5mC";
		if(s.equals("TAB"))
			return "5hmC";
		if(s.equals("fCAB"))
			return "5mC + 5hmC + 5fC";
		if(s.equals("CAB"))
			return "5mC + 5hmC + 5caC";
		
		return "";
	}
	/**
	 * Maps a second-set type to the label of the difference between the two sets, e.g. "TAB" to
	 * "5mC"; "Bisulfite" has no entry and gives an empty string.
	 */
	public String getOppositeIdentifierforSVG(String s){
		if(s.equals("oxBS"))
			return "5hmC";
		if(s.equals("TAB"))
			return "5mC";
		if(s.equals("fCAB"))
			return "5fC";
		if(s.equals("CAB"))
			return "5caC";
		
		return "";
	}
}
