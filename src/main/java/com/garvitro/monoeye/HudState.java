package com.garvitro.monoeye;

import android.graphics.Bitmap;

/**
 * Plain mutable holder with no synchronization. batteryPercent starts at -1 (no battery row), and
 * texts start as empty strings, not null.
 */
public final class HudState {
    public boolean casting;
    public int batteryPercent = -1;
    public String artist = "";
    public String track = "";
    public boolean nowPlayingEnabled = true;
    public boolean rightEnabled = true;
    public String voicePartial = "";
    public String voiceFinal = "";

    public int cpuPercent;
    public boolean liked;
    public Bitmap albumArt;
    public boolean recording;

    public boolean charging;
    public int musicButton;
    public boolean listening;
    public boolean hasTrack;
    public boolean singlePlayerButton;
    public boolean playing;
    public boolean musicTopRow;
    public boolean musicControls;
    public boolean cpuEnabled;
}
