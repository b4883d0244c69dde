/*
 * Keeps, per source URL, the cache item with its file path, download flag, state and progress,
 * along with the folder that new files go in. Writers such as setStatus and setFilePath create a
 * missing item through itemFor. setProgress and setDownloaded change only items that already
 * exist, and readers go through getItem, which never adds one. The map converts to and from JSON
 * for the cache file and to and from a Parcel for intents; both forms carry cacheDir and the four
 * item fields but not the listener.
 */
package com.lanretec.doasholat.carasholat;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.lanretec.doasholat.carasholat.CacheItem.CacheItemState;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache held in memory: source URL to CacheItem. It travels between the cache services
 * as a Parcelable and is stored in the app's files as JSON.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable
{
    /**
     * A shared instance, so changes made to it are seen by every user of EMPTY.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final String cacheDir;
    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    private StatusListener listener;

    /**
     * The default folder lies under external storage, in the app's own Android/data cache path.
     */
    public AudioCacheMap() {
        this(new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.lanretec.doasholat.carasholat/cache/audio").getPath());
    }

    private AudioCacheMap(String cacheDir) {
        this.cacheDir = cacheDir;
    }

    // the item of the url, created when the map holds none
    private CacheItem itemFor(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String url) {
        // A missing URL gets CacheItem.empty() without being added, so contains() stays false for
        // it.
        CacheItem item = items.get(url);
        return (item != null) ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirPath() {
        return cacheDir;
    }

    @Override
    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String url, int progress) {
        // Only updates an item that already exists; progress for an unknown URL is dropped.
        CacheItem item = items.get(url);
        if (item != null) {
            item.progress = progress;
        }
    }

    @Override
    public void setProgressAndStatus(String url, int progress, CacheItemState state) {
        itemFor(url).progress = progress;
        setStatus(url, state);
    }

    @Override
    public void setStatus(String url, CacheItemState state) {
        itemFor(url).state = state;
        // The listener, if one is set, hears of every status change, including the first one that
        // creates the item.
        if (listener != null) {
            listener.onStatusChanged(url, state);
        }
    }

    @Override
    public void setFilePath(String url, String filePath) {
        itemFor(url).filePath = filePath;
    }

    @Override
    public void setDownloaded(String url, boolean downloaded) {
        CacheItem item = items.get(url);
        if (item != null) {
            item.downloaded = downloaded;
        }
    }

    @Override
    public boolean contains(String url) {
        return items.containsKey(url);
    }

    @Override
    public boolean isCached(String url) {
        return getItem(url).downloaded;
    }

    @Override
    public CacheItemState getStatus(String url) {
        return getItem(url).state;
    }

    @Override
    public String getFilePath(String url) {
        return getItem(url).filePath;
    }

    @Override
    public String getFileName(String url) {
        // The last name component of the stored path, for example the UUID name that
        // createFileName chose.
        return new File(getFilePath(url)).getName();
    }

    // a new path in the cache folder, keeping the extension of the url's file
    @Override
    public String createFileName(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        int dot = (name != null) ? name.lastIndexOf('.') : -1;
        String extension = (dot >= 0) ? name.substring(dot) : "";
        return new File(cacheDir, UUID.randomUUID() + extension).getPath();
    }

    // the map as the JSON text of a cache file
    public String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject().put("filePath", item.filePath)
                    .put("downloaded", item.downloaded).put("state", item.state.name())
                    .put("progress", item.progress));
        }
        // The layout is {"cacheDir": dir, "items": {url: {filePath, downloaded, state as its enum
        // name, progress}}}, which fromJson reads back.
        return new JSONObject().put("cacheDir", cacheDir).put("items", json).toString();
    }

    public static AudioCacheMap fromJson(String text) throws JSONException {
        JSONObject json = new JSONObject(text);
        // Every key is required: getString, getBoolean and getInt throw JSONException when a key
        // is absent or of the wrong type, and valueOf throws for an unknown state name.
        AudioCacheMap map = new AudioCacheMap(json.getString("cacheDir"));
        JSONObject all = json.getJSONObject("items");
        for (Iterator<String> urls = all.keys(); urls.hasNext(); ) {
            String url = urls.next();
            JSONObject entry = all.getJSONObject(url);
            CacheItem item = map.itemFor(url);
            item.filePath = entry.getString("filePath");
            item.downloaded = entry.getBoolean("downloaded");
            item.state = CacheItemState.valueOf(entry.getString("state"));
            item.progress = entry.getInt("progress");
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The fields are written in the order createFromParcel reads them, so changing one side
        // means changing the other.
        parcel.writeString(cacheDir);
        parcel.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            parcel.writeString(entry.getKey());
            parcel.writeString(item.filePath);
            parcel.writeInt(item.downloaded ? 1 : 0);
            parcel.writeString(item.state.name());
            parcel.writeInt(item.progress);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel parcel) {
            AudioCacheMap map = new AudioCacheMap(parcel.readString());
            // The count written first tells how many URL and item records follow.
            for (int count = parcel.readInt(); count > 0; count--) {
                CacheItem item = map.itemFor(parcel.readString());
                item.filePath = parcel.readString();
                item.downloaded = parcel.readInt() != 0;
                item.state = CacheItemState.valueOf(parcel.readString());
                item.progress = parcel.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
