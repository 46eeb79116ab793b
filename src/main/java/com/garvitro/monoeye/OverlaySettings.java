/*
 * Keeps HUD overlay and wheel-connection settings in memory, loaded from two private
 * SharedPreferences files in the constructor and written back by the save methods. On the first
 * run, when neither file has its migrated flag, selected keys are copied from an older combined
 * preferences file and both files are marked migrated. Every loaded value is parsed with a
 * fallback or clamped to a range, so missing, unknown or out-of-range values turn into defaults.
 * Callers change the public fields and then call the matching save method, and the offset methods
 * turn the same fields into bar sizes.
 */
package com.garvitro.monoeye;

import android.content.Context;
import android.content.SharedPreferences;

import app.ble.WheelModel;

import java.util.Arrays;
import java.util.HashSet;

public final class OverlaySettings {

    /**
     * Overlay layout, HUD and beep settings live here; only the wheel address, name and type go
     * into wheelPrefs.
     */
    public final SharedPreferences overlayPrefs;
    public final SharedPreferences wheelPrefs;

    public String wheelAddress;
    public String wheelName;
    public WheelModel wheelType = WheelModel.UNKNOWN;
    public boolean digitsEnabled = true;
    public boolean scalesEnabled = false;
    public boolean gpsEnabled = true;
    public boolean mapSplitEnabled = false;
    public boolean mapNorthUp = true;
    /**
     * Region ids as strings, stored in preferences as one comma-separated value.
     */
    public HashSet selectedMapRegions = new HashSet<>();
    public boolean nowPlayingHudEnabled = true;
    public int scaleOpacityPercent = 12;
    public int barHThicknessPercent = 7;
    public int barVThicknessPercent = 5;
    public PipLayout dvrMode = PipLayout.FRONT_MAIN_REAR_PIP;
    public boolean screencastEnabled = false;

    public MicSource micSource = MicSource.BLUETOOTH;
    public boolean cpuHudEnabled = true;

    public int beepPwmPercent = 90;
    public int beepPwmVolumePercent = 50;
    public int beepSpeedPercent = 0;

    /**
     * Six stack readouts, and four scale bars indexed by OverlayPosition ordinal, as the
     * constructor and scaleValueFor both rely on.
     */
    public final StackSlot[] stackSlots = new StackSlot[6];
    public final MetricSlot[] scaleConfigs = new MetricSlot[4];

    /**
     * ARGB colours; colour fields in the slots store an index into this array, not a colour.
     */
    public static final int[] PALETTE = {0xFFFFFFFF, 0xFF000000, 0xFFFF0000, 0xFF00FF00,
            0xFF0000FF, 0xFFFFFF00, 0xFF00FFFF, 0xFFFF00FF, 0xFFFF8000, 0xFF80FF00,
            0xFF00FF80, 0xFF0080FF, 0xFF8000FF, 0xFFFF0080, 0xFFC0C0C0, 0xFF404040};

    /**
     * Display names matching PALETTE entry for entry by index.
     */
    public static final String[] PALETTE_NAMES = {"White", "Black", "Red", "Green", "Blue", "Yellow", "Cyan",
            "Magenta", "Orange", "Lime", "Mint", "Sky", "Purple", "Pink", "Silver", "Gray"};

    public OverlaySettings(Context context) {
        overlayPrefs = context.getSharedPreferences("monoeye_hud_overlay", Context.MODE_PRIVATE);
        wheelPrefs = context.getSharedPreferences("monoeye_wheel_connection", Context.MODE_PRIVATE);
        // Migration runs only while both new files lack the migrated flag, so it happens at most
        // once.
        if (!overlayPrefs.contains("migrated") && !wheelPrefs.contains("migrated")) {
            SharedPreferences old = context.getSharedPreferences("monoeye_hud_settings", Context.MODE_PRIVATE);
            // Nothing to carry over, so both files are just marked as migrated.
            if (old.getAll().isEmpty()) {
                overlayPrefs.edit().putBoolean("migrated", true).apply();
                wheelPrefs.edit().putBoolean("migrated", true).apply();
            } else {
                SharedPreferences.Editor overlayEditor = overlayPrefs.edit();
                SharedPreferences.Editor wheelEditor = wheelPrefs.edit();
                for (int i = 0; i < 6; i++) {
                    String p = KeyFormat.StackKeys.keyFor(i, "stack", ".");
                    // Only keys that exist in the old file are copied, so missing ones keep the
                    // defaults applied during the load below.
                    if (old.contains(p + "metric")) overlayEditor.putString(KeyFormat.StackKeys.join(p, "metric"), old.getString(KeyFormat.StackKeys.join(p, "metric"), TelemetryField.EMPTY.name()));
                    if (old.contains(p + "width")) overlayEditor.putInt(KeyFormat.StackKeys.join(p, "width"), old.getInt(p + "width", 25));
                    if (old.contains(p + "height")) overlayEditor.putInt(KeyFormat.StackKeys.join(p, "height"), old.getInt(p + "height", 50));
                    if (old.contains(p + "textColor")) overlayEditor.putInt(KeyFormat.StackKeys.join(p, "textColor"), old.getInt(p + "textColor", 0));
                    if (old.contains(p + "outlineColor")) overlayEditor.putInt(KeyFormat.StackKeys.join(p, "outlineColor"), old.getInt(p + "outlineColor", 1));
                    if (old.contains(p + "outlineWidth")) overlayEditor.putInt(KeyFormat.StackKeys.join(p, "outlineWidth"), old.getInt(p + "outlineWidth", 4));
                    if (old.contains(p + "textScale")) overlayEditor.putInt(KeyFormat.StackKeys.join(p, "textScale"), old.getInt(p + "textScale", 80));
                }
                if (old.contains("wheelAddress")) wheelEditor.putString("wheelAddress", old.getString("wheelAddress", ""));
                if (old.contains("wheelName")) wheelEditor.putString("wheelName", old.getString("wheelName", ""));
                if (old.contains("wheelType")) wheelEditor.putString("wheelType", old.getString("wheelType", WheelModel.UNKNOWN.name()));
                // Both editors use apply, which writes asynchronously, and each sets its own
                // migrated flag.
                overlayEditor.putBoolean("migrated", true).apply();
                wheelEditor.putBoolean("migrated", true).apply();
            }
        }
        SharedPreferences p = overlayPrefs;
        digitsEnabled = p.getBoolean("digitsEnabled", true);
        scalesEnabled = p.getBoolean("scalesEnabled", false);
        gpsEnabled = p.getBoolean("gpsEnabled", true);
        mapSplitEnabled = p.getBoolean("mapSplitEnabled", false);
        mapNorthUp = p.getBoolean("mapNorthUp", true);
        String savedMapRegions = p.getString("selectedMapRegions", "");
        selectedMapRegions = new HashSet<>();
        if (savedMapRegions != null && !savedMapRegions.trim().isEmpty()) {
            selectedMapRegions.addAll(Arrays.asList(savedMapRegions.split(",")));
            // Splitting drops trailing empty parts but not inner ones, so "a,,b" yields an empty
            // id that is removed here.
            selectedMapRegions.remove("");
        }
        nowPlayingHudEnabled = p.getBoolean("nowPlayingHudEnabled", true);
        screencastEnabled = p.getBoolean("screencastEnabled", false);
        p.getBoolean("asrEnabled", false);
        String mic = p.getString("asrMicSource", MicSource.BLUETOOTH.name());
        MicSource parsedMic = MicSource.BLUETOOTH;
        // An unknown saved name falls back to BLUETOOTH instead of throwing.
        if (mic != null) {
            try { parsedMic = MicSource.valueOf(mic); } catch (IllegalArgumentException e) { parsedMic = MicSource.BLUETOOTH; }
        }
        micSource = parsedMic;
        cpuHudEnabled = p.getBoolean("cpuHudEnabled", true);
        loadDisplayPrefs();
        // Default metric for each stack slot, by slot index.
        TelemetryField[] defaults = {TelemetryField.WHEEL_SPEED, TelemetryField.GPS_SPEED, TelemetryField.BATTERY,
                TelemetryField.VOLTAGE, TelemetryField.PWM, TelemetryField.CURRENT};
        for (int i = 0; i < 6; i++) {
            StackSlot config = new StackSlot();
            String savedMetric = p.getString(KeyFormat.StackKeys.keyFor(i, "stack", ".metric"), defaults[i].name());
            TelemetryField field = defaults[i];
            // An unknown metric name keeps the slot's default.
            try { field = TelemetryField.valueOf(savedMetric); } catch (Exception ignored) { }
            config.metric = field;
            // Stored values are limited on every load; a saved width of 40 becomes 25, and one of
            // 2 becomes 5.
            config.width = clamp(p.getInt("stack" + i + ".width", 25), 5, 25);
            config.height = clamp(p.getInt("stack" + i + ".height", 50), 10, 50);
            // Colour indexes are kept within 0 to 15 so they always index PALETTE.
            config.textColor = clamp(p.getInt("stack" + i + ".textColor", 0), 0, PALETTE.length - 1);
            config.outlineColor = clamp(p.getInt("stack" + i + ".outlineColor", 1), 0, PALETTE.length - 1);
            config.outlineWidth = clamp(p.getInt("stack" + i + ".outlineWidth", 4), 0, 12);
            config.textScale = clamp(p.getInt("stack" + i + ".textScale", 80), 30, 100);
            stackSlots[i] = config;
        }
        TelemetryField[] scaleDefaults = {TelemetryField.PWM, TelemetryField.WHEEL_SPEED, TelemetryField.BATTERY, TelemetryField.MOS_TEMP};
        // Default palette indexes and maximums for the four scale bars, by position index.
        int[] scaleColors = {5, 2, 3, 8};
        int[] scaleMax = {100, 150, 100, 100};
        for (int i = 0; i < 4; i++) {
            MetricSlot c = new MetricSlot();
            // Position i takes the i-th OverlayPosition constant, so the enum needs at least four
            // values.
            c.payload = OverlayPosition.values()[i];
            String field = p.getString(KeyFormat.StackKeys.keyFor(i, "scale", ".metric"), scaleDefaults[i].name());
            TelemetryField parsed = scaleDefaults[i];
            try { parsed = TelemetryField.valueOf(field); } catch (Exception ignored) { }
            c.metric = parsed;
            c.index = clamp(p.getInt(KeyFormat.StackKeys.keyFor(i, "scale", ".color"), scaleColors[i]), 0, PALETTE.length - 1);
            // The maximum is clamped by the parsed metric's range, so a saved PWM maximum of 150
            // loads as 100.
            c.count = clampMax((TelemetryField) c.metric, p.getInt(KeyFormat.StackKeys.keyFor(i, "scale", ".max"), scaleMax[i]));
            scaleConfigs[i] = c;
        }
        SharedPreferences w = wheelPrefs;
        wheelAddress = w.getString("wheelAddress", "");
        wheelName = w.getString("wheelName", "");
        String type = w.getString("wheelType", "");
        WheelModel parsedType = WheelModel.UNKNOWN;
        // An empty or unknown wheel type maps to UNKNOWN.
        if (type != null && !type.isEmpty()) {
            try { parsedType = WheelModel.valueOf(type); } catch (IllegalArgumentException e) { parsedType = WheelModel.UNKNOWN; }
        }
        wheelType = parsedType;
    }

    /**
     * Limits v to [min, max], for example clamp(40, 5, 25) = 25; it expects min <= max.
     */
    public static int clamp(int v, int min, int max) { return Math.max(min, Math.min(max, v)); }
    /**
     * Per-metric limits for a scale maximum; metrics without a case, EMPTY among them, get 1 to
     * 99999.
     */
    public static int clampMax(TelemetryField metric, int value) {
        switch (metric) {
            case WHEEL_SPEED:
            case GPS_SPEED: return clamp(value, 20, 400);
            case BATTERY:
            case PWM: return clamp(value, 10, 100);
            case VOLTAGE: return clamp(value, 20, 200);
            case CURRENT: return clamp(value, 5, 200);
            case POWER: return clamp(value, 100, 50000);
            case MOS_TEMP:
            case MOTOR_TEMP: return clamp(value, 40, 200);
            case PITCH:
            case ROLL: return clamp(value, 10, 90);
            case TRIP: return clamp(value, 10, 9999);
            default: return clamp(value, 1, 99999);
        }
    }
    /**
     * Starting maximum for a metric; each value lies inside the range clampMax allows for that
     * metric.
     */
    public static int defaultMax(TelemetryField field) { switch (field) { case WHEEL_SPEED: case GPS_SPEED: return 150; case BATTERY: case PWM: return 100; case VOLTAGE: return 84; case CURRENT: return 80; case POWER: return 10000; case MOS_TEMP: case MOTOR_TEMP: return 120; case PITCH: case ROLL: return 45; case TRIP: return 200; default: return 100; } }

    /**
     * Checks the bars in the order bottom, top, left, right and returns the maximum of the first
     * bar that shows the field with a positive maximum, or 0 when none does.
     */
    public final float scaleValueFor(TelemetryField field) {
        int[] slots = {OverlayPosition.BOTTOM.ordinal(), OverlayPosition.TOP.ordinal(), OverlayPosition.LEFT.ordinal(), OverlayPosition.RIGHT.ordinal()};
        for (int slot : slots) if (scaleConfigs[slot] != null && scaleConfigs[slot].metric == field && scaleConfigs[slot].count > 0) return scaleConfigs[slot].count;
        return 0f;
    }

    /**
     * Reloads the PiP mode and the percentage settings from the stored values, with the same
     * fallbacks and clamps the constructor uses.
     */
    public final void loadDisplayPrefs() {
        PipLayout mode = PipLayout.FRONT_MAIN_REAR_PIP;
        String savedMode = overlayPrefs.getString("dvrMode", mode.name());
        if (savedMode != null && !savedMode.isEmpty()) {
            try { mode = PipLayout.valueOf(savedMode); } catch (Exception e) { mode = PipLayout.FRONT_MAIN_REAR_PIP; }
        }
        dvrMode = mode;
        scaleOpacityPercent = clamp(overlayPrefs.getInt("scaleOpacityPercent", 12), 5, 100);
        barHThicknessPercent = clamp(overlayPrefs.getInt("barHThicknessPercent", 7), 3, 20);
        barVThicknessPercent = clamp(overlayPrefs.getInt("barVThicknessPercent", 5), 3, 15);
        beepPwmPercent = clamp(overlayPrefs.getInt("beepPwmPercent", 90), 0, 100);
        beepPwmVolumePercent = clamp(overlayPrefs.getInt("beepPwmVolumePercent", 50), 5, 100);
        beepSpeedPercent = clamp(overlayPrefs.getInt("beepSpeedPercent", 0), 0, 100);
    }

    /**
     * Values are clamped again on write, and commit writes synchronously, unlike the slot saves,
     * which use apply.
     */
    public final void saveBarThickness() {
        overlayPrefs.edit().putInt("barHThicknessPercent", clamp(barHThicknessPercent, 3, 20))
                .putInt("barVThicknessPercent", clamp(barVThicknessPercent, 3, 15)).commit();
    }

    public final void saveBeepSettings() {
        overlayPrefs.edit().putInt("beepPwmPercent", clamp(beepPwmPercent, 0, 100))
                .putInt("beepPwmVolumePercent", clamp(beepPwmVolumePercent, 5, 100))
                .putInt("beepSpeedPercent", clamp(beepSpeedPercent, 0, 100)).commit();
    }

    public final void saveDvrMode() { overlayPrefs.edit().putString("dvrMode", dvrMode.name()).commit(); }

    /**
     * Out-of-range positions are ignored; the maximum is also re-clamped in memory, so the field
     * matches what is stored.
     */
    public final void saveScale(int position) { if (position < 0 || position >= 4) return; MetricSlot c = scaleConfigs[position]; c.count = clampMax((TelemetryField) c.metric, c.count); overlayPrefs.edit().putString(KeyFormat.StackKeys.keyFor(position, "scale", ".metric"), ((TelemetryField) c.metric).name()).putInt(KeyFormat.StackKeys.keyFor(position, "scale", ".color"), c.index).putInt(KeyFormat.StackKeys.keyFor(position, "scale", ".max"), c.count).apply(); }

    public final void saveScreencast() { overlayPrefs.edit().putBoolean("screencastEnabled", screencastEnabled).commit(); }

    /**
     * The set is copied before use. Null, empty or comma-containing ids are left out of the stored
     * string because the comma is the separator, so {"a", "b,c"} is stored as "a" while the
     * in-memory set keeps both.
     */
    public final void saveMapRegions(HashSet regionIds) {
        selectedMapRegions = regionIds == null ? new HashSet<>() : new HashSet<>(regionIds);
        StringBuilder builder = new StringBuilder();
        for (String regionId : (HashSet<String>) selectedMapRegions) {
            if (regionId == null || regionId.isEmpty() || regionId.contains(",")) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(regionId);
        }
        overlayPrefs.edit().putString("selectedMapRegions", builder.toString()).apply();
    }

    /**
     * Writes the slot fields without clamping; out-of-range values are corrected on the next load.
     */
    public final void saveStack(int slot) { if (slot < 0 || slot >= 6) return; StackSlot c = stackSlots[slot]; overlayPrefs.edit().putString(KeyFormat.StackKeys.keyFor(slot, "stack", ".metric"), c.metric.name()).putInt(KeyFormat.StackKeys.keyFor(slot, "stack", ".width"), c.width).putInt(KeyFormat.StackKeys.keyFor(slot, "stack", ".height"), c.height).putInt(KeyFormat.StackKeys.keyFor(slot, "stack", ".textColor"), c.textColor).putInt(KeyFormat.StackKeys.keyFor(slot, "stack", ".outlineColor"), c.outlineColor).putInt(KeyFormat.StackKeys.keyFor(slot, "stack", ".outlineWidth"), c.outlineWidth).putInt(KeyFormat.StackKeys.keyFor(slot, "stack", ".textScale"), c.textScale).apply(); }

    /**
     * Null arguments become "" and UNKNOWN in memory as well as in storage.
     */
    public final void saveWheel(String newWheelAddress, String newWheelName, WheelModel newWheelType) { wheelAddress = newWheelAddress == null ? "" : newWheelAddress; wheelName = newWheelName == null ? "" : newWheelName; wheelType = newWheelType == null ? WheelModel.UNKNOWN : newWheelType; wheelPrefs.edit().putString("wheelAddress", wheelAddress).putString("wheelName", wheelName).putString("wheelType", wheelType.name()).apply(); }

    /**
     * Bar thickness is a percentage of cw and counts only when scales are on and that bar's metric
     * is not EMPTY; barHThicknessPercent 7 with cw 1000 gives 70.
     */
    public final float bottomOffset(int cw) { return scalesEnabled && scaleConfigs[OverlayPosition.BOTTOM.ordinal()].metric != TelemetryField.EMPTY ? clamp(barHThicknessPercent, 3, 20) * cw / 100f : 0f; }
    public final float leftOffset(int cw) { return scalesEnabled && scaleConfigs[OverlayPosition.LEFT.ordinal()].metric != TelemetryField.EMPTY ? clamp(barVThicknessPercent, 3, 15) * cw / 100f : 0f; }
    public final float rightOffset(int cw) { return scalesEnabled && scaleConfigs[OverlayPosition.RIGHT.ordinal()].metric != TelemetryField.EMPTY ? clamp(barVThicknessPercent, 3, 15) * cw / 100f : 0f; }
    public final float topOffset(int cw) { return scalesEnabled && scaleConfigs[OverlayPosition.TOP.ordinal()].metric != TelemetryField.EMPTY ? clamp(barHThicknessPercent, 3, 20) * cw / 100f : 0f; }

    /**
     * regionId must not be null. The current set is passed to saveMapRegions, which replaces it
     * with a copy and persists it.
     */
    public final void removeMapRegion(String regionId) {
        if (regionId.isEmpty()) return;
        selectedMapRegions.remove(regionId);
        saveMapRegions(selectedMapRegions);
    }
}
