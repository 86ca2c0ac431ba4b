package ctrip.android.tour.business.config;

/**
 * Version sent with service requests and the base addresses of the H5 pages.
 */
public class TourConfig {

    public static final String Version = "1.0";

    private static final TourConfig instance = new TourConfig();

    public static TourConfig getInstance() {
        return instance;
    }

    /** Scheme and host of the H5 pages; server-given jump urls are paths below it. */
    public String GetBaseEnvH5URL() {
        return "https://m.tour.example";
    }

    /** Root of the H5 web app, ending in "/". */
    public String GetEnvH5URL() {
        return GetBaseEnvH5URL() + "/webapp/";
    }
}
