package ctrip.android.tour.im.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

/**
 * Pages are the views themselves. Each view is built once per position, kept in viewCache and
 * re-attached on later visits.
 */
public abstract class BasePagerAdapter<T> extends PagerAdapter {
    protected List<T> items;
    protected Context context;
    private SparseArray<View> viewCache;

    public BasePagerAdapter(Context context, List<T> items) {
        this.items = items;
        this.context = context;

        viewCache = new SparseArray<>(items.size());
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view as the page key, so identity comparison matches a page
        // to its view.
        return view == object;
    }

    public abstract View createView(int position);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The cache is keyed by position only; notifyDataSetChanged empties it, so a rebuild
        // creates each page from the current items.
        View view = viewCache.get(position);
        if (view == null) {
            view = createView(position);
            viewCache.put(position, view);
        }
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // This only detaches the view; it stays in viewCache for the next instantiateItem.
        container.removeView((View) object);
    }

    @Override
    public void notifyDataSetChanged() {
        viewCache.clear();
        super.notifyDataSetChanged();
    }

    // Always report the item as changed so pages are rebuilt on notifyDataSetChanged
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
