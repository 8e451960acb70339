package com.calbelio.base.interfaces;

/**
 * One video decoder: MediaCodecDecoder (CODEC) and StreamViewDecoder (FFMPEG, OPEN_H264) both
 * serve it; DecoderManager builds the one the decodeMode setting names.
 */
public interface IViewDecoder {

    enum State {
        START,
        STOP,
        RESTART,
        UNSUPPORTED,
        KEYFRAME
    }

    interface StateListener {
        void onStateChanged(State state);

        void onSizeChanged(int width, int height);

        void onError(String error);
    }

    void setStateListener(StateListener listener);

    /**
     * Hands the view the decoder draws on (a SurfaceView or TextureView for MediaCodecDecoder, a
     * GLFrameSurface for StreamViewDecoder) and the video size.
     */
    void attachView(Object view, int width, int height);

    void feedData(byte[] data, int length);

    /**
     * Code 0: whether a key frame is needed after a backlog (Boolean); code 2: drop queued frames.
     */
    void notifyState(int code, Object value);

    void stop();

    void release();
}
