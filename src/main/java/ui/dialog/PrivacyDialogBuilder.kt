/*
 * Fills a DialogBuilder with the privacy dialog's two buttons. Each callback is handed the dialog,
 * and the read callback also gets the context.
 */
package ui.dialog

import android.content.Context
import ru.NorneNo.EssentukiShawerma.R
import app.bottomdialog.ResourceUtils

class PrivacyDialogBuilder(
        private val context: Context,
        private val dialog: PrivacyDialog
) : (DialogBuilder) -> Unit {

    override fun invoke(builder: DialogBuilder) {
        // The read button is added before the agree button.
        builder.addButton(ResourceUtils.getString(R.string.politic_privacy_read), callback = PrivacyReadCallback(context, dialog))
        builder.addButton(ResourceUtils.getString(R.string.politic_privacy_agree), callback = PrivacyAgreeCallback(dialog))
    }
}
