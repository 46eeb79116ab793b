/*
 * Loads a drawable by resource id by a direct call to Resources.getDrawable, with theme attributes
 * taken from the given theme.
 */
package app.res;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * androidx.core's ResourcesCompat.
 */
public final class DrawableLoader {
    public static Drawable getDrawable(Resources resources, int id, Resources.Theme theme) {
        return resources.getDrawable(id, theme);
    }
}
