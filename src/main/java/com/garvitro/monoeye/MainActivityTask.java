package com.garvitro.monoeye;

/**
 * Runnable for MainActivity whose behaviour is chosen by kind.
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
            case 4:
                // No second SELECT within 350 ms: a single press starts a voice session.
                activity.voiceActive = true;
                new ActivityTask(new ActivityCallbacks(activity)).run();
                return;
            default:
                return;
        }
    }
}
