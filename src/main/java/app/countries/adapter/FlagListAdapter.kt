/*
 * Adapter for a flag list backed by an AsyncListDiffer of BasketEntry items, so the item count and
 * item lookups both read the differ's current list. It keeps the attached RecyclerView and a
 * main-thread handler, and on detach it forgets the view and clears every pending handler message.
 * Rows inflate custom_flag_item into FlagViewHolder.
 */
package app.countries.adapter

import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.RecyclerView
import basket.entry.BasketEntry
import app.bottomdialog.bindView
import ru.NorneNo.EssentukiShawerma.R

class FlagListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
	private var recyclerView: RecyclerView? = null
	private val handler = Handler(Looper.getMainLooper())
	private val diffCallback = DiffCallback()
	/**
	 * The differ compares lists with DiffCallback and reports the changes to this adapter.
	 */
	private val differ = AsyncListDiffer<BasketEntry>(this, diffCallback)

	override fun getItemCount(): Int {
		return currentList.size
	}

	override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
		super.onAttachedToRecyclerView(recyclerView)
		this.recyclerView = recyclerView
	}

	override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
		val item = currentList[position]
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
		val view = LayoutInflater.from(parent.context).inflate(R.layout.custom_flag_item, parent, false)
		return FlagViewHolder(view)
	}

	private val currentList: List<BasketEntry>
		get() = differ.currentList

	override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
		super.onDetachedFromRecyclerView(recyclerView)
		this.recyclerView = null
		// Passing null removes every callback and message still queued on this handler.
		handler.removeCallbacksAndMessages(null)
	}

	inner class FlagViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
		/**
		 * Both views are resolved through the bindView delegate.
		 */
		private val countryFlag: View by itemView.bindView(R.id.country_flag)
		private val countryName: View by itemView.bindView(R.id.country_name)
	}
}
