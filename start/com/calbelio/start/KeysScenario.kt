/*
 * CoreService must be running before the key checks, so it is created by hand from the intent the
 * app asked to start. Button codes are read back from the dongle's received messages as the
 * payload byte right after the word button. The exit counts from HostProcess order the crash and
 * exit-button steps.
 */
package com.calbelio.start

import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import com.aufn.carplay.R
import com.calbelio.app.App
import com.calbelio.app.AppHandler
import com.calbelio.app.service.CoreService
import com.ecarx.sdk.mediacenter.MediaCenterAPI
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.HostLooper.waitFor
import stubs.HostProcess
import stubs.dongle.DongleStandIn

/**
 * Keys, crash and exit. With the dongle connected, a key press on the activity and the ECarX media
 * center's next/previous reach the dongle as "button" commands (an unknown key sends nothing); an
 * exception thrown on the main thread leaves a crash file and schedules the restart; the exit
 * button ends the app. Ending the process is the host's part (stubs.HostProcess): System.exit is
 * stopped there and printed, and the thread that asked for it goes no further.
 */
object KeysScenario {
    fun run(activity: Activity) {
        val app = App.requireInstance()
        // the host creates the CoreService the app started (AppHandler message 1)
        shadowOf(AppHandler.requireInstance().looper).idle()
        Robolectric.buildService(CoreService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        val dongle = DongleStandIn(activity.applicationContext).connect()

        // Reads fromApp under its own lock. The code is the payload byte at index 6, just past
        // "button".
        fun buttons() = synchronized(dongle.fromApp) {
            dongle.fromApp.filter { dongle.commandName(it) == "button" }.map { it.payloadData!!["button".length].toInt() }
        }
        for (code in intArrayOf(KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_A)) {
            val before = buttons().size
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            // an unknown key sends nothing: this wait ends at its deadline
            waitFor(quiet = true) { buttons().size > before }
            println("[key press AK$code] buttons at the dongle: ${buttons()}")
        }
        val media = MediaCenterAPI.get(activity)
        media.next()
        // Two buttons arrived from the key presses, so more than 2 and then more than 3 mark each
        // media command's arrival.
        waitFor(quiet = true) { buttons().size > 2 }
        media.previous()
        waitFor(quiet = true) { buttons().size > 3 }
        println("[ECarX next, previous] buttons at the dongle: ${buttons()}")

        // the runtime hands an exception thrown on the main thread to the default handler
        val exits = HostProcess.exits()
        Handler(Looper.getMainLooper()).post { throw IllegalStateException("thrown on the main thread") }
        // idleMainLooper rethrows the exception posted above. The catch hands it to the app's
        // default handler on a daemon thread named main, so the exit the handler asks for stops
        // that thread and not the test's.
        try {
            ShadowLooper.idleMainLooper()
        } catch (e: IllegalStateException) {
            val handler = Thread.getDefaultUncaughtExceptionHandler()!!
            Thread({ handler.uncaughtException(Looper.getMainLooper().thread, e) }, "main").apply { isDaemon = true }.start()
        }
        // Allows up to 20 s for the handler to reach exit.
        waitFor(20_000, quiet = true) { HostProcess.exits() > exits }
        println("[crash] files: ${File(app.externalCacheDir, "crash").list()?.toList()}")
        // The last scheduled alarm's PendingIntent names the component the restart would start.
        val alarm = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms.lastOrNull()
        println("[crash] restart scheduled: ${alarm?.let { shadowOf(it.operation).savedIntent.component?.className }}")

        activity.findViewById<View>(R.id.exitButton).performClick()
        // A second exit is expected, one for the crash and one for the button.
        waitFor(quiet = true) { HostProcess.exits() > exits + 1 }
        println("[exit button] activity finishing: ${activity.isFinishing}, crash files: ${File(app.externalCacheDir, "crash").list()?.toList()}")
    }
}
