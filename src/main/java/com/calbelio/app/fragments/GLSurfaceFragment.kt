/*
 * Supplies a GLFrameSurface as the content view, placed above its window and routing touches to
 * the base onTouch. Its surface callbacks post message 9 with the surface to AppHandler 10 ms
 * after creation, record the view's size in lastSize on change, and on destruction cancel a
 * pending message 9, stop the player in FFMPEG mode and zero lastSize. The player is also stopped
 * in every onStop.
 */
package com.calbelio.app.fragments

import android.os.Message
import android.view.SurfaceHolder
import android.view.View
import app.event.UiEvents
import app.util.Logger
import com.calbelio.app.AppHandler
import com.calbelio.app.decoder.DecoderManager
import com.calbelio.app.decoder.h264.GLFrameSurface
import com.calbelio.app.presenter.MainPresenter
import com.calbelio.b.constants.Constants.DECODERS

class GLSurfaceFragment : BaseSurfaceFragment() {
    private var glSurface: GLFrameSurface? = null
    private val surfaceCallback = object : SurfaceHolder.Callback {

        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            Logger.debug("surfaceChanged $width $height")
            // The view's own size is stored, not the width and height passed to the callback.
            lastSize.x = glSurface?.width ?: 0
            lastSize.y = glSurface?.height ?: 0
        }

        override fun surfaceCreated(holder: SurfaceHolder) {
            Logger.debug("surfaceCreated")
            val msg = Message()
            msg.what = 9
            msg.obj = glSurface
            AppHandler.requireInstance().sendMessageDelayed(msg, 10)
        }

        override fun surfaceDestroyed(holder: SurfaceHolder) {
            Logger.debug("surfaceDestroyed")
            if (AppHandler.requireInstance().hasMessages(9))
                AppHandler.requireInstance().removeMessages(9)
            if (DecoderManager.currentMode == DECODERS.FFMPEG)
                MainPresenter.getPlayerPresenter().stop()
            lastSize.x = 0
            lastSize.y = 0
        }

    }

    override fun createContentView(): View? {
        glSurface = GLFrameSurface(requireContext())
        glSurface?.setZOrderOnTop(true)
        glSurface?.setOnTouchListener(this)
        glSurface?.holder?.addCallback(surfaceCallback)
        return glSurface
    }

    override fun initContent() {}



     override fun handleEvent(ev: UiEvents) {
        when (ev.event) {
            else -> {
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Shows the surface again if it was left GONE, for instance by the base resetSurface,
        // unless the fragment is hidden.
        if (!isHidden && glSurface!!.visibility == View.GONE)
            glSurface!!.visibility = View.VISIBLE
    }

    override fun onStop() {
        super.onStop()
        MainPresenter.getPlayerPresenter().stop()
    }

}
