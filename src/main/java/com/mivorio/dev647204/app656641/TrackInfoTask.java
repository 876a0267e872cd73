package com.mivorio.dev647204.app656641;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A track-info lookup off the main thread. A callback or a playlist listener is told the stream
 * status (a listener also hears why it could not be read); a track-info listener gets the tags of
 * a file.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {
    private final TrackInfoTaskCallback callback;
    private final RemoteTrackInfoTask.PlaylistListener playlistListener;
    private final TrackInfoListener trackInfoListener;
    /** Set by a lookup that failed: what could not be read, why (-1 unreachable, -3 not a status page), and the exception. */
    protected String failedUri;
    protected int failure;
    protected Exception error;

    protected TrackInfoTask(TrackInfoTaskCallback callback) {
        this(callback, null, null);
    }

    protected TrackInfoTask(RemoteTrackInfoTask.PlaylistListener playlistListener) {
        this(null, playlistListener, null);
    }

    protected TrackInfoTask(TrackInfoListener trackInfoListener) {
        this(null, null, trackInfoListener);
    }

    private TrackInfoTask(TrackInfoTaskCallback callback, RemoteTrackInfoTask.PlaylistListener playlistListener,
                          TrackInfoListener trackInfoListener) {
        this.callback = callback;
        this.playlistListener = playlistListener;
        this.trackInfoListener = trackInfoListener;
    }

    /** Whether the caller wants a file's tags rather than a stream's status. */
    protected boolean wantsTags() {
        return trackInfoListener != null;
    }

    /** The tags that the retriever, already given its source, finds; null when it finds none. */
    protected static TrackInfo readTags(MediaMetadataRetriever retriever) {
        try {
            final TrackInfo info = new TrackInfo();
            final String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            final String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            if (title == null && artist == null && album == null && year == null) return null;
            info.title = title;
            info.artist = artist != null ? artist : "";
            info.album = album != null ? album : "";
            info.year = year != null ? year : "";
            return info;
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    protected static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception ignored) {
            // Nothing more to give back.
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (trackInfoListener != null) {
            if (error != null) {
                trackInfoListener.trackBad(error.getLocalizedMessage());
            } else {
                trackInfoListener.onTrackInfo(result instanceof TrackInfo ? (TrackInfo) result : null);
            }
        } else if (playlistListener != null) {
            // A listener only records a failed page; the empty info then closes the wait.
            if (failure != 0) {
                playlistListener.onError(failedUri, failure);
            }
            playlistListener.onLoaded(result instanceof ShoutcastInfo ? (ShoutcastInfo) result : ShoutcastInfo.empty());
        } else if (error != null && declaresOnError(callback)) {
            callback.onError(failure, error);
        } else if (failure != 0) {
            callback.trackBad(failedUri);
        } else {
            callback.onTrackInfo(result instanceof ShoutcastInfo ? (ShoutcastInfo) result : ShoutcastInfo.empty());
        }
    }

    /** Whether the callback has an onError(int, Throwable) of its own. */
    private static boolean declaresOnError(TrackInfoTaskCallback callback) {
        try {
            return callback.getClass().getMethod("onError", int.class, Throwable.class).getDeclaringClass() != TrackInfoTaskCallback.class;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }
}
