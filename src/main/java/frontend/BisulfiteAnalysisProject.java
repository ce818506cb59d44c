package frontend;

import genomic.LocationFetcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

import logmanager.BiQError;
import logmanager.BiQLogManager;

import pipeline.PipelineSettings;

/**
 * Project whose read sets are grouped either by sample or by reference, depending on dataModel.
 * Each read set is one sample/reference pair.
 */
public class BisulfiteAnalysisProject implements IAnalysisProject<ReadSet,BisulfiteSample,BisulfiteReference>{
	
	// type of project, always "Bisulfite"
	private final String TYPE = "Bisulfite";
	//name of project, used to display it in list
	@XmlAttribute
	protected String projectName;
	@XmlElement
	protected String type1;
	//default output directory in which to store output
	private String outDir;
	//the data model: 0 collects read sets by sample, 1 by reference
	private int dataModel;
	//the application
	private Application app;
	// ---------------------Error Logger variables------------------
	private BiQError error;
	private BiQLogManager manager;
	private String source;
	
	
	/**
	 * The overridden contains compares by name, so addSample skips a second sample with an
	 * existing name. The argument must be a BisulfiteSample or the cast throws. remove() still
	 * uses equals, not this name check.
	 */
	private ArrayList<BisulfiteSample> samples = new ArrayList<BisulfiteSample>(){
		
		@Override
		public boolean contains(Object o){
			for(BisulfiteSample s : this){
				if(s.getName().equals(((BisulfiteSample) o).getName()))
					return true;
			}
			return false;
		}
	};
			

	/**
	 * The overridden contains compares by name, so addReference skips a second reference with an
	 * existing name. The argument must be a BisulfiteReference.
	 */
	private ArrayList<BisulfiteReference> references = new ArrayList<BisulfiteReference>(){
		
		@Override
		public boolean contains(Object o){
			for(BisulfiteReference r : this){
				if(r.getName().equals(((BisulfiteReference) o).getName()))
					return true;
			}
			return false;
		}
	};
	
	
	
	protected HashMap<ReadSet, String[][]> summaryDataMap = new HashMap<ReadSet,String[][]>();
	
	/**
	 * Contains for each reference and sample an array of doubles. Each double corresponds to a CpG in
	 * the reference and holds the fraction of the sample's reads in which it was found methylated
	 * (reads with an "x" at that position are not counted).
	 */
	protected HashMap<BisulfiteReference, HashMap<BisulfiteSample, Double[]>> meanMethProfiles = 
			new HashMap<BisulfiteReference,HashMap<BisulfiteSample,Double[]>>();
	
	boolean showHeatMap = true;

	/**
	 * Genome string used for the fetch location service, e.g. "human_genomic" or "mouse_genomic"
	 */
	private String genome;
	private HashMap<String, String> genomeStringsMap = new HashMap<String,String>(){
		{
			put("Human", "human_genomic");
			put("Mouse", "mouse_genomic");}
	};

	// Empty constructor
	private BisulfiteAnalysisProject(){}
	
	/**
	 * Constructor
	 * Initializes and sets parameters
	 * 
	 * @param name the project name
	 * @param a the application
	 */
	public BisulfiteAnalysisProject(String name, Application a){
		this.projectName = name;
		this.app=a;
		this.error=new BiQError();
		this.manager=new BiQLogManager();
		this.source="Bisulfite Analysis Project";
		// With no application, type1 stays null. setType1 then needs app set before it is called.
		if(a!=null)
			this.type1 = a.getGps().getType1();
		else
			this.type1 = null;
	}
	
	//-----------------------------Get and Set methods----------------------------------------
	
	@Override
	public Application getApp() {
		return app;
	}

	@Override
	public void setApp(Application a) {
		this.app = a;
	}
	
	
	/**
	 * Registers the read set with both its sample and its reference, so either data model can find
	 * it.
	 */
	public void addReadSet(ReadSet brs){
		brs.getBisulfiteSample().addReadSet(brs);
		brs.getBisulfiteReference().addReadSet(brs);
		updateDataset(brs);
	}
	
	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public boolean hasSamples() {
		if(samples.size()>0)
			return true;
		else
			return false;
	}
	
	@Override
	public boolean hasReferences() {
		if(references.size()>0)
			return true;
		else
			return false;
	}
	
	@Override
	public String toString() {
		return this.projectName;
	}

	@Override
	public void addSample(BisulfiteSample sample) {
		if(!samples.contains(sample))
			samples.add(sample);
	}

	@Override
	public void addReference(BisulfiteReference reference){
		if(references == null)
			references = new ArrayList<BisulfiteReference>();
		
		if(!references.contains(reference)){
			references.add(reference);
		}
	}

	@Override
	public void removeSample(BisulfiteSample sample) {
		// Detach each read set from its reference first, so the reference side holds no read set
		// of a removed sample.
		for(ReadSet brs : sample.readSets){
			brs.getBisulfiteReference().removeReadSet(brs);
		}
		samples.remove(sample);
		// With no samples left, grouping by sample would list nothing, so switch to grouping by
		// reference.
		if(!hasSamples())
			setDataModel(1);
	}

	@Override
	public void removeReference(BisulfiteReference reference) {
		for(ReadSet brs : reference.readSets){
			brs.getBisulfiteSample().removeReadSet(brs);
		}
		references.remove(reference);
		// With no references left, switch to grouping by sample.
		if(!hasReferences())
			setDataModel(0);
	}

	/**
	 * Model 0 collects through samples, model 1 through references; any other value gives an empty
	 * list.
	 */
	public ArrayList<ReadSet> getAllReadSets(){
		ArrayList<ReadSet> list = new ArrayList<ReadSet>();
		
		if(this.dataModel == 0){
			for(BisulfiteSample sample : samples){
				if(sample.getAllReadSets()!=null)
					list.addAll(sample.getAllReadSets());
			}
		}
		else if(this.dataModel == 1){

			for(BisulfiteReference reference : references){
				list.addAll(reference.getAllReadSets());
			}
		}
		return list;
	}

	@Override
	@XmlAttribute
	public String getOutDir(){
		return outDir;
	}
	
	@Override
	public void setOutDir(String outDir) {
		this.outDir = outDir;
		if(getAllReadSets()!=null){
			for(ReadSet rs : getAllReadSets()){
				// Each read set writes to outDir/sampleName/referenceName, e.g. "/out", "S1", "R2"
				// gives "/out/S1/R2".
				rs.getPipelineSettings().setOutDir(new File(new File(outDir, rs.getBisulfiteSample().getName()),rs.getBisulfiteReference().getName()).getAbsolutePath() );
			}
		}
	}

	/**
	 * @return the samples
	 */
	@Override
	@XmlElement
	public ArrayList<BisulfiteSample> getSamples() {
		
		return samples;
	}

	/**
	 * @param samples the samples to set
	 */
	@Override
	public void setSamples(ArrayList<BisulfiteSample> samples) {
		this.samples = samples;
	}
	
	public ReadSet getReadSet(BisulfiteSample s, BisulfiteReference r){
		for(ReadSet rs : getAllReadSets()){
			// Returns the first match by equals; getReadSetByNames matches by name instead.
			if(rs.getBisulfiteSample().equals(s) &&rs.getBisulfiteReference().equals(r))
				return rs;
		}
		return null;
	}
	
	public ReadSet getReadSetByNames(String s, String r){
		for(ReadSet rs : getAllReadSets()){
			if(rs.getBisulfiteSample().getName().equals(s)&& rs.getBisulfiteReference().getName().equals(r))
				return rs;
		}
		return null;
	}

	@Override
	public void initDatasets() {
		//datasets are updated by addReadSet()
	}
	
	/**
	 * Read sets without summary data are skipped. A later call for the same read set replaces its
	 * entries.
	 */
	public void updateDataset(ReadSet brs){
		String[][] data = brs.getBisulfiteSummaryData();
		if(data!=null){
			summaryDataMap.put(brs, data);
			String[][] resultsTable = brs.getBisulfiteResultsTable();
			
			if(resultsTable != null){
				ArrayList<Double> meth = new ArrayList<Double>();
				int col = 4;
				for(int i = 0; i<resultsTable.length; i++){
					meth.add(Double.parseDouble(resultsTable[i][col]));
				}
				
				if(!meanMethProfiles.containsKey(brs.getBisulfiteReference()))
					meanMethProfiles.put(brs.getBisulfiteReference(), new HashMap<BisulfiteSample, Double[]>());
				
				// Column 3 holds one pattern string per read. Every row is read up to the length
				// of the first row's string.
				Double[] profile = new Double[resultsTable[0][3].length()];
				Double[] den = new Double[resultsTable[0][3].length()];
				for(int i = 0; i<resultsTable[0][3].length(); i++){
					// NaN marks a CpG not yet seen as "0" or "1". Double.equals treats NaN as
					// equal to NaN, so the checks below work on boxed values.
					profile[i] = Double.NaN;
					den[i] = (double)resultsTable.length;
				}
				
				// Example for one CpG over 4 reads with "1", "0", "x", "1": count 2, denominator 4
				// - 1 = 3, profile 0.667. If every read is "x", the value stays NaN.
				for(int i = 0; i<resultsTable.length; i++){
					for(int j = 0; j<resultsTable[0][3].length(); j++){
						String lett = new String(new char[]{resultsTable[i][3].charAt(j)});
						if(lett.equals("1")){
							if(!profile[j].equals(Double.NaN))
								profile[j]++;
							else
								profile[j] = 1.;
						}else if(lett.equals("0")){
							if(profile[j].equals(Double.NaN))
								profile[j]=0.;
								
						}else if(lett.equals("x")){
							den[j]--;
						}
					}
				}
				for(int i = 0; i<profile.length; i++){
					profile[i] /= den[i];
				}
				
				meanMethProfiles.get(brs.getBisulfiteReference()).put(brs.getBisulfiteSample(), profile);
				
			}
		}
		
	}

	/**
	 * @return the references
	 */
	@Override
	@XmlElement
	public ArrayList<BisulfiteReference> getReferences() {
		return references;
	}

	/**
	 * @return the dataModel
	 */
	@Override
	@XmlElement
	public int getDataModel() {
		return dataModel;
	}

	/**
	 * @param dataModel the dataModel to set
	 */
	@Override
	public void setDataModel(int dataModel) {
		this.dataModel = dataModel;
	}

	
	/**
	 * Creates the project structure - samples and references - based on a tab separated table containing 
	 * a header line and then for each read set: the sample name, the path to the reference file,
	 * the path to the read file and, for two read sets, the path to the second read file
	 * @param tableFile
	 */
	@Override
	public void projectStructureFromTable(File tableFile){
		// The project's own object for each name, else the first one made in this file, is the one
		// the read set is built from, so rows with the same name share it.
		HashMap<String,BisulfiteSample> samplesMap = new HashMap<String,BisulfiteSample>();
		HashMap<String,BisulfiteReference> referencesMap = new HashMap<String,BisulfiteReference>();
		for(BisulfiteSample s : samples)
			samplesMap.put(s.getName(), s);
		for(BisulfiteReference r : references)
			referencesMap.put(r.getName(), r);
		ArrayList<String> noFiles = new ArrayList<String>();
		ArrayList<String> errFiles = new ArrayList<String>();
		String str;
		BisulfiteSample sample;
		BisulfiteReference reference;
		File refFile;
		boolean existingRef = false;
 
		if(!tableFile.exists())
			return;
		try(BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(tableFile)))){
			String[] row = null;
			// The first line is a header and is read once and dropped; the loop reads the next
			// line at its top.
			str = in.readLine();
			while(str!=null){
				str = in.readLine();
				if(str != null){
					row = str.replaceFirst("\n", "").split("\t");
					
					//check if ref path is relative to the table file
					//find table file path
					String tablePath = tableFile.getAbsolutePath().substring(0, tableFile.getAbsolutePath().lastIndexOf(File.separator));
					// The reference path is joined to the table's directory. An absolute-looking
					// path such as "/refs/a.fa" under "/data" becomes "/data/refs/a.fa".
					if(row[1].startsWith(File.separator)){
						existingRef = new File(tablePath + row[1]).exists();
					}else{
						//add separator before the relative path
						tablePath = tablePath + File.separator;
						existingRef = new File(tablePath + row[1]).exists();
					}
										
					//--------------- TAKE care of Sample -------------------------------
					sample = new BisulfiteSample(row[0]);
					this.addSample(sample);
					
					//check if sample already exists in map, if not, add it
					if(! samplesMap.containsKey(sample.getName()))
						samplesMap.put(sample.getName(), sample);
					
					//take care of reference
					if(existingRef)
						reference = new BisulfiteReference(tablePath + row[1]);
					else
						reference = new BisulfiteReference(row[1]);
					
					if(! referencesMap.containsKey(reference.getName()))
						referencesMap.put(reference.getName(), reference);
					
					//add reference to project
					this.addReference(reference);
					
					//check if file exists
					refFile = new File(reference.getFilePath());
					// Missing and badly named files are only collected here. Every row is still
					// turned into a read set, and problems are reported after the loop.
					if(!refFile.isFile()){
						noFiles.add(row[1]);
					}
					// The extension keeps its dot and is lowercased, e.g. "Ref.FA" gives ".fa"; a name
					// without a dot is taken whole and so has the wrong format.
					String format=row[1].substring(Math.max(0, row[1].lastIndexOf("."))).toLowerCase();
					if(!checkFileFormat(format)){
						errFiles.add(row[1]);
					}
					
					
					//-------------Take care of read set-------------------
					ReadSet brs = new ReadSet(samplesMap.get(sample.getName()),referencesMap.get(reference.getName()));
					
					PipelineSettings ps = new PipelineSettings();
					String outdir = new File( new File(this.getOutDir(), sample.getName()), reference.getName()).getAbsolutePath();
					ps.setOutDir(outdir);
					brs.setPipelineSettings(ps);
					
					// Column 2 holds the read file, column 3 the second read file of two read sets.
					for(int c = 2; c < row.length && c < 4; c++){
						if(existingRef){
							if(new File(tablePath + row[c]).exists())
								brs.addBisulfiteReadFile(tablePath + row[c]);
						}else if(new File(row[c]).exists())
							brs.addBisulfiteReadFile(row[c]);
					}
					this.addReadSet(brs);
					
					for(int c = 2; c < row.length && c < 4; c++){
						File readFile = new File(existingRef ? tablePath + row[c] : row[c]);
						if(!readFile.isFile()){
							noFiles.add(row[c]);
						}
						String readFormat=row[c].substring(Math.max(0, row[c].lastIndexOf("."))).toLowerCase();
						if(!checkFileFormat(readFormat)){
							errFiles.add(row[c]);
						}
					}
				}
			}
			
			// Missing files are reported ahead of format errors; when both occur, only the missing
			// files reach the user.
			if(noFiles.size()>0){
    			throw new FileNotFoundException();
    		}
    		else if(errFiles.size()>0){
    			throw new IllegalArgumentException();
    		}
		}catch (FileNotFoundException exception) {
			String message= "";
			if(noFiles.size()>1){
	        	message="Files ";
	        	for(int i=0;i< noFiles.size();i++){
	        		message+=noFiles.get(i);
	        		if(i< noFiles.size()-1)
	        			message+=", ";
	        	}
	        	message+=" do not exist.";
	        }else if(noFiles.size()==1){
	        	message="File "+noFiles.get(0)+" does not exist.";
	        }
			message+=" Remove file or change path and load data again.";
			this.collectEventInfo(message,this.source,exception);
	    	manager.handleEvent(error);	
		}	catch (IOException exception) {
	    	if(errFiles.size()>1){
	    		this.collectEventInfo("Cannot open files.", this.source, exception);
	        }else{
	        	this.collectEventInfo("Cannot open file.", this.source, exception);
	        }
	    	manager.handleEvent(error);
      }catch(IllegalArgumentException exception){
    	  String message="";
    	  if(errFiles.size()>1){
          	message="Files ";
          	for(int i=0;i< errFiles.size();i++){
          		message+=errFiles.get(i);
          		if(i<errFiles.size()-1)
          			message+=", ";
          	}
          	message+=" have wrong file format.";
          }else if(errFiles.size()==1){
          	message="File "+errFiles.get(0)+" has wrong file format.";
          }
			message+=" Correct file name and load data again.";
			this.collectEventInfo(message,this.source,exception);
    	  manager.handleEvent(error);
      }
	}
	
	/**
	 * Collect all information about exception for error panel
	 */
	public void collectEventInfo(String message, String source, Exception e){
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		error.setMessage(message);
		error.setSource(source);
		error.setTimestamp(timestamp);
		error.convertException(e);
	}
	
	/**
	 * Accepts FASTA and FASTQ extensions, lowercase with the leading dot.
	 */
	public boolean checkFileFormat(String extension)throws IllegalArgumentException {
		boolean check=false;
		if((extension.equals(".fasta"))||(extension.equals(".fas"))||(extension.equals(".fna"))||(extension.equals(".frn"))||
				(extension.equals(".ffn"))||(extension.equals(".fa"))||(extension.equals(".faa"))||(extension.equals(".mpfa"))||
				(extension.equals(".fsa"))||(extension.equals(".fq"))||(extension.equals(".fastq"))){
			check=true;
		}
		return check;
	}

	@Override
	public String getGenome() {
		return genome;
	}

	@Override
	public void setGenome(String genome) {
		this.genome = genome;
	}
	
	@Override
	public String getGenomeString(){
		//retrieve key from value
		for(Map.Entry<String,String> e : genomeStringsMap.entrySet()){
			if(e.getValue().equals(this.genome))
				return e.getKey();
		}
		return null;
	}
	
	@Override
	public void setGenomeString(String gs){
		// An unknown display name clears the genome to null.
		if(genomeStringsMap.containsKey(gs))
			this.genome = genomeStringsMap.get(gs);
		else
			this.genome = null;
	}


	@Override
	public void updateAllDatasets() {
		for(ReadSet brs : getAllReadSets()){
			updateDataset(brs);
		}
	}

	/**
	 * Fetches the reference locations in a background thread.
	 */
	@Override
	public void fetchLocations() {
		// Runs on its own thread and returns at once.
		new Thread(new LocationFetcher(this)).start();
	}

	@Override
	@XmlTransient
	public HashMap<BisulfiteReference, HashMap<BisulfiteSample, Double[]>> getMeanMethProfiles() {
		return meanMethProfiles;
	}
	
	public ArrayList<ReadSet> getNotAnalyzed(){
		ArrayList<ReadSet> notAnalyzed = new ArrayList<ReadSet>();
		for(ReadSet brs : getAllReadSets()){
			if(!brs.hasOutput())
				notAnalyzed.add(brs);
		}
		return notAnalyzed;
	}

	@Override
	public boolean isNotAnalyzed() {
		// An empty project is neither not-analyzed nor one-analyzed.
		for(ReadSet brs : getAllReadSets()){
			if(!brs.hasOutput())
				return true;
		}
		return false;
	}
	
	@Override
	public boolean isOneAnalyzed() {
		for(ReadSet brs : getAllReadSets()){
			if(brs.hasOutput())
				return true;
		}
		return false;
	}

	@Override
	public HashMap<ReadSet, String[][]> getBisulfiteSummaryDataMap() {
		return summaryDataMap;
	}

	public void setSummaryDataMap(HashMap<ReadSet, String[][]> summaryDataMap) {
		this.summaryDataMap = summaryDataMap;
	}


	@Override
	public String getName() {
		return projectName;
	}

	@Override
	public void setName(String name) {
		projectName = name;
	}
	
	@Override
	public String getProjectType() {
		return TYPE;
	}

	@Override
	@XmlTransient
	public String getType1() {
		return this.type1;
	}

	public void setType1(String type1) {
		this.type1 = type1;
		// Also pushes the value into the application's settings; app must not be null.
		this.app.getGps().setType1(type1);
	}

	
}
