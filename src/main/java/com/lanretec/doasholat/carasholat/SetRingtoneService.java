/*
 * For each request the track is opened as an asset under the given folder or as a URL stream. A
 * new media-store audio entry is then added, flagged for the chosen sound type, and the bytes are
 * copied into it. Only after the copy is that entry set as the system default. Any IOException or
 * RuntimeException on the way turns the result broadcast into ERROR.
 */
package com.lanretec.doasholat.carasholat;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm: copies it (bundled or remote) into
 * the public Ringtones, Notifications or Alarms folder through the media store and makes it the
 * default sound of that type. Broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService
{
    /**
     * Prefix of both the extra names and the result actions, e.g. NAME + ".RINGTONE_SET".
     */
    private static final String NAME = "com.lanretec.doasholat.carasholat.SetRingtoneService";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(NAME + ".AUDIO_ITEM");
        String folder = intent.getStringExtra(NAME + ".AUDIO_FOLDER");
        // A request without a type sets the ringtone.
        int type = intent.getIntExtra(NAME + ".RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = ".RINGTONE_SET";
        // The asset path joins folder and url, e.g. "x" and "a.mp3" give "x/a.mp3"; with no folder
        // the url alone is used.
        try (InputStream in = item.isAsset()
                ? getAssets().open((folder != null && folder.length() > 0) ? folder + "/" + item.url : item.url)
                : new URL(item.url).openStream()) {
            // Any type other than alarm or notification goes to the Ringtones folder.
            String directory = (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
                    : (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // The display name is the URL's last path segment, e.g. "a/b.mp3" gives "b.mp3".
            String name = Uri.parse(item.url).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            // For the three known types exactly one flag is true; for any other value all three
            // are false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri;
            // From Android 10 the media store places the file in the public folder; before, the app does
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                // Before Android 10 the app names the file path itself through DATA, so the public
                // folder is created first.
                file.getParentFile().mkdirs();
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            if (uri == null) {
                // A refused insert is raised as an IOException so that it is reported like any
                // other failure.
                throw new IOException("The media store did not take " + name);
            }
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            // The default is set only after the output stream has been fully written and closed.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught too, so a missing AUDIO_ITEM extra (a null item) also
            // ends as ERROR.
            result = ".ERROR";
        }
        // The result broadcast carries no extras; receivers tell success from failure only by the
        // action.
        Intent done = new Intent(NAME + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(done);
    }
}
