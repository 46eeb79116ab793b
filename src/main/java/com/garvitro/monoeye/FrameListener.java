package com.garvitro.monoeye;

import android.graphics.SurfaceTexture;

/**
 * Frame-available listener, picked by kind. Kind 0 listens to the DVR recorder's own rear texture
 * on the service's worker thread and records the new frame at once.
 */
public final class FrameListener implements SurfaceTexture.OnFrameAvailableListener {

    public final int kind;
    public final DvrRecordService service;

    public FrameListener(int kind, DvrRecordService service) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void onFrameAvailable(SurfaceTexture texture) {
        switch (kind) {
            case 0: {
                VideoRecorder recorder = service.recorder;
                if (recorder != null) recorder.drawFrame();
                return;
            }
            default:
                return;
        }
    }
}
