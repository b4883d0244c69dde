/*
 * Reads the title, artist, album and year of a track at a url on a background thread, then hands
 * them to the listener on the UI thread.
 */
package com.lanretec.doasholat.carasholat;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track.
 */
public class UrlTrackInfoTask extends TrackInfoTask<String, String[]>
{
    private final Listener listener;

    public UrlTrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A failure here is swallowed so that readTags still runs and answers what it can,
            // which is four nulls when its calls throw.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
        } catch (RuntimeException e) {
            // no tags: readTags answers none
        }
        return readTags(retriever);
    }

    @Override
    protected void onPostExecute(String[] tags) {
        // readTags always answers a four-element array, so these indexes cannot go out of range.
        listener.onTrackInfoLoaded(tags[0], tags[1], tags[2], tags[3]);
    }
}
