package com.norneno.domain.managers

import android.os.Build

/** Devices whose Android build is known to break the app. */
object BuggyAndroidManager {
    private val buggyDevices = setOf<String>()

    /**
     * Entries must be the manufacturer and the model joined by a single space, as Build reports
     * them.
     */
    fun isBuggyAndroid(): Boolean = "${Build.MANUFACTURER} ${Build.MODEL}" in buggyDevices
}
