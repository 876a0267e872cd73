package com.mivorio.dev647204.app656641;

import android.content.res.AssetFileDescriptor;

/**
 * Track info of a track shipped in the app's assets: a file has no stream status.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetTrackInfoTask(TrackInfoTaskCallback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo doInBackground(AssetFileDescriptor... files) {
        return ShoutcastInfo.empty();
    }
}
