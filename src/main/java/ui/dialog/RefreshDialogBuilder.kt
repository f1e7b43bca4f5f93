/*
 * Fills a StoreRedirectDialog's DialogBuilder with two buttons. Refresh gets the context and the
 * owning dialog, and hide needs neither.
 */
package ui.dialog

import android.content.Context
import ru.NorneNo.EssentukiShawerma.R
import app.bottomdialog.ResourceUtils

class RefreshDialogBuilder(
    private val context: Context,
    private val dialog: StoreRedirectDialog
) : (DialogBuilder) -> Unit {

    override fun invoke(builder: DialogBuilder) {
        // The refresh callback keeps the dialog so it can ask it to open the store.
        builder.addButton(
            text = ResourceUtils.getString(R.string.general_refresh),
            callback = RefreshCallback(context, dialog)
        )

        builder.addButton(
            text = ResourceUtils.getString(R.string.general_hide),
            callback = HideCallback()
        )
    }

}
