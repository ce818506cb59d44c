package frontend;

import java.io.File;

import javax.xml.bind.JAXB;

import logmanager.BiQLogManager;

import pipeline.GlobalSettings;

public class Application {
    /**
     * gps is static, so each constructor or setGps call replaces the settings shared by every
     * Application.
     */
    private static GlobalSettings gps;
    private BiQLogManager manager;
    
    public Application(){
        System.out.println(JAXB.class.getCanonicalName());
        // Settings are read from .BiqHTSettings/BiqHTGlobalSettings.xml under the user's home;
        // when that file is absent, defaults are used.
        final String dir = new File(System.getProperty("user.home"), ".BiqHTSettings")
                .toString();
        if (dir != null) {
            final File gpsFile = new File(dir, "BiqHTGlobalSettings.xml");
            if (gpsFile.exists()) {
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

}
