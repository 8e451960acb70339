/*
 * Turns update-check events into settings-screen state. Progress events mark the fragment as
 * downloading and write the percentage into the update preference summary. Success or error clears
 * that flag. A response event shows a progress dialog with an empty message.
 */
package com.calbelio.app.fragments

import androidx.preference.Preference
import app.update.UpdateCallback
import com.aufn.carplay.R
import com.calbelio.app.utils.DialogUtils
import java.io.File

public class SettingsFragmentUpdateCallback(
    private val utils: DialogUtils,
    private val fragment: SettingsFragment
) : UpdateCallback() {
    override fun onError(error: String?) {
        fragment.setDownloading(false)
    }

    override fun onSuccess(file: File) {
        fragment.setDownloading(false)
    }

    override fun onProgress(progress: Int) {
        fragment.setDownloading(true)
        // If the fragment returns no preference, only the downloading flag changes.
        fragment.getUpdatePreference()?.let { preference: Preference ->
            preference.summary = fragment.getString(R.string.android_auto_update_download_progress, progress)
        }
    }

    override fun onResponse(response: Any?) {
        utils.showProgress(fragment.requireContext(),"",false)
    }
}
