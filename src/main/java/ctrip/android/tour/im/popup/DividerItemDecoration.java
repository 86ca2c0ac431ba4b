/*
 * Draws a drawable divider after each visible RecyclerView child: below it for vertical lists and
 * to its right for horizontal ones. getItemOffsets reserves the drawable's intrinsic height or
 * width past each item, and onDraw, which paints beneath the children, fills that gap. The
 * orientation is checked when it is set and chooses both the side that gets the offset and the
 * draw routine.
 */
package ctrip.android.tour.im.popup;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private Drawable divider;
    private int[] attrs = new int[]{
            android.R.attr.listDivider
    };
    private int orientation = LinearLayoutManager.VERTICAL;

    /**
     * The drawable is loaded from the given resource id; its intrinsic height or width in the list
     * direction sets the gap, so it needs to report one.
     */
    public DividerItemDecoration(Context context, final int orientation, int drawableId) {
        divider = context.getResources().getDrawable(drawableId);
        setOrientation(orientation);
    }

    /**
     * 设置方向
     *
     * @param orientation
     */
    public void setOrientation(int orientation) {
        // Only the two LinearLayoutManager constants are accepted and anything else throws, which
        // keeps the two-way branches in onDraw and getItemOffsets complete.
        if (orientation != LinearLayoutManager.VERTICAL
                && orientation != LinearLayoutManager.HORIZONTAL) {
            throw new IllegalArgumentException("this orientation is error!");
        }
        this.orientation = orientation;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            // Example: a divider with intrinsic height 2 adds 2 px under every item, the last one
            // included.
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
        }
    }

    private void drawVertical(Canvas c, RecyclerView parent) {
        // The divider spans the parent's width inside its padding, whatever the item margins are.
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Starts below the child's bottom margin and follows its translation, so the line
            // moves with animating items. Example: bottom 100, margin 8, translationY 0 and
            // divider height 2 give a band from 108 to 110.
            final int top = child.getBottom() + params.bottomMargin +
                    (int) ViewCompat.getTranslationY(child);
            final int bottom = top + divider.getIntrinsicHeight();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    private void drawHorizontal(Canvas c, RecyclerView parent) {
        // Mirrors the vertical case: top and bottom span the padded height, and each divider
        // starts after the child's right margin plus its X translation.
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            final int left = child.getRight() + params.rightMargin +
                    (int) ViewCompat.getTranslationX(child);
            final int right = left + divider.getIntrinsicWidth();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }
}
