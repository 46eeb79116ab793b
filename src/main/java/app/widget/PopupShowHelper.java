/*
 * Open class holding the anchor view for a popup, plus two overridable hooks: tryShow returns a
 * boolean, and show takes x and y offsets and two flags.
 */
package app.widget;

import android.view.View;

/**
 * Overflow popup (appcompat MenuPopupHelper): shown at its anchor view.
 */
public class PopupShowHelper {
    public View anchorView;

    public boolean tryShow() {
        return false;
    }

    public void show(int xOffset, int yOffset, boolean useOffsets, boolean showTitle) {
    }
}
