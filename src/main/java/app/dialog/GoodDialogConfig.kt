package app.dialog

import ui.dialog.DialogBuilder
import ui.dialog.ok
import ru.NorneNo.EssentukiShawerma.R

/** Dialog content with a single "good" button. */
val goodDialogConfig: DialogBuilder.() -> Unit = {
    ok(R.string.general_good, callback = { })
}
