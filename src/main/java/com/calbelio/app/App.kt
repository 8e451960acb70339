/*
 * An Application subclass that keeps the process-wide instance, launches the main and USB
 * activities, and turns most requests into numbered messages for AppHandler, whose background
 * thread does the work: 1 starts CoreService, 2 shows a toast, 3 exits, and 6 starts a USB device.
 * requireInstance throws until onCreate has stored the instance. The busy flag is shared with
 * AppHandler, which reads it for messages 3 and 11, and with startMainActivity, which launches
 * nothing while the flag is set. Setup beyond the instance and the AppState values runs only in
 * the process named after the package.
 */
package com.calbelio.app

import android.annotation.TargetApi
import android.app.Activity
import android.app.ActivityManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.hardware.usb.UsbDevice
import android.os.Build
import android.os.Process
import app.state.AppState
import app.util.Clock
import app.util.Logger
import app.util.SharedPrefs
import com.calbelio.app.activity.MainFragmentActivity
import com.calbelio.app.activity.UsbActivity
import com.calbelio.app.presenter.MainPresenter
import com.calbelio.app.service.LogObserverService
import com.calbelio.app.utils.DialogUtils
import com.calbelio.app.utils.LocaleManager
import com.calbelio.b.BaseApplication
import com.calbelio.ecarx.ECarxManager
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

class App : BaseApplication() {
    companion object {
        private var instance: App? = null
        private var notificationTag: String? = null

        fun getInstanceOrNull(): App? = instance

        fun requireInstance(): App = getInstanceOrNull()!!
    }

    private var notificationManager: NotificationManager? = null
    private var lastStartTime: Long = 0
    private val busyFlag = AtomicBoolean(false)

    var activityRef: WeakReference<Activity>? = null

    /**
     * Finds the running-process entry whose pid equals this process's pid; when none matches, the
     * result is empty and isMainProcess returns false.
     */
    private fun getCurrentProcessName(): String {
        val pid = Process.myPid()
        val am = applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return am.runningAppProcesses
            .firstOrNull { it.pid == pid }
            ?.processName
            .orEmpty()
    }

    private fun isMainProcess(): Boolean =
        applicationContext.packageName == getCurrentProcessName()

    override fun getBusyFlag(): AtomicBoolean = busyFlag

    override fun attachBaseContext(base: Context) {
        LocaleManager.updateSystemLocale(base)
        super.attachBaseContext(LocaleManager.wrapContext(base))
    }

    /**
     * Only logs and posts message 3; the cleanup, the service stop and the process kill happen
     * later on AppHandler's thread.
     */
    override fun exitApp(reason: String?) {
        Logger.error("Exit $reason")
        AppHandler.requireInstance().sendEmptyMessage(3)
    }

    override fun startMainActivity(reason: String?, fromCarplayMessage: Boolean) {
        if (Clock.instance.isWithin(lastStartTime, 1000)) return

        // A set busy flag suppresses the launch, and lastStartTime moves only when an activity is
        // actually started, so the debounce above counts from the last real launch.
        if (!getBusyFlag().get()) {
            lastStartTime = Clock.instance.now()
            Logger.debug("SA STA $reason")
            val intent = Intent().apply {
                setClass(requireInstance(), MainFragmentActivity::class.java)
                // NEW_TASK is required to start an activity from the Application context;
                // SINGLE_TOP hands the intent to an existing top instance instead of stacking a
                // new one.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                if (fromCarplayMessage) putExtra("connecting", true)
                putExtra("tag", reason)
            }
            startActivity(intent)
        }
    }

    override fun startUsbActivity(device: UsbDevice) {
        val intent = Intent()
        intent.setClass(requireInstance(), UsbActivity::class.java)
        intent.putExtra("device", device)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    override fun showToast(message: String?) {
        if (message.isNullOrEmpty()) return
        val msg = AppHandler.requireInstance().obtainMessage()
        msg.what = 2
        msg.obj = message
        AppHandler.requireInstance().sendMessage(msg)
    }

    @TargetApi(Build.VERSION_CODES.P)
    fun cancelNotification() {
        // notificationManager is assigned only on Android P and newer, so on older versions this
        // does nothing; the tag and the id 9291 must equal those the notification was posted with.
        notificationManager?.cancel(notificationTag, 9291)
    }

    override fun runOnMainThread(runnable: Runnable?) {
        // The runnable goes to AppHandler's looper, which is the "AsyncTasks" thread; a null
        // runnable throws here.
        AppHandler.requireInstance().post(runnable!!)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        LocaleManager.initLocale(applicationContext)
    }

    override fun onCreate() {
        super.onCreate()
        // Stored before anything else, so that requireInstance works for the rest of this method
        // and for the messages it queues.
        instance = this
        AppState.instance.setDeviceModel("g02105011")
        AppState.instance.setDeviceBrand("20241221")
        AppState.instance.setDeviceId("2621")
        AppState.instance.setUsbConnected(FeatureFlags.ECarX && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            notificationTag = getString(R.string.app_name) + " Running"
            notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
        }

        // Main-process order: locale, clock reset, Controller creation (its init sets up
        // UsbUtils), presenter, optional ECarx init, then message 101 and the CoreService start
        // with no delay.
        if (isMainProcess()) {
            LocaleManager.applyLocaleIfChanged(this)
            Clock.instance.reset()
            Controller.getInstance()
            MainPresenter.getInstance().initialize()
            if (FeatureFlags.ECarX) ECarxManager.getInstance().init(this)
            // Message 101 attaches the Geely head-unit listener on Geely models.
            AppHandler.requireInstance().sendEmptyMessage(101)

            sendStartMessage("App start", 0)

            if (SharedPrefs.contains(this, "swcFromLog") && getBooleanSetting("swcFromLog", false)) {
                LogObserverService.getInstance().start()
            }
        }
    }

    fun sendUsbMessage(device: UsbDevice?, delaySec: Int) {
        Logger.debug("APP S U H $delaySec ${DialogUtils.getState()}")
        // Removing pending 6 messages leaves at most one USB start queued, so only the latest
        // device and delay count; delaySec is in seconds, so 3 becomes 3000 ms.
        AppHandler.requireInstance().removeMessages(6)
        val msg = AppHandler.requireInstance().obtainMessage()
        msg.what = 6
        msg.obj = device
        AppHandler.requireInstance().sendMessageDelayed(msg, (delaySec * 1000).toLong())
    }

    fun sendStartMessage(extra: String?, delayMs: Long) {
        Logger.error("APP S C S $delayMs ${DialogUtils.getState()}")
        // Unlike sendUsbMessage, this keeps earlier pending 1 messages, and delayMs is already in
        // milliseconds.
        val msg = AppHandler.requireInstance().obtainMessage()
        msg.what = 1
        msg.obj = extra
        AppHandler.requireInstance().sendMessageDelayed(msg, delayMs)
    }

    /**
     * Drops the CoreService and USB starts that sendStartMessage and sendUsbMessage left queued.
     */
    fun cancelPendingTasks() {
        AppHandler.requireInstance().removeMessages(1)
        AppHandler.requireInstance().removeMessages(6)
    }

    fun setBusy(busy: Boolean) {
        getBusyFlag().set(busy)
    }

    fun setCurrentActivity(activity: Activity?) {
        // Held weakly so that the Application does not keep a finished activity alive; message 3
        // reads the reference and clears it.
        activityRef = WeakReference(activity)
    }

    fun setDebugEnabled(enabled: Boolean) {
    }
}
