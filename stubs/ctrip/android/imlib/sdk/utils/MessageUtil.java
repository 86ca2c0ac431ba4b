// Stand-in for the IM SDK's message helper: builds a content from its JSON payload and type code.
package ctrip.android.imlib.sdk.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import ctrip.android.imlib.sdk.model.IMAudioMessage;
import ctrip.android.imlib.sdk.model.IMCardMessage;
import ctrip.android.imlib.sdk.model.IMCustomMessage;
import ctrip.android.imlib.sdk.model.IMCustomSysMessage;
import ctrip.android.imlib.sdk.model.IMImageMessage;
import ctrip.android.imlib.sdk.model.IMLocationMessage;
import ctrip.android.imlib.sdk.model.IMMessageContent;
import ctrip.android.imlib.sdk.model.IMTextMessage;

public class MessageUtil {

    /** Type codes: "0" text, "1" image, "2" card, "4" audio, "6" location, "7" custom, "1007" system custom; null for others. */
    public static IMMessageContent getIMMessageContent(String json, String type) {
        JSONObject payload = JSON.parseObject(json);
        switch (type) {
            case "0":
                return new IMTextMessage(payload.getString("text"));
            case "1":
                return new IMImageMessage(payload.getString("url"), payload.getString("thumbUrl"));
            case "2":
                IMCardMessage card = new IMCardMessage();
                card.setTitle(payload.getString("title"));
                card.setContent(payload.getString("content"));
                card.setImageUrl(payload.getString("imageUrl"));
                card.setClickUrl(payload.getString("clickUrl"));
                return card;
            case "4":
                return new IMAudioMessage();
            case "6":
                return new IMLocationMessage();
            case "7":
                return new IMCustomMessage(json);
            case "1007":
                return new IMCustomSysMessage(json);
            default:
                return null;
        }
    }
}
