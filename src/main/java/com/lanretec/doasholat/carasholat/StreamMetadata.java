package com.lanretec.doasholat.carasholat;

/**
 * The statistics of a SHOUTcast stream, as its 7.html page gives them:
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
public class StreamMetadata
{
    private static final StreamMetadata EMPTY = new StreamMetadata(new int[6], "");

    public final int currentListeners;
    // 1 while the stream is up
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String streamTitle;

    StreamMetadata(int[] numbers, String streamTitle) {
        this.currentListeners = numbers[0];
        this.status = numbers[1];
        this.peakListeners = numbers[2];
        this.maxListeners = numbers[3];
        this.uniqueListeners = numbers[4];
        this.bitrate = numbers[5];
        this.streamTitle = streamTitle;
    }

    // the one instance that stands for no statistics
    public static StreamMetadata empty() {
        return EMPTY;
    }

    public String getStreamTitle() {
        return streamTitle;
    }
}
