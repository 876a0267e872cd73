/*
 * Holds one CacheItem per track URI plus the external-storage folder where local copies go, and
 * implements CacheLoader over them. Setters create a record on first use, while getters answer
 * defaults for an unknown URI without adding one. AudioCacheSaver stores the map as raw parcel
 * bytes and AudioCacheLoader reads them back, so writeToParcel and CREATOR must stay in step.
 */
package com.mivorio.dev647204.app656641;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache map: one CacheItem per track URI, and the folder the local copies go to. It
 * travels as a Parcelable to AudioCacheSaver and back from AudioCacheLoader.
 */
public class AudioCacheMap implements CacheLoader, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * A LinkedHashMap keeps insertion order, so writeToParcel and a reload list items in the order
     * they were first touched.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private String cacheDir;
    private CacheListener listener;

    public AudioCacheMap() {
        cacheDir = new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev647204.app656641/cache/audio").getAbsolutePath();
    }

    /**
     * Setters go through here and create an entry on first use; getters check contains() first so
     * a lookup never adds one.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            item.uri = uri;
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public void setState(String uri, CacheItem.CacheState state) {
        CacheItem item = item(uri);
        // Only a real change reaches the listener; setting the same state twice notifies once.
        if (item.state != state) {
            item.state = state;
            if (listener != null) {
                listener.onStateChanged(uri, state);
            }
        }
    }

    @Override
    public boolean contains(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public boolean isDownloaded(String uri) {
        return contains(uri) && items.get(uri).cached;
    }

    @Override
    public CacheItem.CacheState getState(String uri) {
        return contains(uri) ? items.get(uri).state : CacheItem.CacheState.NONE;
    }

    @Override
    public String getPath(String uri) {
        return contains(uri) ? items.get(uri).path : "";
    }

    @Override
    public String getCacheDirectory() {
        return cacheDir;
    }

    @Override
    public String getTempPath(String uri) {
        return generatePath(uri) + ".part";
    }

    @Override
    public void setPath(String uri, String path) {
        item(uri).path = path;
    }

    @Override
    public String generatePath(String uri) {
        // The hex hash of the whole URI prefixes the guessed file name, so two URIs ending in the
        // same file name still get separate files; getTempPath adds .part to this same path.
        String name = URLUtil.guessFileName(uri, null, null);
        return new File(cacheDir, Integer.toHexString(uri.hashCode()) + "_" + name).getAbsolutePath();
    }

    @Override
    public void setDownloaded(String uri, boolean downloaded) {
        item(uri).cached = downloaded;
    }

    @Override
    public CacheItem getItem(String uri) {
        // An unknown URI gets a new empty CacheItem that is not stored, so changes to it do not
        // reach the map.
        return contains(uri) ? items.get(uri) : CacheItem.empty();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    @Override
    public void setProgress(String uri, int progress, CacheItem.CacheState state) {
        // Progress is stored before the state, so a listener told of the state change already sees
        // the new progress through getItem.
        setProgress(uri, progress);
        setState(uri, state);
    }

    // Parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Field order here is the stored format: createFromParcel reads cacheDir, a count, then
        // uri, path, cached, progress and state name per item in exactly this order.
        out.writeString(cacheDir);
        out.writeInt(items.size());
        for (CacheItem item : items.values()) {
            out.writeString(item.uri);
            out.writeString(item.path);
            out.writeInt(item.cached ? 1 : 0);
            out.writeInt(item.progress);
            out.writeString(item.state.name());
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            map.cacheDir = in.readString();
            // Counts down from the stored item count; a count of zero or less yields an empty map.
            for (int i = in.readInt(); i > 0; i--) {
                CacheItem item = map.item(in.readString());
                item.path = in.readString();
                item.cached = in.readInt() != 0;
                item.progress = in.readInt();
                // valueOf throws IllegalArgumentException for a name not in CacheState, which
                // AudioCacheLoader catches as a RuntimeException.
                item.state = CacheItem.CacheState.valueOf(in.readString());
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
