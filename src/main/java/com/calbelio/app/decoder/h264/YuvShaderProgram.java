/*
 * Owns one GL program and three plane textures, and is used on the thread that holds the GL
 * context. build compiles and links the shaders and looks up the handles once. Then, for each
 * frame, uploadTextures fills the textures and draw binds them to three consecutive texture units
 * starting at textureUnit and draws the quad. setVertices and draw are synchronized on the
 * instance, so the quad can be replaced between draws.
 */
package com.calbelio.app.decoder.h264;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * OpenGL ES 2 program drawing one I420 frame: the Y, U and V planes go to three luminance
 * textures, and the fragment shader turns them into RGB (BT.601) on a quad.
 */
class YuvShaderProgram {
    /** The quad that fills the whole view (triangle strip: bottom-left, bottom-right, top-left, top-right). */
    static final float[] IDENTITY_VERTICES = {-1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f};

    /**
     * Texture v runs top to bottom, so the first row of each uploaded plane (v = 0) lands at the
     * top of the quad (y = 1). Without this flip the picture would be upside down.
     */
    private static final float[] TEXTURE_COORDS = {0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f};

    private static final String VERTEX_SHADER =
            "attribute vec4 vPosition;\n" +
            "attribute vec2 a_texCoord;\n" +
            "varying vec2 tc;\n" +
            "void main() {\n" +
            "  gl_Position = vPosition;\n" +
            "  tc = a_texCoord;\n" +
            "}\n";

    /**
     * Limited-range conversion: luma is shifted by 16/256 (0.0625) and scaled by 1.164, and chroma
     * is centred on 0.5. For example, Y = 235 with U = V = 128 gives y ≈ 1.0, which is white.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "uniform sampler2D tex_y;\n" +
            "uniform sampler2D tex_u;\n" +
            "uniform sampler2D tex_v;\n" +
            "varying vec2 tc;\n" +
            "void main() {\n" +
            "  float y = 1.164 * (texture2D(tex_y, tc).r - 0.0625);\n" +
            "  float u = texture2D(tex_u, tc).r - 0.5;\n" +
            "  float v = texture2D(tex_v, tc).r - 0.5;\n" +
            "  gl_FragColor = vec4(y + 1.596 * v, y - 0.391 * u - 0.813 * v, y + 2.018 * u, 1.0);\n" +
            "}\n";

    private final int textureUnit; // first of the three texture units the planes use
    /**
     * Zero means not built or failed to link; isBuilt checks exactly this.
     */
    private int program;
    private int positionHandle, coordHandle;
    private int yHandle, uHandle, vHandle;
    private int[] textures;
    /**
     * The Y-plane size the textures were made for; a frame of any other size reallocates them.
     */
    private int textureWidth, textureHeight;
    /**
     * setVertices replaces this buffer as a whole instead of writing into it, so draw always reads
     * a complete quad.
     */
    private FloatBuffer vertexBuffer = toBuffer(IDENTITY_VERTICES);
    private final FloatBuffer coordBuffer = toBuffer(TEXTURE_COORDS);

    YuvShaderProgram(int textureUnit) {
        this.textureUnit = textureUnit;
    }

    boolean isBuilt() {
        return program != 0;
    }

    /**
     * On a link failure the program is deleted and left at 0, so isBuilt stays false. A compile
     * error is logged by compile and then appears here as a failed link.
     */
    void build() {
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            H264Log.logError("link: " + GLES20.glGetProgramInfoLog(program), null);
            GLES20.glDeleteProgram(program);
            program = 0;
            return;
        }
        positionHandle = GLES20.glGetAttribLocation(program, "vPosition");
        coordHandle = GLES20.glGetAttribLocation(program, "a_texCoord");
        yHandle = GLES20.glGetUniformLocation(program, "tex_y");
        uHandle = GLES20.glGetUniformLocation(program, "tex_u");
        vHandle = GLES20.glGetUniformLocation(program, "tex_v");
    }

    synchronized void setVertices(float[] vertices) {
        vertexBuffer = toBuffer(vertices);
    }

    /**
     * Uploads the planes; the textures are (re)made when there are none yet or the frame size
     * changed. U and V are half the width and height of Y.
     */
    void uploadTextures(ByteBuffer y, ByteBuffer u, ByteBuffer v, int width, int height) {
        // All three textures are rebuilt together when the Y size changes, e.g. 1280×720 to
        // 1920×1080, because the chroma sizes follow it.
        boolean resized = textures == null || width != textureWidth || height != textureHeight;
        if (resized) {
            if (textures != null) {
                GLES20.glDeleteTextures(3, textures, 0);
            }
            textures = new int[3];
            GLES20.glGenTextures(3, textures, 0);
            textureWidth = width;
            textureHeight = height;
        }
        // Rows are read tightly packed. With the default 4-byte alignment, a plane whose width is
        // not a multiple of 4, such as 854 / 2 = 427 chroma columns, would be read skewed.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        upload(0, y, width, height, resized);
        // Integer halving: a width of 721 gives 360-pixel chroma rows, so the U and V buffers must
        // hold exactly that layout.
        upload(1, u, width / 2, height / 2, resized);
        upload(2, v, width / 2, height / 2, resized);
    }

    synchronized void draw() {
        GLES20.glUseProgram(program);
        // Stride 8 is two floats per vertex, matching the x,y pairs in both the vertex array and
        // the texture array.
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 8, vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glVertexAttribPointer(coordHandle, 2, GLES20.GL_FLOAT, false, 8, coordBuffer);
        GLES20.glEnableVertexAttribArray(coordHandle);
        int[] samplers = {yHandle, uHandle, vHandle};
        for (int i = 0; i < 3; i++) {
            // Plane i uses unit textureUnit + i, and its sampler uniform gets the same index, so
            // tex_y, tex_u and tex_v read planes 0, 1 and 2.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + textureUnit + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
            GLES20.glUniform1i(samplers[i], textureUnit + i);
        }
        // Four vertices as a triangle strip make the two triangles of the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Waits until the GPU has finished drawing before draw returns.
        GLES20.glFinish();
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(coordHandle);
    }

    /**
     * A new texture gets its filters and storage from glTexImage2D. A texture of the same size is
     * only overwritten with glTexSubImage2D, so nothing is reallocated each frame.
     */
    private void upload(int plane, ByteBuffer data, int width, int height, boolean create) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + textureUnit + plane);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[plane]);
        if (create) {
            // Linear filtering with edge clamping and no mipmaps, which ES 2 requires for textures
            // whose sizes are not powers of two.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0,
                    GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, data);
        } else {
            GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, width, height,
                    GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, data);
        }
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // The shader id is returned even when compilation fails, so build still attaches it and
        // the link status check catches the failure.
        if (status[0] != GLES20.GL_TRUE) {
            H264Log.logError("compile: " + GLES20.glGetShaderInfoLog(shader), null);
        }
        return shader;
    }

    /**
     * A direct buffer in native byte order is what GL vertex pointers read. The position is reset
     * to 0 so GL starts at the first value.
     */
    private static FloatBuffer toBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values);
        ((Buffer) buffer).position(0);
        return buffer;
    }
}
