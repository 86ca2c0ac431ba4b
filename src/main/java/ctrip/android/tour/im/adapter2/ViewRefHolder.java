/*
 * Plain holder of references to a name text view and an icon image view.
 */
package ctrip.android.tour.im.adapter2;

import android.widget.ImageView;
import android.widget.TextView;

public class ViewRefHolder {
    public TextView nameView;
    public ImageView iconView;
}
