package com.calbelio.app

import android.widget.TextView
import com.aufn.carplay.R
import com.calbelio.app.activity.MainFragmentActivity
import com.calbelio.app.fragments.NoDeviceFragment
import com.calbelio.app.service.CoreService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun appStartsCoreServiceAndLauncherShowsNoDeviceScreen() {
        val activity = Robolectric.buildActivity(MainFragmentActivity::class.java).setup().get()
        shadowOf(AppHandler.requireInstance().looper).idle()
        ShadowLooper.idleMainLooper()

        val started = shadowOf(App.requireInstance()).nextStartedService
        assertEquals(CoreService::class.java.name, started.component?.className)
        assertTrue(activity.supportFragmentManager.fragments.any { it is NoDeviceFragment })
        val status = activity.findViewById<TextView>(R.id.noDeviceText).text.toString()
        assertTrue(status.isNotEmpty())
    }
}
