/*
 * Owns one MediaPlayer at a time and the Playlist given by setPlaylist, whose current index and
 * playerState it keeps in step. A command from onStartCommand or a playlist move leads to play(),
 * which releases the old player and prepares a new one asynchronously; onPrepared then starts it.
 * onCompletion moves to the next track, and onError retries before giving up. Every change of
 * state goes through setState, which broadcasts it, so screens learn of progress by broadcast.
 * Queries such as getPosition answer only while a track is loaded, since only then is a prepared
 * player held.
 */
package com.lanretec.doasholat.carasholat;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of a playlist in the background: bundled tracks from assets/<folder>, remote
 * files and live streams from their URLs. Screens bind to it (action START) and send it the
 * actions that actionPlay() and its siblings name; it tells them of every change by broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener
{
    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    private static final String ACTION = "com.lanretec.doasholat.carasholat.audio.action.";
    private static final String BROADCAST = "com.lanretec.doasholat.carasholat.broadcast.";
    private static final String EXTRA = "com.lanretec.doasholat.carasholat.extra.";
    // how often a failing track is tried again before the error is reported
    private static final int MAX_RETRIES = 2;

    // the retries of the current track so far
    public int retryCount;
    // whether the next start of the current track goes on from resumePosition
    private boolean resumePlayback;
    private int resumePosition;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * The player type passed with PLAY, echoed in each STATE_CHANGED broadcast.
     */
    private int playerType;

    public String actionPlay() {
        return ACTION + "PLAY";
    }

    public String actionPause() {
        return ACTION + "PAUSE";
    }

    public String actionStop() {
        return ACTION + "STOP";
    }

    public String actionPrevious() {
        return ACTION + "PREVIOUS";
    }

    public String actionNext() {
        return ACTION + "NEXT";
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (actionPlay().equals(action)) {
            // Keeps the previous type when the intent has none.
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            if ((playlist != null) && !playlist.isValidIndex(index)) {
                // Example: with no TRACK_INDEX the index is -1, so playback goes to the playlist's
                // current index if that is valid, and to track 0 otherwise.
                index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
            }
            AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
            // A paused same track resumes in place without being prepared again. A different
            // track, or any track while stopped, is started afresh. PLAY for the track already
            // playing or preparing does nothing.
            if ((state == PlaybackState.Paused) && AudioItem.areSame(item, currentItem)) {
                player.start();
                setState(PlaybackState.Playing);
            } else if ((state == PlaybackState.Stopped) || !AudioItem.areSame(item, currentItem)) {
                play(index);
            }
        } else if (actionPause().equals(action)) {
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (actionStop().equals(action)) {
            stop();
        } else if (actionPrevious().equals(action) && (playlist != null)) {
            play(playlist.previous());
        } else if (actionNext().equals(action) && (playlist != null)) {
            play(playlist.advance(Playlist.AdvanceReason.MANUAL));
        }
        // With START_NOT_STICKY, the system does not restart the service after killing it unless a
        // new command arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    // starts the track at the index of the playlist; an index without a track stops playback
    private void play(int index) {
        // The old player is released before anything else, so at most one player exists, and a
        // failed lookup below leaves none.
        releasePlayer();
        AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
        if (item == null) {
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        // A resume position belongs only to the track it was taken from, so switching tracks drops
        // it.
        if (!item.isSame(currentItem)) {
            resumePlayback = false;
        }
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
        setState(PlaybackState.Preparing);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Bundled paths are relative to the playlist's folder: folder audio and url a.mp3
                // open audio/a.mp3, while an empty folder opens the url as is.
                AssetFileDescriptor file = getAssets().openFd((folder.length() > 0) ? folder + "/" + item.url : item.url);
                player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                // setDataSource has returned, so the descriptor can be closed before preparing.
                file.close();
            } else {
                player.setDataSource(item.url);
            }
            // Preparation runs asynchronously; onPrepared or onError follows.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A failure to open or set the source goes through the same retry path as a playback
            // error.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    private void stop() {
        releasePlayer();
        resumePlayback = false;
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Live streams are never seeked, and a zero position or a fresh track starts at the
        // beginning.
        if (resumePlayback && resumePosition > 0 && !currentItem.type.isLiveStream()) {
            mediaPlayer.seekTo(resumePosition);
        }
        resumePlayback = false;
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        retryCount = 0;
        // A finished track clears the retry count and moves on by the playlist's TRACK_ENDED rule;
        // an index without a track ends in stop().
        play(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
    }

    // a failing track is tried again, going on where it stopped; after the retries it is reported
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // With MAX_RETRIES at 2, errors one and two replay the track with retryCount 1 and 2. The
        // third error stops playback and broadcasts ERROR, so a track gets three tries in all.
        if ((retryCount < MAX_RETRIES) && (currentItem != null)) {
            retryCount++;
            // The position is read before play() releases the player. During Preparing nothing is
            // loaded, so the retry starts at 0.
            resumePosition = (state == PlaybackState.Playing || state == PlaybackState.Paused) ? getPosition() : 0;
            resumePlayback = true;
            play(playlist.getCurrentIndex());
        } else {
            stop();
            broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
                    getString(R.string.unable_to_play, (currentItem != null) ? currentItem.title : "")));
        }
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion for
        // it.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", getPosition()));
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist carries the state too, so code holding only the playlist can see it.
            playlist.playerState = newState;
        }
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public void setResumePlayback(boolean resumePlayback) {
        this.resumePlayback = resumePlayback;
    }

    public boolean isTrackLoaded() {
        return (state == PlaybackState.Playing) || (state == PlaybackState.Paused);
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    // whether the current track comes from a server rather than from the device
    public boolean isStreaming() {
        // Remote files and live streams count as streaming; bundled tracks do not.
        return (currentItem != null) && currentItem.isCacheable();
    }

    public String getNowPlayingText() {
        return (currentItem != null) ? currentItem.title : getString(R.string.no_track);
    }

    public int getDuration() {
        // Returns -1 when no track is loaded, which also keeps a null player from being used.
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    public int getPosition() {
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (isTrackLoaded()) {
            player.seekTo(position);
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist the defaults SEQUENTIAL and OFF are reported, and setRepeatMode has
        // no effect.
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }
}
