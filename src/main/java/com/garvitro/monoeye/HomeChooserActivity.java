package com.garvitro.monoeye;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Where MonoEYE hands over when it is left before its UI runs or when its licence is lost: the
 * DVR service is started or stopped as the settings and the licence say, and the home screen
 * opens in MonoEYE's place.
 */
public final class HomeChooserActivity extends androidx.activity.n_2 {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DvrRecordService.startOrStop(this);
        final Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(home);
        } catch (RuntimeException e) {
            Log.w("MonoEYE", "no home screen", e);
        }
        finish();
    }
}
