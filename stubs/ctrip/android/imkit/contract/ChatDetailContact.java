// Stand-in for the IM SDK's chat contract: what a chat fragment's presenter does.
package ctrip.android.imkit.contract;

import ctrip.android.imlib.sdk.model.IMMessage;

public interface ChatDetailContact {

    interface IPresenter {
        /** Sends a message to the chat's partner, running the fragment's setMessageParams first. */
        void sendMessage(IMMessage message);

        void sendTextMessage(String text);
    }
}
