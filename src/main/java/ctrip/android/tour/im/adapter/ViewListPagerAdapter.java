/*
 * Pages through a fixed list of ready-made views: page n is views.get(n), which the base adapter
 * caches by position.
 */
package ctrip.android.tour.im.adapter;

import android.content.Context;
import android.view.View;

import java.util.List;

public class ViewListPagerAdapter extends BasePagerAdapter<View> {
    private  List<View> views;
    
    public ViewListPagerAdapter(Context context,List<View> views){
        super(context,views);
        
        this.views = views;
    }
    
    @Override
    public View createView(int position){
        return views.get(position);
    }
   
}
