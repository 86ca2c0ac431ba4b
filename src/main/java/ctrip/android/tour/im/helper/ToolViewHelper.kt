/*
 * Shows a tool bar in a chat screen whose select-order button opens a popup listing the user's
 * orders. showToolView fills the given container with the tip layout and wires the button to
 * showPopup, passing its JSON and type strings through unchanged. showPopup logs a trace, parses
 * the orders and shows a UserOrderPopup at the bottom. The shared popupWindow field links
 * showPopup and dismissPopup.
 */
package ctrip.android.tour.im.helper

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.alibaba.fastjson.JSON

import ctrip.android.tour.R
import ctrip.android.tour.im.model.UserOrderInfo
import ctrip.android.tour.im.popup.UserOrderPopup
import ctrip.android.tour.util.TourTrackUtil

object ToolViewHelper {
    /**
     * At most one popup shows: showPopup closes the one showing before it opens the next.
     */
    private var popupWindow: UserOrderPopup? = null

    @JvmStatic
    fun showToolView(
        context: Context?,
        chat_extend_toolview: LinearLayout,
        ordersJson: String?,
        bizType: String?,
        service_type: String?
    ) {
        if (context == null) {
            return
        }
        chat_extend_toolview.setVisibility(View.VISIBLE)
        val toolview: View =
            LayoutInflater.from(context).inflate(R.layout.layout_chat_tool_view_tip, null)
        // Clearing first keeps repeated calls from stacking tool views in the container.
        chat_extend_toolview.removeAllViews()
        chat_extend_toolview.addView(toolview, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        val view: TextView = toolview.findViewById(R.id.toolview_select_order)
        view.setOnClickListener { v ->
            showPopup(
                context,
                toolview,
                ordersJson,
                bizType,
                service_type
            )
        }
    }

    @JvmStatic
    fun hideToolView(chat_extend_toolview: LinearLayout) {
        chat_extend_toolview.setVisibility(View.GONE)
    }

    @JvmStatic
    fun showPopup(
        context: Context?,
        view: View,
        ordersJson: String?,
        bizType: String?,
        service_type: String?
    ) {
        try {
            // With bizType "a" and service_type "b" the key is "vac-a-bottom-service-b"; a null
            // value becomes the text "null" in it.
            TourTrackUtil.logTraceInfo(
                "vac-$bizType-bottom-service-$service_type",
                bizType,
                listOf(bizType, service_type)
            )
            var orders: MutableList<UserOrderInfo>? =
                JSON.parseArray(ordersJson, UserOrderInfo::class.java)
            // A null parse result becomes an empty list, so the popup is still created.
            if (orders == null) {
                orders = mutableListOf<UserOrderInfo>()
            }
            dismissPopup()
            popupWindow = UserOrderPopup(context, orders)
            popupWindow?.showAtLocation(view, Gravity.BOTTOM, 0, 0)
        } catch (e: Exception) {
            // Any failure in tracing, parsing or showing is printed and not rethrown, so the
            // caller gets no signal.
            e.printStackTrace()
        }
    }

    // Returns true if a showing popup was dismissed
    @JvmStatic
    fun dismissPopup(): Boolean {
        // A popup that is held but no longer showing stays in the field until the next showPopup
        // replaces it.
        if (popupWindow != null && popupWindow!!.isShowing()) {
            popupWindow!!.dismiss()
            popupWindow = null
            return true
        }
        return false
    }
}
