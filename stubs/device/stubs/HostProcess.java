// Stand-in for the Android process the app ends when it exits or restarts (Process.killProcess,
// then exitProcess; CrashHandler's restart): Robolectric hosts the app inside the test JVM, where
// those calls would end every test at once. Installed for the whole JVM with
// -Djava.security.manager=stubs.HostProcess (pom.xml), it lets surefire's own exit through and ends
// the app's exit as the process end would for the app: it prints "process ends (exit N) on THREAD",
// counts the exit (exits()) and parks the calling thread for the rest of the JVM, so nothing
// further runs on it and nothing is thrown.
package stubs;

import java.security.Permission;
import java.util.concurrent.atomic.AtomicInteger;

public class HostProcess extends SecurityManager {
    public static final AtomicInteger ended = new AtomicInteger();

    /**
     * Exits ended so far. Robolectric's sandbox loads its own copy of this class, so the count is
     * read from the manager the JVM installed.
     */
    public static int exits() throws ReflectiveOperationException {
        return ((AtomicInteger) System.getSecurityManager().getClass().getField("ended").get(null)).get();
    }

    /**
     * This stub allows every permission. SecurityManager's own checkPermission instead asks
     * AccessController and can throw SecurityException.
     */
    @Override
    public void checkPermission(Permission perm) {
    }

    @Override
    public void checkPermission(Permission perm, Object context) {
    }

    @Override
    public void checkExit(int status) {
        for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
            if (frame.getClassName().startsWith("org.apache.maven.surefire.")) return;
        }
        System.out.println("process ends (exit " + status + ") on " + Thread.currentThread().getName());
        ended.incrementAndGet();
        while (true) {
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException ignored) {
            }
        }
    }
}
