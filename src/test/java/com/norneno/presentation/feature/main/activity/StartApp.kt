/*
 * Launches the activity on a 360 by 640 dp screen with native graphics. It lets it run for 3
 * seconds, then prints every text on the screen and the result of AppHost.screenshot.
 */
package com.norneno.presentation.feature.main.activity

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import testing.AppHost

/** The start: the server stand-in, MainActivity, its first screen's texts and a screenshot. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val activity = AppHost.launch().get()
        // The never-true condition makes this a plain 3-second wait for the first screen's loads.
        AppHost.idleUntil(3000) { false }
        AppHost.texts(activity.window.decorView).forEach { println("screen: $it") }
        println("screenshot: " + AppHost.screenshot(activity, "start"))
    }
}
