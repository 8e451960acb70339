/*
 * Helpers for display sizing, system-bar control, persisted video-size settings and dialogs,
 * mostly held in a companion object. Sizes flow from a view or screen size through calculateSizes
 * or getFixedSize, which scale against a minimum of 800x480 (landscape) or 480x800 and round the
 * result up to an even number or a multiple of 16. Saved sizes are written by saveSurfaceViewSize
 * and read back by getVideoWidth and getVideoHeight from the same setting keys. Every companion
 * dialog goes through buildDialog, which shows it with focus blocked, reapplies immersive mode,
 * then restores focus and records it in activeDialog. The instance method showProgress keeps its
 * own dialog and text view across calls.
 */
package com.calbelio.app.utils

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.os.Build
import android.os.SystemClock
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.Display
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import app.event.Size
import app.util.Logger
import app.util.SystemUtils
import com.calbelio.app.App
import com.calbelio.app.Controller
import com.calbelio.app.R
import com.calbelio.b.BaseApplication
import java.io.IOException
import java.util.regex.Pattern
import kotlin.math.max

class DialogUtils : SystemUtils() {
    companion object Helper {

        /**
         * Returns candidate sizes from largest to smallest: three upscales (1.3, 1.2, 1.1), the
         * view size itself, downscales that stay at or above the minimum, and finally a size
         * scaled so the tighter dimension equals its minimum. Each derived value is rounded up to
         * even. Example with 1000x600: 1200x720 is one upscale, 900x540 and 800x480 pass the 0.9
         * and 0.8 checks, 700x420 fails, and the last entry is also 800x480, so duplicates can
         * occur.
         */
        fun calculateSizes(portrait: Boolean, viewSize: Size): List<Size> {
            val list = mutableListOf<Size>()
            val w = when (portrait) {
                true -> viewSize.x
                else -> viewSize.x
            }
            val h = when (portrait) {
                true -> viewSize.y
                else -> viewSize.y
            }
            val scaleRatio = floatArrayOf(1.3f, 1.2f, 1.1f)
            scaleRatio.forEach {
                var scaleW = (w * it).toInt()
                var scaleH = (h * it).toInt()
                if (scaleW % 2 == 1) {
                    scaleW += 1
                }
                if (scaleH % 2 == 1) {
                    scaleH += 1
                }
                list.add(Size(scaleW, scaleH))
            }
            list.add(viewSize)
            //low resolution
            val minW = if (w > h) {
                800
            } else {
                480
            }
            val minH = if (w > h) {
                480
            } else {
                800
            }
            val ratios = floatArrayOf(0.9f, 0.8f, 0.7f, 0.6f, 0.5f)
            for (ratio in ratios) {
                val ww = w * ratio
                val hh = h * ratio
                if (ww >= minW && hh >= minH) {
                    var rw = ww.toInt()
                    var rh = hh.toInt()
                    if (rw % 2 == 1) {
                        rw += 1
                    }
                    if (rh % 2 == 1) {
                        rh += 1
                    }
                    list.add(Size(rw, rh))
                }
            }
            // Scales by the smaller quotient so one side lands exactly on its minimum; below the
            // minimum this enlarges, e.g. 640x360 gives ratio 0.75 and 853x480, bumped to 854x480.
            var ratio = kotlin.math.min(w.toFloat() / minW.toFloat(), h.toFloat() / minH.toFloat())
            var rw = (w.toFloat() / ratio).toInt()
            var rh = (h.toFloat() / ratio).toInt()
            if (rw % 2 == 1) {
                rw += 1
            }
            if (rh % 2 == 1) {
                rh += 1
            }
            list.add(Size(rw, rh))
            return list
        }

        fun allowWindowFocus(window: Window) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        }

        /**
         * Makes the window unable to take input focus until allowWindowFocus clears the flag;
         * buildDialog sets it before show and clears it after.
         */
        fun blockWindowFocus(window: Window) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            )
        }

        fun isEmpty(str: String?): Boolean {
            return str == null || str.length == 0
        }

        /**
         * Both arguments must be non-null or the !! throws. An IOException from opening the asset
         * is printed and yields null; the stream is not closed if decoding throws.
         */
        fun loadAssetBitmap(context: Context?, fileName: String?): Bitmap? {
            val assets = context!!.resources.assets
            var bitmap: Bitmap? = null
            try {
                val inputStream = assets.open(fileName!!)
                bitmap = BitmapFactory.decodeStream(inputStream)
                inputStream.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return bitmap
        }

        /**
         * Tries the ratios from smallest to largest, so it returns the smallest scaled size that
         * still meets the minimum. Example 1920x1080: 0.5 gives 960x540, which passes; with
         * fix_resolution on this becomes 960x544, otherwise it stays 960x540.
         */
        fun getFixedSize(
            w: Int,
            h: Int
        ): Size {
            val minW = if (w > h) {
                800
            } else {
                480
            }
            val minH = if (w > h) {
                480
            } else {
                800
            }
            val ratios = floatArrayOf(0.5f, 0.6f, 0.7f, 0.8f, 0.9f)
            for (ratio in ratios) {
                val ww = w * ratio
                val hh = h * ratio
                if (ww >= minW && hh >= minH) {
                    return Size(
                        alignResolution(ww.toInt()),
                        alignResolution(hh.toInt())
                    )
                }
            }
            // Reached only when even 0.9 falls below the minimum; scales so the tighter side
            // matches its minimum, as in calculateSizes.
            val ratio = kotlin.math.min(w.toFloat() / minW.toFloat(), h.toFloat() / minH.toFloat())
            Logger.debug("fixed size div $ratio")
            val rw = (w.toFloat() / ratio).toInt()
            val rh = (h.toFloat() / ratio).toInt()
            return Size(alignResolution(rw), alignResolution(rh))
        }

        /**
         * Uses Display.getRealSize, which includes areas taken by system bars; returns null only
         * when the window service is unavailable.
         */
        fun getRealScreenSize(): Point? {
            val windowService =
                BaseApplication.getInstance().getSystemService(Context.WINDOW_SERVICE) as WindowManager?
                    ?: return null
            val point = Point()
            windowService.defaultDisplay.getRealSize(point)
            return point
        }

        /**
         * On API 18 and later reads the real metrics including system decoration; on older
         * versions the metrics exclude it.
         */
        fun getDisplaySize(context: Activity): Point {
            val dm = DisplayMetrics()
            val display: Display = context.windowManager.defaultDisplay
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1)
                display.getRealMetrics(dm)
            else
                display.getMetrics(dm)
            return Point(dm.widthPixels, dm.heightPixels)
        }

        /**
         * Prefers the real screen size and falls back to the resource display metrics.
         */
        fun getScreenSize(context: Context): Point? {
            var point = getRealScreenSize()
            if (point != null) {
                return point
            }
            val displayMetrics = context.resources.displayMetrics
            if (displayMetrics != null) {
                point = Point(displayMetrics.widthPixels, displayMetrics.heightPixels)
                return point
            }
            return null
        }

        /**
         * Both bar settings default to hideBar when unset. On the insets-controller path all
         * system bars are hidden and only the navigation bar may be shown again; the status bar
         * stays hidden here even when its setting is on, which applyStatusBarVisibility handles
         * afterwards.
         */
        fun setImmersiveMode(window: Window, hideBar: Boolean) {
            var showNavigationBar =
                App.requireInstance().getBooleanSetting("showNavigationBar", hideBar)
            var showStatusBar =
                App.requireInstance().getBooleanSetting("showStatusBar", hideBar)
            val insetsController = ViewCompat.getWindowInsetsController(window.decorView)
            if (insetsController != null) {
                insetsController.hide(WindowInsetsCompat.Type.systemBars())
                if (showNavigationBar) {
                    insetsController.show(WindowInsetsCompat.Type.navigationBars())
                }
                insetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE)
            }

            // When hideBar is true only the insets-controller step applies and the legacy flags
            // below are not touched.
            if (hideBar) {
                return
            }


            // Builds legacy visibility flags: FULLSCREEN hides the status bar, HIDE_NAVIGATION the
            // navigation bar, and IMMERSIVE_STICKY keeps them hidden after a swipe.
            var systemUiVisibility = if (showStatusBar) {
                0
            } else {
                View.SYSTEM_UI_FLAG_FULLSCREEN
            }

            systemUiVisibility = if (!showNavigationBar) {
                systemUiVisibility or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            } else {
                systemUiVisibility
            }

            // Before KitKat only the window FLAG_FULLSCREEN is set, and the decor view's
            // visibility flags are left unchanged.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {

                if (!showStatusBar) {
                    window.setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN
                    )
                }
                return
            }

            systemUiVisibility = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                systemUiVisibility or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            } else {
                systemUiVisibility
            }

            window.decorView.systemUiVisibility = systemUiVisibility

        }

        /**
         * Runs setImmersiveMode first because its insets path hides every system bar, then shows
         * or hides the status bar according to the same setting, falling back to FLAG_FULLSCREEN
         * when no insets controller is available.
         */
        fun applyStatusBarVisibility(
            window: Window,
            hideBar: Boolean
        ) {
            setImmersiveMode(window, hideBar)
            if (App.requireInstance().getBooleanSetting("showStatusBar", hideBar)) {
                val insetsController = ViewCompat.getWindowInsetsController(window.decorView)
                if (insetsController != null) {
                    insetsController.show(WindowInsetsCompat.Type.statusBars())
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                }
            } else {
                val insetsController = ViewCompat.getWindowInsetsController(window.decorView)
                if (insetsController != null) {
                    insetsController.hide(WindowInsetsCompat.Type.statusBars())
                } else {
                    window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                }
            }
        }

        /**
         * Returns false for a null context or empty class name. Only the first 100 entries from
         * getRunningServices are checked, and on newer Android versions that list is limited to
         * the caller's own services.
         */
        fun isServiceRunning(
            context: Context?,
            serviceClassName: String
        ): Boolean {
            if (!TextUtils.isEmpty(serviceClassName) && context != null) {
                val am =
                    context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                val services =
                    am.getRunningServices(100)
                for (info in services) {
                    if (serviceClassName == info.service.className) {
                        return true
                    }
                }
            }

            return false
        }

        fun isSurfaceOnTop(): Boolean {
            return BaseApplication.getInstance().getBooleanSetting("surface_on_top", true)
        }

        /**
         * When either bar setting is on, reads the navigation-bar variant first and falls back to
         * the plain key if it holds -1. Each read value is written back, so a missing key gets
         * stored as -1; returns -1 when neither key has a size.
         */
        fun getVideoWidth(ignoreOrientation: Boolean = false): Int {
            var width = -1
            if (App.requireInstance().getBooleanSetting("showNavigationBar", ignoreOrientation) || App.requireInstance()
                    .getBooleanSetting("showStatusBar", ignoreOrientation)
            ) {
                width = BaseApplication.getInstance().getIntSetting("nav_videoWidth", -1)
                BaseApplication.getInstance().putInt("nav_videoWidth", width)
            }
            if (width == -1) {
                width = BaseApplication.getInstance().getIntSetting("videoWidth", -1)
                BaseApplication.getInstance().putInt("videoWidth", width)
            }
            return width
        }

        /**
         * Same lookup and write-back as getVideoWidth, using the height keys.
         */
        fun getVideoHeight(ignoreOrientation: Boolean = false): Int {
            var height = -1
            if (App.requireInstance().getBooleanSetting("showNavigationBar", ignoreOrientation) || App.requireInstance()
                    .getBooleanSetting("showStatusBar", ignoreOrientation)
            ) {
                height = BaseApplication.getInstance().getIntSetting("nav_videoHeight", -1)
                BaseApplication.getInstance().putInt("nav_videoHeight", height)
            }
            if (height == -1) {
                height = BaseApplication.getInstance().getIntSetting("videoHeight", -1)
                BaseApplication.getInstance().putInt("videoHeight", height)
            }
            return height
        }

        /**
         * A navigation-bar size is stored as given. Otherwise, when fullscreen matches portrait
         * and the orientation has not changed, each dimension keeps the larger of the new and
         * saved values, so the stored size only grows: saved 1280x720 and new 1200x800 store
         * 1280x800.
         */
        fun saveSurfaceViewSize(
            fullscreen: Boolean,
            portrait: Boolean,
            isAndroidNavVideo: Boolean,
            width: Int,
            height: Int,
            isOrientationChanged: Boolean
        ) {
            Logger.debug("saveSurfaceViewSize $fullscreen $portrait $isAndroidNavVideo $width $height")
            if (isAndroidNavVideo) {
                App.requireInstance().put("nav_videoWidth", width)
                App.requireInstance().put("nav_videoHeight", height)
            } else {
                var newWidth = width
                var newHeight = height
                if (fullscreen == portrait && !isOrientationChanged) {
                    // A saved value of -1 never wins the max, so the new size is used when nothing
                    // was stored.
                    val savedWidth = getVideoWidth(fullscreen)
                    val savedHeight = getVideoHeight(fullscreen)
                    newWidth = max(width, savedWidth)
                    newHeight = max(height, savedHeight)
                }
                App.requireInstance().put("videoWidth", newWidth)
                App.requireInstance().put("videoHeight", newHeight)
            }
            // The fullscreen flag is stored under last_is_vertical in both branches.
            BaseApplication.getInstance().put("last_is_vertical", fullscreen)
        }

        /**
         * With fix_resolution on, rounds up to a multiple of 16 (540 becomes 544, 960 stays);
         * otherwise rounds an odd value up to even (853 becomes 854).
         */
        fun alignResolution(input: Int): Int {
            var n = input
            if (BaseApplication.getInstance().getBooleanSetting("fix_resolution", false)) {
                val rem = n % 16
                if (rem != 0) {
                    n += 16
                    n -= rem
                }
            } else {
                if (input % 2 == 1) {
                    n += 1
                }
            }
            return n
        }

        /**
         * Shows OK and Cancel buttons with the given listeners; a null listener still lets the
         * button dismiss the dialog.
         */
        fun showAlertDialog(
            context: Context?,
            title: String,
            str: String?,
            onSure: DialogInterface.OnClickListener? = null,
            onCancel: DialogInterface.OnClickListener? = null
        ): AlertDialog {
            return buildDialog(
                context,
                title,
                str,
                null,
                -1,
                true,
                onSure,
                onCancel
            )
        }

        /**
         * Shows no buttons, so the dialog closes only by touching outside or by cancelling it.
         */
        fun showMessageDialog(context: Context?, title: String?, str: String?): AlertDialog {
            return buildDialog(
                context,
                title,
                str,
                null,
                -1,
                false,
                null,
                null
            )
        }

        /**
         * Passes no message; the bitmap goes into the image view of the image layout.
         */
        fun showImageDialog(context: Context?, title: String?, bitmap: Bitmap?): AlertDialog {
            return buildDialog(
                context,
                title,
                null,
                bitmap,
                R.layout.layout_dialog_img,
                showAction = false,
                onSure = null,
                onCancel = null
            )
        }

        /**
         * The last dialog built by buildDialog; isActive and getState report on it.
         */
        private var activeDialog: AlertDialog? = null

        /**
         * True only when a dialog has been built and is still showing.
         */
        fun isActive(): Boolean {
            return activeDialog?.isShowing == true
        }

        /**
         * Returns none before any dialog is built, then showing or closed for the last one.
         */
        fun getState(): String {
            val dialog = activeDialog ?: return "none"
            return if (dialog.isShowing) "showing" else "closed"
        }

        /**
         * Milliseconds since boot, including deep sleep, unaffected by wall-clock changes.
         */
        fun getElapsedRealtime() : Long {
            return SystemClock.elapsedRealtime()
        }


        /**
         * Removes every character in the range U+4E00 to U+9FA5; other characters, including CJK
         * punctuation, remain. The pattern is recompiled on each call.
         */
        fun removeChinese(str: String): String {
            val patStr = "[\u4E00-\u9FA5]"
            val pattern = Pattern.compile(patStr)
            val matcher = pattern.matcher(str)
            return matcher.replaceAll("")
        }

        /**
         * The context must be non-null; the builder's !! throws otherwise. A layout of -1 or 0
         * adds no custom view.
         */
        private fun buildDialog(
            context: Context?,
            title: String?,
            str: String?,
            bitmap: Bitmap?,
            layout: Int,
            showAction: Boolean,
            onSure: DialogInterface.OnClickListener?,
            onCancel: DialogInterface.OnClickListener?
        ): AlertDialog {
            val titleView = View.inflate(context, R.layout.layout_dialog_title, null)
            val dialogBuilder = AlertDialog.Builder(context!!, R.style.setting_dialog_style)
                .setMessage(str)
                .setCustomTitle(titleView)
            if (showAction) {
                dialogBuilder.setPositiveButton(R.string.ok, onSure)
                dialogBuilder.setNegativeButton(R.string.cancel, onCancel)
            }
            val dialog = dialogBuilder.create()
            if (layout > 0) {
                val view: View = View.inflate(context, layout, null)
                dialog.setView(view)
                // Only the image layout gets extra binding; any other positive layout is shown as
                // inflated.
                when (layout) {
                    R.layout.layout_dialog_img -> {
                        val imageView: ImageView =
                            view.findViewById(R.id.feedbackImg)
                        imageView.setImageBitmap(bitmap)
                    }
                }
            }
            val titleText: TextView = titleView.findViewById(R.id.dialog_title)
            // A null title hides the title text view; the custom title view itself is still set.
            if (title != null) {
                titleText.text = title
            } else {
                titleText.visibility = View.GONE
            }
            if (dialog.window != null) {
                // Gives the window a black background and turns off dimming of the content behind
                // it.
                dialog.window!!.setBackgroundDrawableResource(com.calbelio.b.R.color.black)
                dialog.window!!.setDimAmount(0f)
            }
            dialog.setCanceledOnTouchOutside(true)
            // Keeping the window non-focusable while it is shown, then applying the system-bar
            // flags before making it focusable, keeps the dialog from bringing back bars the app
            // has hidden.
            dialog.window?.let {
                blockWindowFocus(it)
            }
            dialog.show()
            activeDialog = dialog
            dialog.window?.let {
                setImmersiveMode(it, Controller.getInstance().isShowSystemBars())
                allowWindowFocus(it)
            }
            return dialog
        }
    }
    /**
     * The context is needed only when no dialog exists yet; reuse requires both dialog and
     * progressText. The dialog cannot be cancelled by the user, so only a call with show false
     * closes it.
     */
    fun showProgress(context: Context?, msg: String, show: Boolean) {
        if (show) {
            if (dialog == null || progressText == null) {
                val builder = AlertDialog.Builder(
                    context!!,
                    com.aufn.carplay.R.style.Theme_AppCompat_Dialog_Alert
                )
                val view =
                    LayoutInflater.from(context).inflate(R.layout.layout_dialog_progress, null)
                progressText = view.findViewById(R.id.tv)
                progressText?.text = msg
                builder.setView(view)
                dialog = builder.create()
                dialog?.setCanceledOnTouchOutside(false)
                dialog?.setCancelable(false)
                dialog?.show()
            } else {
                progressText?.text = msg
                if (!dialog!!.isShowing) {
                    dialog?.show()
                }
            }
        } else {
            if (dialog != null && dialog!!.isShowing) {
                dialog?.hide()

                // Dismiss follows hide so the window is removed, and dialog is cleared even when
                // it was not showing, so the next show builds a new one.
                dialog?.dismiss()
            }
            dialog = null
        }
    }

    /**
     * Progress dialog owned by this instance; null after it is closed.
     */
    private var dialog: AlertDialog? = null
    /**
     * Message view inside the progress dialog; kept after close and replaced when the dialog is
     * rebuilt.
     */
    private var progressText: TextView? = null
}
