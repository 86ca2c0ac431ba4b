package ctrip.android.tour.im.utils;

import android.view.View;

/**
 * Item click listener
 */
public interface ItemClickListener {

    /**
     * on click call back
     *
     * @param view      view instance
     * @param itemIndex item index
     */
    void onItemClick(View view, int itemIndex);
}
