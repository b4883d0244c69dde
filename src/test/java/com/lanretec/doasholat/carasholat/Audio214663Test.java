/*
 * Robolectric tests of what only the Audio214663 screen and its playlist manager do. The fields
 * register the service and start recording the manager's expanded and saved broadcasts before any
 * test runs. Either the test writes a saved playlist file or the screen builds one, and then start
 * opens the screen and waits until a row is shown and a save has been announced. The first two
 * tests go through the track info menu and dialog, and the third drives the manager's EXPAND
 * action directly.
 */
package com.lanretec.doasholat.carasholat;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** What only Audio214663 and its playlist manager do. */
@RunWith(RobolectricTestRunner.class)
public class Audio214663Test {
    /**
     * Prefix of this manager's actions and broadcasts; the extras below use a prefix without the
     * screen's name.
     */
    private static final String MANAGER = "com.lanretec.doasholat.carasholat.Audio214663.PlaylistManager.";
    private static final String EXTRA = "com.lanretec.doasholat.carasholat.PlaylistManager.extra.";

    private final TestHost host = new TestHost();
    private final AudioService audioService = host.bindable(AudioService.class);
    /**
     * Recording starts as the test object is built, so broadcasts sent during start are not
     * missed.
     */
    private final List<Intent> expanded = host.record(MANAGER + "broadcast.PLAYLIST_EXPANDED");
    private final List<Intent> saved = host.record(MANAGER + "broadcast.PLAYLIST_SAVED");
    private Activity activity;

    private void start() {
        activity = Robolectric.buildActivity(Audio214663.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Waiting for a saved broadcast as well as a row means the screen's playlist work has
        // finished before the test goes on.
        host.await(() -> list.getChildCount() > 0 && !saved.isEmpty());
    }

    @Test
    public void aBundledTrackWhoseFileIsMissingShowsItsInfoWithoutTags() throws Exception {
        Playlist playlist = new Playlist("Audio214663/saved", "saved", new ArrayList<>(Arrays.asList(
                new AudioItem("Missing tone", "missing.ogg", "Not bundled", AudioItem.Type.ASSET))));
        new Playlist.PlaylistLoader(playlist).writeFile(host.app, "Audio214663_playlist.json");
        start();
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0).createContextMenu(menu);
        // Confirms that the first menu entry is the track info one before it is picked.
        assertEquals(activity.getString(R.string.audio_context_menu_track_info), menu.getItem(0).getTitle());
        activity.onContextItemSelected(menu.getItem(0));

        host.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Missing tone", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Not bundled", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        // A missing asset yields no tags, so the artist line is hidden while the title and
        // description still come from the playlist.
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void aTrackInfoProgressWithNoTrackEndsWithAToast() {
        start();
        // Shown with no track waiting for its info, the progress dialog ends with the failure
        // toast.
        activity.showDialog(3);
        host.pump();
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theExpandedPlaylistTakesOverThePlayingModes() {
        // An empty playlist whose modes differ from the builder's defaults, so the test can tell
        // whether expanding kept them.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
        builder.name = "Audio214663/playlist";
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        Audio214663_PlaylistManager.setCurrentPlaylist(builder.build());
        // The four array resources list the files, titles, descriptions and types of the tracks
        // that EXPAND adds.
        Intent expand = new Intent(MANAGER + "action.EXPAND", null, host.app, Audio214663_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio214663_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio214663_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio214663_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio214663_track_types);
        host.app.startService(expand);
        host.await(() -> !expanded.isEmpty());

        Playlist playlist = Audio214663_PlaylistManager.getCurrentPlaylist();
        // The arrays hold three tracks, so expanding the empty playlist gives three items.
        assertEquals(3, playlist.size());
        // Expanding keeps the shuffle and repeat modes of the playlist it replaces.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
    }
}
