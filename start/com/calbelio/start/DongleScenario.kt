package com.calbelio.start

import android.app.Activity
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import stubs.dongle.DongleStandIn
import stubs.dongle.ShadowUsbPermission

/**
 * The dongle is plugged in, the USB permission granted, the app connects and hands-shakes, the
 * phone is plugged into the dongle (insert code 7), then the dongle is removed. The status text
 * is printed after each step.
 */
object DongleScenario {
    fun run(activity: Activity) {
        val dongle = DongleStandIn(activity.applicationContext)
        dongle.plugIn()
        waitFor(activity) { ShadowUsbPermission.isAsked() }
        show(activity, "dongle found")
        ShadowUsbPermission.answer(activity.applicationContext, true)
        waitFor(activity) { "start_work" in dongle.commands && CarPlayStart.subText(activity)?.contains(dongle.btName) == true }
        show(activity, "connected, setup: ${dongle.commands.joinToString(" ")}")
        dongle.sendState(7)
        waitFor(activity) { "carplay_start" in dongle.commands }
        settle()
        show(activity, "insert code 7")
        dongle.unplug()
        settle()
        show(activity, "removed")
    }

    private fun show(activity: Activity, step: String) {
        println("[$step] status: " + CarPlayStart.statusText(activity) + " / " + CarPlayStart.subText(activity))
    }

    /** Lets the app's threads and the main looper run until the condition holds (at most 3 s). */
    private fun waitFor(activity: Activity, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 3000
        do {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            if (condition()) return
            Thread.sleep(50)
        } while (System.currentTimeMillis() < end)
        println("(timed out waiting)")
    }

    /** Lets the app's threads and the main looper run for 500 ms. */
    private fun settle() {
        repeat(10) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            Thread.sleep(50)
        }
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
    }
}
