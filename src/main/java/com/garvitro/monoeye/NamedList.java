/*
 * Pairs one intent id with its phrases. The list is kept as it was passed, not copied, so later
 * changes to it show here.
 */
package com.garvitro.monoeye;

import java.util.ArrayList;

/**
 * A voice command: its intent id (e.g. "music.play") and the phrases that say it.
 */
public final class NamedList {
    public final String name;
    public final ArrayList<String> items;

    public NamedList(String name, ArrayList<String> items) {
        this.name = name;
        this.items = items;
    }
}
