/*
 * Draws a telemetry and status overlay onto an Android Canvas through drawGauge, which paints up
 * to three layers in order: a grid of up to six text readouts, up to four edge bars that fill in
 * proportion to a metric, and a HUD with battery, headlight, music, voice and badge indicators.
 * The bars ease towards their targets across calls through the smoothedValues array, and drawGauge
 * returns true while any bar is still moving. Every block shares a small set of mutable Paint,
 * Rect and Path fields, so each one sets the size, alignment, colour and style it needs before
 * drawing, and helpers such as drawLabel, drawButton and drawBadge change that shared state as
 * they go. Most text is drawn twice, a stroke pass and then a fill pass, to give an outline. The
 * readouts and bars need a non-zero size and fresh telemetry, while the HUD can draw without
 * telemetry and then ignores the screen offsets.
 */
package com.garvitro.monoeye;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;

/**
 * One instance holds the paints, rectangles and paths that every drawGauge call reuses and
 * overwrites, plus the per-bar easing state that must survive from one frame to the next, so the
 * same instance should be used for consecutive frames of one overlay.
 */
public final class GaugeOverlay {
    /**
     * Fraction of the remaining gap a bar closes per frame: from 0 towards a target of 1 the eased
     * value goes 0.22, then 0.3916, then about 0.525.
     */
    private static final float SMOOTHING_FACTOR = 0.22f;
    /**
     * An eased bar within this distance of its target snaps to it, and a gap above it keeps
     * drawGauge returning true.
     */
    private static final float ANIMATION_EPSILON = 0.0025f;

    /**
     * Shared text and shape paints. Their colour, size, alignment and stroke are set just before
     * each use, so no block can rely on values left by an earlier block.
     */
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint redTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint alertPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Scratch geometry for the battery body, its fill and the album cover, rewritten on each draw.
     */
    public final RectF batteryRect = new RectF();
    public final RectF batteryFillRect = new RectF();
    public final RectF coverRect = new RectF();
    public final Path boltPath = new Path();

    /**
     * Filtered paint so the album art is smoothed when scaled into the cover rectangle.
     */
    public final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Paint gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Receives measured text bounds in the readout loop and in drawBadge.
     */
    public final Rect textBounds = new Rect();
    public final RectF barRect = new RectF();
    public final Path barPath = new Path();

    /**
     * Eased progress, 0 to 1, for each of the four scale slots; starts at 0 so bars grow in from
     * empty and keeps its values between calls.
     */
    public final float[] smoothedValues = new float[4];
    /**
     * Alpha used by dimColor for the bar gradients; Math.round gives 31 here, and the scales pass
     * replaces it on every frame it runs.
     */
    public int alpha = Math.round(30.599998f);

    /**
     * Sets the bold default typeface and the fixed styles and colours; per-draw values such as
     * text size and alignment are left to the drawing code.
     */
    public GaugeOverlay() {
        applyTypeface(Typeface.DEFAULT_BOLD);
        outlinePaint.setStyle(Paint.Style.STROKE);
        redTextPaint.setColor(0xFFFF0000);
        redTextPaint.setTextAlign(Paint.Align.CENTER);
        alertPaint.setColor(0xFFFF0000);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setColor(0xFFFFFFFF);
        // Round joins and caps soften the outlines drawn with this paint for the battery,
        // headlight rays, tray and buttons.
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeJoin(Paint.Join.ROUND);
        ringPaint.setStrokeCap(Paint.Cap.ROUND);
        fillPaint.setStyle(Paint.Style.FILL);
        gradientPaint.setStyle(Paint.Style.FILL);
        textFillPaint.setColor(0xFFFFFFFF);
        textFillPaint.setStyle(Paint.Style.FILL);
        textStrokePaint.setColor(0xFF000000);
        textStrokePaint.setStyle(Paint.Style.STROKE);
        textStrokePaint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * Applies the typeface to the six text paints; a null typeface leaves all of them unchanged.
     * The other paints draw only shapes or bitmaps.
     */
    public final void applyTypeface(Typeface typeface) {
        if (typeface == null) return;
        textPaint.setTypeface(typeface);
        outlinePaint.setTypeface(typeface);
        redTextPaint.setTypeface(typeface);
        labelPaint.setTypeface(typeface);
        textFillPaint.setTypeface(typeface);
        textStrokePaint.setTypeface(typeface);
    }

    /**
     * Draws the whole overlay for one frame and returns true while any scale bar has not yet
     * reached its target, so callers can tell whether another frame will look different.
     */
    public final boolean drawGauge(Canvas canvas, int width, int height, TelemetryState telemetry, OverlaySettings settings, HudState hud) {
        boolean needsMoreFrames = false;
        // The readouts and bars need a non-zero canvas and fresh telemetry; without them the
        // method falls through to the HUD, whose own check decides whether anything is drawn.
        if (width != 0 && height != 0 && telemetry != null && telemetry.hasFreshData()) {
            if (settings.digitsEnabled) {
                float left = settings.leftOffset(width);
                float right = settings.rightOffset(width);
                float top = settings.topOffset(height);
                float bottom = settings.bottomOffset(height);
                // Six slots in a three-by-two grid: col is index % 3 (left, centre, right) and row
                // is index / 3 (top, bottom), so slot 4 is the bottom-centre cell.
                for (int index = 0; index < 6; index++) {
                    StackSlot slot = settings.stackSlots[index];
                    String label = telemetry.formatValue(slot.metric);
                    // An empty formatted value leaves its cell blank and skips all layout work for
                    // it.
                    if (!label.isEmpty()) {
                        RectF rect = barRect;
                        int col = index % 3;
                        int row = index / 3;
                        // The usable area is the canvas minus the four offsets, kept at least 1
                        // pixel so box sizes stay positive.
                        float availableW = Math.max(1f, width - left - right);
                        float availableH = Math.max(1f, height - top - bottom);
                        // Box size is a percentage of the usable area; with availableW 1000 and
                        // slot.width 30 the box is 300 wide, and in the centre column it starts at
                        // 350.
                        float boxW = availableW * slot.width / 100f;
                        float boxH = availableH * slot.height / 100f;
                        float x = col == 0 ? left : col == 1 ? left + (availableW - boxW) / 2f : left + availableW - boxW;
                        float y = row == 0 ? top : top + availableH - boxH;
                        rect.set(x, y, x + boxW, y + boxH);
                        // Starting size is the smaller of 55% of the box height and 42% of its
                        // width, scaled by textScale percent, with a floor of 14.
                        float textSize = Math.max(14f, Math.min(rect.height() * 0.55f, rect.width() * 0.42f) * slot.textScale / 100f);
                        textPaint.setTextSize(textSize);
                        textPaint.getTextBounds(label, 0, label.length(), textBounds);
                        // Shrinks in steps of 2 until the text fits 92% of the box width; it stops
                        // once the size is 10 or less, so a long value can still overflow, for
                        // example 14, 12, 10 and then stop.
                        while (textBounds.width() > rect.width() * 0.92f && textSize > 10f) {
                            textSize -= 2f;
                            textPaint.setTextSize(textSize);
                            textPaint.getTextBounds(label, 0, label.length(), textBounds);
                        }
                        // Alignment follows the column so text hugs the left or right edge of its
                        // box, or centres in the middle column.
                        Paint.Align align = col == 0 ? Paint.Align.LEFT : col == 2 ? Paint.Align.RIGHT : Paint.Align.CENTER;
                        textPaint.setTextAlign(align);
                        outlinePaint.setTextAlign(align);
                        outlinePaint.setTextSize(textSize);
                        outlinePaint.setColor(OverlaySettings.PALETTE[slot.outlineColor]);
                        outlinePaint.setStrokeWidth(slot.outlineWidth);
                        textPaint.setTextSize(textSize);
                        textPaint.setColor(OverlaySettings.PALETTE[slot.textColor]);
                        float pad = Math.max(6f, rect.width() * 0.04f);
                        float drawX = col == 0 ? rect.left + pad : col == 2 ? rect.right - pad : rect.centerX();
                        float insetY = Math.max(6f, rect.height() * 0.04f);
                        // Ascent is negative, so subtracting it puts the glyph tops at the inset
                        // for the top row; the bottom row sits its descenders on the bottom inset.
                        float baselineY = row == 0
                                ? rect.top + insetY - textPaint.ascent()
                                : rect.bottom - insetY - textPaint.descent();
                        // The stroke pass goes first so the fill pass lands on top and the outline
                        // shows only around the glyph edges; a width of 0 skips it.
                        if (slot.outlineWidth > 0) {
                            canvas.drawText(label, drawX, baselineY, outlinePaint);
                        }
                        canvas.drawText(label, drawX, baselineY, textPaint);
                    }
                }
            }
            if (settings.scalesEnabled) {
                // Scale opacity percent, passed through OverlaySettings.clamp with 5 and 100,
                // becomes a 0 to 255 alpha; an opacity of 50 gives Math.round(127.5) = 128.
                alpha = Math.round(OverlaySettings.clamp(settings.scaleOpacityPercent, 5, 100) * 255f / 100f);
                float left = settings.leftOffset(width);
                float right = settings.rightOffset(width);
                float top = settings.topOffset(height);
                float bottom = settings.bottomOffset(height);
                for (int index = 0; index < 4; index++) {
                    MetricSlot config = settings.scaleConfigs[index];
                    // Null or EMPTY slots are skipped without touching their smoothedValues entry.
                    if (config == null || config.metric == TelemetryField.EMPTY) continue;
                    float rawValue = telemetry.readValue((TelemetryField) config.metric);
                    // A NaN reading is drawn as an empty bar rather than poisoning the ratio and
                    // the eased value.
                    if (Float.isNaN(rawValue)) rawValue = 0f;
                    float maxValue = Math.max(1f, config.count);
                    // Fill ratio is the absolute value over count, floored at 1 and clamped to
                    // 0..1; a reading of -30 with a count of 120 gives 0.25.
                    float ratio = Math.max(0f, Math.min(1f, Math.abs(rawValue) / maxValue));
                    float progress = ratio;
                    // Ease the bar towards its target value between frames
                    if (index >= 0 && index < smoothedValues.length) {
                        float prev = smoothedValues[index];
                        progress = prev + (ratio - prev) * SMOOTHING_FACTOR;
                        // Snapping avoids endless tiny steps, since the ease alone only approaches
                        // the target.
                        if (Math.abs(progress - ratio) < ANIMATION_EPSILON) progress = ratio;
                        smoothedValues[index] = progress;
                    }
                    String valueText = telemetry.formatValue((TelemetryField) config.metric);
                    // A blank or "--" formatted value is shown as "0".
                    if (valueText.isEmpty() || "--".equals(valueText)) valueText = "0";
                    String fieldLabel = ((TelemetryField) config.metric).shortLabel;
                    int baseColor = OverlaySettings.PALETTE[config.index];
                    // Brightens each colour channel by 20% with a cap of 255, keeping the palette
                    // alpha: 100 becomes 120 and 220 becomes 255.
                    int boosted = Color.argb(
                            Color.alpha(baseColor),
                            Math.min(255, Math.round(Color.red(baseColor) * 1.2f)),
                            Math.min(255, Math.round(Color.green(baseColor) * 1.2f)),
                            Math.min(255, Math.round(Color.blue(baseColor) * 1.2f)));
                    // Line thickness used to inset bars from edges, at least 2 pixels and 0.4% of
                    // the shorter side.
                    float stroke = Math.max(2f, Math.min(width, height) * 0.004f);
                    OverlayPosition position = (OverlayPosition) config.payload;
                    // TOP and BOTTOM give a horizontal bar along that edge; any other position
                    // takes the vertical branch, and only LEFT puts it on the left.
                    boolean horizontal = position == OverlayPosition.TOP || position == OverlayPosition.BOTTOM;
                    if (!horizontal) {
                        boolean onLeft = position == OverlayPosition.LEFT;
                        // Vertical bar: its thickness is a percentage of the width, and edgeX and
                        // inner are its outer and inner x edges on the chosen side.
                        float barW = settings.barVThicknessPercent * width / 100f;
                        float edgeX = onLeft ? 0f : width - barW;
                        float inner = onLeft ? barW : width;
                        // The bar runs between the top and bottom offsets, kept at least one
                        // stroke inside the canvas and the offsets.
                        float topLimit = Math.max(stroke, top + stroke);
                        float bottomLimit = Math.min(height - stroke, height - bottom - stroke);
                        float span = Math.max(1f, bottomLimit - topLimit);
                        // The wedge is a stroke narrower on each side than the bar's thickness;
                        // radius is its width at the tip and peak its narrower width at the base.
                        float barH = Math.max(3f, barW - stroke * 2f);
                        float radius = Math.max(2f, barH);
                        float peak = Math.max(2f, radius * 0.12f);
                        // The tip rises from bottomLimit as progress grows; with bottomLimit 900,
                        // topLimit 100 and progress 0.25 it sits at y 700.
                        float y = bottomLimit - span * progress;
                        // Near-zero progress draws no fill at all, only the labels.
                        if (progress > 0.0005f) {
                            barPath.reset();
                            // The quadrilateral starts at the outer edge, widens from peak at the
                            // base to radius at the tip and closes back along the outer edge, so
                            // the wedge grows inward from the side.
                            if (onLeft) {
                                float fillX = edgeX + stroke;
                                barPath.moveTo(fillX, bottomLimit);
                                barPath.lineTo(fillX + peak, bottomLimit);
                                barPath.lineTo(fillX + radius, y);
                                barPath.lineTo(fillX, y);
                            } else {
                                float fillX = inner - stroke;
                                barPath.moveTo(fillX, bottomLimit);
                                barPath.lineTo(fillX - peak, bottomLimit);
                                barPath.lineTo(fillX - radius, y);
                                barPath.lineTo(fillX, y);
                            }
                            barPath.close();
                            // The gradient runs from a dim base (brightness 0.4475) to full
                            // brightness at the tip; the end point stays at least 1 pixel above
                            // the base so the two points never coincide.
                            gradientPaint.setShader(new LinearGradient(
                                    0f,
                                    bottomLimit,
                                    0f,
                                    Math.min(bottomLimit - 1f, y),
                                    dimColor(boosted, 0.15f),
                                    dimColor(boosted, 1f),
                                    Shader.TileMode.CLAMP));
                            canvas.drawPath(barPath, gradientPaint);
                            // The shader is built anew each frame and removed after drawing, so
                            // gradientPaint carries no shader into later draws.
                            gradientPaint.setShader(null);
                        }
                        // A point a little below the tip, at least 4 pixels or 2% of the span,
                        // clamped to the base.
                        float emptyStart = Math.min(bottomLimit, y + Math.max(4f, span * 0.02f));
                        Paint.Align labelAlign = onLeft ? Paint.Align.LEFT : Paint.Align.RIGHT;
                        float valueLabelX = onLeft ? edgeX + stroke : inner - stroke;
                        // The value size is fitted to the wedge's tip width between 8 and the bar
                        // thickness, then enlarged by 1.3, so it can exceed that width.
                        float valueTextSize = fitTextSize(valueText, radius, 8f, barH) * 1.3f;
                        setLabelTextSize(valueTextSize);
                        float block = labelPaint.descent() - labelPaint.ascent();
                        float valueLabelYPos;
                        // The value goes above the tip when a full text line fits below topLimit,
                        // else below the tip when it fits above bottomLimit, else centred between
                        // the tip and that point.
                        if (y - stroke - block >= topLimit) {
                            valueLabelYPos = y - stroke - labelPaint.descent();
                        } else if (emptyStart + stroke - labelPaint.ascent() <= bottomLimit) {
                            valueLabelYPos = emptyStart + stroke - labelPaint.ascent();
                        } else {
                            valueLabelYPos = ((y + emptyStart) * 0.5f) - ((labelPaint.ascent() + labelPaint.descent()) * 0.5f);
                        }
                        float valueTextBottom = valueLabelYPos + labelPaint.descent();
                        // The field name is fitted to the narrow base width and anchored on the
                        // base line.
                        float labelTextSize = fitTextSize(fieldLabel, peak, 8f, barH) * 1.3f;
                        setLabelTextSize(labelTextSize);
                        float labelLabelYPos = bottomLimit - labelPaint.descent();
                        float labelTextTop = labelLabelYPos + labelPaint.ascent();
                        // The field name is drawn only when its top clears the value text by two
                        // strokes, so the two never overlap on a short bar.
                        if (labelTextTop - stroke * 2f > valueTextBottom) {
                            drawLabel(canvas, fieldLabel, valueLabelX, labelLabelYPos, labelAlign, labelTextSize);
                        }
                        // The value is centred across the wedge's tip width, half a radius in from
                        // the bar edge.
                        float centerLabelX = labelAlign == Paint.Align.LEFT
                                ? edgeX + stroke + radius * 0.5f
                                : inner - stroke - radius * 0.5f;
                        drawLabel(canvas, valueText, centerLabelX, valueLabelYPos, Paint.Align.CENTER, valueTextSize);
                    } else {
                        boolean onTop = position == OverlayPosition.TOP;
                        // Horizontal bar: the same scheme turned on its side, with thickness from
                        // the height and the fill growing rightward from leftLimit.
                        float barH = settings.barHThicknessPercent * height / 100f;
                        float edgeY = onTop ? 0f : height - barH;
                        float inner = onTop ? barH : height;
                        float leftLimit = Math.max(stroke, left + stroke);
                        float rightLimit = Math.min(width - stroke, width - right - stroke);
                        float span = Math.max(1f, rightLimit - leftLimit);
                        float barW = Math.max(3f, barH - stroke * 2f);
                        float radius = Math.max(2f, barW);
                        float peak = Math.max(2f, radius * 0.12f);
                        // The tip moves right with progress; with leftLimit 20, span 1000 and
                        // progress 0.5 it sits at x 520.
                        float x = leftLimit + span * progress;
                        if (progress > 0.0005f) {
                            barPath.reset();
                            if (onTop) {
                                float fillY = edgeY + stroke;
                                // Along the top or bottom edge the wedge grows from peak at the
                                // left end to radius at the tip, its long side on the outer edge.
                                barPath.moveTo(leftLimit, fillY);
                                barPath.lineTo(x, fillY);
                                barPath.lineTo(x, fillY + radius);
                                barPath.lineTo(leftLimit, fillY + peak);
                            } else {
                                float fillY = inner - stroke;
                                barPath.moveTo(leftLimit, fillY);
                                barPath.lineTo(x, fillY);
                                barPath.lineTo(x, fillY - radius);
                                barPath.lineTo(leftLimit, fillY - peak);
                            }
                            barPath.close();
                            // Horizontal gradient from the left limit to the tip, again kept at
                            // least 1 pixel long.
                            gradientPaint.setShader(new LinearGradient(
                                    leftLimit,
                                    0f,
                                    Math.max(leftLimit + 1f, x),
                                    0f,
                                    dimColor(boosted, 0.15f),
                                    dimColor(boosted, 1f),
                                    Shader.TileMode.CLAMP));
                            canvas.drawPath(barPath, gradientPaint);
                            gradientPaint.setShader(null);
                        }
                        // A point a little left of the tip, at least 4 pixels or 2% of the span,
                        // never left of leftLimit.
                        float emptyEnd = Math.max(leftLimit, x - Math.max(4f, span * 0.02f));
                        float valueLabelXPos = x + stroke;
                        float valueTextSize = Math.max(8f, Math.min(barW, radius)) * 1.3f;
                        setLabelTextSize(valueTextSize);
                        float valueTextWidth = labelPaint.measureText(valueText);
                        Paint.Align labelAlign;
                        // The value goes right of the tip when it ends within half a stroke past
                        // rightLimit, else right-aligned just left of the tip, else centred
                        // between the tip and that point.
                        if (valueLabelXPos + valueTextWidth <= rightLimit + stroke * 0.5f) {
                            labelAlign = Paint.Align.LEFT;
                        } else if (emptyEnd - stroke - valueTextWidth >= leftLimit) {
                            labelAlign = Paint.Align.RIGHT;
                            valueLabelXPos = emptyEnd - stroke;
                        } else {
                            labelAlign = Paint.Align.CENTER;
                            valueLabelXPos = (emptyEnd + x) * 0.5f;
                        }
                        // Centres the text vertically on the wedge's tip width, using ascent and
                        // descent to turn a centre line into a baseline.
                        float fillCenterY = onTop
                                ? edgeY + stroke + radius * 0.5f - (labelPaint.ascent() + labelPaint.descent()) * 0.5f
                                : inner - stroke - radius * 0.5f - (labelPaint.ascent() + labelPaint.descent()) * 0.5f;
                        // Keeps the baseline far enough from the canvas top and bottom that the
                        // whole line stays visible.
                        float valueYPos = Math.max(-labelPaint.ascent() + stroke, Math.min(height - labelPaint.descent() - stroke, fillCenterY));
                        float valueBlockLeft;
                        if (labelAlign == Paint.Align.LEFT) {
                            valueBlockLeft = valueLabelXPos;
                        } else if (labelAlign == Paint.Align.RIGHT) {
                            valueBlockLeft = valueLabelXPos - valueTextWidth;
                        } else {
                            valueBlockLeft = valueLabelXPos - valueTextWidth * 0.5f;
                        }
                        float labelTextSize = Math.max(8f, Math.min(barW, peak)) * 1.3f;
                        setLabelTextSize(labelTextSize);
                        float labelWidth = labelPaint.measureText(fieldLabel);
                        // The field name is drawn at the left end only when it ends, with two
                        // strokes to spare, before the value text begins.
                        if (labelWidth + leftLimit + stroke * 2f < valueBlockLeft) {
                            float labelBaseline = onTop ? edgeY + stroke - labelPaint.ascent() : inner - stroke - labelPaint.descent();
                            drawLabel(canvas, fieldLabel, leftLimit, labelBaseline, Paint.Align.LEFT, labelTextSize);
                        }
                        drawLabel(canvas, valueText, valueLabelXPos, valueYPos, labelAlign, valueTextSize);
                    }
                    // Reports unfinished easing; once a bar has snapped to its ratio the
                    // difference is 0 and this adds nothing.
                    needsMoreFrames |= Math.abs(smoothedValues[index] - ratio) > ANIMATION_EPSILON;
                }
            }
        }
        // Evaluated again because the HUD runs even when the earlier block was skipped.
        boolean telemetryAvailable = telemetry != null && telemetry.hasFreshData();
        // The HUD draws when hud is present and at least one indicator is active; fresh telemetry
        // alone is enough, since it brings the headlight line.
        if (hud != null && (hud.recording || hud.casting || hud.cpuEnabled || hud.batteryPercent >= 0 || (hud.nowPlayingEnabled && (hud.hasTrack || hud.musicControls)) || hud.listening || !TextUtils.isEmpty(hud.voicePartial) || !TextUtils.isEmpty(hud.voiceFinal) || telemetryAvailable)) {
            boolean headlightOn = telemetry != null && telemetry.headlightOn;
            // Without telemetry the offsets fall back to 0 and settings is not read, so the HUD
            // hugs the canvas edges.
            float hudLeftOffset = telemetryAvailable ? settings.leftOffset(width) : 0f;
            float hudRightOffset = telemetryAvailable ? settings.rightOffset(width) : 0f;
            float hudTopOffset = telemetryAvailable ? settings.topOffset(height) : 0f;
            float hudBottomOffset = telemetryAvailable ? settings.bottomOffset(height) : 0f;
            // HUD sizes scale with the shorter side: on 1080 by 1920 the text size is 30.24,
            // margins 13.608 and the header boost 25.704.
            float textSize = Math.max(12f, Math.min(width, height) * 0.028f);
            float margins = Math.max(6f, textSize * 0.45f);
            float headerBoost = Math.max(1.6f * margins, textSize * 0.85f);
            // titleY is the baseline of the first HUD line, one text size below the boosted top
            // edge.
            float hudTop = hudTopOffset + headerBoost;
            float hudBottom = hudBottomOffset + headerBoost;
            float leftEdge = hudLeftOffset + margins;
            float titleY = hudTop + textSize;
            // A non-negative batteryPercent turns on the battery row and is read as a percentage. For
            // example, 50 fills half the inner width.
            boolean showBattery = hud.batteryPercent >= 0;

            if (showBattery) {
                final float bodyY = titleY;
                final boolean plugged = hud.charging;
                // The battery icon is sized from the text size: the body is 1.65 times as wide as
                // tall and its top sits 0.78 text sizes above the text baseline.
                float outlineW = Math.max(1.5f, textSize * 0.08f);
                float batteryH = textSize * 0.85f;
                float batteryW = batteryH * 1.65f;
                float batteryTipW = batteryH * 0.18f;
                float batteryTipH = batteryH * 0.42f;
                float batteryX = leftEdge;
                float batteryY = bodyY - textSize * 0.78f;
                RectF batteryRect = this.batteryRect;
                batteryRect.set(batteryX, batteryY, batteryX + batteryW, batteryY + batteryH);
                ringPaint.setStrokeWidth(outlineW);
                ringPaint.setColor(0xFFFFFFFF);
                ringPaint.setStyle(Paint.Style.STROKE);
                float batteryRadius = Math.max(1.5f, batteryH * 0.12f);
                canvas.drawRoundRect(batteryRect, batteryRadius, batteryRadius, ringPaint);

                // The terminal nub is centred on the body's right edge and drawn solid.
                float tipLeft = batteryRect.right;
                float tipTop = batteryRect.centerY() - batteryTipH / 2f;
                fillPaint.setColor(0xFFFFFFFF);
                canvas.drawRoundRect(
                        tipLeft,
                        tipTop,
                        tipLeft + batteryTipW,
                        tipTop + batteryTipH,
                        batteryTipW * 0.3f,
                        batteryTipW * 0.3f,
                        fillPaint);

                float fillRatio = hud.batteryPercent / 100f;
                // The fill is inset 1.4 outline widths so it stays clear of the outline;
                // maxFillWidth is floored at 0.
                float fillInset = outlineW * 1.4f;
                float maxFillWidth = Math.max(0f, batteryRect.width() - fillInset * 2f);
                float fillWidth = maxFillWidth * fillRatio;
                int fillColor;
                // The fill colour steps at 15 and 30. Above 30 it depends on hud.charging.
                if (hud.batteryPercent <= 15) {
                    fillColor = 0xFFFF4646;
                } else if (hud.batteryPercent <= 30) {
                    fillColor = 0xFFFFB43C;
                } else {
                    fillColor = plugged ? 0xFF50DC78 : 0xFFDCDCDC;
                }
                fillPaint.setColor(fillColor);
                // Fills narrower than half a pixel are skipped, so a reading of 0 draws no sliver.
                if (fillWidth > 0.5f) {
                    RectF fillRect = batteryFillRect;
                    fillRect.set(
                            batteryRect.left + fillInset,
                            batteryRect.top + fillInset,
                            batteryRect.left + fillInset + fillWidth,
                            batteryRect.bottom - fillInset);
                    float fillRadius = batteryRadius * 0.6f;
                    canvas.drawRoundRect(fillRect, fillRadius, fillRadius, fillPaint);
                }

                // The text cursor starts past the nub; when charging the bolt takes that spot and
                // the cursor moves past it.
                float cursorX = batteryRect.right + batteryTipW + textSize * 0.35f;
                if (plugged) {
                    float boltH = batteryH * 0.95f;
                    float boltW = boltH * 0.45f;
                    float boltX = cursorX;
                    float boltY = batteryRect.centerY() - boltH / 2f;
                    Path boltPath = this.boltPath;
                    boltPath.reset();
                    // The six points trace a zigzag bolt inside a box boltW wide and boltH tall,
                    // centred on the battery's mid line.
                    boltPath.moveTo(boltX + boltW * 0.55f, boltY);
                    boltPath.lineTo(boltX, boltY + boltH * 0.55f);
                    boltPath.lineTo(boltX + boltW * 0.42f, boltY + boltH * 0.55f);
                    boltPath.lineTo(boltX + boltW * 0.35f, boltY + boltH);
                    boltPath.lineTo(boltX + boltW, boltY + boltH * 0.42f);
                    boltPath.lineTo(boltX + boltW * 0.52f, boltY + boltH * 0.42f);
                    boltPath.close();
                    fillPaint.setColor(0xFFFFDC50);
                    canvas.drawPath(boltPath, fillPaint);
                    cursorX += boltW + textSize * 0.28f;
                }

                // Percent text is drawn black-stroked first, then white on top.
                String pct = hud.batteryPercent + "%";
                labelPaint.setTextAlign(Paint.Align.LEFT);
                labelPaint.setTextSize(textSize * 0.95f);
                labelPaint.setColor(0xFFFFFFFF);
                outlinePaint.setTextAlign(Paint.Align.LEFT);
                outlinePaint.setTextSize(labelPaint.getTextSize());
                outlinePaint.setColor(0xFF000000);
                outlinePaint.setStrokeWidth(Math.max(2f, textSize * 0.12f));
                canvas.drawText(pct, cursorX, bodyY, outlinePaint);
                canvas.drawText(pct, cursorX, bodyY, labelPaint);
            }

            if (telemetryAvailable) {
                // With the battery row shown, the status line sits below it. Otherwise it sits at
                // the HUD top.
                float statusY = showBattery ? titleY + textSize * 0.55f : hudTop;
                float lampW = textSize * 0.95f;
                float lampH = lampW * 0.55f;
                float bodyW = lampW * 0.62f;
                // Lamp geometry from the text size; at a text size of 30 the lamp is 28.5 wide,
                // lampH 15.675 and bodyW about 17.67.
                float lampX = leftEdge + lampH * 0.55f;
                float lampY = statusY + lampH;
                // The lamp colour shows the headlight state and is reused for the rays.
                int bodyColor = headlightOn ? 0xFFFFDC5A : 0xFF787878;
                fillPaint.setStyle(Paint.Style.FILL);
                fillPaint.setColor(bodyColor);
                canvas.drawRoundRect(
                        lampX - lampH * 0.45f,
                        lampY - bodyW * 0.45f,
                        lampX + lampH * 0.35f,
                        lampY + bodyW * 0.45f,
                        lampH * 0.2f,
                        lampH * 0.2f,
                        fillPaint);
                if (headlightOn) {
                    ringPaint.setStyle(Paint.Style.STROKE);
                    ringPaint.setStrokeWidth(Math.max(1.5f, textSize * 0.08f));
                    ringPaint.setColor(bodyColor);
                    float beamX = lampX + lampH * 0.45f;
                    // Three rays start at offsets of -0.18, 0 and +0.18 lampW and spread a further
                    // 0.08 lampW at their ends, fanning outward.
                    for (int ray = -1; ray <= 1; ray++) {
                        float beamY = lampY + ray * lampW * 0.18f;
                        canvas.drawLine(beamX, beamY, beamX + lampW * 0.35f, beamY + ray * lampW * 0.08f, ringPaint);
                    }
                }
                String headlightText = headlightOn ? "Фара вкл" : "Фара выкл";
                // The status text starts two lampH right of the left edge, clear of the lamp and
                // its rays.
                float textX = leftEdge + lampH + lampH;
                float textY = lampY + textSize * 0.32f;
                labelPaint.setTextAlign(Paint.Align.LEFT);
                labelPaint.setTextSize(textSize * 0.78f);
                // The off state uses a translucent grey so it reads as inactive.
                labelPaint.setColor(headlightOn ? 0xFFFFFFFF : 0xCCBBBBBB);
                outlinePaint.setTextAlign(Paint.Align.LEFT);
                outlinePaint.setTextSize(labelPaint.getTextSize());
                outlinePaint.setColor(0xFF000000);
                outlinePaint.setStrokeWidth(Math.max(1.8f, textSize * 0.1f));
                canvas.drawText(headlightText, textX, textY, outlinePaint);
                canvas.drawText(headlightText, textX, textY, labelPaint);
            }

            if (hud.nowPlayingEnabled && (hud.hasTrack || hud.musicControls)) {
                // Music layout is measured up from the bottom edge of the HUD.
                float barY = height - hudBottom;
                float cover = Math.max(textSize * 2.2f, 26f);
                float baseButton = Math.max(textSize * 1.35f, 18f);
                float compactButton = Math.max(textSize * 1.7f, 22f);
                float spacing = Math.max(4f, textSize * 0.28f);
                float artistSize = textSize * 0.92f;
                float trackSize = textSize * 0.74f;
                // With musicControls, musicTopRow selects a framed tray around the text instead of the
                // button row. Only the button row reserves height above the bottom.
                boolean showMusicButtons = hud.musicControls && !hud.musicTopRow;
                boolean showMusicTray = hud.musicControls && hud.musicTopRow;
                // buttonY is the top of the cover. The button row, when shown, starts 0.28 text
                // sizes below the cover and so ends 0.07 text sizes above barY.
                float buttonY = barY - ((showMusicButtons ? baseButton + textSize * 0.35f : 0f) + cover);
                // Right limit for the music text: the smaller of the HUD right edge and the left
                // edge plus the larger of cover + 168 or 62% of the width; on a 1080 wide canvas
                // that is 683.2.
                float maxTextWidth = Math.min(
                        width - hudRightOffset - margins,
                        leftEdge + Math.max(cover + 168f, width * 0.62f));
                // Text starts past the cover only when album art is drawable; otherwise it starts
                // at the left edge.
                float labelX = leftEdge
                        + (hud.albumArt == null || hud.albumArt.isRecycled() ? 0f : textSize * 0.35f + cover);
                float artRight = leftEdge + cover;
                // plateRight and plateBottom grow to the right and bottom of the text block and
                // size the tray drawn below.
                float plateRight = artRight;
                float plateBottom = buttonY + cover;

                String artist = hud.artist;
                String track = hud.track;
                // Text is ellipsized to this width, never less than 40 pixels.
                float availableTextW = Math.max(40f, maxTextWidth - labelX);
                labelPaint.setTextAlign(Paint.Align.LEFT);
                outlinePaint.setTextAlign(Paint.Align.LEFT);
                outlinePaint.setColor(0xFF000000);

                // Measures the first line exactly as it will be drawn, so the tray matches the
                // clipped text.
                if (!TextUtils.isEmpty(artist) || !TextUtils.isEmpty(track) || hud.musicControls) {
                    String firstLine;
                    if (!TextUtils.isEmpty(artist)) {
                        firstLine = artist;
                    } else if (!TextUtils.isEmpty(track)) {
                        firstLine = track;
                    } else {
                        firstLine = "Музыка";
                    }
                    labelPaint.setTextSize(artistSize);
                    plateRight = Math.max(plateRight, labelX + labelPaint.measureText(
                            TextUtils.ellipsize(firstLine, new TextPaint(labelPaint), availableTextW, TextUtils.TruncateAt.END).toString()));
                    if (!TextUtils.isEmpty(artist) && !TextUtils.isEmpty(track)) {
                        labelPaint.setTextSize(trackSize);
                        plateRight = Math.max(plateRight, labelX + labelPaint.measureText(
                                TextUtils.ellipsize(track, new TextPaint(labelPaint), availableTextW, TextUtils.TruncateAt.END).toString()));
                        // When both lines show, the bottom reaches the second line's baseline plus
                        // its size, using the same first-line position the drawing code uses.
                        plateBottom = Math.max(
                                plateBottom,
                                buttonY + (hud.albumArt == null ? artistSize : cover * 0.42f) + trackSize * 1.35f);
                    }
                }

                if (showMusicTray) {
                    float padding = Math.max(3f, textSize * 0.2f);
                    // The tray hugs the text plus padding on each side, but its right edge never
                    // passes the text limit.
                    float trayRight = Math.min(maxTextWidth, plateRight + padding);
                    float trayBottom = plateBottom + padding;
                    fillPaint.setStyle(Paint.Style.FILL);
                    // Translucent fill first, then a white stroke on the same rounded rectangle
                    // for the frame.
                    fillPaint.setColor(0x66006E50);
                    float radius = Math.max(4f, textSize * 0.25f);
                    canvas.drawRoundRect(
                            leftEdge - padding,
                            buttonY - padding,
                            trayRight,
                            trayBottom,
                            radius,
                            radius,
                            fillPaint);
                    ringPaint.setStyle(Paint.Style.STROKE);
                    ringPaint.setStrokeWidth(Math.max(2.5f, textSize * 0.14f));
                    ringPaint.setColor(0xFFFFFFFF);
                    canvas.drawRoundRect(
                            leftEdge - padding,
                            buttonY - padding,
                            trayRight,
                            trayBottom,
                            radius,
                            radius,
                            ringPaint);
                }

                // Drawing a recycled Bitmap throws, so recycled album art is skipped here and in
                // the text offset above.
                if (hud.albumArt != null && !hud.albumArt.isRecycled()) {
                    RectF coverRect = this.coverRect;
                    coverRect.set(leftEdge, buttonY, artRight, buttonY + cover);
                    canvas.drawBitmap(hud.albumArt, null, coverRect, bitmapPaint);
                    // Thin light stroke around the cover to separate it from the background.
                    ringPaint.setStrokeWidth(Math.max(1f, textSize * 0.06f));
                    ringPaint.setColor(0xCCFFFFFF);
                    ringPaint.setStyle(Paint.Style.STROKE);
                    canvas.drawRect(coverRect, ringPaint);
                }

                if (!TextUtils.isEmpty(artist) || !TextUtils.isEmpty(track)) {
                    // The first baseline is lower inside the cover area when art exists, and one
                    // artist size below the top otherwise.
                    float textDrawY = buttonY + (hud.albumArt != null ? cover * 0.42f : artistSize);
                    if (!TextUtils.isEmpty(artist)) {
                        labelPaint.setTextSize(artistSize);
                        outlinePaint.setTextSize(artistSize);
                        outlinePaint.setStrokeWidth(Math.max(2f, textSize * 0.11f));
                        labelPaint.setColor(0xFFFFFFFF);
                        String clippedArtist = TextUtils.ellipsize(artist, new TextPaint(labelPaint), availableTextW, TextUtils.TruncateAt.END).toString();
                        canvas.drawText(clippedArtist, labelX, textDrawY, outlinePaint);
                        canvas.drawText(clippedArtist, labelX, textDrawY, labelPaint);
                        if (!TextUtils.isEmpty(track)) {
                            labelPaint.setTextSize(trackSize);
                            outlinePaint.setTextSize(trackSize);
                            labelPaint.setColor(0xE0D0D8E0);
                            String clippedTrack = TextUtils.ellipsize(track, new TextPaint(labelPaint), availableTextW, TextUtils.TruncateAt.END).toString();
                            // The track line sits 1.15 track sizes below the artist line in a
                            // dimmer colour.
                            canvas.drawText(clippedTrack, labelX, textDrawY + trackSize * 1.15f, outlinePaint);
                            canvas.drawText(clippedTrack, labelX, textDrawY + trackSize * 1.15f, labelPaint);
                        }
                    } else {
                        labelPaint.setTextSize(artistSize);
                        outlinePaint.setTextSize(artistSize);
                        outlinePaint.setStrokeWidth(Math.max(2f, textSize * 0.11f));
                        labelPaint.setColor(0xFFFFFFFF);
                        String clippedTrack = TextUtils.ellipsize(track, new TextPaint(labelPaint), availableTextW, TextUtils.TruncateAt.END).toString();
                        canvas.drawText(clippedTrack, labelX, textDrawY, outlinePaint);
                        canvas.drawText(clippedTrack, labelX, textDrawY, labelPaint);
                    }
                } else if (hud.musicControls) {
                    labelPaint.setTextSize(artistSize);
                    outlinePaint.setTextSize(artistSize);
                    outlinePaint.setStrokeWidth(Math.max(2f, textSize * 0.11f));
                    labelPaint.setColor(0xE0FFFFFF);
                    String musicPlaceholder = "Музыка";
                    canvas.drawText(musicPlaceholder, labelX, buttonY + artistSize, outlinePaint);
                    canvas.drawText(musicPlaceholder, labelX, buttonY + artistSize, labelPaint);
                }

                if (showMusicButtons) {
                    float rowY = buttonY + cover + textSize * 0.28f;
                    // Single-button mode draws one wide, always-active button at least 7.5 text
                    // sizes wide.
                    if (hud.singlePlayerButton) {
                        float buttonW = Math.max(spacing * 2f + compactButton * 3f, textSize * 7.5f);
                        drawButton(canvas, leftEdge, rowY, buttonW, baseButton, "Я.Музыка", textSize, true);
                    } else {
                        String[] iconSet = new String[4];
                        iconSet[0] = "⏮";
                        // The second icon toggles between play and pause, and the fourth between
                        // filled and empty star.
                        iconSet[1] = hud.playing ? "❚❚" : "▶";
                        iconSet[2] = "⏭";
                        iconSet[3] = hud.liked ? "★" : "☆";
                        // Four buttons share the available width with three gaps between them.
                        float availableWidth = Math.max(40f, maxTextWidth - leftEdge);
                        float buttonW = (availableWidth - spacing * 3f) / 4f;
                        // Buttons keep their default width when space allows. When the share is
                        // too small, the gaps shrink and the width drops to fit: with 200
                        // available at a text size of 30 the gaps become 5.4 and the buttons about
                        // 43.7 wide.
                        if (buttonW < compactButton) {
                            float shrunkW = Math.max(textSize * 1.25f, buttonW);
                            float shrunkSpacing = Math.max(2f, textSize * 0.18f);
                            spacing = shrunkSpacing;
                            compactButton = Math.min(shrunkW, (availableWidth - shrunkSpacing * 3f) / 4f);
                        }
                        float startX = leftEdge;
                        for (int i = 0; i < iconSet.length; i++) {
                            // hud.musicButton picks which of the four buttons is highlighted.
                            boolean active = hud.musicButton == i;
                            drawButton(canvas, startX, rowY, compactButton, baseButton, iconSet[i], textSize, active);
                            // Each button advances the cursor by its width plus the current
                            // spacing.
                            startX += compactButton + spacing;
                        }
                    }
                }
            }

            // voicePartial wins over voiceFinal. With neither, listening shows a fixed hint.
            String statusText = !TextUtils.isEmpty(hud.voicePartial) ? hud.voicePartial : hud.voiceFinal;
            if (!TextUtils.isEmpty(statusText)) {
                // The hint size uses the same formula as the HUD text size, and the text may not
                // exceed the width between the offsets less two hint sizes, with a floor of 80.
                float hintSize = Math.max(12f, Math.min(width, height) * 0.028f);
                float maxHintW = Math.max(80f, width - hudLeftOffset - hudRightOffset - hintSize * 2f);
                // The font is fitted between 12 and 1.25 times the hint size, and the line is
                // centred 4.2 hint sizes above the HUD bottom.
                float hintPx = fitTextSize(statusText, maxHintW, 12f, hintSize * 1.25f);
                drawLabel(canvas, statusText, width * 0.5f, height - hudBottom - hintSize * 4.2f, Paint.Align.CENTER, hintPx);
            } else if (hud.listening) {
                statusText = "Jarvis: слушаю…";
                float hintSize = Math.max(12f, Math.min(width, height) * 0.028f);
                float maxHintW = Math.max(80f, width - hudLeftOffset - hudRightOffset - hintSize * 2f);
                float hintPx = fitTextSize(statusText, maxHintW, 12f, hintSize * 1.25f);
                drawLabel(canvas, statusText, width * 0.5f, height - hudBottom - hintSize * 4.2f, Paint.Align.CENTER, hintPx);
            }

            // Badges are laid out right to left from this edge.
            float rightX = width - hudRightOffset - margins;
            float badgeGap = Math.max(10f, textSize * 0.55f);
            if (hud.recording || hud.casting) {
                float badgeRight = rightX;
                if (hud.recording) {
                    // drawBadge returns the next free right edge, and a gap is added only when a
                    // second badge follows.
                    badgeRight = drawBadge(canvas, badgeRight, titleY, textSize, "REC", redTextPaint, alertPaint);
                    if (hud.casting) {
                        badgeRight -= badgeGap;
                    }
                }
                if (hud.casting) {
                    labelPaint.setColor(0xFF00E5FF);
                    labelPaint.setTextAlign(Paint.Align.RIGHT);
                    labelPaint.setTextSize(textSize);
                    outlinePaint.setColor(0xFF000000);
                    outlinePaint.setTextAlign(Paint.Align.RIGHT);
                    outlinePaint.setTextSize(textSize);
                    outlinePaint.setStrokeWidth(Math.max(2f, textSize * 0.12f));
                    // CAST uses labelPaint for both text and dot so they share the cyan colour;
                    // its alignments are set back to LEFT afterwards.
                    drawBadge(canvas, badgeRight, titleY, textSize, "CAST", labelPaint, labelPaint);
                    labelPaint.setTextAlign(Paint.Align.LEFT);
                    outlinePaint.setTextAlign(Paint.Align.LEFT);
                }
                // Any badge line pushes the CPU text one line down.
                titleY += textSize * 1.15f;
            }
            if (hud.cpuEnabled) {
                labelPaint.setTextAlign(Paint.Align.RIGHT);
                labelPaint.setTextSize(textSize * 0.9f);
                labelPaint.setColor(Color.rgb(180, 255, 180));
                // The CPU reading is drawn without an outline, right-aligned to the same edge as
                // the badges.
                canvas.drawText("CPU " + hud.cpuPercent + "%", rightX, titleY, labelPaint);
            }
        }
        return needsMoreFrames;
    }

    /**
     * Draws right-aligned text with a dot left of it and returns the x where a further badge
     * should end, used by drawGauge to place CAST after REC.
     */
    public final float drawBadge(Canvas canvas, float rightX, float y, float textSize, String label, Paint main, Paint dotPaint) {
        main.setTextAlign(Paint.Align.RIGHT);
        main.setTextSize(textSize);
        main.getTextBounds(label, 0, label.length(), textBounds);
        float radius = Math.max(3.5f, textSize * 0.22f);
        float gap = Math.max(4f, textSize * 0.28f);
        // The dot centre sits one gap and one radius left of the measured text width; its y is
        // raised to the middle of the capitals.
        float circleX = rightX - textBounds.width() - gap - radius;
        canvas.drawCircle(circleX, y - textSize * 0.32f, radius, dotPaint);
        // Paints other than redTextPaint also get an outline pass, whose colour and stroke width
        // come from the caller's last settings of outlinePaint.
        if (main != redTextPaint) {
            outlinePaint.setTextAlign(Paint.Align.RIGHT);
            outlinePaint.setTextSize(textSize);
            canvas.drawText(label, rightX, y, outlinePaint);
        }
        canvas.drawText(label, rightX, y, main);
        return circleX - gap;
    }

    /**
     * Draws a rounded button with a fill, a border and centred outlined text; the active state
     * gets a green fill, a thicker white border and larger text.
     */
    public final void drawButton(Canvas canvas, float left, float top, float width, float height, String label, float textSize, boolean active) {
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(active ? 0xFF006E50 : 0xCC222222);
        float radius = Math.max(3f, textSize * 0.22f);
        canvas.drawRoundRect(left, top, left + width, top + height, radius, radius, fillPaint);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(active ? Math.max(2f, textSize * 0.12f) : Math.max(1f, textSize * 0.07f));
        ringPaint.setColor(active ? 0xFFFFFFFF : 0xFF888888);
        canvas.drawRoundRect(left, top, left + width, top + height, radius, radius, ringPaint);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(textSize * (active ? 0.95f : 0.85f));
        labelPaint.setColor(0xFFFFFFFF);
        outlinePaint.setTextAlign(Paint.Align.CENTER);
        outlinePaint.setTextSize(labelPaint.getTextSize());
        outlinePaint.setStrokeWidth(Math.max(1.5f, textSize * 0.08f));
        outlinePaint.setColor(0xFF000000);
        float cx = left + width / 2f;
        // Centres the text vertically by offsetting half of ascent plus descent from the box's
        // middle.
        float cy = top + height / 2f - (labelPaint.ascent() + labelPaint.descent()) / 2f;
        canvas.drawText(label, cx, cy, outlinePaint);
        canvas.drawText(label, cx, cy, labelPaint);
        // Shared text paints are left LEFT-aligned for later blocks.
        labelPaint.setTextAlign(Paint.Align.LEFT);
        outlinePaint.setTextAlign(Paint.Align.LEFT);
    }

    /**
     * Draws outlined text with the dedicated fill and stroke paints, at the given size and
     * alignment; null or empty text draws nothing.
     */
    public final void drawLabel(Canvas canvas, String text, float x, float y, Paint.Align align, float textSize) {
        if (text == null || text.isEmpty()) return;
        setLabelTextSize(textSize);
        textFillPaint.setTextAlign(align);
        textStrokePaint.setTextAlign(align);
        canvas.drawText(text, x, y, textStrokePaint);
        canvas.drawText(text, x, y, textFillPaint);
    }

    /**
     * Finds by bisection the largest size between minSize and maxSize at which the text fits
     * maxWidth. Twelve halvings from 8 to 40 narrow the gap to under 0.008, and the result never
     * goes below minSize, even when nothing fits.
     */
    public final float fitTextSize(String text, float maxWidth, float minSize, float maxSize) {
        if (text == null || text.isEmpty()) return minSize;
        float low = minSize;
        float high = Math.max(minSize, maxSize);
        for (int index = 0; index < 12; index++) {
            float mid = (low + high) * 0.5f;
            // Measuring changes textFillPaint's size, so callers set the size again before
            // drawing, as drawLabel does.
            textFillPaint.setTextSize(mid);
            if (textFillPaint.measureText(text) <= maxWidth) {
                low = mid;
            } else {
                high = mid;
            }
        }
        return low;
    }

    /**
     * Scales the RGB channels by 0.35 to 1.0 as progress goes 0 to 1 and replaces the alpha with
     * the alpha field: a red of 200 at progress 0.15 becomes 90.
     */
    public final int dimColor(int color, float progress) {
        float factor = Math.max(0f, Math.min(1f, progress));
        float brightness = 0.35f + factor * 0.65f;
        return Color.argb(
                alpha,
                Math.round(Color.red(color) * brightness),
                Math.round(Color.green(color) * brightness),
                Math.round(Color.blue(color) * brightness));
    }

    /**
     * Keeps the stroke paint's size matched to the fill, with an outline of 14% of the size and at
     * least 2 pixels; a size of 30 gives 4.2.
     */
    public final void setLabelTextSize(float textSize) {
        textFillPaint.setTextSize(textSize);
        textStrokePaint.setTextSize(textSize);
        textStrokePaint.setStrokeWidth(Math.max(2f, textSize * 0.14f));
    }
}
