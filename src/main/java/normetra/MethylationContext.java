package normetra;

import javax.xml.bind.annotation.XmlElement;

import org.biojava.bio.seq.DNATools;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.biojava.utils.regex.PatternFactory;

/**
 * Class for the Bisulfite sequencing context (e.g. CG, GC, GCH...)
 */
public class MethylationContext {

	private static char gch = getGapChar();
	/** methylation context CG **/
	public static MethylationContext CG = new MethylationContext("CG",
			"c"+gch+"*g", "t"+gch+"*g","c"+gch+"*[act]", "t"+gch+"*[gact]" );
	/** methylation context CHG **/
	public static MethylationContext CHG = new MethylationContext("CHG",
			"c"+gch+"*[act]"+gch+"*g", "t"+gch+"*[act]"+gch+"*g","c"+gch+"*[actg]"+gch+"*[act]"+"??", "t"+gch+"*[actg]"+gch+"*[act]"+"??" );
	/** methylation context CHH **/
	public static MethylationContext CHH = new MethylationContext("CHH",
			"c"+gch+"*[act]"+gch+"*[act]", "t"+gch+"*[act]"+gch+"*[act]","c"+gch+"*g"+gch+"*g"+"??", "t"+gch+"*g"+gch+"*g"+"??");
	/** methylation context C **/
	public static MethylationContext C = new MethylationContext("C",
			"c","t", "c", "t");
	/** methylation context GC **/
	public static MethylationContext GC = new MethylationContext("GC",
			"g"+gch+"*c", "g"+gch+"*t","[act]"+gch+"*c", "[gact]"+gch+"*t");
	/** methylation context GCH **/
	public static MethylationContext GCH = new MethylationContext("GCH",
			"g"+gch+"*c"+gch+"*[act]", "g"+gch+"*t"+gch+"*[act]", "[act]"+"??"+gch+"*c"+gch+"*[actg]", "[act]"+"??"+gch+"*t"+gch+"*[actg]");
	/** methylation context HCG **/
	public static MethylationContext HCG = new MethylationContext("HCG",
			"[act]"+gch+"*c"+gch+"*g", "[act]"+gch+"*t"+gch+"*g", "[actg]"+gch+"*c"+gch+"*[act]"+"??", "[actg]"+gch+"*t"+gch+"*[act]"+"??");
	
	protected String ID;
	protected String regexpMeth;
	protected String regexpUmeth;
	protected String regexpComplementMeth;
	protected String regexpComplementUmeth;

	MethylationContext(){};
	MethylationContext(String ID, 
			String regexpMeth,
			String regexpUmeth,
			String regexpComplementMeth,
			String regexpComplementUmeth){
		this.ID=ID;
		this.regexpMeth=regexpMeth;
		this.regexpUmeth=regexpUmeth;
		this.regexpComplementMeth=regexpComplementMeth;
		this.regexpComplementUmeth=regexpComplementUmeth;
	}

	/**
	 * Returns the ID of the methylation context
	 * @return ID
	 */
	@XmlElement
	public String getID(){
		return ID;
	}
	/**
	 * Returns regexpMeth
	 * @return regexpMeth
	 */
	@XmlElement 
	public String getMethylatedState(){
		return regexpMeth;
	}
	/**
	 * Returns regexpUmeth
	 * @return regexpUmeth
	 */
	@XmlElement
	public String getUnmethylatedState(){
		return regexpUmeth;
	}
	/**
	 * Returns regexpComplementMeth
	 * @return regexpComplementMeth
	 */
	@XmlElement
	public String getComplementMethylatedState(){
		return regexpComplementMeth;
	}
	/**
	 * Returns regexpComplementUmeth
	 * @return regexpComplementUmeth
	 */
	@XmlElement
	public String getComplementUnmethylatedState(){
		return regexpComplementUmeth;
	}

	/**
	 * Returns the gap char for the DNA alphabet
	 * @return gch
	 */
	static public char getGapChar(){
		char gch = '\u0000';
		try {
			gch = PatternFactory.makeFactory(DNATools.getDNA()).charValue(DNATools.getDNA().getGapSymbol());
		} catch (IllegalSymbolException e) {
			e.printStackTrace();
		}
		return gch;
	}
}
