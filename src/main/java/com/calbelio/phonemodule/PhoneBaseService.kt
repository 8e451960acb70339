package com.calbelio.phonemodule

import app.util.Logger
import com.calbelio.app.Controller
import com.calbelio.b.BaseApplication

/**
 * The phone side of the link: whether a phone is connected, whether its audio comes through the
 * dongle (remote audio), and which kind of phone link is set up.
 */
class PhoneBaseService private constructor() {

    companion object {
        @JvmField
        val instance = PhoneBaseService()
    }

    @Volatile
    private var remoteAudio = false

    @Volatile
    private var phoneConnected = false

    /** The Android phone's link version the dongle reported (reply 98, setting "androidPhone"). */
    fun getMode(): Int = BaseApplication.getInstance().getIntSetting("androidPhone", 0)

    /** Android phones are linked instead of CarPlay when the "useAndroidAuto" setting is on. */
    fun isPhoneMode(): Boolean = BaseApplication.getInstance().getBooleanSetting("useAndroidAuto", false)

    fun isPhoneConnected(): Boolean = phoneConnected

    fun setPhoneConnected(connected: Boolean) {
        phoneConnected = connected
    }

    fun setRemoteAudio(on: Boolean) {
        Logger.debug("remoteAudio $on")
        remoteAudio = on
    }

    fun isCarPlayActive(): Boolean = remoteAudio

    fun stopCarPlay() {
        if (Controller.getInstance().isProjecting()) Controller.getInstance().stopSession()
    }

    fun reset() {
        remoteAudio = false
        phoneConnected = false
        stopCarPlay()
    }
}
