/*
 * Shows a list of strings as numbered rows and reports row taps to an optional ItemClickListener.
 * Each ItemViewHolder registers itself as its container's click handler and forwards taps, with
 * its position, to the listener it was created with.
 */
package ctrip.android.tour.im.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ctrip.android.tour.R
import ctrip.android.tour.im.utils.ItemClickListener

class StringListAdapter(private val context: Context, private val items: List<String>) :
    RecyclerView.Adapter<StringListAdapter.ItemViewHolder>() {
    private var listener: ItemClickListener? = null

    override fun onCreateViewHolder(
        parent: ViewGroup, viewType: Int
    ): ItemViewHolder {
        val view: View =
            LayoutInflater.from(context).inflate(R.layout.layout_item_string, parent, false)
        // Each holder keeps the listener that is set at this moment, so setListener must be called
        // before rows are created. Holders created earlier keep null and ignore taps.
        return ItemViewHolder(view, listener)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        // Numbered from 1, e.g. "1:text"
        holder.textView.setText((position + 1).toString() + ":" + items[position])
    }

    override fun getItemCount(): Int {
        return items.size
    }

    fun setListener(listener: ItemClickListener) {
        this.listener = listener
    }

    class ItemViewHolder(itemView: View, private val listener: ItemClickListener?) :
        RecyclerView.ViewHolder(itemView), View.OnClickListener {
        val textView: TextView
        private val container: LinearLayout

        init {
            textView = itemView.findViewById(R.id.string_text)
            container = itemView.findViewById(R.id.string_container)
            container.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            if (listener != null) {
                // Passes the tapped view and the holder's position, so the receiver can map the
                // tap back to an entry in items.
                listener.onItemClick(v, this.getPosition())
            }
        }
    }
}
