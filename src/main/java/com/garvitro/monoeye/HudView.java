package com.garvitro.monoeye;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import app.font.FontManager;

/**
 * The HUD layer over the camera preview. It owns one GaugeOverlay and one HudState and draws them
 * with the shared telemetry and settings; the setters only change the state and ask for a redraw.
 */
public final class HudView extends View {
    public final TelemetryState telemetry;
    public final OverlaySettings settings;
    public final GaugeOverlay gauge = new GaugeOverlay();
    public final HudState state = new HudState();

    public HudView(Context context, TelemetryState telemetry, OverlaySettings settings) {
        super(context);
        this.telemetry = telemetry;
        this.settings = settings;
        FontManager.ensureLoaded(context);
        gauge.applyTypeface(FontManager.typeface);
    }

    /**
     * While a bar is still easing toward its value, the next frame is requested at once.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (gauge.drawGauge(canvas, getWidth(), getHeight(), telemetry, settings, state)) {
            postInvalidateOnAnimation();
        }
    }

    public final void setNowPlayingHudEnabled(boolean enabled) {
        state.nowPlayingEnabled = enabled;
        invalidate();
    }

    public final void setCpuHudEnabled(boolean enabled) {
        state.cpuEnabled = enabled;
        invalidate();
    }

    public final void setCpuPercent(int percent) {
        state.cpuPercent = percent;
        invalidate();
    }

    /** The REC badge. */
    public final void setRecording(boolean recording) {
        state.recording = recording;
        invalidate();
    }

    /** The CAST badge. */
    public final void setScreencasting(boolean casting) {
        state.casting = casting;
        invalidate();
    }

    /**
     * The music row: shown while active, with button index highlighted, the track row framed when
     * topRow is set, and a single player button instead of the four when hint is set.
     */
    public final void showMusicControls(boolean active, int index, boolean topRow, boolean hint) {
        state.musicControls = active;
        state.musicButton = index;
        state.musicTopRow = topRow;
        state.singlePlayerButton = hint;
        invalidate();
    }

    /** Voice text: the partial result wins over the final one; listening shows the hint. */
    public final void showVoiceText(String partial, String finalText, boolean listening) {
        state.voicePartial = partial == null ? "" : partial;
        state.voiceFinal = finalText == null ? "" : finalText;
        state.listening = listening;
        invalidate();
    }
}
