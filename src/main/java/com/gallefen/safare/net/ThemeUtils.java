package com.gallefen.safare.net;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the current theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id that the theme attribute points at, or 0. */
    public static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true a reference attribute is followed to its final resource; a literal
        // value leaves resourceId 0.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context getThemedContext(Context context, int themeId) {
        // A new wrapper on each call.
        return new ContextThemeWrapper(context, themeId);
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, 0xDFFFFFFF);
    }

    /** The theme's icon colour (colorControlNormal), or defaultColor. */
    public static int getIconColor(Context context, int defaultColor) {
        return getColor(context, android.support.v7.appcompat.R.attr.colorControlNormal, defaultColor);
    }

    public static int getColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    private static int getColor(Context context, int attr, int defaultColor) {
        // Resolved against the context's own theme.
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getColor(0, defaultColor);
        } finally {
            // Recycled in finally so the array is returned even when getColor throws.
            array.recycle();
        }
    }
}
