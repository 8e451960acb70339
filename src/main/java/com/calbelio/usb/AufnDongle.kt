package com.calbelio.usb

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import app.audio.AudioPlayer
import app.audio.MicRecorder
import app.callbacks.DeviceController
import app.galdera.session.CarPlaySession
import app.galdera.state.StateDispatcher
import app.state.AppState
import app.util.Logger
import com.calbelio.app.Controller
import com.calbelio.app.decoder.DecoderManager
import com.calbelio.app.presenter.MainPresenter
import com.calbelio.b.BaseApplication
import com.calbelio.ecarx.ECarxManager
import dongle.DongleMessage
import java.util.Timer
import java.util.TimerTask

/**
 * The dongle: connects UsbTransport, runs the receive loop and the heartbeat, and hands each
 * message on: replies to Controller's ControlCommands, status packets to CarPlaySession, the
 * Galdera state to StateDispatcher, video to the current decoder, audio to AudioPlayer. The
 * session's and dispatcher's ValueListener events go on to the ControlCommands.
 */
class AufnDongle private constructor() : DeviceController.ValueListener {

    companion object {
        private val INSTANCE = AufnDongle()

        fun getInstance(): AufnDongle = INSTANCE
    }

    private val transport = UsbTransport.getInstance()
    /** One session per connection, so no state of an earlier dongle carries over. */
    @Volatile
    private var session = CarPlaySession()
    private val dispatcher = StateDispatcher()
    private val commands get() = Controller.getInstance().boxListener

    @Volatile
    private var running = false
    private var thread: Thread? = null
    private var heartbeat: Timer? = null
    private var width = 0
    private var height = 0
    private var setupSent = false

    /** From the dongle's reply 100. */
    @Volatile
    var btName: String? = null
        private set

    /** From the dongle's reply 101. */
    @Volatile
    var swVersion: String? = null
        private set

    init {
        dispatcher.setListener(this)
    }

    @Synchronized
    fun open(usbManager: UsbManager, device: UsbDevice): Boolean {
        if (running) return true
        if (!transport.connect(usbManager, device) || !transport.isConnected) return false
        Logger.debug("dongle connected")
        AppState.instance.setSessionOpen(true)
        running = true
        setupSent = false
        session = CarPlaySession()
        session.setSender(transport)
        session.setCallback(this)
        session.setVideoSize(width, height)
        session.setFps(BaseApplication.getInstance().getIntSetting("carplayFps", 30))
        thread = Thread({ receiveLoop() }, "dongle").apply { start() }
        heartbeat = Timer("heartbeat").apply {
            schedule(object : TimerTask() {
                override fun run() {
                    transport.sendHeartbeat()
                }
            }, 1000L, 1000L)
        }
        Controller.getInstance().setAndroidModeActive(true)
        MainPresenter.getInstance().sendEvent(13, "")
        sendSetup()
        return true
    }

    @Synchronized
    fun close() {
        if (!running) return
        Logger.debug("dongle closed")
        running = false
        heartbeat?.cancel()
        heartbeat = null
        transport.disconnect()
        thread?.join(1000)
        thread = null
        btName = null
        AppState.instance.setSessionOpen(false)
        MicRecorder.getInstance().setSpeech(0)
        Controller.getInstance().releaseAudioFocus(false)
        ECarxManager.getInstance().onDisconnect()
        Controller.getInstance().setBoxConnected(false)
        if (Controller.getInstance().isProjecting()) Controller.getInstance().stopSession()
    }

    /** AppHandler message 11: the session starts again when it was left waiting for the phone. */
    fun refresh() {
        session.handleRemoteState("refresh")
    }

    fun reconnect() {
        setupSent = false
        sendSetup()
    }

    fun resetSession() {
        session.reset()
    }

    /** The frame rate chosen in settings; a new session starts with the stored one. */
    fun setFps(fps: Int) {
        session.setFps(fps)
    }

    fun setVideoSize(width: Int, height: Int) {
        this.width = width
        this.height = height
        session.setVideoSize(width, height)
        sendSetup()
    }

    /** The setup goes out once per connection, when the video size is known. */
    private fun sendSetup() {
        if (width == 0 || height == 0 || setupSent || !transport.isConnected) return
        setupSent = true
        session.sendSetup(false)
    }

    private fun receiveLoop() {
        val msg = DongleMessage()
        while (running) {
            msg.reset()
            if (transport.receive(msg) < 0) continue
            try {
                dispatch(msg)
            } catch (e: Exception) {
                Logger.logException(e)
            }
        }
    }

    private fun dispatch(msg: DongleMessage) {
        val len = msg.payloadLength
        val data = if (len > 0) msg.payloadData!!.copyOf(len) else ByteArray(0)
        when (msg.messageType) {
            DongleMessage.MESSAGE_TYPE_CMD -> if (len >= 4) reply(msg.replyCode, data.copyOfRange(4, len))
            DongleMessage.MESSAGE_TYPE_STATUS -> session.parseStatusPacket(data)
            DongleMessage.MESSAGE_TYPE_STATE -> dispatcher.dispatchState(data)
            DongleMessage.MESSAGE_TYPE_VIDEO -> {
                Controller.getInstance().setVideoStarted(true)
                DecoderManager.getDecoder()?.feedData(data, len)
            }
            DongleMessage.MESSAGE_TYPE_AUDIO -> AudioPlayer.getInstance().play(msg)
            DongleMessage.MESSAGE_TYPE_HEARTBEAT -> {}
            else -> Logger.warn("unknown dongle message ${msg.messageType}")
        }
    }

    /** A reply code goes to the ControlCommands member that handles it. */
    private fun reply(code: Int, data: ByteArray) {
        Logger.debug("dongle reply $code")
        when (code) {
            0, 1, 2 -> commands.setParameter(code, String(data))
            100, 101, 106 -> {
                val text = String(data).trim()
                if (code == 100) btName = text
                if (code == 101) swVersion = text
                commands.sendStrings(code, text)
            }
            104, 105, 107 -> commands.sendData(code, data)
            else -> commands.sendBytes(code, *data)
        }
    }

    override fun onVolumeChanged(value: Int) = commands.onWorkStateChanged(value)

    override fun onScreenChanged(value: Int) = commands.onScreenChanged(value)

    override fun onStateChanged(value: Int) = commands.onStateChanged(value)

    override fun onTurnByTurnChanged(value: Int) = commands.onTurnByTurnChanged(value)

    /** Status field two: the phone connection. */
    override fun onPhoneChanged(value: Int) = commands.onPhoneChanged(value)

    /** Status field four: the phone's speech. */
    override fun onSpeechChanged(value: Int) = commands.onSpeechChanged(value)

    /** Status field three: the phone's main audio. */
    override fun onMainAudioChanged(value: Int) = commands.onMainAudioChanged(value)

    override fun onZoomChanged(value: Int) = commands.onSpeechChanged(value)

    /** Work state 1 starts the box connection check, 0 stops it. */
    override fun onWorkStateChanged(state: Int) = commands.onWorkStateChanged(state)
}
