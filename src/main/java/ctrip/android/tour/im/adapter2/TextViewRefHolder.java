/*
 * View-reference holder that adds a label view to the inherited name and icon.
 */
package ctrip.android.tour.im.adapter2;

import android.widget.TextView;

public class TextViewRefHolder extends ViewRefHolder {
    public TextView labelView;

}
