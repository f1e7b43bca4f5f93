package testing

import app.ui.base.BaseFragment
import com.norneno.domain.background.callback.BaseLoadCallback
import com.norneno.domain.command.BaseCommand
import com.norneno.domain.controller.IController

/** The commands a screen runs from now on, kept in [run]; while [hold] is set they wait, as a request on its way does, until [release]. */
class ScreenCommands(fragment: BaseFragment) : IController by fragment.norneNoController {
    private val real = fragment.norneNoController
    private val held = mutableListOf<() -> Unit>()
    val run = mutableListOf<BaseCommand<*>>()
    var hold = false

    init {
        // Takes over the fragment's controller; the other IController members still go to the one
        // it had.
        fragment.norneNoController = this
    }

    override fun <T> execute(command: BaseCommand<T>, callback: BaseLoadCallback<T>, loadCache: Boolean) {
        run += command
        // Every command is recorded in run, whether held or not.
        val send = { real.execute(command, callback, loadCache) }
        if (hold) held += send else send()
    }

    fun release() {
        hold = false
        // hold is cleared first, so commands sent by the released ones run at once.
        held.toList().also { held.clear() }.forEach { it() }
    }
}
