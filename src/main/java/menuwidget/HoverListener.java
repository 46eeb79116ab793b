/*
 * Receives hover over a menu item, either to schedule what comes next or to cancel it.
 */
package menuwidget;

import menu.MenuEntry;
import menu.MenuModel;

/**
 * Hover over a menu item (appcompat MenuItemHoverListener).
 */
public interface HoverListener {
    void scheduleNext(MenuModel menu, MenuEntry entry);

    void cancelScheduled(MenuModel menu, MenuEntry entry);
}
