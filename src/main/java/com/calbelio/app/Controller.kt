/*
 * A process-wide singleton that keeps the dongle session flags and turns the dongle's
 * ControlCommands callbacks, received by ControllerBoxListener, into UI event codes for
 * MainPresenter, DongleMessage packets over UsbTransport, or App and AppHandler messages.
 * App.onCreate creates it, and its init sets up UsbUtils. Work state 1 starts a Timer that checks
 * whether the box reported in, reconnects twice, then releases USB and restarts. Packet 102 arms a
 * 2000 ms main-looper watch that 103 disarms and that otherwise raises AppHandler message 8. Auth
 * packets (104) that pass the checksum are forwarded as hex to the "auth" request.
 */
package com.calbelio.app

import android.hardware.g.G
import android.os.Build
import android.os.Handler
import android.os.Looper
import app.audio.AudioPlayer
import app.audio.MicRecorder
import app.callbacks.ControlCommands
import app.event.Events
import app.update.ApkDownloader
import app.util.Logger
import app.util.SystemUtils
import com.google.a.f.F
import com.calbelio.app.decoder.DecoderManager
import com.calbelio.app.utils.ByteUtils
import com.calbelio.b.constants.Constants
import com.calbelio.ecarx.ECarxManager
import com.calbelio.app.presenter.MainPresenter
import com.calbelio.usb.AufnDongle
import com.calbelio.usb.UsbTransport
import com.calbelio.usb.UsbUtils
import com.calbelio.phonemodule.PhoneBaseService
import dongle.DongleMessage
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Timer
import java.util.TimerTask
import org.greenrobot.eventbus.EventBus

class Controller private constructor() {

    companion object {
        private var instance: Controller? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): Controller {
            if (instance == null) instance = Controller()
            return instance!!
        }
    }

    /**
     * sendCommand posts a UiEvents code through MainPresenter; sendAction asks the dongle for
     * something (4: its log).
     */
    inner class CommandSender {
        fun sendCommand(event: Int) {
            MainPresenter.getInstance().sendEvent(event, "")
        }

        /**
         * Only action 4 builds a request; any other value returns without sending.
         */
        fun sendAction(action: Int) {
            val buf = DongleMessage()
            when (action) {
                4 -> buf.getLog()
                else -> return
            }
            UsbTransport.getInstance().send(buf)
        }
    }

    private var commandSender: CommandSender? = CommandSender()
    val boxListener = ControllerBoxListener()

    /**
     * These three flags are volatile; boxConnected in particular is read by BoxConnectTimerTask on
     * the Timer thread.
     */
    @Volatile private var boxConnected = false
    @Volatile private var projecting = false
    private var turnByTurn = false
    private var mainAudio = false
    private var logging = false
    private var logDirty = false
    @Volatile private var videoStarted = false
    private var portrait = false
    private var ready = true
    private var deviceCode: String? = null

    /** Message 90: no video arrived within 2000 ms after the dongle announced it (102). */
    private val handler: Handler? = Handler(Looper.getMainLooper()) { msg ->
        if (msg.what == 90) AppHandler.requireInstance().sendEmptyMessage(8)
        // Returning true marks every message as consumed, so Handler.handleMessage is never
        // reached.
        true
    }

    init {
        UsbUtils.getInstance().setup(FeatureFlags.UsbReceiver)
    }

    fun isBoxConnected(): Boolean = boxConnected

    fun setBoxConnected(connected: Boolean) {
        boxConnected = connected
    }

    fun isProjecting(): Boolean = projecting

    fun setProjecting(projecting: Boolean) {
        this.projecting = projecting
    }

    fun setPhoneConnected(connected: Boolean) {
        PhoneBaseService.instance.setPhoneConnected(connected)
        if (!connected) ECarxManager.getInstance().onDisconnect()
    }

    fun setTurnByTurn(on: Boolean) {
        Logger.debug("turnByTurn $on")
        turnByTurn = on
    }

    fun setMainAudio(on: Boolean) {
        Logger.debug("mainAudio $on")
        mainAudio = on
        // Focus is requested only when main audio turns on; turning it off goes through
        // releaseAudioFocus in onMainAudioChanged.
        if (on) ECarxManager.getInstance().requestAudioFocus(Constants.CARPLAY_VOLUME.MEDIA)
    }

    fun setLogging(on: Boolean) {
        logging = on
    }

    fun setLogDirty(dirty: Boolean) {
        logDirty = dirty
    }

    fun isVideoStarted(): Boolean = videoStarted

    fun setVideoStarted(started: Boolean) {
        videoStarted = started
    }

    /** The reconnect check after carplay_start; on unless the "checkBoxConn" setting is off. */
    fun isBoxCheckEnabled(): Boolean = App.requireInstance().getBooleanSetting("checkBoxConn", true)

    /** Portrait screens show the system bars. */
    fun setPortrait(portrait: Boolean) {
        this.portrait = portrait
    }

    fun isShowSystemBars(): Boolean = portrait

    /** False after the Android mode changed, until the dongle is plugged in again. */
    fun isReady(): Boolean = ready

    fun setAndroidModeActive(active: Boolean) {
        ready = active
    }

    fun getBluetoothName(): String? = AufnDongle.getInstance().btName

    /** The dongle's software version; its build date ("Mmm d yyyy" from index 7) is the date code. */
    fun getDateCode(): String? = AufnDongle.getInstance().swVersion

    fun getDeviceCode(): String? = deviceCode

    fun setDeviceCode(code: String?) {
        deviceCode = code
    }

    fun setVideoSize(width: Int, height: Int) {
        AufnDongle.getInstance().setVideoSize(width, height)
    }

    /** Looks for the dongle on USB and starts it; false when none is plugged in. */
    fun requestUsb(reason: String): Boolean {
        Logger.debug("requestUsb $reason")
        // With no dongle found, ready keeps its value and nothing is queued.
        val device = UsbUtils.getInstance().findDongle() ?: return false
        ready = true
        // Uses a delay of 0, and sendUsbMessage drops any USB start still pending.
        App.requireInstance().sendUsbMessage(device, 0)
        return true
    }

    /** The phone's projection starts: the main activity comes up and the idle screen stops. */
    fun startSession() {
        Logger.debug("startSession")
        setProjecting(true)
        App.requireInstance().startMainActivity("session", true)
        commandSender?.sendCommand(260)
    }

    fun stopSession() {
        Logger.debug("stopSession")
        setProjecting(false)
        // Clearing videoStarted lets the next packet 102 arm the no-video watch again; the decoder
        // is stopped only if one exists.
        videoStarted = false
        DecoderManager.getDecoder()?.stop()
        commandSender?.sendCommand(256)
    }

    fun switchMode(mode: Constants.MODE) {
        Logger.debug("switchMode $mode")
        when (mode) {
            Constants.MODE.CARPLAY -> {
                App.requireInstance().startMainActivity("switch $mode", true)
                commandSender?.sendCommand(257)
            }
        }
    }

    /** Sends the dongle its setup again. */
    fun reconnect() {
        Logger.debug("reconnect")
        AufnDongle.getInstance().reconnect()
    }

    /** Starts the dongle again from USB. */
    fun restart(reason: String) {
        Logger.warn("restart $reason")
        // The boolean from requestUsb is ignored, so with no dongle plugged in a restart only
        // logs.
        requestUsb(reason)
    }

    /** The dongle asked for a reset: the session stops and the flags go back to idle. */
    fun reset() {
        Logger.debug("reset")
        // Order: the dongle session resets, the box counts as disconnected, then stopSession
        // clears projection and video.
        AufnDongle.getInstance().resetSession()
        setBoxConnected(false)
        stopSession()
    }

    fun disconnect() {
        Logger.warn("disconnect")
        AufnDongle.getInstance().close()
        setBoxConnected(false)
    }

    fun showMessage(message: String?) {
        App.requireInstance().showMessage(message)
    }

    fun releaseAudioFocus(notifyBox: Boolean) {
        AudioPlayer.getInstance().releaseAudioFocus()
        ECarxManager.getInstance().pause()
        // The local player and ECarx are released in every case; the dongle is told only when
        // notifyBox is true.
        if (!notifyBox) return
        val buf = DongleMessage()
        buf.releaseAudioFocus()
        UsbTransport.getInstance().send(buf)
    }

    /** A key for the phone: status 1 is a long press. */
    fun handleKeyEvent(key: Byte, status: Byte) {
        Logger.debug("key $key $status")
        val buf = DongleMessage()
        // Status 1 sends a long press; any other status sends a short one.
        buf.sendButton(key.toInt(), status.toInt() == 1)
        UsbTransport.getInstance().send(buf)
    }

    /**
     * Each ControlCommands callback is named for the dongle event it handles; the log tag in
     * each method shows the same event.
     */
    inner class ControllerBoxListener : ControlCommands {
        /**
         * Non-null while a connection check runs; work state 1 starts no second timer while it is
         * set.
         */
        private var connectTimer: Timer? = null
        /**
         * retryCount counts the reconnects in the current round and is reset only after a round
         * fails; connectFailed turns true after the first failed round, so the failure message
         * appears from the second failed round on.
         */
        private var retryCount: Int = 0
        private val maxRetries: Int = 2
        private var connectFailed: Boolean = false
        /**
         * lastAuthTime limits auth packets (104) to one per 3000 ms; lastPacketTime is the time
         * written into authBuffer.
         */
        private var lastAuthTime: Long = 0
        private var lastPacketTime: Long = 0
        /**
         * Reused for every auth packet. ByteUtils.longToBytes writes lastPacketTime first. Then
         * bytes 8-13 take packet bytes 5-10, 14-15 take packet bytes 12-13, 16 is zero, 17 is
         * FeatureFlags.codeValueTwo, 18 is the SDK level, and 19-22 hold the date code in
         * little-endian. Bytes 23-31 are never written, and 19-22 keep their previous contents
         * when no date code parses.
         */
        private val authBuffer = ByteArray(32)

        private fun resetConnection(controller: Controller) {
            controller.reset()
        }

        /** Stops the box connection check, so that the next work state 1 starts a new one. */
        private fun cancelConnectTimer() {
            connectTimer?.cancel()
            connectTimer = null
        }

        override fun onPhoneChanged(phone: Int) {
            Logger.debug("onPhoneChange $phone")
            setPhoneConnected(phone == 1)
        }

        override fun onScreenChanged(screen: Int) {
            Logger.debug("onScreenChange $screen")
            // Screen 2 during projection ends the projection with UI event 265 and decoder state
            // 2; every other case, including screen 2 when not projecting, posts 272.
            if (isProjecting() && screen == 2) {
                setProjecting(false)
                commandSender?.sendCommand(265)
                DecoderManager.getDecoder()?.notifyState(2, null)
            } else {
                commandSender?.sendCommand(272)
            }
        }

        override fun onStateChanged(state: Int) {
            // Any state marks the box connected and is forwarded unchanged as a UI event code
            // before the session reacts: 2 or 4 stop it, 3 starts it, 7 or 64 switch mode.
            setBoxConnected(true)
            commandSender?.sendCommand(state)
            when (state) {
                2, 4 -> stopSession()
                3 -> startSession()
                7, 64 -> switchMode(Constants.MODE.CARPLAY)
            }
        }

        override fun onTurnByTurnChanged(turnByTurn: Int) {
            Logger.debug("onTurnByTurnChange:$turnByTurn")
            // Only 0 and 1 act; on the model checked below, G.updateNavi is called only when
            // G.mTurnByTurnOn actually changes, while setTurnByTurn runs in either case.
            when (turnByTurn) {
                0 -> {
                    if (SystemUtils.isGeelyModel) {
                        if (G.mTurnByTurnOn) {
                            G.updateNavi(false)
                        }
                        G.mTurnByTurnOn = false
                    }
                    setTurnByTurn(false)
                }
                1 -> {
                    if (SystemUtils.isGeelyModel) {
                        if (!G.mTurnByTurnOn) {
                            G.updateNavi(true)
                        }
                        G.mTurnByTurnOn = true
                    }
                    setTurnByTurn(true)
                }
            }
        }

        override fun onWorkStateChanged(workState: Int) {
            // With the checkBoxConn setting off, every work state is ignored, 0 included, so a
            // timer that is already running keeps going.
            if (!isBoxCheckEnabled()) return
            when (workState) {
                0 -> cancelConnectTimer()
                1 -> {
                    if (connectTimer != null) return
                    // Cleared first, so that only a report arriving after state 1 ends the check.
                    setBoxConnected(false)
                    connectTimer = Timer("checkBoxConn")
                    // The first check runs 5000 ms after state 1, then every 2000 ms: with no box
                    // after state 1 at t=0 and a fresh round, the checks at 5 s and 7 s reconnect
                    // and the one at 9 s ends the round.
                    connectTimer!!.schedule(BoxConnectTimerTask(this@Controller, this), 5000L, 2000L)
                }
            }
        }

        override fun onSpeechChanged(speech: Int) {
            Logger.debug("speechChange:$speech")
            MicRecorder.getInstance().setSpeech(speech)
        }

        override fun onMainAudioChanged(mainAudio: Int) {
            // Negative values are ignored; 1 turns main audio on, 0 turns it off and releases
            // focus with the dongle notified, and other positive values only turn it off.
            if (mainAudio < 0) return
            Logger.debug("onMainAudioChange $mainAudio")
            setMainAudio(mainAudio == 1)
            if (mainAudio == 0) {
                releaseAudioFocus(true)
            }
        }

        override fun setFocus(modeIndex: Int) {
            val modes = Constants.MODE.values()
            // Indexes Constants.MODE.values() in declaration order; out-of-range indexes do
            // nothing.
            if (modeIndex < 0 || modeIndex >= modes.size) return
            switchMode(modes[modeIndex])
        }

        override fun setParameter(type: Int, value: Any?) {
            when (type) {
                0 -> {
                    try {
                        // Type 0: a number greater than the fixed constant shows the incompatible
                        // message and closes the dongle; a value that does not parse is dropped by
                        // the catch.
                        val oldDate = value.toString().toInt()
                        if ("20241221".toInt() < oldDate) {
                            showMessage(App.requireInstance().getString(R.string.incompatible))
                            disconnect()
                        }
                    } catch (e: Exception) {
                        // eat it
                    }
                }
                1 -> {
                    // Types 1 and 2 both stop logging and mark the log dirty; only type 1 asks the
                    // dongle for its log.
                    setLogging(false)
                    setLogDirty(true)
                    commandSender?.sendAction(4)
                }
                2 -> {
                    Logger.debug("box log changed")
                    setLogging(false)
                    setLogDirty(true)
                }
            }
        }

        override fun sendData(type: Int, paras: ByteArray) {
            when (type) {
                104 -> {
                    // Needs at least 16 bytes, since the stored checksum sits at 14-15.
                    if (paras.size < 16) return
                    val now = System.currentTimeMillis()
                    // A packet that arrives less than 3000 ms after the last accepted one is
                    // ignored: accepted at 10000 ms, dropped at 11500, accepted at 13100; a
                    // lastAuthTime ahead of the clock does not block.
                    if (lastAuthTime < now && now - lastAuthTime < 3000) return
                    lastAuthTime = now
                    lastPacketTime = now

                    val sum = ByteUtils.crc16(paras, 0, 14)
                    // The stored checksum is little-endian, with paras[14] low and paras[15] high,
                    // so 0x34 and 0x12 give 0x1234; it is compared with ByteUtils.crc16 over paras
                    // with arguments 0 and 14.
                    val battery = ((paras[15].toInt() and 0xFF shl 8) or (paras[14].toInt() and 0xFF)).toShort()
                    if (sum == battery) {
                        ByteUtils.longToBytes(lastPacketTime, authBuffer)
                        System.arraycopy(paras, 5, authBuffer, 8, 6)
                        authBuffer[14] = paras[12]
                        authBuffer[15] = paras[13]
                        authBuffer[16] = 0
                        authBuffer[17] = FeatureFlags.codeValueTwo?.toByte()!!
                        authBuffer[18] = Build.VERSION.SDK_INT.toByte()
                        val int = SystemUtils.parseDateCode(getDateCode())
                        if (int > 0) {
                            val bb2 = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(int)
                            System.arraycopy(bb2.array(), 0, authBuffer, 19, 4)
                        }
                        // The whole 32-byte buffer becomes the hex string "s"; UI event 278 is
                        // posted before the request goes out with AuthCallback.
                        val s = ByteUtils.toHex(authBuffer, 0, authBuffer.size)
                        commandSender?.sendCommand(278)

                        val get = ApkDownloader.getInstance()
                            .post("auth")
                            .addParam("s", s)
                            .setCallback(AuthCallback(this, this@Controller))
                        get.send()
                    } else {
                        Logger.error("crc error:" + battery.toUShort() + "," + sum.toUShort())
                    }
                }
                105 -> {
                    // Zero bytes from index 12 on become spaces (32), so trim removes the zero
                    // padding; the first 12 characters are dropped before "dongle_update" is
                    // posted.
                    for (i in 12 until paras.size) {
                        if (paras[i].toInt() == 0) paras[i] = 32
                    }
                    var data = String(paras).drop(12)
                    data = data.trim()
                    val ev = Events()
                    ev.key = "dongle_update"
                    ev.event = data
                    EventBus.getDefault().post(ev)
                }
                107 -> {
                    val event = String(paras).trim()
                    val ev = Events()
                    ev.key = "dongle_update_result"
                    ev.event = event
                    EventBus.getDefault().post(ev)
                }
            }
        }

        override fun sendBytes(type: Int, vararg paras: Byte) {
            when (type) {
                96 -> {
                    // Off the main looper, reset is posted through App.runOnMainThread instead of
                    // running on the calling thread.
                    if (Looper.myLooper() != Looper.getMainLooper()) {
                        App.requireInstance().runOnMainThread { resetConnection(this@Controller) }
                    } else {
                        reset()
                    }
                }
                97 -> {
                    if (paras.size < 2) return
                    handleKeyEvent(paras[0], paras[1])
                }
                98 -> {
                    if (SystemUtils.isLinkcoModel) return
                    if (paras.isEmpty()) return
                    // An ASCII digit becomes its value, so '2' (50) gives 2; bytes below 48 are
                    // stored as they are.
                    val version = if (paras[0] >= 48) paras[0] - 48 else paras[0].toInt()
                    App.requireInstance().putInt("androidPhone", version)
                }
                102 -> {
                    if (!isVideoStarted()) {
                        // Each 102 restarts the 2000 ms no-video watch while video hasn't started;
                        // 103 disarms it, and otherwise message 90 fires and posts AppHandler
                        // message 8.
                        handler?.removeMessages(90)
                        handler?.sendEmptyMessageDelayed(90, 2000)
                    }
                }
                103 -> {
                    handler?.removeMessages(90)
                }
            }
        }

        override fun onVideoSizeChanged(width: Int, height: Int) {
            Logger.debug("onVideoSizeChange $width $height")
        }

        override fun sendStrings(type: Int, vararg paras: String) {
            when (type) {
                100 -> {
                    Logger.debug("CBT ${paras.getOrNull(0)}")
                    // Marks the box connected, which also ends a running connection check at its
                    // next tick, and posts 201 and then 202.
                    setBoxConnected(true)
                    commandSender?.sendCommand(201)
                    commandSender?.sendCommand(202)
                }
                101 -> {
                    Logger.debug("get sw version")
                    // Type 101 posts the same two events only once the dongle has a Bluetooth
                    // name.
                    if (getBluetoothName() == null) {
                        Logger.warn("bt name is null")
                        return
                    }
                    commandSender?.sendCommand(201)
                    commandSender?.sendCommand(202)
                }
                106 -> {
                    if (paras.isEmpty()) return
                    setDeviceCode(paras[0])
                    // The code is stored in any case; on the factory model it must parse as an
                    // Int, or toInt throws NumberFormatException here.
                    if (SystemUtils.isFactoryModel) {
                        F.sf(getDeviceCode()!!.toInt())
                    }
                }
            }
        }

        inner class BoxConnectTimerTask(
            private val controller: Controller,
            private val listener: ControllerBoxListener
        ) : TimerTask() {
            /**
             * Runs on the Timer's thread; a connected box only stops the timer and leaves
             * retryCount as it is.
             */
            override fun run() {
                if (!controller.isBoxConnected()) {
                    if (listener.retryCount < listener.maxRetries) {
                        controller.reconnect()
                        listener.retryCount++
                    } else {
                        listener.cancelConnectTimer()
                        // The failure message appears only from the second exhausted round on,
                        // since connectFailed is set after the first.
                        if (listener.connectFailed) {
                            Logger.error(App.requireInstance().getString(com.aufn.carplay.R.string.connectBoxFailed))
                            controller.showMessage(App.requireInstance().getString(com.aufn.carplay.R.string.connectBoxFailed))
                        }
                        // USB is released and set up again with the same receiver flag as in init
                        // before restart asks requestUsb for the dongle.
                        UsbUtils.getInstance().release()
                        UsbUtils.getInstance().setup(FeatureFlags.UsbReceiver)
                        controller.restart("C T_AGAIN")
                        listener.retryCount = 0
                        listener.connectFailed = true
                    }
                } else {
                    listener.cancelConnectTimer()
                }
            }
        }
    }
}
