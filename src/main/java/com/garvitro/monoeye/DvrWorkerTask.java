package com.garvitro.monoeye;

import android.os.Handler;

/**
 * One step of the DVR service, run on its worker thread and picked by kind:
 * <ul>
 *   <li>0, 6, 9 — open the cameras and start recording (first start, retry after a failure, and
 *       the wait for the HUD texture);</li>
 *   <li>3 — announce the service's status before the first start;</li>
 *   <li>4 — apply reloaded settings: a new route while recording, otherwise a fresh start unless
 *       one is already waiting for the HUD texture;</li>
 *   <li>5 — teardown: release the cameras and stop the recorder;</li>
 *   <li>7 — attach: route the open cameras into the recorder;</li>
 *   <li>8 — frame ticker: record a frame, cut a new segment when due, and come back for the
 *       next frame at 30 fps while recording.</li>
 * </ul>
 */
public final class DvrWorkerTask implements Runnable {

    private static final long FRAME_INTERVAL_MS = 33L;

    public final DvrRecordService service;
    public final int kind;

    public DvrWorkerTask(DvrRecordService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public final void run() {
        DvrRecordService service = this.service;
        switch (kind) {
            case 3:
                service.broadcastStatus();
                return;
            case 4: {
                VideoRecorder recorder = service.recorder;
                if (recorder != null && recorder.isRecording()) {
                    DvrRecordService.applyCameraRoute(service);
                    service.broadcastStatus();
                } else if (service.openRetries == 0 && service.workerHandler != null) {
                    service.workerHandler.removeCallbacks(service.startRunnable);
                    service.workerHandler.post(service.startRunnable);
                }
                return;
            }
            case 5:
                service.releaseCameras();
                service.stopRecording();
                service.previewTexture = null;
                return;
            case 7:
                DvrRecordService.applyCameraRoute(service);
                return;
            case 8: {
                VideoRecorder recorder = service.recorder;
                if (!service.previewActive || recorder == null || !recorder.isRecording()) return;
                recorder.drawFrame();
                DvrRecordService.rotateSegment(service);
                // A new segment starts with the default route.
                if (service.recorder != recorder) DvrRecordService.applyCameraRoute(service);
                Handler handler = service.workerHandler;
                if (handler != null) handler.postDelayed(this, FRAME_INTERVAL_MS);
                return;
            }
            default: // 0, 6, 9
                DvrRecordService.openCamerasAndStart(service);
                return;
        }
    }
}
