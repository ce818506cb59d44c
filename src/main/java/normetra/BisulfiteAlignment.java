package normetra;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.biojava.bio.alignment.SimpleAlignment;
import org.biojava.bio.seq.DNATools;
import org.biojava.bio.symbol.IllegalAlphabetException;
import org.biojava.bio.symbol.SymbolList;
import org.biojava.utils.regex.RegexException;
import org.biojavax.RichObjectFactory;

/**
 * The alignment of the reference (row "reference") with one bisulfite read (row bisulfiteLabel).
 * The context patterns hold the gap char, so they are matched with java.util.regex on the rows'
 * strings.
 */
public class BisulfiteAlignment extends SimpleAlignment {

	private static final char GAP = MethylationContext.getGapChar();

	private String bisulfiteLabel;

	public BisulfiteAlignment(Map<String, ? extends SymbolList> rows, String bisulfiteLabel) {
		super(new HashMap<String, SymbolList>(rows));
		this.bisulfiteLabel = bisulfiteLabel;
	}

	public String getBisulfiteLabel() {
		return bisulfiteLabel;
	}

	/**
	 * @return the number of columns
	 */
	public int getLength() {
		return length();
	}

	/**
	 * @return the score the aligner found, kept by SimpleAlignment's setScore (QualityFilter finds
	 *         getters by name without their first three letters, so there is no setAlignmentScore)
	 */
	public double getAlignmentScore() {
		return getScore();
	}

	/**
	 * The share of the read's aligned bases that equal the reference's; a C in the reference
	 * against a T in the read counts as equal.
	 */
	public double getSequenceIdentity() {
		String ref = row("reference");
		String read = row(bisulfiteLabel);
		int bases = 0;
		int equal = 0;
		for (int i = 0; i < read.length(); i++) {
			if (read.charAt(i) == GAP)
				continue;
			bases++;
			if (read.charAt(i) == ref.charAt(i) || (ref.charAt(i) == 'c' && read.charAt(i) == 't'))
				equal++;
		}
		return (double) equal / bases;
	}

	/**
	 * @return the 1-based columns where the reference row matches the methylated pattern
	 */
	public List<Integer> getMethylationSites(MethylationContext context) throws RegexException, IllegalAlphabetException {
		List<Integer> sites = new ArrayList<Integer>();
		for (int[] span : referenceMatches(context.getMethylatedState()))
			sites.add(span[0] + 1);
		return sites;
	}

	/**
	 * One entry a site: 1 where the read shows it methylated, 0 where unmethylated, else null.
	 */
	public List<Integer> getMethylationPattern(MethylationContext context) throws RegexException, IllegalAlphabetException {
		String read = row(bisulfiteLabel);
		List<Integer> pattern = new ArrayList<Integer>();
		for (int[] span : referenceMatches(context.getMethylatedState())) {
			String s = read.substring(span[0], span[1]);
			if (s.matches(context.getMethylatedState()))
				pattern.add(1);
			else if (s.matches(context.getUnmethylatedState()))
				pattern.add(0);
			else
				pattern.add(null);
		}
		return pattern;
	}

	public String getMethPatternString(MethylationContext context) throws RegexException, IllegalAlphabetException {
		StringBuilder sb = new StringBuilder();
		for (Integer state : getMethylationPattern(context))
			sb.append(state == null ? "x" : state.toString());
		return sb.toString();
	}

	/**
	 * methylated / (methylated + unmethylated) sites; NaN without either
	 */
	public double getMethLevel(MethylationContext context) throws RegexException, IllegalAlphabetException {
		String pattern = getMethPatternString(context);
		int meth = pattern.replace("0", "").replace("x", "").length();
		int umeth = pattern.replace("1", "").replace("x", "").length();
		return (double) meth / (meth + umeth);
	}

	public int getMissingSites(MethylationContext context) throws RegexException, IllegalAlphabetException {
		return getMethPatternString(context).replace("0", "").replace("1", "").length();
	}

	public double getMissingSitesFraction(MethylationContext context) throws RegexException, IllegalAlphabetException {
		return (double) getMissingSites(context) / getMethPatternString(context).length();
	}

	/**
	 * Of the reference's Cs outside the context, the share the read shows converted among those
	 * it shows either way; NaN without any.
	 */
	public double getConversionRate(MethylationContext context) {
		String read = row(bisulfiteLabel);
		int converted = 0;
		int shown = 0;
		try {
			for (int[] span : referenceMatches(context.getComplementMethylatedState())) {
				String s = read.substring(span[0], span[1]);
				if (s.matches(context.getComplementUnmethylatedState())) {
					converted++;
					shown++;
				} else if (s.matches(context.getComplementMethylatedState()))
					shown++;
			}
		} catch (RegexException e) {
			e.printStackTrace();
			return Double.NaN;
		}
		return (double) converted / shown;
	}

	/**
	 * For each polymorphic site of the reference, as BisulfiteSequence.getPolymorphicSites lists
	 * them, the read's base at that site.
	 */
	public ArrayList<String> getPolymorphisms() {
		String ref = row("reference");
		String read = row(bisulfiteLabel);
		ArrayList<String> bases = new ArrayList<String>();
		BisulfiteSequence refSeq;
		try {
			refSeq = new BisulfiteSequence(RichObjectFactory.getDefaultNamespace(), "reference", "reference", 0,
					DNATools.createDNA(ref.replace(String.valueOf(GAP), "")), 0.0);
		} catch (Exception e) {
			e.printStackTrace();
			return bases;
		}
		for (String site : refSeq.getPolymorphicSites()) {
			int position = Integer.parseInt(site.substring(site.lastIndexOf('_') + 1));
			// column of the position-th base of the reference row
			int column = -1;
			for (int seen = 0; seen < position;)
				if (ref.charAt(++column) != GAP)
					seen++;
			bases.add(String.valueOf(read.charAt(column)));
		}
		return bases;
	}

	private String row(String label) {
		return symbolListForLabel(label).seqString();
	}

	/**
	 * The spans (start and end column, 0-based) where the reference row matches the pattern,
	 * starting at a base.
	 */
	private List<int[]> referenceMatches(String regex) throws RegexException {
		String ref = row("reference");
		Matcher m;
		try {
			m = Pattern.compile(regex).matcher(ref);
		} catch (PatternSyntaxException e) {
			throw new RegexException(e, regex);
		}
		List<int[]> spans = new ArrayList<int[]>();
		for (int i = 0; i < ref.length(); i++) {
			m.region(i, ref.length());
			if (ref.charAt(i) != GAP && m.lookingAt())
				spans.add(new int[] {i, m.end()});
		}
		return spans;
	}
}
