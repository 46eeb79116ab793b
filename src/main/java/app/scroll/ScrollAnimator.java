/*
 * Holds the auto-scroll flags, the ramp state and the views of one scrolling list; shouldAnimate
 * reports whether the list can still move.
 */
package app.scroll;

import android.view.View;
import android.widget.ListView;

/**
 * Auto-scroll state of a list (androidx AutoScrollHelper); MultiTaskRunnable kind 18 runs its frames.
 */
public class ScrollAnimator {
    public boolean animating;
    public boolean needsReset;
    public boolean needsCancel;
    public ScrollState state;
    public View targetView;
    public ListView listView;

    public boolean shouldAnimate() {
        // True while the list can scroll down or up; a list that cannot move either way gives
        // false.
        return listView.canScrollList(1) || listView.canScrollList(-1);
    }
}
