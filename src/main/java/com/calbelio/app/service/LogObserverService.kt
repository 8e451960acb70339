package com.calbelio.app.service

import android.view.KeyEvent
import app.event.KeyEvents
import app.util.Logger
import org.greenrobot.eventbus.EventBus

/**
 * Steering-wheel keys read from the system log (setting "swcFromLog"), for head units whose wheel
 * keys reach no app but are logged as KeyEvents. start() follows logcat on its own thread; every
 * "action=ACTION_DOWN, keyCode=KEYCODE_..." line is posted as a KeyEvents "AK<code>", the form
 * activity key presses take.
 */
class LogObserverService private constructor() {
    companion object {
        private val instance = LogObserverService()
        private val keyDown = Regex("action=ACTION_DOWN, keyCode=(KEYCODE_\\w+)")

        fun getInstance(): LogObserverService = instance
    }

    private var thread: Thread? = null

    /**
     * Runs once per process; a logcat that cannot be started is logged and ends the thread.
     */
    @Synchronized
    fun start() {
        if (thread != null) return
        thread = Thread({
            try {
                val process = Runtime.getRuntime().exec(arrayOf("logcat", "-v", "brief", "-T", "1"))
                process.inputStream.bufferedReader().forEachLine { onLogLine(it) }
            } catch (e: Exception) {
                Logger.logException(e)
            }
        }, "LogObserver").apply {
            isDaemon = true
            start()
        }
    }

    private fun onLogLine(line: String) {
        val name = keyDown.find(line)?.groupValues?.get(1) ?: return
        val event = KeyEvents()
        event.action = "AK"
        event.keyCode = KeyEvent.keyCodeFromString(name)
        EventBus.getDefault().post(event)
    }
}
