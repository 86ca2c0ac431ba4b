// Stand-in for the IM SDK's message content base. Serializable so that a message can carry its
// content through a Parcel.
package ctrip.android.imlib.sdk.model;

import java.io.Serializable;

public abstract class IMMessageContent implements Serializable {
}
