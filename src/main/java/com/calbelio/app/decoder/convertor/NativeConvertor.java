/*
 * Wraps a native audio converter loaded from the "fg" library, configured with input and output
 * sample rates, channel counts, a quality and a flag. Each public method forwards straight to one
 * native method, and every one except configure passes nativeConvertorId as the handle. Callers
 * should check isLoaded() first, because calling a native method whose library is not loaded
 * throws UnsatisfiedLinkError.
 */
package com.calbelio.app.decoder.convertor;

import androidx.annotation.Keep;

import app.util.SystemUtils;

public class NativeConvertor {

    /**
     * Static, so it is shared by all instances: once one constructor loads the library, later
     * constructors return at once. It stays false on x86 or when loading fails, so each new
     * instance tries again.
     */
    private static boolean loaded;

    @Keep
    private long nativeConvertorId = 0L;

    public NativeConvertor() {
        if (loaded) {
            return;
        }
        // the native library is not loaded on x86
        if ("x86".equals(SystemUtils.Companion.resolveCpuAbi())) {
            return;
        }
        // Throwable is caught because a missing or incompatible library raises
        // UnsatisfiedLinkError, which is an Error rather than an Exception.
        try {
            System.loadLibrary("fg");
            loaded = true;
        } catch (Throwable throwable) {
            loaded = false;
        }
    }

    private native int _a1( int inSampleRate, int inChannels, int outSampleRate, int outChannels, int quality, int flag);

    private native int _a2(long nativeConvertorId, byte[] data, int length);

    private native int _a3(long nativeConvertorId);

    private native int _a4(long nativeConvertorId, byte[] data);

    private native void _a5(long nativeConvertorId);

    private native void _a6(long nativeConvertorId);

    public int configure( int inSampleRate, int inChannels, int outSampleRate, int outChannels, int quality, int flag) {
        return _a1( inSampleRate, inChannels, outSampleRate, outChannels, quality, flag);
    }

    public int decode(byte[] data) {
        return _a4(nativeConvertorId, data);
    }

    public int decodeChunk(byte[] data, int length) {
        return _a2(nativeConvertorId, data, length);
    }

    public void release() {
        _a5(nativeConvertorId);
    }

    public void reset() {
        _a6(nativeConvertorId);
    }

    public int getOutputLength(){
        return _a3(nativeConvertorId);
    }

    public boolean isLoaded(){
        return loaded;
    }

}
