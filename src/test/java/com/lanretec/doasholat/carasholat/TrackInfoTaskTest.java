/*
 * Tests, under Robolectric, that the metadata and tag tasks report to their listeners. Each
 * listener adds one line of text to the shared list, and the tests wait for it, remove it and
 * compare it. Stream statistics come from an HTML page served by a local test host, and audio tags
 * come from metadata registered on the shadow retriever.
 */
package com.lanretec.doasholat.carasholat;

import static org.junit.Assert.assertEquals;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /**
     * Closed after each test, so no served page is left open into the next test.
     */
    private final TestHost host = new TestHost();
    private final List<String> heard = new ArrayList<>();

    @After
    public void tearDown() {
        host.close();
    }

    private final StreamMetadataTask.Listener metadataListener = new StreamMetadataTask.Listener() {
        @Override
        public void onMetadataLoaded(StreamMetadata m) {
            // For the page body "12,1,30,100,9,128,Artist - Song, live" the test expects "12 1 30
            // 100 9 128 Artist - Song, live", so the title keeps its comma.
            heard.add(m.currentListeners + " " + m.status + " " + m.peakListeners + " " + m.maxListeners + " "
                    + m.uniqueListeners + " " + m.bitrate + " " + m.getStreamTitle());
        }

        @Override
        public void onMetadataError(String url, int errorCode) {
            heard.add(url + " " + errorCode);
        }
    };

    private final TrackInfoTask.Listener tagListener =
            (title, artist, album, year) -> heard.add(title + " / " + artist + " / " + album + " / " + year);

    private String fetch(String streamUrl) {
        new StreamMetadataTask(metadataListener).execute(streamUrl);
        // Waits until a listener callback has added a line; removing it keeps the list empty for
        // the next call.
        host.await(() -> !heard.isEmpty());
        return heard.remove(0);
    }

    @Test
    public void streamStatisticsComeFromThe7HtmlPage() throws Exception {
        String page = host.serve("/7.html", "text/html",
                "<html><body>12,1,30,100,9,128,Artist - Song, live</body></html>".getBytes("UTF-8"), 0);
        // Only "/7.html" is served, but the task is given the "/stream" URL on the same host, so
        // the test expects the task to read the page from there.
        assertEquals("12 1 30 100 9 128 Artist - Song, live", fetch(page.replace("/7.html", "/stream")));

        TestHost other = new TestHost();
        String notAPage = other.serve("/7.html", "text/html", "<html>Hello</html>".getBytes("UTF-8"), 0);
        // A page without the comma-separated fields is expected to be reported as an error with
        // code -3.
        assertEquals(notAPage + " -3", fetch(notAPage));
        other.close();

        int closedPort;
        // The port is bound and then released, so nothing is listening on it and the task is
        // expected to report -1.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String unreachable = "http://127.0.0.1:" + closedPort + "/stream";
        assertEquals(unreachable + " -1", fetch(unreachable));
    }

    @Test
    public void tagReadersHandTheTagsToTheListener() throws Exception {
        // Keys each file-descriptor data source as "asset@" plus its offset, so metadata added
        // under that key is found for the opened asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor file = host.app.getAssets().openFd("Audio214610/tone1.ogg");
        String asset = "asset@" + file.getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Maker");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        new AssetTrackInfoTask(tagListener).execute(file);
        host.await(() -> !heard.isEmpty());
        assertEquals("Tone / Maker / Tones / 2020", heard.remove(0));

        String url = "http://localhost/remote.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Remote");
        new UrlTrackInfoTask(tagListener).execute(url);
        host.await(() -> !heard.isEmpty());
        // Only a title is registered for this URL, so the artist, album and year come through as
        // null.
        assertEquals("Remote / null / null / null", heard.remove(0));
    }
}
