/*
 * Click handler for one panel button: it records its mode as the selected button, redraws the
 * buttons, then notifies the panel of the click.
 */
package com.garvitro.monoeye;

import android.view.View;

public final class ModeClickListener implements View.OnClickListener {
    public final MapPipPanel owner;
    public final int mode;

    public ModeClickListener(MapPipPanel owner, int mode) {
        this.owner = owner;
        this.mode = mode;
    }

    @Override
    public void onClick(View view) {
        owner.selectedButton = mode;
        owner.updateButtons();
        owner.onButtonClicked();
    }
}
