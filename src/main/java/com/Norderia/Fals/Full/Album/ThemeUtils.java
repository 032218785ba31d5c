package com.Norderia.Fals.Full.Album;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours from a theme, such as the one the toolbar_theme attribute names.
 */
final class ThemeUtils {
    // The resource id the attribute points at, or 0 when the theme lacks it.
    static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context wrapContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    static int getTextColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    // The colour at the alpha of the theme's secondary text, so it reads dimmer.
    static int getSecondaryTextColor(Context context, int color) {
        return (getAttrColor(context, android.R.attr.textColorSecondary) & 0xFF000000) | (color & 0x00FFFFFF);
    }

    static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }
}
