/*
 * Lists user orders in a RecyclerView, one row per order showing its product name and start time,
 * and turns a tap on a row into a chat message. OrderViewHolder looks up the row views once.
 * onBindViewHolder fills them and attaches an OrderClickListener that holds that row's order. On a
 * tap, the listener serializes the order to JSON and posts a ChatLink through EventBusManager.
 */
package ctrip.android.tour.im.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject

import ctrip.android.imlib.sdk.manager.EventBusManager
import ctrip.android.tour.R
import ctrip.android.tour.im.model.ChatLink
import ctrip.android.tour.im.model.UserOrderInfo

class OrderInfoAdapter(private val context: Context?, private val orders: List<UserOrderInfo>?) :
    RecyclerView.Adapter<OrderInfoAdapter.OrderViewHolder>() {
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): OrderViewHolder {
        val view: View =
            LayoutInflater.from(context).inflate(R.layout.layout_item_order_info, parent, false)
        return OrderViewHolder(view)
    }

    override fun onBindViewHolder(
        holder: OrderViewHolder,
        position: Int
    ) {
        // A null list or a position past its end returns early, leaving the recycled row's old
        // text and listener in place.
        val order = orders?.getOrNull(position) ?: return
        holder.productName.setText(order.productName)
        holder.startTime.setText("出发日期 " + order.startTime)
        // A new listener on every bind keeps a recycled row's tap tied to the order it now shows.
        holder.container.setOnClickListener(OrderClickListener(order))
    }

    // Posts the selected order, with its extra JSON merged in, to the chat
    private class OrderClickListener(val order: UserOrderInfo) : View.OnClickListener {
        override fun onClick(v: View?) {
            val jsonObj = JSON.toJSON(order) as JSONObject
            if (!order.extendJson.isNullOrEmpty()) {
                // Set only when extendJson has text, replacing any value already under this key.
                jsonObj["ExtendJson"] = order.extendJson
            }
            EventBusManager.post(ChatLink(order.imCode, jsonObj.toJSONString()))
        }
    }

    class OrderViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val productName: TextView
        val startTime: TextView
        private val subtitle: TextView
        private val detail: TextView
        val container: LinearLayout

        init {
            productName = itemView.findViewById(R.id.order_product_name)
            startTime = itemView.findViewById(R.id.order_start_time)
            subtitle = itemView.findViewById(R.id.order_subtitle)
            detail = itemView.findViewById(R.id.order_detail)
            container = itemView.findViewById(R.id.order_container)
        }
    }

    override fun getItemCount(): Int {
        return if (orders != null) orders.size else 0
    }
}
