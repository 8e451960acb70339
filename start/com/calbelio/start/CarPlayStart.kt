/*
 * A single Robolectric test is the entry point for every scenario. It builds the launcher activity
 * on a 1280x720 landscape mdpi configuration with native graphics, and drains the main looper
 * before and after the chosen scenario. Both times it prints the no-device text and subtext. The
 * companion helpers for idling and for reading the status views are shared with the scenarios.
 */
package com.calbelio.start

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import com.aufn.carplay.R
import com.calbelio.app.activity.MainFragmentActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * Starts the app the way the head unit does, with Robolectric as the host: the application is
 * created (App.onCreate), the launcher activity is shown, then the chosen scenario runs
 * (-Dscenario=NAME, default "nodevice"). Prints the status text shown and writes the screen to
 * target/start-NAME.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class CarPlayStart {

    @Test
    fun start() {
        val scenario = System.getProperty("scenario", "nodevice")
        val activity = Robolectric.buildActivity(MainFragmentActivity::class.java).setup().get()
        // setup() runs the activity's lifecycle, but work it posted to the main looper shows only
        // after this idle.
        idle()
        println("status: " + statusText(activity) + " / " + subText(activity))
        Scenarios.run(scenario, activity)
        idle()
        println("status: " + statusText(activity) + " / " + subText(activity))
        screenshot(activity, File("target/start-$scenario.png"))
    }

    companion object {
        /** Runs what the main looper has queued, so posted UI work shows. */
        fun idle() = ShadowLooper.idleMainLooper()

        /**
         * Returns null when the current layout has no such view, so scenarios can print without
         * failing.
         */
        fun statusText(activity: android.app.Activity): String? =
            activity.findViewById<TextView?>(R.id.noDeviceText)?.text?.toString()

        fun subText(activity: android.app.Activity): String? =
            activity.findViewById<TextView?>(R.id.noDeviceSubText)?.text?.toString()

        fun screenshot(activity: android.app.Activity, file: File) {
            val view = activity.window.decorView
            // The bitmap takes the decor view's laid-out size. Native graphics mode is what makes
            // draw produce real pixels.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.parentFile?.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screen: ${file.path}")
        }
    }
}
