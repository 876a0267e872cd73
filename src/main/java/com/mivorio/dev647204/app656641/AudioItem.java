package com.mivorio.dev647204.app656641;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its title, description, where it plays from and what kind of track it
 * is, with the tags read for it.
 */
public class AudioItem implements Parcelable {

    /** The kinds of track in a station's {@code _track_types} array. */
    public enum TrackType {
        LIVE_STREAM, FILE, ASSET, PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    private static final AudioItem NONE = new AudioItem("", "", "", TrackType.FILE);

    public String title;
    public String description;
    public String uri;
    public TrackType trackType;
    public String artist = "";
    public String album = "";
    public String year = "";

    public AudioItem(String title, String description, String uri, TrackType trackType) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.trackType = trackType;
    }

    public static AudioItem empty() {
        return NONE;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.matches(b));
    }

    public boolean matches(AudioItem other) {
        return other != null && uri.equals(other.uri) && title.equals(other.title);
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /** Only a track fetched over HTTP can be copied into the cache. */
    public boolean isDownloadable() {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    /** The address is worth sharing when someone else can open it. */
    public boolean showsUrl() {
        return isDownloadable();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(trackType.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
