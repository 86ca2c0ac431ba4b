// Stand-in for the IM SDK's audio content (message type "4"); the module only tells it apart.
package ctrip.android.imlib.sdk.model;

public class IMAudioMessage extends IMMessageContent {
}
