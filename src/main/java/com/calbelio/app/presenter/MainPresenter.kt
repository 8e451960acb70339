package com.calbelio.app.presenter

import app.callbacks.ViewController
import app.event.UiEvents
import app.util.Logger
import com.calbelio.app.Controller
import com.calbelio.app.decoder.DecoderManager
import app.state.AppState
import org.greenrobot.eventbus.EventBus

/**
 * Hands the screen's state to the views: UiEvents codes go out on the EventBus (the last one is
 * the connection state), the surface a fragment hands over (AppHandler message 9) goes to the
 * player, and the view size (message 7) becomes the dongle's video size.
 */
class MainPresenter private constructor() : ViewController {

    companion object {
        private val INSTANCE = MainPresenter()
        private val playerPresenter = PlayerPresenter()

        @JvmStatic
        fun getInstance(): MainPresenter = INSTANCE

        @JvmStatic
        fun getPlayerPresenter(): PlayerPresenter = playerPresenter
    }

    @Volatile
    private var connectionState = -1
    private var data: Any? = null

    fun initialize() {
        DecoderManager.setStateListener(playerPresenter)
    }

    fun sendEvent(event: Int, value: String?) {
        connectionState = event
        val ev = UiEvents()
        ev.event = event
        ev.value = value
        EventBus.getDefault().post(ev)
    }

    fun getConnectionState(): Int = connectionState

    fun isPlaying(): Boolean = playerPresenter.isPlaying

    fun setData(data: Any?) {
        this.data = data
    }

    fun update() {
        val view = data ?: return
        playerPresenter.setSurface(view)
        playerPresenter.play()
    }

    fun setViewSize(viewWidth: Int, viewHeight: Int) {
        setViewSize(viewWidth, viewHeight, false)
    }

    /**
     * The preview size follows the view; a size already sent is sent again only with maximize.
     */
    override fun setViewSize(viewWidth: Int, viewHeight: Int, maximize: Boolean) {
        Logger.debug("setViewSize $viewWidth $viewHeight $maximize")
        if (viewWidth <= 0 || viewHeight <= 0) return
        val preview = AppState.instance.previewSize
        if (!maximize && preview.x == viewWidth && preview.y == viewHeight) return
        preview.x = viewWidth
        preview.y = viewHeight
        Controller.getInstance().setVideoSize(viewWidth, viewHeight)
    }
}
