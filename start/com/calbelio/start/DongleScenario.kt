/*
 * Walks through the plug-in, permission, setup, phone-inserted and removal steps. Before each
 * print it waits for a visible effect: the permission request, a command the app sent, or the
 * subtext naming the dongle's btName.
 */
package com.calbelio.start

import android.app.Activity
import stubs.HostLooper.settle
import stubs.HostLooper.waitFor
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
        waitFor { ShadowUsbPermission.isAsked() }
        show(activity, "dongle found")
        ShadowUsbPermission.answer(activity.applicationContext, true)
        waitFor { "start_work" in dongle.commands && CarPlayStart.subText(activity)?.contains(dongle.btName) == true }
        show(activity, "connected, setup: ${dongle.commands.joinToString(" ")}")
        dongle.sendState(7)
        waitFor { "carplay_start" in dongle.commands }
        // Waits 550 ms before printing, here and again after the unplug, so the status reflects
        // the app's work after each state change.
        settle(550)
        show(activity, "insert code 7")
        dongle.unplug()
        settle(550)
        show(activity, "removed")
    }

    private fun show(activity: Activity, step: String) {
        println("[$step] status: " + CarPlayStart.statusText(activity) + " / " + CarPlayStart.subText(activity))
    }
}
