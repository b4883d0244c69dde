/*
 * Each request runs on the IntentService worker thread, one after another, while a cancel intent
 * is caught at once in onStartCommand on the main thread. The cancelled URI is kept in a volatile
 * field. The worker checks that field twice: before it starts a queued request, and before it
 * writes each buffer in copy. Every broadcast carries the source URI, the target path and the
 * autoplay flag of its request back to the receivers.
 */
package com.lanretec.doasholat.carasholat;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI into TO_PATH over HTTP(S), one request at a time, and reports DOWNLOADING,
 * DOWNLOADED, CANCELLED or ERROR by broadcast. A CANCEL intent for the URI being downloaded stops
 * it and removes the partial file.
 */
public class FileDownloader extends IntentService
{
    /**
     * Action of a cancel request; its FROM_URI extra names the download to stop.
     */
    private static final String ACTION_CANCEL = "com.lanretec.doasholat.carasholat.FileDownloader.action.CANCEL";
    /**
     * Prefix of every extra name, in requests and broadcasts alike, e.g. EXTRA + "FROM_URI".
     */
    private static final String EXTRA = "com.lanretec.doasholat.carasholat.extra.";

    // the URI whose download was asked to stop
    private volatile String cancelledUri;

    public FileDownloader() {
        // The name passed to IntentService names its worker thread, on which onHandleIntent runs.
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is taken at once, so it reaches the download that the worker is running.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Only one cancel is held, so a later cancel for another URI replaces this one before
            // the worker sees it.
            cancelledUri = intent.getStringExtra(EXTRA + "FROM_URI");
        }
        // The superclass still queues the cancel intent, so onHandleIntent must ignore it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        boolean autoplay = intent.getBooleanExtra(EXTRA + "AUTOPLAY", false);
        // The cancel arrived while this request was still queued, so CANCELLED is sent without any
        // network work. Clearing the mark lets a later request for the same URI run.
        if (fromUri != null && fromUri.equals(cancelledUri)) {
            cancelledUri = null;
            broadcast("CANCELLED", fromUri, toPath, autoplay, null);
            return;
        }
        File file = new File(toPath);
        HttpURLConnection connection = null;
        try {
            // OVERWRITE defaults to false, so an existing file at TO_PATH ends as ERROR.
            if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
                throw new IOException("File exists: " + toPath);
            }
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Integer division keeps the status class: 204/100 = 2 passes, while 301/100 = 3 and
            // 404/100 = 4 fail.
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + connection.getResponseCode() + ": " + fromUri);
            }
            String mimeType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, e.g. "audio/mpeg; charset=x"
            // gives "audio/mpeg"; the list lookup is case-sensitive.
            if (mimeType != null && unacceptable != null && unacceptable.contains(mimeType.split(";")[0].trim())) {
                throw new IOException("Unacceptable type " + mimeType + ": " + fromUri);
            }
            // DOWNLOADING is sent once, after all checks pass and before any byte is written.
            broadcast("DOWNLOADING", fromUri, toPath, autoplay, null);
            if (copy(connection.getInputStream(), file, fromUri)) {
                broadcast("DOWNLOADED", fromUri, toPath, autoplay, null);
            } else {
                // copy returned false on a cancel, so the partial file is removed before CANCELLED
                // is reported.
                file.delete();
                broadcast("CANCELLED", fromUri, toPath, autoplay, null);
            }
        } catch (IOException e) {
            file.delete();
            // The exception message becomes the ERROR_MESSAGE extra of the broadcast.
            broadcast("ERROR", fromUri, toPath, autoplay, e.getMessage());
        } finally {
            // connection stays null when the failure happened before it was opened.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // copies the stream into the file; false when the download was cancelled on the way
    private boolean copy(InputStream in, File file, String fromUri) throws IOException {
        // Try-with-resources closes both streams on every exit, the early cancel return included.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) != -1; ) {
                // A cancel takes effect within one buffer read of 8192 bytes; the mark is cleared
                // so it stops only this download.
                if (fromUri.equals(cancelledUri)) {
                    cancelledUri = null;
                    return false;
                }
                out.write(buffer, 0, n);
            }
        }
        return true;
    }

    private void broadcast(String what, String fromUri, String toPath, boolean autoplay, String errorMessage) {
        // The action is a fixed prefix plus what, e.g. "...FileDownloader.broadcast.DOWNLOADED".
        Intent intent = new Intent("com.lanretec.doasholat.carasholat.FileDownloader.broadcast." + what);
        // Every category of a broadcast must be listed in a receiver's filter for it to match, so
        // receivers must declare CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", fromUri);
        intent.putExtra(EXTRA + "TO_PATH", toPath);
        intent.putExtra(EXTRA + "AUTOPLAY", autoplay);
        if (errorMessage != null) {
            intent.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        }
        sendBroadcast(intent);
    }
}
