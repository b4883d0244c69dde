/*
 * Shows one fixed audio playlist in a RecyclerView under a play/pause/seek bar, and drives
 * playback through an AudioService that is bound in onStart and unbound in onStop. The playlist is
 * built from the Audio214633 resource arrays, or, when it is expandable, loaded or expanded by
 * Audio214633_PlaylistManager, which returns it through a static slot and announces it to
 * PlaylistManagerReceiver. AudioServiceReceiver copies playback broadcasts into the controls, but
 * only while isPlaylistActive holds. Context-menu actions set a sound after a write-settings and
 * storage-permission sequence, share text, or fetch track details behind dialog 3. Shuffle and
 * repeat choices are stored in shared preferences, and resolveShuffleMode and resolveRepeatMode
 * read them back.
 */
package com.lanretec.doasholat.carasholat;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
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

public class Audio214633 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * One checker is shared by every instance of the activity; isParentReachable passes it this
     * activity and the key "material" and returns its answer unchanged.
     */
    private static ParentReachabilityChecker parentReachabilityChecker = new ParentReachabilityChecker();
    private static boolean initialized = true;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachabilityChecker.isReachable(this, "material");
    }

    /**
     * @return an array of parent classnames
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    /*
     *  Variables
     */

    private boolean retainingInstance;

    /**
     * Replaced in onStart with the value from PodcastPreferences.getPlayerType, so the STREAM
     * default holds only until the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can still
     * hold the last service after onStop has unbound; every use checks it for null first.
     */
    private AudioService audioService;
    /**
     * True from the moment bindService is called until onStop. Together with serviceBound it keeps
     * onStart from issuing a second bind while one is already pending or connected.
     */
    private boolean serviceBinding = false;
    /**
     * Set in onServiceConnected and cleared by onServiceDisconnected and by onStop; playTrack uses
     * it to choose between binding and just refreshing the controls.
     */
    private boolean serviceBound = false;
    /**
     * When true, the next refreshList or onServiceConnected call that finds both a playlist and a
     * service starts track 0 and then clears the flag; onCreate resets it to false on every
     * creation.
     */
    private boolean refreshPending;
    /**
     * The activity's own playlist. It is replaced whole when the playlist manager reports LOADED
     * or EXPANDED. onServiceConnected swaps in the service's instance when both describe the same
     * list, so from then on index and state changes are seen by both.
     */
    private Playlist playlist;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Result of Playlist.isExpandable over the track types and files arrays. In onCreate it
     * decides whether the list is loaded through the playlist manager or built in place, and it
     * gates the reload in onRestart and the save in onStop; it survives rotation through the saved
     * state.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set together with
     * playlistExpandable and restored from the saved state.
     */
    private boolean needRefreshAction;

    /**
     * These three flags decide which set-sound entries onCreateContextMenu adds and which ones
     * onContextItemSelected acts on; ringtones also need hasPhoneService.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    /**
     * shareEnabled governs the share entry in the context menu; shareMenuEnabled governs the share
     * action in the options menu.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * The sound choice kept while the user passes through the write-settings screen or the
     * permission prompt: type is 1 for ringtone, 2 for notification, 3 for alarm, and index is the
     * playlist position. Both are -1 when nothing is pending, and they are reset after every
     * outcome, granted or not.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * Resolved once in onCreate from ResourceUtils.defaultResourceId. Its text becomes the subject
     * of the "listening to" share message when no track text is available.
     */
    int defaultTextResId = -1;
    /**
     * Last text given to setTrackTitle, kept even when the title view cannot be found. It is saved
     * and restored across recreation, and the stop handling compares it with R.string.no_track to
     * decide whether to blank the title.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * Both colours start as translucent white and are replaced by applyThemeColors. activeColor
     * tints play, pause, prev, next and the time texts; inactiveColor tints shuffle and repeat
     * while those modes are off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Inflated whenever dialog 2 is created. onPrepareDialog fills it, and onSaveInstanceState
     * reads its scroll position while the dialog is up.
     */
    private View trackInfoView;
    /**
     * True while the track-info dialog is showing; its OK button and its cancel listener clear it.
     * The trackInfo fields below hold what that dialog shows, so they can be saved and shown again
     * after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched while progress dialog 3 is up. It is set before
     * showDialog(3), used by onPrepareDialog, cleared when a result arrives or the fetch is
     * cancelled, and saved as a Parcelable so a recreated activity knows a fetch was under way.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Records that the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu starts the spinner when it sees this flag.
     */
    private boolean startProgressWhenReady;
    /**
     * The running fetch task. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask trackInfoLoader;

    /**
     * Created once by showToast and reused, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Filled by cacheServiceConnection; cacheBound and cacheStore are cleared when that service
     * disconnects. Several context-menu actions start AudioCacheService with an intent instead
     * when this is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioCacheStore cacheStore;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheRefreshTask cacheRefreshTask;

    private AudioServiceReceiver audioServiceReceiver;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The last stream URL whose metadata fetch failed with one of the codes that onMetadataError
     * keeps. isNewHtml then refuses this URL, so it is not fetched again. It is written in the
     * task error callback and read by isNewHtml, and it is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Null until the options menu is created, and null when the refresh item was removed;
     * startRefreshProgress and stopRefreshProgress only touch the action view when it is set.
     */
    private MenuItem refreshMenuItem;

    /**
     * These views are looked up lazily and cached; onStop and playTrack drop some of them so they
     * are found again in the current layout.
     */
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;

    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed, so it posts to the main thread. showTrackInfo and
     * the track-info error paths use it to touch dialogs and views from task callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;


    /*
     *  Blinks the current time view.
     */

    private Blinker blinker = new Blinker(new Runnable() {
        // Each run flips the current-time view between visible and invisible and toggles blinkOn
        // after applying it, so the first run shows the view. The Paused state starts the blinker;
        // the other states stop it and force the view visible, so it never stays hidden.
        public final void run() {
            if (Audio214633.this.currentTimeView != null) {
                if (Audio214633.this.blinkOn) {
                    Audio214633.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio214633.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio214633.this.blinkOn = !Audio214633.this.blinkOn;
            }
        }
    });


    /**
     * Reads the service position once a second. A position of -1 sets the bar to -1 and the label
     * to 0:00; any other value is shown formatted. It reposts itself on the seek bar only while
     * the service reports playing, so the chain ends on pause or stop, and updatePlaybackControls
     * starts it again.
     */
    private Runnable seekBarUpdater = new Runnable() {
        public final void run() {
            if (Audio214633.this.audioService != null) {
                if (Audio214633.this.seekBar != null) {
                    int position = Audio214633.this.audioService.getPosition();
                    if (position != -1) {
                        Audio214633.this.seekBar.setProgress(position);
                        Audio214633.this.setCurrentTime(TimeFormat.format(position));
                    } else {
                        Audio214633.this.seekBar.setProgress(position);
                        Audio214633.this.setCurrentTime("0:00");
                    }
                    if (Audio214633.this.audioService.isPlaying()) {
                        Audio214633.this.seekBar.postDelayed(Audio214633.this.seekBarUpdater, 1000);
                    }
                }
            }
        }
    };


    /**
     * Builds the share text for an item. With a title, whichever of artist, album and year are
     * present go in parentheses in that order, comma separated: title "A", no artist, album "B"
     * and year "2015" give "A (B, 2015)". A shareable URL is appended after a space. Without a
     * title the URL alone is used. The result is always wrapped in R.string.listening_to, even
     * when the text is empty.
     */
    private String getListeningToText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = title;
                }
                if (item.isUrlShareable()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.url;
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }
        String sharedText = getString(R.string.listening_to, text);
        return sharedText;
    }


    /**
     * Before Android M there is no runtime check and writing is taken as allowed; from M on,
     * Settings.System.canWrite decides. Callers go to requestWriteSettings when this returns
     * false.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = android.provider.Settings.System.canWrite(this);
        }
        return canWrite;
    }


    /**
     * Stores the choice in pendingType and pendingIndex, then asks for confirmation. OK opens the
     * system write-settings screen for this package with request code 50, and onActivityResult
     * handles that code by checking canWriteSettings again. Cancel, any other button, or backing
     * out of the dialog drops the pending choice.
     */
    private void requestWriteSettings(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio214633.this.pendingType = -1;
                        Audio214633.this.pendingIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.lanretec.doasholat.carasholat"));
                        Audio214633.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Audio214633.this.pendingType = -1;
                        Audio214633.this.pendingIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                Audio214633.this.pendingType = -1;
                Audio214633.this.pendingIndex = -1;
            }
        });
    }


    /**
     * True when there is no TelephonyManager at all, or when its phone type is anything but
     * PHONE_TYPE_NONE. A device that reports no phone radio therefore gets false, which hides the
     * ringtone menu entry and makes setSound refuse TYPE_RINGTONE.
     */
    private boolean hasPhoneService() {
        boolean hasService = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        hasService = (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasService;
    }


    /**
     * Updates statusText even when the view is absent. The view is looked up only while the cached
     * reference is null, and that is how playTrack and onStop force a fresh lookup.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }


    /**
     * Looks the label up only when it is not cached; if the view does not exist, the call has no
     * effect.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }


    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }


    /**
     * Accepts only the three RingtoneManager types that setSound receives and throws
     * IllegalArgumentException for anything else. The menu types 1 to 3 are not these constants
     * (menu type 3 maps to TYPE_ALARM), so callers must convert them first.
     */
    private String getTypeLabel(int type) {
        String text;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                text = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                text = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                text = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return text;
    }


    /**
     * The checks run in order, and the first one that fails shows a long toast: external storage
     * is mounted, a playlist exists, the index is valid and yields an item, the item is not a live
     * stream, and for TYPE_RINGTONE the device has phone service. Only when all pass is
     * SetRingtoneService started with the item, the playlist folder and the type; its outcome
     * comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setSound(int index, int type) {
        String sdCard = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(sdCard)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.lanretec.doasholat.carasholat.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.lanretec.doasholat.carasholat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.lanretec.doasholat.carasholat.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * False for a null URL and for the URL stored in lastBadHtml; any other URL counts as new and
     * may be fetched.
     */
    private boolean isNewHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }


    /**
     * Null or empty text is ignored.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }


    /**
     * Asks the playlist manager to rebuild the list from the resource arrays. An empty playlist
     * with the same name, shuffle and repeat modes and owner goes into the manager's static slot.
     * The intent carries the array ids and the JSON file name, and SAVE_AFTER_EXPANDING asks for
     * the result to be written. The answer arrives as PLAYLIST_EXPANDED or ERROR in
     * PlaylistManagerReceiver, which stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lanretec.doasholat.carasholat.Audio214633.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio214633_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same id and name pattern as the list built in onCreate, so both paths name the playlist
        // "Audio214633/playlist_" followed by this id.
        String playlistId = "691655_613285_214633";
        builder.name = "Audio214633/playlist_" + playlistId;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = resolveShuffleMode();
        builder.repeatMode = resolveRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Playlist tempPlaylist = builder.build();

        // Handed over through a static slot rather than the intent; the receiver takes it back
        // with getCurrentPlaylist.
        Audio214633_PlaylistManager.setCurrentPlaylist(tempPlaylist);

        intent.putExtra("com.lanretec.doasholat.carasholat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio214633_track_files);
        intent.putExtra("com.lanretec.doasholat.carasholat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio214633_track_titles);
        intent.putExtra("com.lanretec.doasholat.carasholat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio214633_track_descriptions);
        intent.putExtra("com.lanretec.doasholat.carasholat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio214633_track_types);
        intent.putExtra("com.lanretec.doasholat.carasholat.PlaylistManager.extra.FILENAME", "Audio214633_playlist.json");
        intent.putExtra("com.lanretec.doasholat.carasholat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshProgress();
    }


    /**
     * Asks the manager to read the saved JSON playlist, passing maxAge in milliseconds. The
     * manager answers PLAYLIST_LOADED, which installs the list, or PLAYLIST_NOT_LOADED, which
     * makes the receiver call expandPlaylist instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.lanretec.doasholat.carasholat.Audio214633.PlaylistManager.action.LOAD", null, this, Audio214633_PlaylistManager.class);
        intent.putExtra("com.lanretec.doasholat.carasholat.PlaylistManager.extra.FILENAME", "Audio214633_playlist.json");
        intent.putExtra("com.lanretec.doasholat.carasholat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }


    /**
     * Moves the playlist's current index first, then looks the item up through the adapter;
     * without an item or a bound service nothing is sent. Before the play intent with TRACK_INDEX
     * is started, the service gets this playlist, a zero retry count and resume turned off, so it
     * plays from this list and not from whatever it held.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setResumePlayback(false);
                Intent intent = new Intent(audioService.actionPlay(), null, this, audioService.getClass());
                intent.putExtra("com.lanretec.doasholat.carasholat.extra.TRACK_INDEX", index);
                startService(intent);

                // Dropping the cached title view makes the next updatePlaybackControls find it
                // again and pull the now-playing text from the service.
                trackTitleView = null;

                // When no connection exists yet, the same play intent is used for binding;
                // onServiceConnected then refreshes the controls.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Service.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackControls();
                }
            }
        }
    }


    /**
     * Stores the first fully visible row under "listIndex" in the activity's private preferences,
     * where refreshList reads it back; the value is 0 when no row is fully visible, for example
     * while the list is empty. When a playlist exists, its player state name and current index are
     * stored too. commit writes synchronously before returning.
     */
    private void savePosition() {
        int position;
        if (layoutManager != null) {
            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }


    /**
     * A colour of -1 means the active colour is derived as the contrast colour of the toolbar
     * theme; any other value is used as given. The inactive colour is the toolbar theme colour
     * blended with the active one, or equals the active colour when the theme attribute is absent.
     * onCreate calls this with -1, and onToolbarSwatchReady calls it again with the title colour.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeAttrResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeAttrResId != 0) {
                activeColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, themeAttrResId));
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int themeAttrResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeAttrResId != 0) {
            inactiveColor = ThemeUtils.blendColors(ThemeUtils.getThemeColor(this, themeAttrResId), activeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }


    /**
     * If the refresh item does not exist yet, only startProgressWhenReady is set, and
     * onCreateOptionsMenu starts the spinner later; otherwise the spinner layout replaces the
     * item's action view.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }


    /**
     * Also clears the pending request, so a spinner requested earlier is not started the next time
     * the menu is built.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }


    /**
     * One click listener serves both buttons and must tell them apart by its which argument;
     * backing out of the dialog goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        dialogBuilder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }


    /**
     * The pause button shows only when the service is playing and the list it plays is this
     * activity's. In every other case the play button shows, so while another list plays in the
     * service this screen offers play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean ourSelection = playing && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (ourSelection) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (ourSelection) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    /**
     * SHUFFLE only switches the tint to the active colour and keeps the current drawable;
     * SEQUENTIAL and any other value restore the shuffle drawable with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }


    /**
     * ONE_TRACK swaps in the repeat-one drawable; OFF and any other value restore the plain
     * drawable with the inactive tint. For ALL_TRACKS the later setColorFilter call replaces the
     * primary-colour filter, so the icon ends up in the active colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int primaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatButton.setColorFilter(primaryColor);
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }


    /**
     * True only when a service is bound, this activity has a playlist, and isSamePlaylist says the
     * service holds the same list. Most UI updates that come from the service are gated on this
     * check.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }


    /**
     * The stored PLAYLIST_MODE wins, with SEQUENTIAL as the default when nothing was stored; a
     * stored name that is not a ShuffleMode makes valueOf throw IllegalArgumentException. The
     * playlist, service and SEQUENTIAL fallbacks are reached only when the preferences object is
     * null.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.lanretec.doasholat.carasholat.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            String modeString = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }


    /**
     * Works like resolveShuffleMode, for REPEAT_MODE with OFF as the default; the fallback chain
     * applies only when the preferences object is null.
     */
    private Playlist.RepeatMode resolveRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.lanretec.doasholat.carasholat.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            String modeString = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }


    private ServiceConnection serviceConnection = new ServiceConnection() {
        // The order matters: the service reference and the bound flag are set first, so
        // updatePlaybackControls and isPlaylistActive see the service. Then the playlists are
        // reconciled. A service with no list or an empty one receives this activity's list. A
        // service that already holds the same list keeps its instance, and the activity and
        // adapter adopt it, so both share one current index. A pending refresh then starts track
        // 0, and the indicators are redrawn from the preferences.
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio214633.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Audio214633.this.serviceBound = true;

            Audio214633.this.updatePlaybackControls();
            if (isPlaylistActive() && Audio214633.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Audio214633.this.blinker != null) {
                    Audio214633.this.blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setResumePlayback(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setResumePlayback(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            updateShuffleIndicator(resolveShuffleMode());
            updateRepeatIndicator(resolveRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps the last reference until onDestroy.
        public final void onServiceDisconnected(ComponentName className) {
            Audio214633.this.serviceBound = false;
        }
    };


    /**
     * Opens the cache file named for this activity as soon as the cache service connects.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio214633.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Audio214633.this.cacheBound = true;
            Audio214633.this.cacheService.openCacheFile("Audio214633_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheStore = null;
        }
    };


    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }


    /**
     * Background pass that brings the cache records of the playlist items in line with the files
     * on disk and with current playback. The activity field must be set before execute, because
     * doInBackground dereferences it at once. The result is a Boolean that is true when any record
     * changed, and that makes onPostExecute refresh the list.
     */
    final class CacheRefreshTask extends AsyncTask {

        // Activity whose playlist cache states are refreshed
        Audio214633 activity;

        @Override
        protected final void onCancelled() {
        }

        // Updates the cache item states in the background; the result tells whether anything changed.
        @Override
        protected final Object doInBackground(Object[] params) {
            // There are two loops. With a bound audio service, the pass also corrects PLAYING,
            // STREAMING and PAUSED states; without one, it only checks downloaded files again.
            // Each loop stops early once the task is cancelled.
            boolean result = false;
            // Make sure we have a file service and playlist
            if (activity.playlist != null && activity.cacheService != null) {
                // See if cache settings allow refreshing file references, or downloading files
                boolean doRefresh = CacheSettings.allowDownloading();
                boolean doDownload = CacheSettings.allowCaching();
                if (activity.audioService != null) {
                    // See if this list is the one currently being played
                    boolean isOurPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Get the current item OR an empty item so we handle item paused state properly
                    AudioItem currentItem = isOurPlaylist ? activity.audioService.getCurrentItem() : AudioItem.none();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.url;
                            boolean isCurrentItem = item.isSame(currentItem);
                            // See if item has a file associated with it
                            if (activity.cacheService.contains(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                // Set status for files which are downloaded
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (doRefresh) {
                                        if (activity.cacheService != null) {
                                            if (key != null && key.length() > 0) {
                                                fileExists = new File(activity.cacheService.getFilePath(key)).exists();
                                            }
                                        }
                                    }
                                    // Mark as not downloaded unless refreshing finds the file
                                    if (!doRefresh || !fileExists) {
                                        activity.cacheService.setDownloaded(key, false);
                                        result = true;
                                    }
                                }
                                CacheItem.CacheItemState status = cacheItem.state;
                                // Download queued items if downloading is allowed
                                if (doDownload && status == CacheItem.CacheItemState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.url, false, false);
                                    }
                                } else if (status == CacheItem.CacheItemState.PLAYING || status == CacheItem.CacheItemState.STREAMING) {
                                    if (!isOurPlaylist || !isCurrentItem) {
                                        // We no longer have the same playlist, or this isn't the current item
                                        activity.cacheService.setStatus(key, CacheItem.CacheItemState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // Set the cache status on the current item
                            if (isOurPlaylist && isCurrentItem) {
                                // The current item's record follows the service: STREAMING when
                                // playing a stream, PLAYING when playing anything else, PAUSED
                                // when paused. A stopped service leaves the record as the earlier
                                // checks left it.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(key, CacheItem.CacheItemState.STREAMING);
                                        result = true;
                                    } else {
                                        activity.cacheService.setStatus(key, CacheItem.CacheItemState.PLAYING);
                                        result = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(key, CacheItem.CacheItemState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.url;
                            // See if item has a file associated with it
                            if (activity.cacheService.contains(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                // Set status for files which are downloaded
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (doRefresh) {
                                        if (activity.cacheService != null) {
                                            if (key != null && key.length() > 0) {
                                                fileExists = new File(activity.cacheService.getFilePath(key)).exists();
                                            }
                                        }
                                    }
                                    // Mark as not downloaded unless refreshing finds the file
                                    if (!doRefresh || !fileExists) {
                                        activity.cacheService.setDownloaded(key, false);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return result;
        }

        /**
         * The Boolean from doInBackground is unboxed here. A cancelled task never touches the
         * list, and a pass that changed nothing leaves the adapter alone.
         */
        @Override
        protected final void onPostExecute(Object taskResult) {
            Boolean result = (Boolean) taskResult;
            if (!isCancelled() && result == true) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        // Update the displayed content
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }


    /**
     * The seek bar is looked up on every call because onStop drops the reference. The controls are
     * enabled only for the active playlist. For a loaded track, the bar's maximum is the duration,
     * the progress and both time labels are set (a -1 from the service shows as 0:00), and the
     * once-a-second updater starts while playing. Each call attaches a new seek listener, which
     * replaces the previous one.
     */
    private void updatePlaybackControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);

                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // Fills the title only when the cached view is gone, which happens after
                    // playTrack or onStop, so a title set by a broadcast is not overwritten here.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Dragging always updates the time label, but the service is told to seek
                        // only when it is playing this activity's list.
                        if (fromUser && Audio214633.this.audioService != null) {
                            if (isPlaylistActive()) {
                                Audio214633.this.audioService.seekTo(progress);
                            }
                            Audio214633.this.setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }


    /**
     * The playlist goes into the manager's static slot before the SAVE intent, because the intent
     * carries only the file name. The manager later answers PLAYLIST_SAVED, which the receiver
     * accepts without acting on it.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lanretec.doasholat.carasholat.Audio214633.PlaylistManager.action.SAVE", null, this, Audio214633_PlaylistManager.class);
        intent.putExtra("com.lanretec.doasholat.carasholat.PlaylistManager.extra.FILENAME", "Audio214633_playlist.json");
        Audio214633_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    /**
     * The first call creates the adapter with this activity as context, click listener and
     * context-menu listener; later calls only hand the adapter the current playlist. The saved
     * "listIndex" position is then restored. With refreshPending set, track 0 starts when the
     * service is stopped, or when it is paused on a different list; when it is paused on the same
     * list, playback is left as it is.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                int layoutId = R.layout.audio_list_row_audio214633;
                AudioListAdapter audioListAdapter = new AudioListAdapter(this, this, this, playlist, layoutId);
                recyclerView.setAdapter(audioListAdapter);
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int firstVisibleIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstVisibleIndex);
                }
            }
            if (refreshPending && playlist != null && audioService != null) {
                boolean sameAsPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean startPlaying = false;
                if (audioService.isStopped()) {
                    startPlaying = true;
                } else if (audioService.isPaused()) {
                    startPlaying = !sameAsPlaylist;
                }
                if (startPlaying) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }


    // Hands the new playlist to the audio service, carrying over the current track and state
    // from the service's playlist when both refer to the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // The playlist field is compared here after the receivers have already set it to
        // newPlaylist. Example: the service holds the same list at index 4, and its item at 4 is
        // the one playing, so the new list's current index becomes 4. Otherwise the playing item
        // is searched in the new list, first by item and then by URL, and an invalid result leaves
        // the index unchanged. When the service's list is a different list, the method returns
        // before handing anything over.
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.beginSync();
                if (!svcPlaylist.matches(playlist)) {
                    if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int playlistIndex = -1;
                    int svcIndex = svcPlaylist.getCurrentIndex();
                    if (svcIndex != -1 && AudioItem.areSame(svcPlaylist.getItem(svcIndex), audioService.getCurrentItem())) {
                        // If the URL of what we are playing is the current item, set the current item in the new playlist
                        playlistIndex = svcIndex;
                    } else {
                        // Search for what we are playing in the new playlist
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            playlistIndex = newPlaylist.indexOfItem(item);
                            if (playlistIndex == -1) {
                                playlistIndex = newPlaylist.indexOfUrl(item.url);
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(playlistIndex)) {
                        newPlaylist.setCurrentIndex(playlistIndex);
                    }
                }
                // The new list takes over the service's playback state. When the service had no
                // list at all, the new one is handed over without this step.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }


    /**
     * Receives the playlist manager's results. LOADED and EXPANDED both take the list from the
     * manager's static slot, override its modes with the stored preferences, and pass it to the
     * service. LOADED also saves the list, refreshes the controls, and restarts the blinker for a
     * paused active list. EXPANDED always stops the refresh spinner, even when the slot was empty.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            boolean samePlaylist = false;
            String action = intent.getAction();

            if ("com.lanretec.doasholat.carasholat.Audio214633.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the previous one. A service with no list counts as the same; no
                // service at all counts as different.
                samePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist newPlaylist = Audio214633_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(resolveShuffleMode());
                    updateRepeatIndicator(resolveRepeatMode());
                    // Saving right after loading writes the list back to the JSON file with the
                    // modes taken from the preferences.
                    savePlaylist();

                    // Also reached when syncServicePlaylist returned early, so a service whose
                    // list matched the old one still ends up with the new instance and a zero
                    // retry count.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlaybackControls();
                    if (audioService != null && isPlaylistActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }

            } else if ("com.lanretec.doasholat.carasholat.Audio214633.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so the list is rebuilt from the resources and
                // the spinner starts.
                expandPlaylist();

            } else if ("com.lanretec.doasholat.carasholat.Audio214633.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                samePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist newPlaylist = Audio214633_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(resolveShuffleMode());
                    updateRepeatIndicator(resolveRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                }

                // Runs whether or not the slot held a list.
                stopRefreshProgress();

            } else if ("com.lanretec.doasholat.carasholat.Audio214633.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.lanretec.doasholat.carasholat.Audio214633.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus; valueOf throws for any other text.
                // Only ERROR_EXPANDING stops the spinner; other errors leave the screen as it is.
                String status = intent.getStringExtra("com.lanretec.doasholat.carasholat.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }


    /**
     * Listens for both results of SetRingtoneService and takes no action on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanretec.doasholat.carasholat.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.lanretec.doasholat.carasholat.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }


    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Every action is ignored unless the service is playing this activity's list, so another
         * list's playback never changes these controls. The STATE extra must name an
         * AudioService.PlaybackState, otherwise valueOf throws. After any state change the whole
         * list is redrawn, so the rows are rebound to the new state.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistActive()) {
                if ("com.lanretec.doasholat.carasholat.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText = intent.getStringExtra("com.lanretec.doasholat.carasholat.extra.STATE");
                    int type = intent.getIntExtra("com.lanretec.doasholat.carasholat.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                    // Preparing resets the progress to zero and shows pause before audio starts;
                    // Playing reads position and duration again through updatePlaybackControls;
                    // Paused starts the blinking time; Stopped resets the progress and shows play.
                    switch (state) {
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        }
                        case Playing: {
                            updatePlaybackControls();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        }
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // Clear "Now Playing" field to indicate that we are done
                            // unless the field reads "No current track"
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.lanretec.doasholat.carasholat.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing SEEK_POSITION extra reads as 0.
                        int position = intent.getIntExtra("com.lanretec.doasholat.carasholat.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                } else if ("com.lanretec.doasholat.carasholat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.lanretec.doasholat.carasholat.extra.NOW_PLAYING_TEXT");
                    // An empty or absent text is replaced by R.string.no_track.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        // Clear the text if stopped, unless the title field reads "No current track"
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.lanretec.doasholat.carasholat.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.lanretec.doasholat.carasholat.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a missing extra leaves the title
                    // unchanged.
                    String errorMessage = intent.getStringExtra("com.lanretec.doasholat.carasholat.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }


    /**
     * The permission request code is the menu type itself (1, 2 or 3), which
     * onRequestPermissionsResult maps back to a ringtone type and combines with pendingIndex. When
     * storage permission is already granted, the sound is set at once and the pending values are
     * cleared; a type outside 1 to 3 then does nothing.
     */
    private void setSoundWithPermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;

        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType still holds the type set on entry, so this request
                                // code matches the one used by the direct request below.
                                ActivityCompat.requestPermissions(Audio214633.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio214633.this.pendingType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio214633.this.pendingType = -1;
                                Audio214633.this.pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        Audio214633.this.pendingType = -1;
                        Audio214633.this.pendingIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
                case 1: {
                    setSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }


    /*
     *
     *  Activity life cycle methods
     *
     */


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * An app bar colour of -1 leaves the control bar background unchanged; the title colour is
     * passed on so the control icons and labels match it.
     */
    @Override
    protected void onToolbarSwatchReady(int appBarColor, int titleTextColor) {
        if (appBarColor != -1) {
            toolbarColor = appBarColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleTextColor);
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio214633_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }


    /**
     * The setup order is: inflate the control bar, wire its buttons, create the list, restore the
     * saved state, and then obtain the playlist, so that setTrackTitle and refreshList find their
     * views. The playlist comes from the manager when one of its jobs is already running, from a
     * load request when the list is expandable, and otherwise it is built directly from the
     * resource arrays. A running job's result arrives through the receiver registered in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio214633_activity_title);
        boolean wasShowingTrackInfo;

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID as the inflated id, the inflated layout keeps the id its own root
            // declares instead of taking the stub's id.
            viewStub.setInflatedId(View.NO_ID);
            View mainView = viewStub.inflate();
            if (mainView == null) {
                viewStub.setVisibility(View.GONE);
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

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes do not change its own size, so it need not
        // be measured again for them.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultTextResId == -1) {
            defaultTextResId = ResourceUtils.defaultResourceId(this);
        }

        boolean dialogShown = false;
        if (savedInstanceState != null) {
            // A pending fetch item also counts as a dialog being shown, since the progress dialog
            // was up when the state was saved.
            showingTrackInfo = wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            dialogShown = (pendingTrackInfoItem != null) ? true : wasShowingTrackInfo;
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

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;
        // A load or expand that is already running is not started a second time, for example after
        // a rotation; its result still reaches this instance through PlaylistManagerReceiver.
        if (!Audio214633_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio214633_track_types, R.array.Audio214633_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The saved list may be up to 86400000 ms (24 hours) old; when a track-info dialog
                // is being restored, a maximum age of 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !dialogShown ? 86400000L : 0);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                String playlistId = "691655_613285_214633";
                builder.name = "Audio214633/playlist_" + playlistId;
                // Lists that are not expandable are built in place from the four parallel resource
                // arrays and shown at once, with no manager round trip and no broadcast.
                builder = builder.fromResources(this,
                        R.array.Audio214633_track_files,
                        R.array.Audio214633_track_titles,
                        R.array.Audio214633_track_descriptions,
                        R.array.Audio214633_track_types
                );

                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = resolveShuffleMode();
                builder.repeatMode = resolveRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();

                refreshList();
            }
        } else {
            // The flags are computed again only on a fresh start; after recreation the saved
            // values are kept. The spinner is shown only while the running job is an expansion.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio214633_track_types, R.array.Audio214633_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio214633_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // The hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Passes the content ad layout to AdManager.
        AdManager.loadContentAd(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    /**
     * Binds to AudioService with the START action and player type 0, unless a bind is already
     * pending or connected. Then it registers the three receivers, each only if it is not
     * registered already; onStop undoes all of this. updatePlaybackControls runs at the end,
     * before onServiceConnected can be delivered on the main thread, so the seek bar stays
     * disabled until that callback refreshes it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.lanretec.doasholat.carasholat.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.lanretec.doasholat.carasholat.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Service.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.lanretec.doasholat.carasholat.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.lanretec.doasholat.carasholat.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.lanretec.doasholat.carasholat.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.lanretec.doasholat.carasholat.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.lanretec.doasholat.carasholat.broadcast.ERROR");

            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.lanretec.doasholat.carasholat.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.lanretec.doasholat.carasholat.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter manageReceiverFilter = new IntentFilter("com.lanretec.doasholat.carasholat.Audio214633.PlaylistManager.broadcast.PLAYLIST_LOADED");
            manageReceiverFilter.addAction("com.lanretec.doasholat.carasholat.Audio214633.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            manageReceiverFilter.addAction("com.lanretec.doasholat.carasholat.Audio214633.PlaylistManager.broadcast.PLAYLIST_SAVED");
            manageReceiverFilter.addAction("com.lanretec.doasholat.carasholat.Audio214633.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            manageReceiverFilter.addAction("com.lanretec.doasholat.carasholat.Audio214633.PlaylistManager.broadcast.ERROR");
            manageReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, manageReceiverFilter);
            }
        }

        updatePlaybackControls();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * The list's scroll position and player state are written on every pause, so refreshList can
     * restore them in a later instance.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePosition();
        // Reset here, and set again if the activity is kept for a configuration change.
        retainingInstance = false;
    }


    /**
     * Only expandable lists are revisited, after the ad is refreshed. The manager's stored status
     * chooses the action: EXPANDED rebuilds the list, SAVED reloads the saved file if it is at
     * most 24 hours old, and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {

            AdManager.refresh();

            PlaylistStatus status = Audio214633_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }


    /**
     * Writes the keys that onCreate reads back. The dialog scroll position is captured and written
     * only while the track-info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }


    /**
     * The playlist is saved unless the manager is already saving or expanding it. Then the cache
     * task is cancelled, the service is unbound if a bind was pending or done, and each receiver
     * is unregistered and nulled so onStart can register it again. The cached title view and seek
     * bar are dropped so the next start looks them up again, and the spinner stops.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio214633_PlaylistManager.isSavingOrExpanding(Audio214633.this)) {
            savePlaylist();
        }

        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);

            this.serviceBound = false;
            this.serviceBinding = false;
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

        trackTitleView = null;

        seekBar = null;

        stopRefreshProgress();
    }


    @Override
    protected void onUserLeaveHint() {
    }


    /**
     * Marks that the activity is being kept for a configuration change; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * A track-info fetch that is still running is cancelled, so its listener does not touch a
     * destroyed activity; the service reference is dropped last.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }


    /*
     *
     *  MENU AND OPTIONS ITEM METHODS
     *
     */


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored modes. SEQUENTIAL checks "off", and any
        // other shuffle mode checks "on". Repeat modes map one to one, and an unknown value is
        // treated as off.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                int mode = (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleModeItem = shuffleMenu.findItem(mode);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = resolveRepeatMode();
                int modeId;
                switch (mode) {
                    case OFF: {
                        modeId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        modeId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        modeId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        modeId = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem repeatModeItem = repeatMenu.findItem(modeId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * When enabled, the share action is always shown in the toolbar; otherwise it is removed. The
     * refresh item is kept only when needRefreshAction is set, and a spinner requested while the
     * menu did not exist is started now that the item is available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    /**
     * The share text prefers the service: its now-playing text, wrapped in listening_to unless it
     * is empty or equals no_track, plus a shareable URL after a space. Without a loaded track, it
     * uses the playlist's current item through getListeningToText, and an empty result falls back
     * to the default app text. For example, a loaded track with no usable text but a shareable URL
     * shares that URL alone.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean HANDLED = false;
        int itemId = item.getItemId();

        switch (itemId) {
            case R.id.share: {
                String sharedText = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String trackText = audioService.getNowPlayingText();
                    if (trackText == null || trackText.length() <= 0 || trackText.equals(getString(R.string.no_track))) {
                        trackText = "";
                    }
                    if (trackText != null && trackText.length() > 0) {
                        sharedText = getString(R.string.listening_to, trackText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrlShareable()) {
                        if (sharedText.length() > 0) {
                            sharedText += " ";
                        }
                        sharedText += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    sharedText = getListeningToText(playlist.getCurrentItem());
                }
                if (sharedText.length() == 0) {
                    String appName = ResourceUtils.getResourceText(this, defaultTextResId);
                    sharedText = getString(R.string.listening_to, appName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                startActivity(intent);
                HANDLED = true;
                break;
            }
            // The scroll position is saved first, because expanding replaces the list and
            // refreshList restores "listIndex".
            case R.id.refresh: {
                savePosition();
                expandPlaylist();
                logEvent();
                HANDLED = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    HANDLED = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    HANDLED = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    HANDLED = true;
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.actionStop(), null, this, audioService.getClass()));
                }
                HANDLED = true;
                break;
            }
            // Shows the no-current-track toast whatever the playback state.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                HANDLED = true;
                break;
            }
        }
        return HANDLED || super.onOptionsItemSelected(item);
    }


    /**
     * Sets the mode on the activity's list and shuffles that list when shuffle is turned on. The
     * service's list gets the same mode and is shuffled only when there is no activity list, or
     * when isSameOrder reports that its order differs from the activity's. The mode is stored as
     * PLAYLIST_MODE for resolveShuffleMode, and a non-empty toast text is shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !svcPlaylist.isSameOrder(playlist)) {
                    svcPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getSharedPreferences("com.lanretec.doasholat.carasholat.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }


    /**
     * The service, the activity's list, the indicator and the stored REPEAT_MODE all receive the
     * new mode, the first two only when present; a non-empty toast text is then shown.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getSharedPreferences("com.lanretec.doasholat.carasholat.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }


    /**
     * A menu item's group id carries the action and its item id carries the playlist index, and
     * onContextItemSelected reads both back. An invalid index gives an empty menu. The track-info
     * entry is added only when the item exists, and the ringtone entry also needs phone service.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {

        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // only add items if supported
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }


    /**
     * The item id is the playlist index. Groups 1 to 3 set a sound, going first through the
     * write-settings permission and then the storage permission. Group 4 shares. Group 6 sets
     * pendingTrackInfoItem and shows progress dialog 3, whose onPrepareDialog starts the fetch.
     * Unknown groups go straight to the superclass; every handled group reports true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean HANDLED = false;
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, index);
                        } else {
                            requestWriteSettings(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, index);
                        } else {
                            requestWriteSettings(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, index);
                        } else {
                            requestWriteSettings(3, index);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(index);
                            if (track != null) {
                                String sharedText = getListeningToText(track);
                                if (sharedText.length() == 0) {
                                    String appName = ResourceUtils.getResourceText(this, defaultTextResId);
                                    sharedText = getString(R.string.listening_to, appName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            track.type.isLiveStream();
                            pendingTrackInfoItem = track;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            // Groups 11 and 12 download a cacheable track that is not a live
                            // stream, with autoplay on and off respectively. Without a bound cache
                            // service, the download goes through an intent to AudioCacheService
                            // instead.
                            if (track.isCacheable() && !track.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(track.url, false, true);
                                } else {
                                    Intent intent = new Intent("com.lanretec.doasholat.carasholat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.lanretec.doasholat.carasholat.extra.FROM_URI", track.url);
                                    intent.putExtra("com.lanretec.doasholat.carasholat.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                logEvent();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            if (track.isCacheable() && !track.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(track.url, false, false);
                                } else {
                                    Intent intent = new Intent("com.lanretec.doasholat.carasholat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.lanretec.doasholat.carasholat.extra.FROM_URI", track.url);
                                    intent.putExtra("com.lanretec.doasholat.carasholat.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem track = playlist.getItem(index);
                            if (track != null) {
                                cacheService.cancelDownload(track.url);
                            }
                        }
                    }
                    break;
                case 14:
                    // Both groups start playback at the chosen index, just as a row tap does.
                    playTrack(index);
                    logEvent();
                    break;
                case 15:
                    playTrack(index);
                    logEvent();
                    break;
                case 16:
                    // Pause and stop act only when the chosen row is the current item of the list
                    // the service is playing; any other row is ignored.
                    if (audioService != null && playlist != null) {
                        boolean isOurItem = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            isOurItem = playlist.isCurrentIndex(index);
                        }
                        if (isOurItem) {
                            audioService.retryCount = 0;
                            audioService.setResumePlayback(false);
                            startService(new Intent(audioService.actionPause(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isOurItem = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            isOurItem = playlist.isCurrentIndex(index);
                        }
                        if (isOurItem) {
                            audioService.retryCount = 0;
                            audioService.setResumePlayback(false);
                            startService(new Intent(audioService.actionStop(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        // For the current track of the active list, playback is rewound to 0, the
                        // stored progress for the row's key is reset, and the list is redrawn. For
                        // any other row, the stored progress is reset and the list redrawn only
                        // when a cache service is bound.
                        boolean stopPlayer = false;
                        boolean refreshItem = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            stopPlayer = playlist.isCurrentIndex(index);
                        }
                        if (stopPlayer) {
                            audioService.retryCount = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0);
                            refreshItem = true;
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.keyAt(index), 0);
                            }
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.keyAt(index), 0);
                                refreshItem = true;
                            }
                        }
                        if (refreshItem) {
                            // Get adapter from list view
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                // Update the displayed content
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Deletes the cached copy of the track, through the bound service or through
                    // an AudioCacheService intent.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(track.url);
                            } else {
                                Intent intent = new Intent("com.lanretec.doasholat.carasholat.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lanretec.doasholat.carasholat.extra.FROM_URI", track.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            HANDLED = true;
        }
        return HANDLED || super.onContextItemSelected(item);
    }


    /**
     * Code 50 is the write-settings screen opened by requestWriteSettings. The result code is
     * ignored; only a new canWriteSettings check counts. When writing is allowed and a choice is
     * pending, the flow moves on to the storage-permission step; otherwise the pending choice is
     * dropped. The superclass always sees the result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            case 50: {
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingIndex != -1) {
                        setSoundWithPermission(pendingType, pendingIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Request codes 1 to 3 are the menu types used by setSoundWithPermission. Only a first grant
     * result of PERMISSION_GRANTED sets the sound for pendingIndex, and an empty result array does
     * nothing. The pending values are cleared for every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingType = -1;
        pendingIndex = -1;
    }


    /**
     * Negative indexes are ignored; a tap plays the row, like the context-menu play entries.
     */
    @Override
    public void onItemClick(int index) {
        if (index >= 0) {
            playTrack(index);
            logEvent();
        }
    }


    /**
     * Play hands this list to the service and starts from its current index, or from 0 when there
     * is no list. Previous and next go through the service when it plays this list; otherwise they
     * only move this list's own index and redraw the rows, so nothing starts playing. The shuffle
     * button toggles between sequential and shuffle, and the repeat button cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {

        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent intent = new Intent(audioService.actionPlay(), null, this, audioService.getClass());
                    intent.putExtra("com.lanretec.doasholat.carasholat.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.lanretec.doasholat.carasholat.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    logEvent();
                }

            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.actionPause(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.actionStop(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (viewId == R.id.prev) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.actionPrevious(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (viewId == R.id.next) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.actionNext(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode currentMode = resolveShuffleMode();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode currentMode = resolveRepeatMode();
                switch (currentMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }


    private void logEvent() {
        getEventName();
        getActivityTitleForAnalytics();
    }


    /**
     * Lower-cases the activity type and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        String activityType = "Audio";
        String eventName = activityType.toLowerCase() + "_event";
        return eventName;
    }


    /**
     * Managed dialogs are created once per id and then reused, which is why the fetch results call
     * removeDialog(3): the next showDialog(3) builds a fresh progress dialog. Dialog 2 inflates a
     * new trackInfoView each time it is created, and closing it either way clears
     * showingTrackInfo. Cancelling dialog 3 cancels the running fetch and removes the dialog only
     * when a loader exists.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        final Context context = this;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(context).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Audio214633.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                Audio214633.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                ProgressDialog progDialog = new ProgressDialog(this);
                dialog = progDialog;
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (Audio214633.this.trackInfoLoader != null) {
                            Audio214633.this.trackInfoLoader.cancel(true);
                            Audio214633.this.trackInfoLoader = null;
                            Audio214633.this.pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }


    /**
     * Runs on every show, so dialog 2 is filled again from the trackInfo fields, and dialog 3
     * starts a new fetch each time it appears, including when a recreated activity restores it
     * with the saved pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;

        switch (id) {
            case 2: {

                // Each optional field hides its heading, divider line and text together when the
                // value is null or empty, so absent data leaves no empty rows; only the title
                // falls back to a "no title" text.
                if (showingTrackInfo && trackInfoView != null) {
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView descriptionScrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (descriptionScrollView != null) {
                                // The scroll is posted, so it takes effect after the description
                                // text has been laid out, using the position saved or reset in
                                // trackInfoScrollY.
                                descriptionScrollView.post(new Runnable() {
                                    public void run() {
                                        descriptionScrollView.scrollTo(0, Audio214633.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                if (pendingTrackInfoItem != null) {
                    final AudioItem pendingItem = pendingTrackInfoItem;
                    // Live streams fetch stream metadata unless their URL is the last bad one; in
                    // that case the dialog shows the item's own fields at once. Other tracks read
                    // their tags through an asset file descriptor when they are assets, and from
                    // the URL otherwise.
                    if (pendingItem.type.isLiveStream()) {
                        if (isNewHtml(pendingItem.url)) {
                            pendingTrackInfoItem = pendingItem;
                            StreamMetadataTask.Listener listener = new StreamMetadataTask.Listener() {
                                public void onMetadataLoaded(StreamMetadata result) {
                                    Audio214633.this.showTrackInfo(pendingItem, result);
                                }

                                public void onMetadataError(String url, int errorCode) {
                                    switch (errorCode) {
                                        // Only codes -3 and -1 keep the URL as the last bad HTML, so it
                                        // is not fetched again; every other error code is dropped.
                                        case StreamMetadataTask.ERROR_NOT_7_HTML:
                                        case StreamMetadataTask.ERROR_UNREACHABLE:
                                            Audio214633.this.lastBadHtml = url;
                                            break;
                                        default:
                                            break;
                                    }
                                    // the item's title and description, with the other fields blank
                                    Audio214633.this.showTrackInfo(pendingItem, StreamMetadata.empty());
                                }
                            };
                            StreamMetadataTask fetchTask = new StreamMetadataTask(listener);
                            trackInfoLoader = fetchTask;
                            fetchTask.execute(new String[]{pendingItem.url});

                        } else {
                            showTrackInfo(pendingItem, StreamMetadata.empty());
                        }
                    } else {
                        pendingTrackInfoItem = pendingItem;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            public void onTrackInfoLoaded(String title, String artist, String album, String year) {
                                Audio214633.this.showTrackInfo(pendingItem, artist, album, year);
                            }
                        };

                        if (pendingItem.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                            trackInfoLoader = assetTask;
                            try {
                                String source = pendingItem.url;
                                // For example, folder "audio" and URL "track.mp3" open the asset
                                // "audio/track.mp3"; a null or empty folder leaves the URL as the
                                // path.
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                    source = playlist.folder + "/" + source;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(source)});
                            } catch (IOException exception) {
                                exception.printStackTrace();
                                trackInfoLoader = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            Audio214633.this.removeDialog(3);
                                            Toast.makeText(Audio214633.this, getString(R.string.no_track_info, pendingItem.title), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }

                        } else {
                            UrlTrackInfoTask urlTask = new UrlTrackInfoTask(listener);
                            trackInfoLoader = urlTask;
                            urlTask.execute(new String[]{pendingItem.url});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            Audio214633.this.removeDialog(3);
                            Toast.makeText(Audio214633.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;
            }
            default: {
                break;
            }
        }
    }


    /**
     * Clears the fetch state at once, then posts the dialog change to the main thread. With real
     * metadata, a non-empty stream title is appended to the item title after a blank line. The
     * status block then lists online or offline, the listener counts, peak, maximum and bitrate; a
     * status of 0 shows the offline text and any other value, such as 1, the online text. Artist,
     * album and year are blanked, the description comes from the item, and dialog 2 opens scrolled
     * to the top.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata result) {
        trackInfoLoader = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    String crlf = System.getProperty("line.separator");
                    // StreamMetadata.empty() is compared by reference; that shared empty result
                    // means nothing was fetched, so only the title is shown.
                    if (result != null && result != StreamMetadata.empty()) {
                        if (result.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + crlf + crlf + result.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        trackInfoShoutcast = ((result.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                + crlf + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                                + crlf + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + crlf + getString(R.string.metadata_max_listeners, result.maxListeners)
                                + crlf + getString(R.string.metadata_bitrate, result.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.url);
                }
            });
        }
    }


    /**
     * Tag result for tracks that are not live streams. When artist, album and year are all null,
     * they become empty strings; otherwise they are kept as given, and onPrepareDialog treats any
     * remaining null as empty. The stream block is cleared, and dialog 2 opens from the top.
     */
    private void showTrackInfo(final AudioItem item, final String artist, final String album, final String year) {
        trackInfoLoader = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    trackInfoTitle = item.title;
                    if (artist != null || album != null || year != null) {
                        trackInfoArtist = artist;
                        trackInfoAlbum = album;
                        trackInfoYear = year;
                    } else {
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                    }
                    trackInfoShoutcast = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

}
