package ctrip.android.tour.business.sender;

/**
 * Result of a service call, on the main thread: the reply text or the failure.
 */
public abstract class TourHttpCallBack {

    public abstract void onResponse(String responseText);

    public abstract void onFailure(TourHttpFailure failure);
}
