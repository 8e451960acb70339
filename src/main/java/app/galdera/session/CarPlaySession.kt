package app.galdera.session

import app.callbacks.DataSource
import app.callbacks.DeviceController
import app.state.AppState
import app.util.Logger
import com.calbelio.b.BaseApplication
import com.calbelio.phonemodule.PhoneBaseService
import dongle.DongleMessage
import java.util.concurrent.locks.ReentrantLock

/**
 * CarPlay handshake and runtime control.
 *
 * Sends the setup and connection commands to the dongle through a [DataSource]
 * and decodes the status packets the dongle sends back, forwarding changed
 * values to a [DeviceController.ValueListener].
 *
 * Thread safety: a lock serialises the setup writes and the session reset.
 */
class CarPlaySession {

    private var sender: DataSource? = null
    private val lock = ReentrantLock()

    // ─── Session milestones ──────────────────────────────────────────────────
    private var baseCommandSent = false
    private var workStarted = false
    private var projectionOn = false

    // ─── Wire modes ──────────────────────────────────────────────────────────
    private var currentMode = -1
    private var startMode = -1

    // ─── Negotiation parameters ──────────────────────────────────────────────
    private var frameRate = 30
    private var aecDelay = 20
    private var nightMode = false
    private var rightHandDriver = false

    /** Sent inverted as the remote-audio flag. */
    private var bottomBarHidden = false

    // ─── Panel geometry ──────────────────────────────────────────────────────
    private var videoWidth = 0
    private var videoHeight = 0
    private var physicalWidth = 240
    private var physicalHeight = 140

    // ─── Identity / branding inputs ──────────────────────────────────────────
    private var iconLabel: String? = "HOME"
    private var vehicleName: String? = "CarPlay"

    // ─── DPI and the time mode 65 started with phone mode 0 ──────────────────
    private var dpi = 0
    private var ignoreRemoveSince = 0L

    // ─── Receiver of outgoing events ─────────────────────────────────────────
    private var callback: DeviceController.ValueListener? = null

    // ─── Last values decoded from the status packet ──────────────────────────
    private var valueOne = 0
    private var valueTwo = 0
    private var valueThree = 0
    private var valueFour = 0
    private var valueFive = 0
    private var valueSix = 0
    private var valueSeven = -1

    // ─── Push a decoded value to any registered listener ─────────────────────
    private fun notifySpeech(value: Int) {
        callback?.onSpeechChanged(value)
    }

    private fun notifyMainAudio(value: Int) {
        callback?.onMainAudioChanged(value)
    }

    private fun notifyScreen(value: Int) {
        callback?.onScreenChanged(value)
    }

    private fun notifyTurnByTurn(value: Int) {
        callback?.onTurnByTurnChanged(value)
    }

    private fun notifyPhone(value: Int) {
        callback?.onPhoneChanged(value)
    }

    /**
     * Stops the running session on the dongle and tells the listener that
     * work has stopped.
     */
    private fun resetSession() {
        // The same lock is taken by sendSetup, so a reset waits for a running setup to finish.
        lock.lock()
        try {
            Logger.debug("CSP")
            workStarted = false
            val buf = DongleMessage()
            buf.carPlayStop()
            sender?.send(buf)
            // Work state 0 is reported even when no sender is set.
            callback?.onWorkStateChanged(0)
        } finally {
            lock.unlock()
        }
    }

    /**
     * Reacts to a changed state code from the status packet and forwards the
     * code to the listener (except for code 8).
     */
    private fun handleEvent(code: Int) {
        when (code) {
            // 64 – Bluetooth insert
            0x40 -> {
                val mod = currentMode
                val canRoute = mod != 0xC8
                // A Bluetooth insert starts mode 7 only when neither mode 0x41 nor 0x7 nor 0xC8 is
                // current and carplayMode is not 1.
                if (canRoute && mod != 0x41 && mod != 0x7) {
                    if (BaseApplication.appContextHolder.prefs.getIntSetting("carplayMode", 0) != 1) {
                        BaseApplication.appContextHolder.prefs.putBoolean("CP bt insert", false)
                        currentMode = 0x40
                        startConnect(7)
                    }
                }
            }
            0x41 -> {
                val mod = currentMode
                if (mod != 0x40 && mod != 0xC8) {
                    currentMode = 0x41
                    val carplayFlag = PhoneBaseService.instance.getMode()
                    // Phone-module mode 0 selects start mode 1 and opens a one-second window in
                    // which code 8 is ignored. Any other mode selects 5.
                    if (carplayFlag == 0) {
                        // Code 8 within a second after this is ignored
                        ignoreRemoveSince = System.currentTimeMillis()
                    }
                    startConnect(if (carplayFlag == 0) 1 else 5)
                }
            }
            0x2 -> {
                PhoneBaseService.instance.setRemoteAudio(true)
                currentMode = 0x2
            }
            0x3 -> {
                val phoneModule = PhoneBaseService.instance
                if (!phoneModule.isPhoneMode() && !phoneModule.isPhoneConnected()) return
                // Nothing happens unless the phone is connected and projection is on.
                if (!phoneModule.isPhoneConnected() || !projectionOn) return
                phoneModule.setRemoteAudio(false)
                projectionOn = false
                phoneModule.stopCarPlay()
            }
            0x4 -> {
                // This records mode 2 as 0x2 does, and also marks projection on so that a later
                // 0x3 can stop it.
                PhoneBaseService.instance.setRemoteAudio(true)
                currentMode = 0x2
                projectionOn = true
            }
            0x6 -> {
                val phoneModule = PhoneBaseService.instance
                if (!phoneModule.isPhoneConnected()) return
                phoneModule.setRemoteAudio(false)
                currentMode = -1
            }
            // 7 – USB insert
            0x7 -> {
                val mod = currentMode
                // A USB insert is ignored while a Bluetooth insert or mode 0xC8 is current, or
                // when carplayMode is 2.
                if (mod != 0x40 && mod != 0xC8 &&
                    BaseApplication.appContextHolder.prefs.getIntSetting("carplayMode", 0) != 2) {
                    BaseApplication.appContextHolder.prefs.putBoolean("CP usb insert", false)
                    startConnect(0)
                    currentMode = 0x7
                }
            }
            0x8 -> {
                Logger.debug("ANDROID_REMOVE")
                // For example, if 0x41 stamped time t and code 8 arrives at t+800 ms, it is
                // dropped whole, including stopCarPlay.
                if (System.currentTimeMillis() - ignoreRemoveSince <= 1000L) return
                // During a 0x41 connection the mode and remote audio are kept, and only CarPlay is
                // stopped.
                if (currentMode != 0x41) {
                    currentMode = -1
                    PhoneBaseService.instance.setRemoteAudio(false)
                    projectionOn = false
                }
                PhoneBaseService.instance.stopCarPlay()
                // Code 8 returns here, so it never reaches onStateChanged.
                return
            }
        }
        // This is reached by unlisted codes and by listed codes that did not return early.
        callback?.onStateChanged(code)
    }

    fun reset() {
        // The stop command goes out before remote audio is switched off. Setting mode -1 lets the
        // next insert code start a connection again.
        resetSession()
        PhoneBaseService.instance.setRemoteAudio(false)
        currentMode = -1
    }

    /**
     * Sends the base commands to the dongle: link and firmware queries, panel
     * metadata, branding, negotiation parameters, show flags, remote audio,
     * AEC delay and the logging toggle. Afterwards it either resumes a phone
     * connection or sends start-work.
     *
     * @param force When true, no connection is resumed and start-work is sent.
     */
    @Synchronized fun sendSetup(force: Boolean) {
        // The monitor and the lock are both reentrant, so startConnect calling back into sendSetup
        // on the same thread does not block.
        Logger.debug("CST")
        if (sender == null) {
            Logger.error("sender is null")
            return
        }
        // Nothing is sent until setVideoSize has given both dimensions, and baseCommandSent is
        // left unchanged.
        if (videoWidth == 0 || videoHeight == 0) {
            Logger.error("no video size")
            return
        }
        lock.lock()
        try {
            val buf = DongleMessage()

            // Link / hardware queries
            buf.getAndroidLinkType()
            // One message is reused for every command: it is sent, then reset before the next command
            // is built.
            sender!!.send(buf)
            buf.reset()
            buf.getSwVer()
            sender!!.send(buf)
            buf.reset()
            buf.getFv()
            sender!!.send(buf)
            buf.reset()
            buf.checkWifiModuleIsOn()
            sender!!.send(buf)
            buf.reset()
            buf.getBtName()
            sender!!.send(buf)
            buf.reset()

            // Panel metadata + branding inputs
            buf.reportResolution(videoWidth, videoHeight)
            sender!!.send(buf)
            buf.reset()
            buf.reportPhysicalSize(physicalWidth, physicalHeight)
            sender!!.send(buf)
            buf.reset()
            buf.setVehicleName(vehicleName)
            sender!!.send(buf)
            buf.reset()
            buf.setIconLabel(iconLabel)
            sender!!.send(buf)
            buf.reset()
            buf.setDpi(dpi)
            sender!!.send(buf)
            buf.reset()

            // Negotiation
            buf.setVideoFps(frameRate)
            sender!!.send(buf)
            buf.reset()
            buf.setRightHandDriver(rightHandDriver)
            sender!!.send(buf)
            buf.reset()
            buf.setNightMode(nightMode)
            sender!!.send(buf)
            // sendShowFlags builds and sends its own message, so this buffer is only reset afterwards.
            sendShowFlags()
            buf.reset()
            buf.getAndroidType()
            sender!!.send(buf)
            buf.reset()

            // The flag is inverted: a hidden bar sends 0 and a shown bar sends 1.
            buf.useRemoteAudio(if (bottomBarHidden) 0 else 1)
            sender!!.send(buf)
            buf.reset()

            // AEC delay + debug logging
            buf.setAecDelay(aecDelay)
            sender!!.send(buf)
            buf.reset()
            buf.setLog(BaseApplication.appContextHolder.prefs.getBooleanSetting("saveDongleLog", false))
            sender?.send(buf)

            val phoneModule = PhoneBaseService.instance
            // When CarPlay is inactive or phone mode is on, a second firmware query and a 100 ms pause
            // follow. An interrupt releases the lock and skips everything after it.
            if (!phoneModule.isCarPlayActive() || phoneModule.isPhoneMode()) {
                buf.reset()
                buf.getSwVer()
                sender!!.send(buf)
                try {
                    Thread.sleep(100)
                } catch (e: InterruptedException) {
                    return
                }
            }

            buf.reset()
            // baseCommandSent is set only when the session is open. Otherwise it stays false, so the
            // next startConnect runs setup again.
            if (!AppState.instance.isSessionOpen()) {
                buf.startWork()
                sender!!.send(buf)
            } else {
                baseCommandSent = true
            }

            // Phone mode takes priority over a stored startMode. With force true, this never calls
            // startConnect, so a setup nested from startConnect cannot recurse.
            if (!force && phoneModule.isPhoneMode()) {
                startConnect(1)
            } else if (!force && startMode > 0) {
                startConnect(startMode)
            } else {
                buf.startWork()
                sender!!.send(buf)
            }
            Logger.debug("CST END")
        } finally {
            lock.unlock()
        }
    }

    /**
     * Sends the Wi-Fi module check and the Bluetooth name query.
     */
    fun sendShutdown() {
        val buf = DongleMessage()
        buf.checkWifiModuleIsOn()
        sender?.send(buf)
        buf.reset()
        buf.getBtName()
        sender?.send(buf)
    }

    /**
     * Decode a status dump from the dongle: up to seven little-endian ints.
     * Each value is reported only when it changed.
     */
    fun parseStatusPacket(data: ByteArray) {
        if (data.size < 4) return
        // Little-endian. The masks drop sign extension from the lower bytes. For example, bytes
        // 0xFF 0x00 0x00 0x00 give 255, not -1, while bytes 0x34 0x12 0x00 0x00 give 0x1234.
        val h1 = ((data[0].toInt() and 0xFF)
            or ((data[1].toInt() shl 8) and 0xFFFF)
            or ((data[2].toInt() shl 16) and 0xFFFFFF)
            or (data[3].toInt() shl 24))
        // valueOne starts at 0, so a first value of 0 produces no callback.
        if (h1 != valueOne) {
            valueOne = h1
            notifyScreen(h1)
        }

        if (data.size < 4 + 4) return
        val h2 = ((data[4].toInt() and 0xFF)
            or ((data[5].toInt() shl 8) and 0xFFFF)
            or ((data[6].toInt() shl 16) and 0xFFFFFF)
            or (data[7].toInt() shl 24))
        if (h2 != valueTwo) {
            valueTwo = h2
            notifyPhone(h2)
        }

        if (data.size < 4 + 4 + 4) return
        val h3 = ((data[8].toInt() and 0xFF)
            or ((data[9].toInt() shl 8) and 0xFFFF)
            or ((data[10].toInt() shl 16) and 0xFFFFFF)
            or (data[11].toInt() shl 24))
        if (h3 != valueThree) {
            valueThree = h3
            notifyMainAudio(h3)
        }

        // Fields four and five are read together - buffer must fit both
        val h45Min = 4 + 4 + 4 + 8
        if (data.size < h45Min) return
        val h4 = ((data[12].toInt() and 0xFF)
            or ((data[13].toInt() shl 8) and 0xFFFF)
            or ((data[14].toInt() shl 16) and 0xFFFFFF)
            or (data[15].toInt() shl 24))
        val h5 = ((data[16].toInt() and 0xFF)
            or ((data[17].toInt() shl 8) and 0xFFFF)
            or ((data[18].toInt() shl 16) and 0xFFFFFF)
            or (data[19].toInt() shl 24))
        if (h4 != valueFour || h5 != valueFive) {
            valueFour = h4
            valueFive = h5
            notifySpeech(h4)
        }

        // Field six sits at bytes 20..23 and field seven at 24..27, so a 28-byte packet carries
        // all seven fields.
        val h6Min = h45Min + 4
        if (data.size < h6Min) return
        val h6 = ((data[h45Min].toInt() and 0xFF)
            or ((data[h45Min + 1].toInt() shl 8) and 0xFFFF)
            or ((data[h45Min + 2].toInt() shl 16) and 0xFFFFFF)
            or (data[h45Min + 3].toInt() shl 24))
        if (h6 != valueSix) {
            valueSix = h6
            notifyTurnByTurn(h6)
        }

        // Last field is the state code handled by handleEvent
        val h7Min = h6Min + 4
        if (data.size < h7Min) return
        val h7 = ((data[h6Min].toInt() and 0xFF)
            or ((data[h6Min + 1].toInt() shl 8) and 0xFFFF)
            or ((data[h6Min + 2].toInt() shl 16) and 0xFFFFFF)
            or (data[h6Min + 3].toInt() shl 24))
        // valueSeven starts at -1, so a first code of 0 is still handled. The same code is handled
        // again only after a different code has come in between.
        if (valueSeven != h7) {
            valueSeven = h7
            handleEvent(h7)
        }
    }

    /**
     * Restarts the session when work was started, the phone is not connected
     * and a start mode has been chosen.
     */
    fun handleRemoteState(action: String) {
        if (!workStarted) return
        if (PhoneBaseService.instance.isPhoneConnected()) return
        if (startMode < 0) return
        Logger.debug("rscp $action")
        // The stop command goes out before the new base commands, and sendSetup(false) may reuse
        // the stored startMode.
        resetSession()
        sendSetup(false)
    }

    /**
     * Starts the phone connection in [mode], sending the base commands first
     * if they were not sent yet. Mode 7 is skipped when carplayMode is 1 and
     * mode 0 when carplayMode is 2; in phone mode the dongle is always started
     * with 1.
     */
    fun startConnect(mode: Int) {
        if (!baseCommandSent) {
            Logger.debug("has not send base command")
            // Forcing the setup makes it send start-work instead of calling startConnect back.
            sendSetup(true)
        }
        Logger.debug("startConnectPhoneWork $mode")
        // These checks run after setup, so a skipped mode still sends the base commands but leaves
        // startMode and workStarted unchanged.
        if (BaseApplication.appContextHolder.prefs.getIntSetting("carplayMode", 0) == 1 && mode == 7) return
        if (BaseApplication.appContextHolder.prefs.getIntSetting("carplayMode", 0) == 2 && mode == 0) return
        startMode = mode
        Logger.debug("carplay_start : $mode")
        val buf = DongleMessage()
        // In phone mode the dongle gets 1, while startMode still records the requested mode.
        if (PhoneBaseService.instance.isPhoneMode()) {
            buf.startCarPlay(1)
        } else {
            buf.startCarPlay(mode)
        }
        // A sender is required here; !! throws when none is set.
        sender!!.send(buf)
        workStarted = true
        callback?.onWorkStateChanged(1)
    }

    /**
     * Starts the connection in mode 8 unless it was already started; mode
     * 200 marks that state.
     */
    fun startCarPlayMode() {
        // Repeat calls are ignored until reset or another code replaces currentMode.
        if (currentMode == 0xC8) return
        startConnect(8)
        currentMode = 0xC8
    }

    // ─── Setters; the value is sent right away once the base commands are out ─

    fun setFps(fps: Int) {
        // The value is stored first, so a later sendSetup includes it even when nothing is sent
        // now.
        frameRate = fps
        if (sender == null) return
        if (!baseCommandSent) return
        val buf = DongleMessage()
        buf.setVideoFps(fps)
        sender!!.send(buf)
    }

    fun setDpi(dpi: Int) {
        this.dpi = dpi
        if (sender == null) return
        if (!baseCommandSent) return
        val buf = DongleMessage()
        buf.setDpi(dpi)
        sender!!.send(buf)
    }

    fun setNightMode(flag: Boolean) {
        nightMode = flag
        if (sender == null) return
        if (!baseCommandSent) return
        val buf = DongleMessage()
        buf.setNightMode(flag)
        sender!!.send(buf)
    }

    fun setIconLabel(name: String?) {
        iconLabel = name
        if (sender == null) return
        if (!baseCommandSent) return
        val buf = DongleMessage()
        buf.setIconLabel(iconLabel)
        sender!!.send(buf)
    }

    fun setVehicleName(name: String?) {
        vehicleName = name
        if (sender == null) return
        if (!baseCommandSent) return
        val buf = DongleMessage()
        buf.setVehicleName(name)
        sender!!.send(buf)
    }

    fun setAecDelay(delay: Int) {
        // A negative value is dropped without changing the stored one.
        if (delay < 0) return
        aecDelay = delay
        if (sender == null) return
        if (!baseCommandSent) return
        val buf = DongleMessage()
        buf.setAecDelay(aecDelay)
        sender!!.send(buf)
    }

    fun setOrientation(o: Int) {
        // Only 0 and 1 are accepted. The orientation is not stored, so sendSetup never resends it.
        if (o != 0 && o != 1) return
        if (sender == null) return
        if (!baseCommandSent) return
        val buf = DongleMessage()
        if (PhoneBaseService.instance.isPhoneMode()) {
            buf.setAndroidType(o)
        } else {
            buf.setAndroidLinkType(o)
        }
        sender!!.send(buf)
    }

    fun setPhysicalSize(w: Int, h: Int) {
        Logger.debug("CS setPhysicalSize:$w,$h")
        // Each positive dimension is stored on its own, but a report goes out only when both are
        // positive. For example, (300, 0) stores width 300, keeps height 140 and sends nothing.
        if (w > 0) physicalWidth = w
        if (h > 0) physicalHeight = h
        if (sender == null || !baseCommandSent ||
            w <= 0 || h <= 0) return
        val buf = DongleMessage()
        buf.reportPhysicalSize(physicalWidth, physicalHeight)
        sender!!.send(buf)
    }

    fun setVideoSize(w: Int, h: Int) {
        Logger.debug("CS setVideoSize:$w,$h")
        // Zero is stored as given, and it blocks sendSetup until a non-zero size arrives.
        videoWidth = w
        videoHeight = h
        if (sender == null) return
        if (!baseCommandSent) return
        val buf = DongleMessage()
        buf.reportResolution(videoWidth, videoHeight)
        sender!!.send(buf)
    }

    fun setRightHandDriver(flag: Boolean) {
        rightHandDriver = flag
        if (sender == null) return
        if (!baseCommandSent) return
        val buf = DongleMessage()
        buf.setRightHandDriver(rightHandDriver)
        sender!!.send(buf)
    }

    fun setCallback(cb: DeviceController.ValueListener?) {
        callback = cb
    }

    fun setSender(src: DataSource?) {
        sender = src
    }

    /**
     * Builds the show flags from the preferences and sends them to the dongle.
     * Every flag is off unless its preference is set.
     */
    fun sendShowFlags() {
        // Unlike the setters, this sends before the base commands are out, because sendSetup calls
        // it mid-sequence.
        if (sender == null) return
        val buf = DongleMessage()
        val prefs = BaseApplication.appContextHolder.prefs
        val showNavi = prefs.getBooleanSetting("showNavi", false)
        val showMedia = prefs.getBooleanSetting("showMedia", false)
        val showComm = prefs.getBooleanSetting("showComm", false)
        val showFile = prefs.getBooleanSetting("showFile", false)
        // Bitmask: 0x01=Media 0x02=Comm 0x04=Navi 0x08=File
        var flags = if (showMedia) 1 else 0
        if (showComm) flags = flags or 2
        if (showNavi) flags = flags or 4
        if (showFile) flags = flags or 8
        Logger.debug("CPS I $flags")
        buf.setUseIap(flags)
        sender?.send(buf)
    }

    fun setBottomBarHidden(hidden: Boolean) {
        bottomBarHidden = hidden
        if (sender == null) return
        if (!baseCommandSent) return
        val buf = DongleMessage()
        buf.useRemoteAudio(if (hidden) 0 else 1)
        sender!!.send(buf)
    }
}
