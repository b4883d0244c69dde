/*
 * Runs on the IntentService worker thread, one request at a time. It reads the named file whole,
 * parses it with AudioCacheMap.fromJson and broadcasts the outcome, always echoing FILENAME so a
 * receiver can tell which file the answer is for.
 */
package com.lanretec.doasholat.carasholat;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the map that AudioCacheSaver wrote to FILENAME and reports LOADED (with AUDIO_CACHE),
 * CANCELLED (the service was stopped meanwhile) or ERROR by broadcast. A file not written yet is
 * a new, empty cache.
 */
public class AudioCacheLoader extends IntentService
{
    private static final String EXTRA = "com.lanretec.doasholat.carasholat.extra.";

    /**
     * Set by onDestroy on the main thread while onHandleIntent may still run on the worker thread,
     * hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        Intent done = new Intent();
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(EXTRA + "FILENAME", fileName);
        String result = "LOADED";
        try (InputStream in = openFileInput(fileName)) {
            ByteArrayOutputStream json = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                json.write(buffer, 0, n);
            }
            done.putExtra(EXTRA + "AUDIO_CACHE", AudioCacheMap.fromJson(json.toString("UTF-8")));
        } catch (FileNotFoundException e) {
            done.putExtra(EXTRA + "AUDIO_CACHE", new AudioCacheMap());
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        // This is checked after the work, so a stop during the read drops any map and reports
        // CANCELLED even when the read succeeded.
        if (cancelled) {
            done.removeExtra(EXTRA + "AUDIO_CACHE");
            result = "CANCELLED";
        }
        done.setAction("com.lanretec.doasholat.carasholat.AudioCacheLoader.broadcast." + result);
        sendBroadcast(done);
    }
}
