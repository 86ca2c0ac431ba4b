// Stand-in for the platform's dialog types: EXCUTE is the two-button (confirm/cancel) dialog.
package ctrip.base.component.dialog;

public enum CtripDialogType {
    EXCUTE
}
