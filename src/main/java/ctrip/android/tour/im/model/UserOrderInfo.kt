/*
 * Mutable Serializable holder of nullable order strings, each starting as null.
 */
package ctrip.android.tour.im.model

import java.io.Serializable

class UserOrderInfo : Serializable {
    var orderId: String? = null
    var productId: String? = null
    /**
     * Java callers see getIMCode and setIMCode rather than getImCode and setImCode.
     */
    @get:JvmName("getIMCode")
    @set:JvmName("setIMCode")
    var imCode: String? = null
    var startTime: String? = null
    var productName: String? = null
    var extendJson: String? = null
}
