package com.mivorio.dev137436.app253562;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours of a theme the current theme names through an attribute (the toolbar theme).
 */
public class ThemeUtils {

    /** The resource the attribute names in the context's theme, 0 when the theme has none. */
    public static int resolveThemeAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's primary text colour. */
    public static int getPrimaryColor(Context themed) {
        return themeColor(themed, android.R.attr.textColorPrimary, 0);
    }

    /** The theme's secondary text colour, or fallback when it has none. */
    public static int getSecondaryColor(Context themed, int fallback) {
        return themeColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    private static int themeColor(Context themed, int attr, int fallback) {
        TypedArray a = themed.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
