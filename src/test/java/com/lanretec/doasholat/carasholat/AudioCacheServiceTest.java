/*
 * Robolectric tests of AudioCacheService driven through its start intents and its direct methods.
 * The tests serve bytes from a local url and record every cache broadcast in order of arrival. The
 * helpers filter that record by action or turn the STATUS_CHANGE broadcasts into a list of states.
 * Each test waits for the broadcast or status that ends its job before checking files and cache
 * entries. tearDown closes the host after each test.
 */
package com.lanretec.doasholat.carasholat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.lanretec.doasholat.carasholat.CacheItem.CacheItemState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String BROADCAST = "com.lanretec.doasholat.carasholat.AudioCache.broadcast.";
    private static final String EXTRA = "com.lanretec.doasholat.carasholat.extra.";

    private final TestHost host = new TestHost();
    private final AudioCacheService cache = host.bindable(AudioCacheService.class);
    /**
     * All eight broadcasts go into one list, in order of arrival, which the helpers below filter.
     */
    private final List<Intent> broadcasts = host.record(BROADCAST + "STATUS_CHANGE", BROADCAST + "DOWNLOADING",
            BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "ERROR", BROADCAST + "DELETED",
            BROADCAST + "SAVED", BROADCAST + "LOADED");

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Every intent carries AUTOPLAY set to true, which the test of a finished download expects to
     * see passed back.
     */
    private void start(String action, String extra, String value) {
        Intent intent = new Intent("com.lanretec.doasholat.carasholat.AudioCache.action." + action, null,
                host.app, AudioCacheService.class);
        intent.putExtra(EXTRA + extra, value);
        intent.putExtra(EXTRA + "AUTOPLAY", true);
        host.app.startService(intent);
    }

    /**
     * Keeps the order of arrival, so get(0) is the first broadcast of that action.
     */
    private List<Intent> received(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if ((BROADCAST + action).equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    /**
     * A STATUS_CHANGE without a STATUS extra adds a null to the list.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : received("STATUS_CHANGE")) {
            states.add(intent.getStringExtra(EXTRA + "STATUS"));
        }
        return states;
    }

    /**
     * Serves 4096 zero bytes at the path with the given pause and starts a download of it,
     * returning the url to check against.
     */
    private String download(String path, String type, int pauseMillis) {
        String url = host.serve(path, type, new byte[4096], pauseMillis);
        start("DOWNLOAD", "FROM_URI", url);
        return url;
    }

    @Test
    public void downloadStoresTheFileAndReportsEachState() {
        String url = download("/a.mp3", "audio/mpeg", 0);
        host.await(() -> !received("DOWNLOADED").isEmpty());

        // The exact list also proves that no state was skipped, repeated or sent out of order.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states());
        Intent downloading = received("DOWNLOADING").get(0);
        Intent downloaded = received("DOWNLOADED").get(0);
        assertEquals(url, downloading.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(cache.getFilePath(url), downloading.getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(url, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(cache.getFilePath(url), downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(downloaded.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        // The file length matches the 4096 bytes served, so the whole body was stored.
        assertEquals(4096, new File(cache.getFilePath(url)).length());
        assertTrue(cache.isCached(url));
    }

    @Test
    public void downloadOfACachedUrlSaysSoWithoutDownloading() {
        String url = download("/b.mp3", "audio/mpeg", 0);
        host.await(() -> !received("DOWNLOADED").isEmpty());
        String path = cache.getFilePath(url);

        start("DOWNLOAD", "FROM_URI", url);
        host.await(() -> !received("ALREADY_IN_CACHE").isEmpty());

        assertEquals(path, received("ALREADY_IN_CACHE").get(0).getStringExtra(EXTRA + "TO_PATH"));
        // Still one DOWNLOADING broadcast, from the first request, so the second request fetched
        // nothing.
        assertEquals(1, received("DOWNLOADING").size());
        assertEquals(CacheItemState.READY, cache.getStatus(url));
    }

    @Test
    public void anHtmlAnswerIsRefused() {
        // The body is still 4096 bytes, but its content type is text/html, so the download ends in
        // ERROR.
        String url = download("/page", "text/html; charset=utf-8", 0);
        host.await(() -> !received("ERROR").isEmpty());

        assertEquals(CacheItemState.ERROR, cache.getStatus(url));
        assertEquals(url, received("ERROR").get(0).getStringExtra(EXTRA + "FILE"));
        // The error message names the refused content type.
        assertTrue(received("ERROR").get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertFalse(cache.isCached(url));
        // No file is left at the path the url maps to.
        assertFalse(new File(cache.getFilePath(url)).exists());
    }

    @Test
    public void cancelStopsARunningDownload() {
        // The nonzero pause given to the server lets the test see the DOWNLOADING status before it
        // cancels.
        String url = download("/slow.mp3", "audio/mpeg", 200);
        host.await(() -> cache.getStatus(url) == CacheItemState.DOWNLOADING);

        cache.cancelDownload(url);
        host.await(() -> cache.getStatus(url) == CacheItemState.CANCELLED);

        assertFalse(new File(cache.getFilePath(url)).exists());
        // A cancelled download never announces that it finished.
        assertTrue(received("DOWNLOADED").isEmpty());
    }

    @Test
    public void deleteRemovesTheFileAndKeepsTheItem() {
        String url = download("/c.mp3", "audio/mpeg", 0);
        host.await(() -> !received("DOWNLOADED").isEmpty());
        String path = cache.getFilePath(url);

        start("DELETE", "FROM_URI", url);
        host.await(() -> !received("DELETED").isEmpty());

        assertFalse(new File(path).exists());
        assertEquals(path, received("DELETED").get(0).getStringExtra(EXTRA + "TO_PATH"));
        // Deleting removes the file but keeps the entry, with status READY and downloaded false.
        assertEquals(CacheItemState.READY, cache.getStatus(url));
        assertFalse(cache.getItem(url).downloaded);
        // An unknown url deletes nothing, answers false and is not added to the cache.
        assertFalse(cache.deleteCachedFile("http://127.0.0.1/unknown.mp3"));
        assertFalse(cache.contains("http://127.0.0.1/unknown.mp3"));
    }

    @Test
    public void aSavedCacheIsLoadedAgain() {
        // Puts an entry into the cache without a download, so the saved file has something to
        // carry.
        cache.setStatus("http://127.0.0.1/kept.mp3", CacheItemState.READY);
        start("SAVE_CACHE", "FILENAME", "first.dat");
        host.await(() -> !received("SAVED").isEmpty());

        cache.openCacheFile("second.dat");
        // Each load is counted by LOADED broadcasts; opening another file drops the entries that
        // were in the cache.
        host.await(() -> received("LOADED").size() == 1);
        assertFalse(cache.contains("http://127.0.0.1/kept.mp3"));

        cache.openCacheFile("first.dat");
        host.await(() -> received("LOADED").size() == 2);
        assertEquals("first.dat", received("LOADED").get(1).getStringExtra(EXTRA + "FILENAME"));
        // Loading the first file again brings back the entry as it was saved.
        assertEquals(CacheItemState.READY, cache.getStatus("http://127.0.0.1/kept.mp3"));
    }
}
