/*
 * Hosts a subclass-built content view inside an inflated root layout and sizes it so the picture
 * keeps its aspect ratio inside the root. onCreateView registers on the EventBus, builds the view
 * and attaches a layout listener, and onDestroyView undoes those steps. Event 273 and qualifying
 * root layout changes go through fitContent, which hands a size to setContentSize to apply as
 * centered layout params. Subclasses keep lastSize in step with their surface.
 */
package com.calbelio.app.fragments

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import app.event.Size
import app.event.UiEvents
import app.state.AppState
import app.util.Clock
import app.util.Logger
import com.calbelio.app.App
import com.calbelio.app.Controller
import com.calbelio.app.R
import com.calbelio.app.decoder.DecoderManager
import com.calbelio.app.presenter.MainPresenter
import com.calbelio.b.constants.Constants.DECODERS
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@Suppress("WeakerAccess")
abstract class BaseSurfaceFragment : Fragment(), View.OnTouchListener {
    /**
     * Picks the content size for a width x height picture in a parWidth x parHeight parent.
     * Example: a 720x1280 picture in 1920x1080 gives ratio 1280/1080 ≈ 1.185 and width 720/1.185 =
     * 607, so setContentSize(607, 1080) is called.
     */
    private fun fitContent(width: Int, height: Int, parWidth: Int, parHeight: Int) {
        Logger.debug("ad ss $width $height $parWidth $parHeight")
        // changes within 16px of the current surface size are ignored
        if (Math.abs(width - lastSize.x) <= 16 && Math.abs(height - lastSize.y) <= 16)
        {
            Logger.debug("ignore ad ss")
            return
        }
        // A picture within 16 px of the parent on both axes fills the parent exactly.
        if (Math.abs(width - parWidth) <= 16 && Math.abs(height - parHeight) <= 16)
        {
            Logger.debug("ad ss f")
            setContentSize(parWidth, parHeight)
            return
        }
        // With lock_resolution on, only the fill-parent case above can still resize the content.
        val lockResolution = App.requireInstance().getBooleanSetting("lock_resolution", false)
        if (lockResolution) {
            Logger.debug("ls")
            return
        }
        // A wider-than-tall parent keeps its full height and scales the width by the same ratio;
        // otherwise the width is kept and the height is scaled.
        if (parWidth > parHeight) {
            val ratio = height / parHeight.toFloat()
            Logger.debug("SR $ratio")
            setContentSize((width / ratio).toInt(), parHeight)
        } else {
            val ratio = width / parWidth.toFloat()
            Logger.debug("SO $ratio")
            setContentSize(parWidth, (height / ratio).toInt())
        }
    }

    /**
     * Height is exact only when the layout params give a positive height; the result lands only in
     * the view's measured size.
     */
    private fun measureView(v: View?) {
        if (v == null)
            return
        var lp = v.layoutParams
        if (lp == null) {
            lp = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        val wSpec = ViewGroup.getChildMeasureSpec(0, 0, lp.width)
        val hSpec = if (lp.height > 0) View.MeasureSpec.makeMeasureSpec(
            lp.height,
            View.MeasureSpec.EXACTLY
        ) else View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        v.measure(wSpec, hSpec)
    }

    /**
     * Main-looper handler: a what-0 message refits the content, and resetSurface posts its delayed
     * show here, so clearing it in onDestroyView drops both.
     */
    private val handler : Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == 0) {
                val p = AppState.instance.pictureSize
                fitContent(p.x, p.y, rootView.width, rootView.height)
            }
        }
    }

    /**
     * Surface size written by subclasses from surface callbacks and zeroed on destroy; it gates
     * resizing and is sent with touches as their coordinate space.
     */
    val lastSize         = Size(0, 0)

    /**
     * Root size from the last layout pass that onLayoutChanged acted on.
     */
    private val layoutSize      = Size(0, 0)

    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener { onLayoutChanged() }

    private fun resetSurface() {
        Logger.debug("RS S V")
        contentView?.visibility = View.GONE
        // The surface is shown again 500 ms later, so layout passes run (and the surface goes)
        // while it is hidden; onDestroyView drops a pending show.
        handler.postDelayed({ contentView?.visibility = View.VISIBLE }, 500)
    }

    /**
     * The lastSize check runs before snapping and even rounding, so it compares the requested
     * size. Example: 1915x1078 on a 1920x1080 root snaps to 1920x1080, and 607 would round up to
     * 608.
     */
    private fun setContentSize(width: Int, height: Int) {
        var width = width
        var height = height
        Logger.debug("bvf sss $width,$height")
        if (width == lastSize.x && height == lastSize.y) {
            Logger.debug("bvs ig")
            return
        }
        if (Math.abs(width - rootView.width) <= 16 && Math.abs(height - rootView.height) <= 16) {
            width = rootView.width
            height = rootView.height
            Logger.debug("scale to fit screen")
        }
        if (width % 2 != 0) width++
        if (height % 2 != 0) height++
        val lp = RelativeLayout.LayoutParams(width, height)
        lp.addRule(RelativeLayout.CENTER_IN_PARENT)
        contentView?.layoutParams = lp
    }

    abstract fun initContent()

    /**
     * The base onResume calls this, so each resume starts full-size until the next fit.
     */
    protected fun fillParent() {
        val lp = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        lp.addRule(RelativeLayout.CENTER_IN_PARENT)
        contentView?.layoutParams = lp
    }

    private var contentView: View? = null

    lateinit var rootView: View

    abstract fun createContentView(): View?

    abstract fun handleEvent(ev: UiEvents)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Logger.debug("onCreateView")
        // Must be matched by the unregister in onDestroyView; EventBus throws on a second register
        // of the same object.
        EventBus.getDefault().register(this)
        rootView = inflater.inflate(R.layout.layout_surface, container, false)
        contentView = createContentView()
        initContent()
        (rootView as ViewGroup).addView(contentView)

        rootView.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)

        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the pending show from resetSurface and any queued refit before the view is torn
        // down.
        handler.removeCallbacksAndMessages(null)
        EventBus.getDefault().unregister(this)
        rootView.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
    }

    override fun onResume() {
        super.onResume()
        fillParent()
    }

    /**
     * Delivered on the main thread; only events 274, 273 and 95 are handled here, all others go to
     * handleEvent.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onStateChanged(ev: UiEvents) {
        when (ev.event) {
            274 -> {
                measureView(rootView)
            }
            273 -> {
                val p = AppState.instance.pictureSize
                fitContent(p.x, p.y, rootView.width, rootView.height)
            }
            95 -> {
                // The hide-and-show reset runs only in CODEC mode; otherwise the event is dropped.
                if (DecoderManager.currentMode == DECODERS.CODEC)
                    resetSurface()
            }
            else -> {
                handleEvent(ev)
            }
        }
    }

    private fun onLayoutChanged() {
        if (rootView.width == layoutSize.x && rootView.height ==layoutSize.y)
            return
        val state = AppState.instance
        // While ready, layoutSize is not recorded, so a later pass at the same size is still
        // evaluated.
        if (state.isReady) {
            Logger.warn("ignore layout change TB")
            return
        }
        layoutSize.x = rootView.width
        layoutSize.y = rootView.height
        Logger.debug(
                "rootView OnGlobalLayoutListener " + rootView.width + " " + rootView
                        .height
        )
        val p = state.pictureSize
        // A refit needs projecting and a present app_enter_time; the elapsed time is only logged.
        if (Controller.getInstance().isProjecting()) {
            if (App.requireInstance().appData.containsKey("app_enter_time")) {
                val elapsed = (Clock.instance.now() -
                        (App.requireInstance()
                                .appData["app_enter_time"] as Long))
                Logger.debug("app start time $elapsed")
                fitContent(p.x, p.y, rootView.width, rootView.height)
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (event.action != MotionEvent.ACTION_UP && event.action != MotionEvent.ACTION_DOWN && event.action != MotionEvent.ACTION_MOVE) {
            return true
        }
        val player = MainPresenter.getPlayerPresenter()
        // The last argument is false only for ACTION_UP, and every event is consumed by returning
        // true.
        player.sendTouch(
            event.x, event.y,
            lastSize.x, lastSize.y,
            event.action != MotionEvent.ACTION_UP
        )
        return true
    }
}
