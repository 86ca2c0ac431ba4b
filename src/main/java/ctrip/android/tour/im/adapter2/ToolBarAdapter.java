/*
 * Shows a group chat's toolbar entries as buttons, each with a count badge or a new-topic icon.
 * Tapping an entry with an IM code opens a single chat with a robot. Tapping any other entry can
 * first report a view-time update and then opens its H5 URL. Gated entries first check whether the
 * user is disabled. requestState is shared by all entries of the adapter: once a check reports the
 * user as not disabled, later gated taps open at once without a new request.
 */
package ctrip.android.tour.im.adapter2;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import ctrip.android.tour.R;
import ctrip.android.tour.business.sender.BaseSend;
import ctrip.android.tour.im.activity.CTSingleChatActivity;
import ctrip.android.tour.im.model.ToolBarDTO;
import ctrip.android.tour.im.sender.UserDisabledInfoSender;
import ctrip.android.tour.im.sender.ViewTimeUpdateSend;
import ctrip.android.tour.im.utils.CommonUtils;
import ctrip.android.tour.util.TourTrackUtil;
import ctrip.android.view.h5.CtripH5Manager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 群工具条列表适配器
 */
public class ToolBarAdapter extends RecyclerView.Adapter<ToolBarAdapter.ToolBarViewHolder> {
    /**
     * May be null; getItemCount treats null as an empty list.
     */
    private List<ToolBarDTO> items;
    private Activity activity;
    private LayoutInflater inflater;
    private String groupId;
    private String groupName;
    /**
     * Null until a disabled check reports the user as not disabled; it is then set to
     * "haverequest" for the adapter's lifetime.
     */
    private String requestState;

    public ToolBarAdapter(Activity activity, List<ToolBarDTO> items, String groupName, String groupId) {
        this.items = items;
        this.activity = activity;
        this.groupName = groupName;
        this.groupId = groupId;
        inflater = LayoutInflater.from(activity);
    }

    @Override
    public ToolBarViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(ToolBarViewHolder holder, final int position) {
        bindItem(holder,position);
    }

    public ToolBarViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.view_group_toolbar_child, parent, false);
        return new ToolBarViewHolder(v);
    }

    public void bindItem(ToolBarViewHolder holder, int position) {

        // Returns early on a negative position, leaving the row as it was.
        if(position < 0) return;

        final ToolBarDTO toolBarDTO = items.get(position);
        final String name = toolBarDTO.getName();
        holder.actionButton.setText(name);

        //Have New Topic
        final boolean hasNewTopic = toolBarDTO.isHasNewTopic();


        // Badge priority: a count above 0 shows the number and hides the icon; otherwise a new
        // topic shows the icon; otherwise both are hidden. For example, count 3 with a new topic
        // shows "3" and no icon.
        int notifyNumber = toolBarDTO.getNotifyNumber();

        if (notifyNumber > 0) {
            holder.badgeLayout.setVisibility(View.VISIBLE);
            holder.iconView.setVisibility(View.GONE);
            holder.countView.setText("" + notifyNumber);
            holder.badgeLayout.bringToFront();
        } else if (hasNewTopic) {
            holder.badgeLayout.setVisibility(View.GONE);
            holder.iconView.setVisibility(View.VISIBLE);
            holder.iconView.bringToFront();
        } else {
            holder.badgeLayout.setVisibility(View.GONE);
            holder.iconView.setVisibility(View.GONE);
            holder.iconView.bringToFront();
        }


        holder.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the entry with exactly this name logs a trace with the group id.
                if ("热门活动".equals(name)) {
                    Map<String, String> props = new HashMap<>();
                    props.put("groupid", groupId);
                    TourTrackUtil.logTrace("wei_imchat_hotact_click",props);
                }
                // Clears the badge and icon on screen only; the entry data is unchanged, so a
                // later rebind shows them again from notifyNumber and hasNewTopic.
                if (!hasNewTopic) {
                    holder.badgeLayout.setVisibility(View.GONE);
                    holder.iconView.setVisibility(View.GONE);
                    holder.iconView.bringToFront();
                }

                // A non-empty IM code takes priority, and the entry's URL is then ignored.
                String imCode = toolBarDTO.getImCode();
                if (!TextUtils.isEmpty(imCode)) {
                    //jump to robot2
                    try {
                        // Builds {"IMCode": code, "ExtendJson": "..."}, where ExtendJson is a JSON
                        // string, not a nested object, holding the group name; it is sent as the
                        // "Uri" extra with robot set to "robot2".
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("IMCode", imCode);

                        JSONObject extendObject = new JSONObject();
                        extendObject.put("wldgroupname", groupName);

                        jsonObject.put("ExtendJson", extendObject.toString());
                        Intent intent = new Intent(activity, CTSingleChatActivity.class);
                        intent.putExtra("robot", "robot2");
                        intent.putExtra("Uri", jsonObject.toString());
                        activity.startActivity(intent);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // A business type above 0 sends a view-time update whose result is ignored;
                    // navigation goes ahead without waiting for it.
                    int businessType = toolBarDTO.getBusinessType();
                    if (businessType > 0) {
                        final int destCityId = toolBarDTO.getDestCityId();
                        final int viewType = toolBarDTO.getViewType();
                        requestBusiness(businessType, destCityId, viewType);
                    }
                    if (toolBarDTO.isNeedCheckBlackList()) {

                        // The three cases are: a non-empty state other than "haverequest" is shown
                        // as a toast; "haverequest" opens the URL directly; no state starts a
                        // disabled check.
                        if(!TextUtils.isEmpty(requestState) && !requestState.equals("haverequest")){
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activity,requestState,Toast.LENGTH_SHORT).show();
                                }
                            });
                        }else if("haverequest".equals(requestState)){
                            CtripH5Manager.openUrl(activity, toolBarDTO.getUrl(), null);
                        }else{
                            // On failure nothing is shown or opened and requestState stays unset,
                            // so the next tap asks again.
                            UserDisabledInfoSender.getInstance().requestDisabledInfo(new BaseSend.CallBackObject() {
                                @Override
                                public void CallbackFunction(boolean isSuccess, Object result) {
                                    if (isSuccess) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The result text is read as JSON: isDisabled true
                                                // shows retMsg when present and leaves the state
                                                // unset; false caches the pass and opens the URL.
                                                if (CommonUtils.getJsonBoolean(result.toString(), "isDisabled")) {
                                                    String retMsg = CommonUtils.getJsonString(result.toString(), "retMsg");
                                                    if (!TextUtils.isEmpty(retMsg)) {
                                                        Toast.makeText(activity, retMsg, Toast.LENGTH_SHORT).show();
                                                    }
                                                } else {
                                                    requestState = "haverequest";
                                                    CtripH5Manager.openUrl(activity, toolBarDTO.getUrl(), null);
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        }


                    } else {
                        CtripH5Manager.openUrl(activity, toolBarDTO.getUrl(), null);
                    }
                }

            }
        });
    }

    /**
     * Sends the update and ignores both success and result.
     */
    private void requestBusiness(int businessType, int destCityId, int viewType) {
        ViewTimeUpdateSend.obtain(businessType, destCityId, viewType).sendRequest(new BaseSend.CallBackObject() {
            @Override
            public void CallbackFunction(boolean isSuccess, Object result) {

            }
        });
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * Holds the button, count badge layout, count text and new-topic icon of one entry.
     */
    public class ToolBarViewHolder extends RecyclerView.ViewHolder {

        public ImageView iconView;
        public TextView countView;
        public LinearLayout badgeLayout;
        public Button actionButton;
        public ToolBarViewHolder(View itemView) {
            super(itemView);
            actionButton = itemView.findViewById(R.id.tl_button);

            badgeLayout = itemView.findViewById(R.id.tl_new_badge_layout);
            iconView = itemView.findViewById(R.id.tl_flag_icon);
            countView = itemView.findViewById(R.id.tl_message_count);
        }
    }
}
