/*
 * Shows menu questions as a text list. Each row reuses a TextViewRefHolder kept in the view tag
 * and displays the item's question. In group chats, tapping a row posts its MenuInfoDTO as an
 * event on the UI thread. Rows with a null item or an empty question are blanked and lose their
 * click listener.
 */
package ctrip.android.tour.im.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ctrip.android.imlib.sdk.manager.EventBusManager;
import ctrip.android.tour.R;
import ctrip.android.tour.im.adapter2.TextViewRefHolder;
import ctrip.android.tour.im.model.MenuInfoDTO;

import java.util.List;

public class MenuAdapter extends BaseAdapter {
    private Context context;
    private List<MenuInfoDTO> menuItems;
    private LayoutInflater inflater;

    /**
     * Compared with "group" in getView to decide whether rows get a click listener.
     */
    private String chatType;

    public MenuAdapter(Context context, List<MenuInfoDTO> menuItems, String chatType) {
        this.context = context;
        this.menuItems = menuItems;
        this.inflater = LayoutInflater.from(context);
        this.chatType = chatType;
    }

    @Override
    public int getCount() {
        return menuItems.size();
    }

    @Override
    public Object getItem(int position) {
        return menuItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        TextViewRefHolder holder;
        if (convertView == null) {
            holder = new TextViewRefHolder();
            convertView = inflater.inflate(R.layout.im_menu_list_item_layout, null);
            holder.labelView = (TextView) convertView.findViewById(R.id.label);
            convertView.setTag(holder);
        }else{
            holder = (TextViewRefHolder) convertView.getTag();
        }
        final MenuInfoDTO item = menuItems.get(position);
        // Null items and empty questions both go to the else branch.
        if (item != null && !TextUtils.isEmpty(item.getQuestion())) {
            holder.labelView.setText(item.getQuestion());
            // Only group chats post the selected menu item
            if ("group".equals(chatType)) {
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The tapped menu item itself is the event payload.
                        EventBusManager.postOnUiThread(item);
                    }
                });
            }
        } else {
            holder.labelView.setText("");
            // Clears any listener left from an earlier bind of a recycled view.
            convertView.setOnClickListener(null);
        }

        return convertView;
    }
}
