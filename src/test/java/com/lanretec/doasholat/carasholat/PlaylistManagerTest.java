/*
 * Parameterized Robolectric tests run the same playlist manager jobs on each of the five screens
 * listed in screens. Each manager is found by the name "<screen>_PlaylistManager" and driven
 * through that screen's own action and broadcast names. Its static methods are reached by
 * reflection. start builds an intent with the playlist file name, the four track array ids and a
 * request to save after expanding. run sends intents and waits for a given number of new
 * broadcasts, and heard reads the whole record, which is never cleared.
 */
package com.lanretec.doasholat.carasholat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** The jobs of each screen's playlist manager, through its own intents. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PACKAGE = "com.lanretec.doasholat.carasholat";
    private static final String EXTRA = PACKAGE + ".PlaylistManager.extra.";

    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each entry is a screen name that names a manager class, its intents and its array
        // resources.
        return Arrays.asList(new Object[][] {{"Audio214610"}, {"Audio214628"}, {"Audio214632"}, {"Audio214633"}, {"Audio214663"}});
    }

    private final String screen;
    private final TestHost host = new TestHost();
    private final List<Intent> broadcasts;
    private final Class<?> manager;

    public PlaylistManagerTest(String screen) throws Exception {
        this.screen = screen;
        // Fails at construction when a screen has no class by this name.
        this.manager = Class.forName(PACKAGE + "." + screen + "_PlaylistManager");
        String broadcast = PACKAGE + "." + screen + ".PlaylistManager.broadcast.";
        broadcasts = host.record(broadcast + "PLAYLIST_LOADED", broadcast + "PLAYLIST_NOT_LOADED",
                broadcast + "PLAYLIST_EXPANDED", broadcast + "PLAYLIST_SAVED", broadcast + "ERROR");
    }

    private Intent start(String action) {
        Intent intent = new Intent(PACKAGE + "." + screen + ".PlaylistManager.action." + action);
        intent.setClassName(host.app, manager.getName());
        intent.putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
        for (String array : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            // "FILES" gives "<screen>_track_files", and "TRACK_TYPES" lowercases to "track_types"
            // and loses "track_", giving "<screen>_track_types".
            String name = screen + "_track_" + array.toLowerCase().replace("track_", "");
            intent.putExtra(EXTRA + array + "_RES_ID",
                    host.app.getResources().getIdentifier(name, "array", PACKAGE));
        }
        // With this extra, an EXPAND is followed by a save, which is why it gives two broadcasts.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    // the broadcasts so far, as "ACTION" or "ACTION STATUS"
    private List<String> heard() {
        List<String> heard = new ArrayList<>();
        for (Intent intent : broadcasts) {
            String action = intent.getAction();
            String status = intent.getStringExtra(EXTRA + "STATUS");
            heard.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
        }
        return heard;
    }

    // starts the intents and waits for the number of broadcasts that they give
    private void run(int answers, Intent... intents) {
        // Counts from the current size, because earlier broadcasts stay in the list.
        int expected = broadcasts.size() + answers;
        for (Intent intent : intents) {
            host.app.startService(intent);
        }
        // Waits for at least the expected count, so extra broadcasts do not stall it.
        host.await(() -> broadcasts.size() >= expected);
    }

    /**
     * Invokes the first declared method with the name as a static method, whatever its parameters
     * are.
     */
    private Object call(String method, Object... args) throws Exception {
        for (Method candidate : manager.getDeclaredMethods()) {
            if (candidate.getName().equals(method)) {
                candidate.setAccessible(true);
                return candidate.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /**
     * Managers call their stored status reader readStatus or getStoredStatus, so both names are
     * tried in turn.
     */
    private PlaylistStatus status() throws Exception {
        for (String reader : new String[] {"readStatus", "getStoredStatus"}) {
            try {
                return (PlaylistStatus) call(reader, host.app);
            } catch (NoSuchMethodException e) {
                // this manager names it the other way
            }
        }
        throw new AssertionError("no status reader");
    }

    /**
     * Gives the manager an empty current playlist under the screen's name for EXPAND to fill.
     */
    private void publishEmptyPlaylist() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
        builder.name = screen + "/playlist";
        call("setCurrentPlaylist", builder.build());
    }

    @Test
    public void loadWithoutASavedFileIsNotFound() throws Exception {
        run(1, start("LOAD"));

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), heard());
        // A missing file sets the stored status to NOT_FOUND as well as broadcasting it.
        assertEquals(PlaylistStatus.NOT_FOUND, status());
    }

    @Test
    public void expandSavesThePlaylistThatLoadReadsBack() throws Exception {
        publishEmptyPlaylist();
        run(2, start("EXPAND"));

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard());
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(new File(host.app.getFilesDir(), screen + "_playlist.json").exists());
        Playlist expanded = (Playlist) call("getCurrentPlaylist");
        // The last expanded item is a bundled asset, and no item has the url list.m3u.
        assertEquals(AudioItem.Type.ASSET, expanded.getItem(expanded.size() - 1).type);
        assertEquals(-1, expanded.indexOfUrl("list.m3u"));

        // Clearing the current playlist makes the LOAD read it back from the saved file.
        call("setCurrentPlaylist", (Playlist) null);
        run(1, start("LOAD"));
        Playlist loaded = (Playlist) call("getCurrentPlaylist");
        // heard is never cleared, so the load's broadcast is the third one, at index 2.
        assertEquals("PLAYLIST_LOADED", heard().get(2));
        assertEquals(PlaylistStatus.FRESH, status());
        // The loaded playlist matches the expanded one in both content and order.
        assertTrue(loaded.isSamePlaylist(expanded) && loaded.isSameOrder(expanded));

        // The 5 ms sleep makes the file older than the 1 ms maximum age, so that LOAD reports
        // STALE.
        Thread.sleep(5);
        run(1, start("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals("PLAYLIST_NOT_LOADED STALE", heard().get(3));
    }

    @Test
    public void saveWithoutAPlaylistFails() throws Exception {
        call("setCurrentPlaylist", (Playlist) null);
        run(1, start("SAVE"));

        assertEquals(Arrays.asList("ERROR ERROR_SAVING"), heard());
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
    }

    @Test
    public void anExpandAfterCancelEndsCancelledWithOneError() throws Exception {
        publishEmptyPlaylist();
        // the LOAD behind the EXPAND marks the end of its broadcasts
        run(2, start("CANCEL"), start("EXPAND"), start("LOAD"));

        // Only one cancelled-expanding error comes before the LOAD's broadcast.
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING", "ERROR CANCELLED_LOADING"), heard());
        // The cancelled EXPAND left the current playlist empty.
        assertEquals(0, ((Playlist) call("getCurrentPlaylist")).size());
    }
}
