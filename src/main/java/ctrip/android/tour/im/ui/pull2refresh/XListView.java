/*
 * Turns a ListView into a pull-to-refresh, load-more list. A header row whose content height
 * equals the pull distance sits above the rows. onTouchEvent grows it by half the finger's
 * downward travel while the list is at its top. On release it either holds the header at
 * headerHeight and calls onRefresh, or collapses it. A footer text row calls onLoadMore through
 * startLoadMore, on a tap or when scrolling stops at the footer. The refreshing and loading flags
 * block repeat callbacks until stopRefresh or stopLoadMore.
 */
package ctrip.android.tour.im.ui.pull2refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListView with pull to refresh and load more. Pulled down at its top past the header's height,
 * and let go, it calls onRefresh and keeps the header shown until stopRefresh. The footer calls
 * onLoadMore when tapped, or when a scroll stops with the footer in view, until stopLoadMore.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

    public interface XListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    private final LinearLayout headerContent;
    private final TextView headerHint;
    private final TextView headerTime;
    private final TextView footerText;
    /**
     * Full header height in pixels (60dp). A pull must pass it to start a refresh, and the header
     * is held at it while refreshing; at density 2 it is 120.
     */
    private final int headerHeight;
    private XListViewListener listener;
    private boolean refreshEnabled = true;
    private boolean loadEnabled = true;
    private boolean refreshing;
    private boolean loading;
    /**
     * Raw Y of the previous touch event, or -1 between gestures. Moves are measured from it, so
     * the header follows finger travel rather than absolute position.
     */
    private float lastY = -1;

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        headerHeight = (int) (60 * getResources().getDisplayMetrics().density);

        // The header row holds a content area whose height follows the pull.
        LinearLayout header = new LinearLayout(context);
        headerContent = new LinearLayout(context);
        headerContent.setOrientation(LinearLayout.VERTICAL);
        headerContent.setGravity(Gravity.CENTER);
        headerHint = new TextView(context);
        headerTime = new TextView(context);
        headerTime.setVisibility(GONE);
        headerContent.addView(headerHint);
        headerContent.addView(headerTime);
        // Height 0 keeps the header hidden until a pull; setHeaderHeight changes these same layout
        // params.
        header.addView(headerContent, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
        addHeaderView(header, null, false);

        footerText = new TextView(context);
        footerText.setGravity(Gravity.CENTER);
        footerText.setPadding(0, headerHeight / 4, 0, headerHeight / 4);
        footerText.setText("查看更多");
        footerText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        LinearLayout footer = new LinearLayout(context);
        footer.addView(footerText, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addFooterView(footer, null, false);
        // The view is its own scroll listener; another setOnScrollListener call would replace it
        // and end the automatic load more.
        setOnScrollListener(this);
    }

    public void setXListViewListener(XListViewListener listener) {
        this.listener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        refreshEnabled = enable;
        if (!enable) {
            setHeaderHeight(0);
        }
    }

    public void setPullLoadEnable(boolean enable) {
        loadEnabled = enable;
        // Only the text is hidden; the footer row stays in the list, and startLoadMore checks
        // loadEnabled, so taps and scrolls then do nothing.
        footerText.setVisibility(enable ? VISIBLE : GONE);
    }

    /**
     * Must follow each onRefresh, or the header stays open and every later pull is ignored.
     */
    public void stopRefresh() {
        refreshing = false;
        setHeaderHeight(0);
    }

    public void stopLoadMore() {
        loading = false;
        footerText.setText("查看更多");
    }

    public void setRefreshTime(String time) {
        headerTime.setText(time);
        headerTime.setVisibility(VISIBLE);
    }

    private int getHeaderHeight() {
        return headerContent.getLayoutParams().height;
    }

    private void setHeaderHeight(int height) {
        // Negative heights from an upward drag clamp to 0, but the hint is chosen from the
        // unclamped value: the refreshing text while refreshing, the release text above
        // headerHeight, otherwise the pull text.
        headerContent.getLayoutParams().height = Math.max(height, 0);
        headerContent.requestLayout();
        headerHint.setText(refreshing ? "正在刷新..." : height > headerHeight ? "松开刷新" : "下拉刷新");
    }

    private void startLoadMore() {
        // Only when the list has rows: the caller loads after its last row.
        if (loadEnabled && !loading && listener != null && getCount() > getHeaderViewsCount() + getFooterViewsCount()) {
            loading = true;
            footerText.setText("正在加载...");
            listener.onLoadMore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Seeds lastY when no gesture is in progress, so a move that arrives without a down first
        // gives a delta of 0.
        if (lastY == -1) {
            lastY = ev.getRawY();
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float deltaY = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                // Pulls only while the header is the first visible row. A downward move opens it,
                // and once it is open, upward moves shrink it too; a 100 px drag down adds 50 px.
                if (refreshEnabled && !refreshing && getFirstVisiblePosition() == 0 && (getHeaderHeight() > 0 || deltaY > 0)) {
                    setHeaderHeight(getHeaderHeight() + (int) (deltaY / 2));
                    setSelection(0);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastY = -1;
                // With headerHeight 120, a release at 130 starts a refresh and snaps to 120; a
                // release at 120 or less collapses the header.
                if (refreshEnabled && !refreshing && getHeaderHeight() > headerHeight) {
                    refreshing = true;
                    setHeaderHeight(headerHeight);
                    if (listener != null) {
                        listener.onRefresh();
                    }
                } else if (!refreshing) {
                    setHeaderHeight(0);
                }
                break;
        }
        // The event always reaches ListView too, so normal scrolling and clicks keep working.
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The last adapter position is the footer, so this fires when scrolling stops with the
        // footer on screen.
        if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
            startLoadMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
