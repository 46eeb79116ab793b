/*
 * Holds the menu shown at one open level.
 */
package menu;

/**
 * One open level of a cascading menu (appcompat CascadingMenuInfo).
 */
public class MenuLevel {
    public MenuModel menu;
}
