package com.garvitro.monoeye;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.base64url.MultiTaskRunnable;
import app.font.FontManager;

/**
 * The main menu: one row per RadialItem in a vertical list that keeps the selected row centred
 * (MultiTaskRunnable kind 11). It starts hidden; MainActivity.showRadialMenu slides it in.
 */
public final class CenteredScrollView extends ScrollView {
    public final LinearLayout itemContainer;
    public int selectedIndex;

    public CenteredScrollView(Context context) {
        super(context);
        setFocusable(false);
        setVerticalScrollBarEnabled(false);
        itemContainer = new LinearLayout(context);
        itemContainer.setOrientation(LinearLayout.VERTICAL);
        FontManager.ensureLoaded(context);
        final float density = context.getResources().getDisplayMetrics().density;
        for (RadialItem item : RadialItem.values()) {
            final TextView row = new TextView(context);
            row.setText(item.label);
            row.setTextSize(18.0F);
            row.setTextColor(0xFFFFFFFF);
            row.setTypeface(FontManager.typeface);
            row.setGravity(Gravity.CENTER_VERTICAL);
            final int pad = Math.round(density * 10.0F);
            row.setPadding(pad * 2, pad, pad * 2, pad);
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params.bottomMargin = Math.round(density * 4.0F);
            itemContainer.addView(row, params);
        }
        addView(itemContainer);
        hide();
        select(0);
    }

    /**
     * Moves the selection, wrapping past either end, and centres the selected row once laid out.
     */
    public final void select(int index) {
        final int count = itemContainer.getChildCount();
        selectedIndex = MainActivity.wrapIndex(index, count - 1);
        for (int i = 0; i < count; i++) {
            final int color = i == selectedIndex ? 0xFF006E50 : 0xCC222222;
            itemContainer.getChildAt(i).setBackgroundColor(color);
        }
        post(new MultiTaskRunnable(11, this));
    }

    public final void hide() {
        animate().cancel();
        setAlpha(0.0F);
        setTranslationX(-getResources().getDisplayMetrics().density * 48.0F);
        setVisibility(View.GONE);
    }
}
