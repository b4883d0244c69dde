package com.lanretec.doasholat.carasholat;

/**
 * The app's cache settings: tracks may be cached on the device and downloaded into the cache.
 */
public final class CacheSettings
{
    private static final boolean CACHE_ENABLED = true;
    private static final boolean DOWNLOADING_ALLOWED = true;

    private CacheSettings() {
    }

    public static boolean isCacheEnabled() {
        return CACHE_ENABLED;
    }

    public static boolean allowDownloading() {
        return CACHE_ENABLED && DOWNLOADING_ALLOWED;
    }

    public static boolean allowCaching() {
        return CACHE_ENABLED;
    }
}
