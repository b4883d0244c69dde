/*
 * Serialises the map with toJson and writes it as UTF-8 to the app's private file FILENAME,
 * replacing any earlier content. It then broadcasts the result with FILENAME echoed so a receiver
 * can match it to its request.
 */
package com.lanretec.doasholat.carasholat;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AUDIO_CACHE map to FILENAME in the app's files and reports SAVED, CANCELLED (the
 * service was stopped meanwhile) or ERROR by broadcast.
 */
public class AudioCacheSaver extends IntentService
{
    private static final String EXTRA = "com.lanretec.doasholat.carasholat.extra.";

    /**
     * Written by onDestroy on the main thread and read by the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = intent.getParcelableExtra(EXTRA + "AUDIO_CACHE");
        String result = "SAVED";
        // Checked only before writing, so a stop during the write still ends in SAVED or ERROR.
        if (cancelled) {
            result = "CANCELLED";
        } else {
            try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                out.write(map.toJson().getBytes("UTF-8"));
            } catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }
        // The map itself is not sent back, only the file name and the result, which forms the last
        // part of the action.
        Intent done = new Intent("com.lanretec.doasholat.carasholat.AudioCacheSaver.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(EXTRA + "FILENAME", fileName);
        sendBroadcast(done);
    }
}
