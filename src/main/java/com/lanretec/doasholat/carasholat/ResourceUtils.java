package com.lanretec.doasholat.carasholat;

import android.content.Context;

/**
 * The app's resources that stand in when a screen has nothing of its own.
 */
public final class ResourceUtils
{
    private ResourceUtils() {
    }

    // the resource of the default share text: the app's name
    public static int defaultResourceId(Context context) {
        return R.string.app_name;
    }

    public static String getResourceText(Context context, int resourceId) {
        return context.getString(resourceId);
    }
}
