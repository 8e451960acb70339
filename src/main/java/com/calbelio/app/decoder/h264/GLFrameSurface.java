/*
 * Sets up a GLSurfaceView with an ES 2 context and its own H264Renderer, which other code reaches
 * through getRenderer.
 */
package com.calbelio.app.decoder.h264;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * The GL view FFMPEG and OPEN_H264 decoding draws on: an OpenGL ES 2 surface whose H264Renderer
 * draws a frame each time StreamViewDecoder uploads one.
 */
public class GLFrameSurface extends GLSurfaceView {
    private final H264Renderer renderer;

    public GLFrameSurface(Context context) {
        super(context);
        // Must come before setRenderer. RENDERMODE_WHEN_DIRTY draws only when a render is
        // requested, not continuously.
        setEGLContextClientVersion(2);
        renderer = new H264Renderer(this);
        setRenderer(renderer);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public H264Renderer getRenderer() {
        return renderer;
    }
}
