/*
 * Shows a full-width popup that lists the given orders in a vertical RecyclerView and dims the
 * host Activity window while it is open. Construction inflates the layout, wires the close button
 * and the list in initViews, and then sets the height from the number of rows, clamped between 30%
 * and 90% of the screen height. The window alpha is set to 0.7 during construction and set back to
 * 1 on dismiss. The context must be an Activity, because the alpha change casts it to one.
 */
package ctrip.android.tour.im.popup

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ctrip.android.tour.R
import ctrip.android.tour.im.adapter.OrderInfoAdapter
import ctrip.android.tour.im.model.UserOrderInfo
import ctrip.android.tour.util.CommonUtil

class UserOrderPopup(
    private val context: Context?,
    private val orderList: List<UserOrderInfo>?,
) :
    PopupWindow() {

    /**
     * Inflated with no parent. It is declared above the init block, so it is already set when
     * initViews reads from it.
     */
    private val contentView: View? = LayoutInflater.from(context).inflate(R.layout.popup_user_orders, null)

    init {
        initViews()
        // popup 初始化
        isOutsideTouchable = true
        setContentView(contentView)
        setBackgroundAlpha(0.7f)
        var height = CommonUtil.getScreenHeight(context)
        val baseHeight = CommonUtil.dp2px(context, 40f)
        val rowHeight = CommonUtil.dp2px(context, 65f)
        // The estimate is a 40dp header plus 65dp for each order. A null or empty list leaves only
        // the header.
        val totalRowsHeight = baseHeight + rowHeight * (orderList?.size ?: 0)
        // For example, on a 2000px screen at density 3, three orders give 120 + 585 = 705px, which
        // lies between 600 and 1800 and is used as is. With no orders, 120px is raised to 600px.
        if (totalRowsHeight < (height.toFloat() * 0.3f).toInt()) {
            height = (height.toFloat() * 0.3f).toInt()
        } else if (totalRowsHeight > (height.toFloat() * 0.9f).toInt()) {
            height = (height.toFloat() * 0.9f).toInt()
        } else {
            height = totalRowsHeight
        }
        setHeight(height)
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
        animationStyle = R.style.Popupwindow
        setOnDismissListener { setBackgroundAlpha(1f) }
    }

    fun initViews() {
        (contentView?.findViewById<View>(R.id.order_details_close_iv) as ImageView)
            .setOnClickListener { v: View? ->
                dismiss()
                // The dismiss listener also resets alpha to 1.
                this.setBackgroundAlpha(1.0f)
            }
        val recyclerView: RecyclerView = contentView?.findViewById<View>(R.id.order_details_rv) as RecyclerView
        val linearLayoutManager = LinearLayoutManager(context)
        linearLayoutManager.orientation = RecyclerView.VERTICAL
        recyclerView.layoutManager = linearLayoutManager
        val orderDetailsRecyclerAdapter = OrderInfoAdapter(context, orderList)
        recyclerView.adapter = orderDetailsRecyclerAdapter
    }

    // 设置添加屏幕的背景透明度
    private fun setBackgroundAlpha(bgAlpha: Float) {
        // A null or non-Activity context fails here with a cast exception.
        val lp = (context as Activity).window.attributes
        lp.alpha = bgAlpha //0.0~1.0 由全透明到完全不透明
        context.window.attributes = lp
    }
}
