/*
 * Runs one set of screen-level checks once for each of five audio activities, named by the test
 * parameter. Each test builds the activity and lets TestHost hand started services their intents
 * and run the main looper. It then works views, menus and dialogs as a user would, and checks the
 * views, the bound AudioService, shared preferences, toasts and started intents. The constructor
 * records the four playlist-manager broadcasts of that screen. start waits for the list to fill
 * and for the last of those broadcasts to be PLAYLIST_SAVED, so every test begins with a saved
 * playlist on show.
 */
package com.lanretec.doasholat.carasholat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** The jobs of every audio screen, driven from the screen through the real services. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
    private static final String PACKAGE = "com.lanretec.doasholat.carasholat";

    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each row is the simple class name of an activity in PACKAGE. start loads it by
        // reflection, and its resource arrays are looked up by names such as
        // <screen>_track_titles.
        return Arrays.asList(new Object[][] {{"Audio214610"}, {"Audio214628"}, {"Audio214632"}, {"Audio214633"}, {"Audio214663"}});
    }

    private final String screen;
    private final TestHost host = new TestHost();
    /**
     * Bound in a field initializer, so its binder is in place before start builds any activity;
     * the screen then connects to this very instance, which the tests query.
     */
    private final AudioService audioService = host.bindable(AudioService.class);
    private final List<Intent> managerBroadcasts;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public ScreenTest(String screen) {
        this.screen = screen;
        // For Audio214628 the saved action is the prefix followed by PLAYLIST_SAVED. Recording
        // starts here, before any screen exists, so every broadcast from the first start is
        // caught.
        String broadcast = PACKAGE + "." + screen + ".PlaylistManager.broadcast.";
        managerBroadcasts = host.record(broadcast + "PLAYLIST_LOADED", broadcast + "PLAYLIST_NOT_LOADED",
                broadcast + "PLAYLIST_EXPANDED", broadcast + "PLAYLIST_SAVED");
    }

    @Before
    public void setUp() {
        // Every data source the shadow player opens reports a duration of 3000 ms and no
        // preparation delay; the time and seek asserts rest on that.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(3000, 0));
    }

    // starts the screen and waits until it lists its tracks
    private Activity start() throws Exception {
        // setup takes the activity from create through resume and makes it visible.
        controller = Robolectric.buildActivity(Class.forName(PACKAGE + "." + screen).asSubclass(Activity.class)).setup();
        activity = controller.get();
        // The last recorded action must be PLAYLIST_SAVED because the load or expand broadcast
        // comes first. Stopping at the first rows alone could leave the save still pending inside
        // the test.
        host.await(() -> list().getChildCount() > 0 && managerBroadcasts.size() > 0
                && managerBroadcasts.get(managerBroadcasts.size() - 1).getAction().endsWith("PLAYLIST_SAVED"));
        return activity;
    }

    private RecyclerView list() {
        // Looked up on each call because start and recreate replace the activity.
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private View row(int position) {
        // findViewByPosition gives null for a position that is not laid out, so callers ask only
        // for the three rows on show.
        return list().getLayoutManager().findViewByPosition(position);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String managerHeard() {
        StringBuilder heard = new StringBuilder();
        for (Intent intent : managerBroadcasts) {
            // Keeps what follows the last dot, so each full action becomes a word such as
            // PLAYLIST_SAVED, and the words are joined by spaces.
            heard.append(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)).append(' ');
        }
        return heard.toString().trim();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Pumping after the click delivers any service intents the click started and runs posted
        // work before the asserts.
        host.pump();
    }

    @Test
    public void theListShowsTheExpandedPlaylistThenTheSavedOne() throws Exception {
        start();
        String[] titles = activity.getResources().getStringArray(
                activity.getResources().getIdentifier(screen + "_track_titles", "array", PACKAGE));
        // On a first start no saved playlist exists, so the manager reports NOT_LOADED, expands
        // the bundled tracks and saves them; the first row shows the first bundled title.
        assertEquals("PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED", managerHeard());
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals(titles[0], ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        // The third row does not show the third bundled title as it stands in the resources.
        assertFalse(titles[2].equals(((TextView) row(2).findViewById(R.id.row_title)).getText().toString()));

        controller.pause().stop().destroy();
        // Cleared before the second start, so the next assert covers only that start: a save, the
        // load of the saved file, then a save again.
        managerBroadcasts.clear();
        start();
        assertEquals("PLAYLIST_SAVED PLAYLIST_LOADED PLAYLIST_SAVED", managerHeard());
        assertEquals(3, list().getAdapter().getItemCount());
    }

    @Test
    public void tappingARowPlaysIt() throws Exception {
        start();
        String title = ((TextView) row(1).findViewById(R.id.row_title)).getText().toString();
        row(1).performClick();
        host.pump();

        // The service runs in-process, so after the pump it already reports playing the tapped
        // row.
        assertTrue(audioService.isPlaying());
        assertEquals(title, text(R.id.track_title));
        // The 3000 ms set in setUp shows as 0:03.
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void theButtonsPlayPauseAndMove() throws Exception {
        start();
        // Play with nothing chosen starts index 0; next from 0 moves to 1 and keeps playing; prev
        // goes back to 0.
        click(R.id.play);
        assertTrue(audioService.isPlaying());
        assertEquals(0, audioService.getPlaylist().getCurrentIndex());
        click(R.id.pause);
        assertTrue(audioService.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.next);
        assertEquals(1, audioService.getPlaylist().getCurrentIndex());
        assertTrue(audioService.isPlaying());
        click(R.id.prev);
        assertEquals(0, audioService.getPlaylist().getCurrentIndex());
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        start();
        click(R.id.play);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // x is the middle of the track between the paddings, so the touch asks for half of the
        // 3000 ms duration.
        float x = seekBar.getPaddingLeft() + (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) / 2f;
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, seekBar.getHeight() / 2f, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, seekBar.getHeight() / 2f, 0));
        host.pump();

        // Half of 3000 is 1500, allowed to be off by 100 because the touch lands on whole pixels;
        // 1500 ms shows as 0:01.
        assertEquals(1500, audioService.getPosition(), 100);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatModesAreSetAndKept() throws Exception {
        start();
        // The modes are kept in the preferences file named PACKAGE plus ".AudioActivity", read
        // here to see that each tap is stored.
        SharedPreferences modes = activity.getSharedPreferences(PACKAGE + ".AudioActivity", Context.MODE_PRIVATE);
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", ""));
        // The repeat indicator cycles: the first tap repeats the current song, the second repeats
        // all tracks, and the third turns repeat off.
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("OFF", modes.getString("REPEAT_MODE", ""));

        // Choosing shuffle off and repeat single from the options menu, then destroying the screen
        // and starting it again, must leave those items checked and ONE_TRACK on the service's
        // playlist.
        Menu menu = shadowOf(activity).getOptionsMenu();
        activity.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_off));
        activity.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_single));
        controller.pause().stop().destroy();
        start();
        Menu restarted = shadowOf(activity).getOptionsMenu();
        activity.onPrepareOptionsMenu(restarted);
        assertTrue(restarted.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(restarted.findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService.getPlaylist().repeatMode);
    }

    private Menu options() {
        return shadowOf(activity).getOptionsMenu();
    }

    private String sharedText() {
        // getNextStartedActivity takes the intent off the queue, so each call checks the next
        // share in turn.
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        return shared.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void theOptionsShareStopRefreshAndFindTheCurrentTrack() throws Exception {
        start();
        activity.onOptionsItemSelected(options().findItem(R.id.share));
        // With no track chosen, the share text names the app; once a row plays, it names the track
        // title on show.
        assertEquals(activity.getString(R.string.listening_to, activity.getString(R.string.app_name)), sharedText());
        row(1).performClick();
        host.pump();
        activity.onOptionsItemSelected(options().findItem(R.id.share));
        assertEquals(activity.getString(R.string.listening_to, text(R.id.track_title)), sharedText());

        activity.onOptionsItemSelected(options().findItem(R.id.stop));
        host.pump();
        assertTrue(audioService.isStopped());

        MenuItem refresh = options().findItem(R.id.refresh);
        managerBroadcasts.clear();
        activity.onOptionsItemSelected(refresh);
        // While the playlist is refreshing, the refresh item carries an action view; the view is
        // removed once the log ends with expand then save.
        assertNotNull(refresh.getActionView());
        host.await(() -> managerHeard().endsWith("PLAYLIST_EXPANDED PLAYLIST_SAVED"));
        assertNull(refresh.getActionView());

        activity.onOptionsItemSelected(options().findItem(R.id.goto_current_track));
        // Once stopped there is no current track, so going to it only shows a toast.
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aStoppedPlayerClearsTheTitleAndAPausedOneBlinks() throws Exception {
        start();
        click(R.id.play);
        click(R.id.pause);
        View time = activity.findViewById(R.id.time_current);
        // Idles 10 ms, then 500 ms more; while paused, the current time's visibility must differ
        // between the two reads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        int first = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(first != time.getVisibility());

        activity.onOptionsItemSelected(options().findItem(R.id.stop));
        host.pump();
        // A stop clears the title and leaves the time visible.
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    // builds the row's context menu as a long press does, and picks the item of that title
    private void chooseFromRow(int position, int titleId) {
        // Pumps after the choice so its work runs; the unpumped form lets a test act before that
        // work has run.
        chooseFromRowUnpumped(position, titleId);
        host.pump();
    }

    private void chooseFromRowUnpumped(int position, int titleId) {
        // createContextMenu fills the builder through the row's own menu code. An item is found by
        // its shown title, and a title that is not there fails the test with the row named.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(titleId))) {
                activity.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no " + activity.getString(titleId) + " in the menu of row " + position);
    }

    // the text of the view in the track info dialog, once it shows
    private String trackInfo(int id) {
        // Waits until the latest dialog shows and holds the view, because its fields are filled
        // after background work.
        host.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(id) != null);
        TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        // A hidden view counts as empty text, so an assert of "" covers a field that is hidden as
        // well as one that is blank.
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : "";
    }

    @Test
    public void theTrackInfoOfABundledTrackShowsItsTags() throws Exception {
        start();
        // Each descriptor source is named "asset@" plus its start offset. The key for the first
        // track is built the same way from openFd, so the metadata added below is what the
        // retriever returns for that asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        String file = activity.getResources().getStringArray(
                activity.getResources().getIdentifier(screen + "_track_files", "array", PACKAGE))[0];
        String asset = "asset@" + activity.getAssets().openFd(screen + "/" + file).getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tagged artist");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");

        chooseFromRow(0, R.string.audio_context_menu_track_info);

        assertEquals("Tagged artist", trackInfo(R.id.artist_text));
        assertEquals("2020", trackInfo(R.id.year_text));
        // No album was added, so that field shows nothing.
        assertEquals("", trackInfo(R.id.album_text));
    }

    @Test
    public void aScreenRestoredWhileTheTrackInfoOfABundledTrackLoadsListsItsPlaylist() throws Exception {
        start();
        // Unpumped, so the info load is still pending when recreate replaces the activity; the new
        // activity is then taken from the controller.
        chooseFromRowUnpumped(0, R.string.audio_context_menu_track_info);
        controller.recreate();
        activity = controller.get();
        // the host's restore of a managed dialog prepares it before the playlist loads; the
        // shadow leaves that to the test
        activity.showDialog(3);
        // Passes once the recreated screen lists its tracks.
        host.await(() -> list().getChildCount() > 0);
    }

    @Test
    public void theTrackInfoOfALiveStreamShowsItsStatisticsAndABadPageIsNotAskedAgain() throws Exception {
        // The asserts read 12 and 9 from this body as the listener counts and Song as the title; a
        // pause of 0 sends the body at once.
        String good = host.serve("/7.html", "text/html", "<html><body>12,1,30,100,9,128,Song</body></html>".getBytes(), 0);
        TestHost badServer = new TestHost();
        // A server of its own for each failing source, so each request counter counts one source.
        String bad = badServer.serve("/7.html", "text/html", "<html>Not here</html>".getBytes(), 0);
        // a server without a 7.html page (HTTP 404) fails only that time, so it is asked again
        TestHost missingServer = new TestHost();
        // Only /stream exists on this server, so its 7.html gets the host's 404.
        String missing = missingServer.serve("/stream", "audio/mpeg", new byte[0], 0);
        // Each stream url sits beside its server's 7.html page, so the track info asks that server
        // for it.
        Playlist saved = new Playlist(screen + "/saved", "saved", new ArrayList<>(Arrays.asList(
                new AudioItem("Good stream", good.replace("7.html", "stream"), "", AudioItem.Type.LIVE),
                new AudioItem("Bad stream", bad.replace("7.html", "stream"), "", AudioItem.Type.LIVE),
                new AudioItem("Missing page", missing, "", AudioItem.Type.LIVE))));
        // Written as the screen's saved playlist file before start, so the screen loads these
        // three live items instead of the bundled tracks.
        new Playlist.PlaylistLoader(saved).writeFile(host.app, screen + "_playlist.json");
        start();

        chooseFromRow(0, R.string.audio_context_menu_track_info);
        assertTrue(trackInfo(R.id.title_text).endsWith("Song"));
        // The listeners text is built with the app's own format string from 12 and 9.
        assertTrue(trackInfo(R.id.shoutcast_text).contains(activity.getString(R.string.metadata_current_listeners, 12, 9)));

        // Each failing item is asked for twice. Afterwards the bad page server has seen one
        // request and the missing-page server two, so only a page that answered without statistics
        // is not asked again.
        for (int time = 0; time < 2; time++) {
            for (int position = 1; position < 3; position++) {
                ShadowDialog.getLatestDialog().dismiss();
                // the host prepares a managed dialog only when it creates it
                activity.removeDialog(2);
                chooseFromRow(position, R.string.audio_context_menu_track_info);
                assertEquals(saved.getItem(position).title, trackInfo(R.id.title_text));
                // For both failing sources the title falls back to the item's own title and no
                // statistics are shown.
                assertEquals("", trackInfo(R.id.shoutcast_text));
            }
        }
        assertEquals(1, badServer.requests.get());
        assertEquals(2, missingServer.requests.get());
        badServer.close();
        missingServer.close();
    }

    @Test
    public void aTrackIsSetAsRingtoneOnceWriteSettingsAndStorageAreGranted() throws Exception {
        start();
        ShadowAppOpsManager appOps = shadowOf(activity.getSystemService(AppOpsManager.class));
        // The write settings app op starts out errored, so choosing the ringtone first sends the
        // user to the system settings screen.
        appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), PACKAGE, AppOpsManager.MODE_ERRORED);
        List<Intent> results = host.record(PACKAGE + ".SetRingtoneService.RINGTONE_SET");
        // The result broadcast is recorded before the choice; external storage is set as mounted
        // for the write that follows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        chooseFromRow(0, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        // The settings screen was started for a result. The op is then allowed and that result fed
        // back, after which the screen asks for the storage permission.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), PACKAGE, AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // The grant is made on the app and also passed to the callback. The test waits for
        // RINGTONE_SET, then expects a default ringtone uri to be set.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.await(() -> !results.isEmpty());

        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void aTrackIsShared() throws Exception {
        start();
        String title = ((TextView) row(0).findViewById(R.id.row_title)).getText().toString();
        chooseFromRow(0, R.string.audio_context_menu_share);
        // The share text begins with the listening_to text built from the row's title.
        assertTrue(sharedText().startsWith(activity.getString(R.string.listening_to, title)));
    }
}

