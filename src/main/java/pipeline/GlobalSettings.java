/*
 * Holds the settings of a pipeline run: the methylation context to analyse, the heat map color
 * scheme, border drawing, input file format, readset count and the two sequence types. The fields
 * are XmlTransient, and the state is bound to XML through annotated getters instead, with colors
 * carried as packed RGB integers and the context as its ID string. Each user-facing getter and
 * setter pair carries the same runtime-retained form annotations, so reflection can read a label,
 * category, type and allowed values from either method. The copy constructor and setContextString
 * both work by reflection over public fields.
 */
package pipeline;

import java.awt.Color;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

import normetra.MethylationContext;

import svg.SVGColorScheme;

public class GlobalSettings {

	/**
	 * Describes one form entry on a getter or setter. name is the label and category groups
	 * entries (General, Output, Input, Start1, Start2 here). type is one of multiple, boolean or
	 * color in this class, and value holds a preset string such as false or rgb. start is true
	 * only on the readset and sequence type entries.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface GlobalSettingsFormAnnotation {
		public abstract String name();
		public abstract String category();
		public abstract String type();
		public abstract String value();
		public abstract String description();
		public abstract boolean partOfPipeline();
	    public abstract boolean start();
	}

	/**
	 * A runtime-retained method annotation with the name, category, type and value elements of
	 * GlobalSettingsFormAnnotation but no description or pipeline flags.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface AlternativeAnnotation {
		public abstract String name();
		public abstract String category();
		public abstract String type();
		public abstract String value();
	}

	/**
	 * A runtime-retained method annotation with only a category, a value and a description.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface GeneralAnnotation {
		public abstract String category();
		public abstract String value();
		public abstract String description();

	}

	/**
	 * Lists the choices for an entry of type multiple: values are the stored strings and
	 * descriptions the display texts, paired by index. For the readset count, Bisulfite is shown
	 * as One and oxBS as Two.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface MultipleSelectionAnnotation {
		public abstract String[] values();
		public abstract String[] descriptions();
		public abstract Class<?> valueType();
	}

	@XmlTransient
	public MethylationContext context;

	/**
	 * No accessor here; the copy constructor carries it to copies like the other public fields.
	 */
	@XmlTransient
	public boolean doAlignment;

	/**
	 * A mutable scheme; every color getter and setter below reads or writes this object rather
	 * than a field of its own.
	 */
	@XmlTransient
	public SVGColorScheme colors;

	@XmlTransient
	public boolean stroke;

	@XmlTransient
	public String fileFormat;

	@XmlTransient
	public String analysisType;

	/**
	 * Private, so Class.getFields skips it; the copy constructor copies type1 and type2 by hand
	 * after its reflective loop.
	 */
	@XmlTransient
	private String type1;
	@XmlTransient
	private String type2;

	@XmlTransient
	public String setNumber;

	@XmlTransient
	public boolean relative;

	/**
	 * Defaults are the CG context, the named color scheme, borders on, AUTO file format, one
	 * Bisulfite readset with oxBS as second type, and absolute heat map colors. doAlignment and
	 * setNumber keep the Java defaults false and null.
	 */
	public GlobalSettings() {
		this.context = MethylationContext.CG;
		this.colors = new SVGColorScheme("red-blue-white-gray");
		this.stroke = true;
		this.fileFormat="AUTO";
		this.analysisType="Bisulfite";
		this.type1="Bisulfite";
		this.type2="oxBS";
		this.relative= false;
	}

	/**
	 * The public fields and the private type1 and type2 are copied, by reference. The copy
	 * therefore shares the same SVGColorScheme, and color setters on either object change both.
	 */
	public GlobalSettings(GlobalSettings gps) {
		// Calls Object's constructor rather than this(), so the defaults above are not applied and
		// every value must come from gps.
		super();
		// getFields returns only public fields, so each public setting is copied from gps with one
		// reflective get and set. A failing field is reported, keeps its Java default, and the
		// loop goes on with the rest.
		for (Field field : GlobalSettings.class.getFields()) {
			try {
				field.set(this, field.get(gps));
			} catch (IllegalArgumentException e) {
				System.out.printf("Failure in Settings.", e);
			} catch (IllegalAccessException e) {
				System.out.printf("Failure in Settings.", e);
			}

		}
		this.type1 = gps.type1;
		this.type2 = gps.type2;
	}

	@XmlElement
	public MethylationContext getContext() {
		return this.context;
	}

	@XmlElement
	@GlobalSettingsFormAnnotation(name="Analyzed methylation context",type="multiple",value="",category="General",description="",partOfPipeline=true,start=false)
	@MultipleSelectionAnnotation(values={"CG","CHG","CHH","C","GC","GCH","HCG"},
	descriptions={"CG","CHG","CHH","C","GC","GCH","HCG"},
	valueType=String.class)
	public String getContextString() {
		return this.context.getID();
	}

	@GlobalSettingsFormAnnotation(name="Analyzed methylation context",type="multiple",value="",category="General",description="",partOfPipeline=true,start=false)
	@MultipleSelectionAnnotation(values={"CG","CHG","CHH","C","GC","GCH","HCG"},
			descriptions={"CG","CHG","CHH","C","GC","GCH","HCG"},
			valueType=String.class)
	public void setContextString(String context) {
		// Resolves the name against MethylationContext's public fields, so only its seven public
		// constants can match, and the match is case-sensitive. CHG gives MethylationContext.CHG,
		// while cg or ID find nothing. A null name makes getField throw NullPointerException,
		// which is not caught here.
		Field cf=null;
		try {
			cf=MethylationContext.class.getField(context);
		} catch (SecurityException e) {
			System.out.printf("Security violation.", e);
		} catch (NoSuchFieldException e) {
			System.out.printf("Misspelling in Settings.", e);
		}
		// unknown context names keep the current context
		if (cf == null) {
			return;
		}
		try {
			// The receiver is null because the constants are static fields.
			this.context = (MethylationContext) cf.get(null);
		} catch (IllegalArgumentException e) {
			System.out.printf("Failure in Settings.", e);
		} catch (IllegalAccessException e) {
			System.out.printf("Failure in Settings.", e);
		}
	}

	/**
	 * Returns the live scheme, so changes to it show in every color getter and in this object's
	 * XML output.
	 */
	@XmlTransient
	public SVGColorScheme getHeatMapColors() {
		return this.colors;
	}

	/**
	 * Bound to XML through this getter; the setter repeats the form annotation so either method
	 * describes the same entry.
	 */
	@XmlElement
	@GlobalSettingsFormAnnotation(name = "Relative Heatmap Colors", type = "boolean", value = "false", category = "Output", description = "If checked, the color for modification is set for the highest occuring value, not for 100%", partOfPipeline=true, start=false)
	public boolean getRelativeColors() {
		return this.relative;
	}

	@GlobalSettingsFormAnnotation(name = "Relative Heatmap Colors", type = "boolean", value = "false", category = "Output", description = "If checked, the color for modification is set for the highest occuring value, not for 100%", partOfPipeline=true, start=false)
	public void setRelativeColors(boolean rel) {
		this.relative = rel;
	}

	/**
	 * The Color setters and getters delegate to the scheme and are XmlTransient; the packed RGB
	 * methods at the end carry the colors to XML instead.
	 */
	@GlobalSettingsFormAnnotation(name = "Color for methylated", type = "color", value = "rgb", category = "Output", description = "The colors in the selected sequence correspond to methylated, unmethylated and unrecognised methylation sites as well as borders around the patterns if wanted, respectively.",partOfPipeline=true, start=false)
	public void setMethylatedColor(Color c) {
		this.colors.setMethylatedColor(c);
	}

	@XmlTransient
	@GlobalSettingsFormAnnotation(name = "Color for methylated", type = "color", value = "rgb", category = "Output", description = "The colors in the selected sequence correspond to methylated, unmethylated and unrecognised methylation sites as well as borders around the patterns if wanted, respectively.",partOfPipeline=true, start=false)
	public Color getMethylatedColor() {
		return colors.getMethylatedColor();
	}

	@GlobalSettingsFormAnnotation(name = "Color for not methylated", type = "color", value = "rgb", category = "Output", description = "The colors in the selected sequence correspond to methylated, unmethylated and unrecognised methylation sites as well as borders around the patterns if wanted, respectively.",partOfPipeline=true, start=false)
	public void setNotMethylatedColor(Color c) {
		this.colors.setNotMethylatedColor(c);
	}

	@XmlTransient
	@GlobalSettingsFormAnnotation(name = "Color for not methylated", type = "color", value = "rgb", category = "Output", description = "The colors in the selected sequence correspond to methylated, unmethylated and unrecognised methylation sites as well as borders around the patterns if wanted, respectively.",partOfPipeline=true, start=false)
	public Color getNotMethylatedColor() {
		return this.colors.getNotMethylatedColor();
	}

	@GlobalSettingsFormAnnotation(name = "Color for no data", type = "color", value = "rgb", category = "Output", description = "The colors in the selected sequence correspond to methylated, unmethylated and unrecognised methylation sites as well as borders around the patterns if wanted, respectively.",partOfPipeline=true, start=false)
	public void setNoDataColor(Color c) {
		this.colors.setNoDataColor(c);
	}

	@XmlTransient
	@GlobalSettingsFormAnnotation(name = "Color for no data", type = "color", value = "rgb", category = "Output", description = "The colors in the selected sequence correspond to methylated, unmethylated and unrecognised methylation sites as well as borders around the patterns if wanted, respectively.",partOfPipeline=true, start=false)
	public Color getNoDataColor() {
		return this.colors.getNoDataColor();
	}

	@GlobalSettingsFormAnnotation(name = "Color for stroke", type = "color", value = "rgb", category = "Output", description = "The colors in the selected sequence correspond to methylated, unmethylated and unrecognised methylation sites as well as borders around the patterns if wanted, respectively.",partOfPipeline=true, start=false)
	public void setStrokeColor(Color c) {
		this.colors.setStrokeColor(c);
	}

	@XmlTransient
	@GlobalSettingsFormAnnotation(name = "Color for stroke", type = "color", value = "rgb", category = "Output", description = "The colors in the selected sequence correspond to methylated, unmethylated and unrecognised methylation sites as well as borders around the patterns if wanted, respectively.",partOfPipeline=true, start=false)
	public Color getStrokeColor() {
		return this.colors.getStrokeColor();
	}

	@XmlElement
	@GlobalSettingsFormAnnotation(name = "Borders around patterns", type = "boolean", value = "false", category = "Output", description = "If enabled the patterns have a border around them.",partOfPipeline=true, start=false)
	public boolean getStroke() {
		return stroke;
	}

	@GlobalSettingsFormAnnotation(name = "Borders around patterns", type = "boolean", value = "false", category = "Output", description = "If enabled the patterns have a border around them.",partOfPipeline=true, start=false)
	public void setStroke(boolean str) {
		this.stroke = str;
	}

	/**
	 * Stored as given: the annotation offers AUTO, FASTA and FASTQ, but any string is accepted.
	 */
	@GlobalSettingsFormAnnotation(name = "File format", type = "multiple", value = "", category = "Input", description = "File format of the sequence files",partOfPipeline=true, start=false)
	@MultipleSelectionAnnotation(values={"AUTO","FASTA","FASTQ"},
			descriptions={"AUTO","FASTA","FASTQ"},
			valueType=String.class)
	public void setFileFormat(String ff) {
		this.fileFormat = ff;
	}

	@XmlElement
	@GlobalSettingsFormAnnotation(name = "File format", type = "multiple", value = "", category = "Input", description = "File format of the sequence file",partOfPipeline=true, start=false)
	@MultipleSelectionAnnotation(values={"AUTO","FASTA","FASTQ"},
	descriptions={"AUTO","FASTA","FASTQ"},
	valueType=String.class)
	public String getFileFormat() {
		return this.fileFormat;
	}

	/**
	 * Holds Bisulfite for one readset or oxBS for two, as the descriptions One and Two show; any
	 * string is stored unchanged.
	 */
	@GlobalSettingsFormAnnotation(name = "Number of Readsets", type = "multiple", value = "", category = "Start1", description = "Number of Readsets",partOfPipeline=true, start=true)
	@MultipleSelectionAnnotation(values={"Bisulfite","oxBS"},
	descriptions={"One","Two"},
	valueType=String.class)
	public void setAnalysisType(String at) {
		this.analysisType = at;
	}

	@XmlElement
	@GlobalSettingsFormAnnotation(name = "Number of Readsets", type = "multiple", value = "", category = "Start1", description = "Number of Readsets",partOfPipeline=true, start=true)
	@MultipleSelectionAnnotation(values={"Bisulfite","oxBS"},
	descriptions={"One","Two"},
	valueType=String.class)
	public String getAnalysisType() {
		return this.analysisType;
	}

	/**
	 * Only Bisulfite is offered for the first read files; the setter stores any string unchanged.
	 */
	@GlobalSettingsFormAnnotation(name = "Sequence type 1", type = "multiple", value = "", category = "Start2", description = "Analysis type for the first read files",partOfPipeline=true, start=true)
	@MultipleSelectionAnnotation(values={"Bisulfite"},
	descriptions={"Bisulfite"},
	valueType=String.class)
	public void setType1(String at) {
		this.type1 = at;
	}

	@XmlElement
	@GlobalSettingsFormAnnotation(name = "Sequence type 1", type = "multiple", value = "", category = "Start2", description = "Analysis type for the first read files",partOfPipeline=true, start=true)
	@MultipleSelectionAnnotation(values={"Bisulfite"},
	descriptions={"Bisulfite"},
	valueType=String.class)
	public String getType1() {
		return this.type1;
	}

	/**
	 * Offers oxBS, TAB, fCAB or CAB for the second read files, stored unchanged.
	 */
	@GlobalSettingsFormAnnotation(name = "Sequence type 2", type = "multiple", value = "", category = "Start2", description = "Analysis type for the second read files",partOfPipeline=true, start=true)
	@MultipleSelectionAnnotation(values={"oxBS","TAB","fCAB","CAB"},
	descriptions={"oxBS","TAB","fCAB","CAB"},
	valueType=String.class)
	public void setType2(String at) {
		this.type2 = at;
	}

	@XmlElement
	@GlobalSettingsFormAnnotation(name = "Sequence type 2", type = "multiple", value = "", category = "Start2", description = "Analysis type for the second read files",partOfPipeline=true, start=true)
	@MultipleSelectionAnnotation(values={"oxBS","TAB","fCAB","CAB"},
	descriptions={"oxBS","TAB","fCAB","CAB"},
	valueType=String.class)
	public String getType2() {
		return this.type2;
	}

	/**
	 * Serializes the color as Color.getRGB, which packs alpha, red, green and blue into one int;
	 * opaque red gives 0xFFFF0000, that is -65536.
	 */
	@XmlElement
	public int getMethylatedColorRGB(){
		return colors.getMethylatedColor().getRGB();
	}

	/**
	 * new Color(int) reads only the red, green and blue bits and sets alpha to 255, so a partly
	 * transparent color comes back opaque after an XML round trip.
	 */
	public void setMethylatedColorRGB(int c){
		colors.setMethylatedColor(new Color(c));
	}

	/**
	 * Same packing and alpha handling as the methylated color pair.
	 */
	@XmlElement
	public int getNotMethylatedColorRGB(){
		return colors.getNotMethylatedColor().getRGB();
	}

	public void setNotMethylatedColorRGB(int c){
		colors.setNotMethylatedColor(new Color(c));
	}

	@XmlElement
	public int getNoDataColorRGB(){
		return colors.getNoDataColor().getRGB();
	}

	public void setNoDataColorRGB(int c){
		colors.setNoDataColor(new Color(c));
	}

	/**
	 * Stroke color pair, packed and restored the same way as the other three colors.
	 */
	@XmlElement
	public int getStrokeColorRGB(){
		return colors.getStrokeColor().getRGB();
	}

	public void setStrokeColorRGB(int c){
		colors.setStrokeColor(new Color(c));
	}

}
