/*
 * Static helpers that pull resource ids and colours out of an activity's theme or out of a given
 * style. A further helper forces a colour's alpha channel to fully opaque.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.app.Activity;
import android.content.res.TypedArray;
import android.util.TypedValue;

/** Reads colours and styles from the current theme. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id a theme attribute points to, or 0 when the theme doesn't set it. */
    public static int resolveAttribute(Activity activity, int attr) {
        TypedValue value = new TypedValue();
        // The true argument follows references, so an attribute that points to another attribute
        // still yields the final resource id.
        if (activity.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The primary text colour that a style sets, or -1 when it sets none. */
    public static int createThemedContext(Activity activity, int styleId) {
        // A one-entry attribute array, so index 0 below is textColorPrimary.
        TypedArray a = activity.obtainStyledAttributes(styleId, new int[] {android.R.attr.textColorPrimary});
        try {
            return a.getColor(0, -1);
        } finally {
            // Recycling in finally gives the TypedArray back even if getColor throws.
            a.recycle();
        }
    }

    /** The colour made opaque, as text colours are drawn. */
    public static int resolveColor(int color) {
        // Only the alpha byte is set and the low 24 colour bits are kept, so 0x00336699 becomes
        // 0xFF336699.
        return color | 0xFF000000;
    }
}
