/*
 * Runs the log upload on the IO dispatcher, then disables the preference once uploadLog returns,
 * including after a zip failure.
 */
package com.calbelio.app.fragments

import androidx.preference.Preference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

public suspend fun uploadLogTask(preference:Preference, fragment: SettingsFragment) {
    withContext(Dispatchers.IO) {
        uploadLog(fragment)
    }
    preference.isEnabled = false
}
