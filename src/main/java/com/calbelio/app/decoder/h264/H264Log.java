/*
 * Discards debug messages and sends errors to Android's log with the exception message.
 */
package com.calbelio.app.decoder.h264;

import android.util.Log;

class H264Log {
    // 调试日志不输出
    static void debug(String msg) {
    }
    static void logError(String msg, Exception ex) {
        Log.e("WWPOpenH264", ex!=null?(msg+" "+ex.getMessage()):(msg+" null"));
    }
}
