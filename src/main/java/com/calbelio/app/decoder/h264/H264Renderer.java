/*
 * Draws YUV frames with OpenGL ES 2.0 on a GLSurfaceView, letterboxing so the video keeps its
 * aspect ratio. A producer thread calls updateViewport when the frame size changes and uploadFrame
 * to copy planes into ByteBuffers, then asks the view to render. The GL thread's onDrawFrame then
 * uploads those buffers as textures and draws. Copies, buffer swaps and draws hold the renderer's
 * lock, so a draw never reads half-written planes. start must precede drawing and launches a timer
 * that reports frames drawn per second; stop cancels it and marks the surface not ready until a GL
 * surface callback sets it again.
 */
package com.calbelio.app.decoder.h264;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import callback.FrameCallback;

/**
 * 功能：OpenGl渲染YUV视频帧，根据画布与视频的宽高比调整顶点，保持视频比例
 */
public class H264Renderer implements GLSurfaceView.Renderer {

    private GLSurfaceView surfaceView; //渲染画布
    /**
     * Built in onSurfaceCreated and drawn in onDrawFrame, so all its GL calls run on the GL
     * thread.
     */
    private YuvShaderProgram program = new YuvShaderProgram(0);  //opengl 数据渲染管理器
    private FrameCallback frameCallback; //每秒帧数回调

    /**
     * These defaults size the buffers when start runs before any real frame size is known.
     */
    private int videoWidth = 800; //视频帧的宽
    private int videoHeight = 480; //视频帧的高
    /**
     * Stays 0 until onSurfaceChanged; while either view dimension is 0, updateViewport leaves the
     * vertices as they are.
     */
    private int viewWidth;//画布的宽
    private int viewHeight;//画布的高

    private ByteBuffer yBuffer, uBuffer, vBuffer; // Y、U、V 数据缓存区
    private int yLength, yuvLength; // Y 分量长度与 YUV 总长度
    /**
     * Sized to Y plus both quarter-size planes and reallocated only when that total changes.
     */
    private byte[] yuvBuffer; // yuv 数组【运行时变量】
    private boolean started = false; // 渲染器是否启动
    private boolean surfaceReady = false; //opengl 建立初始画布
    private boolean skipNextDraw = false; //opengl 是否需要跳过下一次绘制
    /**
     * Counts draws made before real rendering begins; the first six calls only set the clear
     * colour.
     */
    private int warmupFrames; // 预热次数
    private int framesPerSecond; // 每秒绘制帧数统计，由定时器上报后清零
    private Timer statsTimer; // 定时器

    H264Renderer(GLSurfaceView surfaceView) {
        this.surfaceView = surfaceView;
    }

    public void setFrameCallback(FrameCallback frameCallback) {
        this.frameCallback = frameCallback;
    }

    public boolean isSurfaceReady() {
        return surfaceReady;
    }

    /**
     * 发起渲染
     */
    public void start() {
        // A repeated start does nothing, so the timer is never scheduled twice.
        if (started){
            return;
        }
        H264Log.debug("startWork");
        started = true;
        // Allocates the plane buffers for the current video size, so uploadFrame has somewhere to
        // copy even before any frame size is reported.
        updateViewport(videoWidth, videoHeight);
        warmupFrames = 0;
        // stop nulls the timer, because a cancelled Timer cannot be scheduled again.
        if (statsTimer == null){
            statsTimer = new Timer();
        }
        //每秒上报一次帧数
        statsTimer.schedule(new TimerTask(){

            @Override
            public void run(){
                // Runs on the timer thread, at once and then every 1000 ms. A zero count is not
                // reported, but the counter is reset either way. The lock is the one onDrawFrame
                // counts under, so no frame is lost between the read and the reset.
                synchronized (H264Renderer.this) {
                    if (frameCallback!=null&& framesPerSecond !=0){
                        frameCallback.onFramesPerSecond(framesPerSecond);
                    }
                    framesPerSecond = 0;
                }
            }
        }, 0, 1000);
    }
    /**
     * 关闭OPENGL 渲染器
     */
    public void stop() {
        H264Log.debug("stopDecode");
        // With started false, onDrawFrame returns at once.
        started = false;
        if (statsTimer!=null){
            statsTimer.cancel();
            statsTimer = null;
        }
        // The decoder checks isSurfaceReady before uploading, so uploads stop until a surface
        // callback runs again.
        surfaceReady = false;
        H264Log.debug("stopDecode success");
    }
    /**
     * 更新视频帧的宽高，调整显示比例并重新分配缓存区
     * @param width 视频帧的宽
     * @param height 视频帧的高
     */
    public void updateViewport(final int width, final int height) {
        H264Log.debug("update start: "+width+","+height);
        // Both ratios are height over width; zero sizes can give NaN or infinity here, but the
        // checks below keep those values from being used.
        final float viewAspectRatio = viewHeight *1f/ viewWidth;
        final float videoAspectRatio = height * 1f / width;
        if ((width > 0) && (height > 0)) {
            if ((viewWidth > 0) && (viewHeight > 0)) {
                // Exact float equality: only identical ratios get the full-screen quad.
                if (viewAspectRatio == videoAspectRatio) {
                    program.setVertices(YuvShaderProgram.IDENTITY_VERTICES);
                } else {
                    // The view is relatively wider. For a 1000x500 view (0.5) and 800x480 video
                    // (0.6), adjust is 0.5/0.6 ≈ 0.833, so the quad spans x from -0.833 to 0.833
                    // at full height, leaving bars at the sides.
                    if (viewAspectRatio < videoAspectRatio) {
                        final float adjust = viewAspectRatio / videoAspectRatio;
                        program.setVertices(new float[]{-adjust, -1.0f, adjust, -1.0f, -adjust, 1.0f, adjust, 1.0f});
                    } else {
                        // The view is relatively taller. For a 500x1000 view (2.0) and 0.6 video,
                        // adjust is 0.3, so the quad spans the full width with y from -0.3 to 0.3,
                        // leaving bars above and below.
                        final float adjust = videoAspectRatio / viewAspectRatio;
                        program.setVertices(new float[]{-1.0f, -adjust, 1.0f, -adjust, -1.0f, adjust, 1.0f, adjust});
                    }
                }
            }

            //如果 宽高 发生变化，需要去重新赋值
            if ((width != videoWidth) || (height != videoHeight) || (yuvBuffer == null) || (yLength != ((width * height)))) {
                videoWidth = width;
                videoHeight = height;
                // 先获取Y长度
                yLength = (videoWidth * videoHeight);
                // 然后获取u和v的长度
                int uvLength = videoWidth * videoHeight / 4;
                yuvLength = yLength * 3 / 2;
                H264Log.debug("reInit yLength:"+yLength+",yuvLength:"+yuvLength);
                if (yuvBuffer == null || yuvBuffer.length != yuvLength){
                    H264Log.debug("reInit yuv");
                    yuvBuffer = new byte[yuvLength];
                }
                // The swap holds the lock that uploadFrame and onDrawFrame hold, so neither ever
                // sees a mix of old and new buffers.
                synchronized (this){
                    yBuffer = ByteBuffer.allocate(yLength);
                    uBuffer = ByteBuffer.allocate(uvLength);
                    vBuffer = ByteBuffer.allocate(uvLength);
                }

            }
        }
        H264Log.debug("update end");
    }

    /**
     * 填入一帧 Y、U、V 数据并请求渲染
     */
    public void uploadFrame(byte[] yData,byte[] uData,byte[] vData){
        // clear only resets the position and limit. Each plane array must fit its buffer or put
        // throws BufferOverflowException; arrays sized from the same width and height fit exactly.
        synchronized (this){
            ((Buffer) yBuffer).clear();
            ((Buffer) uBuffer).clear();
            ((Buffer) vBuffer).clear();
            H264Log.debug("yLength:"+yBuffer.capacity()+",yDataLength:"+yData.length);
            yBuffer.put(yData, 0, yData.length);
            H264Log.debug("uLength:"+uBuffer.capacity()+",uDataLength:"+uData.length);
            uBuffer.put(uData, 0, uData.length);
            H264Log.debug("vLength:"+vBuffer.capacity()+",vDataLength:"+vData.length);
            vBuffer.put(vData, 0, vData.length);
        }
        // 主动请求渲染，调用opengl
        H264Log.debug("request to render");
        // Called outside the lock; it only asks the view to run onDrawFrame later on the GL
        // thread.
        surfaceView.requestRender();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (!started) {
            return;
        }
        synchronized (this)
        {
            // The counter starts at 0 after start, so calls 0 through 5 only set the clear colour
            // and return.
            if (warmupFrames <= 5) {
                warmupFrames++;
                gl.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
                return;
            }
            // Stays null only if no size has reached updateViewport yet.
            if (yBuffer == null) {
                return;
            }
            if (skipNextDraw) {
                GLES20.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
                skipNextDraw = false;

                return;
            }
            // The viewport is reset on every draw to the surface size stored by onSurfaceChanged.
            gl.glViewport(0, 0, viewWidth, viewHeight);
            ((Buffer) yBuffer).position(0);
            ((Buffer) uBuffer).position(0);
            ((Buffer) vBuffer).position(0);
            // The positions were rewound to 0 first, because put left each buffer positioned at
            // its end.
            program.uploadTextures(yBuffer, uBuffer, vBuffer,
                    videoWidth, videoHeight);  //上传纹理
            // Clearing to opaque black makes the letterbox bars black.
            GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            H264Log.debug("before drawFrame");
            try
            {
                program.draw(); //渲染的核心
                // Incremented under the same lock the stats timer takes to read and reset the
                // count; a failed draw is logged and not counted.
                framesPerSecond += 1;
                H264Log.debug("drawFrame end");
            }
            catch (Exception ex)
            {
                H264Log.logError("drawFrame err:",ex);
            }
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        H264Log.debug("GLFrameRenderer :: onSurfaceChanged,width:"+width+",height:"+height);
        // The new view shape leads updateViewport to recompute the vertices for the current video
        // size.
        GLES20.glViewport(0, 0, width, height);
        viewWidth = width;
        viewHeight = height;
        updateViewport(videoWidth, videoHeight);
        // surfaceReady is set here and in onSurfaceCreated; once it is true, the decoder starts
        // uploading frames.
        surfaceReady = true;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        H264Log.debug("GLFrameRenderer :: onSurfaceCreated");
        // The program is built only once per program object, even when the surface is created
        // again.
        if (!program.isBuilt()) {
            program.build();
            H264Log.debug("GLFrameRenderer :: buildProgram done");
        }
        GLES20.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
        surfaceReady = true;
    }
}
