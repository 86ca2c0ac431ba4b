/*
 * Lists the active members of one group so the user can pick someone to @-mention, and returns
 * that pick to the calling screen. onCreate sets up the page, reads the group id, chat type and
 * current text from the intent, and wires the back button, service row and member list. It then
 * asks the IM group service for up to 1000 active members. MembersCallback drops the current user
 * and blank ids, puts role-1 members first, refills the shared members list and hands it to the
 * adapter on the UI thread. Tapping a row sets a result only when the current text does not
 * already mention that member, then closes the screen.
 */
package ctrip.android.tour.im.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.group.IMGroupService;
import ctrip.android.imlib.sdk.model.IMGroupMember;
import ctrip.android.tour.R;
import ctrip.android.tour.business.config.TourConfig;
import ctrip.android.tour.im.adapter.GroupMemberAdapter;
import ctrip.android.tour.im.ui.pull2refresh.XListView;
import ctrip.android.tour.im.utils.ChatEnvConfig;
import ctrip.android.tour.im.utils.StringMasker;
import ctrip.android.tour.im.utils.LoginHelper;
import ctrip.android.tour.util.TourTrackUtil;
import ctrip.android.tour.util.image.CTTourImageLoader;
import ctrip.android.view.h5.CtripH5Manager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupChooseActivity extends Activity {

    private XListView memberListView;

    private GroupMemberAdapter memberAdapter;

    /**
     * Row data in display order. A tapped position minus the list's header count indexes into it,
     * and it is cleared and refilled on every successful fetch.
     */
    private List<IMGroupMember> members = new ArrayList<>();

    private LinearLayout serviceLayout;

    private String emptyText = "";
    private String remindOldText;
    private String groupId;
    private int chatType;
    private int travelGroup;
    private String comeFrom;

    /**
     * Loads avatars for the adapter. A message with what 0 carries the target ImageView in obj and
     * the image URL under "url" in its data; other codes are ignored. It is created with the
     * activity, so it runs on the thread that built the activity.
     */
    private Handler imageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Bundle data = msg.getData();
                    String url = data.getString("url");
                    ImageView iv = (ImageView) msg.obj;
                    CTTourImageLoader.displaySmallImage(iv, url);
                    break;
                default:
                    break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature is requested before the layout is set, because window features have
        // to be requested before content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ctrip_tour_im_group_member);
        initViews();
    }

    private void initViews() {
        Intent i = getIntent();
        remindOldText = i.getStringExtra("remind_oldtext");
        groupId = i.getStringExtra("groupname");
        chatType = i.getIntExtra("GROUP_CHAT_TYPE", 0);
        travelGroup = i.getIntExtra("bTravelGroup", 0);
        comeFrom = i.getStringExtra("comefrom");
        // 返回按钮的操作
        findViewById(R.id.ctrip_chat_title_btn_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 服务
        serviceLayout = (LinearLayout) findViewById(R.id.layout_imgroupmem_service);
        // The service row shows only when the caller passed bTravelGroup 1. Any other value,
        // including the default 0 for a missing extra, hides it.
        serviceLayout.setVisibility(travelGroup == 1 ? View.VISIBLE : View.GONE);
        findViewById(R.id.layout_imgroupmem_service).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The click is tracked only when comefrom is present and is not "1".
                if (!TextUtils.isEmpty(comeFrom) && !comeFrom.equals("1")) {
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("ChannelCode", ChatEnvConfig.defaultCode);
                    TourTrackUtil.logAction("im_groupchat_clickservice", map);
                }

                // The service page URL is the environment's H5 base URL plus this group's id, and
                // it opens in the H5 container.
                String url = TourConfig.getInstance().GetEnvH5URL()
                        + "customerservice/ServiceSelect?groupid=" + groupId;

                System.out.println("url---------->" + url);
                CtripH5Manager.openUrl(GroupChooseActivity.this, url, null);

            }
        });

        memberListView = (XListView) findViewById(R.id.xlistview_imgroupmem);
        memberListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {

                // List positions include header rows, so the header count is subtracted to map a
                // tap back into members.
                IMGroupMember member = members.get(pos - memberListView.getHeaderViewsCount());
                String userId = members.get(pos - memberListView.getHeaderViewsCount()).getUserId();

                String nick = member.getNick();

                // A member with no nickname is shown and mentioned by a masked form of their user
                // id.
                if (TextUtils.isEmpty(nick)) {
                    nick = StringMasker.maskMiddle(userId);
                }
                String remindNick = "@" + nick + " ";
                // A mention has the form "@" + nick + " ". If the caller's text already holds it,
                // no result is set and the screen just closes, so the caller gets no selection.
                // The caller must pass remind_oldtext.
                if (!remindOldText.contains(remindNick)) {
                    Intent i = new Intent();
                    i.putExtra("SELECT_TEXT_BODY", nick);
                    i.putExtra("SELECT_REMIND_ID", userId);
                    // The content extra is the nick plus a trailing space, with no "@". The body
                    // extra carries the bare nick and the remind id carries the user id.
                    i.putExtra("SELECT_TEXT_CONTENT", nick + " ");
                    setResult(Activity.RESULT_OK, i);
                }
                finish();
            }

        });

        // All members arrive in a single fetch, so pull-to-refresh and load-more are both turned
        // off.
        memberListView.setPullLoadEnable(false);
        memberListView.setPullRefreshEnable(false);
        memberAdapter = new GroupMemberAdapter(this, imageHandler, chatType);
        memberListView.setAdapter(memberAdapter);

        loadMembers();
    }

    protected void onResume() {
        super.onResume();
    }

    private class MembersCallback implements IMResultCallBack<ArrayList<IMGroupMember>> {

        @Override
        public void onResult(ErrorCode errorCode, ArrayList<IMGroupMember> list, Exception exc) {
            try {
                // An error or a null list leaves the current members and rows unchanged.
                if (errorCode != ErrorCode.SUCCESS || list == null) {
                    return;
                }
                members.clear();
                ArrayList otherMembers = new ArrayList();
                ArrayList roleOneMembers = new ArrayList();
                int size = list.size();
                for (int i = 0; i < size; i++) {
                    IMGroupMember member = list.get(i);
                    String userId = member.getUserId();
                    int userRole = member.getUserRole();
                    // 排除自己，角色为1的成员排在前面
                    if (!userId.equalsIgnoreCase(LoginHelper.getUserId()) && !TextUtils.isEmpty(userId)) {
                        if (userRole == 1) {
                            roleOneMembers.add(member);
                        } else {
                            otherMembers.add(member);
                        }
                    }
                }
                if (roleOneMembers != null && roleOneMembers.size() > 0) {
                    members.addAll(roleOneMembers);
                }
                if (otherMembers != null && otherMembers.size() > 0) {
                    members.addAll(otherMembers);
                }
                // The adapter update is posted through refreshMemberList because this callback
                // comes from the IM service, not from a view event.
                GroupChooseActivity.this.refreshMemberList();
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Requests at most 1000 active members of groupId; the answer arrives in MembersCallback.
     */
    private void loadMembers() {
        ((IMGroupService) IMSDK.getService(IMGroupService.class)).fetchGroupActiveMembers(groupId, 1000, new MembersCallback());
    }

    /**
     * Hands the whole members list to the adapter on the UI thread.
     */
    private void refreshMemberList() {
        runOnUiThread(new Runnable() {
            public void run() {
                memberAdapter.addMembers(members);
            }
        });
    }

}
