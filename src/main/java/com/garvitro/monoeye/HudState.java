package com.garvitro.monoeye;

import android.graphics.Bitmap;

/**
 * Plain mutable holder with no synchronization. layoutIndex starts at -1, and texts start as empty
 * strings, not null.
 */
public final class HudState {
    public boolean visible;
    public int layoutIndex = -1;
    public String primaryText = "";
    public String secondaryText = "";
    public boolean leftEnabled = true;
    public boolean rightEnabled = true;
    public String leftLabel = "";
    public String rightLabel = "";

    public int zoom;
    public boolean flipped;
    public Bitmap snapshot;
    public boolean dirty;

    public boolean active;
    public int colorIndex;
    public boolean compact;
    public boolean showLabels;
    public boolean showGrid;
    public boolean showUnits;
    public boolean showAlerts;
    public boolean showTrip;
    public boolean showCpu;
}
