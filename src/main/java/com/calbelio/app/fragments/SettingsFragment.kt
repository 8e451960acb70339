/*
 * Binds the preference screen to app actions. onCreatePreferences attaches the click listeners
 * once, and a shared-preference listener, registered only between onResume and onPause, turns
 * changes of selected keys into setting events. The decoder mode and the locale are also applied
 * at once. Update checking shares the downloading flag with setDownloading, which also enables or
 * disables the update entry. Log upload and cache clearing run as coroutines whose failures
 * mainCompletion only logs.
 */
package com.calbelio.app.fragments

import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.coroutine.CoroutineStarter
import app.event.Events
import app.state.AppState
import app.ui.SeekBarDialog
import app.update.AppVersion
import app.update.UpdateChecker
import app.util.Logger
import com.calbelio.app.App
import com.calbelio.app.R
import com.calbelio.app.decoder.DecoderManager
import com.calbelio.app.utils.CacheUtil
import com.calbelio.app.utils.DialogUtils
import com.calbelio.app.utils.LocaleManager
import com.calbelio.b.constants.Constants.DECODERS
import com.calbelio.usb.AufnDongle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import kotlin.coroutines.Continuation

/**
 * The settings screen (R.xml.settings_pre). A stored change to one of the keys the screens react
 * to is posted as Events(key = "setting"); the update, log upload, frame rate and cache entries
 * run their jobs on click.
 */
class SettingsFragment : PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener {
    private val utils = DialogUtils()
    private val updateChecker = UpdateChecker()
    /**
     * While true, update clicks are ignored; setDownloading sets it.
     */
    private var downloading = false

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.settings_pre, rootKey)
        // findPreference may return null, so a key missing from the XML simply gets no listener.
        findPreference<Preference>("update")?.setOnPreferenceClickListener { onUpdateClick() }
        findPreference<Preference>("uploadLog")?.setOnPreferenceClickListener { onUploadLogClick(it) }
        findPreference<Preference>("dongleUpdate")?.setOnPreferenceClickListener {
            startActivity(android.content.Intent(requireContext(), com.calbelio.app.dongle.update.DongleUpdateActivity::class.java))
            true
        }
        findPreference<Preference>("carplayFps")?.setOnPreferenceClickListener { onFpsClick(it) }
        findPreference<Preference>("cleanCache")?.setOnPreferenceClickListener { onCleanCacheClick(it) }
        // The summaries show the stored frame rate (30 when none is stored) and the cache size at
        // the time the screen is built.
        findPreference<Preference>("carplayFps")?.summary =
            App.requireInstance().getIntSetting("carplayFps", 30).toString()
        findPreference<Preference>("cleanCache")?.summary = CacheUtil.getTotalCacheSize(requireContext())
    }

    override fun onResume() {
        super.onResume()
        // Listening only while resumed means that changes made while paused post no event.
        preferenceManager.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        super.onPause()
        preferenceManager.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
    }

    /**
     * Runs after the new value is stored, so the screens that react read it already.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // Maps the changed key to an event name; any other key returns early and posts nothing.
        val event = when (key) {
            "decodeMode" -> {
                // The stored value is an ordinal of DECODERS, where 0 selects the first mode. The
                // manager is updated before the event is posted, so receivers see the new mode.
                DecoderManager.setMode(DECODERS.values()[App.requireInstance().getIntSetting("decodeMode", 0)])
                "decoderChanged"
            }
            "useAndroidAuto" -> "androidModeChanged"
            "lightTheme" -> "isDarkChanged"
            "language" -> {
                LocaleManager.applyLocaleIfChanged(requireContext())
                "languageChanged"
            }
            "automaticResolution" -> "automaticResolutionChanged"
            else -> return
        }
        Logger.debug("setting $key -> $event")
        // Every mapped change uses the same key, setting; receivers tell them apart by the event
        // text.
        val ev = Events("setting")
        ev.event = event
        EventBus.getDefault().post(ev)
    }

    fun setDownloading(downloading: Boolean) {
        this.downloading = downloading
        // The entry is disabled while downloading; if the preference is absent, only the flag
        // changes.
        getUpdatePreference()?.isEnabled = !downloading
    }

    fun getUpdatePreference(): Preference? {
        return findPreference("update")
    }

    /**
     * The comment written into the log zip: which app and device the logs come from.
     */
    fun getZipParam(): String {
        // Builds a semicolon-separated key=value list, e.g.
        // app=12;model=…;brand=…;id=…;android=33;device=…, where app is 0 when the version code
        // cannot be read.
        val state = AppState.instance
        return "app=${AppVersion.getVersionCode(App.requireInstance())}" +
                ";model=${state.deviceModel};brand=${state.deviceBrand};id=${state.deviceId}" +
                ";android=${Build.VERSION.SDK_INT};device=${Build.MODEL}"
    }

    private fun onUpdateClick(): Boolean {
        // A click during a download is consumed without starting a second check.
        if (downloading) return true
        utils.showProgress(requireContext(), getString(com.calbelio.app.up.R.string.android_auto_update_dialog_checking), true)
        checkUpdate(this, updateChecker, utils)
        return true
    }

    private fun onUploadLogClick(preference: Preference): Boolean {
        // The upload runs as a coroutine; a failure is logged under uploadLog and not shown to the
        // user.
        CoroutineStarter.startCoroutine({ uploadLogTask(preference, this) }, mainCompletion("uploadLog"))
        return true
    }

    private fun onFpsClick(preference: Preference): Boolean {
        val fps = App.requireInstance().getIntSetting("carplayFps", 30)
        // The range is 10 to 60, starting at the stored value (30 by default). A chosen value is
        // stored, sent to the dongle at once and shown as the summary.
        val dialog = SeekBarDialog(requireContext(), 10, 60, fps, getString(R.string.setting_value),
            object : SeekBarDialog.ValueListener {
                override fun onValueSelected(value: Int) {
                    App.requireInstance().putInt("carplayFps", value)
                    AufnDongle.getInstance().setFps(value)
                    preference.summary = value.toString()
                }
            }, true)
        dialog.setTitle(R.string.carplayFps)
        dialog.showFullscreen()
        return true
    }

    private fun onCleanCacheClick(preference: Preference): Boolean {
        val context = requireContext().applicationContext
        // Clearing runs on the IO dispatcher, and the recomputed size is then written into the
        // summary on the UI thread.
        CoroutineStarter.startCoroutine({
            withContext(Dispatchers.IO) { CacheUtil.clearAppCache(context) }
            runOnUiThreadSuspend { preference.summary = CacheUtil.getTotalCacheSize(context) }
        }, mainCompletion("cleanCache"))
        return true
    }

    private fun mainCompletion(job: String): Continuation<Unit> {
        // Completion runs on the main dispatcher; success does nothing, and an exception is only
        // logged with the job name.
        return Continuation(Dispatchers.Main) { result ->
            result.exceptionOrNull()?.let { Logger.error("$job failed: $it") }
        }
    }
}
