package com.calbelio.b

import android.app.Application
import android.hardware.usb.UsbDevice
import app.util.Clock
import app.util.Logger
import app.util.SharedPrefs
import app.util.SystemUtils
import com.calbelio.app.AppHandler
import com.calbelio.usb.UsbUtils
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Base of the application class: one process-wide instance, settings through SharedPrefs, and the
 * crash handler installed at start. The subclass supplies the busy flag, activities, toasts, the
 * main-thread runner and the exit path.
 */
abstract class BaseApplication : Application() {
    companion object {
        private var instance: BaseApplication? = null

        @JvmField
        val appContextHolder = AppContextHolder()

        /**
         * Set in onCreate; throws NullPointerException before the application has been created.
         */
        @JvmStatic
        fun getInstance(): BaseApplication = instance!!
    }

    /**
     * Hands the application out as context and as settings store to code that holds no context.
     */
    class AppContextHolder {
        fun getContext(): BaseApplication = getInstance()

        val prefs: BaseApplication
            get() = getInstance()
    }

    /**
     * Values kept for the life of the process; "app_enter_time" is the Clock time of onCreate.
     */
    val appData = HashMap<String, Any>()

    abstract fun getBusyFlag(): AtomicBoolean

    abstract fun exitApp(reason: String?)

    abstract fun startMainActivity(reason: String?, fromCarplayMessage: Boolean)

    abstract fun startUsbActivity(device: UsbDevice)

    abstract fun showToast(message: String?)

    abstract fun runOnMainThread(runnable: Runnable?)

    override fun onCreate() {
        super.onCreate()
        instance = this
        appData["app_enter_time"] = Clock.instance.now()
        CrashHandler().init(this)
    }

    fun getBooleanSetting(key: String, defaultValue: Boolean): Boolean =
        SharedPrefs.get(this, key, defaultValue) as Boolean

    /**
     * Integers are stored as strings by SharedPrefs.put, so the value read is parsed.
     */
    fun getIntSetting(key: String, defaultValue: Int): Int =
        SharedPrefs.get(this, key, defaultValue).toString().toInt()

    fun getSetting(key: String, defaultValue: String): String =
        SharedPrefs.get(this, key, defaultValue) as String

    fun put(key: String, value: Any) {
        SharedPrefs.put(this, key, value)
    }

    fun putInt(key: String, value: Int) {
        put(key, value)
    }

    fun putBoolean(key: String, value: Boolean) {
        put(key, value)
    }

    /**
     * A long toast, shown by AppHandler message 4. Null or empty messages are dropped.
     */
    fun showMessage(message: String?) {
        if (message.isNullOrEmpty()) return
        AppHandler.requireInstance().obtainMessage(4, message).sendToTarget()
    }

    /**
     * Releases the USB link before the process goes away.
     */
    fun cleanup() {
        UsbUtils.getInstance().release()
    }

    /**
     * Cleans up, then SystemUtils.restartApp schedules CoreService in 2 s and ends the process.
     */
    fun restartApp(reason: String?) {
        Logger.error("restart app $reason")
        cleanup()
        SystemUtils.restartApp(this)
    }
}
