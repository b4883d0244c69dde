/*
 * Checks Playlist's rules under Robolectric. Each test builds fresh playlists from the same
 * bundled resource arrays through one helper, drives their navigation, shuffle, comparison and
 * lookup methods, and asserts the indices and flags they return. The shuffle test calls
 * Playlist.beginSync before it builds the two playlists it compares.
 */
package com.lanretec.doasholat.carasholat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist rules that the screens and the player rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a playlist with the given name from the four parallel resource arrays of files,
     * titles, descriptions and types, so two calls with one name give two separate playlists of
     * the same tracks.
     */
    private Playlist playlist(String name) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.name = name;
        return builder.fromResources(context, R.array.Audio214610_track_files, R.array.Audio214610_track_titles,
                R.array.Audio214610_track_descriptions, R.array.Audio214610_track_types).build();
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist playlist = playlist("Audio214610/a");
        // The asserts chain on the current index, which starts at 0. Previous wraps to the last
        // index, 2. A TRACK_ENDED advance from that last track with no repeat gives -1. A MANUAL
        // advance still wraps to 0.
        assertEquals(2, playlist.previous());
        assertEquals(-1, playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.previous());

        // ONE_TRACK repeats only when a track ends. From index 2 the TRACK_ENDED advance returns 2
        // again, while a MANUAL one still moves on to 0.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(2, playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.advance(Playlist.AdvanceReason.MANUAL));

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        // ALL_TRACKS wraps a TRACK_ENDED advance from the last index, 2, to 0, and the next one
        // goes on to 1.
        assertEquals(0, playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(1, playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndCopiesShuffleAlike() {
        // Called before both playlists are built; the test then expects their two separate
        // shuffles to give one order.
        Playlist.beginSync();
        Playlist first = playlist("Audio214610/a");
        Playlist second = playlist("Audio214610/a");
        first.setCurrentIndex(1);
        AudioItem current = first.getCurrentItem();

        first.shuffle();
        second.shuffle();

        // assertSame: the item that was current at index 1 must still be the current one after the
        // shuffle, as the same object and not just an equal one.
        assertSame(current, first.getCurrentItem());
        assertTrue(first.isSameOrder(second));
    }

    @Test
    public void identityOrderAndMatchAreTold() {
        Playlist playlist = playlist("Audio214610/a");
        Playlist copy = playlist("Audio214610/a");
        // Two builds with one name are the same playlist and match each other; a build with
        // another name is not the same playlist.
        assertTrue(playlist.isSamePlaylist(copy) && playlist.matches(copy));
        assertFalse(playlist.isSamePlaylist(playlist("Audio214610/b")));

        // Moving the copy's current index keeps the order the same but stops matches from holding,
        // so matches takes the current position into account; null never matches.
        copy.setCurrentIndex(1);
        assertTrue(playlist.isSameOrder(copy));
        assertFalse(playlist.matches(copy));
        assertFalse(playlist.matches(null));
    }

    @Test
    public void tracksAreFoundByItemAndByUrl() {
        Playlist playlist = playlist("Audio214610/a");
        AudioItem second = playlist.getItem(1);
        // Found with an empty title and description, so lookup goes by url and type; the same url
        // with type URL is not found.
        assertEquals(1, playlist.indexOfItem(new AudioItem("", second.url, "", second.type)));
        assertEquals(-1, playlist.indexOfItem(new AudioItem("", second.url, "", AudioItem.Type.URL)));
        // The bundled "list.m3u" sits at index 2; an unknown url gives -1.
        assertEquals(2, playlist.indexOfUrl("list.m3u"));
        assertEquals(-1, playlist.indexOfUrl("missing.ogg"));
        assertEquals("Audio214610", playlist.folder);
        assertTrue(Playlist.isExpandable(context, R.array.Audio214610_track_types, R.array.Audio214610_track_files));
    }
}
