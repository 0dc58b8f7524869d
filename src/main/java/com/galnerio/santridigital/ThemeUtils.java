package com.galnerio.santridigital;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads values of the current theme.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // This follows references to the final value. An attribute the theme does not set leaves
        // data at 0.
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /**
     * The resource an attribute points at, 0 when it is not set.
     */
    static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is false, so data is the resource the attribute names, not that resource's
        // value.
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    static Context getThemedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /**
     * The theme's primary text colour.
     */
    static int getTextColor(Context context) {
        TypedArray array = context.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        // The result is 0, transparent black, when the theme has no primary text colour.
        int color = array.getColor(0, 0);
        array.recycle();
        return color;
    }

    /**
     * The colour at the theme's disabled alpha, for an indicator that is off.
     */
    static int getDimmedColor(Context context, int color) {
        TypedArray array = context.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        float alpha = array.getFloat(0, 0.5f);
        array.recycle();
        // This replaces the colour's own alpha. For example, alpha 0.5 gives 127, so 0xFF336699
        // becomes 0x7F336699.
        return ((int) (alpha * 255) << 24) | (color & 0x00FFFFFF);
    }
}
