/*
 * Singleton reading SystemClock.elapsedRealtime, milliseconds since boot, for timeout checks;
 * reset does nothing.
 */
package app.util;

import android.os.SystemClock;

public final class Clock {
    public static final Clock instance;

    static {
        instance = new Clock();
    }

    private Clock() {
    }

    public final void reset() {
    }

    public final long now() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Both checks include the boundary: with start 1000, now 1500 and delay 500, isElapsed and
     * isWithin are both true.
     */
    public final boolean isElapsed(long startTime, final int delay) {
        return now() - startTime >= delay;
    }

    public final boolean isWithin(long startTime, final int delay) {
        return now() - startTime <= delay;
    }
}
