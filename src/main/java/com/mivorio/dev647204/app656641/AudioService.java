/*
 * Plays the items of a Playlist through one lazily created MediaPlayer, driven by start commands
 * whose action strings the get...Action methods build. play() resets the player, prefers a cached
 * copy and prepares asynchronously; onPrepared starts playback and onCompletion advances the
 * playlist or stops. Every state change goes through setState, which mirrors it into the playlist
 * and broadcasts STATE_CHANGED. setPlaylist must come before commands that need a playlist, or
 * those commands do nothing.
 */
package com.mivorio.dev647204.app656641;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays a station's playlist through MediaPlayer. Bound by the station screen and started with
 * the play, pause, stop, next and previous actions; it tells of its state, the now-playing text,
 * the position, track changes and errors by broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused;

        /** Whether a STATE extra names a state; another app's broadcast may carry anything. */
        public static boolean isName(String name) {
            for (PlaybackState state : values()) {
                if (state.name().equals(name)) return true;
            }
            return false;
        }
    }

    /**
     * Every action, extra and broadcast name is built from this prefix, so senders and receivers
     * must use the same strings.
     */
    private static final String PREFIX = "com.mivorio.dev647204.app656641.";
    private static final String ACTION = PREFIX + "audio.action.";

    /**
     * Copied into each STATE_CHANGED broadcast as PLAYER_TYPE; this class never sets or interprets
     * it.
     */
    public int playerType;
    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    /**
     * When true, play() looks for a local copy at the path the cache map generates for a
     * downloadable URI.
     */
    private boolean cachingEnabled;
    private boolean autoPlay;

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action falls through every branch and only returns
        // START_NOT_STICKY.
        final String action = intent != null ? intent.getAction() : null;
        // START does not resume a pause: it plays the playlist's current item only when auto-play
        // is on and playback is stopped.
        if ((ACTION + "START").equals(action)) {
            if (autoPlay && playlist != null && state == PlaybackState.Stopped) play(playlist.getCurrentItem());
        } else if (getPlayAction().equals(action)) {
            if (playlist != null) {
                // Without a TRACK_INDEX extra the current index is used, so a bare PLAY resumes a
                // paused track; paused on index 2, PLAY with index 2 resumes, PLAY with index 3
                // starts the new track.
                final int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", playlist.getCurrentIndex());
                if (state == PlaybackState.Paused && index == playlist.getCurrentIndex()) {
                    player.start();
                    setState(PlaybackState.Playing);
                } else {
                    playlist.setCurrentIndex(index);
                    play(playlist.getCurrentItem());
                }
            }
        } else if (getPauseAction().equals(action)) {
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            releasePlayer();
        } else if (getNextAction().equals(action)) {
            // A negative result from advance or previous means there is no track to move to, and
            // play() is skipped.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL) >= 0) play(playlist.getCurrentItem());
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.previous() >= 0) play(playlist.getCurrentItem());
        }
        // If the process is killed, the system does not recreate the service to redeliver
        // commands.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    private void play(AudioItem item) {
        if (item == null) return;
        // One player is created on first use, with this service as its prepared, completion and
        // error listener, and reused until releasePlayer().
        if (player == null) {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        }
        // reset() returns a reused player to the idle state, which setDataSource requires.
        player.reset();
        currentItem = item;
        // TRACK_CHANGED goes out before preparing, so listeners learn the new item even if
        // setDataSource fails below.
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED").putExtra(PREFIX + "extra.CURRENT_ITEM", item));
        try {
            // With caching on, a copy that the cache holds plays instead of the stream.
            final String cached = cachingEnabled && item.isDownloadable() ? new AudioCacheMap().generatePath(item.uri) : "";
            // A generated path whose file does not exist falls back to the item's URI, so a
            // missing copy streams instead.
            player.setDataSource(cached.length() > 0 && new java.io.File(cached).exists() ? cached : item.uri);
            setState(PlaybackState.Preparing);
            // Preparation ends in onPrepared, or in onError on failure; until then the state is
            // Preparing.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Some exceptions carry no message, so the track URI stands as the error text.
            broadcastError(e.getMessage() != null ? e.getMessage() : item.uri);
            setState(PlaybackState.Stopped);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        setState(PlaybackState.Playing);
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", getPosition()));
        // Without autoAdvance, or when advance returns a negative index, playback stops at the end
        // of the track.
        if (playlist != null && playlist.autoAdvance && playlist.advance(Playlist.AdvanceReason.COMPLETED) >= 0) {
            play(playlist.getCurrentItem());
        } else {
            setState(PlaybackState.Stopped);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion; the player is released and the state set to Stopped.
        broadcastError(getString(R.string.unable_to_play_track, currentItem != null ? currentItem.title : ""));
        releasePlayer();
        return true;
    }

    /** Stops playing and gives the player back. */
    public void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Checked so stopping an already stopped service sends no duplicate STATE_CHANGED.
        if (state != PlaybackState.Stopped) setState(PlaybackState.Stopped);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // Mirrored into the playlist before broadcasting, so a receiver that reads the playlist
        // sees the new state.
        if (playlist != null) playlist.state = newState;
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", playerType).putExtra(PREFIX + "extra.CURRENT_ITEM", currentItem));
    }

    private void broadcastError(String message) {
        broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        // CATEGORY_DEFAULT is added so receivers whose filters list that category match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Whether a START that finds a playlist begins playing it without a PLAY. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setCachingEnabled(boolean cachingEnabled) {
        this.cachingEnabled = cachingEnabled;
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return currentItem != null ? currentItem.title : getString(R.string.no_track);
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    /** Milliseconds into the track, or -1 when nothing is loaded. */
    public int getPosition() {
        // getCurrentPosition is only asked of a prepared player; while Preparing, Stopped or
        // without a player, -1 is returned.
        return player != null && state != PlaybackState.Preparing && state != PlaybackState.Stopped ? player.getCurrentPosition() : -1;
    }

    public boolean isActive() {
        return state != PlaybackState.Stopped;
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

    public boolean isStreaming() {
        return currentItem != null && currentItem.trackType.isLiveStream();
    }
}
