/*
 * Exercises the video path from DongleStandIn into the decoders, on a 1280x720 landscape screen.
 * project() opens the main activity, connects the dongle and starts projection, then finds the
 * single "surface" fragment and fires its holder's created and changed callbacks by hand. The
 * first tests then push access units from a generated H264 clip and read the picture size, surface
 * width and touch payloads. The later tests drive MediaCodecDecoder and StreamViewDecoder
 * directly, through a listener that records states. setUp and tearDown reset the USB singleton,
 * the picture size and the player, because these outlive each test's activity.
 */
package com.calbelio.app.presenter

import android.content.Context
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import app.event.UiEvents
import app.state.AppState
import com.calbelio.app.App
import com.calbelio.app.Controller
import com.calbelio.app.activity.MainFragmentActivity
import com.calbelio.app.decoder.DecoderManager
import com.calbelio.app.decoder.MediaCodecDecoder
import com.calbelio.app.decoder.StreamViewDecoder
import com.calbelio.app.fragments.BaseSurfaceFragment
import com.calbelio.base.interfaces.IViewDecoder.State
import com.calbelio.base.interfaces.IViewDecoder.StateListener
import com.calbelio.usb.UsbUtils
import com.google.common.util.concurrent.Uninterruptibles
import dongle.DongleMessage
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.shadows.ShadowSystemClock
import stubs.HostLooper.settle
import stubs.HostLooper.waitFor
import stubs.display.HeadUnitVideoDecoder
import stubs.dongle.DongleStandIn
import stubs.dongle.H264Clip

/**
 * The video job in CODEC mode: the dongle stand-in on USB, the phone projecting, the surface
 * fragment's surface up, a real 320x200 clip from the dongle into the decoder.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class VideoTest {
    private lateinit var dongle: DongleStandIn
    private lateinit var surface: SurfaceView
    /**
     * The first test depends on clip[1..14] holding no key frame and clip[15] holding one.
     */
    private val clip = H264Clip.make(320, 200, 16, 15)

    @Before
    fun setUp() {
        // Must come before project() builds a decoder, since the asserts read
        // HeadUnitVideoDecoder.accessUnits.
        HeadUnitVideoDecoder.install()
        // release() may throw when nothing was set up. runCatching swallows that, so setup(true)
        // always runs.
        runCatching { UsbUtils.getInstance().release() }
        UsbUtils.getInstance().setup(true)
        // Zero means no picture size yet. The first test waits for x to turn positive, so a size
        // left over from an earlier test would end that wait at once.
        AppState.instance.pictureSize.x = 0
        AppState.instance.pictureSize.y = 0
    }

    private fun project() {
        val activity = Robolectric.buildActivity(MainFragmentActivity::class.java).setup().get()
        dongle = DongleStandIn(activity.applicationContext).connect()
        dongle.startProjection()
        // the phone's states reach a busy main thread together
        repeat(300) { if (!Controller.getInstance().isProjecting()) Thread.sleep(10) }
        waitFor { activity.supportFragmentManager.findFragmentByTag("surface") != null }
        val root = (activity.supportFragmentManager.findFragmentByTag("surface") as BaseSurfaceFragment).rootView as ViewGroup
        // The SurfaceView is taken as the root's last child. The next assert rules out a second
        // surface fragment.
        surface = root.getChildAt(root.childCount - 1) as SurfaceView
        assertEquals(1, activity.supportFragmentManager.fragments.count { it.tag == "surface" })
        val holder = Shadow.extract<ShadowSurfaceView>(surface).fakeSurfaceHolder
        // Created, then changed at the view's current size, the order a holder reports in. Code
        // listening on the holder thus sees a ready surface before settle() drains the queues.
        holder.callbacks.forEach { it.surfaceCreated(holder) }
        holder.emitSurfaceChanged(0, surface.width, surface.height)
        settle()
    }

    @After
    fun tearDown() {
        MainPresenter.getPlayerPresenter().stop()
        // isInitialized skips the unplug in tests that never call project().
        if (::dongle.isInitialized) dongle.unplug()
        settle()
    }

    @Test
    fun streamIsHeldUntilKeyFrameThenSizedAndTouchesScaled() {
        project()
        for (au in clip.subList(1, 15)) dongle.sendToApp(DongleMessage.MESSAGE_TYPE_VIDEO, au)
        settle()
        assertEquals("nothing reaches MediaCodec before a key frame", 0, HeadUnitVideoDecoder.accessUnits)
        assertEquals(0, AppState.instance.pictureSize.x)

        // clip[15] is the first key frame sent, and the decoder takes the 320x200 size from it.
        dongle.sendToApp(DongleMessage.MESSAGE_TYPE_VIDEO, clip[15])
        waitFor { AppState.instance.pictureSize.x > 0 }
        assertEquals(320 to 200, AppState.instance.pictureSize.run { x to y })
        assertTrue(HeadUnitVideoDecoder.accessUnits > 0)

        // The surface is refitted to the picture's aspect ratio: 720 high at 320:200 gives 720 x
        // 1.6 = 1152 wide. Waiting for any width other than the initial 1280 catches the new
        // layout.
        waitFor { surface.width != 1280 }
        val w = surface.width
        assertEquals("fitted to 320:200 in the 1280x720 screen", 1152, w)
        // the display reports the resized surface
        Shadow.extract<ShadowSurfaceView>(surface).fakeSurfaceHolder.emitSurfaceChanged(0, w, 720)
        // On the 1152x720 surface, a touch at (576, 180) is half the width and a quarter of the
        // height. Scaled to the 320x200 picture, that is (160, 50).
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, w / 2f, 720 / 4f, 0))
        waitFor { "touch" in dongle.commands }
        val p = dongle.fromApp.last { dongle.commandName(it) == "touch" }.payloadData!!
        // Reads a four-byte little-endian integer starting at offset at; p[at] is the low byte.
        fun int(at: Int) = (0 until 4).sumOf { (p[at + it].toInt() and 0xFF) shl (8 * it) }
        assertEquals(listOf(160, 50, 1), listOf(int(5), int(9), int(13)))
    }

    @Test
    fun blurredScreenSettingAsksTheDongleForKeyFrames() {
        // Set before project() so the projection starts with it on, and cleared at the end so
        // later tests run with it off.
        App.requireInstance().putBoolean("prevBlurredScreen", true)
        project()
        // a key frame at most every 10 s while frames wait
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10))
        dongle.sendToApp(DongleMessage.MESSAGE_TYPE_VIDEO, clip[0])
        for (au in clip.subList(1, 15)) dongle.sendToApp(DongleMessage.MESSAGE_TYPE_VIDEO, au)
        waitFor { "key_frame" in dongle.commands }
        assertTrue("key_frame" in dongle.commands)
        App.requireInstance().putBoolean("prevBlurredScreen", false)
    }

    @Test
    fun resetEventHidesTheSurfaceForHalfASecondWithoutHoldingTheMainThread() {
        project()
        // The hide must already show when post returns. The surface comes back only through a task
        // due 500 ms later on the main looper.
        EventBus.getDefault().post(UiEvents().apply { event = 95 })
        assertEquals("layout passes see the surface gone", View.GONE, surface.visibility)
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        assertEquals(View.VISIBLE, surface.visibility)
    }

    /** Keeps the states a decoder reports; [sized] and [then] run on its thread as it reports. */
    private fun listener(states: MutableList<State>, sized: () -> Unit = {}, then: (State) -> Unit = {}) = object : StateListener {
        // then runs after the state is recorded, so it already sees that state in states.
        override fun onStateChanged(state: State) {
            states += state
            then(state)
        }
        override fun onSizeChanged(width: Int, height: Int) = sized()
        override fun onError(error: String?) {}
    }

    @Test
    fun aListenerSetLaterReplacesTheOneOnTheBuiltDecoder() {
        // The decoder is built first, so both listeners are set on an existing decoder. Only the
        // second one hears the STOP.
        val decoder = DecoderManager.getDecoder()!!
        val first = mutableListOf<State>()
        val second = mutableListOf<State>()
        DecoderManager.setStateListener(listener(first))
        DecoderManager.setStateListener(listener(second))
        decoder.stop()
        // The presenter is restored before the assert, so a failure cannot leave a test listener
        // on DecoderManager.
        DecoderManager.setStateListener(MainPresenter.getPlayerPresenter())
        assertEquals(listOf(emptyList(), listOf(State.STOP)), listOf(first, second))
    }

    @Test
    fun asyncCodecAsksForInputBeforeTheDecoderHasReadItsFrameRate() {
        // Turned on for this decoder only, and turned off again before the assert.
        App.requireInstance().putBoolean("asyncDecoder", true)
        val states = mutableListOf<State>()
        val decoder = MediaCodecDecoder()
        // the codec's callbacks come on the main looper, here while the decoder is still starting
        decoder.setStateListener(listener(states) { if (it == State.START) repeat(5) { ShadowLooper.shadowMainLooper().runOneTask() } })
        decoder.attachView(SurfaceView(App.requireInstance()), 320, 200)
        decoder.feedData(clip[0], clip[0].size)
        decoder.stop()
        App.requireInstance().putBoolean("asyncDecoder", false)
        assertEquals(listOf(State.START, State.STOP), states)
    }

    /** The GL view the FFMPEG decoder wants (by this name), counting the frames handed to it. */
    class GLFrameSurface(context: Context) : com.calbelio.app.decoder.h264.GLFrameSurface(context) {
        /**
         * requestRender runs on the decoder's thread while the test thread polls frames, so the
         * field is volatile.
         */
        @Volatile
        var frames = 0

        override fun requestRender() {
            frames++
        }
    }

    @Test
    fun ffmpegDecoderFollowsAStreamThatOnlyGrowsTaller() {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1)) // past the 200 ms after a stop
        val view = GLFrameSurface(App.requireInstance())
        val decoder = StreamViewDecoder()
        decoder.attachView(view, 320, 200)
        // Reports a 1280x720 GL surface to the renderer, so frames have a target size.
        view.renderer.onSurfaceChanged(null, 1280, 720)
        // Two units of the 320x200 clip come first, then units of a 320x240 clip. The width stays
        // the same while the height grows, and four frames in all must be rendered.
        for (au in clip.subList(0, 2) + H264Clip.make(320, 240, 2, 15)) decoder.feedData(au, au.size)
        waitFor(quiet = true) { view.frames == 4 }
        decoder.release()
        // Checked again after release, so no frame is counted past four.
        assertEquals(4, view.frames)
    }

    @Test
    fun ffmpegDecoderReleaseWaitsForItsThread() {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        // The decoder thread adds states while the test thread reads them, so a copy-on-write list
        // is used.
        val states = CopyOnWriteArrayList<State>()
        val busy = CountDownLatch(1)
        val decoder = StreamViewDecoder()
        // the thread is still on a frame, deaf to interrupts as in a native call, when release comes
        decoder.setStateListener(listener(states, { busy.countDown(); Uninterruptibles.sleepUninterruptibly(300, TimeUnit.MILLISECONDS) }))
        decoder.attachView(GLFrameSurface(App.requireInstance()), 320, 200)
        decoder.feedData(clip[0], clip[0].size)
        busy.await()
        decoder.release()
        // STOP must already be recorded when release() returns, which needs release to have waited
        // for the thread to finish its frame.
        assertEquals(listOf(State.START, State.STOP), states)
    }
}
