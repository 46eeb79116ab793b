package com.garvitro.monoeye;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.font.FontManager;

import java.util.List;

/**
 * The side panel for the list screens (wheel, settings, music, maps): a title over one row per
 * item, with the selected row highlighted and scrolled into view. It starts hidden.
 */
public final class ListOverlayView extends LinearLayout {
    public final TextView titleView;
    public final ScrollView scrollView;
    public final LinearLayout rows;

    public ListOverlayView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(0xCC000000);
        setFocusable(false);
        final int pad = Math.round(context.getResources().getDisplayMetrics().density * 8.0F);
        setPadding(pad, pad, pad, pad);
        FontManager.ensureLoaded(context);
        titleView = new TextView(context);
        titleView.setTextColor(0xFFFFFFFF);
        titleView.setTextSize(18.0F);
        titleView.setTypeface(FontManager.typeface);
        titleView.setPadding(0, 0, 0, pad);
        addView(titleView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        scrollView = new ScrollView(context);
        scrollView.setFocusable(false);
        rows = new LinearLayout(context);
        rows.setOrientation(VERTICAL);
        scrollView.addView(rows);
        addView(scrollView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0F));
        setVisibility(View.GONE);
    }

    public final void show() {
        setVisibility(View.VISIBLE);
    }

    public final void hide() {
        setVisibility(View.GONE);
    }

    public final void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * Replaces every row. The selected one gets the highlight, and the list scrolls to it after
     * layout.
     */
    public final void setItems(List<String> items, int selected) {
        rows.removeAllViews();
        final int pad = Math.round(getResources().getDisplayMetrics().density * 6.0F);
        for (int i = 0; i < items.size(); i++) {
            final TextView row = new TextView(getContext());
            row.setText(items.get(i));
            row.setTextSize(15.0F);
            row.setTextColor(0xFFFFFFFF);
            row.setTypeface(FontManager.typeface);
            row.setPadding(pad * 2, pad, pad * 2, pad);
            row.setBackgroundColor(i == selected ? 0xFF006E50 : 0x00000000);
            rows.addView(row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        final View target = selected >= 0 && selected < items.size()
                ? rows.getChildAt(selected) : null;
        if (target != null) {
            scrollView.post(new ScrollToRow(scrollView, target));
        }
    }

    /** Scrolls the list so the selected row is visible. */
    public static final class ScrollToRow implements Runnable {
        public final ScrollView scrollView;
        public final View row;

        public ScrollToRow(ScrollView scrollView, View row) {
            this.scrollView = scrollView;
            this.row = row;
        }

        @Override
        public void run() {
            final int top = row.getTop();
            final int bottom = row.getBottom();
            final int y = scrollView.getScrollY();
            if (top < y) {
                scrollView.smoothScrollTo(0, top);
            } else if (bottom > y + scrollView.getHeight()) {
                scrollView.smoothScrollTo(0, bottom - scrollView.getHeight());
            }
        }
    }
}
