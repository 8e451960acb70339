/*
 * Wraps a native video decoder from the fg library. The constructor tries to load the library and
 * catches any Throwable, recording a flag and message instead of failing. Callers check isLoaded
 * before calling the native methods.
 */
package com.calbelio.app.decoder;

public class WPFFD {
    private boolean loaded;
    private String loadError;

    public native int consumeNalUnitsFromDirectBuffer(byte[] data, int length, long timestamp);

    public native long decodeFrameToDirectBuffer2(byte[] yData, byte[] uData, byte[] vData);

    public native int getHeight();

    public native int getWidth();

    public native void nativeDestroy();

    public native void nativeInit(int mode);

    public WPFFD() {
        try {
            System.loadLibrary("fg");
            this.loaded = true;
        } catch (Throwable e) {
            this.loaded = false;
            this.loadError = e.toString();
        }

    }

    public String getLoadError() {
        return this.loadError;
    }

    public boolean isLoaded() {
        return this.loaded;
    }
}
