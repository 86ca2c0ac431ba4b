// Stand-in for the platform's dialog button callback, implemented by the fragment that handles a dialog.
package ctrip.base.component.dialog;

public interface CtripHandleDialogFragmentEvent {
    void onPositiveBtnClick(String tag);

    void onNegtiveBtnClick(String tag);
}
