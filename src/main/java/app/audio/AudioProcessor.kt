/*
 * Runs 16-bit PCM frames through optional WebRtc echo cancellation, voice detection, gain control
 * and noise suppression. configure records which stages are wanted and creates their engines once
 * the native library reports it is loaded. process then turns each frame into samples, applies the
 * stages in that order and turns the result back into bytes, and release frees the engines. The
 * AGC mic level and the enabled flags live in fields, so each process call builds on what earlier
 * calls on the same instance left behind.
 */
package app.audio

import com.google.webrtc.juyou.apm.WebRtc
import com.calbelio.b.BaseApplication
import com.calbelio.b.R

import app.util.Logger

class AudioProcessor {
    private var nsEnabled = false
    private var agcEnabled = true
    private var vadEnabled = true
    private var aecEnabled = false
    private var ns: WebRtc.Ns? = null
    private var agc: WebRtc.Agc? = null
    private var vad: WebRtc.Vad? = null
    private var aec: WebRtc.Aec? = null
    private var initialized = false
    /**
     * Microphone level handed to the AGC on each call, starting at 0 and replaced by the level the
     * AGC reports after each successful run.
     */
    private var agcState = 0
    private var sampleRate = 0

    /**
     * Each engine is created in its own try block, so a failing constructor leaves only that
     * engine null. initialized is set even then, and process skips any null engine. Nothing is
     * created when the native library did not load, so initialized stays false and process passes
     * frames through.
     */
    private fun initEngines(sampleRate:Int, channels:Int){
        val webRtc = WebRtc()
        if(webRtc.isLoaded()){
            if(agcEnabled){
                try {
                    agc = WebRtc.Agc(0, 255, 3, sampleRate)
                    agc!!.setConfig(3, 20, true)
                }catch (_: RuntimeException){
                    Logger.error("agc load failed")
                }
            }
            if(aecEnabled) {
                // Echo cancellation is created only for input whose channel count is not 2.
                if(channels != 2){
                    try {
                        aec = WebRtc.Aec(sampleRate, true, 3)
                    }catch (_: RuntimeException){
                        Logger.error("aec load failed")
                    }
                }
            }
            if(nsEnabled) {
                try {
                    ns = WebRtc.Ns(sampleRate, 1)
                }catch (_: RuntimeException){
                    Logger.error("ns load failed")
                }
            }
            if(vadEnabled) {
                try {
                    vad = WebRtc.Vad(0)
                }catch (_: RuntimeException){
                    Logger.error("vad load failed")
                }
            }
            initialized = true
            Logger.debug("load rtc success")
        }else{
            Logger.error("lib load failed,msg:${webRtc.getErrorMessage()}")
            Logger.error(BaseApplication.Companion.getInstance().getString(R.string.notsupport, "WebRTC"))
        }
    }

    /**
     * Each engine is released in its own try block, so one failing release cannot keep the rest
     * from being freed. initialized is left as it is, so later process calls still convert the
     * frame but skip every stage.
     */
    fun release(){
        aec?.let {
            try {
                it.release()
            } catch (e: Exception) {
                Logger.logException(e)
            }
        }
        aec = null

        agc?.let {
            try {
                it.release()
            } catch (e: Exception) {
                Logger.logException(e)
            }
        }
        agc = null

        ns?.let {
            try {
                it.release()
            } catch (e: Exception) {
                Logger.logException(e)
            }
        }
        ns = null

        vad?.let {
            try {
                it.release()
            } catch (e: Exception) {
                Logger.logException(e)
            }
        }
        vad = null
    }

    fun configure(ns:Boolean, agc:Boolean, vad:Boolean, aec:Boolean, sampleRate:Int, channels:Int){
        nsEnabled = ns
        agcEnabled = agc
        vadEnabled = vad
        aecEnabled = aec
        this.sampleRate = sampleRate
        initEngines(sampleRate, channels)
    }

    fun process(ref:ByteArray?, data:ByteArray):ByteArray{
        if(!initialized)
            return data
        var inShorts = AudioUtils.toShorts(data, data.size)
        val sampleCount = inShorts.size
        var aecApplied = false
        // Cancellation runs on 80- and 160-sample frames while it is enabled.
        var runAec = aecEnabled && aec != null && sampleCount == 80
        if(!runAec)
            runAec = aecEnabled && aec != null && sampleCount == 160
        if(runAec && ref != null){
            val refShorts = AudioUtils.toShorts(ref, ref.size)
            if (0 == aec?.bufferFarend(refShorts, refShorts.size)) {
                val tempShorts = aec?.process(inShorts, null, inShorts.size, 50)
                if (tempShorts != null) {
                    aecApplied = true
                    inShorts = tempShorts
                } else {
                    Logger.error("aec process failed")
                    // A failed cancellation turns the stage off for every later frame of this
                    // instance.
                    aecEnabled = false
                }
            }
        }
        // Frames without voice skip gain control and noise suppression.
        if(vadEnabled && vad != null && !vad!!.hasVoice(sampleRate, inShorts, false)){
            if(aecApplied)
                return AudioUtils.toBytes(inShorts, inShorts.size)
            // The untouched input array is returned when no stage has changed it.
            return data
        }
        if (agcEnabled && agc != null) {
            val ret = agc!!.process(inShorts, inShorts.size, agcState, 1)
            if(ret.status == 0){
                agcState = ret.micLevel
                inShorts = ret.out
            }
        }
        if(nsEnabled && ns != null){
            val tempShorts = ns?.process(inShorts, 10)
            if(tempShorts != null){
                inShorts = tempShorts
            }
        }
        return AudioUtils.toBytes(inShorts, inShorts.size)
    }

}
