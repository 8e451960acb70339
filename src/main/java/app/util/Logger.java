/*
 * Appends timestamped lines to one text file per process, named after the day the first line was
 * written, in a "log" folder under the external cache directory. Logging is on only if the saveLog
 * setting was true when the class loaded; debug, warn and error use Android priorities 3, 5 and 6
 * and all pass through log into the synchronized writeLine. The first written line creates the
 * file, removes log files a day old or more, and writes a header with time, SDK level and the
 * AppState device model, brand and id. Tags are accepted but not written.
 */
package app.util;

import android.os.Build;

import app.state.AppState;

import com.calbelio.b.BaseApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

public class Logger {
    private static boolean enabled;
    private static final Calendar calendar;
    private static String logFileName;
    private static FileOutputStream logStream;

    static {
        // Read once; a later change to the setting has no effect until the process restarts, and
        // writeLine can switch logging off for good.
        enabled = BaseApplication.appContextHolder.getContext().getBooleanSetting("saveLog", false);
        calendar = Calendar.getInstance();
        logStream = null;
    }

    /**
     * Adds the CRLF ending before writing; error("x") becomes writeLine(6, "x\r\n").
     */
    private static void log(int level, final String tag, final String message) {
        if (message != null && enabled) {
            writeLine(level, message + "\r\n");
        }
    }

    public static void debug(String message) {
        log(3, "DPL", message);
    }

    public static void debugWithTag(String tag, String message) {
        log(3, tag, message);
    }

    /**
     * Deletes log files ("log*.txt") last modified 86400000 ms (24 h) or more ago. A failed delete
     * is logged, not thrown.
     */
    private static void deleteExpiredLogs(File dir) {
        // listFiles gives null when the directory cannot be read, which ends the sweep.
        final File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        final int length = files.length;
        for (int i = 0; i < length; ++i) {
            final File logFile = files[i];
            // Age is measured against the wall clock, so a file last modified exactly 24 h ago is
            // deleted too.
            if (logFile.getName().startsWith("log") && logFile.getName().endsWith(".txt")
                    && System.currentTimeMillis() - logFile.lastModified() >= 86400000L) {
                // These messages recurse into writeLine on the same thread; during first-line
                // setup logStream is still null, so they are dropped.
                if (!logFile.delete()) {
                    error("log delete failed: " + logFile.getName());
                } else {
                    debug("delete expire log file " + logFile.getName());
                }
            }
        }
    }

    public static void error(String message) {
        log(6, "DPL", message);
    }

    public static void logException(String tag, Throwable exception) {
        if (exception == null) {
            return;
        }
        // toString is written only when the message is non-null; stack frames are written either
        // way, and causes are not followed.
        final String message = exception.getMessage();
        if (message != null) {
            log(6, tag, exception.toString());
        }
        final StackTraceElement[] stackTrace = exception.getStackTrace();
        for (int i = 0, length = stackTrace.length; i < length; ) {
            log(6, tag, stackTrace[i].toString());
            i++;
        }
        // Prints to standard error even when file logging is off.
        exception.printStackTrace();
    }

    public static void logException(Throwable exception) {
        logException("DPL", exception);
    }

    /**
     * Maps priorities to logcat letters; any other level gives an empty string, so the line starts
     * with a space.
     */
    private static String levelName(int level) {
        String str;
        switch (level) {
            case 6:
                str = "E";
                break;
            case 5:
                str = "W";
                break;
            case 4:
                str = "I";
                break;
            case 3:
                str = "D";
                break;
            case 2:
                str = "V";
                break;
            default:
                str = "";
        }
        return str;
    }

    private static synchronized void writeLine(int level, String message) {
        Calendar calendar = Logger.calendar;
        // The shared Calendar is changed only here, under the class lock this static synchronized
        // method holds.
        calendar.setTimeInMillis(System.currentTimeMillis());
        StringBuilder sb = new StringBuilder();
        // Fields are not zero-padded: 9 h 5 min 3 s 7 ms gives "9:5:3:7 ".
        sb.append(calendar.get(Calendar.HOUR_OF_DAY));
        sb.append(':');
        sb.append(calendar.get(Calendar.MINUTE));
        sb.append(':');
        sb.append(calendar.get(Calendar.SECOND));
        sb.append(':');
        sb.append(calendar.get(Calendar.MILLISECOND));
        sb.append(' ');
        String timeStamp = sb.toString();
        // Runs only until logFileName is set; since it is set before the file opens, a failed open
        // is not retried and later lines are skipped.
        if (logFileName == null && enabled) {
            // Re-enters the Logger.class lock this method already holds.
            synchronized (Logger.class) {
                if (logFileName == null) {
                    sb = new StringBuilder();
                    sb.append(calendar.get(Calendar.YEAR));
                    sb.append('_');
                    // Calendar.MONTH counts from 0, so 1 is added to get the usual month number.
                    sb.append(calendar.get(Calendar.MONTH) + 1);
                    sb.append('_');
                    sb.append(calendar.get(Calendar.DAY_OF_MONTH));
                    String dateString = sb.toString();
                    StringBuilder sb2 = new StringBuilder();
                    sb2.append("log");
                    sb2.append(dateString);
                    sb2.append(".txt");
                    // The name stays fixed for the rest of the process, so lines written after
                    // midnight go to the first day's file.
                    logFileName = sb2.toString();
                    BaseApplication.AppContextHolder holder = BaseApplication.appContextHolder;
                    File logDir = new File(holder.getContext().getExternalCacheDir(), "log");
                    // If the folder is missing and cannot be created, files go straight into the
                    // external cache directory.
                    if (!logDir.exists() &&
                            !logDir.mkdirs()) {
                        logDir = holder.getContext().getExternalCacheDir();
                    }
                    // When the fallback directory is null, logging is switched off and this
                    // message is lost.
                    if (logDir != null) {
                        try {
                            deleteExpiredLogs(logDir);
                        } catch (Exception exception) {
                        }
                        File logFile = new File(logDir, logFileName);
                        StringBuilder sbFileInfo = new StringBuilder();
                        sbFileInfo.append("\r\n#### saveTime:");
                        sbFileInfo.append(timeStamp);
                        sbFileInfo.append(" ");
                        sbFileInfo.append(Build.VERSION.SDK_INT);
                        sbFileInfo.append(" ");
                        sbFileInfo.append(AppState.instance.getDeviceModel());
                        sbFileInfo.append(" ");
                        sbFileInfo.append(AppState.instance.getDeviceBrand());
                        sbFileInfo.append(" ");
                        sbFileInfo.append(AppState.instance.getDeviceId());
                        sbFileInfo.append(" ");
                        sbFileInfo.append("\r\n");
                        String fileInfo = sbFileInfo.toString();
                        try {
                            // Opened in append mode, so a new process on the same day adds another
                            // header to the same file.
                            logStream = new FileOutputStream(logFile, true);
                            logStream.write(fileInfo.getBytes());
                            logStream.flush();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        enabled = false;
                        return;
                    }
                }
            }
        }
        // Each line is the level letter, a space, the timestamp, then the message with its CRLF,
        // flushed at once.
        if (logStream != null) {
            try {
                logStream.write((levelName(level) + " ").getBytes());
                logStream.write(timeStamp.getBytes());
                logStream.write(message.getBytes());
                logStream.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void warn(String message) {
        log(5, "DPL", message);
    }
}
