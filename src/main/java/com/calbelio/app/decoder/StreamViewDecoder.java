/*
 * Feeds H.264 packets to a native decoder on a dedicated thread and passes the decoded Y, U and V
 * planes to an OpenGL renderer. feedData drops packets that arrive just after a stop, and while a
 * key frame is awaited it also drops anything but an IDR or SPS unit; it queues the rest in a
 * bounded queue. attachView accepts only a GLFrameSurface: it creates the native decoder, starts
 * the renderer and spawns the thread that takes, decodes, resizes and uploads frames. State
 * changes go to the listener. stop interrupts and joins that thread, so release can destroy the
 * native decoder afterwards.
 */
package com.calbelio.app.decoder;

import com.calbelio.app.decoder.h264.GLFrameSurface;
import com.calbelio.app.decoder.h264.H264Renderer;
import com.calbelio.base.interfaces.IViewDecoder;

import java.util.concurrent.LinkedBlockingQueue;

import callback.FrameCallback;
import app.util.Clock;
import app.util.Logger;

public class StreamViewDecoder implements IViewDecoder {
    private int frameHeight;
    private int frameWidth;
    /**
     * Created lazily in attachView and kept across stop, so later sessions reuse it; only release
     * destroys it and drops the reference.
     */
    private WPFFD decoder;
    private H264Renderer renderer;
    private IViewDecoder.StateListener listener;
    private Thread decodeThread;
    /**
     * Clock time of the last stop; feedData ignores packets that arrive within 200 of it.
     */
    private long lastStopTime = 0L;
    /**
     * True while the decode thread should keep looping. Set before the thread starts and cleared
     * by stop or by a failed library load; while it is true, attachView returns at once.
     */
    private boolean decoding = false;

    private boolean firstPacketSeen = false;
    private boolean secondPacketSeen = false;
    private boolean sizeReported = false;
    /**
     * While true, feedData discards packets that are not key frames; the first key packet accepted
     * clears it.
     */
    private boolean keyFrameRequested = false;
    /**
     * Set once a frame reaches a ready surface and reset by stop, so stall detection only begins
     * after something is on screen.
     */
    private boolean frameRendered = false;
    /**
     * Becomes true the first time the thread empties the queue after a frame has been rendered,
     * marking that playback has caught up with the feed.
     */
    private boolean queueDrained = false;

    // 缓存待解码的数据包，最多300个
    private final LinkedBlockingQueue<byte[]> packetQueue = new LinkedBlockingQueue<>(300);
    /**
     * Counts packets discarded while waiting for a key frame; at 10 the KEYFRAME notice is
     * repeated and the count restarts.
     */
    private int droppedPackets = 0;

    /**
     * Once playback has caught up, a backlog of 60 or more queued packets means decoding has
     * fallen behind. The backlog is then cleared and one key frame requested, so decoding resumes
     * at a decodable point instead of working through stale packets. The flag blocks further
     * requests until a key packet is accepted.
     */
    private void requestKeyFrameIfStalled() {
        if (this.frameRendered && this.queueDrained && this.packetQueue.size() >= 60 && !this.keyFrameRequested) {
            this.keyFrameRequested = true;
            if (this.listener != null) {
                this.listener.onStateChanged(IViewDecoder.State.KEYFRAME);
            }
            this.packetQueue.clear();
        }

    }

    /**
     * Takes the low five bits of the header byte as the NAL type, e.g. 0x65 & 0x1F = 5 and 0x67 &
     * 0x1F = 7. Null arrays and arrays of 4 bytes or fewer give false.
     */
    private boolean isKeyFrame(byte[] frame) {
        // NAL头位于前4字节之后
        final int NAL_LENGTH_OFFSET = 4;
        return frame != null &&
                frame.length >= NAL_LENGTH_OFFSET + 1 &&
                ((frame[NAL_LENGTH_OFFSET] & 0x1F) == 5 ||  // IDR帧
                        (frame[NAL_LENGTH_OFFSET] & 0x1F) == 7);    // SPS帧
    }

    @Override
    public void setStateListener(IViewDecoder.StateListener listener) {
        this.listener = listener;
    }

    @Override
    public void release() {
        this.stop();
        // The native destroy runs only when the library loaded; a decoder whose load failed is
        // simply dropped.
        if (this.decoder != null && this.decoder.isLoaded()) {
            this.decoder.nativeDestroy();
        }

        // With the reference cleared, the next attachView builds and initialises a fresh decoder.
        this.decoder = null;
    }

    @Override
    public void stop() {
        lastStopTime = Clock.instance.now();
        decoding = false;
        frameRendered = false;
        // Clearing these restarts stall detection from scratch in the next session.
        queueDrained = false;

        if (decodeThread != null) {
            // The interrupt wakes the thread if it is blocked in packetQueue.take; clearing
            // decoding ends the loop at its next check otherwise.
            decodeThread.interrupt();
            // The thread may be inside a native call; release() destroys the decoder only after it ends.
            try {
                decodeThread.join();
            } catch (InterruptedException e) {
                Logger.logException(e);
            }
            decodeThread = null;
        }

        // Runs after the join, so the finished thread cannot take from the queue; packets from the
        // old session never reach the next one.
        packetQueue.clear();

        if (renderer != null) {
            renderer.stop();
        }
    }

    @Override
    public void attachView(Object surface, int width, int height) {
        if (this.decoding) return;

        // Any other surface type is ignored without notice; this check is what makes the cast to
        // GLFrameSurface below hold.
        String surfaceClassName = surface.getClass().getSimpleName();
        if (!surfaceClassName.equals("GLFrameSurface")) {
            return;
        }
        Logger.debug("FFMPEG " + " " + width + " " + height);
        this.decoding = true;
        if (this.decoder == null) {
            this.decoder = new WPFFD();
            this.decoder.nativeInit(0);
        }

        // On a failed load, UNSUPPORTED is reported first and then the load error text, and no
        // renderer or thread is started.
        if (!this.decoder.isLoaded()) {
            // 本地库加载失败
            if (this.listener != null) {
                this.listener.onStateChanged(IViewDecoder.State.UNSUPPORTED);
                this.listener.onError(this.decoder.getLoadError());
            }
            decoding = false;
            return;
        }
        this.renderer = ((GLFrameSurface) surface).getRenderer();
        // The caller's size is only a starting value; the thread replaces it with the size the
        // decoder reports.
        this.frameWidth = width;
        this.frameHeight = height;
        // The callback body is empty, so the renderer's per-second frame counts go nowhere.
        this.renderer.setFrameCallback(new FrameCallback() {
            @Override
            public void onFramesPerSecond(int count) {
            }

        });
        // start also sizes the renderer's plane buffers through updateViewport, so they exist
        // before the thread's first upload.
        this.renderer.start();
        this.decodeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // START and STOP are both reported from the decode thread, not from the caller's
                // thread.
                if (StreamViewDecoder.this.listener != null) {
                    StreamViewDecoder.this.listener.onStateChanged(IViewDecoder.State.START);
                }

                byte[] yBytes = null;
                byte[] uBytes = null;
                byte[] vBytes = null;

                // The outer loop runs only once: after the inner loop ends, STOP is reported and
                // the method returns.
                while (true) {
                    while (StreamViewDecoder.this.decoding) {
                        // Checked before each take, so a backlog left by the previous packet is
                        // cleared before the next one is decoded.
                        StreamViewDecoder.this.requestKeyFrameIfStalled();

                        try {
                            byte[] video = StreamViewDecoder.this.packetQueue.take();
                            // Checked right after take, so the queue reads empty exactly when the
                            // thread has consumed the last pending packet.
                            if (StreamViewDecoder.this.frameRendered && !StreamViewDecoder.this.queueDrained && StreamViewDecoder.this.packetQueue.size() == 0) {
                                StreamViewDecoder.this.queueDrained = true;
                            }

                            // Only a return of 0 leads to sizing and decoding; any other value
                            // leaves the packet with the decoder and moves on to the next one.
                            if (StreamViewDecoder.this.decoder.consumeNalUnitsFromDirectBuffer(video, video.length, Clock.instance.now()) == 0) {
                                // Buffers are reallocated when the decoder reports a new width or
                                // height, or none exist yet. U and V are a quarter of Y each, so
                                // 800x480 gives 384000 bytes for Y and 96000 each for U and V.
                                if (StreamViewDecoder.this.frameWidth != StreamViewDecoder.this.decoder.getWidth() || yBytes == null ||
                                        StreamViewDecoder.this.frameHeight != StreamViewDecoder.this.decoder.getHeight() ||
                                        yBytes.length != StreamViewDecoder.this.frameWidth * StreamViewDecoder.this.frameHeight) {
                                    StreamViewDecoder.this.frameWidth = StreamViewDecoder.this.decoder.getWidth();
                                    StreamViewDecoder.this.frameHeight = StreamViewDecoder.this.decoder.getHeight();
                                    yBytes = new byte[StreamViewDecoder.this.frameWidth * StreamViewDecoder.this.frameHeight];
                                    uBytes = new byte[StreamViewDecoder.this.frameWidth * StreamViewDecoder.this.frameHeight / 4];
                                    vBytes = new byte[StreamViewDecoder.this.frameWidth * StreamViewDecoder.this.frameHeight / 4];
                                    if (StreamViewDecoder.this.renderer != null) {
                                        // The renderer reallocates its own buffers to the same
                                        // size and recomputes its aspect-ratio vertices.
                                        StreamViewDecoder.this.renderer.updateViewport(StreamViewDecoder.this.frameWidth, StreamViewDecoder.this.frameHeight);
                                    }
                                }

                                // A negative result skips the frame without notice; a non-negative
                                // one means the three arrays were filled.
                                if (StreamViewDecoder.this.decoder.decodeFrameToDirectBuffer2(yBytes, uBytes, vBytes) >= 0L) {
                                    // sizeReported is never reset, not even by stop, so
                                    // onSizeChanged fires once for the life of this object.
                                    if (!StreamViewDecoder.this.sizeReported && StreamViewDecoder.this.listener != null) {
                                        StreamViewDecoder.this.listener.onSizeChanged(StreamViewDecoder.this.frameWidth, StreamViewDecoder.this.frameHeight);
                                        StreamViewDecoder.this.sizeReported = true;
                                    }

                                    // Frames decoded before the GL surface is ready are dropped,
                                    // and frameRendered stays false until one is shown.
                                    if (StreamViewDecoder.this.renderer != null && StreamViewDecoder.this.renderer.isSurfaceReady()) {
                                        StreamViewDecoder.this.renderer.uploadFrame(yBytes, uBytes, vBytes);
                                        //这个是用来跳过 是否需要 请求关键帧 控制的
                                        StreamViewDecoder.this.frameRendered = true;
                                    }
                                }
                            }
                        } catch (InterruptedException e) {
                            // Breaking out rather than returning lets the thread still report
                            // STOP.
                            Logger.logException(e);
                            break;
                        }
                    }

                    if (StreamViewDecoder.this.listener != null) {
                        StreamViewDecoder.this.listener.onStateChanged(IViewDecoder.State.STOP);
                    }

                    return;
                }
            }
        });
        this.decodeThread.start();
    }

    @Override
    public void notifyState(int code, Object data) {
    }

    public void flush() {
    }

    @Override
    public void feedData(byte[] buffer, int length) {
        // Null or zero-length input is ignored; otherwise the whole array is queued, whatever
        // length says.
        if (buffer != null && length != 0) {
            // Example: after a stop at 1000, a packet at 1150 is dropped and one at 1201 is kept.
            if (Clock.instance.now() - lastStopTime <= 200L) {
                return;
            }

            if (keyFrameRequested && !isKeyFrame(buffer)) {
                if (++droppedPackets >= 10) {
                    if (this.listener != null) {
                        this.listener.onStateChanged(IViewDecoder.State.KEYFRAME);
                    }
                    droppedPackets = 0;
                }
                return;
            }
            // Any accepted packet resets the discard count.
            droppedPackets = 0;

            if (!firstPacketSeen) {
                firstPacketSeen = true;
            } else if (!secondPacketSeen) {
                secondPacketSeen = true;
            }

            // Accepting a packet ends any wait for a key frame, because this point is reached only
            // by a key packet or while no wait is active.
            keyFrameRequested = false;
            // offer never blocks: when the queue already holds 300 packets, this packet is simply
            // dropped.
            packetQueue.offer(buffer);
        }
    }

    public boolean isAvailable() {
        return true;
    }

}
