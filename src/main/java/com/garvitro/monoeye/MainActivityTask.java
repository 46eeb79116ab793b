/*
 * Does the small jobs that MainActivity posts to its handlers, with the constant kind picking one
 * branch of run. Each branch reads or changes the activity's fields on whatever thread runs the
 * task. Kinds 10 and 11 post the same instance again, so one object keeps a loop going. Kind 11
 * stops by itself once its condition fails. Kinds without a branch do nothing.
 */
package com.garvitro.monoeye;

import android.os.SystemClock;
import android.view.View;

/**
 * Runnable for MainActivity whose behaviour is chosen by kind. Kinds 1 and 2 are the GPS
 * tracker's callbacks, and kinds 3, 5 and 6 the steps that the full HUD's build posts.
 */
public final class MainActivityTask implements Runnable {
    public final MainActivity activity;
    public final int kind;

    public MainActivityTask(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                // The throttled HUD redraw that scheduleInvalidate posts.
                if (activity.hudView != null) {
                    // The time is stamped with uptimeMillis before the redraw, so the throttle
                    // compares against this draw. That clock stops during deep sleep.
                    activity.lastInvalidateTime = SystemClock.uptimeMillis();
                    activity.hudView.invalidate();
                }
                return;
            case 1:
                // A GPS fix: the HUD redraws, for a GPS speed shown on it.
                activity.scheduleInvalidate();
                return;
            case 2:
                // A GNSS status: the map panel's state is refreshed.
                activity.refreshMapState();
                return;
            case 3:
                // 300 ms after the build: the saved DVR mode is applied, which starts the camera
                // preview.
                activity.applyDvrMode();
                return;
            case 4:
                // No second SELECT within 350 ms: a single press starts a voice session.
                activity.voiceActive = true;
                new ActivityTask(new ActivityCallbacks(activity)).run();
                return;
            case 5:
                // 2 s after the build the version label leaves the screen.
                if (activity.versionLabel != null) {
                    activity.versionLabel.setVisibility(View.GONE);
                }
                return;
            case 6:
                // 4.5 s after the build the splash fades out.
                activity.fadeOutOverlay();
                return;
            case 7:
                // Posted while the exit dialog shows: keeps its button focused once the window
                // settles.
                activity.focusExitDialogButton();
                return;
            case 9:
                // A voice session ended a moment ago: its text leaves the HUD, unless a new one
                // runs.
                if (!activity.voiceActive && activity.hudView != null) {
                    // Blank strings with false clear the voice line that is shown.
                    activity.hudView.showVoiceText("", "", false);
                }
                return;
            case 10:
                // Status poll every 5 s while resumed: reconnects a wheel whose data went stale.
                activity.reconnectWheel(false);
                // The task posts itself again after the check, so polling goes on every 5 s until
                // this runnable is removed from uiHandler.
                activity.uiHandler.postDelayed(this, 5000L);
                return;
            case 11:
                // CPU load on the HUD once a second while it is switched on.
                if (activity.settings != null && activity.settings.cpuHudEnabled
                        && activity.hudView != null) {
                    activity.hudView.setCpuPercent(activity.cpuSampler.sample());
                    // The task is posted again only while the condition holds. Once the CPU HUD is
                    // switched off or the HUD view is gone, the loop ends, and the task must be
                    // posted anew to start it again.
                    activity.uiHandler.postDelayed(this, 1000L);
                }
                return;
            default:
                return;
        }
    }
}
