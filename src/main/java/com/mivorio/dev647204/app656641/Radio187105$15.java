/*
 * Handles the outcome of a remote track-info request for one audio item. Loaded Shoutcast info
 * goes to the owner's showTrackInfo along with that item, and an error is acted on only for codes
 * -3 and -1.
 */
package com.mivorio.dev647204.app656641;

import com.mivorio.dev647204.app656641.RemoteTrackInfoTask.PlaylistListener;

final class Radio187105$15 implements RemoteTrackInfoTask.PlaylistListener {
    final Radio187105 owner;
    final AudioItem item;

    Radio187105$15(Radio187105 radio187105main, AudioItem audioitem) {
        owner = radio187105main;
        item = audioitem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo info) {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String s, int flags) {
        switch (flags) {
            case -3:
            case -1:
                // Keep the text reported with these codes
                owner.lastMetadata = s;
                break;
            // Any other error code leaves the owner's lastMetadata as it was.
            default:
                break;
        }
    }
    
}
