/*
 * Lists group members, each with a nickname, an optional role badge and an avatar whose loading is
 * handed to a Handler supplied by the caller. The member list starts empty and grows only through
 * addMembers, which appends and redraws. getView builds or reuses a holder for each row, fills the
 * text and badge, and then either sets the default icon or sends the handler a message carrying
 * the avatar ImageView and its url.
 */
package ctrip.android.tour.im.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ctrip.android.imlib.sdk.model.IMGroupMember;
import ctrip.android.tour.R;
import ctrip.android.tour.im.utils.StringMasker;

import java.util.ArrayList;
import java.util.List;

public class GroupMemberAdapter extends BaseAdapter {
    private Context context;
    private List<IMGroupMember> members;
    private LayoutInflater inflater;
    private Handler handler;
    private int groupType;

    public GroupMemberAdapter(Context context, Handler handler, int groupType) {
        this.members = new ArrayList<>();
        this.handler = handler;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.groupType = groupType;
    }

    @Override
    public int getCount() {

        return members == null ? 0 : members.size();
    }

    @Override
    public Object getItem(int position) {

        return members == null ? null : members.get(position);
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {

        MemberViewHolder holder = null;
        // A holder is created once per inflated row and read back from the tag when the row is
        // recycled.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.im_group_info_member_list_item_layout, parent, false);
            holder = new MemberViewHolder();
            holder.avatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
            holder.nickname = (TextView) convertView.findViewById(R.id.tv_nickname);
            holder.roleBadge = (TextView) convertView.findViewById(R.id.tv_role_badge);
            convertView.setTag(holder);
        } else {
            holder = (MemberViewHolder) convertView.getTag();
        }
        IMGroupMember member = members.get(position);
        String userId = member.getUserId();

        String nick = member.getNick();
        String imageUrl = member.getPortraitUrl();
        // An empty nick falls back to the user id masked in the middle.
        String nickname = TextUtils.isEmpty(nick) ? StringMasker.maskMiddle(userId) : nick;
        holder.nickname.setText(nickname);
        
        int userRole = member.getUserRole();
        // Role values 1 and 2 show the badge; any other value hides it.
        if (userRole == 1 || userRole == 2) {
            holder.roleBadge.setVisibility(View.VISIBLE);
        } else {
            holder.roleBadge.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(imageUrl)) {
            // The avatar is loaded by the handler from the url in the message data
            Message msg = new Message();
            // The handler receives what 0, the target ImageView as obj, and the url under the key
            // "url".
            msg.what = 0;
            msg.obj = holder.avatar;
            Bundle bundle = new Bundle();
            bundle.putString("url", imageUrl);
            msg.setData(bundle);
            handler.sendMessage(msg);
        } else {
            // Without a url, the default icon is set directly and the handler is not involved.
            holder.avatar.setImageResource(R.mipmap.im_default_user_icon);
        }
        return convertView;
    }
    public void addMembers(List<IMGroupMember> members) {
        // A null list is ignored; otherwise members are appended rather than replaced, so repeated
        // calls accumulate.
        if (members != null) {
            this.members.addAll(members);
            notifyDataSetChanged();
        }
    }
    class MemberViewHolder {
        ImageView avatar = null;
        TextView nickname = null;
        TextView roleBadge = null;
    }
}
