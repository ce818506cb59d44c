/*
 * A feature on a sequence that also records its methylation context and an order number.
 * BisulfiteSequence.createFeature builds one whenever it gets the nested Template, passing that
 * template's context and orderNum to the constructor.
 */
package normetra;

import org.biojava.bio.gui.sequence.FeatureLabelRenderer;
import org.biojava.bio.seq.Feature;
import org.biojava.bio.seq.FeatureHolder;
import org.biojava.ontology.InvalidTermException;
import org.biojava.utils.ChangeVetoException;
import org.biojavax.bio.seq.RichFeature;
import org.biojavax.bio.seq.SimpleRichFeature;

public class SimpleMethylationSite extends SimpleRichFeature {
    
	public static FeatureLabelRenderer.LabelMaker LABEL_MAKER = new FeatureLabelRenderer.LabelMaker() {

		public String makeLabel(Feature f) {
			// An exact class match, so subclasses get an empty label; context CG with orderNum 3
			// gives the label CG3.
			if (f.getClass().equals(SimpleMethylationSite.class)) {
				return (((SimpleMethylationSite) f).context.getID()+((SimpleMethylationSite) f).orderNum);
			} else {
				return new String();
			}
		}
	};

	public MethylationContext context;

	public int orderNum;

	public SimpleMethylationSite(FeatureHolder sourceSeq, Feature.Template template, MethylationContext context, int orderNum) throws ChangeVetoException, InvalidTermException { 
		super(sourceSeq,template);
		this.context=context;
		this.orderNum=orderNum;
	}

	public static class Template extends RichFeature.Template {
		public MethylationContext context;

		public int orderNum;
	}

}
