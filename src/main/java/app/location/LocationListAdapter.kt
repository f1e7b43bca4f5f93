/*
 * Shows countries as header rows with their matching cities beneath, and reports a tapped city to
 * the listener. submitCountries flattens the input into one list of title and city entries, each
 * with its own running id, and hands it to an AsyncListDiffer. Every count, view type and bind
 * reads the differ's current list. getItemViewType maps each entry class to a view type,
 * onCreateViewHolder builds the holder for that type, and onBindViewHolder fills it. A country
 * with no matching cities gets no row at all.
 */
package app.location

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.RecyclerView
import com.norneno.data.dto.locations.City
import com.norneno.data.dto.locations.Country
import com.norneno.domain.utility.TranslateUtils
import com.norneno.presentation.base.view.IconImageView
import com.norneno.presentation.base.view.base.BaseTextView
import kotlin.random.Random
import ru.NorneNo.EssentukiShawerma.R
import basket.entry.BasketEntry
import java.util.Locale

class LocationListAdapter(
    private val context: Context,
    private val listener: (City) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var recyclerView: RecyclerView? = null
    /**
     * Bound to the main looper; anything queued on it is dropped when the adapter leaves its
     * RecyclerView.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val diffCallback = ItemDiffCallback()
    /**
     * Diffs each submitted list against the current one using diffCallback and dispatches the
     * resulting updates to this adapter.
     */
    private val differ = AsyncListDiffer<BasketEntry>(this, diffCallback)
    private val currentItems: List<BasketEntry> get() = differ.currentList

    // Flattens the countries into a title row followed by the cities whose names contain the filter
    fun submitCountries(list: List<Country>?, filter: String = "") {
        val sortedItem = mutableListOf<BasketEntry>()
        // One counter runs across all countries and cities, so each entry gets a distinct id. For
        // two countries with two and one matching cities: title 0, cities 1 and 2, title 3, city
        // 4. A country with no matches still uses up its title's number.
        var index = 0

        list?.forEach { item ->
            val titleItem = TypeTitle(index, item.flag + " " + TranslateUtils.getCountryString(item.name))
            index++
            val items = mutableListOf<BasketEntry>()
            val cities = item.cityList?.filter {
                // Case-insensitive substring match, lowercasing both sides with Locale.US. The
                // default empty filter keeps every city, and a null city list counts as no cities.
                it.name.lowercase(Locale.US).contains(filter.lowercase(Locale.US))
            } ?: emptyList()
            // A city is flagged last when it equals the final filtered city, which hides the
            // divider under a country's bottom row.
            cities.forEach { city ->
                items.add(TypeCity(index++, city, cities.last() == city))
            }
            // The title is added only once its cities are known, so a country without matches
            // leaves no header behind.
            if (items.size > 0) {
                sortedItem.add(titleItem)
                // Inserting at the current size appends the cities directly after their title.
                sortedItem.addAll(sortedItem.size, items)
            }
        }

        // A null country list submits an empty list, which clears the view.
        differ.submitList(sortedItem)
    }

    override fun getItemCount() = currentItems.size

    // 1 - country title, 2 - city
    override fun getItemViewType(position: Int) =
        when (currentItems[position]) {
            is TypeCity -> 2
            else -> 1
        }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = currentItems[position]
        when (item) {
            is TypeTitle -> if(holder is TitleViewHolder){
                holder.bindTitle(item.name)
            }
            is TypeCity -> if(holder is CityViewHolder){
                holder.bind(item.city, ContextCompat.getDrawable(context, R.drawable.ic_city), item.isLast)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        when (viewType) {
            2 ->
                CityViewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.item_location_list, parent, false))
            else ->
                TitleViewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.list_item_location_title, parent, false))
        }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        this.recyclerView = null
        // Clears pending main-thread work once the adapter is detached.
        handler.removeCallbacksAndMessages(null)
    }

    inner class TitleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val titleText = itemView.findViewById<TextView>(R.id.item_title_text)
        fun bindTitle(name: String) {
            titleText.text =name
        }
    }

    inner class CityViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val icon = itemView.findViewById<IconImageView>(R.id.item_location_icon)
        private val nameText = itemView.findViewById<BaseTextView>(R.id.item_location_name)
        private val background: FrameLayout = itemView.findViewById(R.id.background_location_list)
        private val divider = itemView.findViewById<View>(R.id.item_location_divider)
        fun bind(city: City, icon: Drawable?, isLast: Boolean) {
            this@CityViewHolder.icon.setImageDrawable(icon)
            nameText.text = city.name
            divider.visibility =if (isLast) View.GONE else View.VISIBLE
            // The listener is replaced on every bind, so a recycled holder reports the city it
            // currently shows.
            background.setOnClickListener { listener(city) }
        }
    }

    /**
     * City row entry. equals and hashCode both cover the id, the city and the last flag, so they
     * agree with each other. getHash returns a new random number on each call.
     */
    class TypeCity(private val itemId: Int, val city: City, val isLast: Boolean) : BasketEntry {
        override fun getDiffId(): Int= itemId
        override fun getHash(): Int= Random.nextInt()
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is TypeCity) return false
            if (itemId != other.itemId) return false
            if (city != other.city) return false
            return isLast == other.isLast
        }
        override fun hashCode(): Int {
            var result = itemId
            result = result * 31 + city.hashCode()
            result = result * 31 + (if (isLast) 1 else 0)
            return result
        }

        override fun toString(): String {
            return "TypeCity(itemId=$itemId, city=$city, isLast=$isLast)"
        }
    }
    /**
     * Country header entry, compared by its id and display text.
     */
    class TypeTitle(private val itemId: Int, val name:String) : BasketEntry {
        override fun getDiffId() = itemId
        override fun getHash() = Random.nextInt()
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is TypeTitle) return false

            if (itemId != other.itemId) return false
            if (name != other.name) return false

            return true
        }

        override fun hashCode(): Int {
            var result = itemId
            result = 31 * result + name.hashCode()
            return result
        }

        override fun toString(): String {
            return "TypeTitle(itemId=$itemId, name=$name)"
        }
    }
}
