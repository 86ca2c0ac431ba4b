/*
 * Adds a pager, its indicator, left and right layouts, and a title view to the inherited name and
 * icon references.
 */
package ctrip.android.tour.im.adapter2;

import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

public class ViewPagerHolder extends ViewRefHolder {
    public LinearLayout indicatorLayout;
    public LinearLayout leftLayout;
    public LinearLayout rightLayout;
    public ViewPager pager;

    public TextView titleView;
}
