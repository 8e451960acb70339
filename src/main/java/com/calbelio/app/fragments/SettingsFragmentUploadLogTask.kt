package com.calbelio.app.fragments

import androidx.preference.Preference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

public suspend fun uploadLogTask(it:Preference, fragment: SettingsFragment) {
    withContext(Dispatchers.IO) {
        uploadLog(fragment)
    }
    it.isEnabled = false
}
