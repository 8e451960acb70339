/*
 * Runs the same play routine once per decoder mode and makes by hand the surface and GL callbacks
 * that a real display and driver would make. HeadUnitVideoDecoder is installed first and counts
 * the access units that reach MediaCodec. Between modes, both the stored decodeMode setting and
 * DecoderManager switch, and the wait holds until the surface fragment's content view is a
 * GLFrameSurface.
 */
package com.calbelio.start

import android.app.Activity
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import app.state.AppState
import com.calbelio.app.App
import com.calbelio.app.decoder.DecoderManager
import com.calbelio.app.decoder.h264.GLFrameSurface
import com.calbelio.app.fragments.BaseSurfaceFragment
import com.calbelio.app.presenter.MainPresenter
import com.calbelio.b.constants.Constants.DECODERS
import dongle.DongleMessage
import java.lang.reflect.Proxy
import java.util.concurrent.TimeUnit
import javax.microedition.khronos.opengles.GL10
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSurfaceView
import stubs.HostLooper.settle
import stubs.HostLooper.waitFor
import stubs.display.HeadUnitVideoDecoder
import stubs.dongle.DongleStandIn
import stubs.dongle.H264Clip

/**
 * The phone's screen on the head unit, once per decoder mode (CODEC, then FFMPEG as the settings
 * switch it): the dongle connects, the phone projects, the surface fragment's surface comes up, the
 * dongle streams a real 320x200 H.264 clip that starts without a key frame, then a touch on the
 * surface goes back to the dongle scaled to the video size.
 */
object VideoScenario {
    fun run(activity: Activity) {
        HeadUnitVideoDecoder.install()
        // 45 access units at 320x200, with key frames every 15 (0, 15, 30) as the next line
        // prints.
        val clip = H264Clip.make(320, 200, 45, 15)
        println("clip: ${clip.size} access units, key frames at 0, 15, 30")
        val dongle = DongleStandIn(activity.applicationContext).connect(advance = false)
        dongle.startProjection()
        waitFor(advance = false) { surfaceFragment(activity) != null }
        play(activity, dongle, clip, "codec")
        App.requireInstance().putInt("decodeMode", DECODERS.FFMPEG.ordinal)
        DecoderManager.setMode(DECODERS.FFMPEG)
        waitFor(advance = false) { (surfaceFragment(activity)?.rootView as ViewGroup?)?.let { content(it) is GLFrameSurface } == true }
        play(activity, dongle, clip, "ffmpeg")
        dongle.unplug()
        settle(advance = false)
        println("[unplugged] fragments: ${(activity as FragmentActivity).supportFragmentManager.fragments.map { it.tag }}")
    }

    private fun play(activity: Activity, dongle: DongleStandIn, clip: List<ByteArray>, mode: String) {
        // Reset so that x > 0 below means this mode produced a picture, not the previous one.
        AppState.instance.pictureSize.x = 0
        AppState.instance.pictureSize.y = 0
        val fragment = surfaceFragment(activity)!!
        val view = content(fragment.rootView as ViewGroup)
        println("[$mode] ${DecoderManager.currentMode}: ${fragment.javaClass.simpleName} with ${view.javaClass.simpleName} ${view.width}x${view.height}")
        // the display brings the surface up (Robolectric calls no surface callbacks by itself)
        val holder = Shadow.extract<ShadowSurfaceView>(view).fakeSurfaceHolder
        holder.callbacks.forEach { it.surfaceCreated(holder) }
        // Reports the view's laid-out size as the surface size.
        holder.emitSurfaceChanged(0, view.width, view.height)
        // the fragment hands the surface on with a delay (message 9); Robolectric's clock moves only when told
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        // the GL driver: Robolectric has none, and the renderer only clears and sets the viewport through it
        val gl = Proxy.newProxyInstance(GL10::class.java.classLoader, arrayOf(GL10::class.java)) { _, _, _ -> null } as GL10
        if (view is GLFrameSurface) {
            // what the GL thread does once EGL is up; Robolectric has no EGL
            view.renderer.onSurfaceCreated(gl, null)
            view.renderer.onSurfaceChanged(gl, view.width, view.height)
        }
        settle(advance = false)
        HeadUnitVideoDecoder.accessUnits = 0
        // key_frame requests are counted before streaming, so the comparison afterwards can tell
        // whether this run asked for one.
        val asked = dongle.commands.count { it == "key_frame" }
        // the stream starts after the first key frame: the decoder holds it until the next one
        for (i in 1..15) {
            dongle.sendToApp(DongleMessage.MESSAGE_TYPE_VIDEO, clip[i])
            Thread.sleep(20)
            ShadowLooper.idleMainLooper()
            // Printed after unit 14, the last one before the key frame at 15.
            if (i == 14) {
                settle(advance = false)
                println("[$mode] 14 frames without key frame: picture size ${AppState.instance.pictureSize}, playing=${MainPresenter.getInstance().isPlaying()}" +
                    if (view is GLFrameSurface) "" else ", through MediaCodec ${HeadUnitVideoDecoder.accessUnits}")
            }
        }
        waitFor(advance = false) { AppState.instance.pictureSize.x > 0 }
        settle(advance = false)
        // A CODEC decoder that waited over 3 s (Robolectric's clock runs on with each of its 1 ms
        // sleeps) restarts and asks for a key frame; the dongle answers from the next one.
        val restarted = dongle.commands.count { it == "key_frame" } > asked
        println("[$mode] key frame in: picture size ${AppState.instance.pictureSize}" + if (restarted) ", decoder restarted and asked the dongle for a key frame" else "")
        // After a restart the decoder waits for a new key frame, so sending resumes at 30, the
        // next one. Otherwise it continues from 16.
        for (i in (if (restarted) 30 else 16) until clip.size) {
            dongle.sendToApp(DongleMessage.MESSAGE_TYPE_VIDEO, clip[i])
            Thread.sleep(20)
            ShadowLooper.idleMainLooper()
        }
        settle(advance = false)
        // the display reports the refitted surface
        holder.emitSurfaceChanged(0, view.width, view.height)
        println("[$mode] playing=${MainPresenter.getInstance().isPlaying()}, picture size ${AppState.instance.pictureSize}, surface fitted to ${view.width}x${view.height}")
        if (view is GLFrameSurface) {
            var drawn = 0
            // Each callback adds its count to drawn. Ten draw calls are made by hand because no GL
            // thread runs here.
            view.renderer.setFrameCallback { drawn += it }
            repeat(10) { view.renderer.onDrawFrame(gl) }
            waitFor(advance = false) { drawn > 0 }
            println("[$mode] GL path: libfg stand-in decoded, $drawn frames drawn")
        } else {
            println("[$mode] through MediaCodec: ${HeadUnitVideoDecoder.accessUnits} access units")
        }
        // Half the width and a quarter of the height, so a linear scale onto the 320x200 video
        // would give 160 and 50.
        val x = view.width / 2f
        val y = view.height / 4f
        val down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0)
        view.dispatchTouchEvent(down)
        waitFor(advance = false) { dongle.commands.lastOrNull() == "touch" }
        val touch = dongle.fromApp.last { dongle.commandName(it) == "touch" }
        val p = touch.payloadData!!
        // Reads a 32-bit little-endian int from the payload; x, y and down sit at offsets 5, 9 and
        // 13.
        fun int(at: Int) = (0 until 4).sumOf { (p[at + it].toInt() and 0xFF) shl (8 * it) }
        println("[$mode] touch at $x,$y on ${view.width}x${view.height} -> dongle got touch x=${int(5)} y=${int(9)} down=${int(13)}")
        // Ends with surfaceDestroyed, so the fragment sees the surface go before the next mode
        // runs.
        holder.callbacks.forEach { it.surfaceDestroyed(holder) }
        settle(advance = false)
    }

    private fun surfaceFragment(activity: Activity) =
        (activity as FragmentActivity).supportFragmentManager.findFragmentByTag("surface") as BaseSurfaceFragment?

    private fun content(root: ViewGroup) = root.getChildAt(root.childCount - 1) as SurfaceView
}
