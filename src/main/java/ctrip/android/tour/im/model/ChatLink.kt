/*
 * Holds an immutable pair of nullable strings: an IM code and a URI.
 */
package ctrip.android.tour.im.model

class ChatLink(
    val imCode: String?,
    val uri: String?
)
