/*
 * onSurfaceCreated creates the program, the texture id and the SurfaceTexture, and onDrawFrame
 * then uses them on the same GL thread. onFrameAvailable is the only method called from elsewhere,
 * and it only asks for a render. The static shader and draw helpers need a current GL context on
 * the calling thread and keep no state of their own. The same helpers draw OES camera textures or
 * plain 2D textures, depending on which fragment shader the program was built with.
 */
package com.garvitro.monoeye;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import work.DeferredCall;

/**
 * Draws the HUD camera preview. On the GL thread it creates the OES texture and SurfaceTexture that
 * the camera writes into and hands the SurfaceTexture to the preview controller through the
 * DeferredCall; each new camera frame asks the view for one redraw, which fills the view with it.
 * When the DVR owns the camera (dvrShared), the texture, its id and this GL context are published
 * in DvrHudSharedState, so the recorder opens the camera into this texture and samples it from a
 * shared context. The static helpers draw textures for VideoRecorder too.
 */
public final class PreviewRenderer implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {

    /**
     * Used by both fragment shaders. It passes the position through and transforms the texture
     * coordinate by uTexMatrix. Only two components are fed to each attribute, so GL fills z with
     * 0 and w with 1, and the matrix works on (s, t, 0, 1).
     */
    static final String VERTEX_SHADER = "uniform mat4 uTexMatrix;\nattribute vec4 aPosition;\n"
            + "attribute vec4 aTexCoord;\nvarying vec2 vTexCoord;\nvoid main() {\n"
            + "  gl_Position = aPosition;\n  vTexCoord = (uTexMatrix * aTexCoord).xy;\n}\n";
    /**
     * Samples an external OES texture, the only kind a SurfaceTexture fills. This needs the
     * GL_OES_EGL_image_external extension.
     */
    static final String OES_SHADER = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\nvarying vec2 vTexCoord;\nuniform samplerExternalOES uImage;\n"
            + "void main() {\n  gl_FragColor = texture2D(uImage, vTexCoord);\n}\n";
    /**
     * Gives the same output for an ordinary GL_TEXTURE_2D, for callers that draw such textures.
     */
    static final String TEXTURE_2D_SHADER = "precision mediump float;\nvarying vec2 vTexCoord;\n"
            + "uniform sampler2D uImage;\nvoid main() {\n  gl_FragColor = texture2D(uImage, vTexCoord);\n}\n";

    /**
     * Fixed at construction. When true, the GL objects are published for the recorder on every
     * surface creation.
     */
    public final boolean dvrShared;
    public final PreviewSurfaceView view;
    /**
     * Receives the SurfaceTexture on the GL thread each time a new one is made, after a lost
     * context as well.
     */
    public final DeferredCall onTexture;
    public SurfaceTexture surfaceTexture;
    public int textureId;
    public int program;
    /**
     * Refilled from the SurfaceTexture before every draw, so it matches the frame that was just
     * latched.
     */
    public final float[] texMatrix = new float[16];

    /**
     * The telemetry HUD is drawn by the HUD view above this one, so telemetry and settings are not
     * used here.
     */
    public PreviewRenderer(Context context, TelemetryState telemetry, OverlaySettings settings, boolean dvrShared,
                           PreviewSurfaceView view, DeferredCall onTexture) {
        this.dvrShared = dvrShared;
        this.view = view;
        this.onTexture = onTexture;
    }

    @Override
    public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // A lost context is recreated with new GL objects; the old texture is gone with it.
        if (surfaceTexture != null) surfaceTexture.release();
        program = buildProgram(OES_SHADER);
        textureId = newTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        surfaceTexture = new SurfaceTexture(textureId);
        surfaceTexture.setOnFrameAvailableListener(this);
        if (dvrShared) {
            // Taken in onSurfaceCreated, where this renderer's context is current on the GL
            // thread, so the recorder can create a context that shares objects with it.
            DvrHudSharedState.eglContext = EGL14.eglGetCurrentContext();
            DvrHudSharedState.textureId = textureId;
            DvrHudSharedState.surfaceTexture = surfaceTexture;
        }
        // Handed over last, after the frame listener and the shared state are set, so a consumer
        // that starts the camera at once gets frames that already trigger redraws.
        onTexture.accept(surfaceTexture);
    }

    @Override
    public final void onSurfaceChanged(GL10 gl, int width, int height) {
        // The draw covers the whole viewport, so the picture is stretched to the view size without
        // keeping its aspect ratio.
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public final void onDrawFrame(GL10 gl) {
        // Latches the newest camera frame into the texture. This must run on the thread whose
        // context owns the texture, which is why it happens here and not in onFrameAvailable.
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(texMatrix);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        drawTexture(program, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId, texMatrix, -1f, -1f, 2f, 2f);
    }

    /** Called on any thread when the camera has written a frame; renders once on the GL thread. */
    @Override
    public final void onFrameAvailable(SurfaceTexture texture) {
        // Several frames that arrive before a draw merge into one render, and updateTexImage then
        // latches only the newest of them.
        view.requestRender();
    }

    /** Links the shared vertex shader with the given fragment shader. */
    static int buildProgram(String fragmentShader) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader));
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // On a failed link, the info log is read before the program is deleted, then thrown with
        // the exception.
        if (status[0] == 0) {
            String log = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            throw new IllegalStateException("GL program: " + log);
        }
        return program;
    }

    static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            // The driver's log is read before the shader is deleted, since it is gone afterwards.
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new IllegalStateException("GL shader: " + log);
        }
        return shader;
    }

    /** A new texture of the given target with linear filtering and clamped edges. */
    static int newTexture(int target) {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        GLES20.glBindTexture(target, ids[0]);
        // Linear filtering without mipmaps, plus clamped edges, are the settings external textures
        // allow. Clamping also stops colour bleeding in at the quad's borders.
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return ids[0];
    }

    /**
     * Draws the texture into the rectangle (x, y, width, height) in clip coordinates, where the
     * whole viewport is (-1, -1, 2, 2).
     */
    static void drawTexture(int program, int target, int texture, float[] texMatrix,
                            float x, float y, float width, float height) {
        // Each vertex is x, y, s, t, and the strip order is bottom-left, bottom-right, top-left,
        // top-right. Example: x=-1, y=-1, width=1, height=2 fills the left half of the viewport
        // with the whole texture.
        float[] quad = {
                x, y, 0f, 0f,
                x + width, y, 1f, 0f,
                x, y + height, 0f, 1f,
                x + width, y + height, 1f, 1f};
        // A direct buffer in native byte order, as glVertexAttribPointer needs for a client-side
        // array. 16 floats of 4 bytes each make 64 bytes.
        FloatBuffer buffer = ByteBuffer.allocateDirect(quad.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(quad);
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, texture);
        // uImage reads texture unit 0, the unit made active just above.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uImage"), 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        // The stride of 16 bytes is one vertex of four floats. Positions 0 and then 2 point the
        // two attributes into the same buffer, offset by the xy pair.
        buffer.position(0);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, buffer);
        GLES20.glEnableVertexAttribArray(position);
        buffer.position(2);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, buffer);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Both arrays are disabled after the draw, so they do not stay enabled for later GL calls
        // on this context.
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
    }
}
