/*
 * Every lookup goes through a Context. The overlay helpers wrap it in a ContextThemeWrapper, so
 * the overlay's values win over the base theme. The colour helpers derive an accent and an
 * off-state colour from a primary colour, using luminance and blending.
 */
package com.garlenix.yassenmichary;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from the current theme or from a theme overlay such as the
 * toolbar theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id the theme attribute points to, or 0 if the theme does not set it. */
    static int getAttrResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The colour the theme attribute holds. */
    static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        // Falls back to 0, which is fully transparent, when the theme leaves attr unset.
        int color = a.getColor(0, 0);
        // Recycled so the TypedArray returns to the shared pool; it must not be read afterwards.
        a.recycle();
        return color;
    }

    /** colorPrimary of the theme overlay applied over the context's theme. */
    static int resolvePrimaryColor(Context context, int themeResId) {
        return getAttrColor(new ContextThemeWrapper(context, themeResId), R.attr.colorPrimary);
    }

    /** The primary text colours of the theme overlay applied over the context's theme. */
    static ColorStateList getTextColors(Context context, int themeResId) {
        TypedArray a = new ContextThemeWrapper(context, themeResId)
                .obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        ColorStateList colors = a.getColorStateList(0);
        a.recycle();
        return colors;
    }

    static int getDefaultColor(ColorStateList colors) {
        return colors.getDefaultColor();
    }

    /** White on a dark primary colour, black on a light one. */
    static int accentFor(int primaryColor) {
        // For example, pure blue 0xFF0000FF has a luminance of about 0.07 and gets white, while
        // yellow 0xFFFFFF00, at about 0.93, gets black.
        return ColorUtils.calculateLuminance(primaryColor) < 0.5 ? Color.WHITE : Color.BLACK;
    }

    /** The accent taken halfway towards the primary colour, for controls that are off. */
    static int secondaryFor(int primaryColor, int accentColor) {
        // For example, a white accent over a black primary gives an opaque grey near the middle of
        // the range.
        return ColorUtils.blendARGB(accentColor, primaryColor, 0.5f);
    }
}
