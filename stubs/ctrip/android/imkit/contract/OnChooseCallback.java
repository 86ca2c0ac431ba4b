// Stand-in for the IM SDK's member-choice callback: takes the chosen member into the input.
package ctrip.android.imkit.contract;

public interface OnChooseCallback {

    void chooseSuccess(String name, String id);
}
