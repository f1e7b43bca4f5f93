package app.ui.base

import androidx.recyclerview.widget.RecyclerView

/** Adapter over a list the caller owns and changes in place, telling the adapter afterwards. */
abstract class BaseItemAdapter(private val items: List<*>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    abstract fun onBindItem(holder: RecyclerView.ViewHolder?, position: Int)

    /**
     * Out-of-range positions throw. The list is not copied, so the caller's edits show here at
     * once.
     */
    fun getItem(position: Int): Any? = items[position]

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = onBindItem(holder, position)
}
