/*
 * Lets the user reward one group leader with points and returns the outcome to the caller through
 * setResult. onCreate fills the leader list from the intent's serialized list or from
 * LeaderInfoSender, and shows the user's balance from UserIntegralSender. reward() then sends the
 * selected leader and the typed amount to RewardLeaderIntegralSender. showLeaders replaces the
 * list and adapter together, and reward() does nothing until both exist and a row is selected.
 */
package ctrip.android.tour.im.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import ctrip.android.tour.R;
import ctrip.android.tour.business.sender.BaseSend;
import ctrip.android.tour.im.adapter.ChatMsgAdapter;
import ctrip.android.tour.im.model.ChatMsgModel;
import ctrip.android.tour.im.sender.LeaderInfoSender;
import ctrip.android.tour.im.sender.RewardLeaderIntegralSender;
import ctrip.android.tour.im.sender.UserIntegralSender;
import ctrip.android.tour.im.utils.ChatUtils;
import ctrip.android.tour.im.utils.CommonUtils;
import ctrip.android.tour.im.utils.LoginHelper;

import java.util.ArrayList;

/**
 * 打赏领队：选择一位领队，输入积分，打赏成功后把结果（spareType、spare、RankingIndex、RiseOrder）带回群聊
 */
public class SpareActivity extends Activity {

    private String groupId;
    /**
     * Starts empty so reward() can loop over it before any leaders arrive. showLeaders swaps in
     * the received list itself.
     */
    private ArrayList<ChatMsgModel> leaders = new ArrayList<>();
    /**
     * Null until showLeaders runs. reward() checks this before asking about selection.
     */
    private ChatMsgAdapter adapter;
    private ListView leaderList;
    private TextView integralText;
    private EditText quantityEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.im_spare_activity);
        // Group id passed on to the leader and reward senders.
        groupId = getIntent().getStringExtra("gid");
        integralText = (TextView) findViewById(R.id.spare_integral);
        quantityEdit = (EditText) findViewById(R.id.spare_quantity);
        leaderList = (ListView) findViewById(R.id.spare_leader_list);
        leaderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The selection lives in the adapter. reward() reads it back by position against
                // leaders, so both must hold the same list.
                adapter.toggleSelection(position);
            }
        });
        findViewById(R.id.spare_reward).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reward();
            }
        });

        // 群聊带来的领队列表为空时，向服务端请求
        ArrayList<ChatMsgModel> passed = (ArrayList<ChatMsgModel>) getIntent().getSerializableExtra("chatMsgModelArrayList");
        // Only a missing extra triggers the request. A passed list is shown without fetching, even
        // when it is empty.
        if (passed != null) {
            showLeaders(passed);
        } else {
            LeaderInfoSender.getInstance(LoginHelper.getUserId(), groupId).requestLeaders(new BaseSend.CallBackObject() {
                @Override
                public void CallbackFunction(boolean status, Object obj) {
                    // On failure no adapter is set, so reward() finds no leader and returns.
                    if (status) {
                        showLeaders((ArrayList<ChatMsgModel>) obj);
                    }
                }
            });
        }
        UserIntegralSender.getInstance(LoginHelper.getUserId()).requestIntegral(new BaseSend.CallBackObject() {
            @Override
            public void CallbackFunction(boolean status, Object obj) {
                if (status) {
                    // The balance shown is the Integral value taken from the reply's JSON text.
                    integralText.setText(CommonUtils.getJsonString(obj.toString(), "Integral"));
                }
            }
        });
    }

    private void showLeaders(ArrayList<ChatMsgModel> list) {
        leaders = list;
        adapter = new ChatMsgAdapter(this, leaders);
        leaderList.setAdapter(adapter);
    }

    private void reward() {
        ChatMsgModel leader = null;
        // Each match overwrites leader, so if several rows report selected, the last one is
        // rewarded.
        for (int i = 0; adapter != null && i < leaders.size(); i++) {
            if (adapter.isSelected(i)) {
                leader = leaders.get(i);
            }
        }
        if (leader == null) {
            return;
        }
        String text = quantityEdit.getText().toString();
        // An empty box sends 0 points. Typing 20 sends 20.
        final int quantity = TextUtils.isEmpty(text) ? 0 : Integer.parseInt(text);
        RewardLeaderIntegralSender.getInstance(leader.getUid(), quantity, leader.getRankingIndex(), groupId).sendRequest(new BaseSend.CallBackObject() {
            @Override
            public void CallbackFunction(boolean status, Object obj) {
                if (!status) {
                    // On failure the screen stays open and no result is set, so the user can
                    // retry.
                    ChatUtils.showCenteredToast(SpareActivity.this, "网络异常，请重试");
                    return;
                }
                Intent data = new Intent();
                // For example, an empty box gives quantity 0 and spareType 1, while 20 points
                // gives spareType 2.
                data.putExtra("spareType", quantity > 0 ? 2 : 1);
                data.putExtra("spare", quantity);
                // RankingIndex and RiseOrder come from the reward reply, not from the leader
                // chosen here.
                data.putExtra("RankingIndex", CommonUtils.getJsonInt(obj.toString(), "RankingIndex"));
                data.putExtra("RiseOrder", CommonUtils.getJsonInt(obj.toString(), "RiseOrder"));
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }
}
