/*
 * Holds the state a cascading popup shares: the handler it posts to, the list of open levels, and
 * whether a closed level is dismissed without delay.
 */
package menu;

import android.os.Handler;

import java.util.ArrayList;

/**
 * Cascading menu popup fragment (appcompat CascadingMenuPopup): its handler, open levels, and the
 * flag that closes a level at once.
 */
public class CascadingPopup {
    public Handler handler;
    public ArrayList levels = new ArrayList();
    public boolean shouldCloseImmediately;
}
