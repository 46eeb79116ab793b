/*
 * Menu item that starts enabled and has a submenu exactly when one is attached.
 */
package menu;

/**
 * Menu item fragment (appcompat MenuItemImpl).
 */
public class MenuEntry {
    public boolean enabled = true;
    public SubMenuModel subMenu;

    public boolean isEnabled() {
        return enabled;
    }

    public boolean hasSubMenu() {
        return subMenu != null;
    }
}
