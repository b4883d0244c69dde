/*
 * Robolectric tests of AudioService's playback with shadow media players. setUp makes every data
 * source last 3000 ms and gives the service a playlist of two bundled tracks. send starts the
 * service with an action and a track index, then runs the main looper so its broadcasts have
 * arrived. heard turns the recorded broadcasts into "ACTION value" lines and clears them, so each
 * call reports only what came after the last one. playFor advances the main looper's clock so that
 * tracks reach their end.
 */
package com.lanretec.doasholat.carasholat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String BROADCAST = "com.lanretec.doasholat.carasholat.broadcast.";
    private static final String EXTRA = "com.lanretec.doasholat.carasholat.extra.";

    private final TestHost host = new TestHost();
    private final AudioService service = host.service(AudioService.class);
    private final List<Intent> broadcasts = host.record(BROADCAST + "STATE_CHANGED", BROADCAST + "NOW_PLAYING_TEXT_CHANGED",
            BROADCAST + "POSITION_CHANGED", BROADCAST + "ERROR");
    private Playlist playlist;

    @Before
    public void setUp() {
        // Every data source, local or remote, reports a 3000 ms duration, which the tests and
        // playFor rely on.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(3000, 0));
        playlist = new Playlist("Audio214610/test", "test", new ArrayList<>(Arrays.asList(
                new AudioItem("One", "tone1.ogg", "", AudioItem.Type.ASSET),
                new AudioItem("Two", "tone2.ogg", "", AudioItem.Type.ASSET))));
        service.setPlaylist(playlist);
    }

    private void send(String action, int index) {
        host.app.startService(new Intent(action, null, host.app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", index));
        host.pump();
    }

    // the broadcasts so far, as "ACTION value"
    private List<String> heard() {
        List<String> heard = new ArrayList<>();
        for (Intent intent : broadcasts) {
            String action = intent.getAction().substring(BROADCAST.length());
            // Picks the extra that carries each action's value: STATE, SEEK_POSITION,
            // ERROR_MESSAGE or NOW_PLAYING_TEXT.
            Object value = intent.getExtras().get(EXTRA + (action.equals("STATE_CHANGED") ? "STATE"
                    : action.equals("POSITION_CHANGED") ? "SEEK_POSITION"
                    : action.equals("ERROR") ? "ERROR_MESSAGE" : "NOW_PLAYING_TEXT"));
            heard.add(action + " " + value);
        }
        // Clearing lets each call return only the broadcasts sent since the last one.
        broadcasts.clear();
        return heard;
    }

    private void playFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void theControlsDriveThePlayer() {
        send(service.actionPlay(), 0);
        // A play sets the now-playing text first, then goes from Preparing to Playing.
        assertEquals(Arrays.asList("NOW_PLAYING_TEXT_CHANGED One", "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), heard());
        assertEquals("One", service.getNowPlayingText());
        assertEquals(3000, service.getDuration());

        // -1 fills the index for actions that take no track.
        send(service.actionPause(), -1);
        assertEquals(Arrays.asList("STATE_CHANGED Paused"), heard());
        service.seekTo(1000);
        // The seek is reported only once the looper runs.
        playFor(10);
        assertEquals(Arrays.asList("POSITION_CHANGED 1000"), heard());
        assertEquals(1000, service.getPosition());

        send(service.actionPlay(), 0);
        assertEquals(Arrays.asList("STATE_CHANGED Playing"), heard());
        send(service.actionNext(), -1);
        assertEquals("Two", service.getCurrentItem().title);
        send(service.actionPrevious(), -1);
        assertEquals("One", service.getCurrentItem().title);
        assertEquals(0, playlist.getCurrentIndex());

        heard();
        send(service.actionStop(), -1);
        assertEquals(Arrays.asList("STATE_CHANGED Stopped"), heard());
        // After a stop the position reads -1.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        send(service.actionPlay(), 1);
        // 3100 ms passes the 3000 ms duration, so the track ends; with the repeat mode left as it
        // is, the service then stops.
        playFor(3100);
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.actionPlay(), 1);
        playFor(3100);
        // ONE_TRACK plays index 1 again rather than moving on.
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        playFor(3100);
        // ALL_TRACKS wraps from the last track, index 1, back to index 0, and the next end moves
        // on to 1 again.
        assertEquals(0, playlist.getCurrentIndex());
        playFor(3100);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aTrackThatFailsIsRetriedThenReported() {
        String url = "http://localhost/broken.mp3";
        // Every attempt to prepare this url throws the IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("unreachable"));
        playlist = new Playlist("Audio214610/remote", "remote", new ArrayList<>(Arrays.asList(
                new AudioItem("Broken", url, "", AudioItem.Type.URL))));
        service.setPlaylist(playlist);

        send(service.actionPlay(), 0);

        List<String> heard = heard();
        // Three Preparing broadcasts mean the track was tried three times before the failure was
        // reported.
        assertEquals(3, heard.stream().filter(line -> line.equals("STATE_CHANGED Preparing")).count());
        // The error comes last and names the track's title.
        assertEquals("ERROR Unable to play Broken", heard.get(heard.size() - 1));
        assertTrue(service.isStopped());
    }
}
