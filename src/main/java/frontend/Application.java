/*
 * Starts the batch analysis. It loads global settings from an XML file in the user's home
 * directory, or uses defaults, builds a project from a table file, and runs a pipeline for each
 * read set not yet analyzed. It then shows the results in a window. The settings live in one
 * static field, so every Application instance and the pipelines it starts read the same object.
 */
package frontend;

import java.io.File;

import javax.xml.bind.JAXB;

import logmanager.BiQLogManager;

import pipeline.GlobalSettings;
import pipeline.ReadSetPipeline;

public class Application {
    /**
     * Static, so the last constructor or setter call decides the settings for every instance.
     */
    private static GlobalSettings gps;
    private BiQLogManager manager;
    
    public Application(){
        System.out.println(JAXB.class.getCanonicalName());
        final String dir = new File(System.getProperty("user.home"), ".BiqHTSettings")
                .toString();
        if (dir != null) {
            final File gpsFile = new File(dir, "BiqHTGlobalSettings.xml");
            if (gpsFile.exists()) {
                // A saved settings file replaces the defaults; without one, a fresh GlobalSettings
                // is used.
                gps = JAXB.unmarshal(gpsFile, GlobalSettings.class);
            } else {
                gps = new GlobalSettings();
            }
        } else {
            gps = new GlobalSettings();
        }
    }
    
    public Application(GlobalSettings gps_){
        gps = gps_;
    }
    
    public GlobalSettings getGps() {
        return gps;
    }

    public void setGps(GlobalSettings gps) {
        Application.gps = gps;
    }

    /**
     * Runs the analysis of a project table: <project table .tsv> <output dir> [Human|Mouse].
     */
    public static void main(String[] args) {
        // Needs at least the table path, which must be an existing regular file, and an output
        // directory.
        if (args.length < 2 || !new File(args[0]).isFile()) {
            System.err.println("Usage: frontend.Application <project table .tsv> <output dir> [Human|Mouse]");
            System.exit(1);
        }
        Application app = new Application();
        BisulfiteAnalysisProject project = new BisulfiteAnalysisProject(new File(args[0]).getName(), app);
        project.setOutDir(new File(args[1]).getAbsolutePath());
        project.projectStructureFromTable(new File(args[0]));
        // Locations are fetched only when a genome is given as the third argument.
        if (args.length > 2) {
            project.setGenomeString(args[2]);
            project.fetchLocations();
        }
        // Pipelines run one after another on this thread, and the datasets are refreshed only
        // after all of them have finished.
        for (ReadSet rs : project.getNotAnalyzed()) {
            new ReadSetPipeline(rs.getBisulfiteReference().getFilePath(), rs.getBisulfiteReadFiles(),
                    rs.getBisulfiteSample().getName(), rs.getPipelineSettings(), app.getGps()).run();
        }
        project.updateAllDatasets();
        new ResultsFrame(project).setVisible(true);
    }

}
