package com.mivorio.dev647204.app656641;

import android.os.AsyncTask;

/**
 * A track-info lookup off the main thread; it hands what it found to its callback.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, ShoutcastInfo> {
    private final TrackInfoTaskCallback callback;

    protected TrackInfoTask(TrackInfoTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        callback.onTrackInfo(info);
    }
}
