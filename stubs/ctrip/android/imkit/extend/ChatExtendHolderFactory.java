// Stand-in for the IM SDK's factory of the module's own message holders.
package ctrip.android.imkit.extend;

import ctrip.android.imkit.widget.chat.BaseChatHolder;
import ctrip.android.imlib.sdk.model.IMMessageContent;

public interface ChatExtendHolderFactory {

    /** A new holder for messages with this content class, sent by "me" or not. */
    BaseChatHolder getItemHolder(Class<? extends IMMessageContent> customMsgClass, boolean isSender);
}
