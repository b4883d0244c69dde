package com.lanretec.doasholat.carasholat;

import com.lanretec.doasholat.carasholat.CacheItem.CacheItemState;

/**
 * The audio cache as its users see it: one CacheItem per source URL, each with the local file it
 * is downloaded to, its download state and its playback progress.
 */
public interface AudioCacheStore
{
    CacheItem getItem(String url);

    String getCacheDirPath();

    void setListener(StatusListener listener);

    void setProgress(String url, int progress);

    void setProgressAndStatus(String url, int progress, CacheItemState state);

    void setStatus(String url, CacheItemState state);

    void setFilePath(String url, String filePath);

    void setDownloaded(String url, boolean downloaded);

    boolean contains(String url);

    boolean isCached(String url);

    CacheItemState getStatus(String url);

    String getFilePath(String url);

    String getFileName(String url);

    String createFileName(String url);
}
