/*
 * Supplies a plain SurfaceView as the content view, but wires its callbacks, touch listener and
 * transparent format only in onResume, on the first resume or when the view is GONE. On surface
 * creation the player either gets the surface at once or it goes to AppHandler as message 9 after
 * 200 ms, and a later surfaceChanged pushes a pending message 9 back to 100 ms. Destruction stops
 * the player in CODEC mode; events 301 and 302 set title and artist text.
 */
package com.calbelio.app.fragments

import android.annotation.SuppressLint
import android.graphics.PixelFormat
import android.os.Message
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.TextView
import app.event.UiEvents
import app.util.Clock
import app.util.Logger
import com.calbelio.app.App
import com.calbelio.app.AppHandler
import com.calbelio.app.Controller
import com.calbelio.app.decoder.DecoderManager
import com.calbelio.app.presenter.MainPresenter
import com.calbelio.app.utils.DialogUtils
import com.calbelio.b.constants.Constants.DECODERS

class SurfaceViewFragment :
        BaseSurfaceFragment() {
    private var surfaceView: SurfaceView? = null
    private var titleView: TextView? = null
    private var artistView: TextView? = null
    /**
     * Set on the first surfaceCreated; before that, surfaceDestroyed returns without stopping
     * anything or zeroing lastSize.
     */
    private var surfaceReady = false
    /**
     * True until setupSurface runs, which forces setup on the first onResume.
     */
    private var pendingSetup = true

    private val surfaceCallback = object : SurfaceHolder.Callback {
        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            Logger.debug("sch $width $height")
            // Only an already queued message 9 is replaced, so its delay restarts from this
            // change; with none queued nothing is posted.
            if (AppHandler.requireInstance().hasMessages(9)) {
                AppHandler.requireInstance().removeMessages(9)
                val msg = Message()
                msg.what = 9
                msg.obj = surfaceView
                AppHandler.requireInstance().sendMessageDelayed(msg, 100)
            }
            lastSize.x = surfaceView?.width ?: 0
            lastSize.y = surfaceView?.height ?: 0
        }

        override fun surfaceCreated(holder: SurfaceHolder) {
            this@SurfaceViewFragment.surfaceReady = true
            val player = MainPresenter.getPlayerPresenter()
            Logger.debug("scr  " + player.isPlaying)
            val elapsed = if (App.requireInstance().appData.containsKey("app_enter_time"))
                (Clock.instance.now() -
                        (App.requireInstance()
                                .appData["app_enter_time"] as Long)) else 0L
            // && binds before ||, so the surface goes straight to the player when projecting, or
            // when nothing plays and over 500 ms have passed since app_enter_time. Example: not
            // playing, not projecting, 300 ms elapsed defers through message 9; a missing
            // app_enter_time counts as 0 and also defers.
            if (!player.isPlaying && elapsed > 500L || Controller.getInstance().isProjecting()) {
                player.setSurface(surfaceView)
                player.play()
            } else {
                val msg = Message()
                msg.what = 9
                msg.obj = surfaceView
                AppHandler.requireInstance().sendMessageDelayed(msg, 200)
            }
        }

        override fun surfaceDestroyed(holder: SurfaceHolder) {
            Logger.debug("sd")
            if (!this@SurfaceViewFragment.surfaceReady) {
                Logger.warn("snc")
                return
            }
            if (DecoderManager.currentMode == DECODERS.CODEC)
                MainPresenter.getPlayerPresenter().stop()
            lastSize.x = 0
            lastSize.y = 0
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupSurface() {
        surfaceView?.holder?.addCallback(surfaceCallback)
        surfaceView?.setOnTouchListener(this)
        surfaceView?.holder?.setFormat(PixelFormat.TRANSPARENT)
        surfaceView?.visibility = View.VISIBLE
        pendingSetup = false
    }

    override fun createContentView(): View? {
        surfaceView = SurfaceView(requireContext())
        return surfaceView
    }

    override fun initContent() {
    }

    override fun handleEvent(ev: UiEvents) {
        when (ev.event) {
            301 -> {
                Logger.debug("title:" + ev.value)
                // Safe-call assignment, so nothing is shown while the text view is null.
                titleView?.text = ev.value
            }
            302 -> {
                Logger.debug("artist:" + ev.value)
                artistView?.text = ev.value
            }
            else -> {
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (!isHidden && (surfaceView!!.visibility == View.GONE || pendingSetup)) {
            setupSurface()
        }
        // While DialogUtils reports active, the surface is placed above its window on each resume.
        if (DialogUtils.isActive())
            surfaceView?.setZOrderOnTop(true)
    }

}
