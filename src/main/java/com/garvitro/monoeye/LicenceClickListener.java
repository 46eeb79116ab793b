/*
 * Click handler that starts an update check via AppUpdate.check, passing the activity, a
 * CallbackAdapter of kind 11 wrapping this listener, and null. titleView and decision are only
 * stored here.
 */
package com.garvitro.monoeye;

import android.view.View;
import android.widget.TextView;

import app.font.AppUpdate;

import com.garvitro.monoeye.licence.LicenceDecision;

public final class LicenceClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public final TextView titleView;

    public final LicenceDecision decision;

    public LicenceClickListener(MainActivity mainActivity, TextView textView, LicenceDecision licenceDecision) {
        this.activity = mainActivity;
        this.titleView = textView;
        this.decision = licenceDecision;
    }

    @Override
    public final void onClick(View view) {
        AppUpdate.check(this.activity, new app.base64url.CallbackAdapter(11, this), null);
    }
}
