/*
 * Shows the group chat settings screen. After a login check, it reads the group id from the "GID"
 * extra and adds a CTChatSettingFragment carrying it under "group_id" into the layout's container.
 */
package ctrip.android.tour.im.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import ctrip.android.bus.Bus;
import ctrip.android.imkit.BaseActivity;
import ctrip.android.tour.im.fragment.CTChatSettingFragment;
import ctrip.business.login.CtripLoginManager;

/**
 * 群聊详情Activity
 */
public class CTGroupDetailSetActivity extends BaseActivity {

    private String groupId;
    private FragmentTransaction transaction;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(1912799253);
        // A user who is not logged in is sent to the login flow via Bus, and no fragment is added.
        if (!CtripLoginManager.isMemberLogin()) {
            Bus.callData(this, "login/setLoginEntranceForLogin");
            Bus.asyncCallData(null, "login/jumpToMemberLoginWithBlock", null, this, false, 1);
        } else {
            readIntentExtras();
            // After a recreation the restored fragment is already in place.
            if (getSupportFragmentManager().findFragmentById(1913061490) == null) {
                showSettingFragment();
            }
        }
    }

    private void readIntentExtras() {
        // A missing extra leaves groupId null, and that null is still passed on to the fragment.
        groupId = getIntent().getStringExtra("GID");
    }

    private void showSettingFragment() {
        CTChatSettingFragment settingFragment = new CTChatSettingFragment();
        Bundle bundle = new Bundle();
        bundle.putString("group_id", groupId);
        settingFragment.setArguments(bundle);
        transaction = getSupportFragmentManager().beginTransaction();
        // commitAllowingStateLoss lets the add go through even after state has been saved.
        transaction.add(1913061490, settingFragment).commitAllowingStateLoss();
    }
}
