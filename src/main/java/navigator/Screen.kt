package navigator

import android.content.Context
import androidx.fragment.app.Fragment

/** A screen the navigator can show: its fragment tag and how to create the fragment. */
class Screen(val tag: String, private val creator: () -> Fragment) {
    /**
     * Each call runs the creator again, so no fragment is cached here.
     */
    fun createFragment(context: Context): Fragment = creator()
}
