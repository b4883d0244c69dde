/*
 * Runs a screen that lists an audio playlist, drives playback through a bound AudioService, and
 * lets the user share a track, view its track info, or set it as the ringtone, notification or
 * alarm sound. The playlist is either built at once from resource arrays or, when
 * Playlist.isExpandable says so, loaded and expanded by Audio214632_PlaylistManager.
 * PlaylistManagerReceiver turns the manager's broadcasts into the shared playlist field, the list
 * adapter and the service's playlist. onStart binds the service and registers three receivers, and
 * onStop unregisters and unbinds them, while AudioServiceReceiver copies playback state, position
 * and now-playing text into the seek bar, time views and play/pause buttons. Shuffle and repeat
 * modes are kept in shared preferences and pushed to both the local and the service's playlist,
 * and track info is fetched by background tasks started from onPrepareDialog.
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
import android.text.format.DateUtils;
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
 * Activity that lists the tracks of an audio playlist and controls their playback.
 */
public class Audio214632 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /** A bundle key for the item we're getting track info for. */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    /** A bundle key. */
    private static final String LAST_BAD_HTML = "LastBad7Html";

    /** A bundle key. */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /** A bundle key. */
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /** Request code for asking for write settings permission. */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /** Shared preferences holding the shuffle and repeat modes. */
    private static final String PREFS_NAME = "com.lanretec.doasholat.carasholat.AudioActivity";
    /** Preference key of the shuffle mode. */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /** Preference key of the repeat mode. */
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /** Dialog showing the track info. */
    private static final int DIALOG_TRACK_INFO = 2;
    /** Progress dialog shown while the track info is loading. */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /** Decides whether the parent activity can be reached. */
    private static ParentReachabilityChecker parentHelper = new ParentReachabilityChecker();
    /** The AudioService. */
    private AudioService audioService;
    /** An activity receiver. */
    private AudioServiceReceiver audioServiceReceiver;
    /** True if the cache service is bound. False if it isn't. */
    private boolean cacheBound;
    /** The bound cache service. */
    private AudioCacheService cacheService;
    /** An asynchronous task for synchronizing the cache state. */
    private CacheSyncTask cacheSyncTask;
    /** An activity receiver. */
    private SetRingtoneReceiver ringtoneReceiver;
    /** An activity receiver. */
    private PlaylistManagerReceiver playlistReceiver;
    /** The color of the toolbar, if any */
    private int toolbarColor;
    /** The resource of the default share text. */
    int defaultTextResId = -1;
    /** The latest status text shown, if any */
    private String statusText;
    /** A bundle key. */
    private static final String STATUS_TEXT = "StatusText";
    /** A bundle key. */
    private static final String START_PROGRESS_WHEN_ACTION_READY =
            "StartProgressWhenActionReady";
    /** A bundle key. */
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    /** A bundle key. */
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /** The sound type waiting for a permission. */
    private int pendingType = -1;
    /** The selected index waiting for a permission. */
    private int pendingTrackIndex = -1;
    /** The current player type. */
    private PlayerType playerType = PlayerType.STREAM;
    /** The view of the track info dialog. */
    private View trackInfoView;
    /** The last scroll location viewing track info. */
    int trackInfoScrollY;
    /** The current artist. */
    String trackInfoArtist;
    /** The current album. */
    String trackInfoAlbum;
    /** The current description. */
    String trackInfoDescription;
    /** The current title. */
    String trackInfoTitle;
    /** The current year. */
    String trackInfoYear;
    /** The current ShoutCast info. */
    String trackInfoShoutcast;
    /** The item for which track info is being fetched. */
    AudioItem pendingTrackInfoItem;
    /** A reference to a task fetching track info. */
    TrackInfoTask trackInfoTask;
    /** Value saved under the LastBad7Html bundle key. */
    volatile String lastBadHtml;
    /** True while the track info dialog is shown. */
    boolean showingTrackInfo;
    /**
     * Created on the first showToast call and then reused, so each later message changes the text
     * of the same Toast object and shows it again rather than building a new one.
     */
    private Toast toast = null;

    /**
     * True when the tracks come through the playlist manager instead of being built from
     * resources. It is written to and read from the saved instance state, and onRestart and onStop
     * use it to decide whether to reload, re-expand or save the playlist.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track is played as soon as both the playlist and the service exist;
     * refreshPlaylistAdapter and onServiceConnected check it and clear it. onCreate resets it to
     * false on every creation.
     */
    private boolean autoplayPending;
    /** True while a non-configuration instance is being retained. */
    private boolean configChanging;
    /**
     * Set when the refresh animation should start once the refresh
     * menu item is available.
     */
    private boolean refreshProgressPending;
    /** True if the refresh menu item is needed. */
    private boolean refreshNeeded;

    /**
     * Color of the play, pause, previous and next controls, the title and both time labels.
     * applyThemeColors overwrites it with the color it is given, or with the contrast color of the
     * toolbar theme when given -1 and the theme attribute resolves; otherwise this starting value
     * stays.
     */
    private int activeColor = -536870913;
    /**
     * Color of the shuffle and repeat indicators while they are off. applyThemeColors sets it to
     * activeColor blended with the toolbar theme color, or to activeColor itself when the theme
     * attribute does not resolve.
     */
    private int inactiveColor = -536870913;
    /** True if the Audio service is bound. False if it isn't. */
    private boolean serviceBound = false;
    /** True if the service is starting. False if it isn't. */
    private boolean serviceStarting = false;
    /** Can the user set ringtones from the app on this device? */
    private boolean ringtoneMenuEnabled = true;
    /** Can the user set notification sounds from the app on this device? */
    private boolean notificationMenuEnabled = true;
    /** Can the user set alarm sounds from the app on this device? */
    private boolean alarmMenuEnabled = true;
    /** Can share items be selected from the context menu? */
    private boolean shareMenuEnabled = true;
    /** Is the share button shown in the toolbar? */
    private boolean shareButtonEnabled = true;
    /** Visibility state of the current time view used for blinking. */
    private boolean blinkVisible = false;
    /** Used to post work to the UI thread. */
    private final Handler handler = new Handler();
    /** The display rotation when the activity was created. */
    private int lastRotation = -1;

    /** The playlist of items that can be played. */
    private Playlist playlist;

    /** The activity's RecyclerView. */
    protected RecyclerView recyclerView;
    /** The activity's RecyclerView layout manager. */
    protected LinearLayoutManager layoutManager;

    /** Cleared when the cache service disconnects. */
    private AudioCacheStore cacheRecord;

    /** The refresh menu item. */
    private MenuItem refreshMenuItem;
    /** The visible seek bar. */
    private SeekBar seekBar;
    /** The visible view of the current track position */
    private TextView currentTimeView;
    /** The visible view of the total track duration */
    private TextView totalTimeView;
    /** The visual status view, showing the current track playing, or "no audio" if stopped */
    private TextView titleView;
    /** The play button. */
    private ImageButton playButton;
    /** The pause button. */
    private ImageButton pauseButton;
    /**
     * A receiver for the SetRingtoneService which is handling the
     * process of setting the ringtone, notification, and alarm sounds.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * The broadcast was received.
         *
         * @param   context the context object the receiver should use.
         * @param   intent  the intent we've received.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (!"com.lanretec.doasholat.carasholat.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lanretec.doasholat.carasholat.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * A receiver for the PlaylistManagerService.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * The broadcast was received.
         *
         * @param   context the context object the receiver should use.
         * @param   intent  the intent we've received.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Dispatches on the manager's action: LOADED and EXPANDED replace the playlist field
            // with the manager's current playlist, NOT_LOADED falls back to expanding from
            // resources, SAVED needs no work, and ERROR stops the refresh spinner when the status
            // is ERROR_EXPANDING.
            String action = intent.getAction();
            if ("com.lanretec.doasholat.carasholat.Audio214632.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // sameAsService ends up true only when a service is bound and it either has no
                // playlist or holds the same playlist as the field. It is computed before the
                // field is replaced, so the comparison is against the playlist this screen showed
                // until now, not the one just loaded.
                boolean sameAsService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    sameAsService = false;
                }

                // The modes are read before the swap and then forced onto the loaded playlist, so
                // the user's stored shuffle and repeat choices win over whatever the saved
                // playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Use the "transient" playlist from the manager.
                Playlist newPlaylist =
                        Audio214632_PlaylistManager.getCurrentPlaylist();
                // A null playlist from the manager leaves the old playlist, adapter and icons
                // untouched; none of the steps below run.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // setPlaylist hands the new playlist to the service when the service is bound,
                    // keeping the service's current track where the service already plays this
                    // same playlist.
                    setPlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Saving right after a load writes the playlist, now carrying the stored
                    // modes, back through the manager under the same file name.
                    savePlaylist();

                    // sameAsService can only be true with a bound service, so audioService is not
                    // null inside this block; retryCount is reset together with the playlist
                    // change.
                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    // The seek bar is refreshed for the new playlist; if the service is paused on
                    // this playlist the current time starts blinking, matching what the Paused
                    // state broadcast does.
                    updateSeekBar();
                    if (audioService != null
                            && isCurrentPlaylistActive()) {
                        if (audioService.getState() ==
                                AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.lanretec.doasholat.carasholat.Audio214632.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No acceptable saved playlist was found, so the manager is asked to build and
                // expand one from the resource arrays, which also starts the refresh spinner.
                expandPlaylist();
            } else if ("com.lanretec.doasholat.carasholat.Audio214632.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same check as for PLAYLIST_LOADED, again against the playlist shown before the
                // expansion result replaces the field.
                boolean sameAsService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    sameAsService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Use the "transient" playlist from the manager.
                Playlist newPlaylist =
                        Audio214632_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setPlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Unlike the loaded case there is no savePlaylist call here, because
                    // expandPlaylist already passes SAVE_AFTER_EXPANDING to the manager.
                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner started by expandPlaylist ends whether or not the manager returned a
                // playlist, since this call sits outside the null check.
                stopRefreshAnimation();
            } else if ("com.lanretec.doasholat.carasholat.Audio214632.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do.
            } else if ("com.lanretec.doasholat.carasholat.Audio214632.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status extra holds the name of a PlaylistStatus constant; valueOf throws
                // IllegalArgumentException for any other text, while a missing extra is skipped by
                // the null check.
                String value =
                        intent.getStringExtra(
                                "com.lanretec.doasholat.carasholat.PlaylistManager.extra.STATUS");
                if (value != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        // Only an expansion failure is acted on, by ending the refresh spinner;
                        // every other status falls through the empty default branch.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                    }
                }
            }
        }
    }

    /**
     * A class for receiving notifications about changes from the cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * The broadcast was received.
         *
         * @param   context the context object the receiver should use.
         * @param   intent  the intent we've received.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * A receiver for the audio service broadcast notifications.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * The broadcast was received.
         *
         * @param   context the context object the receiver should use.
         * @param   intent  the intent we've received.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Every service broadcast is dropped unless the service is playing this screen's
            // playlist, so playback of some other playlist does not move these controls.
            String action = intent.getAction();
            if (!isCurrentPlaylistActive()) {
                return;
            }
            if ("com.lanretec.doasholat.carasholat.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra holds a PlaybackState name; valueOf throws NullPointerException
                // when it is missing and IllegalArgumentException when it is unknown.
                String value =
                        intent.getStringExtra("com.lanretec.doasholat.carasholat.extra.STATE");
                int playerValue =
                        intent.getIntExtra("com.lanretec.doasholat.carasholat.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(value);
                switch (state) {
                    // While a track prepares, the now-playing text is shown, the pause button
                    // appears, blinking stops with the time left visible, and progress and time
                    // reset to zero.
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop clears the seek bar field, so it is looked up again before being
                        // reset to zero.
                        if (seekBar == null) {
                            seekBar =
                                    (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // On stop the status line is blanked unless it already holds the no-track
                        // message, which stays; a null status is left alone.
                        if (statusText != null) {
                            if (!statusText.equals(
                                    getString(R.string.no_track))) {
                                setStatusText("");
                            }
                        }
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Paused shows the play button and starts the blinker, which toggles the
                        // current time view between visible and invisible until a later state
                        // stops it.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                }
                // Every state broadcast redraws the whole list so each row reflects the new
                // playing state; recyclerView is assigned in onCreate before any receiver is
                // registered in onStart.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lanretec.doasholat.carasholat.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is used both as seek bar progress and as the TimeFormat input, in
                // the same unit updateSeekBar uses when it sets the bar's maximum from the
                // service's duration.
                if (seekBar != null) {
                    int position =
                            intent.getIntExtra("com.lanretec.doasholat.carasholat.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.lanretec.doasholat.carasholat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String value =
                        intent.getStringExtra("com.lanretec.doasholat.carasholat.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no-track message. While the service is
                // stopped, a non-empty text is replaced by an empty one unless the current status
                // is null or already the no-track message, in which case the new text is shown.
                if (value == null || value.length() == 0) {
                    value = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() ==
                                AudioService.PlaybackState.Stopped) {
                    if (statusText != null) {
                        if (!statusText.equals(
                                getString(R.string.no_track))) {
                            value = "";
                        }
                    }
                }
                setStatusText(value);
            } else if ("com.lanretec.doasholat.carasholat.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.lanretec.doasholat.carasholat.broadcast.ERROR".equals(action)) {
                // Service errors replace the status line with their message; an error without a
                // message leaves the line unchanged.
                String value =
                        intent.getStringExtra("com.lanretec.doasholat.carasholat.extra.ERROR_MESSAGE");
                if (value != null) {
                    setStatusText(value);
                }
            }
        }
    }

    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState    the saved instance state bundle.
     *
     * @see AndromoActivity#onCreate(Bundle)
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio214632_activity_title);

        // The player controls are inflated from a stub. With View.NO_ID the inflated root keeps
        // the id its own layout gives it, which onToolbarSwatchReady looks up as
        // R.id.music_controls to color the bar; an inflation that yields null hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles their
        // visibility on every state change; all control buttons send their clicks to this
        // activity's onClick.
        if (playButton == null) {
            playButton =
                    (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton =
                    (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Previous, next, shuffle and repeat only need the click listener, so they stay local; a
        // missing button is simply skipped.
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // setHasFixedSize declares that adapter changes do not resize the RecyclerView itself; the
        // linear layout manager is kept in a field because saveViewState and
        // refreshPlaylistAdapter read and set its position.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks a resource that has not been resolved yet.
        if (defaultTextResId == -1) {
            defaultTextResId = ResourceUtils.defaultResourceId(this);
        }

        // Records that a track info fetch was under way when the state was saved; together with
        // showingTrackInfo it drops the playlist's maximum age to zero below.
        boolean gettingTrackInfo = false;

        // Restores the track info fields, the status line and the refresh flags written by
        // onSaveInstanceState; the keys and value types must match the ones written there.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            // A saved pending item means the progress dialog was fetching track info for it when
            // the state was saved.
            pendingTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            // The saved status line is shown at once, before the service connects or sends any
            // broadcast.
            if (statusText != null) {
                setStatusText(statusText);
            }
            // refreshProgressPending lets onCreateOptionsMenu start the spinner once the refresh
            // item exists, and refreshNeeded decides whether that item is kept in the menu at all.
            refreshProgressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        autoplayPending = false;

        // Unless the playlist manager is already loading, either load the
        // expandable playlist through it or build a static playlist directly.
        if (!Audio214632_PlaylistManager.isLoading(this)) {
            // Check if the playlist is expandable.
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio214632_track_types,
                    R.array.Audio214632_track_files);
            // An expandable playlist needs the refresh action and is loaded asynchronously; the
            // list is filled later by the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled
            // by PlaylistManagerReceiver.
            if (playlistExpandable) {
                // We need the refresh button and will want the playlist manager.
                refreshNeeded = true;
                // The accepted age of a saved playlist is one day, DateUtils.DAY_IN_MILLIS or
                // 86,400,000 ms; while track info is shown or being fetched the limit becomes 0.
                long expirationMillis = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || gettingTrackInfo) {
                    expirationMillis = 0;
                }
                loadPlaylistWithMaxAge(expirationMillis);
            } else {
                // Create a simple static playlist from the resources.
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);
                // The name identifies this playlist; expandPlaylist builds its playlist with the
                // same name, source and owner class.
                builder.name = "Audio214632/playlist_691655_613285_214632";
                Playlist.PlaylistBuilder fromResources =
                        builder.fromResources(this,
                                R.array.Audio214632_track_files,
                                R.array.Audio214632_track_titles,
                                R.array.Audio214632_track_descriptions,
                                R.array.Audio214632_track_types);
                // Modes come from preferences so a static playlist rebuilt on each creation keeps
                // the user's shuffle and repeat choices.
                fromResources.source = Playlist.PlaylistSource.AUTOMATIC;
                fromResources.shuffleMode = getShuffleMode();
                fromResources.repeatMode = getRepeatMode();
                fromResources.ownerClassName = getClass().getName();
                playlist = fromResources.build();

                // A static playlist is complete at once, so the adapter is created now instead of
                // waiting for a manager broadcast.
                refreshPlaylistAdapter();
            }
        } else {
            // The manager is still working on an earlier request, so nothing new is sent. On a
            // fresh start the expandable flag is computed so the refresh action exists for the
            // progress display; after recreation the flags were already restored from the bundle.
            if (savedInstanceState == null) {
                // Check if the playlist is expandable so we have an action bar
                // in case we need a progress display.
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audio214632_track_types,
                        R.array.Audio214632_track_files);
                refreshNeeded = playlistExpandable;
            }
            // An expansion already in progress shows the spinner; if the menu does not exist yet
            // the request is remembered in refreshProgressPending.
            if (Audio214632_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize ads if applicable.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // With -1 the control colors come from the toolbar theme; onToolbarSwatchReady later
        // reapplies them with the theme color it receives.
        applyThemeColors(-1);
    }

    /**
     * Creates the track info dialog and the progress dialog shown while
     * the track info is loading.
     *
     * @param id    the dialog ID
     * @return the dialog
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            // The track info dialog keeps its content view in trackInfoView, which onPrepareDialog
            // fills and onSaveInstanceState reads for the scroll offset. Dismissing it with OK or
            // cancelling it clears showingTrackInfo, which both of those methods check.
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // The indeterminate progress dialog stays up until a task callback, an error path or a
            // cancel removes it with removeDialog; the fetch itself starts in onPrepareDialog.
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops a running fetch, forgets the pending item and discards the
                // managed dialog; with no task recorded, nothing is reset here.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Marks that a non-configuration instance is being retained.
     *
     * @return  the retained instance of the superclass
     */
    @Override
    @SuppressWarnings("deprecation")
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // the flag on every pause.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Inflates the options menu and sets up the share and refresh items.
     *
     * @param menu handle to the program menu
     * @return the result of the superclass
     *
     * @see AndromoActivity#onCreateOptionsMenu(Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled the share item is forced into the toolbar with its icon;
        // otherwise it is removed from the menu.
        if (shareButtonEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is kept for startRefreshAnimation and stopRefreshAnimation, and a
        // spinner that was requested before the menu existed starts now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                startRefreshAnimation();
            }
        } else {
            // With the field cleared, the animation methods only record or clear the pending flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /** Called when the activity is being destroyed. */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The running track info task is cancelled and the pending item dropped; audioService is
        // cleared since the binding was already released in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * The given menu item has been selected. Take the appropriate action.
     *
     * @param item the menu item that was selected
     *
     * @see AndromoActivity#onOptionsItemSelected(MenuItem)
     *
     * @return true if we handled the item
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;

        switch (itemId) {
            // Sharing prefers the track loaded in the service, then this playlist's current item,
            // and finally the default share text.
            case R.id.share:
                String message = "";

                // Example: with "Song" loaded and a shareable URL, the message is the listening_to
                // text for "Song" followed by a space and the URL; the no-track message itself is
                // never quoted.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            message = getString(
                                    R.string.listening_to,
                                    trackTitle);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrlShareable()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.url;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }

                // An empty message falls back to the default text whose resource id onCreate
                // resolved into defaultTextResId.
                if (message.length() == 0) {
                    message = getString(
                            R.string.listening_to,
                            ResourceUtils.getResourceText(
                                    this, defaultTextResId));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(share);
                handled = true;
                break;

            // Stop is sent as an intent using the service's own action string and class; without a
            // bound service nothing is sent but the item still counts as handled.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent =
                            new Intent(
                                    audioService.actionStop(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            // Refresh stores the list position, asks the manager to expand the playlist again and
            // starts the spinner.
            case R.id.refresh:
                saveViewState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // The shuffle items set the mode without a toast and leave handled false, so the
            // superclass also receives them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat items change the mode and count as handled only when a playlist exists;
            // without one they go on to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            // Going to the current track only shows the no-current-track message.
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
        }

        // Anything not handled above is passed to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Handles the return from the write settings screen.
     *
     * @param requestCode   the request code
     * @param resultCode    the result code
     * @param data          the returned intent
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system write-settings screen resumes the sound request saved by
        // requestWriteSettingsForSound if access is now granted; otherwise the pending request is
        // dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                // Both pending values must still be set; a dialog cancel that reset them leaves
                // nothing to resume.
                if (pendingType != -1 && pendingTrackIndex != -1) {
                    setSoundIfPermitted(pendingType, pendingTrackIndex);
                }
            } else {
                pendingType = -1;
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
     * Saves the list position when the activity loses focus.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Stores the first fully visible row, which refreshPlaylistAdapter scrolls back to; the
        // configuration-change flag is reset for the next pause.
        saveViewState();
        configChanging = false;
    }

    /**
     * Called before showing a dialog. Fills in the track info dialog or
     * starts loading the track info.
     *
     * @param id            the dialog ID.
     * @param dialog        the dialog to prepare.
     *
     * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Filling happens only while the dialog is meant to show and its view exists; the
                // fields come from setTrackInfo, the TrackInfoTask callback or the restored
                // bundle.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                TextView textView;

                // A missing or empty title shows the track_has_no_title text instead of an empty
                // line.
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(
                                getString(R.string.track_has_no_title));
                    }
                }

                // Each optional field has a heading, a divider line and a text view that are made
                // visible together when the value is non-empty and all hidden otherwise; the same
                // pattern repeats for album, year, stream statistics and description.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted to run after the current dialog setup instead of
                        // immediately. trackInfoScrollY holds the offset saved before recreation,
                        // or 0 for a freshly fetched track.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Opening the progress dialog starts the fetch: a live stream asks for stream
                // metadata, an asset or any other item reads tags with a TrackInfoTask subclass.
                if (pendingTrackInfoItem != null) {
                    boolean isShoutcast = pendingTrackInfoItem.type.isLiveStream();
                    if (isShoutcast) {
                        // Shoutcast
                        if (!isNewHtml(pendingTrackInfoItem.url)) {
                            showTrackInfo(pendingTrackInfoItem, StreamMetadata.empty());
                            break;
                        }

                        final AudioItem itemToGet = pendingTrackInfoItem;
                        pendingTrackInfoItem = itemToGet;
                        // Both callbacks end in showTrackInfo, which removes the progress dialog
                        // and opens the info dialog on the UI thread.
                        StreamMetadataTask.Listener callback =
                                new StreamMetadataTask.Listener() {
                                    public void onMetadataLoaded(StreamMetadata info) {
                                        showTrackInfo(itemToGet, info);
                                    }

                                    public void onMetadataError(String url, int errorCode) {
                                        // Errors -3 and -1 keep the url so its page is not asked
                                        // again; every error then shows the info without
                                        // statistics.
                                        switch (errorCode) {
                                            // Example: if a page fails with ERROR_NOT_7_HTML or
                                            // ERROR_UNREACHABLE, its URL becomes lastBadHtml, so a
                                            // later request for the same stream skips the fetch
                                            // through isNewHtml.
                                            case StreamMetadataTask.ERROR_NOT_7_HTML:
                                            case StreamMetadataTask.ERROR_UNREACHABLE:
                                                lastBadHtml = url;
                                                break;

                                            default:
                                                break;
                                        }
                                        showTrackInfo(itemToGet, StreamMetadata.empty());
                                    }
                                };
                        // trackInfoTask holds the running task so cancelling the progress dialog
                        // or destroying the activity can stop it.
                        StreamMetadataTask task = new StreamMetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{pendingTrackInfoItem.url});
                    } else {
                        final AudioItem itemToGet = pendingTrackInfoItem;
                        pendingTrackInfoItem = itemToGet;
                        TrackInfoTask.Listener callback =
                                new TrackInfoTask.Listener() {
                                    // Title and description come from the playlist item; only
                                    // artist, album and year come from the tags, and the stream
                                    // statistics field is emptied.
                                    public void onTrackInfoLoaded(String title, String artist,
                                            String album, String year) {
                                        // The progress dialog closes before the track info
                                        // dialog shows the tags.
                                        trackInfoTask = null;
                                        pendingTrackInfoItem = null;
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        trackInfoTitle = itemToGet.title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = itemToGet.description;
                                        trackInfoScrollY = 0;
                                        // Set before showDialog so the dialog is built for the
                                        // track info view.
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                };
                        if (pendingTrackInfoItem.isAsset()) {
                            // Asset
                            AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                // Example: with folder "audio" and url "a.mp3" the asset
                                // "audio/a.mp3" is opened; a null or empty folder opens "a.mp3" as
                                // is.
                                String uri = pendingTrackInfoItem.url;
                                // Asset paths are relative to the playlist folder when one is set;
                                // a screen restored before its playlist loads has none.
                                String folder = (playlist != null) ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                // openFd throws an IOException when the asset cannot be opened as
                                // a file descriptor, which lands in the catch below.
                                AssetFileDescriptor afd =
                                        getAssets().openFd(uri);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // On failure the info dialog still opens, showing only the item's
                                // title and description; the post defers it until onPrepareDialog
                                // has returned.
                                final StreamMetadata empty = StreamMetadata.empty();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            showTrackInfo(itemToGet, empty);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Local file
                            UrlTrackInfoTask task = new UrlTrackInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{pendingTrackInfoItem.url});
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, so after this callback
                    // returns the progress dialog is removed and an error toast is shown.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(Audio214632.this, R.string.unable_to_get_track_info,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Called to prepare the options menu right before it becomes visible.
     *
     * @param menu the menu before it becomes visible
     *
     * @see AndromoActivity#onPrepareOptionsMenu(Menu)
     *
     * @return the result of the superclass
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)  {
        Playlist.ShuffleMode shuffleMode;
        MenuItem item;
        SubMenu subMenu;

        // The checked shuffle item follows the stored mode; any mode other than SEQUENTIAL checks
        // the "on" item.
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                shuffleMode = getShuffleMode();

                int shuffleId = R.id.shuffle_mode_off;
                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleId = R.id.shuffle_mode_on;
                }
                item = subMenu.findItem(shuffleId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // The repeat submenu checks the item for the stored mode, with "off" for any value outside
        // the three known ones.
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int repeatId;
                switch (repeatMode) {
                    case OFF:
                        repeatId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;

                    default:
                        repeatId = R.id.repeat_mode_off;
                }

                item = subMenu.findItem(repeatId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Sets the pending sound once the storage permission was answered.
     *
     * @param requestCode   the sound type that asked for the permission
     * @param permissions   the requested permissions
     * @param grantResults  the grant results
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the sound type that setSoundIfPermitted passed to
        // requestPermissions: 1 ringtone, 2 notification, 3 alarm; other codes belong to the
        // superclass.
        switch (requestCode) {
            case 1:
                // An empty result array counts as denied, as does any result other than
                // PERMISSION_GRANTED.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the outcome, including for codes handled by the
        // superclass.
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Reloads or expands an expandable playlist when the activity is restarted.
     */
    @Override
    protected void onRestart() {
        // Only an expandable playlist is refreshed: an EXPANDED status expands it again, a SAVED
        // status reloads it with the one-day limit, and any other status leaves it as is.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio214632_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Restores the instance state.
     *
     * @param savedInstanceState the saved instance state bundle
     */
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * @see AndromoActivity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the track info and menu state.
     *
     * @param savedInstanceState the saved instance state bundle
     */
    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        // Keys and value types written here must match the reads in onCreate; a null pending item
        // writes no GETTING_TRACK_INFO entry, which onCreate reads as no fetch in progress.
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        savedInstanceState.putString(LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is taken from the live dialog only while it shows; otherwise
        // TRACK_INFO_SCROLL_Y is not written and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshProgressPending);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    /** The activity is getting ready to visit the screen. */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service if we haven't already.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent(
                    "com.lanretec.doasholat.carasholat.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.lanretec.doasholat.carasholat.extra.PLAYER_TYPE", 0);

            // BIND_AUTO_CREATE creates the service if it is not running; playbackConnection fills
            // audioService once it connects.
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered at most once per start; onStop unregisters it and clears the
        // field, so the next onStart registers a fresh one.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter;
            audioFilter = new IntentFilter("com.lanretec.doasholat.carasholat.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.lanretec.doasholat.carasholat.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.lanretec.doasholat.carasholat.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.lanretec.doasholat.carasholat.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.lanretec.doasholat.carasholat.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.lanretec.doasholat.carasholat.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lanretec.doasholat.carasholat.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter(
                    "com.lanretec.doasholat.carasholat.Audio214632.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.lanretec.doasholat.carasholat.Audio214632.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.lanretec.doasholat.carasholat.Audio214632.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.lanretec.doasholat.carasholat.Audio214632.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.lanretec.doasholat.carasholat.Audio214632.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Update the screen with the current state.
        updateSeekBar();
    }

    /** The activity is about to leave the screen. */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on each stop unless the manager is already saving it.
        if (playlistExpandable) {
            if (!Audio214632_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // Cancelling the sync task makes its loop stop at the next item and skip the redraw in
        // onPostExecute.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind still in progress, since serviceStarting is set just before
        // bindService.
        if (serviceBound || serviceStarting) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached title and seek bar views are dropped so the next update looks them up again,
        // and the spinner and its pending flag are cleared.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Called when the toolbar colors change.
     *
     * @param swatch Primary toolbar color to use
     * @param themeColor suggested theme color to use
     */
    @Override
    protected void onToolbarSwatchReady(final int swatch, final int themeColor) {
        // A swatch of -1 leaves the controls background as it is; any other value colors the
        // controls bar, and the theme color is applied either way.
        if (swatch != -1) {
            this.toolbarColor = swatch;

            LinearLayout layout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(themeColor);
    }

    /** Does nothing. */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets the layout of this activity.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Returns a name to use for analytics.
     */
    private static String getEventName() {
        // Returns "audio_event", the type name in lower case followed by "_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Returns a name to use for analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * @return  false; the window color is not handled here
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Returns the activity title for analytics.
     *
     * @return  the activity title
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio214632_activity_title);
    }

    /**
     * Returns the class names of the parent activities.
     *
     * @return an array of activity component names (packages + class names).
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * @return true if this is a detail activity; otherwise, false (master)
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Is the parent menu item ready?
     *
     * @return true if we know where the parent menu item is
     */
    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent is decided by the shared static ParentReachabilityChecker for
        // this activity.
        return parentHelper.isReachable(this, "material");
    }

    /**
     * @return  true; this activity uses a toolbar
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Asks the playlist manager to expand the playlist and starts the refresh animation.
     */
    private void expandPlaylist() {
        // The manager's current playlist is replaced by one built with the same name, source,
        // modes and owner class as the static playlist in onCreate, before the expand request is
        // sent.
        Intent expand = new Intent(
                "com.lanretec.doasholat.carasholat.Audio214632.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio214632_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio214632/playlist_691655_613285_214632";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio214632_PlaylistManager.setCurrentPlaylist(builder.build());

        // The manager gets the ids of the four resource arrays and the file name, and is told to
        // save the result after expanding.
        expand.putExtra("com.lanretec.doasholat.carasholat.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio214632_track_files);
        expand.putExtra("com.lanretec.doasholat.carasholat.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio214632_track_titles);
        expand.putExtra("com.lanretec.doasholat.carasholat.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio214632_track_descriptions);
        expand.putExtra("com.lanretec.doasholat.carasholat.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio214632_track_types);
        expand.putExtra("com.lanretec.doasholat.carasholat.PlaylistManager.extra.FILENAME",
                "Audio214632" + "_playlist.json");
        expand.putExtra("com.lanretec.doasholat.carasholat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);

        // The spinner runs until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status stops
        // it.
        startRefreshAnimation();
    }

    /**
     * Refreshes the playlist when ready.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            // Create an adapter for the RecyclerView.
            if (recyclerView.getAdapter() == null) {
                AudioListAdapter adapter =
                        new AudioListAdapter(
                                this, this, this, playlist,
                                R.layout.audio_list_row_audio214632);
                recyclerView.setAdapter(adapter);
            } else {
                AudioListAdapter adapter =
                        (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // The list scrolls to the row saved by saveViewState, or to row 0 when nothing was
            // saved.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            // Autoplay starts track 0 only if the service is stopped, or paused on a different
            // playlist; a playing service keeps going. The flag stays set until both playlist and
            // service exist.
            if (autoplayPending) {
                if (playlist != null && audioService != null) {
                    boolean samePlaylist =
                            playlist.isSamePlaylist(
                                    audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            audioService.isPaused() && !samePlaylist) {
                        playTrackAt(0);
                    }
                    autoplayPending = false;
                }
            }
        }
    }

    /**
     * Returns the repeat mode.
     *
     * @return  the repeat mode
     */
    private Playlist.RepeatMode getRepeatMode() {
        // The stored preference wins and defaults to OFF, so the fallbacks below apply only when
        // no preferences object is returned; valueOf throws if the stored name is not a
        // RepeatMode.
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            String userPref =
                    prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(userPref);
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
     * Returns the shuffle mode.
     *
     * @return  the shuffle mode
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Same lookup as getRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as the
        // key.
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            String userPref =
                    prefs.getString(
                            PLAYLIST_MODE,
                            Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(userPref);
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

    /** Saves the current view state. */
    private void saveViewState() {
        if (layoutManager != null) {
            // RecyclerView.NO_POSITION, as for an empty list, is stored as row 0.
            int index =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString(
                                "playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // continues.
                    editor.commit();
                }
            }
        }
    }

    /** 
     * Determines if the audio service is playing the current playlist.
     * 
     * @return  true if it is; otherwise, false.
     */
    private boolean isCurrentPlaylistActive() {
        // Returns false while the service is unbound or before any playlist exists; otherwise
        // isSamePlaylist decides.
        return (audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Loads or reloads the playlist.
     *
     * @param   maxAge  the maximum age of a saved playlist considered acceptable
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        // The manager is asked to load the saved file; its answer arrives as a broadcast such as
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent manager = new Intent(
                "com.lanretec.doasholat.carasholat.Audio214632.PlaylistManager.action.LOAD", null,
                this, Audio214632_PlaylistManager.class);

        manager.putExtra("com.lanretec.doasholat.carasholat.PlaylistManager.extra.FILENAME",
                "Audio214632" + "_playlist.json");
        manager.putExtra("com.lanretec.doasholat.carasholat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(manager);
    }

    /**
     * Determines if the value differs from the last saved one.
     */
    private boolean isNewHtml(String url) {
        // Example: with lastBadHtml set to a URL that failed, that same URL gives false and any
        // other non-null URL true; a null URL always gives false.
        return (url != null) &&
                (!url.equals(lastBadHtml));
    }

    /**
     * Asks the user to allow this app to write the system settings.
     */
    private void requestWriteSettingsForSound(int type, int index) {
        // The request is remembered first so onActivityResult can resume it after the settings
        // screen.
        pendingType = type;
        pendingTrackIndex = index;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(
                            DialogInterface dialog,
                            int which) {
                        // Cancel and any other button drop the pending request; OK opens the
                        // system write-settings page for this package with WRITE_SETTINGS_REQUEST
                        // as request code.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.lanretec.doasholat.carasholat"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                                break;

                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Checks the storage permission and sets the item as the ringtone,
     * notification or alarm sound.
     *
     * @param   type            1 for ringtone, 2 for notification, 3 for alarm
     * @param   selectedIndex   the index of the selected item.
     */
    private void setSoundIfPermitted(int type, int selectedIndex) {
        // The pending values are recorded before asking so onRequestPermissionsResult knows which
        // row and type to set; the sound type also serves as the permission request code.
        pendingType = type;
        pendingTrackIndex = selectedIndex;

        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the user confirms first; OK then requests the permission
            // with the pending type as request code, while cancel drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingType = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio214632.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;

                                    default:
                                        pendingType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // We don't have write permission. Ask for permission to write.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Types 1, 2 and 3 map to RingtoneManager's ringtone, notification and alarm types;
            // any other value sets nothing, and the pending request is cleared either way.
            switch (type) {
                case 1:
                    setItemAsSound(selectedIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setItemAsSound(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setItemAsSound(selectedIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
            }
            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the SetRingtoneService to set the item as the given sound type.
     *
     * @param   index   the index of the item
     * @param   type    the RingtoneManager sound type
     */
    private void setItemAsSound(int index, int type) {
        // External storage must be mounted, the index must give an item, the item must not be a
        // live stream, and a ringtone needs a phone radio; each failed check shows a toast
        // instead.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService does the work with the item, the playlist folder and
                        // the sound type; onStart registers a receiver for its RINGTONE_SET and
                        // ERROR broadcasts.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.lanretec.doasholat.carasholat.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.lanretec.doasholat.carasholat.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.lanretec.doasholat.carasholat.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Before Android M, API 23, there is no runtime check for writing settings, so access counts
     * as granted.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having a phone; PHONE_TYPE_NONE means no phone radio.
     */
    private boolean hasTelephony() {
        boolean hasIt = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int deviceType = tm.getPhoneType();
            hasIt = deviceType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasIt;
    }

    /**
     * Shows a dialog asking the user if it is okay to grant
     * a requested permission.
     *
     * @param   message         the message to show
     * @param   listener        the listener for when the user responds
     * @param   cancelListener  the listener for when the dialog is cancelled
     */
    private void showConfirmDialog(
            String message,
            final DialogInterface.OnClickListener listener,
            final DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves OK and Cancel, which it tells apart by BUTTON_POSITIVE and
        // BUTTON_NEGATIVE.
        final android.support.v7.app.AlertDialog dialog =
                new android.support.v7.app.AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(cancelListener)
                        .create();
        dialog.show();
    }

    /**
     * Pause shows only when the caller passes true and the service holds this playlist; otherwise
     * play shows, so with both buttons present exactly one is visible.
     */
    private void updatePlayPauseButtons(boolean inPlaylist) {
        boolean isCurrent = inPlaylist && isCurrentPlaylistActive();
        if (playButton == null) {
            playButton =
                    (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton =
                    (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows a toast message. The toast is reused.
     *
     * @param   text    the text to show
     */
    private void showToast(String text) {
        // Null or empty text shows nothing and does not create the toast.
        if (text != null && text.length() > 0) {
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
     * Tells whether the cached file of the URL exists.
     *
     * @param   url the URL of the item
     * @return  true if the cached file exists
     */
    private boolean cachedFileExists(String url) {
        // Needs the bound cache service to map the URL to its file path; without it, or with a
        // null or empty URL, the answer is false.
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getFilePath(url)).exists();
    }

    /** An asynchronous task for synchronizing the cache state. */
    final class CacheSyncTask extends AsyncTask {
        /** The activity. */
        Audio214632 activity;

        /**
         * Synchronizes the cache state with the playlist and the player off the UI thread.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // changed reports whether any cache record was rewritten, so onPostExecute redraws the
            // list only then; nothing happens without a playlist and a cache service.
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // The downloaded flag can only be confirmed when allowDownloading is true, and
                // queued items only start downloading when allowCaching is true.
                boolean keepFiles = CacheSettings.allowDownloading();
                boolean downloadQueuedFiles = CacheSettings.allowCaching();
                if (activity.audioService != null) {
                    // Correct the downloaded flags, start queued downloads and
                    // bring the playing state of each item in line with the player.
                    boolean isPlaylistCurrent =
                            activity.playlist.isSamePlaylist(
                                    activity.audioService.getPlaylist());
                    // When this playlist is not the service's, the comparison item is
                    // AudioItem.none().
                    AudioItem currentItem = isPlaylistCurrent
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.none();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        // Cancellation is checked before each item so onStop can end the loop
                        // early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean currentIsThis = item.isSame(currentItem);
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem =
                                        activity.cacheService.getItem(url);
                                boolean isCached = false;
                                // A record marked downloaded is reset when its file is gone, and
                                // whenever allowDownloading is false, because isCached then stays
                                // false.
                                if (cacheItem.downloaded) {
                                    // Check if the file exists.
                                    if (keepFiles) {
                                        isCached = activity.cachedFileExists(url);
                                    }
                                    if (!isCached) {
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheItemState status = cacheItem.state;
                                // Example: a QUEUED record of a cacheable, non-live item starts a
                                // download when caching is allowed; a PLAYING or STREAMING record
                                // of an item the service is not on is reset to STOPPED.
                                if (downloadQueuedFiles && status == CacheItem.CacheItemState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(
                                                item.url, false, false);
                                    }
                                } else if (status == CacheItem.CacheItemState.PLAYING ||
                                        status == CacheItem.CacheItemState.STREAMING)  {
                                    if (!isPlaylistCurrent || !currentIsThis)  {
                                        activity.cacheService.setStatus(
                                                url, CacheItem.CacheItemState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The item the service is on gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; in any other state its record is left as
                            // is.
                            if (isPlaylistCurrent && currentIsThis) {
                                if (activity.audioService.isPlaying())  {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(
                                                url, CacheItem.CacheItemState.STREAMING);
                                        changed = true;
                                    } else  {
                                        activity.cacheService.setStatus(
                                                url, CacheItem.CacheItemState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(
                                            url, CacheItem.CacheItemState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are checked, by the same rule as
                    // above.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.cacheService.contains(url)
                                    && activity.cacheService.getItem(url).downloaded
                                    && !(keepFiles && activity.cachedFileExists(url))) {
                                activity.cacheService.setDownloaded(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Refreshes the list if the cache state changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground; a cancelled task skips the redraw.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed.booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Plays the track that was clicked in the list.
     *
     * @param   selectedIndex   the index of the selected item.
     */
    @Override
    public void onItemClick(final int selectedIndex) {
        // Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (selectedIndex >= 0) {
            playTrackAt(selectedIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Called every time the context menu is about to be shown.
     *
     * @param menu the context menu that is being built
     *
     * @param selectedIndex the index of the selected context
     */
    @Override
    public void onCreateContextMenu(
            final ContextMenu menu, final int selectedIndex) {
        // The group id encodes the action and the item id the row index, which
        // onContextItemSelected reads back: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
        // info.
        if (playlist != null && playlist.isValidIndex(selectedIndex)) {
            final int trackInfoId = 6;
            AudioItem item = playlist.getItem(selectedIndex);
            // Track info is offered only for an existing item; without one the header falls back
            // to the generic context menu title.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(trackInfoId, selectedIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled) {
                // The ringtone entry also needs a phone radio, as setItemAsSound would refuse it
                // otherwise.
                if (hasTelephony()) {
                    menu.add(1, selectedIndex, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(2, selectedIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, selectedIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, selectedIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Called when an item in the context menu is selected.
     *
     * @param item the selected context menu item
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean handled;
        // The item id carries the row index; an id of -1 goes to the superclass.
        int selectedIndex = item.getItemId();
        if (selectedIndex != -1) {
            handled = true;
            switch (item.getGroupId()) {
                // Sound entries go through setSoundIfPermitted when the app may write settings,
                // otherwise through the write-settings request first.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundIfPermitted(1, selectedIndex);
                        } else {
                            requestWriteSettingsForSound(1, selectedIndex);
                        }
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundIfPermitted(2, selectedIndex);
                        } else {
                            requestWriteSettingsForSound(2, selectedIndex);
                        }
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundIfPermitted(3, selectedIndex);
                        } else {
                            requestWriteSettingsForSound(3, selectedIndex);
                        }
                    }
                    break;

                case 4:
                    if (shareMenuEnabled) {
                        // Share builds its text from the row's item, falling back to the default
                        // text; a missing playlist or item shows an error toast and starts
                        // nothing.
                        String message = "";

                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(selectedIndex);
                            if (audioItem != null) {
                                message = buildNowPlayingText(audioItem);

                                if (message.length() == 0) {
                                    message = getString(
                                            R.string.listening_to,
                                            ResourceUtils.getResourceText(
                                                    this, defaultTextResId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Track info stores the item and opens the progress dialog, whose onPrepareDialog
                // starts the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedIndex);
                        if (audioItem != null) {
                            boolean isShoutcast = audioItem.type.isLiveStream();
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Groups 11 and 12 download a cacheable, non-live item through the bound cache
                // service or by intent when unbound; the last argument and the AUTOPLAY extra are
                // true for 11 and false for 12.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedIndex);
                        if (audioItem != null) {
                            boolean canDonwload = audioItem.isCacheable() && !audioItem.type.isLiveStream();
                            if (canDonwload) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.url, false, true);
                                } else {
                                    Intent download = new Intent(
                                            "com.lanretec.doasholat.carasholat.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    download.putExtra("com.lanretec.doasholat.carasholat.extra.FROM_URI",
                                            audioItem.url);
                                    download.putExtra("com.lanretec.doasholat.carasholat.extra.AUTOPLAY", true);
                                    startService(download);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedIndex);
                        if (audioItem != null) {
                            boolean canDonwload = audioItem.isCacheable() && !audioItem.type.isLiveStream();
                            if (canDonwload) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.url, false, false);
                                } else {
                                    Intent download = new Intent(
                                            "com.lanretec.doasholat.carasholat.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    download.putExtra("com.lanretec.doasholat.carasholat.extra.FROM_URI",
                                            audioItem.url);
                                    download.putExtra("com.lanretec.doasholat.carasholat.extra.AUTOPLAY", false);
                                    startService(download);
                                }
                            }
                        }
                    }
                    break;

                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(selectedIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;

                // Groups 14 and 15 both play the selected row.
                case 14:
                    playTrackAt(selectedIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrackAt(selectedIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only on the row the service is on in this playlist;
                        // retries are reset and resume playback is turned off before the intent is
                        // sent.
                        boolean isPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(selectedIndex));
                        if (isPlaying) {
                            audioService.retryCount = 0;
                            audioService.setResumePlayback(false);
                            Intent pauseIntent =
                                    new Intent(
                                            audioService.actionPause(),
                                            null,
                                            this,
                                            audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case 17:
                    // Stop
                    if (audioService != null && playlist != null) {
                        boolean isPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(selectedIndex));
                        if (isPlaying) {
                            audioService.retryCount = 0;
                            audioService.setResumePlayback(false);
                            Intent stopIntent =
                                    new Intent(
                                            audioService.actionStop(),
                                            null,
                                            this,
                                            audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                // Restart seeks the current row to 0 and resets its cached progress; for any other
                // row only the cached progress is reset, which needs the cache service. The list
                // redraws when something changed.
                case 18:
                    // Restart
                    if (audioService != null && playlist != null) {
                        boolean updateView =
                                (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(selectedIndex));
                        if (updateView) {
                            audioService.retryCount = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                String url = playlist.keyAt(selectedIndex);
                                cacheService.setProgress(url, 0);
                            }
                        } else if (cacheService != null) {
                            String url = playlist.keyAt(selectedIndex);
                            cacheService.setProgress(url, 0);
                            updateView = true;
                        }
                        if (updateView) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // The cached file is deleted through the bound service, or by a DELETE intent when
                // unbound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.url);
                            } else {
                                Intent deleteIntent =
                                        new Intent(
                                                "com.lanretec.doasholat.carasholat.AudioCache.action.DELETE",
                                                null,
                                                getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra(
                                        "com.lanretec.doasholat.carasholat.extra.FROM_URI",
                                        audioItem.url);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Plays the audio at the specified index.
     *
     * @param   selectedIndex   the selected index
     */
    private void playTrackAt(int selectedIndex) {
        // The playlist's current index is set first, even when no item or service is found below.
        if (playlist != null) {
            playlist.setCurrentIndex(selectedIndex);
        }

        // The item is read from the adapter; without an item or a service nothing plays.
        AudioListAdapter adapter =
                (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ?
                adapter.getItem(selectedIndex) :
                null;
        if (item != null && audioService != null) {
            // The service gets this playlist, with retries reset and resume playback off, and the
            // index as the TRACK_INDEX extra.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setResumePlayback(false);
            Intent playIntent = new Intent(
                    audioService.actionPlay(), null,
                    this, audioService.getClass());
            playIntent.putExtra("com.lanretec.doasholat.carasholat.extra.TRACK_INDEX", selectedIndex);
            startService(playIntent);

            // Force the title to be refreshed.
            titleView = null;
            // Before the service has connected, it is bound with the play intent and
            // onServiceConnected updates the screen; once bound, the seek bar is updated now.
            if (!serviceBound) {
                // Start service and update screen.
                serviceStarting = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Update screen.
                updateSeekBar();
            }
        }
    }

    /**
     * Shows the current play time.
     *
     * @param   text    the text to show
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView =
                    (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /** Gets the name for the sound type. */
    private String getSoundTypeName(int type) {
        // Only RingtoneManager's ringtone, notification and alarm types have names; any other
        // value throws IllegalArgumentException.
        String name = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Sets the current status text.
     *
     * @param   statusText  the text to show
     */
    private void setStatusText(String statusText) {
        // statusText is stored even when the view is missing, so it is saved and restored through
        // the bundle.
        this.statusText = statusText;
        if (titleView == null) {
            titleView =
                    (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    /**
     * Starts the refresh button animation. If the menu has not been displayed yet,
     * saves that state for later.
     */
    private void startRefreshAnimation() {
        // The refresh item's action view becomes the progress layout; while the item does not
        // exist yet, refreshProgressPending makes onCreateOptionsMenu do it later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshProgressPending = false;
        } else {
            refreshProgressPending = true;
        }
    }

    /**
     * Stops the refresh button animation.
     */
    private void stopRefreshAnimation() {
        // A null action view brings back the plain refresh icon; the pending flag is cleared in
        // both cases.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshProgressPending = false;
    }

    /**
     * Updates the seek bar and time views from the audio service.
     */
    private void updateSeekBar() {
        // The seek bar is looked up each time because onStop clears the field.
        seekBar =
                (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The seek bar is enabled only while the service plays this screen's playlist;
            // otherwise it is disabled and left as is.
            if (audioService != null && isCurrentPlaylistActive())  {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    // The duration sets the maximum, so positions map straight onto progress; a
                    // position of -1 shows 0:00, as does a duration of -1 for the total.
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    if (titleView == null) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // While playing, progressUpdater is posted after 1000 ms and reposts itself,
                    // advancing the bar once a second.
                    if (audioService.isPlaying()) {
                        final int REFRESH_DELAY = 1000;
                        seekBar.postDelayed(progressUpdater, REFRESH_DELAY);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // User drags seek the service only while this playlist is active; the time label
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(
                                    final SeekBar seekBar,
                                    final int progress,
                                    final boolean fromUser) {
                                if (fromUser && audioService != null) {
                                    if (isCurrentPlaylistActive()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(
                                            TimeFormat.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar theSeekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar theSeekBar) {
                            }
                        });
                // The play/pause buttons follow whether the service is playing right now.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Shows the total play time.
     *
     * @param   text     the text to show
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView =
                    (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /** Updates the seek bar position while playing. */
    private Runnable progressUpdater = new Runnable() {
        /** Periodically updates the progress view. */
        @Override
        public void run() {
            // The loop stops once the service is gone, and reposts every 1000 ms only while
            // playing, so a pause or stop ends it.
            if (audioService == null) {
                return;
            }
            SeekBar visibleSeekBar = seekBar;
            if (visibleSeekBar != null) {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    visibleSeekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                } else {
                    visibleSeekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    final int REFRESH_DELAY = 1000;
                    visibleSeekBar.postDelayed(progressUpdater, REFRESH_DELAY);
                }
            }
        }
    };

    /**
     * Returns the "listening to" text for an item, with its album, artist,
     * year and, if shown, its URL.
     *
     * @param item an item to include metadata for
     *
     * @return  the "listening to" text
     */
    private String buildNowPlayingText(AudioItem item) {
        // Example: title "Song", album "A", artist "B" gives "Song (A, B)", plus a space and the
        // URL when shareable; without a title the URL alone, or an empty text, is used. The result
        // is wrapped in listening_to.
        String nowPlayingText = "";
        if (item != null) {
            nowPlayingText = item.title;
            if (nowPlayingText != null && nowPlayingText.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText += " (";
                    if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasArtist) {
                            nowPlayingText += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                if (item.isUrlShareable()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.url;
                }
            } else {
                if (item.url != null && item.url.length() > 0) {
                    nowPlayingText = item.url;
                } else {
                    nowPlayingText = "";
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Fills the track info fields from the item and its stream metadata.
     *
     * @param item      the item
     * @param metadata  the stream metadata, if any
     */
    private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        // The metadata is compared by reference with StreamMetadata.empty().
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            if (metadata.getStreamTitle().length() > 0) {
                // A non-empty stream title goes under the item title after a blank line.
                trackInfoTitle = item.title + separator + separator + metadata.getStreamTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // The statistics text holds online status (a status other than 0 counts as online),
            // current and unique listeners, peak, maximum and bitrate, one per line.
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.status != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners),
                            Integer.valueOf(metadata.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are emptied so tags from a previously shown track do not appear.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Replaces the progress dialog by the track info dialog.
     *
     * @param item      the item
     * @param metadata  the stream metadata, if any
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // The fields are cleared at once, but the dialog swap is posted to the UI thread queue, so
        // it runs after the current callback returns, including when called from onPrepareDialog.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Hands the playlist to the audio service, keeping the current track
     * if the service already plays the same tracks.
     *
     * @param newPlaylist   the playlist
     */
    private void setPlaylist(Playlist newPlaylist) {
        // Nothing changes without a service and a new playlist; a service with no playlist simply
        // takes the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.beginSync();
                // When the service already holds this playlist in the same order at the same track
                // its index is kept as is.
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        // A service busy with another playlist keeps it, and the new playlist is
                        // not handed over.
                        return;
                    }
                    // The service's index is kept while it still points at the service's current
                    // item; otherwise that item is searched in the new playlist by item, then by
                    // URL. Example: if item X sits at 5 in the new playlist, 5 becomes its current
                    // index.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(
                            currentPlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index of -1 from the searches leaves the new playlist's current index
                    // untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied into the playlist before the service
                // takes it over.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Asks the playlist manager to save the playlist.
     */
    private void savePlaylist() {
        // The playlist is handed to the manager before the save request is sent under the same
        // file name.
        Intent save = new Intent(
                "com.lanretec.doasholat.carasholat.Audio214632.PlaylistManager.action.SAVE", null,
                this, Audio214632_PlaylistManager.class);
        save.putExtra("com.lanretec.doasholat.carasholat.PlaylistManager.extra.FILENAME",
                "Audio214632" + "_playlist.json");
        Audio214632_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }

    /**
     * An onclick listener for the music player, shuffle indication, and repeat playback button.
     *
     * @param target target
     */
    @Override
    public void onClick(final View target) {
        if (target == null) {
            return;
        }

        switch (target.getId()) {
            case R.id.play:
                // Play hands this playlist to the service and starts at its current index, or at 0
                // without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent playIntent =
                            new Intent(
                                    audioService.actionPlay(),
                                    null,
                                    this,
                                    audioService.getClass());
                    int trackIndex =
                            playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.lanretec.doasholat.carasholat.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.lanretec.doasholat.carasholat.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent pauseIntent =
                            new Intent(
                                    audioService.actionPause(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent =
                            new Intent(
                                    audioService.actionStop(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // Prev and next go to the service when it plays this playlist; otherwise only the
            // local current index moves and the list redraws.
            case R.id.prev:
                if (isCurrentPlaylistActive()) {
                    Intent prevIntent =
                            new Intent(
                                    audioService.actionPrevious(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(prevIntent);
                } else  {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next:
                if (isCurrentPlaylistActive()) {
                    Intent nextIntent =
                            new Intent(
                                    audioService.actionNext(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(nextIntent);
                } else  {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step
                // with a toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(
                                        R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(
                                        R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(
                                        R.string.repeat_is_off));
                        break;

                    default:
                }
                break;

            default:
        }
    }

    /**
     * Colors the player controls. With -1 the colors come from the toolbar theme.
     *
     * @param color the color of the active controls, or -1
     */
    private void applyThemeColors(int color) {
        // Without a color, the active color is the contrast color of the toolbar theme; if the
        // theme attribute resolves to 0, the previous activeColor stays.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, toolbarTheme));
            }
        } else {
            activeColor = color;
        }
        // The inactive color blends the theme color with the active one; without a theme it equals
        // the active color.
        inactiveColor = activeColor;
        int themeResource = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResource != 0) {
            inactiveColor = ThemeUtils.blendColors(
                    ThemeUtils.getThemeColor(this, themeResource), activeColor);
        }
        // Play, pause, previous, next, title and both times use the active color; shuffle and
        // repeat start inactive until their icons are updated.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Updates the shuffle indicator.
     *
     * @param shuffleMode ShuffleMode value
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton iv =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            // SHUFFLE only tints with the active color and keeps the current drawable; every other
            // mode resets the drawable and tints it inactive.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    // Shuffle is off
                    iv.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    // Shuffle is on
                    iv.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets a new shuffle mode.
     *
     * @param mode ShuffleMode value
     * @param toastMsg toastMsg
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        // The mode goes to this playlist and to the service's; entering SHUFFLE reshuffles this
        // playlist, and the service's one is reshuffled only if its order differs from the newly
        // shuffled local one.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist currentPlaylist =
                audioService != null ? audioService.getPlaylist() : null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!currentPlaylist.isSameOrder(playlist)) {
                        currentPlaylist.shuffle();
                    }
                } else {
                    currentPlaylist.shuffle();
                }
            }
        }

        // The choice is stored under PLAYLIST_MODE, which getShuffleMode reads.
        updateShuffleIcon(mode);
        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PLAYLIST_MODE, mode.name());
                ed.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Updates the repeat indicator.
     *
     * @param repeatMode RepeatMode value
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView iv =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            // ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS and OFF share the plain
            // one and are told apart by active versus inactive tint.
            switch (repeatMode) {
                case OFF:
                    iv.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The second setColorFilter replaces the first, so the active color is what
                    // shows.
                    iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets a new repeat mode.
     *
     * @param mode RepeatMode value
     * @param toastMsg toastMsg
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        // Service, local playlist and preference are updated together so getRepeatMode and
        // playback agree.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);
        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(REPEAT_MODE, mode.name());
                ed.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Connection to the audio service.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(
                final ComponentName className,
                final IBinder service) {
            // The binder holds a reference to the service instance, which is used directly.
            audioService =
                    (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // With the service bound, the seek bar is filled in and blinking starts if this
            // playlist is paused.
            updateSeekBar();
            if (isCurrentPlaylistActive() && audioService.getState() ==
                    AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // An empty service takes this playlist; a service holding the same playlist gives
                // its object to the screen and adapter so both share one Playlist and index; a
                // service on another playlist is left alone.
                if (currentPlaylist == null ||
                        currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setResumePlayback(false);
                } else if (playlist.isSamePlaylist(currentPlaylist)) {
                    // Use the service's playlist.
                    playlist = currentPlaylist;
                    audioService.retryCount = 0;
                    audioService.setResumePlayback(false);
                    AudioListAdapter adapter =
                            (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }
                if (autoplayPending) {
                    playTrackAt(0);
                    autoplayPending = false;
                }
            }
            // The icons follow the stored modes now that the service is known.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /** Connection to the cache service. */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(
                final ComponentName className,
                final IBinder service) {
            // Opens the cache file "Audio214632_cache.dat" as soon as the cache service connects.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.openCacheFile(
                    "Audio214632" + "_cache.dat");
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            cacheBound = false;
            cacheRecord = null;
        }
    };

    /**
     * Blinks the current time view while playback is paused by switching it
     * between VISIBLE and INVISIBLE.
     */
    private Blinker blinker =
            new Blinker(new Runnable() {
                @Override
                public void run() {
                    // Each run applies the current blinkVisible value, then flips it, so
                    // successive runs alternate; starting from false, the first run hides the
                    // time.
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
}
