/*
 * Renders a list of IM messages in a RecyclerView, choosing a row layout for each message.
 * getItemViewType maps each message to a code, onCreateViewHolder builds the matching holder, and
 * onBindViewHolder passes the message and its content to that holder's bindMessage. The inner
 * holders share the adapter's message list, header title, context and source id. Text, card and
 * image rows show the header title and received time, and hide their divider on the last row.
 * Tapping a card opens a group chat or an H5 page; tapping an image opens a gallery of the list's
 * image messages at the tapped one.
 */
package ctrip.android.tour.im.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ctrip.android.imlib.sdk.model.IMCardMessage;
import ctrip.android.imlib.sdk.model.IMImageMessage;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.model.IMMessageContent;
import ctrip.android.imlib.sdk.model.IMTextMessage;
import ctrip.android.tour.R;
import ctrip.android.tour.im.adapter2.BaseMessageViewHolder;
import ctrip.android.tour.im.model.VLeaderChatImgMessage;
import ctrip.android.tour.im.utils.ChatEnvConfig;
import ctrip.android.tour.im.utils.CommonUtils;
import ctrip.android.tour.im.utils.DateUtils;
import ctrip.android.tour.im.utils.LoginHelper;
import ctrip.android.tour.util.CommonUtil;
import ctrip.android.tour.util.TourTrackUtil;
import ctrip.android.tour.util.image.CTTourImageLoader;
import ctrip.android.tour.util.image.CTTourRoundParams;
import ctrip.android.view.h5.CtripH5Manager;
import ctrip.base.component.CtripBaseApplication;
import ctrip.base.ui.gallery.GalleryHelper;
import ctrip.base.ui.gallery.ImageItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 消息列表适配器
 */
public class MessageAdapter extends RecyclerView.Adapter<BaseMessageViewHolder> {

    /**
     * The caller's list is held as is, so positions, the last-row check and the gallery list read
     * whatever it contains at bind or tap time.
     */
    private List<IMMessage> messages;
    /**
     * Shown as the title line of every text, card and image row.
     */
    private String headerTitle;
    private Context context;
    /**
     * Passed to the group chat entry when a card's click URL starts with "gid=".
     */
    private String sourceId;


    public MessageAdapter(Context context, List<IMMessage> messages, String headerTitle, String sourceId) {
        this.context = context;
        this.messages = messages;
        this.headerTitle = headerTitle;
        this.sourceId = sourceId;
    }


    @Override
    public BaseMessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseMessageViewHolder viewHolder = null;
        // The view type codes must match getItemViewType: 1 text, 2 card, 3 image, 4 round avatar;
        // any other content gets an empty row.
        if (viewType == 1) {
            viewHolder = new TextMessageViewHolder(context, parent);
        } else if (viewType == 2) {
            viewHolder = new CardMessageViewHolder(context);
        } else if (viewType == 3) {
            viewHolder = new ImageMessageViewHolder(context);
        } else if (viewType == 4) {
            viewHolder = new ImgRoundViewHolder(context);
        } else {
            // Fallback for type 0: the row is a bare View whose bindMessage is the base no-op, so
            // the row is empty and full screen width.
            viewHolder = new BaseMessageViewHolder(new View(context)) {
            };
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(BaseMessageViewHolder holder, int position) {
        if (holder != null) {
            // The position indexes the list directly, so list order is display order.
            IMMessage imMessage = messages.get(position);
            IMMessageContent content = imMessage.getContent();

            // The raw holder type is called with content unchecked; the holder matches because
            // getItemViewType picked its type from this same content class.
            holder.bindMessage(imMessage, content, position);
        }
    }

    @Override
    public int getItemViewType(int position) {

        // 0 stays as the type when content is null or of any other class.
        int type = 0 ;

        IMMessage imMessage = messages.get(position);
        // Checked before the content so that this message class always gets type 4, whatever its
        // content holds.
        if (imMessage instanceof VLeaderChatImgMessage) {
            //头像类型是圆角ImageView类型
            type = 4;
            return type;
        }
        IMMessageContent content = imMessage.getContent();

        if (content instanceof IMTextMessage) {
            type = 1;
        } else if (content instanceof IMCardMessage) {
            type = 2;
        } else if (content instanceof IMImageMessage) {
            type = 3;
        }

        return type;

    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    /**
     * Row for text messages whose content string is JSON carrying a "text" field.
     */
    private class TextMessageViewHolder extends BaseMessageViewHolder<IMTextMessage> {

        private TextView titleView;
        private TextView timeView;
        private TextView contentView;

        private View divider;

        public TextMessageViewHolder(Context context, ViewGroup parent) {
            // Falls back to the application context for inflation when none was given; the base
            // constructor then replaces the layout params.
            super(LayoutInflater.from(context == null ? CtripBaseApplication.getInstance() : context).inflate(R.layout.item_single_chat_view, parent, false));
            titleView = itemView.findViewById(R.id.tv_msg_title);
            timeView = itemView.findViewById(R.id.tv_msg_time);
            contentView = itemView.findViewById(R.id.tv_msg_content);
            divider = itemView.findViewById(R.id.divider);
        }

        @Override
        public void bindMessage(IMMessage message, IMTextMessage content, int position) {
            // A JSON parse failure or a missing "text" key throws here and skips the rest of the
            // bind, including the divider update.
            try {
                titleView.setText(headerTitle);
                timeView.setText(DateUtils.formatChatTime(context, message.getReceivedTime()));

                // For example, {"text":"hi"} shows "hi", while {"text":""} shows the raw JSON
                // string; an empty content string leaves the view as it was.
                String text = content.getContent();
                if (!TextUtils.isEmpty(text)) {
                    JSONObject jsonObject = new JSONObject(text);
                    String con = jsonObject.getString("text");
                    if (!TextUtils.isEmpty(con)) {
                        CommonUtils.linkifyText(context, contentView, con);
                    } else {
                        CommonUtils.linkifyText(context, contentView, text);
                    }
                }

                // With 3 messages, only position 2 hides its divider.
                if (messages.size() - 1 == position) {
                    divider.setVisibility(View.GONE);
                } else {
                    divider.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Row for card messages with a title, text, thumbnail and click URL.
     */
    private class CardMessageViewHolder extends BaseMessageViewHolder<IMCardMessage> {

        private TextView titleView;
        private TextView timeView;
        private TextView contentTitleView;
        private TextView contentView;
        private ImageView imageView;
        private View divider;
        private LinearLayout cardContainer;

        public CardMessageViewHolder(Context context) {
            super(LayoutInflater.from(context == null ? CtripBaseApplication.getInstance() : context).inflate(R.layout.item_card_message_view, null));
            titleView = itemView.findViewById(R.id.tv_msg_title);
            timeView = itemView.findViewById(R.id.tv_msg_time);
            contentTitleView = itemView.findViewById(R.id.tv_msg_content_title);
            contentView = itemView.findViewById(R.id.tv_msg_content);
            imageView = itemView.findViewById(R.id.iv_msg_thumb);
            divider = itemView.findViewById(R.id.divider);
            cardContainer = itemView.findViewById(R.id.llyt_msg_card);
        }

        @Override
        public void bindMessage(IMMessage message, IMCardMessage content, int position) {
            titleView.setText(headerTitle);
            timeView.setText(DateUtils.formatChatTime(context, message.getReceivedTime()));

            String contentTitle = null;
            String contentText = null;
            String imgUrl = null;
            String clickUrl = null;

            // With null content, all four values stay null and are passed as null to the views and
            // the image loader.
            if (content != null) {
                imgUrl = content.getImageUrl();
                contentTitle = content.getTitle();
                contentText = content.getContent();
                clickUrl = content.getClickUrl();
            }

            contentTitleView.setText(contentTitle);
            contentView.setText(contentText);
            CTTourImageLoader.displaySmallImage(imageView, imgUrl);
            if (clickUrl != null && clickUrl.startsWith("gid=")) {
            }

            // Final copies let the listener capture this bind's values; the listener is replaced
            // on every bind, so a recycled row opens its current card.
            final String jumpURL = clickUrl;
            final String topicTitle = contentTitle;

            cardContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Logs the card click with the default channel code before any navigation.
                    Map<String, String> map = new HashMap<>();
                    map.put("ChannelCode", ChatEnvConfig.defaultCode);
                    TourTrackUtil.logAction("im_privatechat_clickcard", map);

                    //gid= 开头表示群组ID，其余按H5链接打开
                    if (jumpURL != null && jumpURL.startsWith("gid=") ) {
                        System.out.println("jumpURL----------->"+jumpURL);

                        // "gid=" is 4 characters, so "gid=123" yields group id "123", and a bare
                        // "gid=" opens nothing.
                        if (jumpURL.length() > 4) {
                            String gid = "";
                            gid = jumpURL.substring(4, jumpURL.length());

                            // Requires the adapter's context to be an Activity; any other context
                            // throws ClassCastException here.
                            CommonUtils.enterGroupChat((Activity) context,sourceId, gid,
                                    LoginHelper.getUserId(), topicTitle);
                        }
                    } else {
                        // Any other URL, null included, goes to the H5 manager.
                        CtripH5Manager.openUrl(context, jumpURL, null);
                    }
                }
            });

            if (messages.size() - 1 == position) {
                divider.setVisibility(View.GONE);
            } else {
                divider.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Row for image messages showing a thumbnail that opens the gallery.
     */
    private class ImageMessageViewHolder extends BaseMessageViewHolder<IMImageMessage> {

        private TextView titleView;
        private TextView timeView;
        private ImageView imageView;
        private View divider;

        /**
         * Shadows the adapter's context: the time format uses MessageAdapter.this.context
         * explicitly, and the gallery uses this one.
         */
        private Context context;

        public ImageMessageViewHolder(Context context) {
            super(LayoutInflater.from(context == null ? CtripBaseApplication.getInstance() : context).inflate(R.layout.item_image_message_view, null));
            this.context = context;
            titleView = itemView.findViewById(R.id.tv_msg_title);
            timeView = itemView.findViewById(R.id.tv_msg_time);
            imageView = itemView.findViewById(R.id.iv_msg_thumb);
            divider = itemView.findViewById(R.id.divider);
        }

        @Override
        public void bindMessage(IMMessage message, IMImageMessage content, int position) {
            titleView.setText(headerTitle);
            timeView.setText(DateUtils.formatChatTime(MessageAdapter.this.context, message.getReceivedTime()));

            // Content is dereferenced without a null check, so image rows need non-null content.
            String imgUrl = content.getThumbUrl();

            CTTourImageLoader.displaySmallImage(imageView, imgUrl);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rebuilt on each tap, so the gallery reflects the list as it is at tap time.
                    ArrayList<ImageItem> scanList = getImageList();
                    int index = findImageIndex(scanList, content);
                    GalleryHelper.zoomImageFromThumb(context, imageView, scanList, index);
                }
            });

            if (messages.size() - 1 == position) {
                divider.setVisibility(View.GONE);
            } else {
                divider.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Walks every message in list order and keeps those whose content is an IMImageMessage,
         * pairing the full and thumbnail URLs; other messages, avatar rows included, are left out.
         */
        private ArrayList<ImageItem> getImageList() {
            HashMap<String, ImageItem> mToList = new HashMap<>();
            ArrayList<ImageItem> imageList = new ArrayList<>();

            if (messages == null) {
                imageList = null;
            } else {
                for (IMMessage message : messages) {
                    IMMessageContent content = message.getContent();
                    if (content instanceof IMImageMessage) {
                        ImageItem item = new ImageItem();
                        item.largeUrl = ((IMImageMessage) content).getImageUrl();
                        item.smallUrl = ((IMImageMessage) content).getThumbUrl();
                        imageList.add(item);
                    }
                }
            }


            return imageList;
        }

        /**
         * Returns the first index whose full and thumbnail URLs both match, ignoring case, with
         * null or empty message URLs compared as "". For items [a/a1, b/b1], tapping b/b1 gives 1;
         * when nothing matches, it returns 0.
         */
        private int findImageIndex(ArrayList<ImageItem> imageList, IMImageMessage imageMessage) {
            int result = 0;
            if (imageList == null || imageMessage == null) return result;
            int count = imageList.size();
            for (int i = 0; i < count; i++) {
                ImageItem item = imageList.get(i);
                String largeUrl = imageMessage.getImageUrl();
                String smallUrl = imageMessage.getThumbUrl();
                if (TextUtils.isEmpty(largeUrl)) largeUrl = "";
                if (TextUtils.isEmpty(smallUrl)) smallUrl = "";
                if (!largeUrl.equalsIgnoreCase(item.largeUrl)) continue;
                if (!smallUrl.equalsIgnoreCase(item.smallUrl)) continue;
                result = i;
                break;
            }
            return result;
        }

    }

    /**
     * Row for leader avatar messages, typed raw because its image comes from the message, not the
     * content.
     */
    private class ImgRoundViewHolder extends BaseMessageViewHolder {
        private ImageView avatarView;

        public ImgRoundViewHolder(Context context) {
            super(LayoutInflater.from(context == null ? CtripBaseApplication.getInstance() : context).inflate(R.layout.item_img_round_view, null));
            avatarView = itemView.findViewById(R.id.img_round_msg);
        }

        @Override
        public void bindMessage(IMMessage message, IMMessageContent content, int position) {
            // Any other message class leaves the avatar view untouched.
            if (message instanceof VLeaderChatImgMessage) {

                String imgUrl = ((VLeaderChatImgMessage) message).getImgUrl();
                // Loads the message's own image URL with round params built from 25dp in pixels
                // and a default drawable.
                CTTourRoundParams roundParams = new CTTourRoundParams(CommonUtil.dp2px(context, 25), 0, 0);
                CTTourImageLoader.displayImage4Round(imgUrl, avatarView, roundParams, R.drawable.default_news_head);

            }
        }

    }
}
