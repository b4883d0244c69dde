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

public class Audio214663 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Interval between seek bar refreshes in progressUpdater and updateSeekBar, and also the base
     * unit of ONE_DAY_MILLISECS.
     */
    private static final int ONE_SECOND_MILLISECS = 1000;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000, which still fits in an int; it is passed as the
     * MAX_AGE_MILLISECS extra to loadPlaylist from onCreate and onRestart.
     */
    private static final int ONE_DAY_MILLISECS = 24 * 60 * 60 * ONE_SECOND_MILLISECS;

    /**
     * Keys in getPreferences(MODE_PRIVATE) written by savePlaylistPosition; LIST_INDEX is read
     * back by refreshPlaylistView to restore the scroll position, while PLAYER_STATE and
     * CURRENT_TRACK are only written here.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";

    /**
     * Ids passed to showDialog and handled by onCreateDialog and onPrepareDialog; showing
     * TRACK_INFO_PROGRESS is what starts a metadata fetch, and the fetch result then shows
     * TRACK_INFO_DIALOG.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult; it stays
     * apart from the storage permission request codes 1, 2 and 3 used by requestStoragePermission.
     */
    private static final int ACTION_MANAGE_WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it about this
     * activity.
     */
    private static AndromoActivity.ParentReachabilityChecker appHelper = new AndromoActivity.ParentReachabilityChecker();

    /**
     * -1 means no resource chosen yet; onCreate replaces it with ResourceUtils.defaultResourceId,
     * and the share actions use it to look up the default text.
     */
    int defaultTextResId = -1;
    /**
     * Last text given to setTrackTitle, kept even when the title view is absent so it survives
     * through instance state and so the receiver can compare it with the no_track string.
     */
    private String statusText;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager linearLayoutManager;

    private static boolean firstRun = true;

    private int toolbarColor;

    /**
     * The list shown by the adapter; the service connection and syncPlaylistWithService may swap
     * in the service's equal instance, and the playlist-manager receiver replaces it with the
     * loaded one.
     */
    private Playlist playlist;

    /**
     * Inflated track-info layout, kept so onPrepareDialog can fill it and onSaveInstanceState can
     * read its scroll offset.
     */
    private View trackInfoView;
    /**
     * These track-info values are held in fields rather than in the dialog so they can be written
     * to instance state and reapplied by onPrepareDialog after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track-info dialog is up; both of its dismiss paths clear it, and onCreate
     * uses it to decide the playlist max age.
     */
    boolean showingTrackInfo;

    /**
     * Track whose info is being fetched; it is non-null while TRACK_INFO_PROGRESS is pending and
     * is saved as a parcelable so a recreated activity restarts the fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * Running fetch task, kept so the progress dialog's cancel handler and onDestroy can cancel
     * it.
     */
    TrackInfoTask metadataTask;
    /**
     * Saved and restored under the "LastBad7Html" key; isNewHtml treats a location equal to
     * this value as already seen and then skips the stream metadata fetch.
     */
    volatile String lastErrorHtml;

    /**
     * -1 means no request is pending; these hold a ringtone-type request and its track position
     * across the confirm dialogs, the settings screen and the permission callback.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    private Audio214663.SetRingtoneReceiver setRingtoneReceiver;
    private Audio214663.AudioServiceReceiver audioServiceReceiver;
    private Audio214663.PlaylistManagerReceiver playlistManagerReceiver;
    private Audio214663.CacheSyncTask cacheSyncTask;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused by showToast, so a new message replaces the one on screen rather than
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * These initial values stay in effect until applyThemeColors overwrites them in onCreate.
     */
    private int accentColor = -536870913;
    private int defaultIconColor = -536870913;

    /**
     * True when the playlist comes through the playlist manager; this gates the refresh menu
     * action, the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first service connection or refreshPlaylistView starts track 0 and then
     * clears the flag; onCreate resets it to false.
     */
    private boolean needsPlaylistReload;

    /**
     * These flags decide which entries onCreateContextMenu adds and which groups
     * onContextItemSelected acts on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;

    private AudioCacheStore cacheStore;

    /**
     * Set before bindService and cleared only in onStop, so onStart and playTrackAt do not bind a
     * second time while a connection is still pending.
     */
    private boolean serviceBindRequested = false;
    private boolean serviceBound = false;
    private AudioService audioService;
    /**
     * On connection, stores the service and either hands it our playlist when it has none, or
     * adopts the service's own instance when both describe the same list, so the activity and the
     * service then share one Playlist object.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder carries a reference to the service, and this cast assumes the binder is a
            // ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            // When playback of this playlist is paused, the blinker starts blinking the current time
            // text.
            if (isCurrentPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // When the service has no tracks yet, it receives ours at index 0 with
                // play-on-prepare off, so binding alone never starts audio.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setResumePlayback(false);
                }
                else if (playlist.isSamePlaylist(currentPlaylist)) {
                    playlist = currentPlaylist;
                    audioService.retryCount = 0;
                    audioService.setResumePlayback(false);

                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }

                // A pending reload starts the first track once a service exists to play it.
                if (needsPlaylistReload) {
                    playTrackAt(0);
                    needsPlaylistReload = false;
                }
            }

            // The indicators reflect the persisted modes, which may differ from what the service
            // reports.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * On connection, the cache service opens its per-activity cache file; on disconnection,
     * cacheStore is also dropped.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.openCacheFile("Audio214663_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            cacheStore = null;
        }
    };

    // UI elements
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private boolean blinkVisible = false;
    /**
     * Created on the main thread, so runnables posted from fetch callbacks run where the dialogs
     * and views may be touched.
     */
    private final Handler handler = new Handler();
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Toggles the current time text while playback is not running
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run()
        {
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Looks up the view lazily and caches it; onStop does not clear this cache, and when the
     * layout has no such view the call does nothing.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }


    /**
     * Marks the track as current, looks it up through the adapter rather than the playlist, hands
     * the playlist to the service and sends a play intent carrying TRACK_INDEX; nothing happens
     * when there is no adapter, no such item, or no service yet.
     */
    private void playTrackAt(int trackIndex)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // The lookup goes through the adapter, so before refreshPlaylistView has set one, the call
        // does nothing.
        AudioItem trackItem = (adapter != null ? adapter.getItem(trackIndex) : null);
        if (trackItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                audioService.setResumePlayback(false);

                Intent serviceIntent = new Intent(audioService.actionPlay(), null,
                        this, audioService.getClass());
                serviceIntent.putExtra("com.lanretec.doasholat.carasholat.extra.TRACK_INDEX", trackIndex);
                startService(serviceIntent);

                // Clearing the cached title view makes updateSeekBar fetch and show the new track
                // title from the service.
                trackTitleText = null;
                // When not yet bound, binding with the same play intent lets the connection
                // callback refresh the seek bar later; otherwise the refresh happens right away.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBar();
                }
            }
        }
    }


    /**
     * Saves the first fully visible row, or 0 when no row is fully visible (-1), plus the
     * playlist's state and current index; for example, with rows 4 to 9 fully visible it stores 4.
     * The write uses commit, which is synchronous, because this runs from onPause and before a
     * refresh.
     */
    private void savePlaylistPosition()
    {
        if (linearLayoutManager != null) {
            int listIndex = linearLayoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, listIndex);

                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }


    /**
     * Builds the share text for a track, for example a title "Song" with artist "A", no album and
     * year "2001" gives "Song (A, 2001)", and a stream track then also gets " " plus its location.
     * Without a title, the location alone is used, or an empty string; a null item also yields an
     * empty label, and the result is always passed through the listening_to format string.
     */
    private String buildTrackLabel(AudioItem trackItem)
    {
        String trackLabel = "";
        if (trackItem != null) {
            trackLabel = trackItem.title;

            if (trackLabel != null && trackLabel.length() > 0) {
                String artist = trackItem.artist;
                String album = trackItem.album;
                String year = trackItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Parentheses appear only when at least one of artist, album or year is non-empty,
                // and the first present field is written without a leading comma.
                if (hasArtist || hasAlbum || hasYear) {
                    trackLabel += " (";
                    if (hasArtist) {
                        trackLabel += artist;
                        if (hasAlbum) {
                            trackLabel += ", " + album;
                        }
                        if (hasYear) {
                            trackLabel += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        trackLabel += album;
                        if (hasYear) {
                            trackLabel += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        trackLabel += year;
                    }

                    trackLabel += ")";
                }

                // The title is non-empty on this path, so the space always separates it from the
                // stream location.
                if (trackItem.isUrlShareable()) {
                    if (trackLabel.length() > 0) {
                        trackLabel += " ";
                    }
                    trackLabel += trackItem.url;
                }
            }
            else {
                String url = trackItem.url;
                if (url != null && url.length() > 0) {
                    trackLabel = trackItem.url;
                }
                else {
                    trackLabel = "";
                }
            }
        }

        trackLabel = this.getString(R.string.listening_to, trackLabel);
        return trackLabel;
    }


    /**
     * Continues a ringtone, notification or alarm request (types 1, 2, 3) once settings may be
     * written. If the storage permission is missing, it either explains the need first or asks at
     * once, using the type as the request code so onRequestPermissionsResult can map the answer
     * back; if the permission is already granted, it saves immediately and clears the pending
     * request.
     */
    private void requestStoragePermission(int requestType, int trackIndex)
    {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        // This branch handles a write-storage permission that has not yet been granted.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from the field because this
                                        // listener runs later, after the user answers the
                                        // explanation.
                                        ActivityCompat.requestPermissions(
                                                Audio214663.this, new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Any other button, like cancelling, drops the pending
                                        // request so a stale track position is never used later.
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        }
        else {
            // Any other type value saves nothing and only clears the pending request.
            switch (requestType) {
                case 1:
                    saveItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    saveItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    saveItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }


    /**
     * Called from fetch callbacks that may run off the main thread, so all dialog and field work
     * is posted to the handler. For a stream with metadata, the title becomes the track title, two
     * line separators and the song title, and the stream text lists online state, current and
     * limit listeners, peak, maximum and bitrate, one per line.
     */
    private void showTrackInfo(final AudioItem trackItem, final StreamMetadata metadata)
    {
        // The task and pending item are cleared before posting, so a recreated activity does not
        // restart a fetch that has already finished.
        metadataTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public final void run()
                {
                    removeDialog(TRACK_INFO_PROGRESS);
                    // The reference comparison matches the StreamMetadata.empty() value passed
                    // when no fetch was made, and in that case the dialog shows only the track
                    // title.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        final String nl = System.getProperty("line.separator");

                        if (metadata.getStreamTitle().length() > 0) {
                            trackInfoTitle = (trackItem.title + nl + nl + metadata.getStreamTitle());
                        }
                        else {
                            trackInfoTitle = trackItem.title;
                        }

                        trackInfoShoutcast =
                                (metadata.status != 0 ?
                                        getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                + nl +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners)
                                + nl +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + nl +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + nl +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(trackItem.url);
                }
            });
        }
    }


    /**
     * Applies the mode to the local playlist and to the service's playlist, shuffling each when
     * switching to SHUFFLE, then updates the indicator and persists the mode name under
     * PLAYLIST_MODE. A null or empty toastMessage, as passed from the options menu, shows nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        Playlist servicePlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled only when there is no local list or when it does not
            // hold the same tracks as the one just shuffled above.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.isSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getSharedPreferences(
                "com.lanretec.doasholat.carasholat.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }


    /**
     * SEQUENTIAL restores the plain shuffle drawable and the default icon colour, while SHUFFLE
     * only recolours the current drawable with the accent colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton indicator_shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator_shuffle != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                default:
                    indicator_shuffle.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator_shuffle.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator_shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    /**
     * Pushes the mode to the service and the local playlist, updates the indicator and persists
     * the mode name under REPEAT_MODE, which getRepeatMode reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getSharedPreferences(
                "com.lanretec.doasholat.carasholat.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }


    /**
     * OFF and ALL_TRACKS share the plain repeat drawable and differ only in colour; ONE_TRACK
     * switches to the repeat-one drawable.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView indicator_repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator_repeat != null) {
            switch (repeatMode) {
                case OFF:
                default:
                    indicator_repeat.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator_repeat.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator_repeat.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator_repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator_repeat.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator_repeat.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator_repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    /**
     * Creates the shared toast lazily with empty text and then only changes its text, so rapid
     * calls update one toast.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }


    /**
     * Returns false for a null location and for the location recorded in lastErrorHtml, and true
     * otherwise; onPrepareDialog fetches stream metadata only when this is true.
     */
    private boolean isNewHtml(String location)
    {
        return location != null && !location.equals(lastErrorHtml);
    }


    /**
     * False without a cache service or with an empty location; otherwise it checks whether a file
     * exists at the path the cache service derives for that location.
     */
    private boolean isCachedFileOnDisk(String location)
    {
        return audioCacheService != null && location != null && location.length() > 0 &&
                new File(audioCacheService.getFilePath(location)).exists();
    }


    /**
     * Below API 23 (Marshmallow) no runtime grant exists, so this returns true; from 23 on, it
     * reports Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }


    /**
     * Stores the request, then asks for confirmation; the positive button opens the system
     * write-settings screen for this package with request code 50, and onActivityResult continues
     * to the storage step if access was granted.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex)
    {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        "android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.lanretec.doasholat.carasholat"));
                                startActivityForResult(intent, ACTION_MANAGE_WRITE_SETTINGS_REQUEST_CODE);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }


    /**
     * Stores the text first, so it is kept for instance state even when the title view cannot be
     * found.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(text);
        }
    }


    /**
     * Looks up the view lazily; the same cached view is toggled by the blinker.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }


    /**
     * Polls the service once a second while it reports playing, reposting itself on the seek bar;
     * once playback stops, the chain ends until updateSeekBar runs again. A position of -1 shows
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, ONE_SECOND_MILLISECS);
                    }
                }
            }
        }
    };


    /**
     * The pause button appears only when the service is playing and holds this screen's playlist;
     * in every other case the play button shows, so exactly one of the two is visible.
     */
    private void updatePlayButtons(boolean isPlaying)
    {
        // Update play button and pause button
        boolean showPause = (isPlaying && isCurrentPlaylistActive());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Looks up the seek bar again on every call, since onStop clears it. The bar is enabled only
     * while the service holds this playlist, and then its max becomes the track duration, its
     * progress and time texts are set, polling starts if playing, and user drags are forwarded as
     * seeks.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistActive()) {
                seekBar.setEnabled(true);

                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());

                    // A null title view means the title has not been shown since playTrackAt or
                    // onStop, and only then is it overwritten with the service's title.
                    if (trackTitleText == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    // The service reports -1 when it has no position, and this shows as progress 0
                    // and 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, ONE_SECOND_MILLISECS);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on every call; programmatic setProgress calls arrive with
                // fromUser false and are ignored.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onStopTrackingTouch(SeekBar seekBar)
                            {
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar seekBar)
                            {
                            }

                            @Override
                            public final void onProgressChanged(SeekBar seekBar, int progress,
                                                                boolean fromUser)
                            {
                                // A drag seeks only while the service plays this playlist, but the
                                // time text follows the thumb either way.
                                if (fromUser && audioService != null) {
                                    if (isCurrentPlaylistActive()) {
                                        audioService.seekTo(progress);
                                    }

                                    setCurrentTimeText(TimeFormat.format(progress));
                                }
                            }
                        }
                );

                updatePlayButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }


    /**
     * Counts the device as a phone unless the TelephonyManager reports PHONE_TYPE_NONE, and a null
     * manager also counts as a phone; the result decides whether ringtone actions are offered and
     * allowed.
     */
    private boolean hasTelephony()
    {
        boolean hasTelephony = true;
        TelephonyManager manager = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }
        return hasTelephony;
    }


    /**
     * True when the service's current playlist is the same playlist as ours, whatever the playback state; most
     * broadcast handling and the prev and next buttons depend on it.
     */
    private boolean isCurrentPlaylistActive()
    {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }


    /**
     * With a menu item present, it shows the spinner and the deferred flag is cleared; without one,
     * the flag is set so onCreateOptionsMenu repeats this once the refresh item exists.
     */
    private void showRefreshSpinner()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshSpinnerDeferred = false;
        }
        else {
            refreshSpinnerDeferred = true;
        }
    }


    /**
     * Clears the deferred flag in both cases, so a spinner requested before the menu existed does
     * not reappear later.
     */
    private void hideRefreshSpinner()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        refreshSpinnerDeferred = false;
    }


    /**
     * Null until onCreateOptionsMenu finds the refresh item, and reset to null when that item is
     * removed.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinnerDeferred;
    /**
     * Whether the options menu keeps the refresh item; it is set for expandable playlists and
     * saved in instance state.
     */
    private boolean refreshActionPending;


    /**
     * Negative positions are ignored; any other position goes to playTrackAt.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }


    /**
     * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id carries the track position, and onContextItemSelected decodes both. The info
     * entry needs a non-null item, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem trackItem = playlist.getItem(position);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }


    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio214663_activity_title);
    }


    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }


    /**
     * Parent screens are listed in a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return appHelper.isReachable(this, "material");
    }

    /**
     * With -1, the accent colour comes from the toolbar theme style when one is set; otherwise the
     * given colour is used. The default icon colour comes from the same style and falls back to
     * the accent; the transport buttons and time texts take the accent, while the shuffle and
     * repeat indicators take the default until their update methods recolour active modes.
     */
    private void applyThemeColors(int themeColor)
    {
        if (themeColor == -1) {
            int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                accentColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, toolbarThemeResId));
            }
        }
        else {
            accentColor = themeColor;
        }
        defaultIconColor = accentColor;
        int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            defaultIconColor = ThemeUtils.blendColors(
                    ThemeUtils.getThemeColor(this, toolbarThemeResId), accentColor);
        }

        ImageView mediaPlayButton = (ImageView) findViewById(R.id.play);
        if (mediaPlayButton != null) {
            mediaPlayButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView mediaPauseButton = (ImageView) findViewById(R.id.pause);
        if (mediaPauseButton != null) {
            mediaPauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }
        ImageView mediaPrevButton = (ImageView) findViewById(R.id.prev);
        if (mediaPrevButton != null) {
            mediaPrevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView mediaNextButton = (ImageView) findViewById(R.id.next);
        if (mediaNextButton != null) {
            mediaNextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView mediaShuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (mediaShuffleIndicator != null) {
            mediaShuffleIndicator.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView mediaRepeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (mediaRepeatIndicator != null) {
            mediaRepeatIndicator.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
    }


    /**
     * A background of -1 leaves the player background alone; the foreground is passed on, so -1
     * also makes applyThemeColors fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor)
    {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout playerLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (playerLayout != null) {
                playerLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(fgColor);
    }


    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }


    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }


    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }


    /**
     * Always returns "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }


    /**
     * Maps the three RingtoneManager types to labels for error toasts; any other value throws
     * IllegalArgumentException, and the callers here only pass those three constants.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        String typeName = null;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return typeName;
    }


    /**
     * Checks in order that external storage is mounted, a playlist exists, the position is valid,
     * the track is not a live stream and, for ringtones, that the device has telephony; each
     * failure shows a long toast. On success it hands the item, folder and type to
     * SetRingtoneService.
     */
    private void saveItemAsSound(int trackIndex, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem trackItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    trackItem = playlist.getItem(trackIndex);
                }

                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.lanretec.doasholat.carasholat.SetRingtoneService.AUDIO_ITEM", trackItem);
                        serviceIntent.putExtra("com.lanretec.doasholat.carasholat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.lanretec.doasholat.carasholat.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(serviceIntent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Asks the playlist manager to load the saved JSON playlist, passing the allowed age; the
     * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent serviceIntent = new Intent("com.lanretec.doasholat.carasholat.Audio214663.PlaylistManager.action.LOAD",
                null, this, Audio214663_PlaylistManager.class);
        serviceIntent.putExtra("com.lanretec.doasholat.carasholat.PlaylistManager.extra.FILENAME",
                "Audio214663_playlist.json");
        serviceIntent.putExtra(
                "com.lanretec.doasholat.carasholat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }


    /**
     * Publishes a playlist built without track resources but with the persisted modes as the
     * manager's current playlist, then asks the manager to expand the resource arrays into it and
     * save afterwards. The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void expandPlaylist()
    {
        Intent serviceIntent = new Intent("com.lanretec.doasholat.carasholat.Audio214663.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio214663_PlaylistManager.class);

        // Prepare playlist to expand into
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Audio214663/playlist_691655_613285_214663";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        // The playlist is set before the intent is sent, because the expand request names no
        // playlist of its own.
        Audio214663_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        serviceIntent.putExtra("com.lanretec.doasholat.carasholat.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio214663_track_files);
        serviceIntent.putExtra("com.lanretec.doasholat.carasholat.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio214663_track_titles);
        serviceIntent.putExtra("com.lanretec.doasholat.carasholat.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio214663_track_descriptions);
        serviceIntent.putExtra("com.lanretec.doasholat.carasholat.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio214663_track_types);
        serviceIntent.putExtra("com.lanretec.doasholat.carasholat.PlaylistManager.extra.FILENAME",
                "Audio214663_playlist.json");
        serviceIntent.putExtra("com.lanretec.doasholat.carasholat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        showRefreshSpinner();
    }


    /**
     * The stored name wins, defaulting to OFF when absent; the playlist, then the service and then
     * OFF are consulted only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences(
                "com.lanretec.doasholat.carasholat.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }


    /**
     * Same lookup order as getRepeatMode, with SEQUENTIAL as the stored and final default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences(
                "com.lanretec.doasholat.carasholat.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * The manager saves its current playlist, so ours is published there before the SAVE request
     * is started.
     */
    private void savePlaylist()
    {
        Intent serviceIntent = new Intent("com.lanretec.doasholat.carasholat.Audio214663.PlaylistManager.action.SAVE",
                null, this, Audio214663_PlaylistManager.class);
        serviceIntent.putExtra("com.lanretec.doasholat.carasholat.PlaylistManager.extra.FILENAME",
                "Audio214663_playlist.json");

        Audio214663_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }


    /**
     * The same click listener is passed twice, so its onClick tells the buttons apart by the which
     * argument.
     */
    private void showConfirmDialog(
            String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        (new android.support.v7.app.AlertDialog.Builder(this))
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
        .show();
    }


    /**
     * Creates the adapter once, with this activity as context and as both track listeners, and
     * afterwards only swaps its playlist. It then scrolls to the saved LIST_INDEX and, for a
     * pending reload, starts track 0 when the service is stopped or is paused on a different
     * playlist.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this,
                        this, this,
                        playlist, R.layout.audio_list_row_audio214663));
            }
            else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                int listIndex = pref.getInt(LIST_INDEX, 0);
                if (linearLayoutManager != null) {
                    linearLayoutManager.scrollToPosition(listIndex);
                }
            }

            if (needsPlaylistReload && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
                needsPlaylistReload = false;
            }
        }
    }


    // Carries the service's current track and state over into the given playlist
    // and hands that playlist to the service
    private void syncPlaylistWithService(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();

            if (currentPlaylist != null) {
                Playlist.beginSync();

                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int currentIndex = currentPlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it still points at the item the
                    // service is playing.
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOfItem(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Receives playlist-manager results: a loaded or expanded list replaces the local one, gets
     * the persisted modes, is synced into the service and shown; NOT_LOADED triggers an expansion;
     * and an ERROR with ERROR_EXPANDING status only hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.lanretec.doasholat.carasholat.Audio214663.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, because it compares the service's list
                // with the old local one; a service with no list also counts.
                boolean hadPlaylist =
                        (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio214663_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is written back through the manager after syncing.
                    savePlaylist();

                    // When the service held no list or the old one, it is pointed at the new
                    // instance explicitly.
                    if (hadPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateSeekBar();

                    // A service left paused on this playlist starts the blinker, so the time text
                    // blinks.
                    if (audioService != null && isCurrentPlaylistActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.lanretec.doasholat.carasholat.Audio214663.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.lanretec.doasholat.carasholat.Audio214663.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // An expanded list follows the same steps as a loaded one except savePlaylist,
                // because the expand request already asked for SAVE_AFTER_EXPANDING.
                boolean hadPlaylist =
                        (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio214663_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (hadPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshSpinner();
            }
            else if ("com.lanretec.doasholat.carasholat.Audio214663.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            }
            else if ("com.lanretec.doasholat.carasholat.Audio214663.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatus = intent.getStringExtra(
                        "com.lanretec.doasholat.carasholat.PlaylistManager.extra.STATUS");

                if (playlistStatus != null) {
                    // The status extra holds a PlaylistStatus name; only ERROR_EXPANDING has an
                    // effect, because it ends the spinner started by expandPlaylist.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Turns AudioService broadcasts into UI updates, but only while the service holds this
     * screen's playlist; otherwise every broadcast is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isCurrentPlaylistActive()) {
                if ("com.lanretec.doasholat.carasholat.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.lanretec.doasholat.carasholat.extra.STATE");
                    intent.getIntExtra("com.lanretec.doasholat.carasholat.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Stopped resets the bar and time to zero, shows the play button and
                        // clears the title unless it already shows the no_track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            updatePlayButtons(false);

                            if (blinker != null) {
                                if (currentTimeText != null) {
                                    blinker.stop();
                                    currentTimeText.setVisibility(View.VISIBLE);
                                }
                            }

                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        // Preparing shows the pause button and the service's title before audio
                        // starts, with the time at 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayButtons(true);

                            if (blinker != null) {
                                if (currentTimeText != null) {
                                    blinker.stop();
                                    currentTimeText.setVisibility(View.VISIBLE);
                                }
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        // Playing goes through updateSeekBar, which sets the max and duration and
                        // restarts once-a-second polling.
                        case Playing:
                            updateSeekBar();

                            updatePlayButtons(true);

                            if (blinker != null) {
                                if (currentTimeText != null) {
                                    blinker.stop();
                                    currentTimeText.setVisibility(View.VISIBLE);
                                }
                            }
                            break;

                        // Paused shows the play button and starts the blinker, so the time text
                        // blinks while playback waits.
                        case Paused:
                            updatePlayButtons(false);

                            if (blinker != null) {
                                blinker.start();
                            }
                            break;

                        default:
                            break;
                    }

                    // Every state change refreshes all rows so the list reflects the new playback
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.lanretec.doasholat.carasholat.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek position defaults to 0 when the extra is missing; this is ignored
                    // before updateSeekBar has found the bar.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.lanretec.doasholat.carasholat.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                }
                else if ("com.lanretec.doasholat.carasholat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text becomes no_track; a non-empty text while the service is
                    // stopped is blanked unless the title currently shows no_track.
                    String trackTitle = intent.getStringExtra("com.lanretec.doasholat.carasholat.extra.NOW_PLAYING_TEXT");
                    if (trackTitle == null || trackTitle.length() == 0) {
                        trackTitle = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    }

                    setTrackTitle(trackTitle);
                }
                else if ("com.lanretec.doasholat.carasholat.broadcast.TRACK_CHANGED".equals(action)) {
                    // Do nothing
                }
                else if ("com.lanretec.doasholat.carasholat.broadcast.ERROR".equals(action)) {
                    // Service errors replace the track title when a message is given.
                    String errorMessage = intent.getStringExtra("com.lanretec.doasholat.carasholat.extra.ERROR_MESSAGE");

                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.lanretec.doasholat.carasholat.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Do nothing
            }
            else if ("com.lanretec.doasholat.carasholat.SetRingtoneService.ERROR".equals(action)) {
                // Do nothing
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * The share item is forced onto the action bar with its icon, or removed. The refresh item is
     * kept only when refreshActionPending is set, and its reference is stored so a spinner
     * requested earlier can start now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshActionPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinnerDeferred) {
                showRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Share takes its text from the service's current track when it has one (title unless it is
     * no_track, plus the stream URL), otherwise from the playlist's current item, and finally from
     * the theme name. Shuffle items leave handled false, so the superclass also sees them; repeat
     * items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                String listeningTo = "";

                if (audioService != null && audioService.isTrackLoaded()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.isUrlShareable()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += trackItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = buildTrackLabel(playlist.getCurrentItem());
                }

                // For example, with no service track and no current index, the text becomes the
                // listening_to string filled with the theme name.
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, ResourceUtils.getResourceText(this, defaultTextResId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(sendIntent);

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.actionStop(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;

            // The scroll position is saved first, so refreshPlaylistView can restore it after the
            // expanded list arrives.
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // This entry always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        return (handled ? handled : super.onOptionsItemSelected(item));
    }

    /**
     * Checks the sub-menu entries that match the persisted shuffle and repeat modes each time the
     * menu opens, so they follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem;

        if ((menuItem = menu.findItem(R.id.shuffle_mode)) != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int menuItemId =
                        (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if ((menuItem = subMenu.findItem(menuItemId)) != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        if ((menuItem = menu.findItem(R.id.repeat_mode)) != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int menuItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }

                if ((menuItem = subMenu.findItem(menuItemId)) != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Inflates the music controls, wires the buttons and list, and restores the dialog and spinner
     * state. It then chooses a playlist path: with the manager idle, an expandable playlist is
     * loaded through the manager and any other is built directly from resource arrays; with the
     * manager busy, the result will arrive by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio214663_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // An inflated id of View.NO_ID keeps the id defined in the inflated layout.
            stub.setInflatedId(View.NO_ID);
            View inflatedStub = stub.inflate();

            if (inflatedStub == null) {
                stub.setVisibility(View.GONE);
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleModeButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleModeButton != null) {
            shuffleModeButton.setOnClickListener(this);
        }

        ImageButton repeatModeButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatModeButton != null) {
            repeatModeButton.setOnClickListener(this);
        }


        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);

        if (defaultTextResId == -1) {
            defaultTextResId = ResourceUtils.defaultResourceId(this);
        }

        boolean hasTrackInfo = false;
        // These keys must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            // A restored pending item means a fetch was under way; it counts as track info along
            // with an open dialog.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            hasTrackInfo = (pendingTrackItem != null || showingTrackInfo);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinnerDeferred = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        needsPlaylistReload = false;
        if (!Audio214663_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio214663_track_types, R.array.Audio214663_track_files);
            // With a track-info dialog pending, the max age is 0 instead of one day.
            if (playlistExpandable) {
                refreshActionPending = true;
                loadPlaylist(!showingTrackInfo && !hasTrackInfo ? ONE_DAY_MILLISECS : 0);
            }
            else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Audio214663/playlist_691655_613285_214663";
                playlistBuilder = playlistBuilder.fromResources(this, R.array.Audio214663_track_files,
                        R.array.Audio214663_track_titles, R.array.Audio214663_track_descriptions,
                        R.array.Audio214663_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.ownerClassName = getClass().getName();
                playlist = playlistBuilder.build();

                refreshPlaylistView();
            }
        }
        else {
            // On recreation these flags already came from instance state, so they are recomputed
            // only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio214663_track_types, R.array.Audio214663_track_files);
                refreshActionPending = playlistExpandable;
            }
            if (Audio214663_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Colours come from the theme until onToolbarSwatchReady supplies real ones.
        applyThemeColors(-1);
    }


    /**
     * The info dialog's view is kept in trackInfoView for onPrepareDialog, and both its button and
     * cancel clear showingTrackInfo so it is not shown again after recreation. The progress
     * dialog's cancel stops the running fetch, drops the pending item and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                dialog =
                    (new android.support.v7.app.AlertDialog.Builder(this))
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                .create();
                break;

            case TRACK_INFO_PROGRESS:
                ProgressDialog pdialog = new ProgressDialog(this);
                dialog = pdialog;
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(TRACK_INFO_PROGRESS);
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


    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Each optional section is shown, with its heading and divider, only when its text is
        // non-empty; a missing title falls back to the track_has_no_title string.
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after the new description is laid out,
                        // and restores the offset saved in instance state.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == TRACK_INFO_PROGRESS) {
            // Live streams with a new location fetch stream metadata, and those already seen show
            // at once with empty metadata; bundled assets read tags from an asset file descriptor,
            // and other tracks read them by location. This runs every time the progress dialog is
            // shown, including after recreation with a restored pending item.
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    if (isNewHtml(trackItem.url)) {
                        pendingTrackItem = trackItem;
                        StreamMetadataTask fetchTask = new StreamMetadataTask(new StreamMetadataTask.Listener() {
                            @Override
                            public void onMetadataLoaded(StreamMetadata metadata)
                            {
                                showTrackInfo(trackItem, metadata);
                            }

                            @Override
                            public void onMetadataError(String url, int errorCode)
                            {
                                // Only codes -3 and -1 store the location, so it is not fetched
                                // again; the track then shows with empty metadata.
                                switch (errorCode) {
                                    case StreamMetadataTask.ERROR_NOT_7_HTML:
                                    case StreamMetadataTask.ERROR_UNREACHABLE:
                                        lastErrorHtml = url;
                                        break;
                                }
                                showTrackInfo(trackItem, StreamMetadata.empty());
                            }
                        });
                        metadataTask = fetchTask;
                        fetchTask.execute(new String[]{trackItem.url});
                    }
                    else {
                        showTrackInfo(trackItem, StreamMetadata.empty());
                    }
                }
                else {
                    pendingTrackItem = trackItem;
                    // A non-empty tag title replaces the playlist title; null artist, album or
                    // year values are treated as empty by onPrepareDialog and their sections are
                    // hidden.
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoLoaded(String title, String artist, String album, String year)
                        {
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(TRACK_INFO_PROGRESS);

                            trackInfoTitle = trackItem.title;
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            {
                                if (title != null && title.length() > 0) {
                                    trackInfoTitle = title;
                                }
                                trackInfoArtist = artist;
                                trackInfoAlbum = album;
                                trackInfoYear = year;
                            }
                            trackInfoShoutcast = "";
                            trackInfoDescription = trackItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(TRACK_INFO_DIALOG);
                        }
                    };
                    if (trackItem.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        metadataTask = assetTask;
                        try {
                            String location = trackItem.url;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // For example, folder "audio" and location "a.mp3" give "audio/a.mp3",
                            // while a null or empty folder leaves the location as it is.
                            String assetPath = (folder != null && !"".equals(folder) ? folder + "/" + location : location);
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(TRACK_INFO_PROGRESS);
                                        trackInfoTitle = trackItem.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = trackItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        UrlTrackInfoTask infoTask = new UrlTrackInfoTask(callback);
                        metadataTask = infoTask;
                        infoTask.execute(new String[]{trackItem.url});
                    }
                }
            }
            else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        removeDialog(TRACK_INFO_PROGRESS);
                        Toast.makeText(Audio214663.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }


    /**
     * On return from the write-settings screen, a granted access continues a valid pending request
     * into the storage permission step; a denial drops the request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == ACTION_MANAGE_WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestType, pendingTrackIndex);
                }
            }
            else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }


    /**
     * Play hands the playlist to the service and starts the current index, or 0 without a
     * playlist. Prev and next drive the service while it plays this playlist, and otherwise only
     * move the local current index and redraw the rows. The repeat indicator cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent serviceIntent = new Intent(audioService.actionPlay(), null,
                            this, audioService.getClass());
                    serviceIntent.putExtra("com.lanretec.doasholat.carasholat.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.lanretec.doasholat.carasholat.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.actionPause(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.actionStop(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (isCurrentPlaylistActive()) {
                    startService(new Intent(audioService.actionPrevious(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isCurrentPlaylistActive()) {
                    startService(new Intent(audioService.actionNext(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
            }
        }
    }


    /**
     * The group id selects the action and the item id is the track position from
     * onCreateContextMenu; -1 and unknown groups go to the superclass. Known groups return
     * true even when a disabled flag or a missing playlist means nothing is done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    // With settings writable, the request goes straight to the storage permission;
                    // otherwise it waits for the settings screen and continues from
                    // onActivityResult.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(1, itemId);
                }
                break;

            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(2, itemId);
                }
                break;

            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(3, itemId);
                }
                break;

            // Sharing uses the same label as buildTrackLabel, falling back to the theme name when
            // that label is empty.
            case 4:
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null) {
                            String listeningTo = buildTrackLabel(trackItem);
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to,
                                        ResourceUtils.getResourceText(this, defaultTextResId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            case 6:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        trackItem.type.isLiveStream();
                        pendingTrackItem = trackItem;
                        showDialog(TRACK_INFO_PROGRESS);
                    }
                }
                break;

            // Groups 11 and 12 download a cacheable, non-live track, with and without autoplay,
            // through the bound cache service or, when unbound, through a DOWNLOAD intent.
            case 11:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(trackItem.url, false, true);
                        }
                        else {
                            Intent serviceIntent = new Intent("com.lanretec.doasholat.carasholat.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.lanretec.doasholat.carasholat.extra.FROM_URI", trackItem.url);
                            serviceIntent.putExtra("com.lanretec.doasholat.carasholat.extra.AUTOPLAY", true);
                            startService(serviceIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(trackItem.url, false, false);
                            break;
                        }
                        Intent serviceIntent = new Intent("com.lanretec.doasholat.carasholat.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.lanretec.doasholat.carasholat.extra.FROM_URI", trackItem.url);
                        serviceIntent.putExtra("com.lanretec.doasholat.carasholat.extra.AUTOPLAY", false);
                        startService(serviceIntent);
                    }
                }
                break;

            // Cancelling a download needs the bound cache service; without one, nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.url);
                    }
                }
                break;

            case 14:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 15:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop apply only when the position is the current track of the playlist the
            // service is playing.
            case 16:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setResumePlayback(false);
                    startService(new Intent(audioService.actionPause(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setResumePlayback(false);
                    startService(new Intent(audioService.actionStop(), null, this, audioService.getClass()));
                }
                break;

            // Resets a track to its start: the playing current track is sought to 0 and its cached
            // position cleared, and any other track only has its cached position cleared; the rows
            // are redrawn only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean updated;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.keyAt(itemId), 0);
                        }
                        updated = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.keyAt(itemId), 0);
                        updated = true;
                    }
                    else {
                        updated = false;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached copy, directly through the bound cache service or otherwise
            // through a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(trackItem.url);
                            break;
                        }
                        Intent serviceIntent = new Intent("com.lanretec.doasholat.carasholat.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.lanretec.doasholat.carasholat.extra.FROM_URI", trackItem.url);
                        startService(serviceIntent);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }


    /**
     * Cancels any metadata fetch and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }


    /**
     * The scroll position is saved on every pause, so returning to the screen restores it.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaylistPosition();
        retainingInstance = false;
    }


    /**
     * Request codes 1 to 3 are the request types used by requestStoragePermission, and a grant
     * saves the pending track as that sound type. The pending request is always cleared
     * afterwards, including for other codes and denials.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }


    /**
     * For expandable playlists, an EXPANDED status expands again and a SAVED status reloads when
     * the saved copy is older than one day.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio214663_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY_MILLISECS);
            }
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    protected void onResume()
    {
        super.onResume();
    }


    /**
     * Marks a configuration change so retainingInstance is true until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * The scroll offset is read from the live dialog only while it is showing; otherwise the last
     * stored value is written with the other fields.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerDeferred);
        outState.putBoolean("NeedRefreshAction", refreshActionPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }


    /**
     * Binds AudioService with a START intent unless a bind is already done or pending, and
     * registers each receiver once, since onStop nulls them. The seek bar is then refreshed, and
     * it stays disabled until the service is connected.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent serviceIntent = new Intent("com.lanretec.doasholat.carasholat.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.lanretec.doasholat.carasholat.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanretec.doasholat.carasholat.broadcast.STATE_CHANGED");
            filter.addAction("com.lanretec.doasholat.carasholat.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lanretec.doasholat.carasholat.broadcast.POSITION_CHANGED");
            filter.addAction("com.lanretec.doasholat.carasholat.broadcast.TRACK_CHANGED");
            filter.addAction("com.lanretec.doasholat.carasholat.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanretec.doasholat.carasholat.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lanretec.doasholat.carasholat.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanretec.doasholat.carasholat.Audio214663.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lanretec.doasholat.carasholat.Audio214663.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lanretec.doasholat.carasholat.Audio214663.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lanretec.doasholat.carasholat.Audio214663.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lanretec.doasholat.carasholat.Audio214663.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }


    /**
     * Saves an expandable playlist unless the manager is already saving, cancels cache syncing,
     * unbinds the service and unregisters all three receivers so no broadcast touches the views
     * while stopped.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio214663_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing the cached views makes updateSeekBar look them up again and re-show the title
        // after the next onStart.
        trackTitleText = null;
        seekBar = null;
        hideRefreshSpinner();
    }


    @Override
    protected void onUserLeaveHint()
    {
    }


    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }


    /**
     * Walks the playlist in the background and reconciles each cache entry with the files on disk
     * and the service's playback state, checking for cancellation on every track; onPostExecute
     * redraws the list on the main thread when anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
        Audio214663 activity;

        @Override
        protected final Boolean doInBackground(Void... nothing)
        {
            boolean updated;

            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                updated = false;
            }
            else {
                boolean allowDownloading = CacheSettings.allowDownloading();
                boolean autoDownload = CacheSettings.allowCaching();

                updated = false;

                if (activity.audioService != null) {
                    // Here, playing means the service holds this playlist; otherwise an empty item
                    // stands in for the current track, so no track counts as current.
                    boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    AudioItem currentItem =
                            (isPlaying ? activity.audioService.getCurrentItem() : AudioItem.none());
                    String trackLocation;

                    CacheItem oldCacheItem;
                    boolean downloadFailed;
                    CacheItem.CacheItemState oldState;

                    AudioItem trackItem;
                    boolean isCurrentItem;

                    int size = activity.playlist.size();

                    for (int index = 0; index < size && !isCancelled(); index++) {
                        trackItem = activity.playlist.getItem(index);
                        if (trackItem == null) {
                            continue;
                        }

                        trackLocation = trackItem.url;
                        isCurrentItem = trackItem.isSame(currentItem);

                        if (activity.audioCacheService.contains(trackLocation)) {
                            oldCacheItem = activity.audioCacheService.getItem(trackLocation);

                            if (oldCacheItem.downloaded) {
                                // A downloaded entry loses its downloaded flag unless auto-delete
                                // is enabled and its file exists on disk.
                                downloadFailed = !((allowDownloading && activity.isCachedFileOnDisk(trackLocation)));
                                if (downloadFailed) {
                                    activity.audioCacheService.setDownloaded(trackLocation, false);
                                    updated = true;
                                }
                            }

                            oldState = oldCacheItem.state;
                            // Queued entries start downloading only with auto-download enabled and
                            // only for cacheable, non-live tracks.
                            if (autoDownload && (oldState == CacheItem.CacheItemState.QUEUED)) {
                                if (trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                                    activity.audioCacheService.download(trackItem.url, false, false);
                                }
                            }
                            else if (oldState == CacheItem.CacheItemState.PLAYING ||
                                        oldState == CacheItem.CacheItemState.STREAMING) {
                                // An entry left in PLAYING or STREAMING state is set to STOPPED
                                // unless it is the current track of the playlist the service
                                // holds.
                                if (!isPlaying || !isCurrentItem) {
                                    activity.audioCacheService.setStatus(trackLocation, CacheItem.CacheItemState.STOPPED);
                                    updated = true;
                                }
                            }
                        }

                        // The current track's entry is then set to STREAMING, PLAYING or PAUSED
                        // from the service's state; when none of these applies it is left
                        // unchanged.
                        if (isPlaying && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(trackLocation, CacheItem.CacheItemState.STREAMING);
                                    updated = true;
                                }
                                else {
                                    activity.audioCacheService.setStatus(trackLocation, CacheItem.CacheItemState.PLAYING);
                                    updated = true;
                                }
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(trackLocation, CacheItem.CacheItemState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the downloaded flags are checked, with the same
                    // on-disk rule.
                    String trackLocation;

                    AudioItem trackItem;

                    int size = activity.playlist.size();

                    for (int index = 0; index < size && !isCancelled(); index++) {
                        trackItem = activity.playlist.getItem(index);
                        if (trackItem == null) {
                            continue;
                        }

                        trackLocation = trackItem.url;

                        if (activity.audioCacheService.contains(trackLocation) &&
                                activity.audioCacheService.getItem(trackLocation).downloaded &&
                                !(allowDownloading && activity.isCachedFileOnDisk(trackLocation))) {
                            activity.audioCacheService.setDownloaded(trackLocation, false);
                            updated = true;
                        }
                    }
                }
            }

            return updated;
        }

        @Override
        protected final void onPostExecute(Boolean updated)
        {
            // A cancelled task or an unchanged cache leaves the list alone.
            if (!isCancelled() && updated) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

}
