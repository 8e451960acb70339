// Stand-in for the head unit's running time: Robolectric runs the main looper only when asked; this
// lets the app's threads and main looper run, together, until a condition holds (waitFor) or for a
// while (settle). Each step idles the main looper, advancing its clock 50 ms (or, with
// advance = false, running only what is due now), then sleeps 50 ms of real time.
package stubs

import java.util.concurrent.TimeUnit
import org.robolectric.shadows.ShadowLooper

object HostLooper {
    private const val STEP = 50L

    private fun step(advance: Boolean) {
        if (advance) ShadowLooper.idleMainLooper(STEP, TimeUnit.MILLISECONDS) else ShadowLooper.idleMainLooper()
    }

    /**
     * Runs until [condition] holds or [timeoutMs] has passed; true if it held. A time-out is
     * printed unless [quiet] (for waits that may rightly end with nothing happening).
     */
    fun waitFor(timeoutMs: Long = 3000, advance: Boolean = true, quiet: Boolean = false, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        do {
            step(advance)
            if (condition()) return true
            Thread.sleep(STEP)
        } while (System.currentTimeMillis() < end)
        if (!quiet) println("(timed out waiting)")
        return false
    }

    /** Runs for [ms] of real time. */
    fun settle(ms: Long = 500, advance: Boolean = true) = repeat((ms / STEP).toInt()) {
        // With ms under 50, ms / STEP is 0 and no step runs at all, so no time passes.
        step(advance)
        Thread.sleep(STEP)
    }
}
