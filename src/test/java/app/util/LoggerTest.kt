/*
 * Writes the app's preferences file and two old log files to disk, then creates the lazy
 * application, so Logger loads with saveLog already true. It then checks that today's file got the
 * start line and that only the log older than a day was removed.
 */
package app.util

import android.os.Environment
import java.io.File
import java.util.Calendar
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication

/**
 * Logger reads "saveLog" once, when its class loads at the app's start: the setting and old logs
 * are put in place before the app starts (lazy application). The instrumentedPackages entry names
 * no class; it only gives this class a sandbox of its own, where Logger loads afresh.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(instrumentedPackages = ["app.util.loggertest"])
class LoggerTest {
    @Test
    fun savedLogGoesToDatedFileAndDayOldLogsAreDeleted() {
        val external = Environment.getExternalStorageDirectory()
        val prefs = File(external.parentFile, "com.aufn.carplay-dataDir/shared_prefs/com.aufn.carplay_preferences.xml")
        prefs.parentFile!!.mkdirs()
        // The preferences are written as XML straight to the file, because the setting is read
        // when the app starts.
        prefs.writeText("<?xml version='1.0' encoding='utf-8' standalone='yes' ?><map><boolean name=\"saveLog\" value=\"true\" /></map>")
        val logDir = File(external, "com.aufn.carplay-cache/log").apply { mkdirs() }
        val hour = 60 * 60 * 1000L
        // Modified 25 hours ago, more than a day, so it is deleted; the next file, 23 hours old,
        // stays.
        val old = File(logDir, "log2024_1_1.txt").apply { writeText("x"); setLastModified(System.currentTimeMillis() - 25 * hour) }
        val recent = File(logDir, "log2024_1_2.txt").apply { writeText("x"); setLastModified(System.currentTimeMillis() - 23 * hour) }

        // The first access creates the application, and with it Logger loads.
        RuntimeEnvironment.getApplication()

        val c = Calendar.getInstance()
        // Calendar months start at 0, hence the +1; the parts are not zero-padded.
        val today = File(logDir, "log${c.get(Calendar.YEAR)}_${c.get(Calendar.MONTH) + 1}_${c.get(Calendar.DAY_OF_MONTH)}.txt")
        assertTrue(today.readText().contains("APP S C S"))
        assertFalse(old.exists())
        assertTrue(recent.exists())
    }
}
