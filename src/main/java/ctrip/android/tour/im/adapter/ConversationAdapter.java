/*
 * Shows the user's IM conversations as swipeable rows and deletes a conversation on the server
 * when its content area is tapped. bindView fills each row from an IMConversation: unread badge,
 * title, last message, time, avatar and thread subject. A tap shows the activity's bottom bar and
 * asks the conversation service to delete. On success the row collapses with an animation, the
 * conversation leaves the list and the count listener receives the new size. On any failure the
 * bar is hidden and a toast is shown. A removed flag in each row's holder keeps collapsed rows
 * from being reused.
 */
package ctrip.android.tour.im.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.constant.MessageReceivedStatus;
import ctrip.android.imlib.sdk.conversation.IMConversationService;
import ctrip.android.imlib.sdk.model.IMConversation;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.model.IMMessageContent;
import ctrip.android.imlib.sdk.model.IMTextMessage;
import ctrip.android.tour.R;
import ctrip.android.tour.im.ui.LatestActivity;
import ctrip.android.tour.im.ui.swipe.SwipeItemAdapter;
import ctrip.android.tour.im.utils.DateUtils;
import ctrip.android.tour.im.utils.LoginHelper;
import ctrip.android.tour.im.utils.StringMasker;
import ctrip.android.tour.util.CommonUtil;
import ctrip.android.tour.util.image.CTTourImageLoader;
import ctrip.android.tour.util.image.CTTourRoundParams;

import java.util.List;

public class ConversationAdapter extends SwipeItemAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<IMConversation> conversations;
    private String currentUserId;
    /**
     * Receives the remaining conversation count after each animated removal.
     */
    private OnCountChangedListener listener;

    public ConversationAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        currentUserId = LoginHelper.getUserId();
    }

    /**
     * Keeps the caller's list reference and redraws; deletions later remove from this same list,
     * so the caller's list shrinks too.
     */
    public void setConversations(List<IMConversation> conversations) {
        this.conversations = conversations;
        notifyDataSetChanged();
    }
    public void setOnCountChangedListener(OnCountChangedListener l) {
        this.listener = l;
    }
    @Override
    public int getItemLayoutId(int position) {
        return R.id.rl_cotentLayout;
    }



    @Override
    public Object getItem(int position) {
        return getConversation(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The collapsed view of a deleted row is not reused.
        if (convertView != null && ((ConversationViewHolder) convertView.getTag()).removed) {
            convertView = null;
        }
        return super.getView(position, convertView, parent);
    }

    @Override
    public View createItemView(int position, ViewGroup parent) {
        // Inflates against parent without attaching, then stores a fresh holder as the view's tag,
        // which bindView and getView read later.
        View convertView = inflater.inflate(R.layout.im_conversation_list_item_layout, parent, false);
        initViewHolder(convertView);
        return convertView;
    }

    @Override
    public void bindView(int position, View convertView) {
        final IMConversation showConversation = getConversation(position);
        ConversationViewHolder holder = (ConversationViewHolder) convertView.getTag();
        // A null conversation, which only happens while no list has been set, leaves the row
        // unchanged.
        if (showConversation != null) {
            int unReadCount = showConversation.getUnReadCount();
            if (unReadCount > 0) {
                holder.unreadBadge.setVisibility(View.VISIBLE);
                // Counts of 100 or more collapse to "99+". For example, 150 shows "99+", 7 shows
                // "7", and 0 or less hides the badge.
                if (unReadCount >= 100) {
                    holder.unreadBadge.setText("99+");
                } else
                {
                    holder.unreadBadge.setText(unReadCount + "");
                }
            } else {
                holder.unreadBadge.setVisibility(View.GONE);
            }
            String title = showConversation.getTitle();
            if (TextUtils.isEmpty(title)) {
                // When there is no title, the partner id is shown masked in the middle.
                holder.title.setText(StringMasker.maskMiddle(showConversation.getPartnerId()));
            } else {
                holder.title.setText(title);
            }
            String agreementStr = context.getString(R.string.im_accepted_agreement);
            // 如果已经接受，变色（未读的）
            IMMessage msg = showConversation.getChatMessage();
            if (msg != null) {
                IMMessageContent content = msg.getContent();
                if (content != null) {

                    SpannableStringBuilder style;
                    if (content instanceof IMTextMessage) {
                        IMTextMessage textMessage = (IMTextMessage) content;
                        String message = textMessage.getContent();
                        // Messages that start with the accepted-agreement text are treated
                        // differently depending on whether they are still unread.
                        if (!TextUtils.isEmpty(message) && message.startsWith(agreementStr)) {
                            if (msg.getReceivedStatus() == MessageReceivedStatus.UNREAD) {

                                style = new SpannableStringBuilder(message);
                                // Only the agreement prefix, from index 0 to its length, is
                                // painted red; the rest of the message keeps the default colour.
                                style.setSpan(new ForegroundColorSpan(Color.RED), 0, agreementStr.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

                                holder.lastMessage.setText(style);
                            } else {
                                // Read agreement messages show only the text after the first
                                // colon. For example, "prefix:hello" shows "hello"; with no colon,
                                // indexOf gives -1, so the whole message is shown.
                                holder.lastMessage.setText(message.substring(message.indexOf(":") + 1, message.length()));
                            }
                        } else {
                            holder.lastMessage.setText(message);
                        }
                    }
                }
                // 时间显示
                if (msg.getReceivedTime() > 0) {
                    // Only a positive received time is formatted; zero or less blanks the time
                    // field.
                    String time = DateUtils.formatRelativeTime(convertView.getContext(), msg.getReceivedTime());
                    holder.timeText.setText(time);
                } else {
                    holder.timeText.setText("");
                }
            }
            String avatarUrl = showConversation.getAvatarUrl();
            int defaultAvatarRes;
            // Group chats default to the group icon and every other type to the user icon, though
            // the round loader's placeholder is the user icon in both cases.
            if ("groupchat".equals(showConversation.getType())) {
                defaultAvatarRes = R.mipmap.im_group_default_icon;
            } else if ("chat".equals(showConversation.getType())) {
                defaultAvatarRes = R.mipmap.im_default_user_icon;
            }else {
                defaultAvatarRes = R.mipmap.im_default_user_icon;
            }

            if (TextUtils.isEmpty(avatarUrl)) {
                holder.avatar.setImageResource(defaultAvatarRes);
            } else {
                // The corner radius is 22dp converted to pixels for the current screen.
                CTTourRoundParams ctTourRoundParams = new CTTourRoundParams(CommonUtil.dp2px(context, 22.0f), 0.0f, 0);
                CTTourImageLoader.displayImage4Round(
                        avatarUrl,
                        holder.avatar,
                        ctTourRoundParams,
                        R.mipmap.im_default_user_icon);
            }
            final String partnerId = showConversation.getPartnerId();
            // The listener is set again on every bind, so the conversation and view it captures
            // always match the row's current data.
            holder.contentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((LatestActivity) context).showBottomBar();
                    // convertView is the row root; its holder is flagged removed once the collapse
                    // finishes.
                    deleteConversation(partnerId, showConversation, convertView);
                }
            });

            // Cleared first so a recycled row does not keep the previous conversation's subject.
            holder.subtitle.setText("");
            if (showConversation.getMessageThreadInfo() != null) {
                String subject = showConversation.getMessageThreadInfo().getSubject();
                if (!TextUtils.isEmpty(subject)) {
                    holder.subtitle.setText(subject);
                }
            }
        }
    }

    @Override
    public int getCount() {

        return conversations == null ? 0 : conversations.size();
    }

    public IMConversation getConversation(int position) {
        // Returns null while no list has been set; otherwise the position must lie inside the
        // list.
        return conversations == null ? null : conversations.get(position);
    }
    private void deleteConversation(final String partnerId, final IMConversation conversation, final View view) {
        // Deletes on the server by partner id. Every callback branch posts its UI work onto the
        // row view, so that work runs on the UI thread.
        IMConversationService conversationService = IMSDK.getService(IMConversationService.class);
        conversationService.deleteRemoteConversation(partnerId, true, new IMResultCallBack() {

            @Override
            public void onResult(IMResultCallBack.ErrorCode errorCode, Object result, Exception exception) {
                // On success, hides the bottom bar and starts the collapse that finally removes
                // the row.
                if (errorCode == IMResultCallBack.ErrorCode.SUCCESS) {
                    view.post(new Runnable() {

                        @Override
                        public void run() {
                            ((LatestActivity) context).hideBottomBar();
                            removeWithAnimation(view, conversation);
                        }
                    });

                } else if (errorCode == IMResultCallBack.ErrorCode.FAILED) {
                    view.post(new Runnable() {

                        @Override
                        public void run() {
                            ((LatestActivity) context).hideBottomBar();
                            showDeleteError(view);
                        }
                    });

                } else {
                    // Any code other than SUCCESS or FAILED takes the same path as FAILED: hide
                    // the bar and show the failure toast.
                    view.post(new Runnable() {

                        @Override
                        public void run() {
                            ((LatestActivity) context).hideBottomBar();
                            showDeleteError(view);
                        }
                    });

                }
            }
        });

    }
    private void removeWithAnimation(final View view, final IMConversation conversation) {
        // The data changes only after the collapse finishes, so the row visibly shrinks before it
        // disappears from the list.
        animateCollapse(view, new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Removes the conversation the row was bound to, wherever it now stands.
                conversations.remove(conversation);
                // Redraws after the list shrinks, then flags the collapsed view so getView will
                // not hand it out again.
                notifyDataSetChanged();
                ConversationViewHolder holder = (ConversationViewHolder) view.getTag();
                // Without this flag, the hidden, shrunken view could be rebound to another
                // conversation.
                holder.removed = true;
                // Closes any rows left swiped open, since positions may have shifted after the
                // removal.
                closeOpenItems();
                if (listener != null) {
                    // Reports the size after removal, e.g. 5 conversations become 4.
                    listener.onCountChanged(conversations.size());
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * True only when at least one item is open and none of the open positions is -1.
     */
    public boolean hasValidSelection() {
        List<Integer> list = getOpenItems();
        if (list != null && list.size() > 0) {
            if (list.contains(-1)) {

                return false;
            }
            return true;
        }
        return false;
    }
    public void closeOpenItems() {
        List<Integer> list = getOpenItems();
        // Closes each position the swipe base class reports as open.
        for (int i : list) {
            closeItem(i);
        }

    }

    // Shrinks the item height to zero, then hides it
    private void animateCollapse(final View view, Animation.AnimationListener animationListener) {
        // The height is captured once at the start. Each frame sets the height to initialHeight
        // minus the elapsed fraction of it; for example, 120px at time 0.25 gives 120 - 30 = 90.
        final int initialHeight = view.getMeasuredHeight();
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The final frame hides the view instead of setting its height to zero.
                if (interpolatedTime == 1.0f) {
                    view.setVisibility(View.GONE);
                } else {
                    view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                // Declares that the view's bounds change, so layout follows every frame.
                return true;
            }
        };
        if (animationListener != null) {
            animation.setAnimationListener(animationListener);
        }
        animation.setDuration(300L);
        view.startAnimation(animation);
    }

    private void showDeleteError(View v) {
        // Posts again to the view, hiding the bottom bar a second time before the long toast.
        v.post(new Runnable() {

            @Override
            public void run() {
                ((LatestActivity) context).hideBottomBar();
                Toast.makeText(context, R.string.im_conversation_delete_failed, Toast.LENGTH_LONG).show();
            }
        });

    }

    /**
     * Implemented by the caller to learn how many conversations remain after an animated deletion.
     */
    public interface OnCountChangedListener {
        void onCountChanged(int count);
    }

    private void initViewHolder(View v) {
        ConversationViewHolder holder = new ConversationViewHolder();
        // Fresh rows start as not removed, so getView may reuse them.
        holder.removed = false;
        holder.avatar = (ImageView) v.findViewById(R.id.iv_conversation_avatar);
        holder.title = (TextView) v.findViewById(R.id.tv_conversation_title);
        holder.subtitle = (TextView) v.findViewById(R.id.tv_conversation_subtitle);
        holder.unreadBadge = (TextView) v.findViewById(R.id.unread_badge);
        holder.deleteIcon = (ImageView) v.findViewById(R.id.iv_delete_icon);
        holder.lastMessage = (TextView) v.findViewById(R.id.tv_conversation_last_message);
        holder.timeText = (TextView) v.findViewById(R.id.conversation_time_text);
        holder.contentLayout = (RelativeLayout) v.findViewById(R.id.conversation_content_layout);
        v.setTag(holder);
    }

    /**
     * Row holder kept as the view tag; removed marks a view that collapsed after its conversation
     * was deleted.
     */
    public static class ConversationViewHolder {
        public boolean removed;
        TextView unreadBadge = null;
        ImageView deleteIcon = null;
        TextView title = null;
        TextView subtitle = null;
        TextView lastMessage = null;
        TextView timeText = null;
        ImageView avatar = null;
        RelativeLayout contentLayout = null;
    }
}
