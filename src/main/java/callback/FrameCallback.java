/*
 * Declares the once-a-second frame-count callback; implementers receive only the count.
 */
package callback;

/**
 * Told, once a second, how many frames H264Renderer drew in that second.
 */
public interface FrameCallback {
    void onFramesPerSecond(int count);
}
