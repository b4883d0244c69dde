/*
 * Fetches a live stream's statistics on a background thread from /7.html on the stream's own
 * scheme, host and port. It parses the page into a StreamMetadata and hands it, or an error code,
 * to the listener on the UI thread. doInBackground stores the url and the errorCode that
 * onPostExecute later reads. Each null result follows a write of errorCode, while any exception
 * other than an IOException or NumberFormatException leaves the method uncaught.
 */
package com.lanretec.doasholat.carasholat;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the statistics of a live stream from its server's SHOUTcast page
 * <scheme>://<host>:<port>/7.html. The listener hears the statistics or an error code.
 */
public class StreamMetadataTask extends TrackInfoTask<String, StreamMetadata>
{
    public interface Listener {
        void onMetadataLoaded(StreamMetadata metadata);

        void onMetadataError(String url, int errorCode);
    }

    // the server cannot be reached
    public static final int ERROR_UNREACHABLE = -1;
    // the server answers, but not with a page
    public static final int ERROR_HTTP_STATUS = -2;
    // the page is not a 7.html
    public static final int ERROR_NOT_7_HTML = -3;

    private final Listener listener;
    private String url;
    /**
     * Written on the background thread and read in onPostExecute on the main thread; volatile
     * makes the background write visible there.
     */
    private volatile int errorCode;

    public StreamMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        // Kept in the field so that an error report can name the url that failed.
        url = urls[0];
        Uri stream = Uri.parse(url);
        HttpURLConnection connection = null;
        try {
            // getPort answers -1 when the url names no port, so the scheme's default port is used.
            // A stream on host h, port 8000, path /live gives h:8000/7.html, and the stream's path
            // is always dropped.
            URL page = new URL(stream.getScheme() + "://" + stream.getHost()
                    + ((stream.getPort() != -1) ? ":" + stream.getPort() : "") + "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            // SHOUTcast servers answer 7.html to browsers, and send the stream to players
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // getResponseCode throws an IOException when the host cannot be reached, which ends in
            // ERROR_UNREACHABLE rather than ERROR_HTTP_STATUS.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_HTTP_STATUS;
                return null;
            }
            StringBuilder body = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    body.append(line);
                }
            }
            // Removes every tag, then splits with a limit of 7 so that the seventh field keeps its
            // own commas. "<body>5,1,12,32,4,128,A, B</body>" gives six numbers and the text "A,
            // B"; fewer than six commas is refused.
            String[] fields = body.toString().replaceAll("<[^>]*>", "").split(",", 7);
            if (fields.length < 7) {
                errorCode = ERROR_NOT_7_HTML;
                return null;
            }
            int[] numbers = new int[6];
            for (int i = 0; i < numbers.length; i++) {
                // A field that is not an integer, including one left empty, throws
                // NumberFormatException and is reported as ERROR_NOT_7_HTML.
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
            return new StreamMetadata(numbers, fields[6].trim());
        } catch (NumberFormatException e) {
            errorCode = ERROR_NOT_7_HTML;
        } catch (IOException e) {
            errorCode = ERROR_UNREACHABLE;
        } finally {
            // Runs on every path, including the early returns, so no connection is left open.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        // A null result means doInBackground set errorCode before returning.
        if (metadata != null) {
            listener.onMetadataLoaded(metadata);
        } else {
            listener.onMetadataError(url, errorCode);
        }
    }
}
