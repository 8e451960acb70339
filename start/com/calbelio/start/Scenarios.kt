/*
 * Maps the scenario name to its runner. nodevice runs nothing, so only the launch screen is
 * printed and captured, and any unlisted name fails the test with IllegalArgumentException.
 */
package com.calbelio.start

import android.app.Activity

/** The start scenarios, by the name given with -Dscenario. */
object Scenarios {
    fun run(name: String, activity: Activity) {
        when (name) {
            "nodevice" -> {}
            "dongle" -> DongleScenario.run(activity)
            "settings" -> SettingsScenario.run(activity)
            "audio" -> AudioScenario.run(activity)
            "video" -> VideoScenario.run(activity)
            "keys" -> KeysScenario.run(activity)
            "activation" -> ActivationScenario.run(activity)
            "firmware" -> FirmwareScenario.run(activity)
            else -> throw IllegalArgumentException("unknown scenario $name")
        }
    }
}
