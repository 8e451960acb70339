/*
 * Shows the idle screen for when no phone is projecting: a status line, a logo, settings and exit
 * buttons, an optional clock, and loading and rotating animations, all kept in step with the
 * connection state. EventBus registration runs from onCreateView to onDestroyView; UiEvents codes
 * route through onStateChanged to showNoDevice, showConnecting, resetToIdle, refreshState or
 * onDeviceReady, and Events keyed "setting" go to handleSettingChange. A global layout listener
 * watches the root view's size and, through scheduleResize, posts message 7 with the width and
 * height to AppHandler, dropping any copy still pending. textResId remembers the status string now
 * shown so theme or language changes can redraw it, and the clock ticks on a main-looper Handler
 * started in onStart and stopped in onStop.
 */
package com.calbelio.app.fragments

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.children
import androidx.fragment.app.Fragment
import com.google.a.f.F
import com.calbelio.app.App
import com.calbelio.app.Controller
import com.calbelio.app.AppHandler
import com.calbelio.app.R
import com.calbelio.app.activity.SettingsActivity
import com.calbelio.app.presenter.MainPresenter
import com.calbelio.app.widget.BackgroundView
import com.calbelio.app.widget.ChrysanthemumLoadingView
import com.calbelio.app.utils.DialogUtils
import com.calbelio.app.utils.LocaleManager
import app.event.Events
import app.event.UiEvents
import app.state.AppState
import app.util.Logger
import app.util.SystemUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class NoDeviceFragment : Fragment() {
    private lateinit var rootView: View
    private var rotateView: BackgroundView? = null
    private var noDeviceText: TextView? = null
    private var noDeviceSubText: TextView? = null
    /**
     * Resource id of the status string last shown; handleSettingChange redraws from it, and
     * timeHandler message 1 restores it.
     */
    private var textResId = R.string.no_device
    private var settingButton: View? = null
    private var deviceImage: ImageView? = null
    private var exitButton: View? = null
    /**
     * Last size handed to scheduleResize. onGlobalLayout compares against it to skip repeated
     * layouts, and setting changes resend it to the presenter.
     */
    private var lastWidth = 0
    private var lastHeight = 0
    private var presenter: MainPresenter? = null

    private var loadingIndicator: ChrysanthemumLoadingView? = null
    /**
     * Last UiEvents code handled. Starting at -1 lets the first event with any other code through
     * the duplicate check in onStateChanged.
     */
    private var currentState = -1
    /**
     * Stays null unless the layout holds a view with id mViewDatetime; while null the clock never
     * starts.
     */
    private var dateText: TextView? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Logger.debug("onCreateView ")
        // Paired with the unregister in onDestroyView, so events reach this fragment only while
        // its view exists.
        EventBus.getDefault().register(this)
        // Read once here; onGlobalLayout uses it only to tell whether the screen is wider than
        // tall.
        screenSize = DialogUtils.getScreenSize(requireActivity())

        rootView = inflater.inflate(R.layout.layout_nodevice, container, false)
        textResId = R.string.no_device

        loadingIndicator = rootView.findViewById<ChrysanthemumLoadingView>(R.id.noDeviceLoading)
        noDeviceText = rootView.findViewById<TextView?>(R.id.noDeviceText)
        noDeviceSubText = rootView.findViewById<TextView?>(R.id.noDeviceSubText)

        val sys = SystemUtils
        // rotateView is bound only when none of these model flags is set. Otherwise it stays null
        // and every rotateView?. call below does nothing.
        if (!sys.isAssetLogoModel && !sys.isOemLogoModel && !sys.isCustomLogoModel && !sys.isLModel && !sys.isHvModel &&!sys.isFactoryModel && !sys.isG02105011Model && !sys.isLogoResetModel) {
            rotateView = rootView.findViewById<BackgroundView>(R.id.loadingView)
        }
        settingButton = rootView.findViewById<View>(R.id.settingButton)
        exitButton = rootView.findViewById<View>(R.id.exitButton)
        setButtonListeners()
        deviceImage = rootView.findViewById<ImageView>(R.id.iphone)
        deviceImage?.setOnClickListener { onLogoClick(it) }
        deviceImage?.setOnLongClickListener { onLogoLongClick(it) }
        // INVISIBLE rather than GONE, so the logo still takes its place in the layout.
        if (deviceImage != null && sys.isLogoHiddenModel) {
            deviceImage?.setVisibility(View.INVISIBLE)
        }

        if(AppState.instance.deviceModel=="jzzy"){
            // getIdentifier returns 0 when no mipmap named logo exists in the package.
            deviceImage?.setImageResource(resources.getIdentifier("logo", "mipmap", requireContext().packageName))
        }
        applyTheme()
        presenter = MainPresenter.getInstance()
        // Removed again in onDestroyView so the listener does not outlive this view.
        rootView.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
        if (sys.isFactoryModel) {
            F.f(requireActivity(), rootView as ViewGroup)
        }
        // Looked up by name rather than through R, so layouts without this id leave dateText null
        // (getIdentifier returns 0).
        val dateId = resources.getIdentifier("mViewDatetime", "id", requireContext().packageName)
        if (dateId > 0) dateText = rootView.findViewById(dateId)
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        Logger.debug("onDestroyView ")
        EventBus.getDefault().unregister(this)
        rootView.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(ev: Events) {
        // Events with no key, or a "setting" event whose event field is null, are dropped.
        val key = ev.key ?: return
        when (key) {
            "setting" -> {
                val event = ev.event ?: return
                handleSettingChange(event)
            }
        }
    }

    override fun onResume() {
        super.onResume()

        Logger.debug("onResume: isHidden:$isHidden , boxConnected:${Controller.getInstance().isBoxConnected()}")
        // While hidden, only the logo focus request below runs.
        if (!isHidden) {
            if (Controller.getInstance().isBoxConnected()) {
                // The !! relies on presenter having been set in onCreateView. Codes
                // initViewForState does not list leave the view as it is.
                initViewForState(presenter?.getConnectionState()!!)
                rotateView?.startIdleAnimation()
            } else if (!Controller.getInstance().isReady()) {
                updateStatusText(R.string.needTakeoff)
            }
            // Buttons and clock return only when nothing is playing or projecting; onSettingClick
            // hid them on the way out.
            if (presenter?.isPlaying() == false && !Controller.getInstance().isProjecting()) setButtonsVisible(true)
            applyTheme()
            rotateView?.setVisibility(View.VISIBLE)
        }
        deviceImage?.requestFocus()
    }

    override fun onStart() {
        super.onStart()
        // Message 0 reschedules itself every second, so this single send keeps the clock running
        // until onStop removes it.
        if (dateText != null) timeHandler.sendEmptyMessage(0)
    }

    override fun onStop() {
        super.onStop()
        timeHandler.removeMessages(0)
    }

    /**
     * Bound to the main looper, so both messages may touch views directly.
     */
    private val timeHandler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                0 -> {
                    val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                    dateText?.text = format.format(Date())
                    sendEmptyMessageDelayed(0, 1000)
                }

                1 -> {
                    // Restores the earlier status only if the no-dongle notice is still showing,
                    // so a newer status is never overwritten.
                    if (requireActivity().getString(R.string.notice_no_dongle) == noDeviceText?.text) {
                        noDeviceText?.text = getString(textResId)
                    }
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onStateChanged(ev: UiEvents) {
        // A repeated code is ignored, so two 257 events in a row start the connecting animation
        // only once.
        if (ev.event == currentState) return
        Logger.debug(ev.toString())
        currentState = ev.event
        when (ev.event) {
            13 -> onDeviceReady()
            199 -> showNoDevice()
            202 -> {
                noDeviceSubText?.text = String.format(
                    (App.requireInstance()
                        .getString(R.string.iphoneConnectNotice)),
                    Controller.getInstance()
                        .getBluetoothName()
                )
            }
            260 -> resetToIdle()
            278 -> updateStatusText(R.string.notice_activation)
            281 -> updateStatusText(R.string.notice_usb_request_permission)
            256 -> refreshState()
            257 -> showConnecting()
            // For 275 the text depends on ev.value; any value other than "insert" or "remove"
            // leaves it unchanged.
            275 -> {
                when(ev.value){
                    "insert"->updateStatusText(R.string.appNotMatch)
                    "remove"->updateStatusText(R.string.no_device)
                }
            }
            276 -> updateUsbState()
        }
    }

    private fun initViewForState(state: Int) {
        Logger.debug("initCurrentViewWithState $state")
        // Maps a connection state read on resume to a view: several codes share the no-device
        // view, and unlisted ones change nothing.
        when (state) {
            1, 94, 199, 3, 5, 6, 201, 202 -> showNoDevice()
            257 -> showConnecting()
            4 -> resetToIdle()
            else -> {}
        }
    }

    /**
     * Hides buttons and clock and stops both animations, leaving the status text as it is.
     */
    private fun resetToIdle() {
        App.requireInstance().cancelPendingTasks()
        setButtonsVisible(false)
        loadingIndicator?.stopLoading()
        rotateView?.stopAnimation()
    }

    private var screenSize: Point? = null
    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener { onGlobalLayout() }

    private fun onGlobalLayout() {
        val w = rootView.width
        val h = rootView.height
        // Published before the early return, so AppState holds the current size even when no
        // resize is scheduled.
        AppState.instance.screenSize.x = rootView.width
        AppState.instance.screenSize.y = rootView.height
        // A zero size (not yet laid out) or an unchanged size stops here.
        if (h <= 0 || w <= 0 || (w == lastWidth && h == lastHeight)) return
        updateOrientation()
        val app = App.requireInstance()
        val showNav = app.getBooleanSetting("showNavigationBar", Controller.getInstance().isShowSystemBars())
        val showStat = app.getBooleanSetting("showStatusBar", Controller.getInstance().isShowSystemBars())

        // Only on a landscape screen with both bars hidden. Example: last 1920x1080, new 1920x1000
        // — the height shrank and the width stayed the same, so no resize is sent.
        if (screenSize != null && screenSize!!.x > screenSize!!.y) {
            if (!showNav && !showStat) {
                // A shrink along one side only is caused by system bars; skip the resize then
                if ((h < lastHeight && w == lastWidth) || (w < lastWidth && h == lastHeight)) return
            }
        }
        scheduleResize(w, h)
    }

    /**
     * lastWidth and lastHeight are updated before posting, so a later layout with the same size
     * returns early in onGlobalLayout.
     */
    private fun scheduleResize(width: Int, height: Int) {
        lastWidth = width
        lastHeight = height

        // Message 7 carries the new view size to the app handler
        if (AppHandler.requireInstance().hasMessages(7)) {
            AppHandler.requireInstance().removeMessages(7)
        }
        // Since any pending message 7 is removed first, only the newest size within the delay
        // arrives. Example: two layouts 30 ms apart with the 50 ms delay deliver only the second
        // size. The delay is 0 while projecting, 200 ms when system bars are shown, otherwise 50
        // ms.
        val msg = Message().apply {
            what = 7
            arg1 = width
            arg2 = height
        }
        when {
            Controller.getInstance().isProjecting() -> AppHandler.requireInstance()
                .sendMessageDelayed(msg, 0)

            Controller.getInstance()
                .isShowSystemBars() -> AppHandler.requireInstance().sendMessageDelayed(msg, 200)

            else -> AppHandler.requireInstance().sendMessageDelayed(msg, 50)
        }
    }

    private fun setButtonListeners() {
        settingButton?.setOnClickListener { onSettingClick(it) }
        exitButton?.setOnClickListener { onExitClick(it) }
    }

    private fun updateOrientation() {
        val activity: Activity = activity ?: return
        // Falls back to the display size when the real screen size is null. Portrait means height
        // greater than width, so 1080x1920 is portrait and a square screen counts as landscape.
        var screenSize: Point? = DialogUtils.getRealScreenSize()
        if (screenSize == null) screenSize = DialogUtils.getDisplaySize(activity)
        val isPortrait = screenSize.y > screenSize.x
        Controller.getInstance().setPortrait(isPortrait)
        DialogUtils.setImmersiveMode(activity.window, isPortrait)
        DialogUtils.applyStatusBarVisibility(activity.window, isPortrait)
    }

    private fun onSettingClick(view: View) {
        // Stops the rotating animation before the settings screen opens.
        rotateView?.stopAnimation()
        val intent = Intent()
        intent.setClass(requireContext(), SettingsActivity::class.java)
        startActivity(intent)
        if (activity != null) {
            requireActivity().overridePendingTransition(
                android.R.anim.fade_in,
                android.R.anim.fade_out
            )
            requireActivity().overridePendingTransition(
                android.R.anim.slide_in_left,
                android.R.anim.slide_out_right
            )
        }
        // Buttons and clock stay hidden until onResume shows them again.
        setButtonsVisible(false)
        settingButton?.clearFocus()
    }

    private fun onExitClick(view: View) {
        // Pending tasks are cancelled before the activity finishes and the app exits.
        App.requireInstance().cancelPendingTasks()
        if (activity != null) {
            activity?.finish()
        }
        App.requireInstance().exitApp("exit button 请求退出")
    }

    /**
     * Only isDarkChanged and languageChanged fall through to redraw the status text; every other
     * key returns early.
     */
    private fun handleSettingChange(key: String) {
        when (key) {
            "decoderChanged" -> {
                // Without lock_resolution the last layout size is resent to the presenter; with
                // it, the stored preview size goes to the controller.
                if (!App.requireInstance().getBooleanSetting("lock_resolution", false)) {
                    presenter?.setViewSize(lastWidth, lastHeight)
                    return
                }
                Controller.getInstance().setVideoSize(
                    AppState.instance.previewSize.x,
                    AppState.instance.previewSize.y
                )
                return
            }

            "androidModeChanged" -> {
                // Shows the takeoff notice and turns off Android mode in the controller.
                updateStatusText(R.string.needTakeoff)
                Controller.getInstance().setAndroidModeActive(false)
                return
            }

            "isDarkChanged" -> {
                applyTheme()
            }

            "languageChanged" -> {
                // Changes the activity resources' locale so getText in updateStatusText, reached
                // below, resolves in the new language.
                val configuration = requireActivity().resources.configuration
                configuration.locale = LocaleManager.getSavedLocale(requireContext())
                requireActivity().resources.updateConfiguration(
                    configuration,
                    requireActivity().resources.displayMetrics
                )
            }
            "automaticResolutionChanged" -> {
                presenter?.setViewSize(lastWidth, lastHeight, true)
                return
            }
            else -> return
        }
        // Redraws the current status string in the new theme or language.
        updateStatusText(textResId)
    }

    private fun refreshState() {
        // The indicator stops before the isHidden check, so it also stops while the fragment is
        // hidden.
        loadingIndicator?.visibility = View.INVISIBLE
        loadingIndicator?.stopLoading()
        if (isHidden) return

        // With the box connected, the idle animation restarts from a stopped state and the
        // no-device view is shown.
        if (Controller.getInstance().isBoxConnected()) {
            rotateView?.stopAnimation()
            rotateView?.startIdleAnimation()
            showNoDevice()
        } else updateStatusText(R.string.no_device)
        setButtonsVisible(true)
        if (SystemUtils.isFactoryModel) F.f(requireActivity(), rootView as ViewGroup)
    }

    private fun applyTheme() {

        val sys = SystemUtils
        // Logo-reset models keep the layout's own colors; only the indicator is switched to its
        // dark style.
        if (sys.isLogoResetModel) {
            loadingIndicator?.setDarkStyle(true)
            return
        }

        // Dark is the default when lightTheme was never set.
        val isDark = !App.requireInstance().getBooleanSetting("lightTheme", false)
        var foregroundColor = Color.argb(255, 234, 234, 234)
        // Alpha 128 gives the text colors half opacity.
        var textColor = Color.argb(128, 234, 234, 234)
        var bgColor = Color.argb(255, 64, 64, 64)
        if(sys.isAssetLogoModel){
            // A fixed 450x300 pixel box, centred in the parent.
            val p = RelativeLayout.LayoutParams(450,300)

            p.addRule(RelativeLayout.CENTER_IN_PARENT)
            deviceImage?.layoutParams =p
        }

        if(sys.isOemLogoModel || sys.isCustomLogoModel){
            deviceImage?.setImageDrawable(
                ResourcesCompat.getDrawable(
                    requireContext().resources,
                    R.mipmap.logo,
                    requireContext().theme
                )
            )
        }

        if (isDark) {
            if (sys.isAssetLogoModel)
                deviceImage?.setImageBitmap(
                    DialogUtils.loadAssetBitmap(
                        requireContext(),
                        "linkcob1.png"
                    )
                )
        } else {
            foregroundColor = Color.argb(255, 36, 36, 36)
            textColor = Color.argb(128, 0, 0, 0)
            if (sys.isAssetLogoModel)
                deviceImage?.setImageBitmap(
                    DialogUtils.loadAssetBitmap(
                        requireContext(),
                        "linkcow1.png"
                    )
                )
            bgColor = Color.argb(255, 234, 234, 234)
        }
        rotateView?.setDarkMode(isDark, true)
        rotateView?.setBackgroundColor(bgColor)
        rootView.setBackgroundColor(bgColor)
        loadingIndicator?.setDarkStyle(isDark)

        // The foreground tint is skipped for these models and deviceModel values, so their logo
        // keeps its own colors.
        if (AppState.instance.deviceModel != "cheyilian" && !sys.isOemLogoModel && !sys.isCustomLogoModel && !sys.isLogoResetModel && AppState.instance.deviceModel != "jzzy") {
            deviceImage?.setColorFilter(foregroundColor)
        }
        // ImageButtons are tinted with the foreground color; other views only get a transparent
        // background.
        val set = settingButton
        if(set is ImageButton) set.setColorFilter(foregroundColor)
        else set?.setBackgroundColor(Color.TRANSPARENT)
        val exit = exitButton
        if(exit is ImageButton) exit.setColorFilter(foregroundColor)
        else exit?.setBackgroundColor(Color.TRANSPARENT)

        setTextColorRecursive(rootView as ViewGroup, textColor)

    }

    private fun setTextColorRecursive(viewGroup: ViewGroup, color: Int) {
        // Walks the whole view tree, so nested text also gets the color.
        viewGroup.children.forEach { view ->
            when (view) {
                is ViewGroup -> setTextColorRecursive(view, color)
                is Button -> view.setTextColor(color)
                is TextView -> view.setTextColor(color)
            }
        }
    }

    private fun showNoDevice() {
        updateStatusText(R.string.no_device_ready)
        loadingIndicator?.stopLoading()
        loadingIndicator?.visibility = View.INVISIBLE
        rotateView?.startIdleAnimation()
        // Logo-reset models switch the logo to the mipmap image whenever the no-device view shows.
        if (SystemUtils
                .isLogoResetModel
        ) deviceImage?.setImageDrawable(
            ResourcesCompat.getDrawable(
                requireContext().resources, R.mipmap.logo, requireContext().theme
            )
        )
    }

    private fun showConnecting() {
        // Cancels pending tasks, hides buttons and shows the loading indicator while a connection
        // is in progress.
        App.requireInstance().cancelPendingTasks()
        updateStatusText(R.string.carplayconnecting)
        loadingIndicator?.visibility = View.VISIBLE
        loadingIndicator?.startLoading()
        setButtonsVisible(false)
        rotateView?.startConnectingAnimation()
        if (SystemUtils
                .isLogoResetModel
        ) deviceImage?.setImageDrawable(
            ResourcesCompat.getDrawable(
                requireContext().resources, R.mipmap.logo, requireContext().theme
            )
        )

    }

    private fun setButtonsVisible(visible: Boolean) {
        // GONE frees the layout space; the clock is shown and hidden together with the buttons.
        if (visible) {
            settingButton?.visibility = View.VISIBLE
            exitButton?.visibility = View.VISIBLE
            dateText?.visibility = View.VISIBLE
            exitButton?.clearFocus()
            settingButton?.clearFocus()
        } else {
            settingButton?.visibility = View.GONE
            exitButton?.visibility = View.GONE
            dateText?.visibility = View.GONE
        }
    }

    private fun updateStatusText(resId: Int) {
        // When the layout has no status view nothing happens, and textResId keeps its old value.
        if (noDeviceText != null) {
            Logger.debug("btName:" + Controller.getInstance().getBluetoothName())
            // The subtext shows only for no_device_ready when a Bluetooth name is known; any other
            // status hides it.
            if (resId == R.string.no_device_ready && Controller.getInstance().getBluetoothName() != null) {
                noDeviceSubText?.text = String.format(
                    App.requireInstance().getString(R.string.iphoneConnectNotice),
                    Controller.getInstance().getBluetoothName()
                )
                noDeviceSubText?.visibility = View.VISIBLE
                if (SystemUtils.isFactoryModel) F.f(requireActivity(), rootView as ViewGroup)
            } else {
                noDeviceSubText?.visibility = View.GONE
            }
            noDeviceText?.text = getText(resId)
            // Remembered so theme or language changes can redraw the same string.
            textResId = resId
        }
    }

    private fun updateUsbState() {
        // In mode 1 with a USB device present, the permission notice is shown; otherwise the
        // status text only gets a click listener that does nothing.
        if(AppState.instance.currentMode==1 && AppState.instance.usbDevice!=null) updateStatusText(R.string.usbNoPerssion)
        else noDeviceText?.setOnClickListener {onEmptyClick(it)  }
    }

    // Consumes clicks on the status text without any action
    private fun onEmptyClick(view:View){

    }

    private fun onLogoClick(view: View) {
        Logger.debug("click logo to request usb")
        // When the controller refuses the USB request, the no-dongle notice replaces the status.
        if (!Controller.getInstance().requestUsb("MF")) updateStatusText(R.string.notice_no_dongle)
    }

    private fun onLogoLongClick(view: View): Boolean {
        // Returns true to consume the long press, so no plain click follows it.
        if (settingButton?.visibility == View.VISIBLE) settingButton?.performClick()
        return true
    }

    private fun onDeviceReady() {
        // refreshState may have started the idle animation; the stop below leaves the ready view
        // without rotation.
        refreshState()
        setButtonsVisible(true)
        updateStatusText(R.string.no_device_ready)
        rotateView?.stopAnimation()
        // Resends the last published size even when it equals lastWidth and lastHeight, since
        // scheduleResize does no comparison.
        scheduleResize(AppState.instance.screenSize.x, AppState.instance.screenSize.y)

    }
}
