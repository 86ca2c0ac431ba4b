package ctrip.android.tour.util.implus

import android.content.Context
import android.content.Intent
import ctrip.android.tour.im.activity.CTRobotGroupActivity

/**
 * Opens a chat of this module by its type; "groupchat" is the robot group chat, which gets the
 * conversation uri and the group bizType as tourim/tour_groupchat_robot_v2 passes them.
 */
object IMUtil {
    fun callIm(context: Context, chatType: String, uri: String?, bizType: String?) {
        if (chatType == "groupchat") {
            val intent = Intent(context, CTRobotGroupActivity::class.java)
            intent.putExtra("uriStr", uri)
            intent.putExtra("bizType", bizType)
            context.startActivity(intent)
        }
    }
}
