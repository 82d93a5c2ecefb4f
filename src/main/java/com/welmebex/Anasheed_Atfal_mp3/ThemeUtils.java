/*
 * Resolves theme attributes of a context into resource ids and colours, and wraps a context in
 * another theme so colours can be read from that theme.
 */
package com.welmebex.Anasheed_Atfal_mp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads values of the current theme. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id that a theme attribute references, 0 if none. */
    public static int getThemeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs false the reference is not followed, so data holds the referenced id. A
        // missing attribute or a literal value gives 0.
        return context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getTextColor(Context themed) {
        // Opaque black is the fallback when the theme has no primary text colour.
        return getColor(themed, android.R.attr.textColorPrimary, 0xFF000000);
    }

    public static int getSecondaryTextColor(Context themed, int fallback) {
        return getColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    public static int getThemeColor(Context context, int attr) {
        // Falls back to 0 when the attribute is not set.
        return getColor(context, attr, 0);
    }

    private static int getColor(Context context, int attr, int fallback) {
        // Asks for a single attribute, so its value is at index 0. The finally block recycles the
        // array even if getColor throws.
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
