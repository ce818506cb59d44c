/*
 * Declares what an analysis project offers, generic over its read set type R, sample type S and
 * reference type F: adding and removing samples and references, output directory, genome, data
 * model and name settings, building its structure from a table file, and reading back results as
 * per-read-set summary rows and mean methylation profiles keyed by reference and then sample.
 */
package frontend;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * An analysis project of read sets R, each joining a sample S and a reference F.
 */
public interface IAnalysisProject<R, S, F> {

	public Application getApp();

	public void setApp(Application a);

	public String getType();

	public boolean hasSamples();

	public boolean hasReferences();

	public void addSample(S sample);

	public void addReference(F reference);

	public void removeSample(S sample);

	public void removeReference(F reference);

	public String getOutDir();

	public void setOutDir(String outDir);

	public ArrayList<S> getSamples();

	public void setSamples(ArrayList<S> samples);

	public ArrayList<F> getReferences();

	public void initDatasets();

	public int getDataModel();

	public void setDataModel(int dataModel);

	public void projectStructureFromTable(File tableFile);

	public String getGenome();

	public void setGenome(String genome);

	public String getGenomeString();

	public void setGenomeString(String gs);

	public void updateAllDatasets();

	public void fetchLocations();

	public HashMap<F, HashMap<S, Double[]>> getMeanMethProfiles();

	public boolean isNotAnalyzed();

	public boolean isOneAnalyzed();

	public HashMap<R, String[][]> getBisulfiteSummaryDataMap();

	public String getName();

	public void setName(String name);

	public String getProjectType();

	public String getType1();
}
