/*
 * Works through the settings preferences in order on one SettingsActivity. It reads results from
 * Robolectric's records of dialogs, toasts and started activities, and from what the update and
 * feedback servers received. The order matters: the dialog record is reset before the second
 * update check, and the theme is switched back at the end.
 */
package com.calbelio.start

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.os.Environment
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.TwoStatePreference
import app.update.AppVersion
import com.aufn.carplay.R
import com.calbelio.app.activity.SettingsActivity
import com.calbelio.app.fragments.SettingsFragment
import java.io.ByteArrayInputStream
import java.io.File
import java.util.zip.ZipInputStream
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import stubs.HostLooper.waitFor
import stubs.server.LogFeedbackServerStandIn
import stubs.server.UpdateServerStandIn

/**
 * The settings button opens SettingsActivity; with the update and log feedback server stand-ins
 * running (reached through the http proxy properties): a newer version is offered, downloaded and
 * handed to the installer; the same version gives the no-update toast; the logs are zipped and
 * uploaded; the theme and language settings change the no-device screen.
 */
object SettingsScenario {
    fun run(activity: Activity) {
        // The head unit's storage: mounted, with room for the download.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000)
        val updates = UpdateServerStandIn()
        val feedback = LogFeedbackServerStandIn()
        // Releases are published relative to the installed version code: installed + 1 gets
        // offered, and installed itself gives no update.
        val installed = AppVersion.getVersionCode(activity)

        activity.findViewById<android.view.View>(R.id.settingButton).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        println("[settings button] opens ${intent.component?.className}")
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        val fragment = settings.supportFragmentManager.findFragmentById(R.id.setting_frame) as SettingsFragment

        updates.publish("g02105011", UpdateServerStandIn.Release(installed + 1, "2.0", "Faster start", ByteArray(300000) { it.toByte() }))
        fragment.findPreference<Preference>("update")!!.performClick()
        waitFor(5000, advance = false) { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        println("[update, newer on server] dialog: ${shadowOf(dialog).message.toString().replace('\n', ' ')}")
        // Accepting starts the download. The wait only peeks at the installer intent (ACTION_VIEW)
        // without consuming it, so nextStartedActivity below still returns it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor(5000, advance = false) { shadowOf(settings.application).peekNextStartedActivity()?.action == android.content.Intent.ACTION_VIEW }
        println("[download] summary: ${fragment.getUpdatePreference()?.summary}")
        val install = shadowOf(settings.application).nextStartedActivity
        println("[install] ${install?.action} ${install?.data} ${install?.type}")

        // Clears the first dialog, so the check below sees only whether the same-version reply
        // opened a new one.
        ShadowAlertDialog.reset()
        updates.publish("g02105011", UpdateServerStandIn.Release(installed, "1.0", "", ByteArray(0)))
        fragment.findPreference<Preference>("update")!!.performClick()
        waitFor(5000, advance = false) { ShadowToast.getTextOfLatestToast() != null }
        println("[update, same version] toast: ${ShadowToast.getTextOfLatestToast()} dialog: ${ShadowAlertDialog.getLatestAlertDialog() != null}")

        // A log file and a crash file are created so the upload has something in both directories;
        // the printed entry names show what went into the zip.
        val logDir = File(settings.externalCacheDir, "log").apply { mkdirs() }
        File(logDir, "app.log").writeText("started\nno dongle\n")
        File(settings.externalCacheDir, "crash").apply { mkdirs() }.resolve("crash_1.txt").writeText("trace")
        fragment.findPreference<Preference>("uploadLog")!!.performClick()
        // Waits for both a recorded upload and a toast beginning with received.
        waitFor(5000, advance = false) { feedback.uploads.isNotEmpty() && ShadowToast.getTextOfLatestToast()?.startsWith("received") == true }
        for (upload in feedback.uploads) {
            val zip = ZipInputStream(ByteArrayInputStream(upload.bytes))
            // Collects entry names only; nextEntry returns null after the last entry, which ends
            // the sequence.
            val names = generateSequence { zip.nextEntry }.map { it.name }.toList()
            println("[upload logs] server holds ${upload.fileName}: $names, fields ${upload.fields.keys}")
        }
        println("[upload logs] toast: ${ShadowToast.getTextOfLatestToast()}")

        fragment.findPreference<Preference>("carplayFps")!!.performClick()
        val fpsDialog = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        // Sets the bar to 50 - 10 = 40. The summary, printed after the dismiss and an idle, shows
        // the value the app derives from it.
        fpsDialog.findViewById<android.widget.SeekBar>(com.aufn.carplay.R.id.seekBar).progress = 50 - 10
        fpsDialog.dismiss()
        ShadowLooper.idleMainLooper()
        println("[frame rate] chosen: ${fragment.findPreference<Preference>("carplayFps")!!.summary}")

        // The 5000-byte file makes the cache size nonzero before cleaning. The wait ends once the
        // clean deletes it, and the idle lets the summary refresh.
        File(settings.cacheDir, "old.tmp").writeText("x".repeat(5000))
        println("[clean cache] before: ${com.calbelio.app.utils.CacheUtil.getTotalCacheSize(settings)}")
        fragment.findPreference<Preference>("cleanCache")!!.performClick()
        waitFor(5000, advance = false) { !File(settings.cacheDir, "old.tmp").exists() }
        ShadowLooper.idleMainLooper()
        println("[clean cache] after: ${fragment.findPreference<Preference>("cleanCache")!!.summary}")

        // lightTheme is clicked here and again at the end, so the theme returns to where it
        // started.
        fragment.findPreference<TwoStatePreference>("lightTheme")!!.performClick()
        ShadowLooper.idleMainLooper()
        val root = activity.findViewById<android.view.View>(R.id.noDeviceText).rootView
        // Reads the background of the no-device text's parent; anything but a ColorDrawable prints
        // 0.
        val bg = (activity.findViewById<android.view.View>(R.id.noDeviceText).parent as android.view.View).background
        println("[light theme] no-device background: #%08X".format((bg as? ColorDrawable)?.color ?: 0) + " (root ${root.javaClass.simpleName})")
        // Sets the ListPreference value directly. After the idle, the status text shows the
        // language for entry 1, then for entry 3.
        fragment.findPreference<ListPreference>("language")!!.value = "1"
        ShadowLooper.idleMainLooper()
        println("[language zh-CN] status: ${CarPlayStart.statusText(activity)}")
        fragment.findPreference<ListPreference>("language")!!.value = "3"
        ShadowLooper.idleMainLooper()
        println("[language en] status: ${CarPlayStart.statusText(activity)}")
        fragment.findPreference<TwoStatePreference>("lightTheme")!!.performClick()
        ShadowLooper.idleMainLooper()
    }
}
