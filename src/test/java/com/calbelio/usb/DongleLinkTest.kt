/*
 * Follows the dongle link through the no-device screen's noDeviceText and noDeviceSubText, with
 * DongleStandIn as the device. The single test walks the steps in order. A device with another
 * vendor id gets no permission request. A refused permission shows usbNoPerssion, and the iphone
 * button asks again. An accepted permission leads to the handshake commands and start_work. State
 * 7 leads to carplay_start. Unplugging brings back the no-device text. The test ends by driving
 * Controller's boxListener directly.
 */
package com.calbelio.usb

import android.app.Activity
import android.widget.TextView
import com.aufn.carplay.R
import com.calbelio.app.Controller
import com.calbelio.app.activity.MainFragmentActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.HostLooper.settle
import stubs.HostLooper.waitFor
import stubs.dongle.DongleStandIn
import stubs.dongle.ShadowUsbPermission

/**
 * The dongle job on the no-device screen, with the dongle stand-in on USB: found, permission,
 * connection, hand-shake, insert code, removal.
 */
@RunWith(RobolectricTestRunner::class)
class DongleLinkTest {
    private lateinit var activity: Activity
    /**
     * Nullable so tearDown unplugs only a dongle still plugged in. The test sets it to null after
     * unplugging the dongle itself.
     */
    private var dongle: DongleStandIn? = null

    @Before
    fun setUp() {
        // The USB receiver as a fresh process registers it at start (singletons outlive an app here).
        runCatching { UsbUtils.getInstance().release() }
        UsbUtils.getInstance().setup(true)
        activity = Robolectric.buildActivity(MainFragmentActivity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        dongle?.unplug()
        settle()
    }

    @Test
    fun dongleIsFoundConnectedHandShakenAndFollowed() {
        val other = DongleStandIn(activity.applicationContext, vendorId = 0x1234)
        other.plugIn()
        settle()
        assertFalse("another vendor's device is ignored", ShadowUsbPermission.isAsked())
        other.unplug()

        val d = DongleStandIn(activity.applicationContext)
        dongle = d
        d.plugIn()
        waitFor { ShadowUsbPermission.isAsked() }
        assertEquals(text(R.string.notice_usb_request_permission), status())
        ShadowUsbPermission.answer(activity.applicationContext, false)
        waitFor { status() == text(R.string.usbNoPerssion) }
        assertEquals(text(R.string.usbNoPerssion), status())

        activity.findViewById<android.view.View>(R.id.iphone).performClick()
        waitFor { ShadowUsbPermission.isAsked() }
        ShadowUsbPermission.answer(activity.applicationContext, true)
        waitFor { "start_work" in d.commands && subText().contains(d.btName) }
        // After permission is granted, the first five commands must come in exactly this order.
        assertEquals(listOf("get_android_link_type", "get_sw_ver", "get_fv", "check_wifi_module_is_on", "get_bt_name"), d.commands.take(5))
        assertEquals(text(R.string.no_device_ready), status())

        d.sendState(7)
        waitFor { "carplay_start" in d.commands && status() == text(R.string.carplayconnecting) }
        val start = d.fromApp.last { d.commandName(it) == "carplay_start" }
        // The payload byte right after the command name must be 0.
        assertEquals(0, start.payloadData!!["carplay_start".length].toInt())
        assertEquals("one start_work per setup", 1, d.commands.count { it == "start_work" })
        assertEquals(text(R.string.carplayconnecting), status())

        d.unplug()
        dongle = null
        waitFor { status() == text(R.string.no_device) }
        assertEquals(text(R.string.no_device), status())

        // the box check started by carplay_start stops; a later work state starts a new one
        val box = Controller.getInstance().boxListener
        // State 0 stops the running check. After state 1, the flag set true by hand reads false
        // again. A last state 0 stops the check that state 1 started.
        box.onWorkStateChanged(0)
        Controller.getInstance().setBoxConnected(true)
        box.onWorkStateChanged(1)
        assertFalse(Controller.getInstance().isBoxConnected())
        box.onWorkStateChanged(0)
    }

    /**
     * The helpers read the views on each call, so waitFor conditions see each update.
     */
    private fun status() = activity.findViewById<TextView>(R.id.noDeviceText).text.toString()

    private fun subText() = activity.findViewById<TextView>(R.id.noDeviceSubText).text.toString()

    private fun text(id: Int) = activity.getString(id)
}
