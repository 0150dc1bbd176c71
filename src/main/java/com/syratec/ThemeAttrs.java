/*
 * Resolves theme attributes to resource ids and colours. resolveStyle builds a separate theme
 * whose colours the other helpers can then read.
 */
package com.syratec;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

/** Reads colours from the app's themes, such as the one the toolbar_theme attribute names. */
final class ThemeAttrs {
    /** The resource id a theme attribute points to, or 0. */
    static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to the final resource. An attribute the
        // theme lacks gives 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context's theme with the given style laid over it. */
    static Resources.Theme resolveStyle(Context context, int styleId) {
        Resources.Theme theme = context.getResources().newTheme();
        // Copying first means applyStyle changes only the new theme, not the context's own. Force
        // true lets the style override the copied values.
        theme.setTo(context.getTheme());
        theme.applyStyle(styleId, true);
        return theme;
    }

    static int getTextColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary);
    }

    /** The given colour mixed half and half with the theme's accent colour. */
    static int blendColor(Resources.Theme theme, int color) {
        // Each channel is averaged, so a red of 0x40 with an accent red of 0xC0 gives 0x80.
        return ColorUtils.blendARGB(color, getColor(theme, R.attr.colorAccent), 0.5f);
    }

    private static int getColor(Resources.Theme theme, int attr) {
        TypedArray a = theme.obtainStyledAttributes(new int[] { attr });
        // An attribute that is missing yields 0, which is transparent black. recycle hands the
        // array back for reuse.
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
