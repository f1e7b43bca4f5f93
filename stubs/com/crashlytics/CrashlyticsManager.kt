// Stand-in for the crash-reporting service wrapper: it logs to the Android log instead of sending reports.
package com.crashlytics

import android.util.Log

object CrashlyticsManager {
    fun logThrowable(throwable: Throwable) {
        Log.w("Crashlytics", throwable)
    }

    fun logMessage(message: String) {
        Log.i("Crashlytics", message)
    }
}
