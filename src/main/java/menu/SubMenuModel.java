/*
 * Menu that remembers the menu it belongs to and the item that opens it.
 */
package menu;

/**
 * Submenu fragment (appcompat SubMenuBuilder): its parent menu and the item that opens it.
 */
public class SubMenuModel extends MenuModel {
    public MenuModel parentMenu;
    public MenuEntry item;
}
