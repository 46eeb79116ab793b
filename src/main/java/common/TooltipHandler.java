package common;

import android.view.View;

/**
 * Tooltip of a view before API 26 (appcompat TooltipCompatHandler): the pending and the shown one.
 */
public class TooltipHandler {
    public static TooltipHandler pendingHandler;
    public static TooltipHandler activeHandler;
    public final View anchor;

    public TooltipHandler(View anchor, CharSequence text) {
        this.anchor = anchor;
    }

    public static void setPendingHandler(TooltipHandler handler) {
        pendingHandler = handler;
    }

    public void hide() {
        if (activeHandler == this) activeHandler = null;
    }
}
