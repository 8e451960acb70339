/*
 * Runs the given block on the main dispatcher and suspends the caller until the block returns.
 */
package com.calbelio.app.fragments

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

public suspend fun runOnUiThreadSuspend(method: () -> Unit) = withContext(Dispatchers.Main) {
    method()
}
