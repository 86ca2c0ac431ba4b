/*
 * Lists chat messages as selectable rows that show the sender's avatar and nickname, with at most
 * one row selected at a time. The constructor creates a parallel vector holding one flag per
 * message, and that vector holds the selection state. toggleSelection updates the flags and
 * triggers a redraw, and getView reads them to style each row as checked or unchecked.
 */
package ctrip.android.tour.im.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ctrip.android.imlib.sdk.model.IMUserInfo;
import ctrip.android.tour.R;
import ctrip.android.tour.im.model.ChatMsgModel;
import ctrip.android.tour.im.utils.CommonUtils;
import ctrip.android.tour.util.CommonUtil;
import ctrip.android.tour.util.image.CTTourImageLoader;
import ctrip.android.tour.util.image.CTTourRoundParams;

import java.util.List;
import java.util.Vector;

public class ChatMsgAdapter extends BaseAdapter {
    private Context context;
    private List<ChatMsgModel> messages;
    private LayoutInflater inflater;
    /**
     * One flag per message, indexed by list position; only the entry at selectedPosition can ever
     * be true.
     */
    private Vector<Boolean> selectedFlags = new Vector<>();
    /**
     * -1 means no row has been selected yet.
     */
    private int selectedPosition = -1;

    public ChatMsgAdapter(Context context, List<ChatMsgModel> messages) {
        this.context = context;
        this.messages = messages;
        this.inflater = LayoutInflater.from(context);
        // Adds one false flag per message, so elementAt works for every position that exists at
        // construction.
        for (int i = 0; i < messages.size(); i++) {
            this.selectedFlags.add(false);
        }
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.im_chatmsg_item_layout, null);
        }
        ImageView imgPortrait = (ImageView) convertView.findViewById(R.id.img_portrait);
        TextView tvNickname = (TextView) convertView.findViewById(R.id.label);
        ImageView checkImg = (ImageView) convertView.findViewById(R.id.preview);
        ChatMsgModel msgModel = (ChatMsgModel) getItem(position);
        // The avatar url comes from the user info looked up by the message's uid; if there is no
        // info or the url is empty, the default icon is shown.
        IMUserInfo imUserInfo = CommonUtils.getUserInfo(msgModel.getUid());
        String imgUrl = "";
        if (imUserInfo != null) {
            imgUrl = imUserInfo.getPortraitUrl();
        }
        if (!TextUtils.isEmpty(imgUrl)) {
            CTTourRoundParams ctTourRoundParams = new CTTourRoundParams(CommonUtil.dp2px(context, 28.0f), 0.0f, 0);
            CTTourImageLoader.displayImage4Round(
                    imgUrl,
                    imgPortrait,
                    ctTourRoundParams,
                    R.mipmap.im_default_user_icon);
        } else {
            imgPortrait.setImageDrawable(context.getResources().getDrawable(R.mipmap.im_default_user_icon));
        }

        tvNickname.setText(msgModel.getNickName());


        // Selected rows get the checked icon, full opacity and the checked nickname colour; all
        // other rows are dimmed to half opacity.
        if (selectedFlags.elementAt(position)) {
            checkImg.setImageResource(R.mipmap.im_message_selected_checked);
            imgPortrait.setAlpha(1.0f);
            tvNickname.setTextColor(context.getResources().getColor(R.color.im_chat_list_item_nick_name_checked));
        } else {
            checkImg.setImageResource(R.mipmap.im_message_selected_uncheck);
            imgPortrait.setAlpha(0.5f);
            tvNickname.setTextColor(context.getResources().getColor(R.color.im_chat_list_item_nick_name_uncheck));
        }

        return convertView;
    }

    /**
     * Single-choice toggle. Tapping the current selection flips it off or back on, and tapping
     * another row clears the old one and selects the new. Example: tap 2 sets flag 2 true; tap 2
     * again sets it false; tap 5 sets flag 2 false, flag 5 true and selectedPosition 5.
     */
    public void toggleSelection(int position) {
        if (position == selectedPosition) {
            selectedFlags.setElementAt(!selectedFlags.elementAt(selectedPosition), position);
        } else {
            if (selectedPosition != -1) {
                selectedFlags.setElementAt(false, selectedPosition);
            }
            // Only the previous selection could hold true, so flipping here always turns the new
            // row on.
            selectedFlags.setElementAt(!selectedFlags.elementAt(position), position);
            selectedPosition = position;
        }
        // Redraws every row so the old and new selection styles change together.
        notifyDataSetChanged();
    }

    public boolean isSelected(int position) {
        return selectedFlags.elementAt(position);
    }
}
