/*
 * Installs itself as the process-wide uncaught exception handler. On a crash it shows toasts,
 * writes a text report to a crash folder in the external cache directory and asks BaseApplication
 * to restart the app. init must run first: it stores the context and the earlier default handler,
 * then prunes old report files. uncaughtException calls handleException, which fills deviceInfo
 * through collectDeviceInfo and then calls buildCrashReport, which saves the report through
 * saveCrashFile.
 */
package com.calbelio.b

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.widget.Toast
import app.util.Logger
import java.io.File
import java.io.FileOutputStream
import java.io.PrintWriter
import java.io.StringWriter
import java.io.Writer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap

@SuppressLint("SimpleDateFormat")
class CrashHandler : Thread.UncaughtExceptionHandler {
    /**
     * Set by init and read by the toasts, the package lookup and the crash directory lookup;
     * getCrashDir throws when it is null.
     */
    private var context: Context? = null
    /**
     * The handler that was installed before init; it only receives the exception when
     * handleException returns false and it is not null.
     */
    private var defaultHandler: Thread.UncaughtExceptionHandler? = null

    /**
     * Filled by collectDeviceInfo and copied into each report as key=value lines; it is never
     * cleared, so later calls overwrite keys of the same name.
     */
    private val deviceInfo = HashMap<String, String>()
    /**
     * Minute-level stamp for file names, so reports saved within the same minute share one name
     * and are appended to the same file.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd_HH-mm")

    companion object {
        private var tag = "MyCrash"

        // Falls back to the external cache dir when the "crash" subfolder can't be created
        private fun getCrashDir(context: Context?): File? {
            // context must be non-null here, or the !! throws.
            val crashFile = File(context!!.externalCacheDir, "crash")
            // When mkdirs fails, the result is externalCacheDir itself, which may be null when
            // external storage is unavailable.
            return if (!crashFile.exists() && !crashFile.mkdirs()) context.externalCacheDir else crashFile
        }
    }

    /**
     * Must be called before any crash, because it remembers the current default handler before
     * taking its place.
     */
    fun init(context: Context?) {
        this.context = context
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(this)

        // Pruning looks up the folder through BaseApplication's instance rather than the passed
        // context; 5 means five days.
        deleteExpiredFiles(5)
    }

    /**
     * On the restart path the thread waits 3 s more on top of the 3 s pauses in handleException
     * and buildCrashReport, so about 9 s pass before restartApp is asked to restart with "CRASH".
     */
    override fun uncaughtException(thread: Thread, ex: Throwable) {
        if (handleException(ex) || this.defaultHandler == null) {
            SystemClock.sleep(3000L)
            BaseApplication.getInstance().restartApp("CRASH")
        } else this.defaultHandler!!.uncaughtException(thread, ex)
    }

    /**
     * 自定义错误处理,收集错误信息并保存.
     *
     * @return true:如果处理了该异常信息;否则返回false.
     */
    private fun handleException(throwable: Throwable?): Boolean {
        // Any later failure is caught and printed, so every non-null throwable still yields true.
        if (throwable == null) return false

        try {
            // 弹出Toast信息,设置TOAST所带的字符串信息
            object : Thread() {
                override fun run() {
                    // Toast needs a Looper on the thread that shows it, so this thread prepares
                    // one and then loops to keep the toast alive.
                    Looper.prepare()
                    // trimIndent strips the leading spaces and the blank first and last lines from
                    // the notice and the exception message.
                    Toast.makeText(
                        context,
                        ("\n     很抱歉,程序出现异常,即将重启." + "\n     " + throwable.message + "\n     ").trimIndent(),
                        Toast.LENGTH_SHORT
                    ).show()
                    Looper.loop()
                }
            }.start()

            Log.d(tag, "found exception!")
            // Device info is collected first so that it appears in the report built next.
            collectDeviceInfo(context)
            buildCrashReport(throwable)

            // Pauses 3 s so the toast can show before the caller continues.
            SystemClock.sleep(3000L)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return true
    }

    private fun buildCrashReport(throwable: Throwable): String? {
        val info = StringBuilder()
        try {
            // The report timestamp is to the second, finer than the minute-level file name.
            val dateStr = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(Date())

            // Each report starts with a line break, so reports appended to one file stay apart.
            info.append("\r\n")
            info.append(dateStr)
            info.append("\n")

            for ((key, value) in deviceInfo) {
                info.append(key)
                info.append("=")
                info.append(value)
                info.append("\n")
            }

            val writer: Writer = StringWriter()
            val printWriter = PrintWriter(writer)
            throwable.printStackTrace(printWriter)
            // Walks the cause chain and prints each cause's own trace after the top-level trace.
            var cause = throwable.cause
            while (cause != null) {
                cause.printStackTrace(printWriter)
                cause = cause.cause
            }
            printWriter.flush()
            printWriter.close()
            val stackTrace = writer.toString()
            info.append(stackTrace)

            try {
                object : Thread() {
                    override fun run() {
                        // Shows the full stack trace as a long toast on its own Looper thread, as
                        // in handleException.
                        Looper.prepare()
                        Toast.makeText(context, stackTrace, Toast.LENGTH_LONG).show()
                        Looper.loop()
                    }
                }.start()
                SystemClock.sleep(3000L)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

            // 保存文件
            try {
                // Returns the saved file name; a failed save is printed and the method yields
                // null.
                return saveCrashFile(info.toString())
            } catch (e1: Exception) {
                e1.printStackTrace()
            }
            return null
        } catch (e: Exception) {
            // If building fails midway, whatever was collected is saved with an error note
            // appended.
            Log.e(tag, "an error occured while writing file...", e)
            info.append("an error occured while writing file...\r\n")
            saveCrashFile(info.toString())
        }
        return null
    }

    /**
     * Logs the report, appends it to crash-carplay-<minute>.log in the crash folder and returns
     * only the file name, not the full path.
     */
    private fun saveCrashFile(info: String): String {
        val fileName = ("crash-carplay-"
                + dateFormat.format(Date()) + ".log")
        Log.e(tag, info)

        // The !! throws if getCrashDir returns null.
        var targetDir = getCrashDir(context)!!
        if (!targetDir.exists()) {
            if (!targetDir.mkdirs()) {
                Log.d(tag, "no dir to save exception")
            }
        }

        val path = File(targetDir, fileName)
        // Opened in append mode; use closes the stream even if the write throws.
        FileOutputStream(path, true).use { fos ->
            fos.write(info.toByteArray())
            fos.flush()
        }

        return fileName
    }

    /**
     * expire is in days. With 5, every file whose last change is 432,000,000 ms old or more is
     * deleted; a missing or empty folder returns early.
     */
    fun deleteExpiredFiles(expire: Int) {
        val dir = getCrashDir(BaseApplication.getInstance())
        val files = dir?.listFiles()
        if (files.isNullOrEmpty()) return

        for (f in files) {
            if (System.currentTimeMillis() - f.lastModified() >= expire * 1000 * 60 * 60 * 24) {
                if (!f.delete()) {
                    Logger.error("crash file delete failed: " + f.name)
                }
            }
        }
    }

    /**
     * 收集设备参数信息
     */
    fun collectDeviceInfo(context: Context?) {
        try {
            val pm = context!!.packageManager
            val pi = pm.getPackageInfo(
                context.packageName, PackageManager.GET_ACTIVITIES)
            if (pi != null) {
                // A null versionName is stored as the text "null".
                val versionName = if (pi.versionName == null) "null"
                else pi.versionName
                val versionCode = pi.versionCode.toString()
                deviceInfo.put("versionName", versionName)
                deviceInfo.put("versionCode", versionCode)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e(tag, "an error occured when collect package info", e)
        }

        // Reads every declared field of Build by reflection; get(null) reads static fields, and
        // any field that throws is logged and skipped while the rest continue.
        val fields = Build::class.java.declaredFields
        for (field in fields) {
            try {
                field.isAccessible = true
                deviceInfo.put(field.name, field.get(null).toString())
            } catch (e: Exception) {
                Log.e(tag, "an error occured when collect crash info", e)
            }
        }
    }
}
