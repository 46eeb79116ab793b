/*
 * Shapes the map panel view's outline as the full rectangle while the panel is split and as an
 * oval filling the view bounds otherwise, deciding again on each outline request.
 */
package com.garvitro.monoeye;

import android.view.View;
import android.view.ViewOutlineProvider;

public final class MapOutlineProvider extends ViewOutlineProvider {
    public final MapPipPanel owner;

    public MapOutlineProvider(MapPipPanel owner) {
        this.owner = owner;
    }

    @Override
    public void getOutline(View view, android.graphics.Outline outline) {
        if (owner.isSplit()) {
            outline.setRect(0, 0, view.getWidth(), view.getHeight());
        } else {
            outline.setOval(0, 0, view.getWidth(), view.getHeight());
        }
    }
}
