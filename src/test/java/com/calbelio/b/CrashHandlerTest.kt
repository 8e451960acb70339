/*
 * Tests CrashHandler under Robolectric. The application must install it as the default
 * uncaught-exception handler. An uncaught exception must write one crash log under
 * externalCacheDir/crash, end the process through HostProcess, and set an alarm that starts
 * CoreService. init must delete crash logs more than five days old and keep newer ones.
 */
package com.calbelio.b

import android.app.AlarmManager
import android.content.Context
import com.calbelio.app.App
import com.calbelio.usb.UsbUtils
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.HostLooper.waitFor
import stubs.HostProcess

@RunWith(RobolectricTestRunner::class)
class CrashHandlerTest {
    /**
     * Getters, so each use reads the current test's application instead of one cached in a field.
     */
    private val app get() = RuntimeEnvironment.getApplication() as App
    private val crashDir get() = File(app.externalCacheDir, "crash")

    @Before
    fun setUp() {
        // The USB receiver as a fresh process registers it at start (singletons outlive an app here).
        runCatching { UsbUtils.getInstance().release() }
        UsbUtils.getInstance().setup(true)
    }

    @Test
    fun uncaughtExceptionWritesDatedCrashFileAndRestarts() {
        // installed by the application's start
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        assertTrue(handler is CrashHandler)
        // the restart ends the process (stubs.HostProcess parks the thread that asked for it)
        val exits = HostProcess.exits()
        // A daemon thread, because HostProcess parks it; a parked daemon thread does not keep the
        // JVM alive.
        Thread { handler!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom")) }.apply { isDaemon = true }.start()
        // Compares against the count taken before, so exits from earlier tests in the same JVM do
        // not count. The limit is 20 s.
        assertTrue("the process should have ended", waitFor(20_000) { HostProcess.exits() > exits })
        val files = crashDir.listFiles()!!
        assertEquals(1, files.size)
        // The name must carry the date and the hour and minute, in the exact pattern of the regex.
        assertTrue(files[0].name, files[0].name.matches(Regex("crash-carplay-\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d\\.log")))
        assertTrue(files[0].readText().contains("IllegalStateException: boom"))
        // CoreService is scheduled to bring the app back
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms
        // single() also asserts that exactly one alarm was scheduled.
        assertEquals("com.calbelio.app.service.CoreService",
            shadowOf(alarms.single().operation).savedIntent.component!!.className)
    }

    @Test
    fun crashFilesOlderThanFiveDaysAreDeletedAtStart() {
        crashDir.mkdirs()
        // old is five days and one minute old and recent is four days old. The cut-off at five
        // days falls between them, so only old goes.
        val day = 24 * 60 * 60 * 1000L
        val old = File(crashDir, "crash-carplay-old.log").apply { writeText("x"); setLastModified(System.currentTimeMillis() - 5 * day - 60_000) }
        val recent = File(crashDir, "crash-carplay-recent.log").apply { writeText("x"); setLastModified(System.currentTimeMillis() - 4 * day) }
        CrashHandler().init(app)
        assertFalse(old.exists())
        assertTrue(recent.exists())
    }
}
