/*
 * Starts MainFragmentActivity under Robolectric and checks the app's start: CoreService is
 * started, NoDeviceFragment shows a status text, and startMainActivity brings the launcher
 * forward. The second test removes the window service and lays the no-device view out narrower, to
 * reach the display-size path.
 */
package com.calbelio.app

import android.content.Context
import android.widget.TextView
import com.aufn.carplay.R
import com.calbelio.app.activity.MainFragmentActivity
import com.calbelio.app.fragments.NoDeviceFragment
import com.calbelio.app.service.CoreService
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun appStartsCoreServiceAndLauncherShowsNoDeviceScreen() {
        val launcher = Robolectric.buildActivity(MainFragmentActivity::class.java).setup()
        val activity = launcher.get()
        // The AppHandler looper and then the main looper are run until idle, so work posted at
        // start has happened before the checks.
        shadowOf(AppHandler.requireInstance().looper).idle()
        ShadowLooper.idleMainLooper()

        val started = shadowOf(App.requireInstance()).nextStartedService
        assertEquals(CoreService::class.java.name, started.component?.className)
        assertTrue(activity.supportFragmentManager.fragments.any { it is NoDeviceFragment })
        val status = activity.findViewById<TextView>(R.id.noDeviceText).text.toString()
        assertTrue(status.isNotEmpty())

        // a projection starting while another screen is in front brings the launcher forward
        launcher.pause()
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        App.requireInstance().startMainActivity("session", true)
        // The started intent carries the tag passed to startMainActivity.
        assertEquals("session", shadowOf(App.requireInstance()).nextStartedActivity?.getStringExtra("tag"))
    }

    @Test
    fun layoutWithoutRealScreenSizeUsesDisplaySize() {
        val activity = Robolectric.buildActivity(MainFragmentActivity::class.java).setup().get()
        // Without a window service, the layout code has only the display size to go by.
        Shadow.extract<ShadowContextImpl>(App.requireInstance().baseContext).removeSystemService(Context.WINDOW_SERVICE)
        val root = activity.supportFragmentManager.fragments.first { it is NoDeviceFragment }.requireView()
        // Half the width, so the laid-out view is narrower than the display.
        root.layout(0, 0, root.width / 2, root.height)
        root.viewTreeObserver.dispatchOnGlobalLayout()
        assertTrue(Controller.getInstance().isShowSystemBars())
    }
}
