// Stand-in for the IM SDK's location content (message type "6"); the module only tells it apart.
package ctrip.android.imlib.sdk.model;

public class IMLocationMessage extends IMMessageContent {
}
