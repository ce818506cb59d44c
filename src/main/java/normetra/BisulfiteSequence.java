package normetra;

import java.util.ArrayList;

import org.biojava.bio.BioException;
import org.biojava.bio.seq.DNATools;
import org.biojava.bio.seq.Feature;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.biojava.bio.symbol.SimpleSymbolList;
import org.biojava.bio.symbol.Symbol;
import org.biojava.bio.symbol.SymbolList;
import org.biojava.ontology.InvalidTermException;
import org.biojava.utils.ChangeEvent;
import org.biojava.utils.ChangeSupport;
import org.biojava.utils.ChangeVetoException;
import org.biojavax.Namespace;
import org.biojavax.bio.seq.RichSequence;
import org.biojavax.bio.seq.SimpleRichSequence;

/**
 * Class that represents a bisulfite sequence
 */
public class BisulfiteSequence extends SimpleRichSequence {

	/**
	 * Creates an empty BisulfiteSequence object
	 */
	public BisulfiteSequence() {
		super();
	}

	/**
	 * Creates an BisulfiteSequence object as copy from a SimpleRichSequence object
	 * @param srs SimpleRichSequence object
	 */
	public BisulfiteSequence (SimpleRichSequence srs){
		// Only namespace, name, accession, version, symbols and sequence version are taken from
		// srs. Its features and annotations are not carried over.
		super(srs.getNamespace(), srs.getName(), srs.getAccession(), srs.getVersion(), new SimpleSymbolList (srs.getInternalSymbolList()), srs.getSeqVersion());
	}

	/**
	 * Creates an BisulfiteSequence
	 * @param ns Namespace
	 * @param name name of the sequence
	 * @param accession accession of the sequence
	 * @param version version of the sequence
	 * @param sl SymbolList
	 * @param seqVersion sequence version
	 */
	public BisulfiteSequence(Namespace ns, String name, String accession,
			int version, SymbolList sl, Double seqVersion) {
		super(ns, name, accession, version, sl, seqVersion);
	}

	/**
	 * This method returns the String representation of the BisulfiteSequence
	 * @return String
	 */
	public String getSeqString(){
		return this.getStringSequence();
	}

	/**
	 * Returns an double value that represents the sequence identity to a given char array (function does not do the alignment!)
	 * @param sequenceToCompare sequence to compare with
	 * @return fraction of identical positions, 0.0 if the lengths differ
	 */
	public double getSeqIdentity(char[] sequenceToCompare){
		char[] seqArray = this.getStringSequence().toCharArray();
		// Sequences of different length score 0.0, the same as no matching positions, because no
		// alignment is attempted.
		if(seqArray.length!=sequenceToCompare.length){
			return 0.0;
		}
		else{
			double si=0.0;
			for(int i=0; i<seqArray.length;i++){
				if(seqArray[i]==sequenceToCompare[i]){
					// Each match adds 1/length. For example, 3 matches out of 4 gives 0.75. Two
					// empty arrays leave the loop unrun and score 0.0.
					si+=1.0/seqArray.length;
				}
			}
			return si;
		}
	}

	/**
	 * Returns an double value that represents the sequence identity to a given String (function does not do the alignment!)
	 * @param sequenceToCompare sequence to compare with
	 * @return fraction of identical positions, 0.0 if the lengths differ
	 */
	public double getSeqIdentity(String sequenceToCompare){
		// A null argument throws NullPointerException here.
		char[] seq=sequenceToCompare.toCharArray();
		return this.getSeqIdentity(seq);
	}

	/**
	 * Special method that is responsible for the creation of Features, specially MethylationSites
	 * @param ft Template
	 * @return Feature
	 * @throws BioException
	 * @throws ChangeVetoException
	 */
	@Override
	public Feature createFeature(Feature.Template ft) throws BioException, ChangeVetoException {
		Feature o = null;
		if (ft instanceof SimpleMethylationSite.Template) {
			// try to create SimpleMethylationSite.
			try {
				o = new SimpleMethylationSite(this, ft, ((SimpleMethylationSite.Template)ft).context , ((SimpleMethylationSite.Template)ft).orderNum);
			} catch (InvalidTermException e) {
				throw new BioException(e, "Could not create the methylation site");
			}
			// With listeners, the pre-change event fires before the add, so a veto raised there
			// stops the feature from being added. Holding the ChangeSupport lock keeps the events
			// and the add together.
			if (!this.hasListeners(RichSequence.FEATURES)) {
				this.getFeatureSet().add(o);
			} else {
				ChangeEvent ce = new ChangeEvent(this, RichSequence.FEATURES, o, null);
				ChangeSupport cs = this.getChangeSupport(RichSequence.FEATURES);
				synchronized (cs) {
					cs.firePreChangeEvent(ce);
					this.getFeatureSet().add(o);
					cs.firePostChangeEvent(ce);
				}
			}
		}
		else{o=super.createFeature(ft);}
		return o;
	}

	/**
	 * This method detects and returns polymorphic sites in the internal symbol list
	 * @return list of polymorphic sites
	 */
	public ArrayList<String> getPolymorphicSites(){
		ArrayList<String> sites= new ArrayList<String>();
		SymbolList rsl=this.getInternalSymbolList();
		// BioJava symbol lists are 1-based, so positions run from 1 to length and are reported
		// that way.
		for(int i=1;i<=rsl.length();i++){
			Symbol s=rsl.symbolAt(i);
			// Only symbols that are neither plain atomic bases nor the gap are reported. The check
			// compares class names as strings. Y, the C/T ambiguity, is never reported.
			if(!s.getClass().toString().equals("class org.biojava.bio.symbol.AlphabetManager$WellKnownAtomicSymbol") &&
			   !s.getClass().toString().equals("class org.biojava.bio.symbol.AlphabetManager$WellKnownGapSymbol") &&
			   !s.equals(DNATools.y())){
				try {
					// Entries read token, underscore, position. For example, an R at position 12
					// gives "r_12".
					sites.add(DNATools.dnaToken(s)+"_"+i);
				} catch (IllegalSymbolException e) {
					e.printStackTrace();
				}
			}

		}
		return sites;
	}

}
