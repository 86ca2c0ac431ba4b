// Stand-in for the platform's message-center entry in a title bar: a tinted icon; the stand-in has no
// message center, so there is no unread count to show.
package ctrip.business.messagecenter.messageview;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class CtripMessageBox extends LinearLayout {

    public enum MessageBoxType {
        Normal
    }

    private final ImageView icon;

    public CtripMessageBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        icon = new ImageView(context);
        icon.setImageResource(android.R.drawable.sym_action_email);
        addView(icon);
    }

    public void initBox(Activity host, MessageBoxType type, String pageTag, Object extra1, Object extra2) {
    }

    public void refresh() {
    }

    public void setIconColor(int color) {
        icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
}
