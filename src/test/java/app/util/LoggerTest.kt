package app.util

import android.os.Environment
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(instrumentedPackages = ["app.util"])
class LoggerTest {
    @Test
    fun probe() {
        println("TMP " + RuntimeEnvironment.getTempDirectory().create("x"))
        println("EXT " + Environment.getExternalStorageDirectory())
        val app = RuntimeEnvironment.getApplication()
        println("DATA " + app.dataDir + " " + app.externalCacheDir + " " + app.applicationInfo.dataDir)
    }
}
