/*
 * Looks up theme attributes. resolveAttr reads them from a context's own theme, and the colour
 * getters read them from a context wrapped by getThemedContext.
 */
package com.ixlevan.usaindiana;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Reads colours from a theme, such as the toolbar's theme overlay. */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource a theme attribute names, or 0 when the theme does not set it. */
    static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveAttribute with resolveRefs true follows references to the final value; a false
        // return, meaning the attribute is not set, gives 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour: what reads on the toolbar. */
    static int getPrimaryColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, 0);
    }

    static int getAccentColor(Context themed, int fallback) {
        return getColor(themed, R.attr.colorAccent, fallback);
    }

    private static int getColor(Context themed, int attr, int fallback) {
        TypedArray a = themed.obtainStyledAttributes(new int[] { attr });
        try {
            // The fallback is returned when the attribute is absent. getPrimaryColor passes 0,
            // which as an ARGB colour is fully transparent.
            return a.getColor(0, fallback);
        }
        finally {
            // The pooled TypedArray is recycled after the read on every path.
            a.recycle();
        }
    }
}
