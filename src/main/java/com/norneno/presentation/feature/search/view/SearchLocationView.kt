/*
 * Address search panel made of a query field, a results list and an empty notice, all taken from
 * inflated children. initViews must run first, then initSearch; both fill lateinit fields that the
 * other methods read. Each text change is passed out trimmed through onQueryChanged. The caller
 * runs the lookup and hands the hits back to showResults together with their query, and only hits
 * for the current text are shown. setSearchActive shows or hides the field and reports the new
 * state.
 */
package com.norneno.presentation.feature.search.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.bottomdialog.addTextChangedListener
import app.bottomdialog.setVisible
import com.norneno.data.dto.geolocation.GeoAddress
import location.LocationAdapter
import ru.NorneNo.EssentukiShawerma.R

/** Address search: a query field and the geocoder's hits for the latest query. */
class SearchLocationView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    private var onAddressClick: ((GeoAddress?) -> Unit)? = null
    private var onSearchActive: ((Boolean) -> Unit)? = null
    private var onQueryChanged: ((String) -> Unit)? = null
    private lateinit var adapter: LocationAdapter
    private lateinit var search: EditText
    private lateinit var list: RecyclerView

    fun initViews() {
        search = findViewById(R.id.searchLocationListSearch)
        list = findViewById(R.id.searchLocationListRecycler)
        // The click lambda reads onAddressClick only when a row is tapped, so the address listener
        // may be set later.
        adapter = LocationAdapter { onAddressClick?.invoke(it) }.apply { enabled = false }
        list.layoutManager = LinearLayoutManager(context)
        list.adapter = adapter
    }

    fun initSearch() {
        // Trimming here matches the trim in showResults, so "pizza " and "pizza" count as the same
        // query.
        search.addTextChangedListener { onQueryChanged?.invoke(it.trim()) }
        search.setOnFocusChangeListener { _, hasFocus ->
            // The screen drops the focus while it is hidden as it opens: only the user's leaving the field closes it.
            if (!hasFocus && search.text.isEmpty() && isShown) setSearchActive(false)
        }
    }

    fun setOnAddressClickListener(listener: (GeoAddress?) -> Unit) {
        onAddressClick = listener
    }

    fun setOnSearchActiveListener(listener: (Boolean) -> Unit) {
        onSearchActive = listener
    }

    fun setOnQueryChangedListener(listener: (String) -> Unit) {
        onQueryChanged = listener
    }

    /**
     * Activating shows the field and moves focus into it; deactivating hides it and clears its
     * text. The listener is told afterwards in both cases.
     */
    fun setSearchActive(active: Boolean) {
        search.setVisible(active)
        if (active) search.requestFocus() else search.setText("")
        onSearchActive?.invoke(active)
    }

    /** Hits of an older query than the one typed now are dropped. */
    fun showResults(query: String, items: List<GeoAddress>) {
        // Late hits are dropped: for example, results for "pi" that arrive after the user has
        // typed "piz" are ignored.
        if (query != search.text.toString().trim()) return
        adapter.setItems(items)
        // The notice shows only when accepted hits are empty, so stale empty results never bring
        // it up.
        findViewById<View>(R.id.searchNotify).setVisible(items.isEmpty())
    }
}
