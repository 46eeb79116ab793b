/*
 * Groups a text view, a typeface and an applyPending flag as public mutable fields, with no logic
 * of its own.
 */
package app.widget;

import android.graphics.Typeface;
import android.widget.TextView;

/**
 * Text view font helper (appcompat AppCompatTextHelper): a typeface loaded later is applied
 * while applyPending is set (TaskRunnable kind 21).
 */
public class TextTypefaceHelper {
    public boolean applyPending;
    public TextView textView;
    public Typeface typeface;
}
