/*
 * Reads the tags of a single bundled track: doInBackground points a MediaMetadataRetriever at the
 * asset, readTags turns it into an array, and onPostExecute hands the first four entries to the
 * listener.
 */
package com.lanretec.doasholat.carasholat;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a bundled track.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]>
{
    private final Listener listener;

    public AssetTrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length pick the asset's bytes out of the file that holds it, and only
            // files[0] is read.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
        } catch (RuntimeException e) {
            // no tags: readTags answers none
        }
        return readTags(retriever);
    }

    @Override
    protected void onPostExecute(String[] tags) {
        listener.onTrackInfoLoaded(tags[0], tags[1], tags[2], tags[3]);
    }
}
