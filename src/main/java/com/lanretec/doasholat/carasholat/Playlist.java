package com.lanretec.doasholat.carasholat;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen, with the current track and the shuffle and repeat modes. Its id is
 * the builder's name, "folder/file", where folder is the assets folder of its bundled tracks.
 */
public class Playlist
{
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    /** Why the playlist moves on: a press of next, or the end of the current track. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    // the seed of every shuffle until the next hand-over, so that copies of a playlist that are
    // shuffled meanwhile keep one order
    private static long shuffleSeed = new Random().nextLong();
    // the application, whose assets hold the bundled .m3u playlists that expansion reads
    private static Context appContext;

    public final String id;
    public final String title;
    public final String folder;
    public String creator = "";
    public String info = "";
    public String annotation = "";
    public String image = "";
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    private final List<AudioItem> items;
    private int currentIndex = -1;
    public int currentPosition;

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.folder = id.contains("/") ? id.substring(0, id.lastIndexOf('/')) : "";
        this.items = items;
    }

    // a playlist hand-over begins: shuffles from now on share a new seed
    public static synchronized void beginSync() {
        shuffleSeed = new Random().nextLong();
    }

    // whether the arrays name an .m3u playlist that expansion replaces by its tracks
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        appContext = context.getApplicationContext();
        String[] types = context.getResources().getStringArray(typesArrayId);
        String[] files = context.getResources().getStringArray(filesArrayId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.fromName(types[i]) == AudioItem.Type.PLAYLIST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    // the cache key of the track: its url
    public String keyAt(int index) {
        return isValidIndex(index) ? items.get(index).url : "";
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSame(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    // the same playlist, whatever its tracks' order or current track
    public boolean isSamePlaylist(Playlist other) {
        return (other != null) && id.equals(other.id);
    }

    // the same tracks in the same order
    public boolean isSameOrder(Playlist other) {
        if ((other == null) || (other.size() != size())) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSame(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    // the same playlist in the same order at the same track
    public boolean matches(Playlist other) {
        return isSamePlaylist(other) && isSameOrder(other) && (currentIndex == other.currentIndex);
    }

    // puts the tracks in a random order; the current track stays current
    public void shuffle() {
        AudioItem current = getCurrentItem();
        synchronized (Playlist.class) {
            Collections.shuffle(items, new Random(shuffleSeed));
        }
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    // moves to the track before the current one, from the first to the last
    public int previous() {
        if (!items.isEmpty()) {
            currentIndex = (currentIndex > 0) ? currentIndex - 1 : items.size() - 1;
        }
        return currentIndex;
    }

    /**
     * Moves to the next track and returns its index. At the end of a track, repeating one track
     * stays on it, and after the last track the playlist ends (-1) unless it repeats all tracks,
     * when it starts again (in a new order when shuffled). A press of next always moves on.
     */
    public int advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return -1;
        }
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return currentIndex;
        }
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else if (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                currentIndex = -1;
                shuffle();
            }
            currentIndex = 0;
        } else {
            return -1;
        }
        return currentIndex;
    }

    private static List<AudioItem> readTracks(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
        Resources resources = context.getResources();
        String[] files = resources.getStringArray(filesId);
        String[] titles = resources.getStringArray(titlesId);
        String[] descriptions = resources.getStringArray(descriptionsId);
        String[] types = resources.getStringArray(typesId);
        List<AudioItem> tracks = new ArrayList<AudioItem>();
        for (int i = 0; i < files.length; i++) {
            tracks.add(new AudioItem(titles[i], files[i], descriptions[i], AudioItem.Type.fromName(types[i])));
        }
        return tracks;
    }

    /**
     * Builds a screen's playlist, from its resource arrays or, empty, as the target of an
     * expansion.
     */
    public static class PlaylistBuilder {
        public String name;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        private List<AudioItem> tracks = new ArrayList<AudioItem>();

        public PlaylistBuilder(Context context) {
            appContext = context.getApplicationContext();
        }

        // takes the tracks as the arrays give them, without expanding any
        public PlaylistBuilder fromResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            tracks = readTracks(context, filesId, titlesId, descriptionsId, typesId);
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(name, name, tracks);
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /**
     * Builds the playlist of the given arrays with each .m3u entry (bundled under the assets
     * folder, or at an http(s) URL) replaced by its tracks.
     */
    public static class PlaylistExpander {
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        private final String id;
        private final String title;
        public String creator = "";
        public String info = "";
        public String annotation = "";
        public String image = "";
        // the playing state that the expanded playlist takes over
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public int currentIndex = -1;
        public int currentPosition;
        private volatile State state = State.PENDING;
        private final List<String[]> entries = new ArrayList<String[]>();

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                entries.add(new String[] {files[i], titles[i], descriptions[i], types[i]});
            }
            return this;
        }

        // the expanded playlist, or null when an .m3u cannot be read or the expansion is cancelled
        public Playlist build() {
            if (state == State.CANCELLED) {
                return null;
            }
            state = State.RUNNING;
            Playlist playlist = new Playlist(id, title, new ArrayList<AudioItem>());
            try {
                for (String[] entry : entries) {
                    AudioItem.Type type = AudioItem.Type.fromName(entry[3]);
                    if (state == State.CANCELLED) {
                        return null;
                    } else if (type == AudioItem.Type.PLAYLIST) {
                        playlist.items.addAll(readM3u(playlist.folder, entry[0], entry[2]));
                    } else {
                        playlist.items.add(new AudioItem(entry[1], entry[0], entry[2], type));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                if (state == State.RUNNING) {
                    state = State.DONE;
                }
            }
            playlist.creator = creator;
            playlist.info = info;
            playlist.annotation = annotation;
            playlist.image = image;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.setCurrentIndex(currentIndex);
            playlist.currentPosition = currentPosition;
            return playlist;
        }

        // the tracks of an .m3u: #EXTINF gives a title; relative paths are taken from its place
        private static List<AudioItem> readM3u(String folder, String file, String description) throws IOException {
            boolean remote = file.startsWith("http://") || file.startsWith("https://");
            InputStream in = remote ? new URL(file).openStream()
                    : appContext.getAssets().open(folder.length() > 0 ? folder + "/" + file : file);
            List<AudioItem> tracks = new ArrayList<AudioItem>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
                String trackTitle = null;
                for (String line; (line = reader.readLine()) != null; ) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:") && line.contains(",")) {
                        trackTitle = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        boolean absolute = line.startsWith("http://") || line.startsWith("https://");
                        String url = absolute ? line : remote ? new URL(new URL(file), line).toString()
                                : (file.contains("/") ? file.substring(0, file.lastIndexOf('/') + 1) : "") + line;
                        String name = (trackTitle != null) ? trackTitle : url.substring(url.lastIndexOf('/') + 1);
                        tracks.add(new AudioItem(name, url, description,
                                (absolute || remote) ? AudioItem.Type.URL : AudioItem.Type.ASSET));
                        trackTitle = null;
                    }
                }
            }
            return tracks;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files; timestamp is the time of the save.
     */
    public static class PlaylistLoader {
        public enum FileState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile FileState state = FileState.PENDING;
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void readFile(Context context, String name) throws IOException {
            state = FileState.RUNNING;
            try (InputStream in = context.openFileInput(name)) {
                StringBuilder text = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                for (String line; (line = reader.readLine()) != null; ) {
                    text.append(line).append('\n');
                }
                json = new JSONObject(text.toString());
                timestamp = json.getLong("timestamp");
                finish(FileState.DONE);
            } catch (FileNotFoundException e) {
                finish(FileState.FAILED);
                throw e;
            } catch (JSONException | IOException e) {
                finish(FileState.FAILED);
                throw new IOException("Unreadable playlist " + name, e);
            }
        }

        // the playlist that readFile read
        public Playlist createPlaylist(Context context) throws IOException {
            try {
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("title"), track.getString("url"),
                            track.getString("description"), AudioItem.Type.fromName(track.getString("type")));
                    item.artist = track.getString("artist");
                    item.album = track.getString("album");
                    item.year = track.getString("year");
                    items.add(item);
                }
                Playlist read = new Playlist(json.getString("id"), json.getString("title"), items);
                read.creator = json.getString("creator");
                read.info = json.getString("info");
                read.annotation = json.getString("annotation");
                read.image = json.getString("image");
                read.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                read.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                read.setCurrentIndex(json.getInt("currentIndex"));
                return read;
            } catch (JSONException e) {
                throw new IOException("Unreadable playlist", e);
            }
        }

        public void writeFile(Context context, String name) throws IOException {
            state = FileState.RUNNING;
            try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("title", item.title).put("url", item.url)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("type", item.type.typeName));
                }
                timestamp = System.currentTimeMillis();
                JSONObject saved = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("title", playlist.title).put("creator", playlist.creator).put("info", playlist.info)
                        .put("annotation", playlist.annotation).put("image", playlist.image)
                        .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.currentIndex).put("tracks", tracks);
                out.write(saved.toString().getBytes("UTF-8"));
                finish(FileState.DONE);
            } catch (JSONException | IOException e) {
                finish(FileState.FAILED);
                throw new IOException("Unable to write playlist " + name, e);
            }
        }

        // the end of a read or write, unless it was cancelled meanwhile
        private void finish(FileState end) {
            if (state != FileState.CANCELLED) {
                state = end;
            }
        }

        public boolean isPending() {
            return state == FileState.PENDING;
        }

        public boolean isRunning() {
            return state == FileState.RUNNING;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public boolean isFailed() {
            return state == FileState.FAILED;
        }
    }
}
