/*
 * Starts an update check from the fragment's activity and sends its results to a
 * SettingsFragmentUpdateCallback bound to the same fragment and dialogs.
 */
package com.calbelio.app.fragments

import app.update.UpdateChecker
import com.calbelio.app.utils.DialogUtils

public fun checkUpdate(
    fragment: SettingsFragment,
    updateChecker:UpdateChecker,
    utils: DialogUtils,
) {
    updateChecker.checkUpdate(
        fragment.requireActivity(),
        "g02105011",
        SettingsFragmentUpdateCallback(utils,fragment)
    )
}
