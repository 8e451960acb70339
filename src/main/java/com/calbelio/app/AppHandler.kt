/*
 * A Handler whose looper belongs to the "AsyncTasks" HandlerThread and which is created once, on
 * the first requireInstance call. App and Controller post numbered messages to it, and
 * handleMessage runs them one at a time in queue order on that thread. Codes: 1 starts or binds
 * CoreService, 2 and 4 show short and long toasts, 3 tears the app down and ends the process, 6
 * starts a USB device, and 7 and 9 feed MainPresenter. Also, 8 warns of missing video on one
 * model, 11 refreshes the dongle while busy, 101 attaches a listener, and 276 handles a missing
 * USB permission.
 */
package com.calbelio.app

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.hardware.g.G
import android.hardware.usb.UsbDevice
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Process
import android.widget.Toast
import app.state.AppState
import app.util.Logger
import app.util.SystemUtils
import b.B
import com.calbelio.app.presenter.MainPresenter
import com.calbelio.app.service.CoreService
import com.calbelio.b.BaseApplication
import com.calbelio.usb.AufnDongle
import com.calbelio.usb.UsbUtils
import kotlin.system.exitProcess

class AppHandler private constructor(looper: Looper) : Handler(looper) {

    companion object Companion {
        private var instance: AppHandler? = null
        private val handlerThread = HandlerThread("AsyncTasks")

        /**
         * Synchronized so that the thread is started only once, since a second HandlerThread.start
         * would throw IllegalThreadStateException; handlerThread.looper blocks until the thread
         * has prepared its looper.
         */
        @Synchronized
        private fun getOrCreateInstance(): AppHandler? {
            if (instance == null) {
                handlerThread.start()
                val looper = handlerThread.looper
                instance = AppHandler(looper)
            }
            return instance
        }

        fun requireInstance(): AppHandler = getOrCreateInstance()!!
    }

    /**
     * The callbacks only log; the binding keeps CoreService running while it lasts, and
     * BIND_AUTO_CREATE creates the service if needed.
     */
    class CoreServiceConnection : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            Logger.debug("bind core service success")
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            Logger.debug("core service disconnected")
        }
    }

    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)
        when (msg.what) {
            // start the core service
            1 -> {
                val intent = Intent(BaseApplication.getInstance(), CoreService::class.java)
                val obj = msg.obj
                if (obj != null) intent.putExtra("extra", obj.toString())
                // From Android O a background start needs startForegroundService, and on the three
                // models checked below the service is also bound first; older versions use
                // startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (SystemUtils.isG02105011Model || SystemUtils.isLinkcoModel || SystemUtils.isGeelyModel) {
                        BaseApplication.getInstance().bindService(intent, CoreServiceConnection(), Context.BIND_AUTO_CREATE)
                    }
                    BaseApplication.getInstance().startForegroundService(intent)
                } else {
                    BaseApplication.getInstance().startService(intent)
                }
            }

            // no video data received
            8 -> {
                if (SystemUtils.isUtestModel) {
                    Toast.makeText(BaseApplication.getInstance(), "未收到视频数据", Toast.LENGTH_SHORT).show()
                }
            }

            // short toast
            2 -> {
                // Any failure of the toast is swallowed, so it cannot end this handler thread.
                try {
                    SystemUtils.showShortToast(BaseApplication.getInstance(), msg.obj.toString())
                } catch (e: Throwable) {
                    // ignore
                }
            }

            // long toast
            4 -> {
                Toast.makeText(BaseApplication.getInstance(), msg.obj.toString(), Toast.LENGTH_LONG).show()
            }

            6 -> {
                Logger.debug("MSG_START_USB")
                // A null device is ignored.
                val device = msg.obj as UsbDevice?
                if (device != null) {
                    UsbUtils.getInstance().startUsb(device)
                }
            }

            // exit the app
            3 -> {
                // Teardown order: BaseApplication cleanup; when busy, stop CoreService and finish
                // the current activity, which must then be set or the !! throws; the listener
                // unregister for one model; then the process ends.
                BaseApplication.getInstance().cleanup()
                if (BaseApplication.getInstance().getBusyFlag().get()) {
                    val activity = App.requireInstance().activityRef?.get()!!
                    val serviceIntent = Intent(activity, CoreService::class.java)
                    activity.stopService(serviceIntent)
                    activity.finish()
                    App.requireInstance().activityRef?.clear()
                }
                if ("byd".equals(AppState.instance.getDeviceModel(), ignoreCase = true)) {
                    // The unregister needs API 25 (N_MR1); older versions only log.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                        B.getInstance().unRegisterPanoramaStateListener()
                    } else {
                        Logger.error("sdk version not 25,not support listener")
                    }
                }
                try {
                    Process.killProcess(Process.myPid())
                } catch (ignored: Exception) {
                }
                // exitProcess(0) follows in case killProcess returns or throws.
                exitProcess(0)
            }

            7 -> {
                // arg1 and arg2 go to setViewSize in that order.
                MainPresenter.getInstance().setViewSize(msg.arg1, msg.arg2)
            }

            9 -> {
                // The data is set before update, so the refresh sees it.
                MainPresenter.getInstance().setData(msg.obj)
                MainPresenter.getInstance().update()
            }

            // USB permission missing
            276 -> {
                // Acts only in current mode 1; startMainActivity still applies its busy check and
                // debounce.
                if (AppState.instance.getCurrentMode() == 1) {
                    MainPresenter.getInstance().sendEvent(276, "")
                    App.requireInstance().startMainActivity("usb-noPermission", false)
                }
            }

            11 -> {
                if (App.requireInstance().getBusyFlag().get()) {
                    AufnDongle.getInstance().refresh()
                }
            }

            101 -> {
                if (SystemUtils.isGeelyModel) {
                    G.initListener(BaseApplication.getInstance())
                }
            }

            else -> {
                Logger.warn("unknown message:${msg.what} $msg")
            }
        }
    }
}
