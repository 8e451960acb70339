// Stand-in for the Android process the app ends when it exits or restarts (Process.killProcess,
// then exitProcess; CrashHandler's restart): Robolectric hosts the app inside the test JVM, where
// those calls would end every test at once. Installed for the whole JVM with
// -Djava.security.manager=stubs.HostProcess (pom.xml), it lets surefire's own exit through and turns
// the app's exit into a SecurityException that ends the calling thread's work instead.
package stubs;

import java.security.Permission;

public class HostProcess extends SecurityManager {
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
        throw new SecurityException("process exit " + status);
    }
}
