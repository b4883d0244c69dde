/*
 * Shows an audio playlist with player controls and drives playback through a bound AudioService.
 * onCreate builds the playlist from resource arrays, or asks Audio214610_PlaylistManager to load
 * or expand a saved one; the manager's answer comes back as a broadcast to
 * PlaylistManagerReceiver. onStart binds the audio service and registers three receivers, and
 * onStop undoes both. The service connection, the receivers and the click handlers share the
 * playlist and audioService fields, and they keep the seek bar, title and buttons in step with the
 * service. Row context menus lead through permission prompts to SetRingtoneService, to cache
 * requests, or to a progress dialog that loads track info and then shows it. Shuffle and repeat
 * modes persist in a private preferences file that the getters read first.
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
 * Audio Activity - provides a user interface for playback of audio tracks through a background
 * service. It also provides a RecyclerView as a playlist view. This class overrides the methods
 * abstracted in the base activity class, and adds methods used for functionality that is specific
 * to the audio activity.
 * */
public class Audio214610 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Managed dialog ids for showDialog and removeDialog. DIALOG_PROGRESS is shown first, and its
     * onPrepareDialog starts the info load. DIALOG_TRACK_INFO is shown once the loader has filled
     * the trackInfo fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume a
     * pending sound request, and it stays apart from the codes 1 to 3 that requestSoundPermission
     * passes to the runtime permission API.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS_PERMISSION = 50;

    // resource value resolved on create, used for the default share text
    int defaultTextResId = -1;
    // the toolbar swatch color, used as the music controls background
    private int toolbarColor;
    // the most recent status text set
    private String statusText;

    // the bound audio playback service
    private AudioService audioService;
    // our helper class for receiving messages from the audio service
    private AudioServiceReceiver audioServiceReceiver;
    // whether or not the cache service is bound to this activity
    private boolean cacheServiceBound;
    // the cache service for caching tracks on the device
    private AudioCacheService audioCacheService;
    // cache state that is dropped when the cache service disconnects
    private AudioCacheStore cacheStore;
    // our helper class for receiving messages from the set ringtone service
    private SetRingtoneReceiver setRingtoneReceiver;
    // our helper class for receiving messages from the playlist manager service
    private PlaylistManagerReceiver playlistManagerReceiver;
    // our asynchronous task for syncing the cache item states
    private CacheSyncTask cacheSyncTask;

    // any pending permission request type, that we need for our context menu
    private int pendingType = -1;
    // any pending permission request index, that we need for our context menu
    private int pendingIndex = -1;

    // the playlist leveraged by this activity, loaded by the playlist manager service
    private Playlist playlist;
    // whether or not the playlist can be expanded by the playlist manager
    private boolean playlistExpandable;
    // whether or not the first track should be played once the playlist and service are ready
    private boolean pendingRefresh;
    // whether or not the activity is being retained between recreation
    private boolean retainingInstance;

    // our main (only) recycler view - stores the list of audio items
    protected RecyclerView recyclerView;
    // the layout used by the recycler view and adapter
    protected LinearLayoutManager layoutManager;
    // the refresh menu item, animated while the playlist expands
    private MenuItem refreshItem;
    // how to handle the refresh animation upon pending menu re-creation
    private boolean progressWhenReady;
    // whether or not the refresh button should be shown in the menu
    private boolean needRefreshAction;
    // the player type preference
    private PlayerType playerType = PlayerType.STREAM;

    // the seekbar tracking playback position
    private SeekBar seekBar;
    // the text view tracking the current timecode (as text)
    private TextView timeCurrentText;
    // the text view tracking the total timecode (as text)
    private TextView timeTotalText;
    // the text view for the track name
    private TextView trackTitleText;
    // the play button that controls the service
    private ImageButton playButton;
    // the pause button that controls the service
    private ImageButton pauseButton;
    // whether or not the audio service is bound to this activity.
    private boolean serviceBound = false;
    // whether or not audio service binding has been requested.
    private boolean bindRequested = false;

    // a reused toast, so that rapid messages replace each other
    private Toast toast = null;

    // whether or not we're showing the track info popup
    boolean showingTrackInfo;
    // the track info popup, if any is showing
    private View trackInfoView;
    // a history variable used to restore scroll position for track info, on configuration change
    int trackInfoScrollY;
    // the track info title, if any is showing
    String trackInfoTitle;
    // the track info album, if any is showing
    String trackInfoAlbum;
    // the track info artist, if any is showing
    String trackInfoArtist;
    // the track info year, if any is showing
    String trackInfoYear;
    // the track info shoutcast metadata, if any is showing
    String trackInfoShoutcast;
    // the track info description, if any is showing
    String trackInfoDescription;
    // the audio item that the user hit "Track Info" on
    AudioItem trackInfoItem;
    // the asynchronous task loading the track info
    TrackInfoTask trackInfoLoader;
    // a url for which stream metadata is not loaded again
    volatile String lastBadHtml;

    // tint colors for the player controls and the mode indicators
    private int controlColor = 0xdfffffff;
    /**
     * Both tints start from this default and are replaced by applyThemeColor, which onCreate and
     * onToolbarSwatchReady call.
     */
    private int indicatorColor = 0xdfffffff;

    /**
     * Ringtone, notification and alarm flags gate both the context menu entries and their handling
     * in onContextItemSelected, so turning one off removes the entry and ignores a stale
     * selection.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    /**
     * The share flags are separate: shareContextEnabled controls the per-row share entry, and
     * shareOptionEnabled controls the toolbar share item in onCreateOptionsMenu.
     */
    private boolean shareContextEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * The blinker runnable reads and then inverts this flag, so consecutive ticks alternate the
     * current-time text between visible and invisible.
     */
    private boolean blinkVisible = false;

    // we might need a handler, for example to run things on the UI thread
    private final Handler handler = new Handler();

    // the device display rotation, read on create
    private int displayRotation = -1;

    // blinks the current time text while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // The time view is looked up lazily by setCurrentTimeText and may not exist yet, so a
            // tick before that does nothing, including the flag flip.
            if (timeCurrentText != null) {
                if (blinkVisible) {
                    timeCurrentText.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    protected String getActivityTitleForAnalytics() {
        // Supplies the base activity with the localized activity title, which this class also
        // reuses as an analytics label.
        return getString(R.string.Audio214610_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Hands the base class the list of class names from the resource array, as the base class
        // requires.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the key "material".
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private static boolean enabled = true;
    /**
     * A single static checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentReachabilityChecker reachabilityChecker = new AndromoActivity.ParentReachabilityChecker();

    /**
     * Lowercases the type name and appends a suffix, so this always yields "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a list's no-position value of -1, are ignored so a click on
        // a row being removed cannot start playback.
        if (position >= 0) {
            playTrack(position);
            String isStreaming = analyticsEventName();
            String isStreamingLabel = getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a row's menu. The group id encodes the action (6 track info, 1 ringtone, 2
     * notification, 3 alarm, 4 share), and the item id carries the row position, which
     * onContextItemSelected reads back as the playlist index.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // With no playlist or an out-of-range position the menu stays empty.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has a real item, because the info dialog
                // needs that item's url and title.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is hidden on devices without a phone radio, matching the check
            // that setAsSound repeats before starting the service.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Maps a RingtoneManager type to the display name used in toasts. Any other value throws
     * IllegalArgumentException, so only the ringtone, alarm and notification types may reach it.
     */
    private String getTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    private boolean hasPhoneService() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        // Only a confirmed PHONE_TYPE_NONE counts as no phone; a missing TelephonyManager is
        // treated as having phone service.
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            // Tablet (it doesn't have a cell radio)
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns from the system write-settings screen. If the permission is now granted, the saved
     * type and index re-enter the storage-permission step; otherwise the pending request is
     * dropped. The base class is called in every case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                // A value of -1 in either field means no request is pending, for example after the
                // dialog was cancelled before the screen opened.
                if ((pendingType != -1) && (pendingIndex != -1)) {
                    requestSoundPermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before Android M, write-settings access is granted at install time, so the check defaults to
     * true there.
     */
    private boolean canWriteSettings() {
        boolean havePermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            havePermission = Settings.System.canWrite(this);
        }
        return havePermission;
    }

    /**
     * First stage for sound requests when system settings cannot be written. It stores type and
     * index, then asks the user. OK opens the settings screen for this package, and
     * onActivityResult later resumes. Negative, any other button or dismissal clears the pending
     * pair.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingType = type;
        pendingIndex = index;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // A "package:" URI points the settings screen at this app's own
                                // entry, not at a list of all apps.
                                intent.setData(Uri
                                        .parse("package:com.lanretec.doasholat.carasholat"));
                                startActivityForResult(intent,
                                        REQUEST_MANAGE_WRITE_SETTINGS_PERMISSION);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                }
        );
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Second stage: ensures storage write permission, then applies the sound. When the permission
     * is missing, the request code equals the sound type (1 to 3), so onRequestPermissionsResult
     * can tell which sound to set and takes the row from pendingIndex. When it is granted, the
     * sound is set at once.
     */
    private void requestSoundPermission(final int type, final int index) {
        pendingType = type;
        pendingIndex = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // pendingType was set to type at the start of this method,
                                        // so the request code still carries the sound type.
                                        ActivityCompat.requestPermissions(Audio214610.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType
                                        );
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio214610.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type
                );
            }
        } else {
            // Sound codes follow the context menu groups: 1 ringtone, 2 notification, 3 alarm. Any
            // other value does nothing.
            switch (type) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared after use so that a later settings return cannot replay the same request.
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by whichButton. The cancel listener
     * covers back presses and touches outside, which trigger neither button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener yesNoListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(Audio214610.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, yesNoListener)
                .setNegativeButton(android.R.string.cancel, yesNoListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The request code is the sound type and the row index comes from pendingIndex, because the
     * permission API returns only the code. An empty grantResults array, as for an interrupted
     * request, counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        }
        // Reset for every code, including those passed to the base class, so no request outlives
        // its answer.
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Checks in order: storage mounted, a playlist, a valid item, not a live stream, and a phone
     * radio for ringtones. Only then does it start SetRingtoneService with the item, folder and
     * type; the service answers with broadcasts. Each failed check shows a long toast.
     */
    private void setAsSound(int index, int type) {
        // ensure that external storage is mounted
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                // An out-of-range index becomes null here, and leads to the could-not-get-item
                // toast rather than an exception.
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                                Toast.LENGTH_LONG
                        ).show();
                    } else if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_ringtone_on_wifi),
                                Toast.LENGTH_LONG
                        ).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.lanretec.doasholat.carasholat.SetRingtoneService.AUDIO_ITEM", item);
                        // The playlist folder travels with the item; the asset path for track info
                        // is built from the same folder in onPrepareDialog.
                        setRingtoneIntent.putExtra("com.lanretec.doasholat.carasholat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.lanretec.doasholat.carasholat.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(
                            this,
                            getString(R.string.error_could_not_get_selected_item),
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else {
                Toast.makeText(
                        this,
                        getString(R.string.error_no_playlist),
                        Toast.LENGTH_LONG
                ).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * The item id is the row index and the group id picks the action. An unknown group returns the
     * base class result directly and skips handled = true, and an id of -1 also goes to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1: {
                    // For each sound group, the write-settings check decides the entry point:
                    // straight to the storage-permission step, or first to the write-settings
                    // detour, which onActivityResult resumes with the same type and index.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                }
                case 4: {
                    // The share text comes from buildNowPlayingText. An empty result falls back to
                    // the default resource text resolved in onCreate, wrapped in the listening_to
                    // string, before the text/plain chooser intent is built.
                    Intent intent = null;
                    if (shareContextEnabled) {
                        String title = "";
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                title = buildNowPlayingText(audioItem);
                                if (title.length() == 0) {
                                    title = ResourceUtils.getResourceText(this, defaultTextResId);
                                    title = getString(R.string.listening_to, title);
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(
                                        this,
                                        getString(R.string.error_could_not_get_selected_item),
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        } else {
                            Toast.makeText(
                                    this,
                                    getString(R.string.error_no_playlist),
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                        // The intent stays null when any lookup failed and a toast was shown
                        // instead.
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // Storing the item before showDialog matters: onPrepareDialog for
                            // DIALOG_PROGRESS reads trackInfoItem to decide which loader to start.
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;
                }
                // Download with autoplay, for cacheable items that are not live streams. A bound
                // cache service is called directly; otherwise the request is started as a DOWNLOAD
                // intent with the url and the autoplay flag true.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isCacheable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.url, false, true);
                                    } else {
                                        Intent downloadIntent = new Intent(
                                                "com.lanretec.doasholat.carasholat.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class
                                        );
                                        downloadIntent.putExtra("com.lanretec.doasholat.carasholat.extra.FROM_URI", audioItem.url);
                                        downloadIntent.putExtra("com.lanretec.doasholat.carasholat.extra.AUTOPLAY", true);
                                        startService(downloadIntent);
                                    }
                                    String isStreaming = analyticsEventName();
                                    String isStreamingLabel = getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }
                    break;
                }
                // Same download path as the previous case, but with autoplay false in both the
                // direct call and the intent.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isCacheable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.url, false, false);
                                    } else {
                                        Intent downloadIntent = new Intent("com.lanretec.doasholat.carasholat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.lanretec.doasholat.carasholat.extra.FROM_URI", audioItem.url);
                                        downloadIntent.putExtra("com.lanretec.doasholat.carasholat.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; with no binding this selection does
                // nothing.
                case 13: {
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.url);
                            }
                        }
                    }
                    break;
                }
                // Plays the chosen row through playTrack, the same as a list click.
                case 14: {
                    playTrack(index);
                    String isStreaming = analyticsEventName();
                    String isStreamingLabel = getActivityTitleForAnalytics();
                    break;
                }

                case 15: {
                    playTrack(index);
                    String isStreaming = analyticsEventName();
                    String isStreamingLabel = getActivityTitleForAnalytics();
                    break;
                }

                // Pause applies only when the service holds this same playlist and the row is its
                // current track. Retries are reset and resume is disabled before the pause action
                // is sent, so the service does not resume on its own.
                case 16: {
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean play = playlist.isSamePlaylist(audioService.getPlaylist());
                            if (play) {
                                play = playlist.isCurrentIndex(index);
                                if (play) {
                                    audioService.retryCount = 0;
                                    audioService.setResumePlayback(false);
                                    Intent playIntent = new Intent(audioService.actionPause(), null, this, audioService.getClass());
                                    startService(playIntent);
                                }
                            }
                        }
                    }
                    break;
                }
                // Stop has the same guard as pause: this playlist in the service and this row
                // current.
                case 17: {
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean stop = playlist.isSamePlaylist(audioService.getPlaylist());
                            if (stop) {
                                stop = playlist.isCurrentIndex(index);
                                if (stop) {
                                    audioService.retryCount = 0;
                                    audioService.setResumePlayback(false);
                                    Intent stopIntent = new Intent(audioService.actionStop(), null, this, audioService.getClass());
                                    startService(stopIntent);
                                }
                            }
                        }
                    }
                    break;
                }
                // Restarts from the beginning. If the row is playing here, the service seeks to 0
                // and the cached progress for its key is zeroed. Otherwise only the cached
                // progress is zeroed, which needs the cache service. The list redraws only when
                // something changed.
                case 18: {
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean changed;
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                audioService.retryCount = 0;
                                audioService.setResumePlayback(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.keyAt(index), 0);
                                }
                                changed = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.keyAt(index), 0);
                                changed = true;
                            } else {
                                changed = false;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached file, directly through the bound service or with a DELETE
                // intent carrying the url.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.url);
                            } else {
                                Intent deleteIntent = new Intent("com.lanretec.doasholat.carasholat.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.lanretec.doasholat.carasholat.extra.FROM_URI", audioItem.url);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets the playlist's current index first, so the service sees the new index when it receives
     * the playlist. Playback starts only when the adapter has an item at the position and the
     * service reference exists; the TRACK_INDEX extra names the track.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setResumePlayback(false);
            Intent intent = new Intent(audioService.actionPlay(), null, this,
                    audioService.getClass()
            );
            intent.putExtra("com.lanretec.doasholat.carasholat.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached title view makes updateSeekBar look it up again and refill it
            // from the service's now-playing text.
            trackTitleText = null;
            if (!serviceBound) {
                bindRequested = true;
                // Binds with the play intent itself when no connection is up; the connection
                // callback then refreshes the display instead of updateSeekBar.
                bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    // set the given text in the total time text view
    private void setTotalTimeText(String total) {
        // The view is looked up lazily, so a layout without this id simply skips the update.
        if (timeTotalText == null) {
            timeTotalText = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalText != null) {
            timeTotalText.setText(total);
        }
    }

    // set the given text in the current time text view
    private void setCurrentTimeText(String current) {
        if (timeCurrentText == null) {
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentText != null) {
            timeCurrentText.setText(current);
        }
    }

    // start blinking the current time text
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    // stop blinking the current time text and leave it visible
    private void stopBlinking() {
        if (blinker != null && timeCurrentText != null) {
            blinker.stop();
            // The blinker may have stopped during an invisible phase, so the text is forced
            // visible afterwards.
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Helper class receives messages about set ringtone service state.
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

    // hand the given playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a fresh playlist to the service while keeping the track that the service is
        // playing selected. Example: the service's current index is 3, but the item there is not
        // the service's current item; that item is found at index 5 in newPlaylist, by item or
        // else by url, so 5 becomes current. When nothing matches, the index is -1, which fails
        // isValidIndex, and newPlaylist keeps its own index.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginSync();
                // When the service's playlist already matches the activity's one, no index search
                // is needed, and only the state copy and hand-over below run.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // A different playlist in the service is left alone; the method returns
                        // before setPlaylist.
                        return;
                    }
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if ((currentTrack == -1) || !AudioItem.areSame(servicePlaylist.getItem(currentTrack),
                            audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            currentTrack = newPlaylist.indexOfItem(serviceItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUrl(serviceItem.url);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new playlist inherits the service's playback state, so row indicators keep
                // showing play or pause.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Helper class receives messages about playlist service state.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles manager results. LOADED and EXPANDED both adopt the manager's current playlist,
         * restore the user's modes, sync it into the service, rebuild the list and indicators,
         * and, if setOk, hand it to the service. NOT_LOADED falls back to expanding from
         * resources.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanretec.doasholat.carasholat.Audio214610.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // setOk is computed before the playlist field is replaced, so it compares the
                // service against the old playlist.
                boolean setOk = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are captured before reassignment, so the loaded file's own modes are
                // overwritten by the user's current choice.
                Playlist.RepeatMode originalRepeatMode = getRepeatMode();
                Playlist.ShuffleMode originalShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio214610_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = originalRepeatMode;
                    playlist.shuffleMode = originalShuffleMode;
                    syncServicePlaylist(playlist);
                    setupPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saving right after loading writes the restored modes back to the file.
                    savePlaylistToFile();
                    if (setOk) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateSeekBar();
                    // A paused service on this playlist restarts the blinking time, which the
                    // earlier onStop or recreation would have lost.
                    if ((audioService != null) && isCurrentPlaylistActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.lanretec.doasholat.carasholat.Audio214610.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.lanretec.doasholat.carasholat.Audio214610.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.lanretec.doasholat.carasholat.Audio214610.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean setOk = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode originalRepeatMode = getRepeatMode();
                Playlist.ShuffleMode originalShuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio214610_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = originalRepeatMode;
                    playlist.shuffleMode = originalShuffleMode;
                    syncServicePlaylist(playlist);
                    setupPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (setOk) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Runs whether or not an expanded playlist arrived, so the spinner never stays on.
                stopRefreshAnimation();
            } else if ("com.lanretec.doasholat.carasholat.Audio214610.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.lanretec.doasholat.carasholat.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING stops the spinner here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

    // check resume state, otherwise just populate and show the audio list
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // hook up click listeners for playback controls...
        setToolbarTitle(R.string.Audio214610_activity_title);
        // The stub is inflated once into the music controls layout. With NO_ID as the inflated id,
        // the inflated root keeps the id from its own layout.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflatedLayout = musicControls.inflate();
            if (inflatedLayout == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // The buttons are cached in fields that updatePlayPauseButtons also fills lazily; every
        // control click goes to onClick.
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
        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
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


        // support a layout for the list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes never resize the list, so layout passes can be skipped.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // resolve the resource used for the default share text
        if (defaultTextResId == -1) {
            defaultTextResId = ResourceUtils.defaultResourceId(this);
        }

        // read whatever information was saved with the activity instance
        boolean needRestart = false;
        // Restores track info state. A saved trackInfoItem means a load was in progress, so
        // needRestart forces a fresh playlist load below. The saved status text goes back into the
        // title view at once.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                needRestart = true;
            }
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingRefresh = false;
        // When the manager is idle, an expandable playlist is loaded from its saved file;
        // otherwise the list is built at once from the resource arrays and shown.
        if (!Audio214610_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio214610_track_types, R.array.Audio214610_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: with track info showing or being loaded the age is 0L; otherwise it is
                // 86400000 ms, that is 24 hours.
                long maxAge = (((showingTrackInfo) || (needRestart)) ?
                        0L : 86400000L);
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist uses the same name for the playlist it seeds.
                builder.name = "Audio214610/playlist_691655_613285_214610";
                builder = builder.fromResources(this,
                        R.array.Audio214610_track_files, R.array.Audio214610_track_titles,
                        R.array.Audio214610_track_descriptions, R.array.Audio214610_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();
                setupPlaylistView();
            }
        } else {
            // The manager is busy, as after recreation. Expandability is recomputed only on a
            // fresh start, because the saved bundle already restored it; a running expansion
            // resumes the spinner, deferred if the menu is not built yet.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio214610_track_types, R.array.Audio214610_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio214610_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // set the volume controls to affect STREAM_MUSIC
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // show a content ad
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The content ad goes into the layout's ad container; a missing container is passed
        // through as null.
        AdManager.loadContentAd(this, contentAdLayout);

        // remember the display rotation
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // Read once, as the rotation at creation time.
            displayRotation = display.getRotation();
        }

        // tint the player controls
        applyThemeColor(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sends a LOAD request for the saved JSON file, with maxAge in milliseconds. The answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.lanretec.doasholat.carasholat.Audio214610.PlaylistManager.action.LOAD",
                null,
                this,
                Audio214610_PlaylistManager.class
        );
        intent.putExtra(
                "com.lanretec.doasholat.carasholat.PlaylistManager.extra.FILENAME",
                "Audio214610_playlist.json"
        );
        intent.putExtra(
                "com.lanretec.doasholat.carasholat.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge
        );
        // load the saved playlist in the background
        startService(intent);
    }

    /**
     * The playlist reaches the manager through its static current-playlist slot, not through the
     * intent, so the slot is set before the SAVE request starts.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent(
                "com.lanretec.doasholat.carasholat.Audio214610.PlaylistManager.action.SAVE",
                null,
                this,
                Audio214610_PlaylistManager.class
        );
        intent.putExtra(
                "com.lanretec.doasholat.carasholat.PlaylistManager.extra.FILENAME",
                "Audio214610_playlist.json"
        );
        Audio214610_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // save the current state when it's time to destroy a possibly-resident instance
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Keys here match the reads in onCreate. The dialog's scroll offset is taken only while it
        // is showing, because trackInfoView is stale otherwise.
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady",
                progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    // build the options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is pinned to the toolbar with its icon, or removed when sharing is off.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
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
        // The refresh item exists only for expandable playlists. A refresh started before the menu
        // existed is recorded in progressWhenReady, and its spinner starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Delegates to the base class overload that takes the inflater, passing false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Swaps the refresh icon for a progress view. Before the menu exists, it only records
     * progressWhenReady, which onCreateOptionsMenu honors and onSaveInstanceState carries across
     * recreation.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        // Cleared in both branches, so a deferred start is cancelled too.
        progressWhenReady = false;
    }

    /**
     * onSaveInstanceState has already stored trackInfoItem, so clearing it and cancelling the
     * loader here loses nothing a recreated activity needs.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    // handle the options menu selections
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {

                // share the currently-playing song, or the playlist's current song if the
                // service has no track
                String title = "";
                // Prefers the service's now-playing text when a track is loaded, skipping the
                // no-track placeholder, and appends the url when the item allows it. Example: now
                // playing "Song" with a shareable url gives the listening_to text for "Song", a
                // space, then the url.
                if ((audioService != null) && audioService.isTrackLoaded()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
                        title = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isUrlShareable()) {
                            if (title.length() > 0) {
                                title = title + " ";
                            }
                            title = title + currentItem.url;
                        }
                    }
                } else if (playlist != null) {
                    // Without a loaded service track, the playlist's current item is described; -1
                    // means none is selected.
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        title = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                // With nothing to describe, the share text falls back to the resource resolved
                // into defaultTextResId in onCreate.
                if (title.length() == 0) {
                    title = ResourceUtils.getResourceText(this, defaultTextResId);
                    title = getString(R.string.listening_to, title);
                }

                // build the intent and launch it
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, title);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.actionStop(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }

            case R.id.refresh: {
                // The scroll position is saved first so that setupPlaylistView returns to it when
                // the expanded list arrives.
                saveListState();
                expandPlaylist();
                String isStreaming = analyticsEventName();
                String isStreamingLabel = getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            // The shuffle items leave handled false, so the base class also receives the selection
            // after the mode changes.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off: {
                // Repeat changes from the menu are accepted only once a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, android.widget.Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    // save our current spot in the list, so we can support moving back to the list
    // and maintaining our spot in the list.
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0; // default to the top
            }
            SharedPreferences callerState = getPreferences(MODE_PRIVATE);
            if (callerState != null) {
                SharedPreferences.Editor editor = callerState.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * A value of -1 derives the control color as the contrast of the toolbar theme color; any
     * other value is used as given. Indicators then blend the toolbar color with the control
     * color. Without the theme attribute, controlColor keeps its prior value and indicators match
     * it.
     */
    private void applyThemeColor(int themeColor) {
        int color;
        if (themeColor == -1) {
            int colorResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (colorResId != 0) {
                color = ThemeUtils.getThemeColor(this, colorResId);
                controlColor = ThemeUtils.getContrastColor(color);
            }
        } else {
            controlColor = themeColor;
        }
        indicatorColor = controlColor;
        int colorResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (colorResId != 0) {
            color = ThemeUtils.getThemeColor(this, colorResId);
            indicatorColor = ThemeUtils.blendColors(color, controlColor);
        }

        // apply to the relevant views
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the indicator tint here; updateShuffleIndicator and
        // updateRepeatIndicator later switch active modes to the control tint.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
    }

    // apply the toolbar swatch colors to the music controls
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
        // A value of -1 means no swatch color, so the background is left as it is; titleColor
        // still goes to applyThemeColor, where -1 means derive from the theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        // tint the player controls
        applyThemeColor(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // upon restarting the activity, expand or reload the playlist if needed
    @Override
    protected void onRestart() {
        // Applies only to expandable playlists. After an EXPANDED status the list is expanded
        // again; after SAVED it is reloaded with a 24-hour maximum age. Other statuses change
        // nothing.
        super.onRestart();
        boolean needRefresh = playlistExpandable;
        if (needRefresh) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio214610_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the scroll spot and player state each time the activity leaves the foreground.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // read the shuffle and repeat mode from the user preferences, falling back to
    // the current playlist, the service, or a default.
    private Playlist.ShuffleMode getShuffleMode() {
        // Because a default name is supplied, the fallbacks below apply only when no preferences
        // object is returned. A stored name that is not a constant makes valueOf throw.
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.lanretec.doasholat.carasholat.AudioActivity",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    private Playlist.RepeatMode getRepeatMode() {
        // Same lookup order as getShuffleMode, with OFF as the stored default and final fallback.
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.lanretec.doasholat.carasholat.AudioActivity",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(
                    preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

    /**
     * Managed dialogs are created once per id and reused, while onPrepareDialog runs on every
     * show. trackInfoView is kept so that onPrepareDialog and onSaveInstanceState can reach its
     * subviews. Both OK and cancel clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(Audio214610.this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner also cancels the loader. removeDialog makes the next
                // showDialog create a new dialog and run onPrepareDialog again. With no loader
                // set, cancelling does none of this.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (trackInfoLoader != null) {
                                    trackInfoLoader.cancel(true);
                                    trackInfoLoader = null;
                                    trackInfoItem = null;
                                    removeDialog(DIALOG_PROGRESS);
                                }
                            }
                        }
                );
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Fills the dialog only while showingTrackInfo is set. Each empty field hides its
            // heading, divider line and text, and a missing title shows the no-title string.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                } else {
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
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
                } else {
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
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
                } else {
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
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
                } else {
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
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // restore the saved scroll position of the description
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Posted because the scroll view has no content height until
                                    // layout, and an immediate scroll would be lost.
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            // Preparing the spinner starts the load, so it also restarts after recreation, when
            // the managed dialog is restored and trackInfoItem comes from the bundle.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Live streams query the server for metadata unless this url last failed; then
                    // empty metadata is shown at once. Both paths end in setTrackInfo.
                    if (isNewHtml(item.url)) {
                        trackInfoItem = item;
                        StreamMetadataTask metadataTask = new StreamMetadataTask(new StreamMetadataTask.Listener() {
                            @Override
                            public void onMetadataLoaded(StreamMetadata metadata) {
                                setTrackInfo(item, metadata);
                            }

                            @Override
                            public void onMetadataError(String url, int errorCode) {
                                // A server that cannot be reached or gives no 7.html is not asked again.
                                if ((errorCode == StreamMetadataTask.ERROR_UNREACHABLE) || (errorCode == StreamMetadataTask.ERROR_NOT_7_HTML)) {
                                    lastBadHtml = url;
                                }
                                setTrackInfo(item, StreamMetadata.empty());
                            }
                        });
                        trackInfoLoader = metadataTask;
                        metadataTask.execute(new String[]{item.url});
                    } else {
                        setTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    // Other tracks read tags through a TrackInfoTask. The listener clears the
                    // loader state, closes the spinner, takes the tag title or else the item
                    // title, and shows the info dialog.
                    trackInfoItem = item;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoLoaded(String title, String artist, String album, String year) {
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                            trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
                            trackInfoArtist = artist;
                            trackInfoAlbum = album;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoLoader = assetTask;
                        try {
                            String url = item.url;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // Example: folder "music" and url "a.mp3" give "music/a.mp3"; a null
                            // or empty folder leaves "a.mp3".
                            String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + url : url;
                            // A screen restored before its playlist loads has no folder, and a
                            // missing asset ends in the catch below.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                // Removal is posted so that it happens after the current
                                // showDialog call has finished.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS);
                                    }
                                });
                            }
                        }
                    } else {
                        UrlTrackInfoTask urlTask = new UrlTrackInfoTask(listener);
                        trackInfoLoader = urlTask;
                        urlTask.execute(new String[]{item.url});
                    }
                }
            } else if (handler != null) {
                // With no item, as after a cancelled load, the restored spinner is closed on the
                // next loop pass.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_PROGRESS);
                    }
                });
            }
        }
    }

    /**
     * Clears the loader state at once, then builds and shows the dialog on the handler's thread,
     * the one that created the activity. An empty-metadata result compares by identity with
     * StreamMetadata.empty() and shows only the title and description.
     */
    private void setTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoLoader = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_PROGRESS);
                            if ((metadata != null) && (metadata != StreamMetadata.empty())) {
                                String newline = System.getProperty("line.separator");
                                if (metadata.getStreamTitle().length() > 0) {
                                    // Example: item title "Radio" and stream title "Song" give
                                    // "Radio", a blank line, then "Song".
                                    trackInfoTitle = item.title + newline + newline +
                                            metadata.getStreamTitle();
                                } else {
                                    trackInfoTitle = item.title;
                                }
                                // One line each: online or offline (status not 0 means online),
                                // current and unique listeners, peak, maximum, and bitrate.
                                trackInfoShoutcast =
                                        ((metadata.status != 0) ?
                                                getString(R.string.metadata_status_online) :
                                                getString(R.string.metadata_status_offline)
                                        ) + newline +
                                        getString(
                                                R.string.metadata_current_listeners,
                                                metadata.currentListeners,
                                                metadata.uniqueListeners
                                        ) + newline +
                                        getString(
                                                R.string.metadata_peak_listeners,
                                                metadata.peakListeners
                                        ) + newline +
                                        getString(
                                                R.string.metadata_max_listeners,
                                                metadata.maxListeners
                                        ) + newline +
                                        getString(R.string.metadata_bitrate, metadata.bitrate);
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
                            showDialog(DIALOG_TRACK_INFO);

                            isNewHtml(item.url);
                        }
                    }
            );
        }
    }

    // set the repeat mode to request repeating the current track, repeating all
    // tracks, or turning repeat off
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Updates the service, the playlist, the indicator and the preference. The preference is
        // what getRepeatMode reads first, so the choice outlasts the activity. The toast appears
        // only for a non-empty message.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getSharedPreferences("com.lanretec.doasholat.carasholat.AudioActivity",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    // set the shuffle mode to shuffle the list or leave it sequential.
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Shuffles the activity playlist. The service's playlist is shuffled only when isSameOrder
        // reports that it differs from the activity's, so a shared order is not shuffled twice.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || !servicePlaylist.isSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getSharedPreferences("com.lanretec.doasholat.carasholat.AudioActivity",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the current modes; an unlisted repeat mode maps to
        // off.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode type = getShuffleMode();
                int subItemId = (type == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(subItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode type = getRepeatMode();
                int subItemId;
                switch (type) {
                    case OFF:
                        subItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        subItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        subItemId = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(subItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    // upon stopping the activity:
    //   --> save the playlist if it is expandable
    //   --> stop any async sync task
    //   --> unbind the service and unregister the receivers
    @Override
    protected void onStop() {
        super.onStop();

        // save the playlist unless it is already being saved
        boolean isSaving = Audio214610_PlaylistManager.isSaving(this);
        // The expandable playlist is written out on stop, unless a save is already running.
        if (playlistExpandable && !isSaving) {
            savePlaylistToFile();
        }

        // stop any sync task that might be running
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbind the audio service.
        if (serviceBound || bindRequested) {
            // unbindService is valid after bindService even if the connection never completed,
            // which is why a pending request also counts.
            unbindService(playlistServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // unregister the receivers
        if (audioServiceReceiver != null) {
            // Receivers are unregistered and set to null, so onStart registers fresh ones.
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

        // clean up the views
        trackTitleText = null;
        seekBar = null;

        // stop the refresh animation
        stopRefreshAnimation();
    }

    // bind the audio service and register the receivers
    @Override
    protected void onStart() {
        // Binds with a START intent carrying player type 0. bindRequested blocks a second bind
        // while the first one is still connecting.
        super.onStart();

        // reset to the latest player type preference
        playerType = PodcastPreferences.getPlayerType(this);

        // initialize the audio service
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent playIntent = new Intent("com.lanretec.doasholat.carasholat.audio.action.START", null, this,
                        AudioService.class);
                playIntent.putExtra("com.lanretec.doasholat.carasholat.extra.PLAYER_TYPE", 0);
                bindService(playIntent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // register the receivers
        if (audioServiceReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter(
                    "com.lanretec.doasholat.carasholat.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.lanretec.doasholat.carasholat.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.lanretec.doasholat.carasholat.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.lanretec.doasholat.carasholat.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.lanretec.doasholat.carasholat.broadcast.ERROR");
            // All three filters carry the default category together with their action names, the
            // same for every receiver.
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, broadcastFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter(
                    "com.lanretec.doasholat.carasholat.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("com.lanretec.doasholat.carasholat.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, broadcastFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter(
                    "com.lanretec.doasholat.carasholat.Audio214610.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("com.lanretec.doasholat.carasholat.Audio214610.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.lanretec.doasholat.carasholat.Audio214610.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.lanretec.doasholat.carasholat.Audio214610.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.lanretec.doasholat.carasholat.Audio214610.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, broadcastFilter);
            }
        }

        // ensure consistency of the player state, in case playback is active
        updateSeekBar();
    }

    // update the seekbar and its play button to reflect the
    // service player state
    private void updateSeekBar() {
        // Always looks the seek bar up again, since onStop clears it. Controls are enabled only
        // while the service holds this playlist. A position or duration of -1 shows as "0:00". A
        // playing track schedules progressUpdater one second ahead. The title is refilled only
        // when the cached title view was cleared.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isCurrentPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    int totalTime = audioService.getDuration();
                    seekBar.setMax(totalTime);
                    if (trackTitleText == null) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormat.format(currentTime));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormat.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this playlist is active; otherwise
                        // just the time text follows the thumb.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistActive()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }
                });
                updatePlayPauseButtons((audioService != null) && audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    // the progress monitor that keeps the seekbar progress representation in sync
    // with the service as it is playing a track
    private Runnable progressUpdater = new Runnable() {
        // Reschedules itself every 1000 ms while the service plays, and stops once playback pauses
        // or onStop clears the seek bar.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormat.format(currentTime));
                    } else {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // update the visibility of the play and pause buttons
    private void updatePlayPauseButtons(boolean playing) {
        // Playing counts only for this playlist, so another playlist's playback still shows the
        // play button here. Exactly one of the two buttons is visible.
        boolean isPlaying = ((playing) && isCurrentPlaylistActive());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            String isStreaming, isStreamingLabel;
            // Play hands the activity's playlist to the service and plays its current index, or 0
            // without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent playIntent = new Intent(audioService.actionPlay(), null, this, audioService.getClass());
                    playIntent.putExtra("com.lanretec.doasholat.carasholat.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.lanretec.doasholat.carasholat.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    isStreaming = analyticsEventName();
                    isStreamingLabel = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.actionPause(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.actionStop(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // While this playlist plays, previous and next go to the service; otherwise they
                // only move the local selection and redraw the rows.
                if (isCurrentPlaylistActive()) {
                    Intent prevIntent = new Intent(audioService.actionPrevious(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistActive()) {
                    Intent nextIntent = new Intent(audioService.actionNext(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, and shows a toast
                // naming the new mode.
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SHUFFLE:
                    // Shuffle on uses the full control tint; sequential and any other mode restore
                    // the icon with the indicator tint.
                    shuffleIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    // The second setColorFilter call replaces the first, so the control tint is
                    // what shows for ALL_TRACKS.
                    int accentColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(accentColor);
                    repeatIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Creates the adapter once and then only swaps its playlist, so scroll and layout state
     * survive reloads. Afterwards it scrolls to the saved listIndex.
     */
    private void setupPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio214610
                ));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // scroll the list into its position from the previous refresh or resume
            SharedPreferences callerState = getPreferences(MODE_PRIVATE);
            if (callerState != null) {
                int index = callerState.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            if (pendingRefresh && (playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean currentPlaylistActive = ((playlist != null) &&
                        playlist.isSamePlaylist(servicePlaylist));

                // play the first track if the service is stopped, or paused on another playlist
                if (audioService.isStopped() || (audioService.isPaused() &&
                        !currentPlaylistActive)) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Identity of playlists is decided by isSamePlaylist. Without a service or a playlist the
     * answer is false.
     */
    private boolean isCurrentPlaylistActive() {
        return ((audioService != null) && (playlist != null) &&
            playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    // display current track title in the player
    private void setTrackTitle(String title) {
        // statusText is stored even when the view is missing, because onSaveInstanceState saves
        // it.
        statusText = title;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(title);
        }
    }

    /**
     * Helper class receives messages about audio service state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // we only care about updating the view if we're displaying the current playlist
            if (isCurrentPlaylistActive()) {
                if ("com.lanretec.doasholat.carasholat.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.lanretec.doasholat.carasholat.extra.STATE");
                    int type = intent.getIntExtra("com.lanretec.doasholat.carasholat.extra.PLAYER_TYPE", 0);
                    // valueOf throws for a state name that is not a PlaybackState constant.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        case Preparing:
                            if (audioService != null) {
                                String title = audioService.getNowPlayingText();
                                setTrackTitle(title);
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // On stop, the title is blanked unless it already shows the no-track
                            // text.
                            if ((statusText != null) && (!statusText.equals(
                                    getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Rows redraw on each state change so that their play or pause marks follow.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.lanretec.doasholat.carasholat.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.lanretec.doasholat.carasholat.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                } else if ("com.lanretec.doasholat.carasholat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.lanretec.doasholat.carasholat.extra.NOW_PLAYING_TEXT");
                    // An empty now-playing text becomes the no-track string. While stopped, a new
                    // text blanks the title instead, unless the title already shows no-track.
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if ((audioService != null) &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) &&
                            (!statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.lanretec.doasholat.carasholat.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.lanretec.doasholat.carasholat.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.lanretec.doasholat.carasholat.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Helper class receives messages about cache service state.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Connection to the audio service
     */
    private ServiceConnection playlistServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // extract the service that the binding provides
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // The binder exposes the service through serviceReference. The display is refreshed
            // first, then the playlists are reconciled.
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;

            // update the player display
            updateSeekBar();
            if (isCurrentPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // ensure that the playlist is available for the service binding
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty copy of the same playlist in the service is adopted, so both sides
                // share one object and its index. Otherwise the activity's playlist is given to
                // the service.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // adopt the service's copy of the same playlist
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setResumePlayback(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setResumePlayback(false);
                }

                // start the first track when a refresh asked for it
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // ensure the shuffle and repeat indicators are updated
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // extract the service that the binding provides
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // Opens this activity's own cache file once the binder yields the service.
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.openCacheFile("Audio214610_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Cache state is dropped along with the connection.
            cacheStore = null;
        }
    };

    // whether the cached file for the given url exists on the device
    private boolean isCachedFileAvailable(String url) {
        // True only with a bound cache service, a non-empty url and an existing file at the path
        // the service reports.
        return (audioCacheService != null) && (url != null) && (url.length() > 0)
                && new File(audioCacheService.getFilePath(url)).exists();
    }

    /**
     * AsyncTask runs in background to synchronize the cache item states with the playlist
     * and the player
     */
    final class CacheSyncTask extends AsyncTask {
        // our owner activity
        Audio214610 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            // assume no change until we know in the processor otherwise
            boolean changed = false;

            if ((owner.playlist != null) && (owner.audioCacheService != null)) {
                boolean allowDownloading = CacheSettings.allowDownloading();
                boolean allowCaching = CacheSettings.allowCaching();
                if (owner.audioService != null) {
                    boolean isCurrentPlaylist = owner.playlist.isSamePlaylist(
                            owner.audioService.getPlaylist());
                    AudioItem currentAudioItem = (isCurrentPlaylist ? owner.audioService.getCurrentItem() :
                            AudioItem.none());
                    int count = owner.playlist.size();
                    // isCancelled is checked per item, so a cancel from onStop stops the walk
                    // early.
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioUrl = audioItem.url;
                            boolean isCurrentTrack = audioItem.isSame(currentAudioItem);
                            if (owner.audioCacheService.contains(audioUrl)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(audioUrl);
                                if (cacheItem.downloaded) {
                                    // Example: an item marked downloaded while downloading is not
                                    // allowed, or whose file is gone, is reset to not downloaded.
                                    boolean isAvailable = allowDownloading && owner.isCachedFileAvailable(audioUrl);
                                    if (!isAvailable) {
                                        owner.audioCacheService.setDownloaded(audioUrl, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheItemState status = cacheItem.state;
                                if (allowCaching && (status == CacheItem.CacheItemState.QUEUED)) {
                                    if (audioItem.isCacheable()) {
                                        if (!audioItem.type.isLiveStream()) {
                                            owner.audioCacheService.download(
                                                    audioItem.url,
                                                    false,
                                                    false
                                            );
                                        }
                                    }
                                } else if ((status == CacheItem.CacheItemState.PLAYING) || (status == CacheItem.CacheItemState.STREAMING)) {
                                    // A playing or streaming mark on any track other than the
                                    // service's current one is reset to STOPPED.
                                    if (!isCurrentPlaylist || !isCurrentTrack) {
                                        owner.audioCacheService.setStatus(audioUrl, CacheItem.CacheItemState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the live player state.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(audioUrl, CacheItem.CacheItemState.STREAMING);
                                        changed = true;
                                    } else {
                                        owner.audioCacheService.setStatus(audioUrl, CacheItem.CacheItemState.PLAYING);
                                        changed = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(audioUrl, CacheItem.CacheItemState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded flags are checked.
                    int count = owner.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioUrl = audioItem.url;
                            if (owner.audioCacheService.contains(audioUrl)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(audioUrl);
                                if (cacheItem.downloaded) {
                                    boolean isAvailable = allowDownloading && owner.isCachedFileAvailable(audioUrl);
                                    if (!isAvailable) {
                                        owner.audioCacheService.setDownloaded(audioUrl, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list redraws only when the task was not cancelled and something changed.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Example: title "Song", artist "A", no album and year "2001" give "Song (A, 2001)", plus a
     * space and the url when shareable. A missing title uses the url alone. The result is always
     * wrapped in listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = ((artist != null) && (artist.length() > 0));
                boolean haveAlbum = ((album != null) && (album.length() > 0));
                boolean haveYear = ((year != null) && (year.length() > 0));
                if (haveArtist || haveAlbum || haveYear) {
                    title = title + " (";
                    if (haveArtist) {
                        title = title + artist;
                        if (haveAlbum) {
                            title = title + ", " + album;
                        }
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveAlbum) {
                        title = title + album;
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                if (item.isUrlShareable()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.url;
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    title = item.url;
                } else {
                    title = "";
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    // show the given message in the reused toast
    private void showToast(String message) {
        // One toast is created and then reused, so each new message replaces the last one on
        // screen.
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

    // ask the playlist manager to expand the playlist and save it
    private void expandPlaylist() {
        // Seeds the manager's slot with an empty playlist that carries the name, source, modes and
        // owner. The intent passes the resource array ids, and SAVE_AFTER_EXPANDING makes the
        // manager save the result. The answer arrives as PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent(
                "com.lanretec.doasholat.carasholat.Audio214610.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio214610_PlaylistManager.class
        );
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio214610/playlist_691655_613285_214610";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio214610_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra(
                "com.lanretec.doasholat.carasholat.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio214610_track_files
        );
        intent.putExtra(
                "com.lanretec.doasholat.carasholat.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio214610_track_titles
        );
        intent.putExtra(
                "com.lanretec.doasholat.carasholat.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio214610_track_descriptions
        );
        intent.putExtra(
                "com.lanretec.doasholat.carasholat.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio214610_track_types
        );
        intent.putExtra(
                "com.lanretec.doasholat.carasholat.PlaylistManager.extra.FILENAME",
                "Audio214610_playlist.json"
        );
        intent.putExtra(
                "com.lanretec.doasholat.carasholat.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true
        );
        startService(intent);
        startRefreshAnimation();
    }

    // whether the given url differs from the last one whose track info failed
    private boolean isNewHtml(String url) {
        // A null url gives false, so no fetch starts. Example: with lastBadHtml set to url X, X
        // gives false and any other url gives true.
        boolean haveNewHtml = false;
        if (url != null) {
            haveNewHtml = !(url.equals(lastBadHtml));
        }
        return haveNewHtml;
    }
}
