package ctrip.android.tour.business.sender;

/**
 * Codes of the modules that send service requests.
 */
public final class TourSenderModuleCode {

    public static final String TOUR_NATIVE_IM = "tour_native_im";
}
