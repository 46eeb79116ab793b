package com.garvitro.monoeye;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * Full-screen overlay of the Yandex Music cursor: a ring with a dot at originX, originY.
 */
public final class CursorOverlayView extends View {
    public int originX;
    public int originY;
    public final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CursorOverlayView(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(3f * density);
        ringPaint.setColor(0xFF00FFFF);
        dotPaint.setColor(0xFFFFFFFF);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        canvas.drawCircle(originX, originY, 12f * density, ringPaint);
        canvas.drawCircle(originX, originY, 3f * density, dotPaint);
    }
}
