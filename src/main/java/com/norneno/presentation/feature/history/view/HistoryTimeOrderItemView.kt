package com.norneno.presentation.feature.history.view

import android.content.Context
import android.util.AttributeSet
import com.norneno.data.dto.history.Order
import com.norneno.domain.managers.StatusOrderManager
import ru.NorneNo.EssentukiShawerma.R

/** An order row with the minutes left until the order is ready, counted down while it shows. */
class HistoryTimeOrderItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    HistoryOrderItemView(context, attrs) {

    private var itemChanged: ((Int) -> Unit)? = null
    private var position = 0
    private val tick = Runnable { updateTimer() }

    fun bind(order: Order, onClick: () -> Unit, itemChanged: (Int) -> Unit, position: Int) {
        bind(order, onClick)
        this.itemChanged = itemChanged
        this.position = position
        updateTimer()
    }

    private fun updateTimer() {
        // Drops any queued tick first, so bind, attach and the tick itself never leave more than
        // one countdown pending.
        removeCallbacks(tick)
        val order = order ?: return
        // Once the ready time has passed, the row is redrawn as a plain order row.
        if (!StatusOrderManager.isTimerOrder(order)) {
            itemChanged?.invoke(position)
            return
        }
        val minutes = StatusOrderManager.minutesLeft(order)
        infoView.text = context.getString(R.string.history_ready_in, minutes)
        // Re-arms every 30 seconds while the order still counts down. Detaching removes the
        // pending tick.
        postDelayed(tick, TICK_MS)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Resumes the countdown that detaching stopped. A view that was never bound has no order
        // to count.
        if (order != null) updateTimer()
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(tick)
        super.onDetachedFromWindow()
    }

    private companion object {
        const val TICK_MS = 30_000L
    }
}
