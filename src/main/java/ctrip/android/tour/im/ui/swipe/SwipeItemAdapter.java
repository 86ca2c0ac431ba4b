/*
 * A list adapter whose rows slide left to uncover a menu. Subclasses create rows, bind them and
 * name the sliding view. getView attaches one SwipeTouchListener to each newly created row. The
 * listener drags the sliding view between minus the menu width and 0, then opens or snaps it back
 * on release. openPosition and openView record the single open row; getView, closeItem and the
 * listener all read and change them.
 */
package ctrip.android.tour.im.ui.swipe;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * A ListView adapter whose rows open by a swipe to the left. In each row the view with id
 * getItemLayoutId slides over its parent's first child (the menu), by that child's width. One row
 * is open at a time. A tap on the sliding view counts as a tap on the list row.
 */
public abstract class SwipeItemAdapter extends BaseAdapter {

    /**
     * Adapter position of the open row, header rows not counted, or -1 when none is open.
     */
    private int openPosition = -1;
    /**
     * Sliding view of the open row. It is compared by identity because ListView recycles row views
     * across positions.
     */
    private View openView;

    public abstract int getItemLayoutId(int position);

    public abstract View createItemView(int position, ViewGroup parent);

    public abstract void bindView(int position, View convertView);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = createItemView(position, parent);
            // The listener is attached only once per created view, and parent is cast to ListView,
            // so this adapter needs a ListView.
            View swipeView = convertView.findViewById(getItemLayoutId(position));
            if (swipeView != null) {
                swipeView.setOnTouchListener(new SwipeTouchListener((ListView) parent));
            }
        }
        View swipeView = convertView.findViewById(getItemLayoutId(position));
        if (swipeView != null) {
            // A recycled row shows closed.
            if (swipeView == openView && position != openPosition) {
                closeItem(openPosition);
            }
            // The open row, shown again at its own position, keeps its offset.
            if (swipeView != openView) {
                swipeView.setTranslationX(0);
            }
        }
        bindView(position, convertView);
        return convertView;
    }

    /**
     * Holds at most one position; it is empty when no row is open.
     */
    public List<Integer> getOpenItems() {
        List<Integer> items = new ArrayList<>();
        if (openPosition != -1) {
            items.add(openPosition);
        }
        return items;
    }

    public void closeItem(int position) {
        // Positions other than the open one are ignored.
        if (position == openPosition && openView != null) {
            openView.animate().translationX(0);
            openView = null;
            openPosition = -1;
        }
    }

    private static int menuWidth(View swipeView) {
        // Width of the parent's first child. Before layout it is 0, so a drag then cannot move the
        // view.
        return ((ViewGroup) swipeView.getParent()).getChildAt(0).getWidth();
    }

    private class SwipeTouchListener implements View.OnTouchListener {
        private final ListView listView;
        private float downX;
        private float downY;
        /**
         * Offset at touch down, so dragging an open row continues from its open offset.
         */
        private float startTranslation;
        private boolean dragging;

        SwipeTouchListener(ListView listView) {
            this.listView = listView;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getRawX();
                    downY = event.getRawY();
                    startTranslation = v.getTranslationX();
                    dragging = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float dx = event.getRawX() - downX;
                    // A drag starts once horizontal travel passes the touch slop and exceeds
                    // vertical travel; with slop 16, dx -20 and dy 5 start one.
                    if (!dragging && Math.abs(dx) > ViewConfiguration.get(v.getContext()).getScaledTouchSlop()
                            && Math.abs(dx) > Math.abs(event.getRawY() - downY)) {
                        dragging = true;
                        // Keeps the ListView from taking over the gesture as a vertical scroll.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        if (v != openView) {
                            closeItem(openPosition);
                        }
                    }
                    if (dragging) {
                        // Clamped: with a 200 px menu and start 0, dx -250 gives -200 and dx +30
                        // gives 0.
                        v.setTranslationX(Math.max(-menuWidth(v), Math.min(0, startTranslation + dx)));
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    int listPosition = listView.getPositionForView(v);
                    if (dragging) {
                        // Opens past half the menu, so a 200 px menu at -120 opens and at -80
                        // closes. INVALID_POSITION means the view is no longer in the list.
                        if (v.getTranslationX() < -menuWidth(v) / 2f && listPosition != ListView.INVALID_POSITION) {
                            openView = v;
                            // The list position counts header rows; subtracting them matches the
                            // positions getView receives.
                            openPosition = listPosition - listView.getHeaderViewsCount();
                            v.animate().translationX(-menuWidth(v));
                        } else if (v == openView) {
                            closeItem(openPosition);
                        } else {
                            v.animate().translationX(0);
                        }
                    } else if (event.getActionMasked() == MotionEvent.ACTION_UP && listPosition != ListView.INVALID_POSITION) {
                        listView.performItemClick(v, listPosition, listView.getItemIdAtPosition(listPosition));
                    }
                    return true;
            }
            return false;
        }
    }
}
