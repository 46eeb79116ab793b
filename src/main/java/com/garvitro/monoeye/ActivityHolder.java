package com.garvitro.monoeye;

public final class ActivityHolder {
    public final MainActivity activity;
    public final int code;

    public ActivityHolder(MainActivity activity, int action) {
        this.code = action;
        this.activity = activity;
    }
}
