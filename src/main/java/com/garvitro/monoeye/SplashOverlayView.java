package com.garvitro.monoeye;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import app.font.FontManager;

/**
 * The start-up splash over the whole HUD: a dark veil with the MonoEYE name in the middle. It fades
 * in when the HUD is built and out after a few seconds or at the first key.
 */
public final class SplashOverlayView extends View {
    public final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SplashOverlayView(Context context) {
        super(context);
        setBackgroundColor(0xB0000000);
        setAlpha(0.0F);
        FontManager.ensureLoaded(context);
        titlePaint.setTypeface(FontManager.typeface);
        titlePaint.setColor(0xFFFFFFFF);
        titlePaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        titlePaint.setTextSize(Math.max(24.0F, Math.min(getWidth(), getHeight()) * 0.12F));
        final float y = getHeight() / 2.0F - (titlePaint.ascent() + titlePaint.descent()) / 2.0F;
        canvas.drawText("MonoEYE", getWidth() / 2.0F, y, titlePaint);
    }
}
