/*
 * Decodes a stream of H.264 frames onto a view's Surface with Android MediaCodec. feedData queues
 * each frame and can also copy it to a dump file. Together with attachView, it triggers
 * initDecoder, which creates and starts the codec only once both a surface and a frame are
 * present. Frames then leave frameQueue through manageQueue, pollFrame and queueInput, either in
 * codec callbacks (async mode) or on a decode thread. Decoded buffers are released to the surface
 * by drainOutput or by the output callback. stop tears all of this down and reports STOP, and a
 * later attachView plus feedData can start decoding again.
 */
package com.calbelio.app.decoder

import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Build
import android.os.SystemClock
import android.view.Surface
import android.view.SurfaceView
import android.view.TextureView
import parser.SpsParser
import app.util.Clock
import app.util.Logger
import app.util.SystemUtils
import com.calbelio.b.BaseApplication
import com.calbelio.base.interfaces.IViewDecoder
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicInteger

/**
 * 使用MediaCodec的视频解码器。
 */
class MediaCodecDecoder : IViewDecoder {

    /**
     * equals and hashCode compare the array contents, because the generated data-class versions
     * would compare array references only.
     */
    private data class H264Data(val h264: ByteArray, val time: Long) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false
            other as H264Data
            if (!h264.contentEquals(other.h264)) return false
            return time == other.time
        }

        override fun hashCode(): Int {
            return h264.contentHashCode() * 31 + time.hashCode()
        }
    }

    private var dumpStream: FileOutputStream? = null
    /**
     * Null means the "save_h264" setting has not been read yet for this session.
     */
    private var saveH264Enabled: Boolean? = null
    private var dumpFileName: String? = null
    private var debugLog = false

    /**
     * This starts at 0, so dequeueOutputBuffer does not wait at first. manageQueue sets it to 1000
     * / fps * 10 in integer maths: at 30 fps that is 33 * 10 = 330 µs.
     */
    private var timeoutUs: Long = 0
    private val bufferInfo = MediaCodec.BufferInfo()
    private var mediaCodec: MediaCodec? = null
    private var mediaFormat: MediaFormat? = null
    private var surface: Surface? = null
    private var stateListener: IViewDecoder.StateListener? = null

    private var running = false

    /**
     * The queue's capacity stays fixed at 180 from construction. manageQueue later sets this field
     * to fps, so afterwards it only sets the flush threshold in manageQueue.
     */
    private var frameQueueLimit: Int = 180
    private val frameQueue = LinkedBlockingQueue<H264Data>(frameQueueLimit)
    private var receivedFrames: Long = 0
    private var decodedFrames: Long = 0
    private var width = 0
    private var height = 0
    // Read here as well as in startDecoding: async input callbacks can come before that.
    private var fps = BaseApplication.getInstance().getIntSetting("carplayFps", 30)

    /**
     * Set through notifyState code 0. It turns on the backlog flush in manageQueue.
     */
    private var needKeyFrame = false

    /**
     * While this is true, manageQueue drops non-key frames from the head of the queue and
     * queueInput submits them as zero-length buffers, until a key frame clears it.
     */
    private var waitingKeyFrame = false

    /**
     * Set by the first feedData call. initDecoder will not create a codec without it.
     */
    private var frameReceived = false

    /**
     * True from configureCodec until queueInput submits a polled frame. Until then the threads
     * sleep instead of draining output, and manageQueue keeps recomputing the limit and timeout.
     */
    private var waitingFirstFrame = true

    /**
     * The black-screen checks use this flag: 3 s after thread creation in thread mode, and 5 s
     * after callback setup in async mode.
     */
    private var hasOutput = false
    private var renderCount = 0

    /**
     * The bytes between the first two start codes of the first key frame. They are parsed once to
     * report the video size.
     */
    private var spsData: ByteArray? = null
    private var firstKeyFrame: ByteArray? = null

    private var inputCount: Long = 0
    private val pendingCount = AtomicInteger(0)

    private val surfaceLock = Any()
    private val fileLock = Any()

    private var renderThread: Thread? = null
    private var decodeThread: Thread? = null

    private var receivedInInterval = 0
    private var renderedInInterval = 0
    private var queuedInInterval = 0
    private var lastStatsTime = Clock.instance.now()

    /**
     * Loaded from "prevBlurredScreen". When it is on, manageQueue asks for a key frame whenever
     * pollFrame has seen none for 10 s.
     */
    private var prevBlurred = false
    private var lastKeyFrameTime: Long = 0

    /**
     * Chosen in configureCodec. When it is true, codec callbacks do the work and no threads are
     * started.
     */
    private var asyncMode = false
    /**
     * When true, draining output moves to the "video_render" thread and the decode thread only
     * feeds input.
     */
    private var renderThreadEnabled = false

    override fun setStateListener(listener: IViewDecoder.StateListener?) {
        stateListener = listener
    }

    /**
     * Clearing spsData as well makes the next stream's size be parsed and reported again.
     */
    override fun release() {
        stop()
        spsData = null
    }

    /**
     * The dump file is closed under fileLock, so a concurrent feedData either writes before the
     * close or finds dumpStream null. releaseCodec joins the threads before the codec is stopped.
     * The counters and the first key frame are then reset, and STOP is reported last.
     */
    override fun stop() {
        Logger.debug("a $receivedFrames, d $decodedFrames, i $inputCount")

        synchronized(fileLock) {
            Clock.instance.now()
            dumpStream?.flush()
            dumpStream?.close()
            dumpStream = null
            // Resetting to null makes the next feedData read the "save_h264" setting again and open
            // a new timestamped dump file.
            saveH264Enabled = null
        }

        releaseCodec()
        surface = null
        frameReceived = false
        firstKeyFrame = null
        hasOutput = false
        frameQueue.clear()
        receivedFrames = 0
        decodedFrames = 0
        inputCount = 0
        pendingCount.set(0)
        stateListener?.onStateChanged(IViewDecoder.State.STOP)
    }

    fun needsRender(): Boolean {
        return false
    }

    fun render() {
    }

    override fun attachView(view: Any?, w: Int, h: Int) {
        // A view is taken only while no surface is held, and it is matched by its exact simple
        // class name. A second attach, or a subclass of either view type, returns without changing
        // the size. A null view throws here when no surface is held.
        if (surface == null && view!!.javaClass.simpleName == "SurfaceView") {
            surface = (view as SurfaceView).holder.surface
        } else if (surface == null && view!!.javaClass.simpleName == "TextureView") {
            surface = Surface((view as TextureView).surfaceTexture)
        } else {
            return
        }

        // If the size is not positive, the surface is kept but decoding does not start here. The
        // first frame's initDecoder then stops at its size check.
        if (w > 0 && h > 0) {
            Logger.debug("SDS $w $h")
            width = w
            height = h
            initDecoder()
        }
    }

    @Throws(IOException::class)
    override fun feedData(data: ByteArray?, length: Int) {
        if (data == null) {
            Logger.warn("data is null")
            return
        }

        // The setting is read on the first call after construction or stop. When it is enabled, a
        // timestamped .h264 file is opened in the "h264" cache directory.
        if (saveH264Enabled == null) {
            saveH264Enabled = BaseApplication.getInstance().getBooleanSetting("save_h264", false)
            if (saveH264Enabled == true) {
                val dateFormat = SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault())
                dumpFileName = "H_${dateFormat.format(Date())}.h264"
                val dumpDir = SystemUtils.getCacheDirectory("h264")
                val file = File(dumpDir, dumpFileName!!)
                dumpStream = FileOutputStream(file)
            }
        }

        synchronized(fileLock) { dumpStream?.write(data, 0, length) }

        // The first key frame is kept by reference. It is used for SPS extraction and as the gate
        // in feedInput.
        if (firstKeyFrame == null && isKeyFrame(data)) {
            firstKeyFrame = data
        }

        // The time field is always 0; queueInput stamps buffers with Clock.instance.now() instead.
        if (!frameQueue.offer(H264Data(data, 0))) {
            Logger.warn("buffer full!")
        } else {
            receivedFrames++
            receivedInInterval++
        }

        // Only the first frame triggers initDecoder, which does nothing until a surface is
        // attached.
        if (!frameReceived) {
            frameReceived = true
            initDecoder()
        }
    }

    // 0：是否需要关键帧；2：清空帧队列
    override fun notifyState(code: Int, value: Any?) {
        // Code 0 needs a Boolean value, otherwise the cast throws. Codes other than 0 and 2 are
        // ignored.
        if (code == 0) {
            needKeyFrame = value as Boolean
        } else if (code == 2) {
            frameQueue.clear()
        }
    }

    /**
     * The instance lock serialises initDecoder calls from attachView and feedData. running is set
     * before configure, so async callbacks that arrive right after start pass their running check.
     * Any exception, such as an unknown "videoDecoder" name, is reported as UNSUPPORTED.
     */
    @Synchronized
    private fun initDecoder() {
        Logger.debug("initSurfaceConfig")
        synchronized(surfaceLock) {
            if (surface == null) {
                Logger.debug("surface is null")
                return
            }
            if (!frameReceived) {
                Logger.debug("not received a frame")
                return
            }
            if (running) {
                Logger.debug("is running")
                return
            }
        }

        try {
            val customDecoder = BaseApplication.getInstance().getSetting("videoDecoder", "")
            // A non-empty "videoDecoder" setting picks a codec by name. Otherwise the platform's
            // default AVC decoder is used.
            mediaCodec = if (customDecoder.toString().isNotEmpty()) {
                Logger.debug("use $customDecoder")
                MediaCodec.createByCodecName(customDecoder.toString())
            } else {
                MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
            }
            if (width <= 0 || height <= 0) {
                Logger.error("size error")
                return
            }
            mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height)
            running = true
            configureCodec(mediaFormat!!, surface)
            startDecoding()
        } catch (e: Exception) {
            Logger.logException(e)
            e.printStackTrace()
            stateListener?.onStateChanged(IViewDecoder.State.UNSUPPORTED)
        }
    }

    /**
     * The threads are stopped and joined first, so no loop uses the codec while it is stopped and
     * released.
     */
    private fun releaseCodec() {
        stopThreads()
        try {
            if (mediaCodec != null) {
                mediaCodec!!.stop()
                mediaCodec!!.release()
            }
        } catch (e: Exception) {
            Logger.logException(e)
            // stop throws on a codec in error or never configured; it is still released.
            mediaCodec?.release()
        }
        mediaCodec = null
    }

    /**
     * Each ready buffer is released to the surface. Any negative index, including try-again and
     * format-changed, ends the loop until the next call. The codec is read again on each pass, so
     * the loop stops once running clears or mediaCodec becomes null.
     */
    private fun drainOutput() {
        var codec = mediaCodec ?: return
        var index = codec.dequeueOutputBuffer(bufferInfo, timeoutUs)
        while (index >= 0) {
            codec = mediaCodec!!
            releaseOutput(codec, index)
            if (!running) return
            codec = mediaCodec ?: return
            index = codec.dequeueOutputBuffer(bufferInfo, timeoutUs)
        }
    }

    private fun releaseOutput(codec: MediaCodec, index: Int) {
        decodedFrames++
        val render = surface?.isValid == true
        codec.releaseOutputBuffer(index, render)
        renderCount++
        renderedInInterval++
        hasOutput = true
    }

    /**
     * setCallback must come before configure for MediaCodec's async mode, which is why
     * configureCodec calls this first.
     */
    private fun setupAsyncCallback() {
        Logger.debug("async decoder")
        val startTime = Clock.instance.now()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mediaCodec?.setCallback(object : MediaCodec.Callback() {
                override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {
                    // Queue upkeep runs on every input buffer. With an empty queue, queueInput
                    // still returns the buffer empty, because async mode never waits for the first
                    // frame.
                    manageQueue()
                    if (index < 0 || !running) return
                    try {
                        val buffer = codec.getInputBuffer(index)!!
                        queueInput(codec, index, buffer)
                    } catch (e: Exception) {
                        Logger.error("input exception ${e.message}")
                        Logger.logException(e)
                        if (running) notifyRestart()
                    }
                    // If no output has appeared 5 s after the callback was set up, a restart is
                    // requested. The check repeats on every later input buffer until output
                    // appears.
                    if (!hasOutput && Clock.instance.isElapsed(startTime, 5000)) {
                        Logger.warn("maybe black screen")
                        notifyRestart()
                    }
                }

                override fun onOutputBufferAvailable(codec: MediaCodec, index: Int, info: MediaCodec.BufferInfo) {
                    if (index < 0 || !running) return
                    val keyFrame = firstKeyFrame
                    // The SPS is taken from the first key frame on the first output buffer that
                    // finds it missing.
                    if (spsData == null && keyFrame != null) {
                        extractSps(keyFrame)
                    }
                    if (!running) return
                    try {
                        releaseOutput(codec, index)
                    } catch (e: Exception) {
                        Logger.error("output exception ${e.message}")
                        Logger.logException(e)
                        if (running) notifyRestart()
                    }
                }

                override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) {
                    Logger.error("async decode onError")
                    Logger.logException(e)
                    if (running) notifyRestart()
                }

                override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {}
            })
        }
    }

    private fun startThreads() {
        createThreads()
        decodeThread?.start()
        if (renderThreadEnabled) {
            renderThread?.name = "video_render"
            renderThread?.start()
        }
    }

    /**
     * fps and prevBlurred are reloaded for each start. Threads run only in synchronous mode.
     */
    private fun startDecoding() {
        stateListener?.onStateChanged(IViewDecoder.State.START)
        fps = BaseApplication.getInstance().getIntSetting("carplayFps", 30)
        prevBlurred = BaseApplication.getInstance().getBooleanSetting("prevBlurredScreen", false)
        Logger.debug("current set fps $fps $prevBlurred")
        if (!asyncMode) {
            startThreads()
        }
    }

    private fun notifyRestart() {
        stateListener?.onStateChanged(IViewDecoder.State.RESTART)
    }

    /**
     * 从H.264格式的数据中提取SPS信息，并通知视频尺寸。
     */
    private fun extractSps(bytes: ByteArray) {
        // The frame must begin with a 00 00 00 01 start code. The next start code is searched from
        // index 4 up to half the length. Example: with 10 bytes after the first start code and the
        // next one at index 14, spsData is bytes 4 to 13 (10 bytes), but only if the frame is
        // longer than 28 bytes. If nothing is found, nothing is reported and the callers try again
        // later. A frame shorter than 4 bytes throws.
        if (bytes[0] == 0.toByte() && bytes[1] == 0.toByte() && bytes[2] == 0.toByte() && bytes[3] == 1.toByte()) {
            val length = bytes.size
            var i = 4
            while (i < length / 2) {
                if (bytes[i] == 0.toByte() && bytes[i + 1] == bytes[i] && bytes[i + 2] == bytes[i] && bytes[i + 3] == 1.toByte()) {
                    if (spsData == null) {
                        spsData = ByteArray(i - 4)
                        System.arraycopy(bytes, 4, spsData!!, 0, spsData!!.size)
                    }
                    break
                }
                i++
            }
            spsData?.let {
                val size = SpsParser().setData(it).build()
                Logger.debug("h264 size:$size")
                stateListener?.onSizeChanged(size.x, size.y)
            }
        }
    }

    private fun isKeyFrame(bytes: ByteArray?): Boolean {
        if (bytes == null || bytes.size < 5) return false
        // The NAL type is the low 5 bits of byte 4, which assumes a 4-byte start code. A byte of
        // 0x65 gives 5, an IDR slice, and 7 is an SPS.
        val nalType = bytes[4].toInt() and 0x1F
        return nalType == 5 || nalType == 7
    }

    private fun stopThreads() {
        // running is cleared first so both loops exit. Interrupting ends any blocking wait, and
        // join then ensures both threads have finished before the fields are cleared.
        running = false
        decodeThread?.interrupt()
        renderThread?.interrupt()
        decodeThread?.join()
        renderThread?.join()
        decodeThread = null
        renderThread = null
    }

    private fun manageQueue() {
        // Once output has begun and key frames are needed, a backlog of at least frameQueueLimit
        // frames (fps, so about a second of video) is dropped, and a key frame is awaited and
        // requested.
        if (hasOutput && needKeyFrame && frameQueue.size >= frameQueueLimit) {
            Logger.warn("before decode frame delay,need key frame" + frameQueue.size + " " + frameQueueLimit)
            waitingKeyFrame = true
            frameQueue.clear()
            stateListener?.onStateChanged(IViewDecoder.State.KEYFRAME)
        }

        // With prevBlurred on and frames waiting, a key frame is requested at most every 10 s
        // unless pollFrame has seen one.
        if (prevBlurred && !frameQueue.isEmpty() && Clock.instance.isElapsed(lastKeyFrameTime, 10000)) {
            stateListener?.onStateChanged(IViewDecoder.State.KEYFRAME)
            lastKeyFrameTime = Clock.instance.now()
        }

        // 等待关键帧时丢弃队首的非关键帧
        if (waitingKeyFrame && !frameQueue.isEmpty()) {
            var next = frameQueue.peek()
            while (next != null) {
                if (isKeyFrame(next.h264)) break
                frameQueue.poll()
                if (frameQueue.isEmpty()) {
                    stateListener?.onStateChanged(IViewDecoder.State.KEYFRAME)
                    break
                }
                next = frameQueue.peek()
            }
        }

        // Until the first frame is queued, the limit follows fps. At 30 fps the timeout is 1000 /
        // 30 = 33, times 10 = 330 µs.
        if (waitingFirstFrame) {
            frameQueueLimit = fps
            timeoutUs = 1000 / frameQueueLimit * 10L
        }

        // The counters cover a 60 s window and are logged only when debugLog is on.
        if (Clock.instance.isElapsed(lastStatsTime, 60000)) {
            lastStatsTime = Clock.instance.now()
            if (debugLog) {
                Logger.debug("r $receivedInInterval d $queuedInInterval s $renderedInInterval")
            }
            receivedInInterval = 0
            queuedInInterval = 0
            renderedInInterval = 0
        }
    }

    private fun configureCodec(format: MediaFormat, surface: Surface?) {
        if (mediaCodec == null) return
        mediaFormat = format
        waitingFirstFrame = true
        asyncMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                BaseApplication.getInstance().getBooleanSetting("asyncDecoder", false)
        // The order matters: callback, then configure, then start.
        if (asyncMode) {
            setupAsyncCallback()
        }
        mediaCodec?.configure(format, surface, null, 0)
        mediaCodec?.start()
    }

    private fun feedInput(): Boolean {
        // Until a key frame has arrived nothing is dequeued, so earlier frames stay in the queue.
        // The wait for an input buffer is at most 1000 µs.
        if (firstKeyFrame == null) return false
        val inputBuffers = mediaCodec!!.inputBuffers
        val inputIndex = mediaCodec?.dequeueInputBuffer(1000) ?: -1
        if (inputIndex < 0) return false
        val inputBuffer = inputBuffers[inputIndex]
        return queueInput(mediaCodec!!, inputIndex, inputBuffer)
    }

    private fun queueInput(codec: MediaCodec, index: Int, buffer: ByteBuffer): Boolean {
        val polled = pollFrame()
        if (polled == null) {
            // In synchronous mode before the first frame, the dequeued buffer is left unqueued.
            // Otherwise an empty buffer is returned to the codec.
            if (waitingFirstFrame && !asyncMode) {
                Logger.error("waiting for first frame but get failed")
                return false
            }
            codec.queueInputBuffer(index, 0, 0, Clock.instance.now(), 0)
            return true
        }

        val frameLength = polled.size
        var written = 0
        // A non-key frame that arrives while waiting for a key frame is queued with length 0, so
        // it is dropped. A frame larger than the buffer is cut to buffer.remaining().
        if (!waitingKeyFrame || isKeyFrame(polled)) {
            waitingKeyFrame = false
            written = frameLength.coerceAtMost(buffer.remaining())
            buffer.put(polled, 0, written)
        }
        codec.queueInputBuffer(index, 0, written, Clock.instance.now(), 0)
        queuedInInterval++
        waitingFirstFrame = false
        return true
    }

    private fun pollFrame(): ByteArray? {
        val polled = frameQueue.poll()
        // An empty frame array is treated like an empty queue.
        if (polled == null || polled.h264.isEmpty()) return null
        if (prevBlurred && isKeyFrame(polled.h264)) {
            lastKeyFrameTime = Clock.instance.now()
        }
        return polled.h264
    }

    private fun createThreads() {
        val startTime = Clock.instance.now()
        // Each pass feeds one frame if any is queued, then drains output unless a render thread is
        // used. Any exception other than an interrupt requests a restart and ends the thread.
        decodeThread = Thread {
            while (running) {
                var restart = false
                if (frameQueue.size > 0) {
                    manageQueue()
                    try {
                        feedInput()
                    } catch (e: Exception) {
                        Logger.error("decoder thread exception ${e.message}")
                        Logger.logException(e)
                        if (running) restart = true
                    }
                }

                if (restart) {
                    notifyRestart()
                    break
                }

                if (renderThreadEnabled) continue

                if (spsData == null) {
                    val keyFrame = firstKeyFrame
                    if (keyFrame != null) {
                        extractSps(keyFrame)
                    }
                }

                // Before the first frame is submitted, the thread sleeps 1 ms per pass instead of
                // draining.
                if (waitingFirstFrame) {
                    SystemClock.sleep(1)
                    continue
                }

                if (!running) return@Thread

                try {
                    drainOutput()
                } catch (e: Exception) {
                    if (e !is InterruptedException) {
                        Logger.error("decoder thread show exception ${e.message}")
                        Logger.logException(e)
                        if (running) restart = true
                    }
                }

                if (restart) {
                    notifyRestart()
                    break
                }

                // If no output has appeared 3 s after the threads were created, a restart is
                // requested and the loop ends.
                if (hasOutput || !Clock.instance.isElapsed(startTime, 3000)) continue
                Logger.warn("maybe black screen")
                notifyRestart()
                break
            }
        }

        if (renderThreadEnabled) {
            // Same drain, restart and black-screen steps as the decode thread, without feeding
            // input.
            renderThread = Thread {
                while (running) {
                    if (spsData == null) {
                        val keyFrame = firstKeyFrame
                        if (keyFrame != null) {
                            extractSps(keyFrame)
                        }
                    }

                    if (waitingFirstFrame) {
                        SystemClock.sleep(1)
                        continue
                    }

                    if (!running) break

                    var restart = false
                    try {
                        drainOutput()
                    } catch (e: Exception) {
                        if (e !is InterruptedException) {
                            Logger.error("render thread exception ${e.message}")
                            Logger.logException(e)
                            if (running) restart = true
                        }
                    }

                    if (restart) {
                        notifyRestart()
                        break
                    }

                    if (hasOutput || !Clock.instance.isElapsed(startTime, 3000)) continue
                    Logger.warn("maybe black screen")
                    notifyRestart()
                    break
                }
            }
        }

        decodeThread?.name = "h264"
    }
}
