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
            default:
                return;
        }
    }
}
