/*
 * Resolves the app's top-level screens, listed as fully qualified class names in one string array,
 * to their position in that array, and turns a position back into a display title. The methods
 * keep no state and reread the array on every call, so an index is only meaningful against that
 * same array.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.app.Activity;
import android.content.res.Resources;

/**
 * Maps the app's top-level screens (R.array.activity_000_classes) to their index and back to
 * their titles.
 */
public final class ResourceLookup {
    private ResourceLookup() {
    }

    /** The index of the fully qualified class name among the top-level screens, or -1. */
    public static int getId(Activity activity, String className) {
        String[] classes = activity.getResources().getStringArray(R.array.activity_000_classes);
        for (int i = 0; i < classes.length; ++i) {
            // The first exact match wins, so a class listed twice always resolves to its earlier
            // index.
            if (classes[i].equals(className)) {
                return i;
            }
        }
        return -1;
    }

    /** The index of this screen's own class. */
    public static int getDefaultId(Activity activity) {
        return getId(activity, activity.getClass().getName());
    }

    /** The title of the top-level screen at the index; the app's name for an unknown index. */
    public static String getName(Activity activity, int id) {
        Resources resources = activity.getResources();
        String[] classes = resources.getStringArray(R.array.activity_000_classes);
        if (id >= 0 && id < classes.length) {
            // The simple name is everything after the last dot, e.g. "a.b.MainActivity" becomes
            // "MainActivity", which is then looked up as the string "MainActivity_activity_title";
            // a name with no dot is used whole, since lastIndexOf gives -1.
            String simpleName = classes[id].substring(classes[id].lastIndexOf('.') + 1);
            int titleId = resources.getIdentifier(simpleName + "_activity_title", "string", activity.getPackageName());
            // getIdentifier returns 0 when no such string exists, so a listed screen without its
            // own title also falls back to the app name.
            if (titleId != 0) {
                return resources.getString(titleId);
            }
        }
        return resources.getString(R.string.app_name);
    }
}
