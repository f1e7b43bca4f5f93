package com.norneno.presentation.base.view.layoutManager

import android.content.Context
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import app.bottomdialog.ColorUtils

/** A vertical staggered grid with [baseSpanCount] columns on phones and twice as many on tablets. */
class FSStaggeredGridLayoutManager(private val context: Context, private val baseSpanCount: Int) :
    StaggeredGridLayoutManager(baseSpanCount, VERTICAL) {

    init {
        updateSpans()
    }

    /**
     * The count is read again on each call, so the grid follows whatever the device check answers
     * at that moment.
     */
    fun updateSpans() {
        // The count doubles on a tablet, so a base of 2 gives 4 columns. Otherwise the base stays.
        setSpanCount(if (ColorUtils.isTablet(context)) baseSpanCount * 2 else baseSpanCount)
    }
}
