/*
 * Hosts the settings screen: the activity only inflates layout_settings and places
 * SettingsFragment in setting_frame on first creation.
 */
package com.calbelio.app.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.calbelio.app.R
import com.calbelio.app.fragments.SettingsFragment

/**
 * Opened from the no-device screen's settings button; holds SettingsFragment in setting_frame.
 */
class SettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_settings)
        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            // replace leaves only this fragment in setting_frame.
            supportFragmentManager.beginTransaction()
                .replace(R.id.setting_frame, SettingsFragment())
                .commit()
        }
    }
}
