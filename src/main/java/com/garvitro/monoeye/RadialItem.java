/*
 * Each row carries the Russian label shown in the menu. Since the selection comes back as an
 * ordinal, reordering the constants changes which item a selected index maps to.
 */
package com.garvitro.monoeye;

/**
 * Rows of the main menu, in the order CenteredScrollView shows them; the selected row's index is
 * read back as an ordinal.
 */
public enum RadialItem {
    WHEEL("Колесо"),
    SETTINGS("Настройки"),
    MUSIC("Музыка"),
    MAPS("Оффлайн-карты");

    public final String label;

    RadialItem(String label) {
        this.label = label;
    }
}
