package map

import android.app.Dialog
import android.content.Context
import android.widget.ProgressBar

/** A progress dialog shown while the device location is looked up. */
class LoadingView(context: Context) {
    private val dialog = Dialog(context).apply {
        setContentView(ProgressBar(context))
        // The user can dismiss it with Back; hide after that has no effect.
        setCancelable(true)
    }

    fun show() = dialog.show()

    fun hide() = dialog.dismiss()
}
