package com.mivorio.dev647204.app656641;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Track info of a track shipped in the app's assets: a file has no stream status, only its tags.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetTrackInfoTask(TrackInfoTaskCallback callback) {
        super(callback);
    }

    public AssetTrackInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... files) {
        if (!wantsTags()) return ShoutcastInfo.empty();
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
        } catch (RuntimeException e) {
            release(retriever);
            error = e;
            return null;
        }
        return readTags(retriever);
    }
}
