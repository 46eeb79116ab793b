/*
 * Menu base whose methods do nothing here: it is its own root, close has no effect, and
 * performItemAction always returns false.
 */
package menu;

import menuwidget.MenuPresenter;

/**
 * Menu fragment (appcompat MenuBuilder).
 */
public class MenuModel {
    public MenuModel getRoot() {
        return this;
    }

    public void close(boolean allMenus) {
    }

    public boolean performItemAction(MenuEntry item, MenuPresenter presenter, int flags) {
        return false;
    }
}
