package ctrip.android.tour.im.model;

import java.io.Serializable;

/**
 * A tour leader of the group; parsed with fastjson from LeaderInfos. Serializable: a list of them
 * is passed to SpareActivity as an intent extra.
 */
public class ChatMsgModel implements Serializable {
    private String uid;
    private String nickName;
    private int rankingIndex;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public int getRankingIndex() {
        return rankingIndex;
    }

    public void setRankingIndex(int rankingIndex) {
        this.rankingIndex = rankingIndex;
    }
}
