/*
 * An IntentService that loads, expands and saves one playlist, handling one request at a time on
 * its worker thread and reporting each outcome as a broadcast. onHandleIntent dispatches the LOAD,
 * EXPAND and SAVE actions. Loading and saving go through a Playlist.PlaylistLoader, while
 * expansion builds a new playlist from string-array resources with a Playlist.PlaylistExpander. A
 * successful load or expand replaces the static currentPlaylist, which the next EXPAND or SAVE
 * works on. Each setStatus call also writes the status to private shared preferences, so the
 * static helpers can query progress from any ContextWrapper, and a CANCEL start command stops the
 * active loader or expander.
 */
package com.lanretec.doasholat.carasholat;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio214610_PlaylistManager extends IntentService {
  /**
   * In-memory copy of the last status, read by broadcastError and onDestroy. It is volatile
   * because onStartCommand and onDestroy run on the main thread while onHandleIntent runs on the
   * worker thread.
   */
  private volatile PlaylistStatus status;
  /**
   * Set by a CANCEL start command and not reset anywhere in this class, so later LOAD and EXPAND
   * requests handled by the same instance report as cancelled.
   */
  private volatile boolean cancelled;
  /**
   * Loader of the latest load or save, kept in a field so the main thread can mark it CANCELLED
   * mid-run.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Static, so the playlist outlives this service instance and can be shared through
   * getCurrentPlaylist and setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;

  public Audio214610_PlaylistManager()
  {
    super("Audio214610_PlaylistManager");
    this.status = PlaylistStatus.UNKNOWN;
    this.cancelled = false;
    this.loader = null;
    this.expander = null;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Returns null on any outcome except success: cancelled or failed read, stale file, missing file
   * or IOException. Each of these outcomes except a cancelled or failed read records its own
   * status. A maxAgeMillis of zero or less skips the age check. For example, with a file stamped
   * 30 minutes ago and maxAgeMillis 86400000, age is 1800000, so the playlist is created and
   * marked FRESH.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader == null)
      return playlist;
    try {
      // Now is taken before reading, so the time spent reading does not count toward the file's
      // age.
      long now = System.currentTimeMillis();
      this.loader.readFile(this, filename);
      if ((this.loader.isCancelled()) || (this.loader.isFailed()))
        return playlist;
      // A saved file older than maxAgeMillis (or dated in the future) is treated as stale
      long age = now - this.loader.timestamp;
      if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
        setStatus(PlaylistStatus.STALE);
        return playlist;
      }
      playlist = this.loader.createPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
    }
    catch (FileNotFoundException fnfe) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException ioe) {
      ioe.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }

  /**
   * Returns UNKNOWN when nothing was stored yet. Enum valueOf throws IllegalArgumentException if
   * the stored text is not a constant name.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences("com.lanretec.doasholat.carasholat.Audio214610.PlaylistManager", MODE_PRIVATE);
    if ((sharedPrefs != null) && 
      (sharedPrefs.contains("STATUS"))) {
      String statusName = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(statusName);
    }
    return status;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * Rejects a null playlist or a null or empty file name with ERROR_SAVING and an error broadcast.
   * Otherwise it writes through a new loader and, on success, broadcasts PLAYLIST_SAVED carrying
   * the file name.
   */
  private void savePlaylist(Playlist playlist, String fileNameForSave) {
    if ((playlist == null) || (fileNameForSave == null) || ("".equals(fileNameForSave))) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileNameForSave, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    this.loader = new Playlist.PlaylistLoader(playlist);
    if (this.loader == null) {
      return;
    }
    try {
      this.loader.writeFile(this, fileNameForSave);
      setStatus(PlaylistStatus.SAVED);
      Intent intent = new Intent();
      intent.setAction("com.lanretec.doasholat.carasholat.Audio214610.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.lanretec.doasholat.carasholat.PlaylistManager.extra.FILENAME", fileNameForSave);
      sendBroadcast(intent);
    } catch (IOException ioe) {
      ioe.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileNameForSave, null);
    }
  }

  /**
   * commit writes synchronously, so a readStatus call made right after this returns sees the new
   * value.
   */
  private void setStatus(PlaylistStatus playlistStatus) {
    this.status = playlistStatus;
    SharedPreferences sharedPreferences = getSharedPreferences("com.lanretec.doasholat.carasholat.Audio214610.PlaylistManager", MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString("STATUS", playlistStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * The status extra is taken from this.status, so callers set the status first. The file name and
   * playlist id extras are added only when non-null.
   */
  private void broadcastError(String fileName, String playlistId) {
    Intent intent = new Intent();
    intent.setAction("com.lanretec.doasholat.carasholat.Audio214610.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.lanretec.doasholat.carasholat.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null) {
      intent.putExtra("com.lanretec.doasholat.carasholat.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      intent.putExtra("com.lanretec.doasholat.carasholat.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    sendBroadcast(intent);
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as loading here.
   */
  static boolean isLoading(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * EXPANDING also counts as saving, because an EXPAND request can end with a save.
   */
  static boolean isSaving(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  /**
   * A pending or running loader is cancelled unless a save is in progress, which lets a file write
   * finish. A pending or running expander is cancelled either way.
   */
  @Override
  public void onDestroy()
  {
    if ((this.status != PlaylistStatus.SAVING) && 
      (this.loader != null) && 
      ((this.loader.isPending()) || (this.loader.isRunning())))
    {
      this.loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
    }
    if ((this.expander != null) && (
      (this.expander.isPending()) || (this.expander.isRunning())))
    {
      this.expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * Runs on the worker thread for each queued intent in turn, so at most one LOAD, EXPAND or SAVE
   * runs at once.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null) {
      String action = intent.getAction();
      if ("com.lanretec.doasholat.carasholat.Audio214610.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.lanretec.doasholat.carasholat.PlaylistManager.extra.FILENAME");
        // Without the extra, the maximum age defaults to 86400000 ms, that is 24 hours.
        long maxAgeMillis = intent.getLongExtra("com.lanretec.doasholat.carasholat.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((fileName == null) || ("".equals(fileName))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        } else {
          Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
          // Cancellation is checked before the result, so a cancel during the load reports
          // CANCELLED_LOADING even if a playlist came back.
          if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || (
            (this.expander != null) && (this.expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          }
          else if (playlist != null) {
            if (playlist != null) {
              Intent newIntent = new Intent();
              newIntent.setAction("com.lanretec.doasholat.carasholat.Audio214610.PlaylistManager.broadcast.PLAYLIST_LOADED");
              newIntent.addCategory("android.intent.category.DEFAULT");
              // currentPlaylist is replaced only when the load succeeds.
              currentPlaylist = playlist;
              newIntent.putExtra("com.lanretec.doasholat.carasholat.PlaylistManager.extra.FILENAME", fileName);
              sendBroadcast(newIntent);
            }
          } else {
            // The status extra tells why the load failed: STALE, NOT_FOUND or ERROR_LOADING from
            // loadPlaylist, or LOADING when the loader reported failure.
            Intent newIntent = new Intent();
            newIntent.setAction("com.lanretec.doasholat.carasholat.Audio214610.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            newIntent.addCategory("android.intent.category.DEFAULT");
            newIntent.putExtra("com.lanretec.doasholat.carasholat.PlaylistManager.extra.STATUS", this.status.name());
            newIntent.putExtra("com.lanretec.doasholat.carasholat.PlaylistManager.extra.FILENAME", fileName);
            sendBroadcast(newIntent);
          }
        }
      } else if ("com.lanretec.doasholat.carasholat.Audio214610.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // EXPAND works on the playlist from an earlier LOAD or setCurrentPlaylist. If there is
        // none, it ends with ERROR_EXPANDING and a broadcast with no id.
        Playlist playlistToExpand = currentPlaylist;
        Playlist playlist = null;
        if (playlistToExpand != null) {
          String playlistId = playlistToExpand.id;
          // Each resource id defaults to 0. Resources.getStringArray throws
          // Resources.NotFoundException for an id it cannot find.
          int filesResId = intent.getIntExtra("com.lanretec.doasholat.carasholat.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.lanretec.doasholat.carasholat.PlaylistManager.extra.TITLES_RES_ID", 0);

          int descriptionsResId = intent.getIntExtra("com.lanretec.doasholat.carasholat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

          int trackTypesResId = intent.getIntExtra("com.lanretec.doasholat.carasholat.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.lanretec.doasholat.carasholat.PlaylistManager.extra.FILENAME");
          // Saving requires the boolean extra and a file name that is not empty. A null file name
          // passes this check but is then rejected by savePlaylist with ERROR_SAVING.
          boolean saveAfterExpanding = ("".equals(fileName) ? false : intent.getBooleanExtra("com.lanretec.doasholat.carasholat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
          if (this.cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistToExpand.id);
            // An earlier request's expander, cancelled too, must not report this cancel again.
            this.expander = null;
            playlist = null;
          } else if (playlistToExpand == null) {
            playlist = null;
          } else {
            Resources resources = getResources();
            if (resources == null) {
              playlist = null;
            } else {
              this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
              if (this.expander == null) {
                playlist = null;
              } else {
                // The four arrays go to addTracks in this order: files, titles, descriptions,
                // track types.
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                // The expanded playlist keeps the source playlist's creator, info, annotation and
                // image.
                this.expander.creator = playlistToExpand.creator;
                this.expander.info = playlistToExpand.info;
                this.expander.annotation = playlistToExpand.annotation;
                this.expander.image = playlistToExpand.image;

                playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A cancel that arrives while building takes precedence over the built playlist.
          if ((this.expander != null) && (this.expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            if (playlist != null) {
              Intent newIntent = new Intent();
              newIntent.setAction("com.lanretec.doasholat.carasholat.Audio214610.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              newIntent.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = playlist;
              newIntent.putExtra("com.lanretec.doasholat.carasholat.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              sendBroadcast(newIntent);
            }
            // The save runs after the PLAYLIST_EXPANDED broadcast, so the status moves from
            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding)
              savePlaylist(playlist, fileName);
          } else if (!this.cancelled) {
            // Because of the !cancelled guard, a run already reported as CANCELLED_EXPANDING does
            // not also report ERROR_EXPANDING.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ("com.lanretec.doasholat.carasholat.Audio214610.PlaylistManager.action.SAVE".equals(action)) {
        // Status is set to SAVING before savePlaylist validates its input, so an invalid request
        // moves straight from SAVING to ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        String fileName = intent.getStringExtra("com.lanretec.doasholat.carasholat.PlaylistManager.extra.FILENAME");
        savePlaylist(currentPlaylist, fileName);
      } else if ("com.lanretec.doasholat.carasholat.Audio214610.PlaylistManager.action.CANCEL".equals(action)); }
  }

  // CANCEL is handled here rather than queued, so it can stop work already in progress
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // This runs on the main thread as soon as the intent arrives, so it can flag and stop a loader
    // or expander that is busy on the worker thread. super is still called afterwards, so the
    // CANCEL intent is queued as well.
    if ((intent != null) && 
      ("com.lanretec.doasholat.carasholat.Audio214610.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
      this.cancelled = true;
      // The loader's state is set directly to CANCELLED, which loadPlaylist and onHandleIntent
      // then detect through isCancelled.
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }

    return super.onStartCommand(intent, flags, startId);
  }
}
