/*
 * Single-method listener reporting which index the user selected.
 */
package ctrip.android.tour.im.callback;

public interface IndexCallBack {

    void onIndexSelected(int index);
	
}
