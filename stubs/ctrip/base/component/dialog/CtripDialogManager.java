// Stand-in for the platform's dialog manager: shows the model as an AlertDialog in a DialogFragment and
// passes the button clicks to the handler fragment.
package ctrip.base.component.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class CtripDialogManager {

    public static void showDialogFragment(FragmentManager fm, CtripDialogExchangeModel model, Fragment handler, Activity activity) {
        ExchangeDialogFragment dialog = new ExchangeDialogFragment();
        dialog.model = model;
        dialog.handler = handler;
        dialog.setCancelable(model.backable);
        dialog.show(fm, model.tag);
    }

    public static class ExchangeDialogFragment extends DialogFragment {
        CtripDialogExchangeModel model;
        Fragment handler;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setMessage(model.dialogContext)
                    .setPositiveButton(model.positiveText, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int which) {
                            if (handler instanceof CtripHandleDialogFragmentEvent)
                                ((CtripHandleDialogFragmentEvent) handler).onPositiveBtnClick(model.tag);
                        }
                    })
                    .setNegativeButton(model.negativeText, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int which) {
                            if (handler instanceof CtripHandleDialogFragmentEvent)
                                ((CtripHandleDialogFragmentEvent) handler).onNegtiveBtnClick(model.tag);
                        }
                    })
                    .create();
            dialog.setCanceledOnTouchOutside(model.spaceable);
            return dialog;
        }
    }
}
