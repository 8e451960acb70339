package com.calbelio.app.fragments

import android.widget.Toast
import app.update.UpdateCallback
import app.util.FileUtils
import app.util.Logger
import com.calbelio.app.R
import com.calbelio.app.utils.DialogUtils
import java.io.File

/**
 * Ends a log upload: the progress dialog closes, the zip is deleted and the user sees the feedback
 * server's answer or the network failure.
 */
public class SettingsFragmentLogCallback(
    private val zipFile: File,
    private val fragment: SettingsFragment,
    private val utils: DialogUtils
) : UpdateCallback() {
    override fun onResponse(response: Any?) {
        Logger.debug("log upload answer: $response")
        finish(response.toString())
    }

    override fun onError(msg: String?) {
        Logger.error("log upload failed: $msg")
        finish(fragment.getString(R.string.need_network))
    }

    private fun finish(message: String) {
        utils.showProgress(fragment.context, "", false)
        FileUtils.deleteFile(zipFile)
        val context = fragment.context ?: return
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}

public fun uploadLogStart(utils: DialogUtils, fragment: SettingsFragment) {
    utils.showProgress(fragment.requireContext(), fragment.getString(R.string.uploadLogFiles), true)
}

/**
 * Nothing was zipped: no log or crash files.
 */
public fun uploadLogFailed(utils: DialogUtils, fragment: SettingsFragment) {
    utils.showProgress(fragment.context, "", false)
    Toast.makeText(fragment.requireContext(), R.string.ioError, Toast.LENGTH_SHORT).show()
}

public fun uploadLogReady(utils: DialogUtils, fragment: SettingsFragment) {
    utils.showProgress(fragment.requireContext(), fragment.getString(R.string.uploadLogFiles) + "…", true)
}
