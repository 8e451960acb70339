/*
 * Drives the settings screen under Robolectric. Each test opens the main activity, clicks its
 * settings button, builds SettingsActivity from the intent that click queued, and takes the
 * SettingsFragment out of its frame. The update tests publish a release on UpdateServerStandIn,
 * click the "update" preference, and wait for the dialog, toast or install intent that the
 * background check produces. The log tests write files under the external cache and read what
 * LogFeedbackServerStandIn received. The last test changes preferences and reads the effects from
 * the main activity's views, which stay alive, and from DecoderManager.
 */
package com.calbelio.app.fragments

import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Environment
import android.view.View
import android.widget.TextView
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.TwoStatePreference
import app.update.ApkDownloader
import app.update.AppVersion
import app.update.UpdateCallback
import com.aufn.carplay.R
import com.calbelio.app.activity.MainFragmentActivity
import com.calbelio.app.activity.SettingsActivity
import com.calbelio.app.decoder.DecoderManager
import com.calbelio.b.constants.Constants.DECODERS
import java.io.ByteArrayInputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import stubs.HostLooper
import stubs.server.LocalServers
import stubs.server.LogFeedbackServerStandIn
import stubs.server.UpdateServerStandIn
import stubs.server.VendorServerStandIn

/**
 * The settings screen as the no-device screen's settings button opens it, against the update and
 * log feedback server stand-ins.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsFragmentTest {
    /**
     * JUnit builds a fresh instance of the class for each test method, so each test gets new
     * server objects.
     */
    private val updates = UpdateServerStandIn()
    private val feedback = LogFeedbackServerStandIn()
    private lateinit var main: ActivityController<MainFragmentActivity>
    private lateinit var settings: ActivityController<SettingsActivity>
    private lateinit var fragment: SettingsFragment

    @Before
    fun openSettings() {
        // External storage must read as mounted, with blocks registered for its directory.
        // registerStats takes the total, free and available block counts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000)
        main = Robolectric.buildActivity(MainFragmentActivity::class.java).setup()
        main.get().findViewById<View>(R.id.settingButton).performClick()
        // nextStartedActivity takes the intent that the click queued off the queue, so the
        // settings activity starts with whatever that intent carries.
        settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(main.get()).nextStartedActivity).setup()
        // setup() has already run the activity to resume, so the fragment is in place. The cast
        // fails if another fragment type sits in setting_frame.
        fragment = settings.get().supportFragmentManager.findFragmentById(R.id.setting_frame) as SettingsFragment
    }

    @After
    fun close() {
        settings.destroy()
        main.destroy()
    }

    /**
     * Fails the test with "timed out" unless the condition turns true within 5000 ms, with advance
     * set to false.
     */
    private fun waitFor(condition: () -> Boolean) = assertTrue("timed out", HostLooper.waitFor(5000, advance = false, condition = condition))

    /**
     * The release is published under the key g02105011 before the click, so the check the click
     * starts finds it.
     */
    private fun clickUpdate(release: UpdateServerStandIn.Release) {
        updates.publish("g02105011", release)
        fragment.findPreference<Preference>("update")!!.performClick()
    }

    @Test
    fun newerVersionIsOfferedDownloadedAndInstalled() {
        // it.toByte() wraps, so this is a repeating 256-byte pattern. A truncated or shifted
        // download then fails the content comparison.
        val apk = ByteArray(20000) { it.toByte() }
        // A version code one above the installed one makes the release newer, so the check offers
        // it in a dialog.
        clickUpdate(UpdateServerStandIn.Release(AppVersion.getVersionCode(fragment.requireContext()) + 1, "2.0", "notes", apk))
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(shadowOf(dialog).message.contains("vName:2.0"))

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val app = shadowOf(settings.get().application)
        // peekNextStartedActivity leaves intents on the application's queue until one with
        // ACTION_VIEW arrives; nextStartedActivity then takes it.
        waitFor { app.peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val install = app.nextStartedActivity
        // The install URI names this provider authority. Its last path segment is the file name
        // under externalCacheDir/update, where the downloaded bytes must sit.
        assertEquals("com.calbelio.app.provider", install.data!!.authority)
        assertEquals("application/vnd.android.package-archive", install.type)
        val file = File(settings.get().externalCacheDir, "update/" + install.data!!.lastPathSegment)
        assertTrue(apk.contentEquals(file.readBytes()))
    }

    @Test
    fun failedDownloadShowsNetworkFailure() {
        clickUpdate(UpdateServerStandIn.Release(AppVersion.getVersionCode(fragment.requireContext()) + 1, "2.0", "notes", ByteArray(10)))
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        // The servers go unreachable only after the dialog shows. The version check therefore
        // succeeds and only the download fails.
        LocalServers.unreachable()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(fragment.getString(R.string.android_auto_update_network_fail), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun sameVersionShowsNoUpdateToast() {
        // Equal version codes count as no update: only a toast appears, and no dialog is ever
        // created.
        clickUpdate(UpdateServerStandIn.Release(AppVersion.getVersionCode(fragment.requireContext()), "1.0", "", ByteArray(0)))
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(fragment.getString(R.string.android_auto_update_toast_no_new_update), ShadowToast.getTextOfLatestToast())
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun unreachableServerShowsNetworkFailure() {
        // The next test's stand-ins point the proxy back at the local server.
        LocalServers.unreachable()
        fragment.findPreference<Preference>("update")!!.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(fragment.getString(R.string.android_auto_update_network_fail), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun uploadLogSendsZipOfLogAndCrashFolders() {
        val cache = settings.get().externalCacheDir
        // One file goes under log and two under crash, one with a non-ASCII name. The zip must
        // keep each folder prefix, and that name must come back unchanged.
        File(cache, "log").apply { mkdirs() }.resolve("app.log").writeText("line")
        File(cache, "crash").apply { mkdirs() }.resolve("crash_1.txt").writeText("trace")
        File(cache, "crash").resolve("崩溃_2.txt").writeText("trace")
        fragment.findPreference<Preference>("uploadLog")!!.performClick()
        // Only a toast starting with "received" ends this wait, so a failure toast lets the wait
        // time out.
        waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("received") == true }

        // single() also asserts that exactly one upload arrived.
        val upload = feedback.uploads.single()
        val zip = ZipInputStream(ByteArrayInputStream(upload.bytes))
        // generateSequence stops at the first null nextEntry, so every entry name is collected.
        val names = generateSequence { zip.nextEntry }.map(ZipEntry::getName).toSet()
        assertEquals(setOf("log/app.log", "crash/crash_1.txt", "crash/崩溃_2.txt"), names)
        // ZipInputStream gives no access to the archive comment, so the bytes are written to a
        // temp file for ZipFile.
        val copy = File.createTempFile("upload", ".zip").apply { writeBytes(upload.bytes) }
        assertEquals(fragment.getZipParam(), ZipFile(copy).use { it.comment })
        // Field b must be non-empty Base64 text, with optional padding.
        assertTrue(upload.fields["b"]!!.matches(Regex("[A-Za-z0-9+/]+=*")))
        // a POST with no params sends an empty form, not the upload's body again
        var reply: Any? = null
        ApkDownloader.getInstance().post("http://feedback.example/logFeedback")
            .setCallback(object : UpdateCallback() { override fun onResponse(response: Any?) { reply = response } }).send()
        // The reply arriving shows this request has finished before uploads is counted again.
        waitFor { reply != null }
        assertEquals(1, feedback.uploads.size)
        // The relative "auth" post carrying s=1 must reach this VendorServerStandIn; the wait ends
        // once its authRequests holds "1".
        val vendor = VendorServerStandIn()
        ApkDownloader.getInstance().post("auth").addParam("s", "1").send()
        waitFor { vendor.authRequests.contains("1") }
    }

    @Test
    fun uploadLogWithNothingToZipFails() {
        // With no log or crash files in the cache, the click ends in the ioError toast and nothing
        // is posted.
        fragment.findPreference<Preference>("uploadLog")!!.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(fragment.getString(R.string.ioError), ShadowToast.getTextOfLatestToast())
        assertTrue(feedback.uploads.isEmpty())
    }

    @Test
    fun settingChangesReachNoDeviceScreenAndDecoder() {
        // The main activity was never destroyed, so its no-device views show setting changes while
        // settings is open.
        val status = main.get().findViewById<TextView>(R.id.noDeviceText)
        fragment.findPreference<TwoStatePreference>("lightTheme")!!.performClick()
        // Toggling lightTheme recolors the status text's parent at once. Its background must be a
        // ColorDrawable with this color.
        assertEquals(0xFFEAEAEA.toInt(), ((status.parent as View).background as ColorDrawable).color)

        val english = status.text.toString()
        fragment.findPreference<ListPreference>("language")!!.value = "1"
        // Value "1" switches the status text to characters in 0x4E00..0x9FA5. Value "3" must then
        // give back exactly the text captured before the switch.
        assertTrue(status.text.any { it.code in 0x4E00..0x9FA5 })
        fragment.findPreference<ListPreference>("language")!!.value = "3"
        assertEquals(english, status.text.toString())

        fragment.findPreference<ListPreference>("decodeMode")!!.value = "1"
        assertEquals(DECODERS.OPEN_H264, DecoderManager.currentMode)
        // Restores mode "0" so later tests do not start with OPEN_H264 selected.
        fragment.findPreference<ListPreference>("decodeMode")!!.value = "0"
    }
}
