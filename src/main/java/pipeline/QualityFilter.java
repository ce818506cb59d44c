package pipeline;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import normetra.BisulfiteAlignment;
import normetra.MethylationContext;

/**
 * Class for handling the quality filtering cascade.
 */
public class QualityFilter extends Synchronizable implements Runnable{
	
	/**
	 * List of bisulfitealignment objects.
	 */
	private List<BisulfiteAlignment> al;
	
	/**
	 * Thresholds names.
	 */
	private String[] thresholds = {"AlignmentScore","SequenceIdentity","MethLevel","MissingSitesFraction","ConversionRate"};
	/**
	 * Map of methods called for filtering.
	 */
	private Map<String,Method> mm;
	
	/**
	 * Methylation context.
	 */
	private MethylationContext context;
	
	/**
	 * Minimum alignment score.
	 */
	private double minAlignmentScore;
	
	/**
	 * Maximum alignment score.
	 */
	private double maxAlignmentScore;
	
	/**
	 * Minimum sequence identity.
	 */
	private double minSequenceIdentity;
	
	/**
	 * Maximum sequence identity.
	 */
	private double maxSequenceIdentity;
	
	/**
	 * Minimum methylation level.
	 */
	private double minMethylationLevel;
	
	/**
	 * Maximum methylation level.
	 */
	private double maxMethylationLevel;
	
	/**
	 * Minimum amount of missing sites.
	 */
	private int minMissingSites;
	
	/**
	 * Maximum amount of missing sites.
	 */
	private int maxMissingSites;
	
	/**
	 * The min threshold for the fraction of missing sites to the total number of sites in amplicon, which can be expressed as the probability of hitting a missing site when picking up just one site by random
	 */
	private double minMissingSitesFraction;
	
	/**
	 * The max threshold for the fraction of missing sites to the total number of sites in amplicon, which can be expressed as the probability of hitting a missing site when picking up just one site by random
	 */
	private double maxMissingSitesFraction;

	/**
	 * Aligned sequence minimum length.
	 */
	private int minLength;
	
	/**
	 * Aligned sequence maximum length.
	 */
	private int maxLength;
	
	/**
	 * Minimum conversion rate.
	 */
	private double minConversionRate;

	/**
	 * Maximum conversion rate.
	 */
	private double maxConversionRate;

	/**
	 * Flag indicating that filtering finished without excluding all sequences.
	 */
	private boolean success;
	
	/**
	 * Error message.
	 */
	private String message = ""; 

	/**
	 * Constructor of the QualityFilter class.
	 * 
	 * @param bisulfiteAlignmentList list of bisulfite alignments to be filtered
	 * @param caller caller of this object
	 */
	public QualityFilter(List<BisulfiteAlignment> bisulfiteAlignmentList, Synchronizable caller) {
		
		// The list is filtered in place, so the caller's list shrinks as alignments are excluded.
		this.al = bisulfiteAlignmentList;
		this.caller  = caller;
		
		prepareMethodsMap();
		
	}
	
	/**
	 * Prepares methods map  for filtering.
	 */
	private void prepareMethodsMap() {
		mm = new HashMap<String,Method>();
		
		List<String> tl = Arrays.asList(thresholds);
		
		// prepare methods and their corresponding thresholds
		Class<BisulfiteAlignment> bac = BisulfiteAlignment.class;
		
		Method[] bacma = bac.getMethods();
		
		for(Method m: bacma) {
				// The key is the method name with its first three characters cut, e.g.
				// getAlignmentScore becomes AlignmentScore. Only public methods are seen. When two
				// methods share a suffix, the one later in getMethods order wins, and that order
				// is unspecified.
				if(tl.contains(m.getName().substring(3))) {
					mm.put(m.getName().substring(3), m);
				}
			
		}
		
	}

	/**
	 * Executes filtering on the BisulfiteAlignment sequence list.
	 * 
	 * @param threshold name of threshold to be applied
	 * 
	 * @throws Exception
	 */
	private void applyFilter(String threshold) throws Exception { // first filtering solution
		Class<? extends BisulfiteAlignment> c = null;
		Class<? extends QualityFilter> cqf = null;
		
		Method getValue = null;
		
		Method maxThresholdGetter = null;
		Method minThresholdGetter = null;
		
		try {
			// Needs a non-empty list; an empty one throws NoSuchElementException here.
			c = al.iterator().next().getClass();
			cqf = this.getClass();
			
			// A null argument array looks up the no-parameter method.
			getValue = c.getMethod(new StringBuilder("get").append(threshold).toString(), null);
			
			// Threshold getters must be public and named getMax or getMin followed by the
			// threshold name, or the lookup fails.
			maxThresholdGetter = cqf.getMethod(new StringBuilder("getMax").append(threshold).toString(), null);
			minThresholdGetter = cqf.getMethod(new StringBuilder("getMin").append(threshold).toString(), null);
		} catch (SecurityException e) {
			
			message = "Security violation " + convertException(e);
			throwException(message);
		} catch (NoSuchMethodException e) {
			message = "No Method for threshold computation found " + convertException(e);
			throwException(message);
			
		}
		// The primitive double return is boxed to Double by invoke.
		Double max = (Double) maxThresholdGetter.invoke(this, null);
		Double min = (Double) minThresholdGetter.invoke(this, null);
		Double value = 0d;
		List<Integer> toremove = new ArrayList<Integer>();
		
		if(max == Double.NaN && min == Double.NaN){
			
		} else {
	
			for(int i = 0;i<al.size();i++) {
				BisulfiteAlignment a = al.get(i);
				value = (Double) getValue.invoke(a, null);
				if(max == Double.NaN || !(value > max)) {
					// An alignment is kept when min <= value <= max, bounds included. With min 0.8
					// and max 1.0, 0.8 is kept and 0.79 removed. A NaN value passes both tests and
					// is kept.
					if(!(value < min)) {
						// value within thresholds, sequence is kept
					} else {
						toremove.add(i);
					}
				} else {
					toremove.add(i);
				}
				
			}
			// sequences are removed after the scan, shifting indices by those already removed
			int removed = 0;
			for(Integer index: toremove) {
				// index - removed unboxes to int, so List.remove(int) by position is called, not
				// remove(Object). Indices [1,3] are removed as positions 1 and then 2.
				al.remove(index-removed);
				removed++;
	}
		}
	}
	
	/**
	 * Executes filtering on the BisulfiteAlignment sequence list.
	 * 
	 * @param threshold name of threshold to be applied
	 * 
	 * @throws Exception
	 */
	private void applyFilter2(String threshold) throws Exception {  // second filtering solution
		Class<? extends QualityFilter> cqf = null;
		
		Method getValue = null;
		Object[] baa = null;
		Method maxThresholdGetter = null;
		Method minThresholdGetter = null;
		
		try {
			cqf = this.getClass();
			
			// A threshold name with no matching method gives null here and a NullPointerException
			// on the next line.
			getValue = mm.get(threshold);

			if(getValue.getParameterTypes().length > 0) {
				baa = new Object[getValue.getParameterTypes().length];
				// Only the first parameter gets the context, which stays null unless setContext
				// was called. Any further slots stay null.
				baa[0] = context;
			}
			
			maxThresholdGetter = cqf.getMethod(new StringBuilder("getMax").append(threshold).toString(), null);
			minThresholdGetter = cqf.getMethod(new StringBuilder("getMin").append(threshold).toString(), null);
		} catch (SecurityException e) {
			
			message = "Security violation " + convertException(e);
			throwException(message);
		} catch (NoSuchMethodException e) {
			message = "No Method for threshold computation found " + convertException(e);
			throwException(message);
			
		}
		// Bounds never set are 0.0, so that threshold keeps only alignments whose value is exactly
		// 0, or NaN.
		Double max = (Double) maxThresholdGetter.invoke(this, null);
		Double min = (Double) minThresholdGetter.invoke(this, null);
		Double value = 0d;
		List<Integer> toremove = new ArrayList<Integer>();
		
		if(max == Double.NaN && min == Double.NaN){
			
		} else {
	
			for(int i = 0;i<al.size();i++) {
				BisulfiteAlignment a = al.get(i);
				value = (Double) getValue.invoke(a, baa);
				if(max == Double.NaN || !(value > max)) {
					if(!(value < min)) {
						// value within thresholds, sequence is kept
					} else {
						toremove.add(i);
					}
				} else {
					toremove.add(i);
				}
				
			}
			// sequences are removed after the scan, shifting indices by those already removed
			int removed = 0;
			for(Integer index: toremove) {
				al.remove(index-removed);
				removed++;
	}
		}
	}
	
	/**
	 * Converts exception written onto String using StringWriter and PrintWriter.
	 * 
	 * @param e Exception
	 * @return Exception converted to String
	 */
	public String convertException(Exception e) {
		Writer result = new StringWriter();
		e.printStackTrace(new PrintWriter(result));
		return result.toString();
	}
	
	/**
	 * Throws new Exception.
	 * 
	 * @param message message of exception
	 * @throws Exception
	 */
	public void throwException(String message) throws Exception{
		if(!message.equals("")) {
			throw new Exception(message);
		}
	}

	/**
	 * Gets minimum alignment score.
	 * 
	 * @return minimal alignment score
	 */
	public double getMinAlignmentScore() {
		return minAlignmentScore;
	}

	/**
	 * Sets minimum alignment score.
	 * 
	 * @param minAlignmentScore minimal alignment score
	 */
	public void setMinAlignmentScore(double minAlignmentScore) {
		this.minAlignmentScore = minAlignmentScore;
	}

	/**
	 * Gets maximum alignment score.
	 * 
	 * @return maximal alignment score
	 */
	public double getMaxAlignmentScore() {
		return maxAlignmentScore;
	}

	/**
	 * Sets maximum alignment score.
	 * 
	 * @param maxAlignmentScore maximal alignment score
	 */
	public void setMaxAlignmentScore(double maxAlignmentScore) {
		this.maxAlignmentScore = maxAlignmentScore;
	}

	/**
	 * Gets minimum sequence identity.
	 * 
	 * @return minimal sequence identity
	 */
	public double getMinSequenceIdentity() {
		return minSequenceIdentity;
	}

	/**
	 * Sets minimum sequence identity.
	 * 
	 * @param minSequenceIdentity minimal sequence identity
	 */
	public void setMinSequenceIdentity(double minSequenceIdentity) {
		this.minSequenceIdentity = minSequenceIdentity;
	}

	/**
	 * Gets maximum sequence identity.
	 * 
	 * @return maximal sequence identity
	 */
	public double getMaxSequenceIdentity() {
		return maxSequenceIdentity;
	}

	/**
	 * Sets maximum sequence identity.
	 * 
	 * @param maxSequenceIdentity maximal sequence identity
	 */
	public void setMaxSequenceIdentity(double maxSequenceIdentity) {
		this.maxSequenceIdentity = maxSequenceIdentity;
	}

	/**
	 * Gets minimal methylation level.
	 * 
	 * @return min methylation level
	 */
	public double getMinMethLevel() {
		// Named MethLevel, not MethylationLevel, to match the threshold key used in the reflective
		// getMin/getMax lookup. Renaming it breaks that filter.
		return minMethylationLevel;
	}

	/**
	 * Sets minimal methylation level
	 * 
	 * @param minMethLevel minimal methylation level
	 */
	public void setMinMethLevel(double minMethLevel) {
		this.minMethylationLevel = minMethLevel;
	}

	/**
	 * Gets maximum methylation level.
	 * 
	 * @return max methylation level
	 */
	public double getMaxMethLevel() {
		return maxMethylationLevel;
	}

	/**
	 * Sets maximum methylation level.
	 * 
	 * @param maxMethLevel max methylation level
	 */
	public void setMaxMethLevel(double maxMethLevel) {
		this.maxMethylationLevel = maxMethLevel;
	}

	/**
	 * Amount of maximum allowed missing sites.
	 * 
	 * @return max num of missing sites
	 */
	public double getMaxMissingSites() {
		// The int count is widened to double.
		return maxMissingSites;
	}

	/**
	 * Sets the minimum number of missing methylation sites in a bisulfite amplicon.
	 * 
	 * @param minMissingSites min num of missing sites
	 */
	public void setMinMissingSites(int minMissingSites) {
		this.minMissingSites = minMissingSites;
	}
	
	/**
	 * Gets the minimum number of missing methylation sites in a bisulfite amplicon.
	 * 
	 * @return min num of missing sites
	 */
	public double getMinMissingSites() {
		return minMissingSites;
	}

	/**
	 * Sets the maximum accepted number of missing methylation sites in a bisulfite amplicon.
	 * 
	 * @param maxMissingSites max num of missing sites
	 */
	public void setMaxMissingSites(int maxMissingSites) {
		this.maxMissingSites = maxMissingSites;
	}
	
	/**
	 * Sets the maximum accepted frequency of missing methylation sites in a bisulfite amplicon
	 * 
	 * @param maxMissingSitesFraction max frequency of missing sites
	 */
	public void setMaxMissingSitesFraction(double maxMissingSitesFraction) {
		this.maxMissingSitesFraction = maxMissingSitesFraction;
	}
	
	/**
	 * Gets the maximum accepted frequency of missing methylation sites in a bisulfite amplicon
	 * 
	 * @return max frequency of missing sites
	 */
	public double getMaxMissingSitesFraction() {
		return maxMissingSitesFraction;
	}
	
	/**
	 * Sets the minimum accepted frequency of missing methylation sites in a bisulfite amplicon
	 * 
	 * @param minMissingSitesFraction min frequency of missing sites
	 */
	public void setMinMissingSitesFraction(double minMissingSitesFraction) {
		this.minMissingSitesFraction = minMissingSitesFraction;
	}
	
	/**
	 * Gets the minimum accepted frequency of missing methylation sites in a bisulfite amplicon
	 * 
	 * @return min frequency of missing sites
	 */
	public double getMinMissingSitesFraction() {
		return minMissingSitesFraction;
	}
	
	/**
	 * Executes quality filtering cascade.
	 * 
	 * @return true if quality filtering has been executed without 'all sequences excluded' result, otherwise false
	 * @throws Exception
	 */
	public boolean runFilterCascade() throws Exception {
		
		// Filters run in thresholds order, and each one sees only the survivors of the ones before
		// it.
		for(String threshold: thresholds) {
	
			
			try {
				applyFilter2(threshold);
				// The cascade stops at the first filter that empties the list and reports false.
				if(al.size()==0){
					System.out.println("All sequences have been excluded. Exiting.");
					
					return false;
				}
			} catch (IllegalArgumentException e) {
				// Reflection failures are rethrown as plain Exceptions carrying the stack trace
				// text.
				message = "Wrong symbol in threshold " + convertException(e);
				throwException(message);
			} catch (IllegalAccessException e) {
				message = "Missing access " + convertException(e);
				throwException(message);
			} catch (InvocationTargetException e) {
				message = "Something wrong during threshold computation " + convertException(e);
				throwException(message);
			}
			
		}
	
	
	return true;
	
}

	@Override
	public void run() {
		
		try {
			// On an exception success is not set, so a fresh instance reports false, and the error
			// is only printed.
			setSuccess(runFilterCascade());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Reached after both success and failure, so the caller is released either way.
		caller.release();
		
	}

	/**
	 * Sets done.
	 * 
	 * @param done determines if filtering finished with success
	 */
	private void setSuccess(boolean done) {
		this.success = done;
		
	}

	/**
	 * Gets alignment list after filtering.
	 * 
	 * @return list of aligned and filtered sequences
	 */
	public List<BisulfiteAlignment> getAlignmentList() {
	
		// Returns the same list object that was passed in, after filtering.
		return this.al;
	}
	
	/**
	 * Checks if the filtering has been done successfully
	 * 
	 * @return true if filtering done.
	 */
	public boolean isSuccess() {
		
		return this.success;
	}

	/**
	 * Gets methylation context of filtered sequence.
	 * 
	 * @return methylation context 
	 */
	public MethylationContext getContext() {
		return context;
	}

	/**
	 * Sets methylation context for filtering.
	 * 
	 * @param context methylation context
	 */
	public void setContext(MethylationContext context) {
		this.context = context;
	}

	/**
	 * Gets minimum conversion rate.
	 * 
	 * @return min conversion rate
	 */
	public double getMinConversionRate() {
		return minConversionRate;
	}

	/**
	 * Sets minimum conversion rate.
	 * 
	 * @param minConversionRate min conversion rate
	 */
	public void setMinConversionRate(double minConversionRate) {
		this.minConversionRate = minConversionRate;
	}

	/**
	 * Gets maximum conversion rate.
	 * 
	 * @return max conversion rate
	 */
	public double getMaxConversionRate() {
		return maxConversionRate;
	}
	
	/**
	 * Sets maximum conversion rate.
	 * 
	 * @param maxConversionRate max conversion rate
	 */
	public void setMaxConversionRate(double maxConversionRate) {
		this.maxConversionRate = maxConversionRate;
	}
	
}
