package ctrip.android.tour.im.model;

import ctrip.android.imlib.sdk.model.IMMessage;

/**
 * A list row that is not a chat message: the tour leader's round avatar at the head of the
 * leader's message list. MessageAdapter shows it as view type 4.
 */
public class VLeaderChatImgMessage extends IMMessage {
    private String imgUrl;

    public VLeaderChatImgMessage(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getImgUrl() {
        return imgUrl;
    }
}
