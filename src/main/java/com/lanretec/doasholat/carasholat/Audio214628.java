/*
 * Drives a track-list screen whose playback runs in a bound AudioService, which holds the playing
 * playlist and reports state, position, title and error changes as broadcasts. The activity's own
 * playlist either comes straight from resource arrays or, when expandable, is loaded, expanded and
 * saved through Audio214628_PlaylistManager; those results return as broadcasts that replace the
 * playlist, refresh the list adapter and hand it to the service. onStart binds the service and
 * registers the receivers, and onStop saves, unbinds and unregisters them, so broadcast-driven
 * updates only arrive between those two calls. Shuffle and repeat modes live in shared preferences
 * and are copied onto both the activity's and the service's playlist. Track context menus set
 * ringtone, notification or alarm sounds through SetRingtoneService after a write-settings then
 * storage permission chain, and they open a track info dialog filled by a background loader.
 */
package com.lanretec.doasholat.carasholat;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click listener and as the adapter's track-click and context-menu listener.
 * Control buttons arrive in onClick, a tapped row in onItemClick, and a long-pressed row in
 * onCreateContextMenu.
 */
public class Audio214628 extends AndromoActivity
  implements View.OnClickListener, AudioListAdapter.ItemClickListener,
  AudioListAdapter.ContextMenuListener {

  private static boolean firstLaunch = true;

  /**
   * Static, so every instance of this screen shares one checker; isParentReachable asks it with
   * the "material" argument.
   */
  private static AndromoActivity.ParentReachabilityChecker parentChecker =
      new AndromoActivity.ParentReachabilityChecker();

  /**
   * Keys for the instance-state bundle. Each is written in onSaveInstanceState and read back in
   * the saved-state branch of onCreate, so adding a saved field means changing both places.
   */
  private static final String KEY_SAVE_TRACK_INFO = "GettingTrackInfo";
  private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";
  private static final String KEY_SAVE_STATUS_TEXT = "StatusText";
  private static final String KEY_SAVE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String KEY_TRACK_INFO_DESCRIPTION =
      "TrackInfoDescription";
  private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private static final String KEY_SAVE_REFRESH_ANIMATING =
      "StartProgressWhenActionReady";
  private static final String KEY_SAVE_NEED_REFRESH_ACTION =
      "NeedRefreshAction";
  private static final String KEY_SAVE_PLAYLIST_EXPANDABLE =
      "PlaylistIsExpandable";
  /**
   * Opened by the cache service as soon as cacheConnection reports a connection.
   */
  private static final String AUDIO_CACHE_FILE_NAME = "Audio214628_cache.dat";
  /**
   * Passed as the file-name extra on every load, save and expand request, so all three manager
   * actions work on the same file.
   */
  private static final String EXPANDABLE_PLAYLIST_FILE_NAME =
      "Audio214628_playlist.json";
  private static final String PLAYLIST_STORAGE_NAME =
      "Audio214628/playlist_691655_613285_214628";

  /**
   * Shared-preferences file that holds only the shuffle and repeat mode names. The list scroll
   * index, player state and current track are written through getPreferences instead, which is a
   * separate per-activity file, so each key must always be read with the accessor that wrote it.
   */
  private static final String PREFS_NAME =
      "com.lanretec.doasholat.carasholat.AudioActivity";
  private static final String PREF_PLAYER_STATE = "playerState";
  private static final String PREF_CURRENT_TRACK = "currentTrack";
  private static final String PREF_LIST_INDEX = "listIndex";
  private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
  private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

  /**
   * Intent extra names shared with AudioService, AudioCacheService and the playlist manager; the
   * receiving side must read the same strings.
   */
  private static final String EXTRA_TRACK_INDEX =
      "com.lanretec.doasholat.carasholat.extra.TRACK_INDEX";
  private static final String EXTRA_PLAYER_TYPE =
      "com.lanretec.doasholat.carasholat.extra.PLAYER_TYPE";
  private static final String EXTRA_FROM_URI =
      "com.lanretec.doasholat.carasholat.extra.FROM_URI";
  private static final String EXTRA_AUTOPLAY =
      "com.lanretec.doasholat.carasholat.extra.AUTOPLAY";
  private static final String EXTRA_PLAYLIST_FILENAME =
      "com.lanretec.doasholat.carasholat.PlaylistManager.extra.FILENAME";

  /**
   * Actions AudioServiceReceiver filters on. They only reach this screen while the receiver is
   * registered, between onStart and onStop.
   */
  private static final String BROADCAST_STATE_CHANGED =
      "com.lanretec.doasholat.carasholat.broadcast.STATE_CHANGED";
  private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
      "com.lanretec.doasholat.carasholat.broadcast.NOW_PLAYING_TEXT_CHANGED";
  private static final String BROADCAST_POSITION_CHANGED =
      "com.lanretec.doasholat.carasholat.broadcast.POSITION_CHANGED";
  private static final String BROADCAST_TRACK_CHANGED =
      "com.lanretec.doasholat.carasholat.broadcast.TRACK_CHANGED";
  private static final String BROADCAST_ERROR =
      "com.lanretec.doasholat.carasholat.broadcast.ERROR";

  /**
   * Actions filtered by SetRingtoneReceiver after setItemAsSound has started SetRingtoneService.
   */
  private static final String BROADCAST_RINGTONE_SET =
      "com.lanretec.doasholat.carasholat.SetRingtoneService.RINGTONE_SET";
  private static final String BROADCAST_RINGTONE_ERROR =
      "com.lanretec.doasholat.carasholat.SetRingtoneService.ERROR";

  /**
   * Replies from Audio214628_PlaylistManager that PlaylistManagerReceiver dispatches on.
   */
  private static final String BROADCAST_PLAYLIST_LOADED =
      "com.lanretec.doasholat.carasholat.Audio214628.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
      "com.lanretec.doasholat.carasholat.Audio214628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED =
      "com.lanretec.doasholat.carasholat.Audio214628.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_EXPANDED =
      "com.lanretec.doasholat.carasholat.Audio214628.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_ERROR =
      "com.lanretec.doasholat.carasholat.Audio214628.PlaylistManager.broadcast.ERROR";

  /**
   * 86400000 ms is 24 hours. It is sent as the load request's maximum age; onCreate sends 0
   * instead while track info is shown or being fetched.
   */
  private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

  /**
   * Ids used with showDialog, onCreateDialog and onPrepareDialog. Preparing DIALOG_GET_TRACK_INFO
   * is what starts a loader, and DIALOG_TRACK_INFO shows the loader's result.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GET_TRACK_INFO = 3;

  /**
   * Context menu actions are stored as the menu item's group id, and the item id carries the track
   * index. That is why onContextItemSelected switches on getGroupId and reads the index from
   * getItemId.
   */
  private static final int MENU_ITEM_RINGTONE = 1;
  private static final int MENU_ITEM_NOTIFICATION = 2;
  private static final int MENU_ITEM_ALARM = 3;
  private static final int MENU_ITEM_SHARE = 4;
  private static final int MENU_ITEM_TRACK_INFO = 6;
  private static final int MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
  private static final int MENU_ITEM_DOWNLOAD = 12;
  private static final int MENU_ITEM_STOP_DOWNLOAD = 13;
  private static final int MENU_ITEM_PLAY_NOW = 14;
  private static final int MENU_ITEM_PLAY_AND_DOWNLOAD = 15;
  private static final int MENU_ITEM_PAUSE = 16;
  private static final int MENU_ITEM_STOP = 17;
  private static final int MENU_ITEM_REWIND = 18;
  private static final int MENU_ITEM_UNCACHE = 19;

  /**
   * The first three serve both as the runtime permission request code and as pendingRequestCode,
   * naming which sound type to set once permission is granted. PERMISSION_WRITE_SETTINGS is the
   * activity-result code for the system write-settings screen.
   */
  private static final int PERMISSION_WRITE_SETTINGS_FOR_RINGTONE = 1;
  private static final int PERMISSION_WRITE_SETTINGS_FOR_NOTIFICATION = 2;
  private static final int PERMISSION_WRITE_SETTINGS_FOR_ALARM = 3;
  private static final int PERMISSION_WRITE_SETTINGS = 50;

  private int toolbarColor;
  /**
   * Last text given to setTrackTitle. It is saved in the instance state, and it is compared with
   * the no_track string to decide whether a stopped player should blank the title.
   */
  private String statusText;
  /**
   * Set by audioConnection on connect and otherwise assigned only in onDestroy, so most methods
   * null-check it rather than relying on serviceBound.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  private boolean cacheBound;
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Cancelled and cleared in onStop. While it runs, it redraws the list only when it changed some
   * cache record.
   */
  private CacheCheckTask cacheCheckTask;
  /**
   * Inflated content of the track info dialog, kept so onPrepareDialog can fill it and
   * onSaveInstanceState can read its scroll position.
   */
  private View trackInfoView;
  /**
   * Track info fields are filled by setTrackInfo and shown by onPrepareDialog. They are saved in
   * the instance state, so a recreated activity can redisplay the open dialog without loading
   * again.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info the progress dialog should load. Non-null means a fetch is wanted or running,
   * and the value is saved across recreation.
   */
  AudioItem pendingTrackItem;
  /**
   * Loader currently running for the info dialog; it is cancelled when the progress dialog is
   * cancelled or the activity is destroyed.
   */
  TrackInfoTask trackInfoTask;
  /**
   * A live stream whose url equals this value skips the metadata fetch and shows empty metadata.
   * The value is carried through the instance state.
   */
  volatile String lastBadHtml;
  /**
   * True when the playlist comes from the manager's load and expand path rather than straight from
   * resources. It gates saving in onStop and reloading in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * When set, the next service connection or list refresh plays track 0 and clears the flag.
   */
  private boolean needsPlaylistSync;
  private boolean retainingInstance;
  protected RecyclerView trackList;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshItem;
  /**
   * Records a refresh animation requested before the menu's refresh item existed, so
   * onCreateOptionsMenu can start it later.
   */
  private boolean refreshAnimating;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
   * playlists.
   */
  private boolean needRefreshAction;
  /**
   * True from the moment the info dialog is shown until it is dismissed or cancelled.
   * onPrepareDialog fills the dialog only while this is set.
   */
  boolean showingTrackInfo;
  /**
   * The activity's playlist. After a service connection it may be the very instance the service
   * holds, so changes to it can also change the service's state.
   */
  private Playlist playlist;
  private AudioCacheStore cacheState;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 means not yet chosen. onCreate fills it from ResourceUtils.defaultResourceId, and both share
   * fallbacks use it.
   */
  int defaultTextResId = -1;
  /**
   * -1 in both fields means no sound request is pending. Both fields are cleared whenever a
   * request finishes, is refused or is cancelled.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * Re-read from PodcastPreferences in every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One Toast is created lazily and reused, with its text replaced before each show.
   */
  private Toast toast = null;
  /**
   * Both colours start equal and are replaced by applyColors. Active controls are tinted with one,
   * and the shuffle and repeat icons with the other.
   */
  private int activeColor = 0xDFFFFFFF;
  private int inactiveColor = 0xDFFFFFFF;
  /**
   * serviceBinding marks a bind that has already been requested, so onStart and playTrack do not
   * issue a second bindService. onStop clears both flags once a bind was requested.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private boolean ringtoneAllowed = true;
  private boolean notificationAllowed = true;
  private boolean alarmAllowed = true;
  private boolean shareAllowed = true;
  private boolean shareMenuShown = true;
  private boolean blinkVisible = false;
  /**
   * Created on the thread that constructs the activity, so runnables posted by showTrackInfo and
   * the dialog code run there.
   */
  private final Handler handler = new Handler();
  /**
   * Rotation of the default display, recorded in onCreate.
   */
  private int lastRotation = -1;

  /**
   * On connect, the service is fetched through the binder and the seekbar and play or pause
   * buttons are refreshed. Then the two playlists are reconciled: if the service already holds
   * this same playlist, its instance replaces the activity's so both share one object; if the
   * service has none, it is given the activity's.
   */
  private ServiceConnection audioConnection =
    new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className,
          IBinder service) {
        audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
        serviceBound = true;

        // If already playing then start the seekbar and set play/pause visibility
        updateSeekBar();
        if (isCurrentPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
          // Resumes the blinking time display for a track of this playlist that was paused before
          // this activity connected.
          startBlinking();
        }

        if ((playlist != null) && (audioService != null)) {
          Playlist servicePlaylist = audioService.getPlaylist();
          if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
            // When the service holds some other non-empty playlist, nothing is handed over, so the
            // service keeps its own.
            if (playlist.isSamePlaylist(servicePlaylist)) {

              // Same playlist, so use the instance held by the service
              playlist = servicePlaylist;
              // As at the other handoffs in this class, the retry count goes back to 0 and resuming
              // playback is turned off.
              audioService.retryCount = 0;
              audioService.setResumePlayback(false);
              // The adapter is pointed at the shared instance too, so the list and the service
              // read the same object.
              AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
              if (adapter != null) {
                adapter.setPlaylist(servicePlaylist);
              }
            }
          } else {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setResumePlayback(false);
          }
          // A sync requested before the connection existed is honoured here once, by playing track
          // 0.
          if (needsPlaylistSync) {
            playTrack(0);
            needsPlaylistSync = false;
          }
        }
        // Icons are drawn from the stored modes, which fall back to the service's modes only when
        // no preferences object is available.
        updateModeIcons();
      }

      @Override
      public final void onServiceDisconnected(ComponentName className) {
        serviceBound = false;
      }
    };

  /**
   * Counterpart for AudioCacheService. On connect it keeps the service and opens the cache file;
   * on disconnect it drops the bound flag and cacheState.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className,
        IBinder service) {
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      cacheBound = true;
      cacheService.openCacheFile(AUDIO_CACHE_FILE_NAME);
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      cacheState = null;
    }
  };

  // Makes the current time blink while playback is paused
  private Blinker blinkTask = new Blinker(new Runnable() {
    @Override
    public final void run() {
      // Each tick flips visibility, and blinkVisible holds the state to apply on the next tick.
      // Starting with it false, the first tick hides the time, the second shows it, and so on.
      if (currentTimeView != null) {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Polls the service once a second while it plays. It re-posts itself only when isPlaying is
   * true, so a pause or stop ends the loop after one more update. A position of -1 shows as 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int pos = audioService.getPosition();
          if (pos != -1) {
            seekBar.setProgress(pos);
            setCurrentTime(TimeFormat.format(pos));
          } else {
            seekBar.setProgress(pos);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Builds the share line for a track. With a title, any of artist, album and year follow in
   * brackets, comma-separated in that order: title "Intro", artist "Band" and year "2001" give
   * "Intro (Band, 2001)". Without a title, the url alone is used, or an empty string. The result
   * is always wrapped in the listening_to string, including for a null item.
   */
  private String buildNowPlayingText(AudioItem item) {
    String text;
    if (item != null) {
      text = item.title;
      if ((text != null) && (text.length() > 0)) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        if (hasArtist || hasAlbum || hasYear) {
          String details = text + " (";
          if (hasArtist) {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          } else if (hasAlbum) {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          } else if (hasYear) {
            details = details + year;
          }
          text = details + ")";
        }
        // When the item asks for its url to be shown, the url is appended after one space,
        // following the bracketed details.
        if (item.isUrlShareable()) {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + item.url;
        }
      } else {
        String url = item.url;
        if ((url != null) && (url.length() > 0)) {
          text = item.url;
        } else {
          text = "";
        }
      }
    } else {
      text = "";
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * Second step of setting a sound, which needs external storage write permission. When that
   * permission is missing, the request goes out either directly or after a rationale dialog, and
   * the answer returns in onRequestPermissionsResult, which reads the track index from
   * pendingTrackIndex. When it is already granted, the sound is set at once and the pending pair is
   * cleared.
   */
  private void requestStorageForSound(int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      // After an earlier refusal the reason is shown first, and the request is sent only on the
      // positive button.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                // Any answer other than the positive button, and a cancel, clears the pending pair
                // so a later result cannot act on a stale track.
                switch (which) {
                  case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Audio214628.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestCode);
                    break;
                  default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
              }
            });
      } else {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestCode);
      }
    } else {
      // Permission has already been granted
      switch (requestCode) {
        case PERMISSION_WRITE_SETTINGS_FOR_RINGTONE:
          setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case PERMISSION_WRITE_SETTINGS_FOR_NOTIFICATION:
          setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case PERMISSION_WRITE_SETTINGS_FOR_ALARM:
          setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      // Cleared after acting, so onActivityResult and onRequestPermissionsResult find nothing
      // pending.
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Starts the manager's LOAD action on the expandable playlist file. The outcome returns to
   * PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to
   * expandPlaylist.
   */
  private void loadPlaylistWithMaxAge(long maxAge) {
    Intent loadIntent =
      new Intent("com.lanretec.doasholat.carasholat.Audio214628.PlaylistManager.action.LOAD", null,
        this, Audio214628_PlaylistManager.class);
    loadIntent.putExtra(EXTRA_PLAYLIST_FILENAME, EXPANDABLE_PLAYLIST_FILE_NAME);
    loadIntent.putExtra("com.lanretec.doasholat.carasholat.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxAge);
    startService(loadIntent);
  }

  /**
   * Fills the info dialog fields. Metadata that is null, or is the StreamMetadata.empty() instance
   * by reference, leaves only the item title. Otherwise a non-empty song title goes under the item
   * title after a blank line, so "Radio" and "Song" give "Radio", two separators, then "Song". A
   * five-line block then lists status, current and unique listeners, peak, maximum and bitrate.
   * Artist, album and year are always emptied, so onPrepareDialog hides those sections.
   */
  private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
    if ((metadata != null) && (metadata != StreamMetadata.empty())) {
      String newline = System.getProperty("line.separator");
      if (metadata.getStreamTitle().length() > 0) {
        trackInfoTitle = item.title + newline + newline + metadata.getStreamTitle();
      } else {
        trackInfoTitle = item.title;
      }
      trackInfoShoutcast = new StringBuilder()
          .append(metadata.status != 0
              ? getString(R.string.metadata_status_online)
              : getString(R.string.metadata_status_offline))
          .append(newline)
          .append(getString(R.string.metadata_current_listeners,
              Integer.valueOf(metadata.currentListeners),
              Integer.valueOf(metadata.uniqueListeners))).append(newline)
          .append(getString(R.string.metadata_peak_listeners,
              Integer.valueOf(metadata.peakListeners))).append(newline)
          .append(getString(R.string.metadata_max_listeners,
              Integer.valueOf(metadata.maxListeners))).append(newline)
          .append(getString(R.string.metadata_bitrate,
              Integer.valueOf(metadata.bitrate))).toString();
    } else {
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
    }
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Final step of a track info load and the loaders' callback target. The task and pending item
   * are cleared first, so a later cancel or saved state sees no fetch in progress. The dialog work
   * is posted to handler so it runs on that handler's thread: the progress dialog is removed, the
   * fields are filled, the scroll is reset to the top and the info dialog is shown.
   */
  private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
    trackInfoTask = null;
    pendingTrackItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(DIALOG_GET_TRACK_INFO);
          setTrackInfo(item, metadata);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewHtml(item.url);
        }
      });
    }
  }

  /**
   * SHUFFLE only retints whatever drawable the button already has with the active colour. Every
   * other mode resets the drawable and uses the inactive colour.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      switch (shuffleMode) {
        case SEQUENTIAL:
          shuffle.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffle.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Applies a shuffle mode to the activity's playlist and to the service's. The service copy is
   * shuffled only when it is a different instance, because after a connection both may be one
   * object, which would otherwise be shuffled twice. The mode name is committed synchronously, and
   * the toast appears only for non-empty text; options-menu callers pass null.
   */
  private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE)
          && ((playlist == null) || !servicePlaylist.isSameOrder(playlist))) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIcon(shuffleMode);
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor ed = prefs.edit();
      if (ed != null) {
        ed.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
        ed.commit();
      }
    }
    if ((toastText != null) && (toastText.length() > 0)) {
      showToast(toastText);
    }
  }

  /**
   * Repeat one and repeat all both use the active colour and differ by drawable. Off uses the
   * plain repeat drawable in the inactive colour.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      switch (repeatMode) {
        case OFF:
          repeat.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_repeat_black_24dp));
          repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeat.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeat.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_repeat_black_24dp));
          repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeat.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_repeat_black_24dp));
          repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * The service receives the mode through setRepeatMode, and the activity's playlist receives it
   * by field. The name is committed to the same preferences file that loadRepeatMode reads.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIcon(repeatMode);
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor ed = prefs.edit();
      if (ed != null) {
        ed.putString(PREF_REPEAT_MODE, repeatMode.name());
        ed.commit();
      }
    }
    if ((toastText != null) && (toastText.length() > 0)) {
      showToast(toastText);
    }
  }

  /**
   * The same click listener is passed twice in the chain, so callers' listeners switch on which to
   * tell the buttons apart. A cancel goes to the separate cancel listener.
   */
  private void showPermissionDialog(String message,
                                    DialogInterface.OnClickListener onClickListener,
                                    DialogInterface.OnCancelListener onCancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, onClickListener)
        .setNegativeButton(android.R.string.cancel, onClickListener)
        .setOnCancelListener(onCancelListener)
        .create()
        .show();
  }

  /**
   * The pause button shows only when playback is on and the service holds this playlist, so a
   * service playing another list leaves this screen showing play. Exactly one of the two buttons
   * is visible after each call.
   */
  private void updatePlayPauseVisibility(boolean playing) {
    boolean showPause = playing && isCurrentPlaylistActive();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Checks the disk on every call. It is true only with a connected cache service, a non-empty
   * url, and an existing file at the path the service reports for that url.
   */
  private boolean hasCachedFile(String url) {
    return (cacheService != null) && (url != null) && (url.length() > 0)
        && new File(cacheService.getFilePath(url)).exists();
  }

  /**
   * False for a null url or one equal to lastBadHtml. Comparison is by string equality, so a
   * differently written url for the same stream counts as new.
   */
  private boolean isNewHtml(String url) {
    return (url != null) && (!url.equals(lastBadHtml));
  }

  /**
   * First step of setting a sound on API 23 and later. The positive button opens the system
   * write-settings screen for this package with result code PERMISSION_WRITE_SETTINGS, and
   * onActivityResult then continues to the storage step using the pending pair.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_NEGATIVE:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.lanretec.doasholat.carasholat"));
                // Come back to onActivityResult after the settings page
                startActivityForResult(intent, PERMISSION_WRITE_SETTINGS);
                break;
              default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  // Hands the given playlist to the service, keeping the service's current track where possible
  private void syncServicePlaylist(Playlist newPlaylist) {
    // The handoff is skipped only when two conditions both hold: the service's playlist differs in
    // tracks from the activity's field (which callers have already set to newPlaylist), and it is
    // not the same playlist either. When tracks differ, the service's current track is located in
    // newPlaylist: the service's index is kept if it still points at the playing item; otherwise
    // the item is searched for, then its url. For example, a service at index 3 whose item now
    // sits at 5 gives index 5.
    if ((audioService != null) && (newPlaylist != null)) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.beginSync();
        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          if ((index == -1)
              || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOfItem(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUrl(currentItem.url);
              }
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new playlist takes on the service's playback state, whether or not its index was
        // adjusted.
        newPlaylist.playerState = audioService.getState();
      }
      // Also reached when the service had no playlist, which then simply receives the new one.
      audioService.setPlaylist(newPlaylist);
      audioService.retryCount = 0;
    }
  }

  /**
   * Ignores null and empty text.
   */
  private void showToast(String text) {
    if ((text != null) && (text.length() > 0)) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  /**
   * A swatch of -1 means none was supplied. In that case the active colour comes from the toolbar
   * theme attribute when it resolves to a non-zero style, and otherwise keeps its previous value.
   * The inactive colour starts equal to it and is then replaced from the same theme style, with
   * the active colour passed as the second argument. Playback, title, time and skip controls get
   * the active colour; shuffle and repeat get the inactive one until the mode icons are redrawn.
   */
  private void applyColors(int swatchColor) {
    if (swatchColor == -1) {
      int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        activeColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, toolbarTheme));
      }
    } else {
      activeColor = swatchColor;
    }
    inactiveColor = activeColor;
    int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      inactiveColor = ThemeUtils.blendColors(ThemeUtils.getThemeColor(this, toolbarTheme),
          activeColor);
    }

    // media playback buttons
    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    // title and current time
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }

    // skip previous and next buttons
    ImageView imageButton = (ImageView) findViewById(R.id.prev);
    if (imageButton != null) {
      imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageButton = (ImageView) findViewById(R.id.next);
    if (imageButton != null) {
      imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    // shuffle and repeat buttons
    imageButton = (ImageView) findViewById(R.id.indicator_shuffle);
    if (imageButton != null) {
      imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    imageButton = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageButton != null) {
      imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    // total time
    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
  }

  /**
   * Checks run in order: mounted external storage, a playlist, a valid index and a non-null item.
   * Live streams are then refused for every type, and ringtones are refused on a device without a
   * cellular radio. Only after all that is SetRingtoneService started with the item, the playlist
   * folder and the RingtoneManager type; its outcome comes back as a broadcast.
   */
  private void setItemAsSound(int trackIndex, int type) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item;
        if (playlist.isValidIndex(trackIndex)) {
          item = playlist.getItem(trackIndex);
        } else {
          item = null;
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
          } else if (!hasCellularRadio() && (type == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this,
                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent startRingtoneIntent =
                new Intent(this, SetRingtoneService.class);
            startRingtoneIntent.putExtra(
                "com.lanretec.doasholat.carasholat.SetRingtoneService.AUDIO_ITEM", item);
            startRingtoneIntent.putExtra(
                "com.lanretec.doasholat.carasholat.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
            startRingtoneIntent.putExtra(
                "com.lanretec.doasholat.carasholat.SetRingtoneService.RINGTONE_TYPE", type);
            startService(startRingtoneIntent);
          }
        } else {
          Toast.makeText(this,
              R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage,
              getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  private void setTotalTime(String timeString) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(timeString);
    }
  }

  /**
   * Plays a row. The playlist index is set first, but the item is read from the adapter, and
   * nothing more happens without both an item and a connected service. The service then gets this
   * playlist and a play intent carrying the index. Clearing titleView makes the next updateSeekBar
   * take the now-playing title from the service. Without a binding, the same intent is used to
   * bind and the connection callback refreshes the seekbar; otherwise the seekbar is refreshed
   * now.
   */
  private void playTrack(int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
    AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
    if ((item != null) && (audioService != null)) {
      audioService.setPlaylist(playlist);
      audioService.retryCount = 0;
      audioService.setResumePlayback(false);
      Intent playIntent = new Intent(audioService.actionPlay(), null, this,
          audioService.getClass());
      playIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
      startService(playIntent);
      titleView = null;
      if (!serviceBound) {
        serviceBinding = true;
        bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateSeekBar();
      }
    }
  }

  private void setCurrentTime(String timeString) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeString);
    }
  }

  /**
   * Always returns "audio_event": "Audio" lowercased with the suffix appended.
   */
  private static String getAnalyticsEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Only the three RingtoneManager types are accepted; any other value throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int type) {
    String resultString;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        resultString = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resultString = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        resultString = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return resultString;
  }

  /**
   * statusText is updated even when the title view cannot be found, so the saved state and the
   * receivers' checks follow the last requested title.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(title);
    }
  }

  /**
   * Rebuilds the playlist from resources inside the manager. An empty playlist carrying the
   * storage name, stored modes and this class name is registered as the manager's current playlist
   * before the EXPAND intent starts. The intent names the resource arrays and asks for a save
   * afterwards. The refresh animation runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or
   * onStop stops it.
   */
  private void expandPlaylist() {
    Intent expandIntent =
        new Intent("com.lanretec.doasholat.carasholat.Audio214628.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio214628_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.name = PLAYLIST_STORAGE_NAME;
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = loadShuffleMode();
    builder.repeatMode = loadRepeatMode();
    builder.ownerClassName = getClass().getName();
    Audio214628_PlaylistManager.setCurrentPlaylist(builder.build());
    expandIntent.putExtra("com.lanretec.doasholat.carasholat.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio214628_track_files);
    expandIntent.putExtra("com.lanretec.doasholat.carasholat.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio214628_track_titles);
    expandIntent.putExtra("com.lanretec.doasholat.carasholat.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio214628_track_descriptions);
    expandIntent.putExtra("com.lanretec.doasholat.carasholat.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio214628_track_types);
    expandIntent.putExtra(EXTRA_PLAYLIST_FILENAME, EXPANDABLE_PLAYLIST_FILE_NAME);
    expandIntent.putExtra("com.lanretec.doasholat.carasholat.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        true);
    startService(expandIntent);
    startRefreshAnimation();
  }

  /**
   * The adapter is created on first use and afterwards only given the new playlist. The scroll
   * position comes from the activity preferences that savePlaylistState writes. A pending sync
   * plays track 0 only if the service is stopped, or paused on a different playlist, and the sync
   * flag is cleared either way.
   */
  private void refreshPlaylistList() {
    if (trackList != null) {
      if (trackList.getAdapter() == null) {
        trackList.setAdapter(new AudioListAdapter(this, this, this, playlist,
            R.layout.audio_list_row_audio214628));
      } else {
        AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(listIndex);
        }
      }
      if (needsPlaylistSync && (playlist != null) && (audioService != null)) {
        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
          playTrack(0);
        }
        needsPlaylistSync = false;
      }
    }
  }

  /**
   * The stored name wins, defaulting to OFF when absent; valueOf throws IllegalArgumentException
   * for a stored name that no constant matches. The playlist and service fallbacks apply only when
   * the preferences object itself is null.
   */
  private Playlist.RepeatMode loadRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      repeatMode = Playlist.RepeatMode.valueOf(
          prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Same rules as loadRepeatMode, with SEQUENTIAL as the default.
   */
  private Playlist.ShuffleMode loadShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(
          prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Records the first fully visible row, turning -1 (no row fully visible) into 0. With a
   * playlist, it also records the player state name and current index. Everything goes to the
   * per-activity preferences that refreshPlaylistList reads.
   */
  private void savePlaylistState() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor ed = prefs.edit();
        if (ed != null) {
          ed.putInt(PREF_LIST_INDEX, listIndex);
          if (playlist != null) {
            ed.putString(PREF_PLAYER_STATE, playlist.playerState.name());
            ed.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
          }
          ed.commit();
        }
      }
    }
  }

  /**
   * True whenever the service holds this same playlist, whatever its playback state. Handlers use
   * it to ignore service events and controls that belong to a different playlist.
   */
  private boolean isCurrentPlaylistActive() {
    return (audioService != null)
            && (playlist != null)
            && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Below API 23, writing settings needs no runtime grant, so this always returns true there.
   */
  private boolean canWriteSettings() {
    return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        ? Settings.System.canWrite(this) : true;
  }

  /**
   * Forces the time visible because the blinker may stop on its hidden phase.
   */
  private void stopBlinking() {
    if ((blinkTask != null) && (currentTimeView != null)) {
      blinkTask.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * A missing TelephonyManager is treated as having a radio; only PHONE_TYPE_NONE counts as having
   * none.
   */
  private boolean hasCellularRadio() {
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Without a refresh item yet, only the flag is set. onCreateOptionsMenu calls back here once it
   * has found the item, and this branch then clears the flag.
   */
  private void startRefreshAnimation() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
      refreshAnimating = false;
    } else {
      // Start once the refresh item exists
      refreshAnimating = true;
    }
  }

  /**
   * Clears the flag even without an item, so a deferred start is dropped as well.
   */
  private void stopRefreshAnimation() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
    }
    refreshAnimating = false;
  }

  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * Looks the seekbar up on every call and enables it only while the service holds this playlist.
   * In that case its maximum becomes the track duration, the position and both times are shown
   * (with -1 read as 0:00), and the once-a-second updater starts if audio is playing. The title is
   * taken from the service only when titleView was cleared. Without a track, the bar is enabled
   * but left at 0.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if ((audioService != null) && isCurrentPlaylistActive()) {
        seekBar.setEnabled(true);
        if (audioService.isTrackLoaded()) {
          seekBar.setMax(audioService.getDuration());
          if (titleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int pos = audioService.getPosition();
          if (pos != -1) {
            seekBar.setProgress(pos);
            setCurrentTime(TimeFormat.format(pos));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          int dur = audioService.getDuration();
          if (dur != -1) {
            setTotalTime(TimeFormat.format(dur));
          } else {
            setTotalTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }
        // Only user drags act. They seek the service when it holds this playlist and always update
        // the time text; programmatic progress changes are ignored.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if (fromUser && (audioService != null)) {
              if (isCurrentPlaylistActive()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormat.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar) {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar bar) {
          }
        });
        updatePlayPauseVisibility(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * The manager saves whatever is registered as its current playlist, so the activity's playlist
   * is registered before the SAVE intent starts.
   */
  private void savePlaylist() {
    Intent saveIntent = new Intent(
        "com.lanretec.doasholat.carasholat.Audio214628.PlaylistManager.action.SAVE", null,
        this, Audio214628_PlaylistManager.class);
    saveIntent.putExtra(EXTRA_PLAYLIST_FILENAME, EXPANDABLE_PLAYLIST_FILE_NAME);
    Audio214628_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  private void startBlinking() {
    if (blinkTask != null) {
      blinkTask.start();
    }
  }

  private void updateModeIcons() {
    updateShuffleIcon(loadShuffleMode());
    updateRepeatIcon(loadRepeatMode());
  }

  /**
   * Negative indexes are ignored.
   */
  @Override
  public final void onItemClick(int trackIndex) {
    if (trackIndex >= 0) {
      playTrack(trackIndex);
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Every added entry uses the track index as its item id and the action as its group id, which
   * onContextItemSelected reverses. Nothing is added for an invalid index. The track info entry
   * needs a non-null item, and the ringtone entry also needs a cellular radio.
   */
  @Override
  public final void onCreateContextMenu(ContextMenu menu, int trackIndex) {
    if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
      AudioItem trackItem = playlist.getItem(trackIndex);
      if (trackItem != null) {
        menu.setHeaderTitle(trackItem.title);
        menu.add(MENU_ITEM_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneAllowed && hasCellularRadio()) {
        menu.add(MENU_ITEM_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
        menu.add(MENU_ITEM_NOTIFICATION, trackIndex, 0,
            R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(MENU_ITEM_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(MENU_ITEM_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio214628_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // Passes the shared static checker this activity and the "material" argument.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Runs after the system write-settings screen. If the permission is now held and a request is
   * pending, the storage step resumes with the same request code and track; otherwise the pending
   * pair is cleared. Every result, including this one, still reaches super.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == PERMISSION_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if ((pendingRequestCode != -1)
                && (pendingTrackIndex != -1)) {
          requestStorageForSound(pendingRequestCode, pendingTrackIndex);
        }
      } else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Dispatches the control buttons. Prev and next go to the service when it holds this playlist;
   * otherwise they only move the selection in the local playlist and redraw the list. Shuffle
   * toggles between its two modes, and repeat cycles off, one track, all tracks and back to off.
   * Both are decided from the stored mode rather than the playlist's field.
   */
  @Override
  public void onClick(View v) {
    if (v != null) {
      switch (v.getId()) {

        case R.id.play:
          if (audioService != null) {
            // Play always hands over the activity's playlist first, replacing whatever the service
            // held. It then plays the current index, or 0 without a playlist.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            Intent playIntent = new Intent(audioService.actionPlay(), null,
                    this, audioService.getClass());
            playIntent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
            playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
            startService(playIntent);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
          }
          break;

        case R.id.pause:
          if (audioService != null) {
            startService(new Intent(audioService.actionPause(), null,
                    this, audioService.getClass()));
          }
          break;

        case R.id.stop:
          if (audioService != null) {
            startService(new Intent(audioService.actionStop(), null,
                    this, audioService.getClass()));
          }
          break;

        case R.id.prev:
          if (isCurrentPlaylistActive()) {
            startService(new Intent(audioService.actionPrevious(), null,
                    this, audioService.getClass()));
          } else if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
              // The list is redrawn because the selected row moved without involving the service.
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          break;

        case R.id.next:
          if (isCurrentPlaylistActive()) {
            startService(new Intent(audioService.actionNext(), null,
                    this, audioService.getClass()));
          } else if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          break;

        case R.id.indicator_shuffle:
          if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          } else {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          }
          break;

        case R.id.indicator_repeat:
          Playlist.RepeatMode repeatMode = loadRepeatMode();
          switch (repeatMode) {
            case OFF:
              setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
              break;
            case ONE_TRACK:
              setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
              break;
            case ALL_TRACKS:
              setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
              break;
            default:
              break;
          }
          break;

        default:
          break;
      }
    }
  }

  /**
   * Reverses the encoding from onCreateContextMenu: the item id is the track index and the
   * group id is the action. An id of -1 and unknown groups go to super. Sound actions check
   * write-settings first, then storage, so both permissions are in place before setItemAsSound
   * runs.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int trackIndex = item.getItemId();
    if (trackIndex == -1) {
      return super.onContextItemSelected(item);
    }
    switch (item.getGroupId()) {
      case MENU_ITEM_RINGTONE:
        if (ringtoneAllowed) {
          if (canWriteSettings()) {
            requestStorageForSound(PERMISSION_WRITE_SETTINGS_FOR_RINGTONE, trackIndex);
          } else {
            requestWriteSettingsPermission(PERMISSION_WRITE_SETTINGS_FOR_RINGTONE, trackIndex);
          }
        }
        break;
      case MENU_ITEM_NOTIFICATION:
        if (notificationAllowed) {
          if (canWriteSettings()) {
            requestStorageForSound(PERMISSION_WRITE_SETTINGS_FOR_NOTIFICATION, trackIndex);
          } else {
            requestWriteSettingsPermission(PERMISSION_WRITE_SETTINGS_FOR_NOTIFICATION, trackIndex);
          }
        }
        break;
      case MENU_ITEM_ALARM:
        if (alarmAllowed) {
          if (canWriteSettings()) {
            requestStorageForSound(PERMISSION_WRITE_SETTINGS_FOR_ALARM, trackIndex);
          } else {
            requestWriteSettingsPermission(PERMISSION_WRITE_SETTINGS_FOR_ALARM, trackIndex);
          }
        }
        break;
      case MENU_ITEM_SHARE: {
        if (shareAllowed) {
          Intent intent;
          if (playlist != null) {
            AudioItem trackItem = playlist.getItem(trackIndex);
            if (trackItem != null) {
              String text = buildNowPlayingText(trackItem);
              // Same empty-text fallback as the options-menu share: listening_to filled with the
              // text ResourceUtils.getResourceText gives for defaultTextResId.
              String shareText = (text.length() == 0)
                  ? getString(R.string.listening_to,
                      ResourceUtils.getResourceText(this, defaultTextResId))
                  : text;
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, shareText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
              intent = null;
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            intent = null;
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        break;
      }
      // Only records the item and opens the progress dialog; onPrepareDialog for that dialog picks
      // and starts the loader.
      case MENU_ITEM_TRACK_INFO: {
        if (playlist != null) {
          AudioItem trackItem = playlist.getItem(trackIndex);
          if (trackItem != null) {
            trackItem.type.isLiveStream();
            pendingTrackItem = trackItem;
            showDialog(DIALOG_GET_TRACK_INFO);
          }
        }
        break;
      }
      // Only remote, non-live tracks are downloaded. A bound cache service is called directly;
      // otherwise the request goes as an intent carrying the url, with the autoplay extra set to
      // true.
      case MENU_ITEM_DOWNLOAD_AND_PLAY: {
        if (playlist != null) {
          AudioItem trackItem = playlist.getItem(trackIndex);
          if ((trackItem != null) && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
            if (cacheService != null) {
              cacheService.download(trackItem.url, false, true);
            } else {
              Intent cacheIntent = new Intent(
                  "com.lanretec.doasholat.carasholat.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra(EXTRA_FROM_URI, trackItem.url);
              cacheIntent.putExtra(EXTRA_AUTOPLAY, true);
              startService(cacheIntent);
            }
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
          }
        }
        break;
      }
      // Same as download-and-play, but with autoplay off.
      case MENU_ITEM_DOWNLOAD: {
        if (playlist != null) {
          AudioItem trackItem = playlist.getItem(trackIndex);
          if ((trackItem != null) && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
            if (cacheService != null) {
              cacheService.download(trackItem.url, false, false);
            } else {
              Intent cacheIntent = new Intent(
                  "com.lanretec.doasholat.carasholat.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra(EXTRA_FROM_URI, trackItem.url);
              cacheIntent.putExtra(EXTRA_AUTOPLAY, false);
              startService(cacheIntent);
            }
          }
        }
        break;
      }
      case MENU_ITEM_STOP_DOWNLOAD: {
        if ((playlist != null) && (cacheService != null)) {
          AudioItem trackItem = playlist.getItem(trackIndex);
          if (trackItem != null) {
            cacheService.cancelDownload(trackItem.url);
          }
        }
        break;
      }
      case MENU_ITEM_PLAY_NOW:
        playTrack(trackIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;
      case MENU_ITEM_PLAY_AND_DOWNLOAD:
        playTrack(trackIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;
      // Pause acts only when the service holds this playlist and the row is selectable.
      case MENU_ITEM_PAUSE:
        if ((audioService != null) && (playlist != null)
            && playlist.isSamePlaylist(audioService.getPlaylist())
            && playlist.isCurrentIndex(trackIndex)) {
          audioService.retryCount = 0;
          audioService.setResumePlayback(false);
          startService(new Intent(audioService.actionPause(), null,
              this, audioService.getClass()));
        }
        break;
      case MENU_ITEM_STOP:
        if ((audioService != null) && (playlist != null)
            && playlist.isSamePlaylist(audioService.getPlaylist())
            && playlist.isCurrentIndex(trackIndex)) {
          audioService.retryCount = 0;
          audioService.setResumePlayback(false);
          startService(new Intent(audioService.actionStop(), null,
              this, audioService.getClass()));
        }
        break;
      // When the service holds this playlist and the row is selectable, playback seeks to 0 and
      // any cached progress is reset. Otherwise only the cached progress is reset, and only if a
      // cache service is bound. The list is redrawn only when something changed.
      case MENU_ITEM_REWIND: {
        if ((audioService != null) && (playlist != null)) {
          boolean changed;
          if (playlist.isSamePlaylist(audioService.getPlaylist())
              && playlist.isCurrentIndex(trackIndex)) {
            audioService.retryCount = 0;
            audioService.setResumePlayback(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.setProgress(playlist.keyAt(trackIndex), 0);
            }
            changed = true;
          } else if (cacheService != null) {
            cacheService.setProgress(playlist.keyAt(trackIndex), 0);
            changed = true;
          } else {
            changed = false;
          }
          if (changed) {
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      }
      // Deletes the cached file through the bound service when one is available, otherwise through
      // a DELETE intent carrying the url.
      case MENU_ITEM_UNCACHE: {
        if (playlist != null) {
          AudioItem trackItem = playlist.getItem(trackIndex);
          if (trackItem != null) {
            if (cacheService != null) {
              cacheService.deleteCachedFile(trackItem.url);
            } else {
              Intent cacheIntent = new Intent(
                  "com.lanretec.doasholat.carasholat.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra(EXTRA_FROM_URI, trackItem.url);
              startService(cacheIntent);
            }
          }
        }
        break;
      }
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * Sets up the controls and list, restores saved track info state, then obtains the playlist. An
   * expandable playlist is requested from the manager and arrives later by broadcast; a plain one
   * is built from the resource arrays at once.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Audio214628_activity_title);

    ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
    if (musicControls != null) {
      musicControls.setLayoutResource(R.layout.music_controls);
      musicControls.setInflatedId(View.NO_ID);
      // A null inflate result hides the stub instead of leaving an empty controls area.
      if (musicControls.inflate() == null) {
        musicControls.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prev = (ImageButton) findViewById(R.id.prev);
    if (prev != null) {
      prev.setOnClickListener(this);
    }
    ImageButton next = (ImageButton) findViewById(R.id.next);
    if (next != null) {
      next.setOnClickListener(this);
    }
    ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setOnClickListener(this);
    }
    ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setOnClickListener(this);
    }

    trackList = (RecyclerView) findViewById(R.id.recycler);
    trackList.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    trackList.setLayoutManager(layoutManager);

    if (defaultTextResId == -1) {
      defaultTextResId = ResourceUtils.defaultResourceId(this);
    }

    boolean getTrackInfoPending;
    if (savedInstanceState != null) {
      // A restored progress dialog or an open info dialog marks a fetch as pending, which changes
      // the playlist max age used below.
      showingTrackInfo =
          savedInstanceState.getBoolean(KEY_SAVE_SHOWING_TRACK_INFO);
      lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD7_HTML);
      pendingTrackItem =
          savedInstanceState.getParcelable(KEY_SAVE_TRACK_INFO);
      getTrackInfoPending = (pendingTrackItem != null) || showingTrackInfo;
      trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
      trackInfoShoutcast =
          savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
      trackInfoDescription =
          savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
      trackInfoScrollY =
          savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
      statusText = savedInstanceState.getString(KEY_SAVE_STATUS_TEXT);
      // Going through setTrackTitle restores both the title view and statusText.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      refreshAnimating =
          savedInstanceState.getBoolean(KEY_SAVE_REFRESH_ANIMATING);
      needRefreshAction =
          savedInstanceState.getBoolean(KEY_SAVE_NEED_REFRESH_ACTION);
      playlistExpandable =
          savedInstanceState.getBoolean(KEY_SAVE_PLAYLIST_EXPANDABLE);
    } else {
      getTrackInfoPending = false;
    }

    // A manager that is already loading is left to finish, and its broadcast delivers the
    // playlist. Only the refresh animation is resumed, and only when the manager is expanding.
    needsPlaylistSync = false;
    if (!Audio214628_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this,
        R.array.Audio214628_track_types,
        R.array.Audio214628_track_files);
      if (playlistExpandable) {
        // The refresh menu item is offered for expandable playlists.
        needRefreshAction = true;

        // Don't accept an old playlist unless track info is being shown or fetched
        loadPlaylistWithMaxAge(!showingTrackInfo && !getTrackInfoPending
            ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
      } else {
        // Non-expandable playlists are built synchronously from the four resource arrays and the
        // stored modes, and the list is filled at once.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = PLAYLIST_STORAGE_NAME;
        Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
          R.array.Audio214628_track_files,
          R.array.Audio214628_track_titles,
          R.array.Audio214628_track_descriptions,
          R.array.Audio214628_track_types);
        resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceBuilder.shuffleMode = loadShuffleMode();
        resourceBuilder.repeatMode = loadRepeatMode();
        resourceBuilder.ownerClassName = getClass().getName();
        playlist = resourceBuilder.build();
        refreshPlaylistList();
      }
    } else {
      if (savedInstanceState == null) {
        // A fresh start must compute expandability itself; with saved state, both flags came from
        // the bundle.
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio214628_track_types,
          R.array.Audio214628_track_files);
      }
      if (Audio214628_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // Lets the volume keys adjust the music stream on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display =
        ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
            .getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // Uses colours from the toolbar theme until onToolbarSwatchReady supplies a swatch.
    applyColors(-1);
  }

  /**
   * The info dialog's view is inflated here and kept in trackInfoView for onPrepareDialog to fill;
   * a button press or a cancel ends showingTrackInfo. Cancelling the progress dialog cancels a
   * running loader and removes the dialog, so the next showDialog creates it again and
   * onPrepareDialog starts afresh.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case DIALOG_TRACK_INFO:
        trackInfoView =
            LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.audio_context_menu_track_info)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface di, int button) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface di) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;

      case DIALOG_GET_TRACK_INFO:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface di) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackItem = null;
              removeDialog(DIALOG_GET_TRACK_INFO);
            }
          }
        });
        break;

      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * When shareMenuShown is set, share is forced into the action bar with its icon; otherwise it is
   * removed. The refresh item survives only with needRefreshAction, and a refresh animation
   * requested earlier starts once the item exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareMenuShown) {
      MenuItem shareMi = menu.findItem(R.id.share);
      if (shareMi != null) {
        shareMi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareMi != null) {
          shareMi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMi.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (refreshAnimating) {
        startRefreshAnimation();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Cancels a running loader and drops the pending item and the service reference.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
  }

  /**
   * Share prefers the service's now-playing title, skipped when it equals the no_track string,
   * plus the url when the item asks for it. Otherwise it describes the playlist's current item,
   * and empty text falls back to listening_to with the default text. Refresh saves the
   * scroll position, then expands again. Shuffle choices keep handled false so the item also
   * reaches super; repeat choices count as handled only with a playlist.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    switch (item.getItemId()) {
      case R.id.share: {
        String shareText = "";
        if ((audioService != null) && audioService.isTrackLoaded()) {
          String title = audioService.getNowPlayingText();
          if ((title != null)
              && (title.length() > 0)
              && !title.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, title);
          }

          // Append the URL if it should be shown
          AudioItem currentItem = audioService.getCurrentItem();
          if ((currentItem != null) && currentItem.isUrlShareable()) {
            if (shareText.length() > 0) {
              shareText = shareText + " ";
            }
            shareText = shareText + currentItem.url;
          }
        } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
          shareText = buildNowPlayingText(playlist.getCurrentItem());
        }
        String text = (shareText.length() == 0)
            ? getString(R.string.listening_to,
                ResourceUtils.getResourceText(this, defaultTextResId))
            : shareText;
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(sendIntent);
        handled = true;
        break;
      }
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.actionStop(), null,
              this, audioService.getClass()));
        }
        handled = true;
        break;
      case R.id.refresh:
        savePlaylistState();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      default:
        handled = false;
        break;
    }
    return (handled || super.onOptionsItemSelected(item));
  }

  /**
   * Saves the list position and player state each time the activity pauses, before it can be
   * stopped.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePlaylistState();
    retainingInstance = false;
  }

  /**
   * Runs on every showDialog. For the info dialog, each optional section shows its heading,
   * divider line and text only when its text is non-empty. For the progress dialog, it picks the
   * loader that fills track info.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    TextView textView;
    View section;
    View sectionLine;
    switch (id) {

      case DIALOG_TRACK_INFO:
        if (showingTrackInfo && (trackInfoView != null)) {
          textView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (textView != null) {
            if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
              textView.setText(trackInfoTitle);
            } else {
              textView.setText(getString(R.string.track_has_no_title));
            }
          }

          section = trackInfoView.findViewById(R.id.artist_heading);
          sectionLine = trackInfoView.findViewById(R.id.artist_line);
          textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
            if (section != null) {
              section.setVisibility(View.VISIBLE);
            }
            if (sectionLine != null) {
              sectionLine.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoArtist);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (section != null) {
              section.setVisibility(View.GONE);
            }
            if (sectionLine != null) {
              sectionLine.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          section = trackInfoView.findViewById(R.id.album_heading);
          sectionLine = trackInfoView.findViewById(R.id.album_line);
          textView = (TextView) trackInfoView.findViewById(R.id.album_text);
          if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
            if (section != null) {
              section.setVisibility(View.VISIBLE);
            }
            if (sectionLine != null) {
              sectionLine.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (section != null) {
              section.setVisibility(View.GONE);
            }
            if (sectionLine != null) {
              sectionLine.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          section = trackInfoView.findViewById(R.id.year_heading);
          sectionLine = trackInfoView.findViewById(R.id.year_line);
          textView = (TextView) trackInfoView.findViewById(R.id.year_text);
          if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
            if (section != null) {
              section.setVisibility(View.VISIBLE);
            }
            if (sectionLine != null) {
              sectionLine.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoYear);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (section != null) {
              section.setVisibility(View.GONE);
            }
            if (sectionLine != null) {
              sectionLine.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          section = trackInfoView.findViewById(R.id.shoutcast_heading);
          sectionLine = trackInfoView.findViewById(R.id.shoutcast_line);
          textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
            if (section != null) {
              section.setVisibility(View.VISIBLE);
            }
            if (sectionLine != null) {
              sectionLine.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (section != null) {
              section.setVisibility(View.GONE);
            }
            if (sectionLine != null) {
              sectionLine.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          section = trackInfoView.findViewById(R.id.description_heading);
          sectionLine = trackInfoView.findViewById(R.id.description_line);
          textView = (TextView) trackInfoView.findViewById(R.id.description_text);
          if ((trackInfoDescription != null)
                  && (trackInfoDescription.length() > 0)) {
            if (section != null) {
              section.setVisibility(View.VISIBLE);
            }
            if (sectionLine != null) {
              sectionLine.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoDescription);
              textView.setVisibility(View.VISIBLE);
              // Posted so the scroll happens after the text is laid out. trackInfoScrollY is 0 for
              // a new dialog and the saved offset after recreation.
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                scrollView.post(new Runnable() {
                  @Override
                  public final void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (section != null) {
              section.setVisibility(View.GONE);
            }
            if (sectionLine != null) {
              sectionLine.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
        }
        break;

      case DIALOG_GET_TRACK_INFO:
        final AudioItem trackItem = pendingTrackItem;
        if (trackItem != null) {
          // Live streams fetch metadata from their url, unless the url matches lastBadHtml, in
          // which case empty metadata is shown at once.
          if (trackItem.type.isLiveStream()) {
            if (isNewHtml(trackItem.url)) {
              pendingTrackItem = trackItem;
              StreamMetadataTask.Listener callback = new StreamMetadataTask.Listener() {
                @Override
                public void onMetadataLoaded(StreamMetadata metadata) {
                  showTrackInfo(trackItem, metadata);
                }

                @Override
                public void onMetadataError(String url, int errorCode) {
                  // Only error codes -3 and -1 record the failing URL in lastBadHtml; every error
                  // then shows the empty info.
                  switch (errorCode) {
                    case StreamMetadataTask.ERROR_NOT_7_HTML:
                    case StreamMetadataTask.ERROR_UNREACHABLE:
                      lastBadHtml = url;
                      break;
                    default:
                      break;
                  }
                  showTrackInfo(trackItem, StreamMetadata.empty());
                }
              };
              StreamMetadataTask task = new StreamMetadataTask(callback);
              trackInfoTask = task;
              task.execute(new String[]{trackItem.url});
            } else {
              showTrackInfo(trackItem, StreamMetadata.empty());
            }
          } else {
            pendingTrackItem = trackItem;
            TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
              // Closes the progress dialog, fills the track info fields from the item's title and
              // the tags and opens the info dialog.
              @Override
              public void onTrackInfoLoaded(String title, String artist, String album, String year) {
                removeDialog(DIALOG_GET_TRACK_INFO);
                trackInfoTask = null;
                trackInfoTitle = trackItem.title;
                trackInfoArtist = artist;
                trackInfoAlbum = album;
                trackInfoYear = year;
                trackInfoShoutcast = "";
                trackInfoDescription = trackItem.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                pendingTrackItem = null;
                showDialog(DIALOG_TRACK_INFO);
              }
            };
            // Bundled assets are read through a file descriptor; other tracks go to
            // UrlTrackInfoTask by url.
            if (trackItem.isAsset()) {
              AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
              trackInfoTask = task;
              try {
                String url = trackItem.url;
                String folder = (playlist != null) ? playlist.folder : null;
                // Folder "audio" and url "a.mp3" give "audio/a.mp3"; a null or empty folder leaves
                // the url alone.
                String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + url : url;
                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
              } catch (IOException e) {
                // A missing asset still opens the info dialog, with empty metadata, after the
                // fetch state is cleared.
                e.printStackTrace();
                trackInfoTask = null;
                pendingTrackItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      showTrackInfo(trackItem, StreamMetadata.empty());
                    }
                  });
                }
              }
            } else {
              UrlTrackInfoTask task = new UrlTrackInfoTask(callback);
              trackInfoTask = task;
              task.execute(new String[]{trackItem.url});
            }
          }
        } else if (handler != null) {
          // No pending item means nothing to load, so the progress dialog is removed on the next
          // handler turn.
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(DIALOG_GET_TRACK_INFO);
              Toast.makeText(Audio214628.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
            }
          });
        }
        break;

      default:
        break;
    }
  }

  /**
   * Checks the submenu entry that matches each stored mode; any unmatched repeat mode maps to off.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
    if (shuffle != null) {
      SubMenu shuffleOptions = shuffle.getSubMenu();
      if (shuffleOptions != null) {
        MenuItem mi = shuffleOptions.findItem(
            (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                ? R.id.shuffle_mode_off
                : R.id.shuffle_mode_on);
        if (mi != null) {
          mi.setChecked(true);
        }
      }
    }
    MenuItem repeat = menu.findItem(R.id.repeat_mode);
    if (repeat != null) {
      SubMenu repeatOptions = repeat.getSubMenu();
      if (repeatOptions != null) {
        int resId;
        switch (loadRepeatMode()) {
          case OFF:
            resId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            resId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            resId = R.id.repeat_mode_all;
            break;
          default:
            resId = R.id.repeat_mode_off;
            break;
        }
        MenuItem mi = repeatOptions.findItem(resId);
        if (mi != null) {
          mi.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * A grant sets the sound for the track held in pendingTrackIndex; a refusal or an empty result
   * does nothing. The pending pair is cleared after every result, including codes passed to super.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
          String permissions[], int[] grantResults) {
    switch (requestCode) {
      case PERMISSION_WRITE_SETTINGS_FOR_RINGTONE: {
        if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }

      case PERMISSION_WRITE_SETTINGS_FOR_NOTIFICATION: {
        if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }

      case PERMISSION_WRITE_SETTINGS_FOR_ALARM: {
        if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * For expandable playlists, the manager's stored status decides what happens. EXPANDED starts a
   * new expansion and SAVED reloads with the one-day limit; other statuses do nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio214628_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylistWithMaxAge(PLAYLIST_MAX_AGE_MILLISECS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Set when the activity hands over an instance across a configuration change; onPause clears it.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return (super.onRetainCustomNonConfigurationInstance());
  }

  /**
   * The dialog scroll offset is read from the live view only while the info dialog shows.
   * Otherwise no offset is written, and onCreate restores 0.
   */
  @Override
  public void onSaveInstanceState(Bundle saveBundle) {
    super.onSaveInstanceState(saveBundle);
    if (pendingTrackItem != null) {
      saveBundle.putParcelable(KEY_SAVE_TRACK_INFO, pendingTrackItem);
    }
    saveBundle.putString(KEY_LAST_BAD7_HTML, lastBadHtml);
    saveBundle.putBoolean(KEY_SAVE_SHOWING_TRACK_INFO, showingTrackInfo);
    if (showingTrackInfo && (trackInfoView != null)) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        saveBundle.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }

    saveBundle.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
    saveBundle.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
    saveBundle.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
    saveBundle.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
    saveBundle.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    saveBundle.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

    saveBundle.putBoolean(KEY_SAVE_REFRESH_ANIMATING, refreshAnimating);
    saveBundle.putBoolean(KEY_SAVE_NEED_REFRESH_ACTION, needRefreshAction);
    saveBundle.putBoolean(KEY_SAVE_PLAYLIST_EXPANDABLE, playlistExpandable);
    saveBundle.putString(KEY_SAVE_STATUS_TEXT, statusText);
  }

  /**
   * Binds to AudioService unless a bind is already in place or pending, then registers the three
   * receivers. Each receiver is created only when its field is null, and onStop nulls them, so
   * every start registers a fresh set. The final seekbar update shows the current state without
   * waiting for a broadcast.
   */
  @Override
  protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    if ((!serviceBound) && (!serviceBinding)) {
      serviceBinding = true;
      // The START action and the player type extra travel with the bind intent, and
      // BIND_AUTO_CREATE creates the service if it is not running.
      Intent audioIntent =
          new Intent("com.lanretec.doasholat.carasholat.audio.action.START", null,
            this, AudioService.class);
      audioIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
      bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioReceiver == null) {
      IntentFilter iFilter = new IntentFilter(BROADCAST_STATE_CHANGED);
      iFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
      iFilter.addAction(BROADCAST_POSITION_CHANGED);
      iFilter.addAction(BROADCAST_TRACK_CHANGED);
      iFilter.addAction(BROADCAST_ERROR);
      iFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        registerReceiver(audioReceiver, iFilter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter iFilter = new IntentFilter(BROADCAST_RINGTONE_SET);
      iFilter.addAction(BROADCAST_RINGTONE_ERROR);
      iFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, iFilter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter iFilter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
      iFilter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
      iFilter.addAction(BROADCAST_PLAYLIST_SAVED);
      iFilter.addAction(BROADCAST_PLAYLIST_EXPANDED);
      iFilter.addAction(BROADCAST_PLAYLIST_ERROR);
      iFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, iFilter);
      }
    }
    updateSeekBar();
  }

  /**
   * Releases what onStart acquired. An expandable playlist is saved unless a save is already
   * running. Nulling titleView and seekBar makes the next updateSeekBar look them up again and
   * take the title from the service.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if (playlistExpandable && !Audio214628_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }
    if (cacheCheckTask != null) {
      cacheCheckTask.cancel(true);
      cacheCheckTask = null;
    }
    if (serviceBound || serviceBinding) {
      unbindService(audioConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (audioReceiver != null) {
      unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    titleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  /**
   * A primary colour of -1 leaves the controls' background alone. The swatch goes on to
   * applyColors, where -1 again means use the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int primaryColor, int swatchColor) {
    if (primaryColor != -1) {
      toolbarColor = primaryColor;
      LinearLayout ll =
          (LinearLayout) findViewById(R.id.music_controls);
      if (ll != null) {
        ll.setBackgroundColor(toolbarColor);
      }
    }
    applyColors(swatchColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Registered in onStart for the ringtone-set and ringtone-error broadcasts.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!BROADCAST_RINGTONE_SET.equals(action)) {
        BROADCAST_RINGTONE_ERROR.equals(action);
      }
    }
  }

  /**
   * Applies manager results. The updateService decision is made before the playlist field is
   * replaced, so it compares the service's playlist with the old one: the service is updated when
   * it has no playlist or holds the same one. Stored shuffle and repeat modes override those of
   * the received playlist. NOT_LOADED falls back to expanding from resources, and SAVED needs no
   * action.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
        boolean updateService = true;
        if ((audioService == null)
            || ((audioService.getPlaylist() != null)
                && !audioService.getPlaylist().isSamePlaylist(playlist))) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        Playlist currentPlaylist = Audio214628_PlaylistManager.getCurrentPlaylist();
        if (currentPlaylist != null) {
          playlist = currentPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistList();
          updateModeIcons();
          // A loaded playlist is saved straight back through the manager.
          savePlaylist();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
          updateSeekBar();
          if ((audioService != null) && isCurrentPlaylistActive()
              && (audioService.getState() == AudioService.PlaybackState.Paused)) {
            startBlinking();
          }
        }
      } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {

        // The playlist file doesn't exist so expand the resources
        expandPlaylist();

      } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
        boolean updateService = true;
        if ((audioService == null)
            || ((audioService.getPlaylist() != null)
                && !audioService.getPlaylist().isSamePlaylist(playlist))) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        Playlist currentPlaylist = Audio214628_PlaylistManager.getCurrentPlaylist();
        if (currentPlaylist != null) {
          playlist = currentPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistList();
          updateModeIcons();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
        }
        // Ends the refresh animation even when the manager had no current playlist to hand over.
        stopRefreshAnimation();
      } else if (!BROADCAST_PLAYLIST_SAVED.equals(action)
          && BROADCAST_PLAYLIST_ERROR.equals(action)) {
        String statusName = intent.getStringExtra(
            "com.lanretec.doasholat.carasholat.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          // valueOf throws IllegalArgumentException for a status name that no constant matches.
          // Only ERROR_EXPANDING reacts, by stopping the animation.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Updates the controls from AudioService broadcasts, dropping every broadcast while the service
   * holds a different playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isCurrentPlaylistActive()) {
        return;
      }

      if (BROADCAST_STATE_CHANGED.equals(action)) {
        String stateName = intent.getStringExtra(
            "com.lanretec.doasholat.carasholat.extra.STATE");
        intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
        switch (AudioService.PlaybackState.valueOf(stateName)) {
          case Preparing:
            // Show the new title right away instead of the old track's
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseVisibility(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          // Stopped resets the bar and blanks the title, unless the title already reads the
          // no_track text.
          case Stopped:
            resetSeekBar();
            updatePlayPauseVisibility(false);
            stopBlinking();
            if ((statusText != null)
                && (!statusText.equals(getString(R.string.no_track)))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            updateSeekBar();
            updatePlayPauseVisibility(true);
            stopBlinking();
            break;
          // Paused keeps the current position and blinks the time.
          case Paused:
            updatePlayPauseVisibility(false);
            startBlinking();
            break;
          default:
            break;
        }

        // Update the now playing indicator
        RecyclerView.Adapter adapter = trackList.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }

      } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
        // The position extra defaults to 0 and drives both the bar and the time text.
        if (seekBar != null) {
          int pos = intent.getIntExtra(
              "com.lanretec.doasholat.carasholat.extra.SEEK_POSITION", 0);
          seekBar.setProgress(pos);
          setCurrentTime(TimeFormat.format(pos));
        }

      } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
        // An empty text becomes the no_track string. A non-empty text arriving while the service
        // is stopped is blanked, unless the status already shows no_track.
        String title = intent.getStringExtra(
            "com.lanretec.doasholat.carasholat.extra.NOW_PLAYING_TEXT");

        // If stopped, don't display old track
        if ((title == null) || (title.length() == 0)) {
          title = getString(R.string.no_track);
        } else if ((audioService != null)
                && (audioService.getState() == AudioService.PlaybackState.Stopped)
                && (statusText != null)
                && (!statusText.equals(getString(R.string.no_track)))) {
          title = "";
        }
        setTrackTitle(title);
      } else if (!BROADCAST_TRACK_CHANGED.equals(action)
          && BROADCAST_ERROR.equals(action)) {
        // An error message replaces the title; TRACK_CHANGED has no branch of its own here.
        String message = intent.getStringExtra(
            "com.lanretec.doasholat.carasholat.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  /**
   * Reconciles the cache service's records with the playlist and player off the main thread. The
   * activity field must be set before execute, and cancellation is checked before each track. The
   * result says whether any record changed, and onPostExecute redraws the list only then.
   */
  final class CacheCheckTask extends AsyncTask {
    Audio214628 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean changed;
      if ((activity.playlist != null) && (activity.cacheService != null)) {
        boolean keepDownloads = CacheSettings.allowDownloading();
        boolean resumeQueued = CacheSettings.allowCaching();
        if (activity.audioService != null) {

          // Find the current track if the service is playing this playlist
          boolean playerIsCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When the service plays another playlist, currentItem is AudioItem.none() and
          // playerIsCurrent is false, so no row counts as current.
          AudioItem currentItem = playerIsCurrent
              ? activity.audioService.getCurrentItem() : AudioItem.none();
          int playlistSize = activity.playlist.size();
          changed = false;
          for (int i = 0; (i < playlistSize) && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.url;
              boolean isCurrentItem = item.isSame(currentItem);
              if (activity.cacheService.contains(url)) {
                CacheItem cacheItem = activity.cacheService.getItem(url);
                // With keepDownloads off, every record marked downloaded is reset; with it on,
                // only records whose file is missing are reset.
                if (cacheItem.downloaded && !(keepDownloads && activity.hasCachedFile(url))) {
                  activity.cacheService.setDownloaded(url, false);
                  changed = true;
                }
                CacheItem.CacheItemState state = cacheItem.state;
                // Queued records are downloaded again for remote, non-live items when resumeQueued
                // is set. Playing or streaming records that do not belong to the current track are
                // marked STOPPED.
                if (resumeQueued && (state == CacheItem.CacheItemState.QUEUED)) {
                  if (item.isCacheable() && !item.type.isLiveStream()) {
                    activity.cacheService.download(item.url, false, false);
                  }
                } else if (((state == CacheItem.CacheItemState.PLAYING)
                        || (state == CacheItem.CacheItemState.STREAMING))
                    && (!playerIsCurrent || !isCurrentItem)) {
                  activity.cacheService.setStatus(url, CacheItem.CacheItemState.STOPPED);
                  changed = true;
                }
              }

              // Match the current track's state to the player's state
              if (playerIsCurrent && isCurrentItem) {
                // Playing gives STREAMING or PLAYING depending on isStreaming, paused gives
                // PAUSED, and a stopped player leaves the record as it is.
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setStatus(url, CacheItem.CacheItemState.STREAMING);
                    changed = true;
                  } else {
                    activity.cacheService.setStatus(url, CacheItem.CacheItemState.PLAYING);
                    changed = true;
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setStatus(url, CacheItem.CacheItemState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without a service, only the downloaded flags are reconciled.
          int playlistSize = activity.playlist.size();
          changed = false;
          for (int i = 0; (i < playlistSize) && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.url;
              if (activity.cacheService.contains(url)
                  && activity.cacheService.getItem(url).downloaded
                  && !(keepDownloads && activity.hasCachedFile(url))) {
                activity.cacheService.setDownloaded(url, false);
                changed = true;
              }
            }
          }
        }
      } else {
        changed = false;
      }
      return changed;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      // Nothing is redrawn after cancellation or when no record changed.
      if (!isCancelled() && changed && (activity.trackList != null)) {
        RecyclerView.Adapter adapter = activity.trackList.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
