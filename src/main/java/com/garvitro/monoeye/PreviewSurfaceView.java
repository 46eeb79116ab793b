/*
 * Adds nothing to GLSurfaceView. It gives the preview its own type, which PreviewRenderer holds to
 * request renders.
 */
package com.garvitro.monoeye;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * The GL view that shows the HUD camera preview; PreviewRenderer draws into it.
 */
public final class PreviewSurfaceView extends GLSurfaceView {

    public PreviewSurfaceView(Context context) {
        super(context);
    }
}
