/*
 * Chat helpers: a centered toast, a connectivity check, and builders that turn JSON payloads into
 * outgoing IMMessage objects. Both payload builders go through buildMessage, which fixes
 * direction, status and id, so only conversation type, partner and content vary.
 * buildDefaultChatMessage consumes a one-shot value from CTStorage, so each stored default is used
 * at most once.
 */
package ctrip.android.tour.im.utils

import android.content.Context
import android.net.ConnectivityManager
import android.view.Gravity
import android.widget.Toast
import ctrip.android.basebusiness.db.CTStorage
import ctrip.android.imlib.sdk.constant.ConversationType
import ctrip.android.imlib.sdk.constant.MessageDirection
import ctrip.android.imlib.sdk.constant.MessageReceivedStatus
import ctrip.android.imlib.sdk.constant.MessageSendStatus
import ctrip.android.imlib.sdk.model.IMMessage
import ctrip.android.imlib.sdk.model.IMMessageContent
import ctrip.android.imlib.sdk.utils.MessageUtil
import org.json.JSONObject

object ChatUtils {
    @JvmStatic
    fun showCenteredToast(context: Context, title: String) {
        val toast = Toast.makeText(context, title, Toast.LENGTH_SHORT)
        // A toast sits near the bottom by default; CENTER with zero offsets places it mid-screen.
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()
    }

    /**
     * Builds an image message from the stored default chat message and clears it from storage.
     */
    @JvmStatic
    fun buildDefaultChatMessage(uid: String): IMMessage? {
        val extendInfo = CTStorage.getInstance()
            .get("tour", "TOUR_CHAT_DEFAULT_MESSAGE", "")
        // The value is removed before parsing, so it is discarded even when it yields no message.
        CTStorage.getInstance().remove("tour", "TOUR_CHAT_DEFAULT_MESSAGE")
        if (!extendInfo.isNullOrEmpty()) {
            var imgUrl = CommonUtils.getJsonString(extendInfo, "imgUrl") ?: ""
            var thumbUrl = CommonUtils.getJsonString(extendInfo, "thumbUrl") ?: ""
            // Either URL is enough, and the missing one is copied from the other: only thumbUrl
            // "t" gives url "t" and thumbUrl "t".
            if (!imgUrl.isEmpty() || !thumbUrl.isEmpty()) {
                if (imgUrl.isEmpty()) imgUrl = thumbUrl
                if (thumbUrl.isEmpty()) thumbUrl = imgUrl
                val jsonObject = JSONObject()
                jsonObject.put("url", imgUrl)
                jsonObject.put("thumbUrl", thumbUrl)
                val content = MessageUtil.getIMMessageContent(jsonObject.toString(), "1")
                return buildMessage(ConversationType.CHAT, uid, content)
            }
        }
        // Reached when nothing was stored or both URLs are missing or empty.
        return null
    }

    @JvmStatic
    fun buildGroupActionMessage(title: String, groupId: String): IMMessage? {
        val jsonObject = JSONObject()
        jsonObject.put("title", title)
        jsonObject.put("action", "CTL05")
        jsonObject.put("ext", "")
        jsonObject.put("isPresent", true)
        val content = MessageUtil.getIMMessageContent(jsonObject.toString(), "7")
        // The groupId becomes the partner JID of a group conversation.
        return buildMessage(ConversationType.GROUP_CHAT, groupId, content)
    }

    fun buildMessage(conversationType: ConversationType, partnerJId: String, ctChatMessageContent: IMMessageContent): IMMessage {
        val iMMessage = IMMessage()
        iMMessage.partnerJId = partnerJId
        // Every message built here gets the same fixed id "-1", so the id cannot tell them apart.
        iMMessage.messageId = "-1"
        iMMessage.messageDirection = MessageDirection.SEND
        iMMessage.conversationType = conversationType
        iMMessage.sendStatus = MessageSendStatus.SENDING
        iMMessage.receivedStatus = MessageReceivedStatus.READ
        iMMessage.content = ctChatMessageContent
        return iMMessage
    }

    /**
     * 检查网络是否可用
     */
    @JvmStatic
    fun isNetworkAvailable(context: Context?): Boolean {
        if (context != null) {
            // activeNetworkInfo is null when there is no active network, which the next check
            // handles.
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetworkInfo = connectivityManager.activeNetworkInfo
            // The network must be both available and connected; a null context or no active
            // network returns false.
            if (activeNetworkInfo != null && activeNetworkInfo.isAvailable && activeNetworkInfo.isConnected) {
                return true
            }
        }
        return false
    }
}
