package app.res;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * androidx.core's ResourcesCompat, as R8 moved it into the app.
 */
public final class DrawableLoader {
    public static Drawable getDrawable(Resources resources, int id, Resources.Theme theme) {
        return resources.getDrawable(id, theme);
    }
}
