/*
 * Runs an Android service that holds an in-memory map of audio URLs to cache entries and
 * coordinates three helper services: a downloader, a saver and a loader. Requests come in as start
 * intents or as direct calls on the bound service, and work is handed to the helpers with
 * startService. The helpers report back through broadcasts that the three inner receivers catch;
 * the receivers update the map and re-broadcast the result under this service's own AudioCache
 * actions. The loading, saving, loaded and pending file names work together so that switching
 * cache files saves the current file first and loads the requested file only after the saver
 * reports back.
 */
package com.lanretec.doasholat.carasholat;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.lanretec.doasholat.carasholat.CacheItem.CacheItemState;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements AudioCacheStore by forwarding each store call to the cache field, so a bound client
 * can use the service itself as the store; once cache is null after onDestroy, the getters return
 * empty defaults and the setters do nothing.
 */
public class AudioCacheService extends Service implements AudioCacheStore
{
    /**
     * The live map; it is replaced outright when the loader returns a map and set to null in
     * onDestroy, which is why every delegating method checks it first.
     */
    private AudioCacheStore cache;
    private final Handler handler;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Optional outside listener; the map's own listener, set in onCreate and again after each
     * load, sends the broadcast first and then calls this one.
     */
    private StatusListener listener;
    private boolean isLoading;
    /**
     * Name of the file a load was started for, or empty; a loader reply is acted on only when its
     * file name matches, and a second request for the same name is dropped while it is set.
     */
    private String loadingFileName;
    private boolean isSaving;
    /**
     * Same role for saves: it must match the file name in SAVED, CANCELLED and ERROR replies, and
     * it blocks a second save of the same file while one is running.
     */
    private String savingFileName;
    /**
     * File the current map came from; it stays empty until a load succeeds, and openCacheFile uses
     * it to decide whether a save must come first.
     */
    private String loadedFileName;
    /**
     * File that openCacheFile asked for while another file was loaded; the saver receiver loads it
     * once the save of the old file ends, however it ends.
     */
    private String pendingFileName;
    
    public AudioCacheService() {
        this.loadedFileName = "";
        this.pendingFileName = "";
        // A fresh map is created here so the store works even before onCreate; onCreate keeps this
        // map unless it has become the EMPTY sentinel.
        this.cache = new AudioCacheMap();
        this.handler = new Handler();
    }
    
    /**
     * From API 33 (TIRAMISU) receivers are registered with RECEIVER_NOT_EXPORTED, so broadcasts
     * from other apps are not delivered to them; older versions have no such flag and use the
     * two-argument form.
     */
    private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            this.registerReceiver(receiver, filter);
        }
    }
    
    /**
     * Hands the whole map and the target name to the AudioCacheSaver service; the outcome comes
     * back to AudioCacheSaverReceiver. A null or empty name, a null map, or a name already being
     * saved makes the call do nothing, so two quick saves of the same file start only one saver.
     */
    private void saveCache(final String fileName) {
        if (fileName != null && fileName.length() > 0 && this.cache != null && !fileName.equals(this.savingFileName)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            // The cast relies on the map being an AudioCacheMap, which is the only type this
            // service ever assigns to cache.
            intent.putExtra("com.lanretec.doasholat.carasholat.extra.AUDIO_CACHE", (AudioCacheMap)this.cache);
            intent.putExtra("com.lanretec.doasholat.carasholat.extra.FILENAME", fileName);
            this.isSaving = true;
            this.savingFileName = fileName;
            this.startService(intent);
        }
    }
    
    /**
     * Delegation pattern shared by every store method below: forward the call to the map, or
     * return a neutral value (an empty item, an empty string, NONE or false) once the map is gone.
     */
    @Override
    public final CacheItem getItem(final String url) {
        if (this.cache != null) {
            return this.cache.getItem(url);
        }
        return CacheItem.empty();
    }
    
    @Override
    public final String getCacheDirPath() {
        if (this.cache != null) {
            return this.cache.getCacheDirPath();
        }
        return "";
    }
    
    /**
     * Only stores the outside listener and does not attach it to the map, because the map and its
     * listener are replaced on each load; the map's listener forwards to this field instead.
     */
    @Override
    public final void setListener(final StatusListener listener) {
        this.listener = listener;
    }
    
    /**
     * Updates made while the map is null are dropped, not queued for later.
     */
    @Override
    public final void setProgress(final String url, final int progress) {
        if (this.cache != null) {
            this.cache.setProgress(url, progress);
        }
    }
    
    @Override
    public final void setProgressAndStatus(final String url, final int progress, final CacheItemState cacheItemState) {
        if (this.cache != null) {
            this.cache.setProgressAndStatus(url, progress, cacheItemState);
        }
    }
    
    @Override
    public final void setStatus(final String url, final CacheItemState cacheItemState) {
        if (this.cache != null) {
            this.cache.setStatus(url, cacheItemState);
        }
    }
    
    @Override
    public final void setFilePath(final String url, final String filePath) {
        if (this.cache != null) {
            this.cache.setFilePath(url, filePath);
        }
    }
    
    @Override
    public final void setDownloaded(final String url, final boolean downloaded) {
        if (this.cache != null) {
            this.cache.setDownloaded(url, downloaded);
        }
    }
    
    /**
     * fromUri is the source URI, overwrite forces a new download even if a cached copy exists, and
     * autoplay is carried through to the broadcast or the downloader. Returns true if a broadcast
     * or download was started, and false for an empty URI, a missing map, or caching turned off.
     */
    public final boolean download(final String fromUri, final boolean overwrite, final boolean autoplay) {
        if (this.cache != null && fromUri != null && fromUri.length() > 0) {
            String filePath;
            // The cache-hit path runs only when overwrite is false and the map marks the URI
            // cached, and the file must still exist on disk; if it does not, control falls through
            // to a fresh download.
            if (!overwrite && this.cache.isCached(fromUri)) {
                filePath = this.cache.getFilePath(fromUri);
                if (new File(filePath).exists()) {
                    // The entry is marked ready before the hit is announced, so a client reading
                    // the map after ALREADY_IN_CACHE finds it READY.
                    this.cache.setStatus(fromUri, CacheItemState.READY);
                    final Intent intent = new Intent();
                    intent.setAction("com.lanretec.doasholat.carasholat.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("com.lanretec.doasholat.carasholat.extra.FROM_URI", fromUri);
                    intent.putExtra("com.lanretec.doasholat.carasholat.extra.TO_PATH", filePath);
                    intent.putExtra("com.lanretec.doasholat.carasholat.extra.AUTOPLAY", autoplay);
                    this.sendBroadcast(intent);
                    return true;
                }
            }
            // With caching turned off nothing is queued and the method returns false, even when a
            // stale entry exists for the URI.
            if (CacheSettings.isCacheEnabled()) {
                this.cache.setStatus(fromUri, CacheItemState.QUEUED);
                // Creates the cache directory first so the downloader can write the new file into
                // it.
                new File(this.cache.getCacheDirPath()).mkdirs();
                // A new file name is generated and stored in the map before the downloader starts,
                // and the TO_PATH sent below is read back from the map, so the map and the
                // downloader agree on the target path.
                filePath = this.cache.createFileName(fromUri);
                this.cache.setFilePath(fromUri, filePath);
                // FileDownloader is started as a service, and its DOWNLOADING, DOWNLOADED,
                // CANCELLED and ERROR results come back through FileDownloaderReceiver.
                final Intent intent2 = new Intent(this, FileDownloader.class);
                intent2.putExtra("com.lanretec.doasholat.carasholat.extra.FROM_URI", fromUri);
                intent2.putExtra("com.lanretec.doasholat.carasholat.extra.TO_PATH", this.cache.getFilePath(fromUri));
                // Requests audio content and lists text/html as an unacceptable type for the
                // downloader, so an HTML page served in place of the audio can be turned away.
                intent2.putExtra("com.lanretec.doasholat.carasholat.extra.ACCEPT_HEADER", "audio/*");
                intent2.putExtra("com.lanretec.doasholat.carasholat.extra.AUTOPLAY", autoplay);
                intent2.putExtra("com.lanretec.doasholat.carasholat.extra.OVERWRITE", false);
                final ArrayList<String> list = new ArrayList<String>();
                list.add("text/html");
                intent2.putStringArrayListExtra("com.lanretec.doasholat.carasholat.extra.UNACCEPTABLE_MIME_TYPES", list);
                this.startService(intent2);
                return true;
            }
        }
        return false;
    }
    
    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE, used when a helper reports
     * failure without details.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.lanretec.doasholat.carasholat.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lanretec.doasholat.carasholat.extra.FILE", "");
        this.sendBroadcast(intent);
    }
    
    /**
     * The state is sent as its enum name, for example "DOWNLOADING", so a receiver turns it back
     * into a value with CacheItemState.valueOf.
     */
    final void broadcastStatus(final String url, final CacheItemState cacheItemState) {
        final Intent intent = new Intent();
        intent.setAction("com.lanretec.doasholat.carasholat.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lanretec.doasholat.carasholat.extra.STATUS", cacheItemState.name());
        intent.putExtra("com.lanretec.doasholat.carasholat.extra.FILE", url);
        this.sendBroadcast(intent);
    }
    
    @Override
    public final boolean contains(final String url) {
        // Returns false when there is no map, so a destroyed service reports every URI as unknown.
        return this.cache != null && this.cache.contains(url);
    }
    
    @Override
    public final boolean isCached(final String url) {
        return this.cache != null && this.cache.isCached(url);
    }
    
    @Override
    public final CacheItemState getStatus(final String url) {
        if (this.cache != null) {
            return this.cache.getStatus(url);
        }
        return CacheItemState.NONE;
    }
    
    @Override
    public final String getFilePath(final String url) {
        if (this.cache != null) {
            return this.cache.getFilePath(url);
        }
        return "";
    }
    
    @Override
    public final String getFileName(final String url) {
        if (this.cache != null) {
            return this.cache.getFileName(url);
        }
        return "";
    }
    
    /**
     * Only generates a name; download then stores it with setFilePath before starting the
     * downloader.
     */
    @Override
    public final String createFileName(final String url) {
        if (this.cache != null) {
            return this.cache.createFileName(url);
        }
        return "";
    }
    
    /**
     * Starts AudioCacheLoader for the named file; the map is not replaced here but in
     * AudioCacheLoaderReceiver, when LOADED arrives carrying the same name. A repeat request for
     * the file already loading is ignored.
     */
    final void loadCache(final String loadingFileName) {
        if (loadingFileName != null && loadingFileName.length() > 0 && this.cache != null && !loadingFileName.equals(this.loadingFileName)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.lanretec.doasholat.carasholat.extra.FILENAME", loadingFileName);
            this.isLoading = true;
            this.loadingFileName = loadingFileName;
            this.startService(intent);
            // Loading the pending file directly satisfies the pending request, so the name is
            // cleared to keep the saver receiver from loading it a second time.
            if (loadingFileName.equals(this.pendingFileName)) {
                this.pendingFileName = "";
            }
        }
    }
    
    // The currently loaded cache is saved first; the new file is loaded once saving finishes.
    public final void openCacheFile(final String pendingFileName) {
        // Three cases: with nothing loaded yet the file is loaded at once; with a different file
        // loaded, the new name is kept as pending and the old file is saved; with the same file
        // loaded, any pending request is dropped. Example: with loadedFileName "a.dat", opening
        // "b.dat" sets pendingFileName to "b.dat" and saves "a.dat", and the SAVED reply for
        // "a.dat" then loads "b.dat".
        if (pendingFileName.length() > 0) {
            if (this.loadedFileName == null || this.loadedFileName.length() == 0) {
                this.loadCache(pendingFileName);
            }
            else if (!pendingFileName.equals(this.loadedFileName)) {
                this.pendingFileName = pendingFileName;
                // If a save of this same file is already running, saveCache does nothing, and the
                // pending name is picked up when that running save reports back.
                this.saveCache(this.loadedFileName);
            }
            else {
                this.pendingFileName = "";
            }
        }
    }
    
    public final void cancelDownload(final String fromUri) {
        if (this.cache != null && fromUri != null && fromUri.length() > 0) {
            final CacheItemState status = this.cache.getStatus(fromUri);
            // A CANCEL request goes out only for an item in the DOWNLOADING state; a QUEUED item
            // or a finished one is left alone here.
            if (status != CacheItemState.QUEUED && status == CacheItemState.DOWNLOADING) {
                // The CANCEL action is sent to FileDownloader as an explicit component; the
                // CANCELLED broadcast it sends later moves the item to CANCELLED in
                // FileDownloaderReceiver.
                final Intent intent = new Intent("com.lanretec.doasholat.carasholat.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.lanretec.doasholat.carasholat.extra.FROM_URI", fromUri);
                this.startService(intent);
            }
        }
    }
    
    /**
     * Returns false when there is nothing it may delete: no map, no URI, caching turned off, or
     * the URI not marked cached. Otherwise it returns true at once, before any deletion has
     * finished, and the outcome arrives later as a DELETED or ERROR broadcast.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (this.cache == null || fromUri == null || fromUri.length() <= 0 || !CacheSettings.isCacheEnabled() || !this.cache.isCached(fromUri)) {
            return false;
        }
        final String filePath = this.cache.getFilePath(fromUri);
        // When the stored path is empty, nothing is changed, yet true is still returned.
        if (filePath != null && filePath.length() > 0) {
            if (new File(filePath).exists()) {
                // Deletion runs through FileDeleteTask, and its callback reports whether the file
                // was removed.
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public final void onResult(final boolean deleted) {
                        if (deleted) {
                            // A service destroyed meanwhile has no cache left to update.
                            if (AudioCacheService.this.cache != null) {
                                // The entry is kept in the map and marked not downloaded and
                                // READY, instead of being removed.
                                AudioCacheService.this.cache.setDownloaded(fromUri, false);
                                AudioCacheService.this.cache.setStatus(fromUri, CacheItemState.READY);
                            }
                            final Intent intent = new Intent();
                            intent.setAction("com.lanretec.doasholat.carasholat.AudioCache.broadcast.DELETED");
                            intent.addCategory("android.intent.category.DEFAULT");
                            intent.putExtra("com.lanretec.doasholat.carasholat.extra.FROM_URI", fromUri);
                            intent.putExtra("com.lanretec.doasholat.carasholat.extra.TO_PATH", filePath);
                            AudioCacheService.this.sendBroadcast(intent);
                        }
                        else {
                            // On failure the message names the file path, while the FILE extra
                            // carries the source URI.
                            final String message = AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath);
                            final Intent intent = new Intent();
                            intent.setAction("com.lanretec.doasholat.carasholat.AudioCache.broadcast.ERROR");
                            intent.addCategory("android.intent.category.DEFAULT");
                            intent.putExtra("com.lanretec.doasholat.carasholat.extra.ERROR_MESSAGE", message);
                            intent.putExtra("com.lanretec.doasholat.carasholat.extra.FILE", fromUri);
                            AudioCacheService.this.sendBroadcast(intent);
                        }
                    }
                }).execute(filePath);
            }
            else {
                // A file already missing from disk needs no task: the entry is reset at once, and
                // no DELETED broadcast is sent.
                this.cache.setDownloaded(fromUri, false);
                this.cache.setStatus(fromUri, CacheItemState.READY);
            }
        }
        return true;
    }
    
    /**
     * Used by both the saver and the loader receivers; FILENAME here is a cache file name, not an
     * audio URI.
     */
    final void broadcastCancelled(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.lanretec.doasholat.carasholat.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lanretec.doasholat.carasholat.extra.FILENAME", fileName);
        this.sendBroadcast(intent);
    }
    
    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance, through which a client
        // reaches the service object and its public methods.
        return new ServiceBinder<AudioCacheService>(this);
    }
    
    @Override
    public void onCreate() {
        // A map set earlier is kept, but a null map or the shared EMPTY sentinel is replaced, so
        // the listener below is never attached to the sentinel.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap();
        }
        // Every status change the map reports becomes a STATUS_CHANGE broadcast and is then passed
        // to the outside listener, if one is set.
        this.cache.setListener(new StatusListener() {
            @Override
            public final void onStatusChanged(final String url, final CacheItemState cacheItemState) {
                AudioCacheService.this.broadcastStatus(url, cacheItemState);
                if (AudioCacheService.this.listener != null) {
                    AudioCacheService.this.listener.onStatusChanged(url, cacheItemState);
                }
            }
        });
        // Each receiver is created and registered only while its field is null, and onDestroy sets
        // the field back to null after unregistering, so one kind is never registered twice.
        if (this.downloaderReceiver == null) {
            // Listens for the four outcomes that the FileDownloader service broadcasts.
            final IntentFilter intentFilter = new IntentFilter("com.lanretec.doasholat.carasholat.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.lanretec.doasholat.carasholat.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.lanretec.doasholat.carasholat.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.lanretec.doasholat.carasholat.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.registerAppReceiver(this.downloaderReceiver, intentFilter);
            }
        }
        if (this.saverReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.lanretec.doasholat.carasholat.AudioCacheSaver.broadcast.SAVED");
            intentFilter2.addAction("com.lanretec.doasholat.carasholat.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter2.addAction("com.lanretec.doasholat.carasholat.AudioCacheSaver.broadcast.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.registerAppReceiver(this.saverReceiver, intentFilter2);
                // Registering resets the in-flight save state, so no earlier file name can block
                // the first saveCache call.
                this.isSaving = false;
                this.savingFileName = "";
            }
        }
        if (this.loaderReceiver == null) {
            // Loader outcomes; LOADED carries the loaded map itself as a parcelable extra.
            final IntentFilter intentFilter3 = new IntentFilter("com.lanretec.doasholat.carasholat.AudioCacheLoader.broadcast.LOADED");
            intentFilter3.addAction("com.lanretec.doasholat.carasholat.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter3.addAction("com.lanretec.doasholat.carasholat.AudioCacheLoader.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.registerAppReceiver(this.loaderReceiver, intentFilter3);
                this.isLoading = false;
                this.loadingFileName = "";
            }
        }
    }
    
    @Override
    public void onDestroy() {
        // Receivers are removed first, which also clears savingFileName, so the duplicate check in
        // saveCache cannot skip the final save below.
        if (this.downloaderReceiver != null) {
            this.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.isSaving = false;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            this.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.isLoading = false;
            this.loadingFileName = "";
        }
        // The final save of the loaded file has to run before cache is set to null, since
        // saveCache does nothing without a map; it also does nothing when no file was ever loaded.
        // Its SAVED reply is no longer received here.
        this.saveCache(this.loadedFileName);
        if (this.cache != null) {
            this.cache.setListener(null);
        }
        // With the map gone, later callbacks such as a FileDeleteTask result find null and skip
        // their map updates.
        this.cache = null;
    }
    
    /**
     * Returns Service.START_NOT_STICKY, so the system does not restart the service with a null
     * intent after killing it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Dispatches on the action; each branch either forwards to a method above or does nothing,
        // and every path returns START_NOT_STICKY.
        final String action = intent.getAction();
        // START has no work of its own: starting the service is enough to run onCreate and
        // register the receivers.
        if (action.equals("com.lanretec.doasholat.carasholat.AudioCache.action.START")) {}
        else if (action.equals("com.lanretec.doasholat.carasholat.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.lanretec.doasholat.carasholat.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                // Without a file name, SAVE_CACHE and LOAD_CACHE fall back to the same default
                // name, so an unnamed save and an unnamed load refer to one file.
                fileName = "com.lanretec.doasholat.carasholat_cache.dat";
            }
            this.saveCache(fileName);
        }
        else if (action.equals("com.lanretec.doasholat.carasholat.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.lanretec.doasholat.carasholat.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.lanretec.doasholat.carasholat_cache.dat";
            }
            this.loadCache(fileName);
        }
        else {
            // SET_ITEM is accepted but has no effect.
            if (action.equals("com.lanretec.doasholat.carasholat.AudioCache.action.SET_ITEM")) {
                return START_NOT_STICKY;
            }
            // DOWNLOAD and DELETE read FROM_URI from the intent; a missing extra arrives as null,
            // which both download and deleteCachedFile reject.
            if (action.equals("com.lanretec.doasholat.carasholat.AudioCache.action.DOWNLOAD")) {
                this.download(intent.getStringExtra("com.lanretec.doasholat.carasholat.extra.FROM_URI"), intent.getBooleanExtra("com.lanretec.doasholat.carasholat.extra.OVERWRITE", false), intent.getBooleanExtra("com.lanretec.doasholat.carasholat.extra.AUTOPLAY", false));
            }
            else if (action.equals("com.lanretec.doasholat.carasholat.AudioCache.action.DELETE")) {
                this.deleteCachedFile(intent.getStringExtra("com.lanretec.doasholat.carasholat.extra.FROM_URI"));
            }
        }
        return START_NOT_STICKY;
    }
    
    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true makes the system call onRebind rather than onBind when clients bind
        // again.
        return true;
    }
    
    /**
     * Turns FileDownloader broadcasts into map updates and re-broadcasts them under this service's
     * AudioCache actions. Every branch ignores a URI the map does not contain, so stray results
     * never create entries.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.lanretec.doasholat.carasholat.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.lanretec.doasholat.carasholat.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.cache.contains(fromUri)) {
                    final String toPath = intent.getStringExtra("com.lanretec.doasholat.carasholat.extra.TO_PATH");
                    // Moving to DOWNLOADING here is what later lets cancelDownload send a CANCEL
                    // for this URI.
                    AudioCacheService.this.cache.setStatus(fromUri, CacheItemState.DOWNLOADING);
                    final Intent intent1 = new Intent();
                    intent1.setAction("com.lanretec.doasholat.carasholat.AudioCache.broadcast.DOWNLOADING");
                    intent1.addCategory("android.intent.category.DEFAULT");
                    intent1.putExtra("com.lanretec.doasholat.carasholat.extra.FROM_URI", fromUri);
                    intent1.putExtra("com.lanretec.doasholat.carasholat.extra.TO_PATH", toPath);
                    AudioCacheService.this.sendBroadcast(intent1);
                }
            }
            if ("com.lanretec.doasholat.carasholat.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.lanretec.doasholat.carasholat.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.cache.contains(fromUri)) {
                    final String toPath = intent.getStringExtra("com.lanretec.doasholat.carasholat.extra.TO_PATH");
                    // The downloaded flag is set before the status becomes DOWNLOADED, so the item
                    // never shows DOWNLOADED while still flagged as not downloaded.
                    AudioCacheService.this.cache.setDownloaded(fromUri, true);
                    AudioCacheService.this.cache.setStatus(fromUri, CacheItemState.DOWNLOADED);
                    // The AUTOPLAY value passed to download comes back in the downloader's
                    // broadcast and is passed on, so the receiving side can decide whether to
                    // start playback.
                    final boolean autoplay = intent.getBooleanExtra("com.lanretec.doasholat.carasholat.extra.AUTOPLAY", false);
                    final Intent intent2 = new Intent();
                    intent2.setAction("com.lanretec.doasholat.carasholat.AudioCache.broadcast.DOWNLOADED");
                    intent2.addCategory("android.intent.category.DEFAULT");
                    intent2.putExtra("com.lanretec.doasholat.carasholat.extra.FROM_URI", fromUri);
                    intent2.putExtra("com.lanretec.doasholat.carasholat.extra.TO_PATH", toPath);
                    intent2.putExtra("com.lanretec.doasholat.carasholat.extra.AUTOPLAY", autoplay);
                    AudioCacheService.this.sendBroadcast(intent2);
                }
            }
            else if ("com.lanretec.doasholat.carasholat.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.lanretec.doasholat.carasholat.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.cache.contains(fromUri)) {
                    // A cancelled download only changes the status; no separate AudioCache
                    // CANCELLED broadcast is sent for it.
                    AudioCacheService.this.cache.setStatus(fromUri, CacheItemState.CANCELLED);
                }
            }
            else if ("com.lanretec.doasholat.carasholat.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.lanretec.doasholat.carasholat.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.cache.contains(fromUri)) {
                    AudioCacheService.this.cache.setStatus(fromUri, CacheItemState.ERROR);
                    final String errorMessage = intent.getStringExtra("com.lanretec.doasholat.carasholat.extra.ERROR_MESSAGE");
                    // The downloader's message is forwarded together with the URI; without a
                    // message, the generic broadcastError is used, and it carries no URI.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        final Intent intent3 = new Intent();
                        intent3.setAction("com.lanretec.doasholat.carasholat.AudioCache.broadcast.ERROR");
                        intent3.addCategory("android.intent.category.DEFAULT");
                        intent3.putExtra("com.lanretec.doasholat.carasholat.extra.ERROR_MESSAGE", errorMessage);
                        intent3.putExtra("com.lanretec.doasholat.carasholat.extra.FILE", fromUri);
                        AudioCacheService.this.sendBroadcast(intent3);
                    }
                    else {
                        AudioCacheService.this.broadcastError();
                    }
                }
            }
        }
    }
    
    /**
     * Ends an in-flight save, and replies for any other file are ignored. SAVED, CANCELLED and
     * ERROR each clear the saving state and then load any pending file, so a failed or cancelled
     * save still lets the file switch requested by openCacheFile go ahead.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.lanretec.doasholat.carasholat.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.lanretec.doasholat.carasholat.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    final Intent intent1 = new Intent();
                    intent1.setAction("com.lanretec.doasholat.carasholat.AudioCache.broadcast.SAVED");
                    intent1.addCategory("android.intent.category.DEFAULT");
                    intent1.putExtra("com.lanretec.doasholat.carasholat.extra.FILENAME", fileName);
                    AudioCacheService.this.sendBroadcast(intent1);
                    AudioCacheService.this.isSaving = false;
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            }
            else if ("com.lanretec.doasholat.carasholat.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.lanretec.doasholat.carasholat.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.isSaving = false;
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            }
            else if ("com.lanretec.doasholat.carasholat.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.lanretec.doasholat.carasholat.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.isSaving = false;
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            }
        }
    }
    
    /**
     * Ends an in-flight load. Only LOADED changes the map and loadedFileName; CANCELLED and ERROR
     * leave the previous map in place and just clear the loading state.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.lanretec.doasholat.carasholat.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.lanretec.doasholat.carasholat.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.loadedFileName = fileName;
                    // The loaded map replaces the current one outright, and the old map's entries
                    // and states are no longer used by the service.
                    AudioCacheService.this.cache = (AudioCacheMap)intent.getParcelableExtra("com.lanretec.doasholat.carasholat.extra.AUDIO_CACHE");
                    if (fileName.equals(AudioCacheService.this.pendingFileName)) {
                        AudioCacheService.this.pendingFileName = "";
                    }
                    // The new map needs the forwarding listener again, because it was set only on
                    // the map that was just replaced.
                    AudioCacheService.this.cache.setListener(new StatusListener() {
                        @Override
                        public final void onStatusChanged(final String url, final CacheItemState cacheItemState) {
                            AudioCacheService.this.broadcastStatus(url, cacheItemState);
                            if (AudioCacheService.this.listener != null) {
                                AudioCacheService.this.listener.onStatusChanged(url, cacheItemState);
                            }
                        }
                    });
                    final Intent intent1 = new Intent();
                    intent1.setAction("com.lanretec.doasholat.carasholat.AudioCache.broadcast.LOADED");
                    intent1.addCategory("android.intent.category.DEFAULT");
                    intent1.putExtra("com.lanretec.doasholat.carasholat.extra.FILENAME", fileName);
                    AudioCacheService.this.sendBroadcast(intent1);
                    AudioCacheService.this.isLoading = false;
                    AudioCacheService.this.loadingFileName = "";
                }
            }
            else if ("com.lanretec.doasholat.carasholat.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.lanretec.doasholat.carasholat.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.isLoading = false;
                    AudioCacheService.this.loadingFileName = "";
                }
            }
            else if ("com.lanretec.doasholat.carasholat.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.lanretec.doasholat.carasholat.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.isLoading = false;
                    AudioCacheService.this.loadingFileName = "";
                }
            }
        }
    }
}
