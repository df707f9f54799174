package com.renvovik.kambi;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme lookups for the colors of the toolbar and the music controls.
 */
public final class ThemeUtils {

    // The resource a theme attribute points to, or 0 when it is not set
    public static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context createThemedContext(Context base, int themeResId) {
        return new ContextThemeWrapper(base, themeResId);
    }

    // Color of active icons and text in the theme
    public static int getIconColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, 0xDFFFFFFF);
    }

    // Color of inactive icons in the theme, or fallbackColor when it has none
    public static int getSecondaryIconColor(Context themed, int fallbackColor) {
        return getColor(themed, android.R.attr.textColorSecondary, fallbackColor);
    }

    // Color value of a theme attribute, or 0 when it is not set
    public static int getColorAttribute(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    private static int getColor(Context context, int attr, int defaultColor) {
        TypedArray array = context.obtainStyledAttributes(new int[] {attr});
        int color = array.getColor(0, defaultColor);
        array.recycle();
        return color;
    }
}
