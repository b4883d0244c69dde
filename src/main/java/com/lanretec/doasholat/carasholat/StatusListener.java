package com.lanretec.doasholat.carasholat;

import com.lanretec.doasholat.carasholat.CacheItem.CacheItemState;

/**
 * Hears every state change of a cache item.
 */
public interface StatusListener
{
    void onStatusChanged(String url, CacheItemState state);
}
