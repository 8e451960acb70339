/*
 * Sends keys from three sources and checks what reaches the dongle as "button" commands: the
 * activity's dispatchKeyEvent, MediaCenterAPI's previous(), and an ACTION_MEDIA_BUTTON broadcast.
 * setUp must run in order. It resets the USB singleton, starts the main activity, and idles the
 * AppHandler looper so the app requests CoreService. It then builds that service from the intent
 * it queued and connects DongleStandIn. tearDown destroys the service and unplugs, so the next
 * test starts without a link.
 */
package com.calbelio.app.service

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import com.calbelio.app.App
import com.calbelio.app.AppHandler
import com.calbelio.app.activity.MainFragmentActivity
import com.calbelio.usb.UsbUtils
import com.ecarx.sdk.mediacenter.MediaCenterAPI
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.HostLooper.waitFor
import stubs.dongle.DongleStandIn

/**
 * Keys from the activity, the ECarX media center and the media-button broadcast reach the dongle as
 * "button" commands with KeyCodeMapper's codes; a key it does not know sends nothing.
 */
@RunWith(RobolectricTestRunner::class)
class KeyPathTest {
    private lateinit var activity: Activity
    private lateinit var service: ServiceController<CoreService>
    private lateinit var dongle: DongleStandIn

    @Before
    fun setUp() {
        // The USB receiver as a fresh process registers it at start (singletons outlive an app here).
        runCatching { UsbUtils.getInstance().release() }
        UsbUtils.getInstance().setup(true)
        activity = Robolectric.buildActivity(MainFragmentActivity::class.java).setup().get()
        // the host creates the CoreService the app started (AppHandler message 1)
        shadowOf(AppHandler.requireInstance().looper).idle()
        // startCommand(0, 1) passes flags 0 and start id 1 to onStartCommand.
        service = Robolectric.buildService(CoreService::class.java, shadowOf(App.requireInstance()).nextStartedService)
            .create().startCommand(0, 1)
        dongle = DongleStandIn(activity.applicationContext).connect()
    }

    @After
    fun tearDown() {
        service.destroy()
        dongle.unplug()
    }

    @Test
    fun keysReachTheDongleAsButtons() {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT))
        MediaCenterAPI.get(activity).previous()
        activity.sendBroadcast(Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT)))
        // Four keys are sent but three buttons are awaited, because KEYCODE_A adds none.
        waitFor { buttons().size >= 3 }
        // AK87, EcarxKey8 (onPrevious) and MEDIA_BUTTON87; AK29 is unknown (-1)
        assertEquals(listOf(3, 2, 3), buttons())
    }

    /**
     * Locks fromApp because the dongle's side appends to it while this reads. The code is the
     * payload byte right after the command name, at index "button".length = 6.
     */
    private fun buttons() = synchronized(dongle.fromApp) {
        dongle.fromApp.filter { dongle.commandName(it) == "button" }.map { it.payloadData!!["button".length].toInt() }
    }
}
