/*
 * Immutable pair that carries a MainActivity together with an int code.
 */
package com.garvitro.monoeye;

public final class ActivityHolder {
    public final MainActivity activity;
    public final int code;

    public ActivityHolder(MainActivity activity, int code) {
        this.code = code;
        this.activity = activity;
    }
}
