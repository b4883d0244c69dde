package com.lanretec.doasholat.carasholat;

/**
 * One entry of the audio cache: where the file of a source URL lies, whether it is downloaded,
 * its state and the playback position kept for it.
 */
public class CacheItem
{
    public enum CacheItemState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public String filePath = "";
    public boolean downloaded;
    public CacheItemState state = CacheItemState.NONE;
    public int progress;

    // the shared item that stands for a URL the cache does not hold
    public static CacheItem empty() {
        return EMPTY;
    }
}
