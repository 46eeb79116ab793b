package com.garvitro.monoeye;

import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;

/**
 * The HUD preview's camera texture, published for the DVR recorder: the OES SurfaceTexture, its
 * GL texture id and the EGL context that owns it. PreviewRenderer publishes them while the DVR
 * owns the camera, and the controller that holds them clears them when it stops.
 */
public final class DvrHudSharedState {

    public static volatile SurfaceTexture surfaceTexture;
    public static volatile int textureId;
    public static volatile EGLContext eglContext;

    private DvrHudSharedState() {
    }

    /** Withdraws the published texture, so the DVR waits for the next one instead of using it. */
    public static void detach() {
        surfaceTexture = null;
        textureId = 0;
        eglContext = null;
    }
}
