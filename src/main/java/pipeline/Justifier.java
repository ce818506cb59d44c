package pipeline;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.List;

import normetra.BisulfiteAlignment;
import normetra.BisulfiteSequence;

import org.biojava.bio.seq.DNATools;
import org.biojava.bio.symbol.Alphabet;
import org.biojava.bio.symbol.Edit;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.biojava.bio.symbol.SimpleSymbolList;
import org.biojava.bio.symbol.Symbol;
import org.biojava.bio.symbol.SymbolList;

/**
 * Class for enforcing alignment of bisulfite and original sequences.
 */
public class Justifier  extends Synchronizable implements Runnable {
	
	/**
	 * Reference sequence.
	 */
	private BisulfiteSequence refSeq;
	/**
	 * List of aligned sequences.
	 */
	private List<BisulfiteAlignment> list;
	/**
	 * Map of justified sequences.
	 */
	private HashMap<String,BisulfiteSequence> map; 
	/**
	 * Sequence loader.
	 */
	private SequenceLoader sl;
	
	/**
	 * Simulate justification.
	 */
	private boolean dummy = false;
	
	/**
	 * Exception message.
	 */
	private String message = "";
	
	/**
	 * Constructor of the Justifier class.
	 * 
	 * @param refSeq reference sequence
	 * @param al list of aligned sequences
	 * @param sl sequence loader
	 */
	public Justifier(BisulfiteSequence refSeq, List<BisulfiteAlignment> al, SequenceLoader sl) {
		// The list is kept by reference and read on each justify call; justification works on
		// copies of its rows, so the alignments themselves are not edited.
		this.refSeq = refSeq;
		this.list = al;
		this.sl = sl;
		// Keys are "reference" for the justified reference and each alignment's bisulfite label
		// for its justified row.
		map = new HashMap<String,BisulfiteSequence>();
	}
	
	@Override
	public void run() {
		
		
	}

	/**
	 * Justify reference to aligned sequences.
	 * 
	 * @throws Exception
	 */
	public void justify() throws Exception {
		//deal with dummy
		if(!dummy){
		// One working copy of each alignment's "reference" row, at the same index as in list.
		SymbolList[] array = new SymbolList[list.size()];
		
		
		Alphabet dna = DNATools.getDNA();
		Symbol gap = dna.getGapSymbol();
		
		// Single-gap list used as the insertion in every Edit. Edit(p,0,gsl) inserts a gap before
		// position p, and Edit(length+1,0,gsl) appends one.
		SymbolList gsl = new SimpleSymbolList(new Symbol[] {gap}, 1, dna);
		// Copied so that gap insertions never touch refSeq itself.
		SymbolList msl = new SimpleSymbolList(this.refSeq.getInternalSymbolList());
		
		
		
		int k = 0;
		
				
		for(BisulfiteAlignment a: list) {
			
			//filling the symbol list array with non-bisulfite sequences
			array[k++] = new SimpleSymbolList(a.symbolListForLabel("reference"));
		}

		for(int i = 0; i < array.length; i++) {
			// Symbol lists are 1-based, so positions run from 1 to the length.
			for(int p = 1;p <= msl.length();p++){
				try{
					// Pads the row with a trailing gap when it is shorter, so symbolAt(p) stays in
					// range.
					if(p > array[i].length()) 
						array[i].edit(new Edit(array[i].length()+1,0,gsl));
				} catch (Exception e) {
					// The failure is rethrown as a plain Exception carrying the stack trace text.
					message = "Too less memory space" + convertException(e);
					throwException(message);
				}
				// Two different non-gap symbols leave both rows unchanged; only gaps are
				// reconciled.
				if(!array[i].symbolAt(p).equals(msl.symbolAt(p))) {		
					if ((array[i].symbolAt(p)).equals(gap)){	// if there is a gap in i-th sequence
						// A gap in row i that the reference lacks opens a new column in the
						// reference. Rows 0..i-1 get the same gap so their columns stay aligned,
						// and later rows meet it on their own pass.
						msl.edit(new Edit(p,0,gsl));			// add gap in the reference one
						for(int j = 0;j < i;j++) {				// add lasting gaps in already processed seqs
							array[j].edit(new Edit(p,0,gsl));
						}						
					} // i-th sequence lacks gap that reference sequence has - just add it
					else if ((msl.symbolAt(p)).equals(gap)) {
						// The reference has a gap the row lacks, so the row is shifted right by
						// one gap.
						array[i].edit(new Edit(p,0,gsl));
					}
				}
			}
			//if alignment matched gaps on the ends
			while(array[i].length() > msl.length()) {
				msl.edit(new Edit(msl.length()+1,0,gsl));
				for(int j = 0;j < i;j++) {
					array[j].edit(new Edit(array[j].length()+1,0,gsl));
				}
			}
		}
		
		SymbolList[] ab = new SymbolList[list.size()];
		SymbolList[] aog = new SymbolList[list.size()];
		
		k = 0;
		//deal with orig sequences
		for (BisulfiteAlignment a: list) {
			// ab holds the bisulfite row and aog a fresh copy of the unjustified reference row.
			// Both are edited together, so a position means the same column in each.
			ab[k] = new SimpleSymbolList(a.symbolListForLabel(a.getBisulfiteLabel()));
			aog[k] = new SimpleSymbolList(a.symbolListForLabel("reference"));
				
			k++;
		}

		//reconstruct begining of the alignment
		
		boolean primer = true;
		
		// Second pass: each gap column of the justified reference is replayed on every bisulfite
		// row.
		for (int p=1; p <= msl.length(); p++) { // for every unit
			if (msl.symbolAt(p).equals(gap)) { // if unit from ref is equal to gap
				for (int j = 0; j < ab.length; j++) { // for every sequence
					if (p<=aog[j].length()) { // to deal with the ends
						// Skipped where the alignment's own reference row already has a gap at p,
						// so that gap is not counted twice.
						if (!aog[j].symbolAt(p).equals(gap)) { // it prevents from giving 3'gaps to 5' alignments 
							if(primer==false) {
								// Keeps the insertion point at most length+1, the last position
								// Edit accepts.
								if(ab[j].length()>=p) {
									ab[j].edit(new Edit(p,0,gsl));
									aog[j].edit(new Edit(p,0,gsl));
								}
							} else {
								// While primer is true, every column so far in the reference is a
								// gap, so the gap is prepended.
								ab[j].edit(new Edit(1,0,gsl));
								aog[j].edit(new Edit(1,0,gsl));
							}
						
						}
					} else {
							// Past the end of the alignment's reference row, the gap is appended
							// to both rows.
							ab[j].edit(new Edit(ab[j].length()+1,0,gsl));
							aog[j].edit(new Edit(aog[j].length()+1,0,gsl));
					}
				}
			} else {
				primer = false; // first non-gaped symbol is indicated
			}

		}

		// putting justified sequences into DNA results
		map.put("reference", new BisulfiteSequence(refSeq.getNamespace(),refSeq.getName(),refSeq.getAccession(),refSeq.getVersion(),msl,refSeq.getSeqVersion()));

		for(int i = 0;i < ab.length;i++) {

			String label = list.get(i).getBisulfiteLabel();
			
			// Metadata comes from the loader by label. A later alignment with the same label
			// replaces the earlier map entry.
			BisulfiteSequence bseq = sl.getSequence(label); 
			map.put(label,new BisulfiteSequence(bseq.getNamespace(),bseq.getName(),bseq.getAccession(),bseq.getVersion(),ab[i],bseq.getSeqVersion()));
		}
		}
		//deal with dummy 
		else {
			// Dummy mode stores copies of the rows with no gaps inserted.
			prepareDummyMap();
		}

	}
	

	/**
	 * Justify reference to aligned sequences without using symbol list manipulation procedures.
	 * 
	 * @throws Exception
	 */
	public void justifyStrings() throws Exception {
		//deal with dummy
		if(!dummy){
		// prepare reference sequence
		String mseq = this.refSeq.seqString(); // multiple sequence alignment
		
		// prepare sequences list
		// g receives the gaps of the first pass; oldg is a second untouched copy used in the
		// second pass, together with a.
		StringBuffer[] oldg = new StringBuffer[list.size()]; // global irrespective of bisulfite genome
		StringBuffer[] g = new StringBuffer[list.size()]; // global irrespective of bisulfite genome
		StringBuffer[] a = new StringBuffer[list.size()];

		int k = 0;

		//prepare them for operations
		for(BisulfiteAlignment alignment : list) {
			
			//filling the symbol list array with non-bisulfite sequences	
			g[k] = new StringBuffer(alignment.symbolListForLabel("reference").seqString());
			oldg[k] = new StringBuffer(alignment.symbolListForLabel("reference").seqString());
			a[k] = new StringBuffer(alignment.symbolListForLabel(alignment.getBisulfiteLabel()).seqString());
			k++;
		}
		
		//justify reference
		
		// justify multiple alignment
		
		//justifying sequences - inserting gaps
		
		char GAP_CHAR = '-';
		
		
		StringBuffer multiple = new StringBuffer(mseq);
		
		for(int i = 0; i < g.length; i++) {
			// Same algorithm as justify, but on 0-based string offsets.
			for(int p = 0;p < multiple.length();p++){
				if(p >= g[i].length()) 
					g[i].append(GAP_CHAR);
				if(g[i].charAt(p)!=(multiple.charAt(p))) {
					if ((g[i].charAt(p)) == GAP_CHAR){
						multiple.insert(p, GAP_CHAR);
						for(int j = 0;j < i;j++) {
							g[j].insert(p, GAP_CHAR);
						}
					} else if ((multiple.charAt(p)) == GAP_CHAR) {
						g[i].insert(p, GAP_CHAR);
					}
				}
			}
			
			while(g[i].length() > multiple.length()) {
				multiple.append(GAP_CHAR);
				for(int j = 0;j < i;j++) {
					g[j].append(GAP_CHAR);
				}
			}
		}
		
		mseq = new String(multiple);
		
		// justify sequences from bisulfite genome
		
		boolean primer = true;
		
		for (int p=0; p < mseq.length(); p++) { // for every unit
			if (multiple.charAt(p) == GAP_CHAR) { // if unit from ref is equal to gap
				for (int j = 0; j < a.length; j++) { // for every sequence
					if (p<oldg[j].length()) { // to deal with the ends
						// if the corresponding orig seq is not GAP,
						// it will be GAP in bisulfite seq.
						
						if (oldg[j].charAt(p)!=GAP_CHAR) { // it prevents from giving 3'gaps to 5' alignments 
							// from the same reason the beginning is also needed to be checked.
							if(primer==false) {
								// StringBuffer.insert accepts offsets 0..length, and this guard
								// keeps p within that range.
								if(a[j].length()>=p) {
									a[j].insert(p, GAP_CHAR);
									oldg[j].insert(p, GAP_CHAR);
								}
							} else {
								a[j].insert(0,GAP_CHAR);
								oldg[j].insert(0,GAP_CHAR);
							}
						
						}
					} else {
							a[j].append(GAP_CHAR);
							oldg[j].append(GAP_CHAR);
					}
				}
			} else {
				primer = false; // indicates the first non-gap symbol
			}
		}

		// putting justified sequences into DNA results
		try {
			// createDNA parses the gapped text. Characters it cannot parse raise
			// IllegalSymbolException, which is rethrown as a plain Exception.
			map.put("reference", new BisulfiteSequence(refSeq.getNamespace(),refSeq.getName(),refSeq.getAccession(),refSeq.getVersion(),DNATools.createDNA(mseq),refSeq.getSeqVersion()));
			
			for(int i = 0;i < a.length;i++) {
				
				String label = list.get(i).getBisulfiteLabel();
				BisulfiteSequence bseq = sl.getSequence(label); 
				map.put(label,new BisulfiteSequence(bseq.getNamespace(),bseq.getName(),bseq.getAccession(),bseq.getVersion(),DNATools.createDNA(a[i].toString()),bseq.getSeqVersion()));
			}
		} catch (IllegalSymbolException e) {
			message = "Wrong symbol in label " +convertException(e);
			throwException(message);
		}
	}
	//deal with dummy 
	else {
		prepareDummyMap();
	}

}

	/**
	 * Prepares map for dummy computations.
	 */
	private void prepareDummyMap() {
		map.put("reference", new BisulfiteSequence(refSeq.getNamespace(),refSeq.getName(),refSeq.getAccession(),refSeq.getVersion(),new SimpleSymbolList(refSeq.getInternalSymbolList()),refSeq.getSeqVersion()));
		
		for(int i=0; i < list.size();i++) {

			String label = list.get(i).getBisulfiteLabel();
			BisulfiteSequence bseq = sl.getSequence(label); 
			// The bisulfite row is taken from the alignment by its own label, as aligned.
			map.put(label, new BisulfiteSequence(bseq.getNamespace(),bseq.getName(),bseq.getAccession(),bseq.getVersion(),new SimpleSymbolList(list.get(i).symbolListForLabel(label)),bseq.getSeqVersion()) );
		}
	}

	/**
	 * Converts exception written onto String using StringWriter and PrintWriter.
	 * 
	 * @param e Exception
	 * @return Exception converted to String
	 */
	public String convertException(Exception e) {
		// Returns the full stack trace text, not just the message.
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
		// An empty message returns without throwing, so the caller carries on after the call.
		if(!message.equals("")) {
			throw new Exception(message);
		}
	}
	

	/**
	 * Gets the by-label justified sequence.
	 * 
	 * @param label label of sequence
	 * @return Bisulfite sequence
	 */
	public BisulfiteSequence getJustifiedSequence(String label) {
		
				// Returns null for an unknown label, or before justify or justifyStrings has run.
				return map.get(label);
		
	}

	/**
	 * Sets dummy.
	 * 
	 * @param dummy 
	 */
	public void setDummy(boolean dummy) {
		this.dummy = dummy;
	}

	/**
	 * @return the dummy
	 */
	public boolean isDummy() {
		return dummy;
	}

}
