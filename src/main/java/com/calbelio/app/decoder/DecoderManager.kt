/*
 * Keeps one video decoder for the whole process and picks its implementation from the saved
 * "decodeMode" setting. It builds the decoder lazily in getDecoder and rebuilds it when setMode
 * picks a different mode. rebuildDecoder releases the old decoder, creates the new one, passes it
 * the stored state listener and reports any mode change. If a change happens while no change
 * listener is registered, modeChangePending remembers it and delivers it once to the next listener
 * that is set.
 */
package com.calbelio.app.decoder

import com.calbelio.b.BaseApplication
import com.calbelio.b.constants.Constants.DECODERS
import com.calbelio.base.interfaces.IViewDecoder

object DecoderManager {

    private var currentDecoder: IViewDecoder? = null
    var currentMode = DECODERS.CODEC
        private set
    private var lastMode = currentMode
    private var stateListener: IViewDecoder.StateListener? = null

    /**
     * init sets this to true, so the first change listener to register is told the starting mode
     * even though nothing has changed yet.
     */
    private var modeChangePending: Boolean // 等待监听器通知模式变更
    private var decoderChangeListener: DecoderChangeListener? = null // 模式变更监听器

    init {
        val modeOrdinal = BaseApplication.getInstance().getIntSetting("decodeMode", DECODERS.CODEC.ordinal)
        currentMode = DECODERS.values()[modeOrdinal]
        lastMode = DECODERS.values()[BaseApplication.getInstance().getIntSetting("decodeMode", DECODERS.CODEC.ordinal)]
        modeChangePending = true
    }

    fun getDecoder(): IViewDecoder? {
        if (currentDecoder == null) {
            synchronized(DecoderManager::class.java) {
                if (currentDecoder == null) {
                    rebuildDecoder()
                }
            }
        }
        return currentDecoder
    }

    /**
     * Picking the current mode again returns without a rebuild. The rebuild runs under the same
     * class lock that getDecoder uses, so a caller never sees the decoder half replaced.
     */
    fun setMode(decoder: DECODERS) {
        synchronized(DecoderManager::class.java) {
            if (currentMode == decoder) {
                return
            }
            currentMode = decoder
            rebuildDecoder()
        }
    }

    fun setDecoderChangeListener(listener: DecoderChangeListener) {
        decoderChangeListener = listener
        if (modeChangePending) {
            // The flag is cleared before the call, so the pending mode is delivered once only.
            modeChangePending = false
            listener.onDecoderChanged(currentMode)
        }
    }

    fun setStateListener(listener: IViewDecoder.StateListener?) {
        stateListener = listener
        // The listener replaces the one on the decoder already built, if any.
        currentDecoder?.setStateListener(listener)
    }

    private fun rebuildDecoder() {
        currentDecoder?.release()
        currentDecoder?.setStateListener(null)

        // OPEN_H264 and FFMPEG share StreamViewDecoder, and any other value falls back to
        // MediaCodecDecoder.
        currentDecoder = when (currentMode) {
            DECODERS.CODEC -> MediaCodecDecoder()

            DECODERS.OPEN_H264,
            DECODERS.FFMPEG -> StreamViewDecoder()

            else -> MediaCodecDecoder()
        }

        val listener = stateListener
        if (listener != null) {
            currentDecoder?.setStateListener(listener)
        }

        // lastMode holds the mode last reported. For example, setMode(FFMPEG) from CODEC reports
        // FFMPEG once, and a later rebuild in the same mode reports nothing.
        if (lastMode != currentMode) {
            val changeListener = decoderChangeListener
            if (changeListener != null) {
                changeListener.onDecoderChanged(currentMode)
            } else {
                modeChangePending = true
            }
            lastMode = currentMode
        }
    }

    interface DecoderChangeListener {
        fun onDecoderChanged(mode: DECODERS)
    }
}
