/*
 * Shows one leader's messages from a group chat. It reads the group's stored messages from the
 * local message store and keeps those whose sender JId equals the vleaderUid extra. They follow an
 * avatar row built from the avatar extra. Text messages are rewrapped by asListMessage before
 * MessageAdapter sees them, and the adapter also gets the userName extra and the group id.
 */
package ctrip.android.tour.im.ui;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ctrip.android.basebusiness.activity.CtripBaseActivity;
import ctrip.android.imlib.sdk.db.store.CTChatMessageDbStore;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.model.IMTextMessage;
import ctrip.android.tour.R;
import ctrip.android.tour.im.adapter.MessageAdapter;
import ctrip.android.tour.im.model.VLeaderChatImgMessage;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 微领队在群里发过的消息：头像在最上面，下面是他的消息
 */
public class VLeaderChatListActivity extends CtripBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.im_vleader_chat_list);
        String gid = getIntent().getStringExtra("gid");
        String vleaderUid = getIntent().getStringExtra("vleaderUid");

        List<IMMessage> messages = new ArrayList<>();
        messages.add(new VLeaderChatImgMessage(getIntent().getStringExtra("avatar")));
        for (IMMessage message : CTChatMessageDbStore.instance().messages(gid)) {
            // Messages keep the store's order. TextUtils.equals also treats two nulls as equal, so
            // a missing vleaderUid keeps the messages that have no sender JId.
            if (TextUtils.equals(message.getSenderJId(), vleaderUid)) {
                messages.add(asListMessage(message));
            }
        }
        RecyclerView list = (RecyclerView) findViewById(R.id.vleader_message_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new MessageAdapter(this, messages, getIntent().getStringExtra("userName"), gid));
    }

    /**
     * MessageAdapter reads a text message's content as JSON ({"text": ...}), so text is handed to it
     * in that form; other messages go as they are.
     */
    private IMMessage asListMessage(IMMessage message) {
        if (!(message.getContent() instanceof IMTextMessage)) {
            return message;
        }
        // The new row copies only the received time and the wrapped content. The sender and any
        // other fields of the original are not carried over.
        IMMessage row = new IMMessage();
        row.setReceivedTime(message.getReceivedTime());
        try {
            row.setContent(new IMTextMessage(new JSONObject().put("text", ((IMTextMessage) message.getContent()).getText()).toString()));
        } catch (JSONException e) {
            // If building the JSON fails, the row is still returned with its time but no content.
            e.printStackTrace();
        }
        return row;
    }
}
