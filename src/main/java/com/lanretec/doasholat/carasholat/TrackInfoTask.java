package com.lanretec.doasholat.carasholat;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A background load of a track's info, which a screen keeps while it runs so that it can cancel
 * it. The tag readers hand the tags to a Listener.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
    public interface Listener {
        void onTrackInfoLoaded(String title, String artist, String album, String year);
    }

    // title, artist, album and year from the retriever's source; none when it cannot be read
    static String[] readTags(MediaMetadataRetriever retriever) {
        String[] tags = new String[4];
        try {
            tags = new String[] {
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // the source has no tags that can be read
        }
        return tags;
    }
}
