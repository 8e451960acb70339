/*
 * Gathers static helpers: parsing date text into a yyyyMMdd integer, converting dp to pixels,
 * caching a coarse CPU ABI name, and building paths under the external cache directory. Most model
 * flags compare AppState.instance.deviceModel with a fixed name, ignoring case. They are getters,
 * so each read sees the current model. isTargetUsbDevice chooses its product-ID rule from these
 * flags. restartApp schedules the core service through AlarmManager and then ends the process. The
 * toast helpers do nothing when given a null context or a null text.
 */
package app.util

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.os.Build
import android.widget.Toast
import app.state.AppState
import com.calbelio.b.BaseApplication
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.system.exitProcess

abstract class SystemUtils {

    companion object {
        private val hexCode = "0123456789ABCDEF".toCharArray()

        private var cpuAbi: String? = null

        /**
         * Returns 1 to 12 by substring match, so "March" gives 3. If no name matches, it returns
         * -1.
         */
        private fun monthIndex(month: String): Int {
            var result = -1

            val months = arrayOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")
            for (index in months.indices) {
                if (month.contains(months[index])) {
                    result = index + 1
                }
            }

            return result
        }

        // Turns the "Mmm d yyyy" text after the first 7 characters into a yyyyMMdd number
        fun parseDateCode(dateTime: String?): Int {
            var result = -1
            if (dateTime != null && dateTime.length >= 7) { // Valid date string

                // Example: if the text after the first seven characters is "Mar  5 2011", the
                // tokens are ["Mar","5","2011"]. Then 2011*100 = 201100, plus 3 gives 201103, and
                // *100 + 5 gives 20110305.
                val time = dateTime.substring(7)
                // Each pair of spaces becomes one, so a single-digit day padded with two spaces
                // still splits into three tokens. Three spaces in a row leave an empty token, and
                // the size check then returns -1.
                val times = time.replace("  ".toRegex(), " ").split(" ").toTypedArray()

                if (times.size == 3) { // ["Mar", "5", "2011"]
                    // A year or day that is not numeric throws here, gets caught, and leaves the
                    // result at -1.
                    try {
                        val year = times[2]
                        val year_s = year.trim { it <= ' ' }.toInt() * 100

                        val month = times[0]
                        val month_s = year_s.plus(monthIndex(month.trim { it <= ' ' }))

                        val day = times[1]
                        val day_s = month_s * 100 + day.trim { it <= ' ' }.toInt()

                        result = day_s
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }

            return result
        }

        fun dpToPx(context: Context, dp: Float): Int {
            val density = context.resources.displayMetrics.density
            // Adding 0.5 before truncation rounds positive values to the nearest pixel: 3dp at
            // density 1.5 gives 4.5 + 0.5 = 5.
            return (dp * density + 0.5f).toInt()
        }

        fun resolveCpuAbi(): String? {
            // The result is cached after the first call, so Build.CPU_ABI is read only once per
            // process. The log line still runs on every call.
            if (cpuAbi == null) {
                try {
                    val abi = Build.CPU_ABI
                    // The x86 check comes first, so an x86_64 ABI also maps to "x86". arm64-v8a is
                    // reported as "armeabi-v7a", and any other ABI or an exception gives
                    // "armeabi".
                    if (abi.contains("x86")) {
                        cpuAbi = "x86"
                    } else if (abi.contains("armeabi-v7a") || abi.contains("arm64-v8a")) {
                        cpuAbi = "armeabi-v7a"
                    } else {
                        cpuAbi = "armeabi"
                    }
                } catch (e: Exception) {
                    cpuAbi = "armeabi"
                }
            }

            Logger.debug("getCpuABI:" + cpuAbi)

            return cpuAbi
        }

        fun getCacheDirectory(subFolder: String?): String {
            // With a null subFolder this is the external cache root itself. The !! means
            // externalCacheDir must be available.
            val cacheDirectory: File? = if (subFolder != null) {
                File(BaseApplication.getInstance().externalCacheDir, subFolder)
            } else {
                BaseApplication.getInstance().externalCacheDir
            }
            // If the folder is missing and cannot be created, the path falls back to the external
            // cache root.
            return if (!cacheDirectory!!.exists() && !cacheDirectory.mkdirs()) {
                BaseApplication.getInstance().externalCacheDir!!.absolutePath
            } else {
                cacheDirectory.absolutePath
            }
        }

        /**
         * A new file in the cache subfolder named after the type, e.g. ".../pcm/2024_12_21_10_00_00.pcm".
         */
        fun getFilePath(type: String): String {
            // Names have one-second resolution, so two calls with the same type in the same second
            // return the same path. Only the folder is created, not the file.
            val name = SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault()).format(Date())
            return File(getCacheDirectory(type), "$name.$type").absolutePath
        }

        /**
         * Updates come from cloud storage instead of the vendor server when "useCloudStorage" is set.
         */
        fun useCloudStorage(): Boolean {
            return BaseApplication.getInstance().getBooleanSetting("useCloudStorage", false)
        }

        val isDebugMode: Boolean
            get() {
                // Hard-coded to false; it reads no setting or build flag.
                return false
            }

        fun isTargetUsbDevice(device: UsbDevice?): Boolean {
            var result = false
            // The linkco check comes before the factory check. Both accept a fixed set of product
            // IDs, and factory allows one more. Every other model must match AppState's productId.
            // A null device or a vendor other than AppState's vendorId always gives false.
            if (isLinkcoModel) {
                // for linkco
                if (device != null && device.vendorId == AppState.instance.vendorId &&
                        (device.productId == 0xA4A5 || device.productId == 0xA4A7)) {
                    result = true
                }
            } else if (isFactoryModel) {
                // for factory
                if (device != null && device.vendorId == AppState.instance.vendorId &&
                        (device.productId == 0xA4A5 || device.productId == 0xA4A7 || device.productId == 0xA4B1)) {
                    result = true
                }
            } else {
                // for common
                if (device != null && device.vendorId == AppState.instance.vendorId &&
                        device.productId == AppState.instance.productId) {
                    result = true
                }
            }
            return result
        }

        val isCaosModel: Boolean
            get() {
                return "caos".equals(AppState.instance.deviceModel, ignoreCase = true)
            }

        val isEadoModel: Boolean
            get() {
                return "eado".equals(AppState.instance.deviceModel, ignoreCase = true)
            }

        val isFqclFamily: Boolean
            get() {
                // True for fqcl and also for the fqcl_hq, fqcl_byd and eado models.
                return "fqcl".equals(AppState.instance.deviceModel, ignoreCase = true) || isFqclVariant || isEadoModel
            }

        val isFqclVariant: Boolean
            get() {
                return "fqcl_hq".equals(AppState.instance.deviceModel, ignoreCase = true) ||
                        "fqcl_byd".equals(AppState.instance.deviceModel, ignoreCase = true)
            }

        val isFactoryModel: Boolean
            get() {
                return "factory".equals(AppState.instance.deviceModel, ignoreCase = true)
            }

        val isG02105011Model: Boolean
            get() {
                return "G02105011".equals(AppState.instance.deviceModel, ignoreCase = true)
            }

        val isGeelyModel: Boolean
            get() {
                return "Geely".equals(AppState.instance.deviceModel, ignoreCase = true)
            }

        val isHvModel: Boolean
            get() {
                return "hv".equals(AppState.instance.deviceModel, ignoreCase = true)
            }

        val isLModel: Boolean
            get() {
                return "l".equals(AppState.instance.deviceModel, ignoreCase = true)
            }

        val isLinkcoModel: Boolean
            get() {
                return "linkco".equals(AppState.instance.deviceModel, ignoreCase = true)
            }

        val isUtestModel: Boolean
            get() {
                return "utest".equals(AppState.instance.deviceModel, ignoreCase = true)
            }

        /**
         * Shows the linkco logos from assets (linkcob1.png, linkcow1.png).
         */
        val isAssetLogoModel: Boolean
            get() {
                // Tied to the linkco model, so this flag changes whenever isLinkcoModel does.
                return isLinkcoModel
            }

        val isOemLogoModel: Boolean
            get() {
                return "oem".equals(AppState.instance.deviceModel, ignoreCase = true)
            }

        val isCustomLogoModel: Boolean
            get() {
                return "custom".equals(AppState.instance.deviceModel, ignoreCase = true)
            }

        val isLogoResetModel: Boolean
            get() {
                return "logo_reset".equals(AppState.instance.deviceModel, ignoreCase = true)
            }

        val isLogoHiddenModel: Boolean
            get() {
                return "logo_hidden".equals(AppState.instance.deviceModel, ignoreCase = true)
            }

        fun isTypeEight(value: Int): Boolean {
            return value == 8
        }

        fun restartApp(context: Context) {
            // An explicit component makes the intent start CoreService in this application's
            // package, whatever its action string.
            val intent = Intent("android.intent.action.calbelio.coreservice")
            intent.component = ComponentName(BaseApplication.getInstance().packageName, "com.calbelio.app.service.CoreService")
            val restartIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_ONE_SHOT)
            val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // An RTC alarm 2000 ms from now starts the service again. exitProcess(0) follows right
            // away, so no code after this call runs.
            manager.set(AlarmManager.RTC, System.currentTimeMillis() + 2000, restartIntent) // 2秒钟后重启应用
            exitProcess(0)
        }

        fun showShortToast(activity: Context?, stringValue: String?) {
            // A null context or text is skipped silently instead of raising an error; the long
            // variant below does the same.
            if (activity != null && stringValue != null) {
                Toast.makeText(activity, stringValue, Toast.LENGTH_SHORT).show()
            }
        }

        fun showLongToast(activity: Context?, stringValue: String?) {
            if (activity != null && stringValue != null) {
                Toast.makeText(activity, stringValue, Toast.LENGTH_LONG).show()
            }
        }
    }
}
