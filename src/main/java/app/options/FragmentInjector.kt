package app.options

import androidx.fragment.app.Fragment
import com.norneno.domain.App
import com.norneno.domain.di.component.AppComponent

/** Injects a fragment through the app component's inject overload for its class. */
object FragmentInjector {
    fun inject(fragment: Fragment) {
        val component = App.instance.appComponent
        // Matches the exact class only. A subclass, or a class with no inject overload, is
        // silently left uninjected.
        AppComponent::class.java.methods
            .firstOrNull { it.name == "inject" && it.parameterTypes.singleOrNull() == fragment.javaClass }
            ?.invoke(component, fragment)
    }

    fun attach(fragment: Fragment) = inject(fragment)
}

/** The image proportions a developer can choose for menu pictures. */
object ImageRatioSource {
    fun getRatioValues(): List<String> = listOf("1:1", "4:3", "3:2", "16:9")
}
