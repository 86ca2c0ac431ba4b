/*
 * Builds a themed dialog from a fixed layout with a bold title, an optional message and up to two
 * buttons. Builder collects the texts and listeners, and create() inflates the layout, configures
 * each button and installs the layout as the dialog's content. Button clicks only call the
 * listener; nothing in create() dismisses the dialog, so a listener has to do that itself.
 */
package ctrip.android.tour.im.popup;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class CustomDialog extends Dialog {

    public CustomDialog(Context context, int theme) {
        super(context, theme);
    }

	public static class Builder {
        private Context context;
        private String title;
        private String message;
        private String positiveText;
        private String negativeText;

        /**
         * Both listeners are optional: a button that has text but no listener is shown and does
         * nothing when tapped.
         */
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private View customView;

		public Builder(Context context) {
            this.context = context;
        }

        /**
         * A null message leaves the layout's message view with its default text.
         */
        public Builder setMessage(String message){
            this.message = message;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener){
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener){
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

		public CustomDialog create(){
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Each call builds a new dialog, so one Builder can produce several independent
            // dialogs with the same settings.
            final CustomDialog dialog = new CustomDialog(context, 1678442497);
            View layout = inflater.inflate(1912799278, null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            ((TextView)layout.findViewById(2131298398)).setText(title);
            ((TextView)layout.findViewById(2131298398)).getPaint().setFakeBoldText(true);
            // A button is shown only when its text was set; its listener, if any, receives this
            // dialog and the matching BUTTON_POSITIVE or BUTTON_NEGATIVE constant.
            if(positiveText != null){
                ((Button)layout.findViewById(1913061591)).setText(positiveText);
                if(positiveListener != null){
                    layout.findViewById(1913061591).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        }
                    });
                }
            }else{
                layout.findViewById(1913061591).setVisibility(View.GONE);
            }
            // Without negative text, both the negative button and one more view in the layout are
            // hidden; with text, both stay visible.
            if(negativeText != null){
                ((Button)layout.findViewById(2131296595)).setText(negativeText);
                if(negativeListener != null){
                    layout.findViewById(2131296595).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        }
                    });
                }
            }else{
                layout.findViewById(2131296595).setVisibility(View.GONE);
                layout.findViewById(2131296944).setVisibility(View.GONE);
            }

            if(message != null){
                ((TextView)layout.findViewById(2131297671)).setText(message);
            }else if(customView != null){

            }
            dialog.setContentView(layout);
            return dialog;
        }
    }
}
