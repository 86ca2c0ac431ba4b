package ctrip.android.tour.business.sender;

/**
 * Why a service call failed: no connection, a timeout or an HTTP error status.
 */
public class TourHttpFailure extends Exception {

    public TourHttpFailure(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
