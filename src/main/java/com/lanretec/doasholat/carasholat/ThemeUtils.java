package com.lanretec.doasholat.carasholat;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours of the app's themes.
 */
public final class ThemeUtils
{
    private ThemeUtils() {
    }

    // the resource that the theme attribute refers to, 0 when there is none
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    // the primary colour of a theme (style) resource
    public static int getThemeColor(Context context, int themeId) {
        TypedArray attributes = context.obtainStyledAttributes(themeId, new int[] {R.attr.colorPrimary});
        int color = attributes.getColor(0, Color.BLACK);
        attributes.recycle();
        return color;
    }

    // a light colour on dark colours, a dark one on light colours
    public static int getContrastColor(int color) {
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return (luminance > 0.5) ? 0xdf000000 : 0xdfffffff;
    }

    // the colour halfway between the two
    public static int blendColors(int first, int second) {
        return Color.argb((Color.alpha(first) + Color.alpha(second)) / 2, (Color.red(first) + Color.red(second)) / 2,
                (Color.green(first) + Color.green(second)) / 2, (Color.blue(first) + Color.blue(second)) / 2);
    }

    // the colour of the theme attribute
    public static int resolveColor(Context context, int attr) {
        TypedArray attributes = context.obtainStyledAttributes(new int[] {attr});
        int color = attributes.getColor(0, Color.BLACK);
        attributes.recycle();
        return color;
    }
}
