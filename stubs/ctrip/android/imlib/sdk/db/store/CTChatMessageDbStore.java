// Stand-in for the IM SDK's local store, the whole state of the stand-in IM, in memory. It is
// loaded from <data>/im.json (<data> = system property "tour.standin.data", default "stubs/data");
// "me" is the signed-in user of the sign-in stand-in. im.json, every list optional:
//   {"users":         [{"userId": "u1", "nick": "Ann", "portraitUrl": "", "bizType": 4}],
//    "groups":        [{"groupId": "g1", "groupName": "Trip", "desc": "", "portraitUri": "",
//                       "members": [{"userId": "u1", "userRole": 1}]}],
//    "conversations": [{"partnerId": "u1", "type": "chat"}, {"partnerId": "g1", "type": "groupchat"}],
//    "threads":       [{"threadId": "t1", "subject": "Order 42"}],
//    "messages":      [{"messageId": "m1", "partnerId": "u1", "senderId": "u1", "type": "0",
//                       "content": {"text": "Hi"}, "sentTime": 1700000000000, "threadId": "t1",
//                       "bizType": "4", "unread": true}]}
// Member roles: 1 owner, 2 advisor, 0 member; a member's nick and portrait are its user's.
// Message types and content: "0" text {text}, "1" image {url, thumbUrl}, "2" card {title, content,
// imageUrl, clickUrl}, "4" audio, "6" location, "7" custom and "1007" system {action, title, ext}.
package ctrip.android.imlib.sdk.db.store;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import ctrip.android.imlib.sdk.constant.ConversationType;
import ctrip.android.imlib.sdk.constant.MessageDirection;
import ctrip.android.imlib.sdk.constant.MessageReceivedStatus;
import ctrip.android.imlib.sdk.constant.MessageSendStatus;
import ctrip.android.imlib.sdk.model.IMConversation;
import ctrip.android.imlib.sdk.model.IMGroupInfo;
import ctrip.android.imlib.sdk.model.IMGroupMember;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.model.IMThreadInfo;
import ctrip.android.imlib.sdk.model.IMUserInfo;
import ctrip.android.imlib.sdk.utils.MessageUtil;
import ctrip.business.login.CtripLoginManager;

public class CTChatMessageDbStore {
    private static CTChatMessageDbStore instance;

    private final File dir;
    private String me;
    private final Map<String, IMUserInfo> users = new HashMap<>();
    private final Map<String, IMGroupInfo> groups = new HashMap<>();
    private final Map<String, List<IMGroupMember>> members = new HashMap<>();
    // partner id -> "chat" or "groupchat"
    private final Map<String, String> conversations = new LinkedHashMap<>();
    private final Map<String, IMThreadInfo> threads = new HashMap<>();
    private final List<IMMessage> messages = new ArrayList<>();

    /** The store of the current data folder, loaded again when the folder changes. */
    public static synchronized CTChatMessageDbStore instance() {
        File dir = new File(System.getProperty("tour.standin.data", "stubs/data"));
        if (instance == null || !instance.dir.equals(dir))
            instance = new CTChatMessageDbStore(dir);
        return instance;
    }

    private CTChatMessageDbStore(File dir) {
        this.dir = dir;
        readMe();
        JSONObject root = read("im.json");
        for (JSONObject user : list(root, "users"))
            users.put(user.getString("userId"), new IMUserInfo(user.getString("nick"), user.getString("portraitUrl"), user.getIntValue("bizType")));
        for (JSONObject group : list(root, "groups")) {
            String groupId = group.getString("groupId");
            groups.put(groupId, new IMGroupInfo(group.getString("groupName"), group.getString("desc"), group.getString("portraitUri")));
            members.put(groupId, readMembers(group));
        }
        for (JSONObject conversation : list(root, "conversations"))
            conversations.put(conversation.getString("partnerId"), conversation.getString("type"));
        for (JSONObject thread : list(root, "threads")) {
            IMThreadInfo info = new IMThreadInfo();
            info.setThreadId(thread.getString("threadId"));
            info.setSubject(thread.getString("subject"));
            addThread(info);
        }
        for (JSONObject item : list(root, "messages")) {
            IMMessage message = new IMMessage();
            String partnerId = item.getString("partnerId");
            String senderId = item.getString("senderId");
            message.setMessageId(item.getString("messageId"));
            message.setPartnerJId(partnerId);
            message.setSenderJId(senderId);
            message.setContent(MessageUtil.getIMMessageContent(item.getString("content"), item.getString("type")));
            message.setSentTime(item.getLongValue("sentTime"));
            message.setReceivedTime(item.getLongValue("sentTime"));
            message.setThreadId(item.getString("threadId"));
            message.setBizType(item.getString("bizType"));
            message.setConversationType("groupchat".equals(conversations.get(partnerId)) ? ConversationType.GROUP_CHAT : ConversationType.CHAT);
            message.setMessageDirection(senderId != null && senderId.equalsIgnoreCase(me) ? MessageDirection.SEND : MessageDirection.RECEIVE);
            message.setSendStatus(MessageSendStatus.SENT);
            message.setReceivedStatus(item.getBooleanValue("unread") ? MessageReceivedStatus.UNREAD : MessageReceivedStatus.READ);
            put(message);
        }
    }

    /** Reads the signed-in user's id again; null when nobody is signed in. */
    public synchronized void readMe() {
        me = CtripLoginManager.getUserModel().userID;
        if ("".equals(me))
            me = null;
    }

    public synchronized String me() {
        return me;
    }

    public synchronized IMUserInfo user(String userId) {
        return users.get(userId);
    }

    public synchronized IMGroupInfo group(String groupId) {
        return groups.get(groupId);
    }

    public synchronized List<IMGroupMember> members(String groupId) {
        List<IMGroupMember> list = members.get(groupId);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    public synchronized IMGroupMember member(String groupId, String userId) {
        for (IMGroupMember member : members(groupId))
            if (member.getUserId().equalsIgnoreCase(userId))
                return member;
        return null;
    }

    /** Reads the group's members again from im.json. */
    public synchronized void reloadMembers(String groupId) {
        for (JSONObject group : list(read("im.json"), "groups"))
            if (group.getString("groupId").equals(groupId))
                members.put(groupId, readMembers(group));
    }

    public synchronized void addThread(IMThreadInfo thread) {
        threads.put(thread.getThreadId(), thread);
    }

    /**
     * Keeps an outgoing message, with a new id when it has none ("-1"). Refused when nobody is
     * signed in, or the partner is a known group without "me".
     */
    public synchronized boolean send(IMMessage message) {
        String partnerId = message.getPartnerJId();
        if (me == null || groups.containsKey(partnerId) && member(partnerId, me) == null)
            return false;
        if (message.getMessageId() == null || "-1".equals(message.getMessageId()))
            message.setMessageId(UUID.randomUUID().toString());
        put(message);
        return true;
    }

    /** The conversation's messages, oldest first. */
    public synchronized List<IMMessage> messages(String partnerId) {
        List<IMMessage> list = new ArrayList<>();
        for (IMMessage message : messages)
            if (partnerId.equals(message.getPartnerJId()))
                list.add(message);
        list.sort(Comparator.comparingLong(IMMessage::getSentTime));
        return list;
    }

    public synchronized IMMessage latestMessageForConversation(String partnerId) {
        List<IMMessage> list = messages(partnerId);
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    public synchronized void markRead(String partnerId) {
        for (IMMessage message : messages(partnerId))
            message.setReceivedStatus(MessageReceivedStatus.READ);
    }

    /** False when there was no such conversation. */
    public synchronized boolean deleteConversation(String partnerId, boolean clearMessages) {
        if (clearMessages)
            messages.removeIf(message -> partnerId.equals(message.getPartnerJId()));
        return conversations.remove(partnerId) != null;
    }

    /** Every conversation with its title, avatar, unread count and latest message, newest first. */
    public synchronized List<IMConversation> conversations() {
        List<IMConversation> list = new ArrayList<>();
        for (Map.Entry<String, String> entry : conversations.entrySet()) {
            String partnerId = entry.getKey();
            String title = null;
            String avatarUrl = null;
            if ("groupchat".equals(entry.getValue()) && groups.containsKey(partnerId)) {
                title = groups.get(partnerId).getGroupName();
                avatarUrl = groups.get(partnerId).getPortraitUri();
            } else if (users.containsKey(partnerId)) {
                title = users.get(partnerId).getNick();
                avatarUrl = users.get(partnerId).getPortraitUrl();
            }
            int unread = 0;
            for (IMMessage message : messages(partnerId))
                if (message.getReceivedStatus() == MessageReceivedStatus.UNREAD)
                    unread++;
            IMMessage last = latestMessageForConversation(partnerId);
            list.add(new IMConversation(partnerId, entry.getValue(), title, avatarUrl, unread, last,
                    last == null ? null : threads.get(last.getThreadId()), last == null ? 0 : last.getSentTime()));
        }
        list.sort(null);
        return list;
    }

    private void put(IMMessage message) {
        if (!conversations.containsKey(message.getPartnerJId()))
            conversations.put(message.getPartnerJId(), message.getConversationType() == ConversationType.GROUP_CHAT ? "groupchat" : "chat");
        messages.add(message);
    }

    private List<IMGroupMember> readMembers(JSONObject group) {
        List<IMGroupMember> list = new ArrayList<>();
        for (JSONObject member : list(group, "members")) {
            IMUserInfo user = users.get(member.getString("userId"));
            list.add(new IMGroupMember(member.getString("userId"), user == null ? null : user.getNick(),
                    user == null ? null : user.getPortraitUrl(), member.getIntValue("userRole")));
        }
        return list;
    }

    private JSONObject read(String name) {
        File file = new File(dir, name);
        if (!file.exists())
            return new JSONObject();
        try {
            return JSON.parseObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static List<JSONObject> list(JSONObject object, String key) {
        JSONArray array = object.getJSONArray(key);
        return array == null ? new ArrayList<>() : array.toJavaList(JSONObject.class);
    }
}
