/*
 * Callback a presenter uses to report a menu closing and to ask whether a submenu may open.
 */
package menu;

/**
 * Menu presenter callback (appcompat MenuPresenter.Callback): close and open-submenu events.
 */
public interface MenuCallback {
    void forwardEvent(MenuModel menu, boolean allClosed);

    boolean handleRequest(SubMenuModel subMenu);
}
