package permissions

import android.content.pm.PackageManager
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

/** The state of one runtime permission; [requested] once the user has answered a request in this screen. */
class PermissionStatus(val permission: String, val granted: Boolean, val rationale: Boolean, val requested: Boolean)

/** Asks for [names] from [fragment]; must be built while the fragment is being created (launcher rule). */
class PermissionRequester(private val fragment: Fragment, private val names: Array<out String>) {
    private var listener: ((List<PermissionStatus>) -> Unit)? = null
    private var requested = false
    /**
     * The result map is not read; statuses are queried again, so the listener sees current values.
     */
    private val launcher = fragment.registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        // Set before the listener runs, so every status it gets reports requested, which
        // isPermanentlyDenied relies on.
        requested = true
        listener?.invoke(permissions)
    }

    /**
     * Rebuilt on every read; requireContext throws if the fragment is not attached.
     */
    val permissions: List<PermissionStatus>
        get() = names.map {
            PermissionStatus(
                it,
                ContextCompat.checkSelfPermission(fragment.requireContext(), it) == PackageManager.PERMISSION_GRANTED,
                fragment.shouldShowRequestPermissionRationale(it),
                requested
            )
        }

    fun onResultListener(listener: (List<PermissionStatus>) -> Unit) {
        // Only one listener is kept; a later call replaces the earlier one.
        this.listener = listener
    }

    fun requestPermissions() = launcher.launch(arrayOf(*names))
}

class PermissionRequestBuilder(private val fragment: Fragment, private val names: Array<out String>) {
    fun build() = PermissionRequester(fragment, names)
}

fun Fragment.permissionsBuilder(vararg permissions: String) = PermissionRequestBuilder(this, permissions)
