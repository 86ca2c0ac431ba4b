package ctrip.android.tour.util.abtest;

import ctrip.android.service.abtest.ABTestService;

public class TourABTestUtil {

    /** The version ("A", "B", ...) this user is in for an experiment, "" when the user is in none. */
    public static String getABTestResultByExpCode(String expCode) {
        String version = ABTestService.getVersion(expCode);
        return version == null ? "" : version;
    }
}
