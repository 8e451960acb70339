package com.calbelio.app.presenter

import app.event.UiEvents
import app.state.AppState
import app.util.Logger
import com.calbelio.app.App
import com.calbelio.app.Controller
import com.calbelio.b.R
import com.calbelio.app.decoder.DecoderManager
import com.calbelio.base.interfaces.IViewDecoder
import com.calbelio.usb.UsbTransport
import dongle.DongleMessage
import org.greenrobot.eventbus.EventBus

/**
 * The video player: the surface goes to the current decoder, the decoder's state tells whether
 * video plays, and touches go to the dongle.
 */
class PlayerPresenter : IViewDecoder.StateListener {
    private var surface: Any? = null

    @Volatile
    var isPlaying = false
        private set

    fun setSurface(view: Any?) {
        surface = view
    }

    fun play() {
        val view = surface ?: return
        val size = AppState.instance.previewSize
        DecoderManager.getDecoder()?.attachView(view, size.x, size.y)
    }

    fun stop() {
        surface = null
        DecoderManager.getDecoder()?.stop()
    }

    /**
     * A touch at (x, y) on a w x h view goes to the dongle as "touch" with x and y scaled to the
     * video's picture size (the phone's screen) and the down flag, little-endian ints. Without a
     * picture yet there is nothing to touch.
     */
    fun sendTouch(x: Float, y: Float, w: Int, h: Int, down: Boolean) {
        val video = AppState.instance.pictureSize
        if (w <= 0 || h <= 0 || video.x <= 0 || video.y <= 0) return
        val data = ByteArray(12)
        val values = intArrayOf((x * video.x / w).toInt(), (y * video.y / h).toInt(), if (down) 1 else 0)
        for (i in values.indices) {
            for (b in 0 until 4) data[i * 4 + b] = (values[i] shr (8 * b) and 0xFF).toByte()
        }
        val buf = DongleMessage()
        buf.sendRawData("touch", data)
        UsbTransport.getInstance().send(buf)
    }

    override fun onStateChanged(state: IViewDecoder.State) {
        Logger.debug("decoder $state")
        when (state) {
            IViewDecoder.State.START -> isPlaying = true
            IViewDecoder.State.STOP -> isPlaying = false
            IViewDecoder.State.KEYFRAME -> requestKeyFrame()
            // off the decoder's own thread, which the restart stops
            IViewDecoder.State.RESTART -> App.requireInstance().runOnMainThread { restart() }
            IViewDecoder.State.UNSUPPORTED -> {
                isPlaying = false
                Controller.getInstance().showMessage(App.requireInstance().getString(R.string.notsupport, DecoderManager.currentMode.name))
            }
        }
    }

    private fun requestKeyFrame() {
        val buf = DongleMessage()
        buf.keyFrame()
        UsbTransport.getInstance().send(buf)
    }

    /** The decoder starts again on the same surface, from a fresh key frame. */
    private fun restart() {
        if (surface == null) return
        DecoderManager.getDecoder()?.stop()
        play()
        requestKeyFrame()
    }

    /** The picture size is kept in AppState and the surface fragments fit it (event 273). */
    override fun onSizeChanged(width: Int, height: Int) {
        AppState.instance.pictureSize.x = width
        AppState.instance.pictureSize.y = height
        val ev = UiEvents()
        ev.event = 273
        EventBus.getDefault().post(ev)
    }

    override fun onError(error: String?) {
        Logger.error("decoder error $error")
    }
}
