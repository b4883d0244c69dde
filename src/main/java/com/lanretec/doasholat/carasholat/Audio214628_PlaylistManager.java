/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast intent. The last loaded or expanded playlist is kept in
 * a static field, which other classes read through getCurrentPlaylist. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so the static
 * isLoading, isSaving and isExpanding checks can read progress from any context. Cancel intents
 * are acted on in onStartCommand, before queueing, and flag the running loader or expander. An
 * expand request works on whatever currentPlaylist holds, so a load or setCurrentPlaylist must
 * come first.
 */
package com.lanretec.doasholat.carasholat;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.lanretec.doasholat.carasholat.Playlist.PlaylistExpander;
import com.lanretec.doasholat.carasholat.Playlist.PlaylistLoader;
import com.lanretec.doasholat.carasholat.Playlist.PlaylistLoader.FileState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in a service on a separate handler thread.
 */

public class Audio214628_PlaylistManager extends IntentService {
 
 public final static String INTENT_ACTION_CANCEL = "com.lanretec.doasholat.carasholat.Audio214628.PlaylistManager.action.CANCEL";
 public final static String INTENT_ACTION_LOAD = "com.lanretec.doasholat.carasholat.Audio214628.PlaylistManager.action.LOAD";
 public final static String INTENT_ACTION_SAVE = "com.lanretec.doasholat.carasholat.Audio214628.PlaylistManager.action.SAVE";
 public final static String INTENT_ACTION_EXPAND = "com.lanretec.doasholat.carasholat.Audio214628.PlaylistManager.action.EXPAND";
 /**
  * Broadcast actions sent back to receivers, each with CATEGORY_DEFAULT; ERROR and NOT_LOADED also
  * carry the status name under INTENT_EXTRA_FILE_STATUS.
  */
 public final static String INTENT_ACTION_BROADCAST_PLAYLIST_LOADED = "com.lanretec.doasholat.carasholat.Audio214628.PlaylistManager.broadcast.PLAYLIST_LOADED";
 public final static String INTENT_ACTION_BROADCAST_PLAYLIST_SAVED = "com.lanretec.doasholat.carasholat.Audio214628.PlaylistManager.broadcast.PLAYLIST_SAVED";
 public final static String INTENT_ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.lanretec.doasholat.carasholat.Audio214628.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
 public final static String INTENT_ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.lanretec.doasholat.carasholat.Audio214628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
 public final static String INTENT_ACTION_BROADCAST_ERROR = "com.lanretec.doasholat.carasholat.Audio214628.PlaylistManager.broadcast.ERROR";
 public final static String INTENT_EXTRA_MAX_AGE_MILLISECS = "com.lanretec.doasholat.carasholat.PlaylistManager.extra.MAX_AGE_MILLISECS";
 public final static String INTENT_EXTRA_SAVE_AFTER_EXPANDING = "com.lanretec.doasholat.carasholat.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
 public final static String INTENT_EXTRA_FILE_STATUS = "com.lanretec.doasholat.carasholat.PlaylistManager.extra.STATUS";
 public final static String INTENT_EXTRA_FILENAME = "com.lanretec.doasholat.carasholat.PlaylistManager.extra.FILENAME";
 public final static String INTENT_EXTRA_PLAYLIST_ID = "com.lanretec.doasholat.carasholat.PlaylistManager.extra.PLAYLIST_ID";
 public final static String INTENT_EXTRA_FILES_RES_ID = "com.lanretec.doasholat.carasholat.PlaylistManager.extra.FILES_RES_ID";
 public final static String INTENT_EXTRA_TITLES_RES_ID = "com.lanretec.doasholat.carasholat.PlaylistManager.extra.TITLES_RES_ID";
 public final static String INTENT_EXTRA_DESCRIPTIONS_RES_ID = "com.lanretec.doasholat.carasholat.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
 public final static String INTENT_EXTRA_TRACK_TYPES_RES_ID = "com.lanretec.doasholat.carasholat.PlaylistManager.extra.TRACK_TYPES_RES_ID";
 private static final String PREF_STORE_NAME = "com.lanretec.doasholat.carasholat.Audio214628.PlaylistManager";
 private static final String PREF_STATUS = "STATUS";
 /**
  * Static, so the playlist outlives the service instance between requests; the worker thread
  * replaces it only after a successful load or expand.
  */
 private static Playlist currentPlaylist;
 /**
  * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent uses
  * these fields on the worker thread.
  */
 private volatile PlaylistLoader playlistLoader;
 private volatile PlaylistExpander playlistExpander;
 private volatile boolean cancelled;
 /**
  * Mirrors the value that setStatus writes to preferences; broadcastError reads it to report which
  * failure happened.
  */
 private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

 public Audio214628_PlaylistManager() {
  // IntentService uses this name for its worker thread.
  super("Audio214628_PlaylistManager");
 }

 static Playlist getCurrentPlaylist() {
  return currentPlaylist;
 }

 /**
  * Returns null unless the file was read and is fresh enough. Example: with the one-day default of
  * 86,400,000 ms and a file stamped two days ago, age is 172,800,000 and the status becomes STALE.
  * A cancelled or failed read leaves the status at LOADING.
  */
 private Playlist loadPlaylist(String fileName, long maxAgeMilliSec) {
  Playlist loaded = null;
  playlistLoader = new PlaylistLoader();
  if (playlistLoader != null) {
   try {
    // The time is taken before reading, so the read's own duration does not count toward the
    // file's age.
    long age, now = System.currentTimeMillis();
    this.playlistLoader.readFile(this, fileName);
    if (!this.playlistLoader.isCancelled() && !this.playlistLoader.isFailed()) {
     // Compare last modification date with maximum allowed age
     age = now - this.playlistLoader.timestamp;
     // A zero or negative maximum turns off the age check; a negative age, meaning a timestamp in
     // the future, counts as stale.
     if (maxAgeMilliSec <= 0l || !(age < 0 || age > maxAgeMilliSec)) {
      loaded = this.playlistLoader.createPlaylist(this);
      this.setStatus(PlaylistStatus.FRESH);
     }
     else {
      this.setStatus(PlaylistStatus.STALE);
     }
    }
   }
   catch (final FileNotFoundException e) {
    this.setStatus(PlaylistStatus.NOT_FOUND);
   }
   catch (final IOException e) {
    e.printStackTrace();
    this.setStatus(PlaylistStatus.ERROR_LOADING);
   } 
  }
  return loaded;
 }

 /**
  * Returns UNKNOWN when no status was ever stored; only setStatus writes this key, using name(),
  * so valueOf gets a valid constant.
  */
 static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
  PlaylistStatus status = PlaylistStatus.UNKNOWN;
  SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_STORE_NAME, MODE_PRIVATE);
  if (prefs != null && prefs.contains(PREF_STATUS)) {
   status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
  }
  return status;
 }

 static void setCurrentPlaylist(Playlist playlist) {
  currentPlaylist = playlist;
 }

 /**
  * A null playlist or a null or empty name skips writing and falls through to ERROR_SAVING plus an
  * error broadcast; a successful write returns early with a SAVED broadcast.
  */
 private void savePlaylist(Playlist playlist, String fileName) {
  if (playlist != null && fileName != null && !"".equals(fileName)) {
   this.setStatus(PlaylistStatus.SAVING);
   this.playlistLoader = new PlaylistLoader(playlist);
   if (this.playlistLoader == null) {
    return;
   }
   try {
    this.playlistLoader.writeFile(this, fileName);
    this.setStatus(PlaylistStatus.SAVED);
    Intent broadcast = new Intent();
    broadcast.setAction(INTENT_ACTION_BROADCAST_PLAYLIST_SAVED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(INTENT_EXTRA_FILENAME, fileName);
    this.sendBroadcast(broadcast);
    return;
   }
   catch (IOException e) {
    // An IOException also falls through to the ERROR_SAVING report below.
    e.printStackTrace();
   }
  }
  this.setStatus(PlaylistStatus.ERROR_SAVING);
  this.broadcastError(fileName, null);
 }

 /**
  * Uses commit rather than apply, so the status is written synchronously and readStatus in another
  * component sees it right away.
  */
 private void setStatus(PlaylistStatus status) {
  this.status = status;
  SharedPreferences prefs = this.getSharedPreferences(PREF_STORE_NAME, MODE_PRIVATE);
  if (prefs != null) {
   SharedPreferences.Editor prefsEd = prefs.edit();
   if (prefsEd != null) {
    prefsEd.putString(PREF_STATUS, status.name());
    prefsEd.commit();
   }
  }
 }

 /**
  * Callers must set the status first, because its name is the only detail telling receivers which
  * operation failed.
  */
 private void broadcastError(String fileName, String playlistId) {
  Intent broadcast = new Intent();
  broadcast.setAction(INTENT_ACTION_BROADCAST_ERROR);
  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
  broadcast.putExtra(INTENT_EXTRA_FILE_STATUS, this.status.name());
  if (fileName != null) {
   broadcast.putExtra(INTENT_EXTRA_FILENAME, fileName);
  }
  if (playlistId != null) {
   broadcast.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
  }
  this.sendBroadcast(broadcast);
 }

 static boolean isExpanding(ContextWrapper contextWrapper) {
  return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
 }

 static boolean isLoading(ContextWrapper contextWrapper) {
  PlaylistStatus status = readStatus(contextWrapper);
  // Expansion counts as loading here, and as saving in isSaving, since an expand request can end
  // with a save.
  return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
 }

 static boolean isSaving(ContextWrapper contextWrapper) {
  PlaylistStatus status = readStatus(contextWrapper);
  return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
 }

 @Override
 public void onCreate() {
  super.onCreate();
 }

 @Override
 public void onDestroy() {
  // Cancel running tasks
  if (this.status != PlaylistStatus.SAVING) {
   // A loader that is writing a file is left alone, so destroying the service does not cut a save
   // short; a pending or running expander is cancelled in every case.
   if (this.playlistLoader != null && (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
    this.playlistLoader.state = FileState.CANCELLED;
   }
  }
  if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
   this.playlistExpander.cancel();
  }
  super.onDestroy();
 }

 @Override
 protected void onHandleIntent(Intent intent) {
  if (intent != null) {
   final String action = intent.getAction();
   if (INTENT_ACTION_LOAD.equals(action)) {
    this.setStatus(PlaylistStatus.LOADING);
    Playlist loaded = null;
    // Parameters
    String fileName = intent.getStringExtra(INTENT_EXTRA_FILENAME);
    // Default maximum age is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
    long maxAgeMilliSec = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 24l * 60l * 60l * 1000l);
    if (fileName != null && !"".equals(fileName)) {
     loaded = this.loadPlaylist(fileName, maxAgeMilliSec);
     // Covers both a cancel flag set before loading started and a loader marked cancelled during
     // the read.
     if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled())
      || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
      this.setStatus(PlaylistStatus.CANCELLED_LOADING);
      this.broadcastError(fileName, null);
     }
     else if (loaded != null) {
      if (loaded != null) {
       // Send the loaded playlist back to the main program
       Intent broadcast = new Intent();
       broadcast.setAction(INTENT_ACTION_BROADCAST_PLAYLIST_LOADED);
       broadcast.addCategory(Intent.CATEGORY_DEFAULT);
       // The playlist is stored before the broadcast, so a receiver calling getCurrentPlaylist
       // sees the new one.
       currentPlaylist = loaded;
       broadcast.putExtra(INTENT_EXTRA_FILENAME, fileName);
       this.sendBroadcast(broadcast);
      }
     }
     else {
      // The status extra tells why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
      // when the loader reported failure without throwing.
      Intent broadcast = new Intent();
      broadcast.setAction(INTENT_ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra(INTENT_EXTRA_FILE_STATUS, this.status.name());
      broadcast.putExtra(INTENT_EXTRA_FILENAME, fileName);
      this.sendBroadcast(broadcast);
     }
    }
    else {
     // A missing or empty file name is reported as a load error without touching the loader.
     this.setStatus(PlaylistStatus.ERROR_LOADING);
     this.broadcastError(fileName, null);
    }
   }
   else if (INTENT_ACTION_EXPAND.equals(action)) {
    this.setStatus(PlaylistStatus.EXPANDING);
    Playlist oldPlaylist = currentPlaylist;
    Playlist expanded = null;
    if (oldPlaylist != null) {
     String id = oldPlaylist.id;
     // Parameters
     int filesResId = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
     int titlesResId = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
     int descriptionsResId = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
     int trackTypesResId = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
     String fileName = intent.getStringExtra(INTENT_EXTRA_FILENAME);
     // Only an empty name is excluded here; a null name passes, and savePlaylist then reports
     // ERROR_SAVING.
     boolean saveAfterExpanding = !"".equals(fileName)
      && intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false);
     Resources res;
     // Cancellation requested before expansion began: no expander is built and expanded stays
     // null.
     if (this.cancelled) {
      this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
      this.broadcastError(null, oldPlaylist.id);
      // An earlier request's expander, cancelled too, must not report this cancel again.
      this.playlistExpander = null;
     }
     else if (oldPlaylist != null && (res = this.getResources()) != null) {
      this.playlistExpander = new PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
      if (this.playlistExpander != null) {
       String[] files = res.getStringArray(filesResId);
       String[] titles = res.getStringArray(titlesResId);
       String[] descriptions = res.getStringArray(descriptionsResId);
       String[] trackTypes = res.getStringArray(trackTypesResId);
       PlaylistExpander expander = this.playlistExpander;
       expander.creator = oldPlaylist.creator;
       expander.info = oldPlaylist.info;
       expander.annotation = oldPlaylist.annotation;
       expander.image = oldPlaylist.image;
       expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
      }
     }
     // The expander was cancelled during addTracks or build, for example by a cancel intent
     // arriving mid-expansion.
     if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
      this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
      this.broadcastError(null, id);
     }
     else if (expanded != null) {
      this.setStatus(PlaylistStatus.EXPANDED);
      if (expanded != null) {
       // Send the expanded playlist back to the main program
       Intent broadcast = new Intent();
       broadcast.setAction(INTENT_ACTION_BROADCAST_PLAYLIST_EXPANDED);
       broadcast.addCategory(Intent.CATEGORY_DEFAULT);
       // Stored before broadcasting, as in the load branch, so receivers read the expanded
       // playlist.
       currentPlaylist = expanded;
       broadcast.putExtra(INTENT_EXTRA_PLAYLIST_ID, expanded.id);
       this.sendBroadcast(broadcast);
      }
      if (saveAfterExpanding) {
       // Write file
       this.savePlaylist(expanded, fileName);
      }
     }
     else if (!this.cancelled) {
      this.setStatus(PlaylistStatus.ERROR_EXPANDING);
      this.broadcastError(null, id);
     }
    }
    else {
     // No current playlist to expand, so neither a file name nor a playlist id is attached.
     this.setStatus(PlaylistStatus.ERROR_EXPANDING);
     this.broadcastError(null, null);
    }
   }
   else if (INTENT_ACTION_SAVE.equals(action)) {
    this.setStatus(PlaylistStatus.SAVING);
    String fileName = intent.getStringExtra(INTENT_EXTRA_FILENAME);
    // savePlaylist sets SAVING again and then SAVED or ERROR_SAVING; a null currentPlaylist ends
    // in ERROR_SAVING.
    this.savePlaylist(currentPlaylist, fileName);
   }
   else if (INTENT_ACTION_CANCEL.equals(action)) {
   }
  }
 }

 /**
  * Runs on the main thread before the intent is queued, so a cancel takes effect while the worker
  * is still busy; the cancel intent still reaches onHandleIntent, where it does nothing.
  */
 @Override
 public int onStartCommand(Intent intent, int flags, int startId) {
  if (intent != null && INTENT_ACTION_CANCEL.equals(intent.getAction())) {
   this.cancelled = true;
   if (this.playlistLoader != null) {
    this.playlistLoader.state = FileState.CANCELLED;
   }
   if (this.playlistExpander != null) {
    this.playlistExpander.cancel();
   }
   this.stopSelf();
  }
  return super.onStartCommand(intent, flags, startId);
 }

}
