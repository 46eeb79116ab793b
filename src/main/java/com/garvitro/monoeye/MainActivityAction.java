package com.garvitro.monoeye;

import android.view.View;

/**
 * Steps of the full HUD's start, chosen by kind: 3 applies the saved DVR mode, which starts the
 * camera preview (300 ms after the build); 5 takes the version label away (2 s); 6 fades the
 * splash out (4.5 s). Kinds 1 and 2 are the CaptureController's callbacks, which nothing runs.
 */
public final class MainActivityAction implements Runnable {
    public final MainActivity activity;
    public final int kind;

    public MainActivityAction(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        final MainActivity activity = this.activity;
        if (activity.isFinishing()) {
            return;
        }
        switch (kind) {
            case 3:
                activity.toggleDvrRecording();
                return;
            case 5:
                if (activity.versionLabel != null) {
                    activity.versionLabel.setVisibility(View.GONE);
                }
                return;
            case 6:
                activity.fadeOutOverlay();
                return;
            default:
                return;
        }
    }
}
