package com.lanretec.doasholat.carasholat;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio214663_PlaylistManager extends IntentService {

    public final static String ACTION_LOAD =
            "com.lanretec.doasholat.carasholat.Audio214663.PlaylistManager.action.LOAD";
    public final static String ACTION_EXPAND =
            "com.lanretec.doasholat.carasholat.Audio214663.PlaylistManager.action.EXPAND";
    public final static String ACTION_SAVE =
            "com.lanretec.doasholat.carasholat.Audio214663.PlaylistManager.action.SAVE";
    public final static String ACTION_CANCEL =
            "com.lanretec.doasholat.carasholat.Audio214663.PlaylistManager.action.CANCEL";

    public final static String BROADCAST_PLAYLIST_LOADED =
            "com.lanretec.doasholat.carasholat.Audio214663.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.lanretec.doasholat.carasholat.Audio214663.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_EXPANDED =
            "com.lanretec.doasholat.carasholat.Audio214663.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public final static String BROADCAST_PLAYLIST_SAVED =
            "com.lanretec.doasholat.carasholat.Audio214663.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public final static String BROADCAST_ERROR =
            "com.lanretec.doasholat.carasholat.Audio214663.PlaylistManager.broadcast.ERROR";

    public final static String EXTRA_FILES_RES_ID =
            "com.lanretec.doasholat.carasholat.PlaylistManager.extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID =
            "com.lanretec.doasholat.carasholat.PlaylistManager.extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID =
            "com.lanretec.doasholat.carasholat.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID =
            "com.lanretec.doasholat.carasholat.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public final static String EXTRA_FILENAME =
            "com.lanretec.doasholat.carasholat.PlaylistManager.extra.FILENAME";
    public final static String EXTRA_PLAYLIST_ID =
            "com.lanretec.doasholat.carasholat.PlaylistManager.extra.PLAYLIST_ID";
    public final static String EXTRA_MAX_AGE_MILLISECS =
            "com.lanretec.doasholat.carasholat.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public final static String EXTRA_SAVE_AFTER_EXPANDING =
            "com.lanretec.doasholat.carasholat.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public final static String EXTRA_STATUS =
            "com.lanretec.doasholat.carasholat.PlaylistManager.extra.STATUS";

    // Nama SharedPreferences tempat status disimpan
    private final static String PREFS_NAME =
            "com.lanretec.doasholat.carasholat.Audio214663.PlaylistManager";


    // Durasi default untuk playlist yang di-cache,
    // yaitu 24 jam = 60 mnt/jam * 60 dtk/mnt * 1000 msec/det * 24 jam
    private final static long DEFAULT_MAX_AGE_MILLISECS = 60L * 60L * 1000L * 24L;

    // Statis reference ke playlist yang sedang digunakan oleh player
    private static Playlist currentPlaylist;
    // NOTE: apakah ini bikin leak, kalau memory hold ke context lain gitu?
    // Seharusnya gak mungkin... karena dalam IntentService, gak memory apapun
    // dari onHandleIntent yang ke-hold, dan IntentService .. gak ke-hold.

    // File untuk menyimpan playlist
    private volatile Playlist.PlaylistLoader playlistFile;

    // PlaylistBuilder yang dipakai untuk membentuk playlist
    private volatile Playlist.PlaylistExpander expander;

    // Menyatakan apakah proses loading/expanding di-cancel-kan
    private volatile boolean cancelled;

    /**
     * volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;



    public Audio214663_PlaylistManager() {
        // The name is used for the single worker thread; intents are handled one at a time in
        // arrival order.
        super("Audio214663_PlaylistManager");
    }

    /* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
     * * * * * * *          S T A T I C   M E T H O D S            * * * * * * *
     * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

    /**
     * Memeriksa apakah playlist saat ini adalah yang sedang di-expand.
     * NOTE: Kalau playlist saat ini sudah di-expand duluan, kemudian
     * expand playlist yang lain lagi, dan dari Activity yang berbeda,
     * dia akan mengembalikan nilai yang salah! TODO
     */
    static boolean isExpanding(ContextWrapper context) {
        // The status comes from SharedPreferences, not from a service instance, so it reflects the
        // last request of any caller, whichever playlist it concerned.
        return (getStoredStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Untuk memeriksa kondisi ketika  ada playlist yang sedang di-expand atau di-loading.
     * NOTE: Kalau playlist saat ini sudah di-expand duluan, kemudian expand playlist yang lain lagi, dan dari Activity yang berbeda,
     * dia akan mengembalikan nilai yang salah! TODO
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Untuk memeriksa kondisi disaat playlist sedang di-expand atau disimpan
     * NOTE: Kalau playlist saat ini sudah di-expand duluan, kemudian expand
     * playlist yang lain lagi, dan dari Activity yang berbeda, dia akan
     * mengembalikan nilai yang salah! TODO
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Untuk mengambil playlist terakhir.
     * NOTE: Once class ini dibunuh, variable ini hilang.
     * NOTE: playlist yang sama, masih mungkin di-save di suatu tempat.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Untuk memperbaharui playlist saat ini, tapi tidak menyimpannya
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }


    /* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
     * * * * * * *      I N S T A N C E   M E T H O D S    * * * * * * * * * *
     * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The file is left alone while saving so a write in progress can finish on destroy; only
        // reads, or writes from other actions, are marked cancelled.
        if (status != PlaylistStatus.SAVING && playlistFile != null) {
            if (playlistFile.isPending() || playlistFile.isRunning()) {
                playlistFile.state = Playlist.PlaylistLoader.FileState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Fungsi tambahan untuk melakukan request stop kepada thread
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // This runs on the main thread before the intent is queued, so the flags are set while
            // onHandleIntent may still be busy with an earlier request and can see them mid-task.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Memasang flag "stopped" dan kemudian men-signal
                // tugas-tugas yang sedang berjalan untuk berhenti
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Menghentikan service setelah cancel
                stopSelf();
            }
        }

        // Untuk onHandleIntent
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Method untuk mengeksekusi intent di worker thread
     */
    //Intent untuk memanage perintah mengenai playlist
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            // Memecahkan/memilih intent action apa yang sedang di eksekusi
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename;
                long maxAge;
                filename = intent.getStringExtra(EXTRA_FILENAME);
                maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                if (!TextUtils.isEmpty(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the null result, so a cancelled load reports
                    // CANCELLED_LOADING through BROADCAST_ERROR and not PLAYLIST_NOT_LOADED.
                    if (cancelled
                            || (playlistFile != null && playlistFile.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        // Cancelled di tengah-tengah jalan.
                        // Loading/expanding playlist di stop sekarang.

                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // Error, dan/atau tidak ada playlist saat ini.

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is the one set by loadPlaylist, such as STALE, NOT_FOUND
                        // or ERROR_LOADING, which tells receivers why nothing was loaded.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        // TODO tangkap error string dan dengan jelas memberitahu
                        // User kenapa error yang terjadi

                        sendBroadcast(broadcastIntent);
                    } else {
                        // Playlist successfully loaded
                        // Update playlist saat ini, dan mengirim intent broadcast
                        // ke yang ber-"subscribed" untuk menyiagakan mereka.

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast so receivers calling
                            // getCurrentPlaylist already get the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    // No filename; can't load playlist

                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist newPlaylist;
                String filename;
                int filesId, titlesId, descriptionsId, trackTypesId;
                boolean saveExpandedPlaylist;

                newPlaylist = null;
                boolean JALAN = false;
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    // Sekarang kita bisa melakukan expand terhadap playlist tersebut.
                    // NOTE: Ada kemungkinan bahwa playlist tersebut berasal dari cache, dan tidak di-generate ulang.

                    filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then treats it as a failure,
                    // sets ERROR_SAVING and broadcasts an error after the expand succeeded.
                    saveExpandedPlaylist = (!"".equals(filename))
                            && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Nothing in this class resets cancelled to false, so after a cancel every
                    // later expand handled by the same instance ends here.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlist.id);
                        // An earlier request's expander, cancelled too, must not report this
                        // cancel again.
                        expander = null;
                    } else if (playlist != null) {
                        Resources rsc = getResources();
                        if (rsc != null) {
                            // The builder is kept in a field so onStartCommand and onDestroy can
                            // cancel it while build runs on the worker thread.
                            expander = new Playlist.PlaylistExpander(
                                    playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = rsc
                                        .getStringArray(filesId);

                                String[] titles = rsc
                                        .getStringArray(titlesId);

                                String[] descriptions = rsc
                                        .getStringArray(descriptionsId);

                                String[] trackTypesStr = rsc
                                        .getStringArray(trackTypesId);

                                // Play mode, index, position and repeat are copied from the old
                                // playlist so the expanded one resumes where playback was.
                                expander.shuffleMode = playlist.shuffleMode;
                                expander.currentIndex = playlist.getCurrentIndex();
                                expander.currentPosition = playlist.currentPosition;
                                expander.repeatMode = playlist.repeatMode;

                                newPlaylist = expander.addTracks(files, titles,
                                        descriptions, trackTypesStr)
                                        .build();

                            }
                        }
                    }

                    // The builder can be cancelled from the main thread during build, so its flag
                    // is checked after build even when the earlier check passed.
                    if (expander != null && expander.isCancelled()) {
                        // Cancelled pas ditengah-tengah ekspansi.
                        // Ekspansi playlist ngeberhentiin sekarang.
                        // NOTE: hampir mirip dengan block di atas lagi.

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else {
                        // Sukses melakukan ekspansi playlist atau gagal?

                        if (newPlaylist != null) {
                            // dan jalankan/real expanding DISINI
                            JALAN = true;
                            setStatus(PlaylistStatus.EXPANDED);
                        } else if (!cancelled) {
                            // Error, playlist tidak berhasil di-expand.

                            setStatus(PlaylistStatus.ERROR_EXPANDING);

                            broadcastError(null, playlist.id);
                        }
                    }

                    if (JALAN) {
                        // Playlist nya berhasil di-ekspan.
                        // Lakukan update ke playlist yang sedang digunakan, dan
                        // kirim intent broadcast supaya mereka yang ber "subscribed"
                        // bisa mengantisipasinya.

                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // As with loading, the current playlist is replaced before
                            // broadcasting so receivers read the expanded one.
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }

                        // Mau save ke filekah? Kita save.
                        if (saveExpandedPlaylist) {
                            // Saving runs after the EXPANDED broadcast, so receivers may get
                            // PLAYLIST_EXPANDED followed by PLAYLIST_SAVED or an ERROR with status
                            // ERROR_SAVING.
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                } else {
                    // Ini mungkin berasal ketika pertama instalasi, menjadikannya tidak bersalah
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    // With no current playlist, for example before any load, the error broadcast
                    // carries neither filename nor playlist id.
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // This saves whatever playlist is current at the time the intent is handled, not
                // when it was sent.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Ini sudah dilakukan diatas
            }
        }
    }

    /**
     * Method untuk load playlist dari file.
     * Method ini dipanggil oleh Worker Thread di onHandleIntent.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // The storage is kept in a field so a cancel from the main thread can set its state while
        // open runs.
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The time is read before opening, so the time taken by open is not added to the
                // cached playlist's age.
                long now = System.currentTimeMillis();
                playlistFile.readFile(this, filename);

                // Periksa apakah masih nge-load/di cuekin

                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    // Menentukan umur dari playlist yang dicache.

                    long age = now - playlistFile.timestamp;

                    // A maxAge of zero or less turns off the age check. A negative age, meaning
                    // the stored timestamp is later than now, counts as stale. With the default
                    // maxAge of 86,400,000 ms (24 h), a file written 25 h ago has an age of
                    // 90,000,000 ms and is STALE, so null is returned and the caller broadcasts
                    // PLAYLIST_NOT_LOADED.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // Tidak ada playlist yang di save maka tidak apa-apa

                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Method untuk menyimpan playlist.
     * Dipanggil oleh Worker Thread di onHandleIntent.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // IMPROVE: harus mengecek apakah setiap track playlist uptodate
        // Khususnya, duration (dan tentunya, position, jadi ini akan lucu) TODO

        boolean saved = false;
        // A null playlist, a null filename or an empty filename skips the write and ends in
        // ERROR_SAVING.
        if (playlist != null && filename != null
                && !"".equals(filename)) {
            // Cancel-cancelan sini nya buang waktu
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistFile here means onDestroy and cancel now act on this writer;
            // onDestroy does not cancel it while status is SAVING.
            playlistFile = new Playlist.PlaylistLoader(playlist);

            if (playlistFile == null) {
                return;
            }

            try {
                playlistFile.writeFile(this, filename);
                setStatus(PlaylistStatus.SAVED);
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (saved) {
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(i);
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Bersaudara dari fungsi utama, fungsi tambahan yang ini dipanggil oleh onHandleIntent()
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // Simpan SharedPreferences
        // SharedPreferences diakses common, juga dapat digunakan oleh Activity lain
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so a status read through getStoredStatus from
                // another component right after this call already sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Untuk mengirim error yang ada (di broadcast)
     */
    private void broadcastError(String filename, String playlistId) {

        // Kirim broadcast error

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Untuk meringkas, status tersimpan di Shared Preferences

        intent.putExtra(EXTRA_STATUS, status.name());

        // Menyalurkan apa yang kamu bisa (ber-"extra" di intent)
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * With no stored value, UNKNOWN is returned, matching the initial in-memory status.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Temukan SharedPreferences
        // SharedPreferences dapat di akses oleh seluruh Activity dalam aplikasi

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // name, so only names written by setStatus should be stored under this key.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
}
