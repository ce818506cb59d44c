/*
 * Checks a BisulfiteSequence over DNA with ambiguity codes: its identity against plain strings,
 * and which ambiguous positions count as polymorphic sites. It also checks that a feature built
 * from a methylation-site template becomes a SimpleMethylationSite in the sequence's feature set,
 * labeled CG1 from its context and order number.
 */
package normetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.biojava.bio.Annotation;
import org.biojava.bio.seq.DNATools;
import org.biojava.bio.seq.Feature;
import org.biojava.bio.symbol.RangeLocation;
import org.biojavax.RichObjectFactory;
import org.biojavax.ontology.ComparableTerm;
import org.junit.Test;

public class BisulfiteSequenceTest {

	private BisulfiteSequence sequence(String dna) throws Exception {
		return new BisulfiteSequence(RichObjectFactory.getDefaultNamespace(), "s", "s", 0, DNATools.createDNA(dna), 0.0);
	}

	@Test
	public void identityPolymorphicSitesAndMethylationSiteFeatures() throws Exception {
		BisulfiteSequence s = sequence("acgtacgyaR");
		// Matches at 0-based positions 0, 1, 2, 4 and 8 give 5 of 10, while the shorter acg gives
		// 0 even though it matches the start.
		assertEquals(0.5, s.getSeqIdentity("acgaaaaaaa"), 1e-9);
		assertEquals(0.0, s.getSeqIdentity("acg"), 1e-9);
		// Y, the C/T ambiguity, is no polymorphic site
		assertEquals(Arrays.asList("r_10"), s.getPolymorphicSites());

		SimpleMethylationSite.Template t = new SimpleMethylationSite.Template();
		t.location = new RangeLocation(2, 3);
		t.annotation = Annotation.EMPTY_ANNOTATION;
		ComparableTerm term = RichObjectFactory.getDefaultOntology().getOrCreateTerm("methylation site");
		t.typeTerm = term;
		t.sourceTerm = term;
		t.context = MethylationContext.CG;
		t.orderNum = 1;
		Feature f = s.createFeature(t);
		assertTrue(f instanceof SimpleMethylationSite);
		assertTrue(s.getFeatureSet().contains(f));
		assertEquals("CG1", SimpleMethylationSite.LABEL_MAKER.makeLabel(f));
	}
}
