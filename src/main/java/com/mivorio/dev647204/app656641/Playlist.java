/*
 * Keeps a station's tracks in order, with a current index and shuffle and repeat modes that
 * advance and previous use to move through them. PlaylistBuilder gathers tracks from parallel
 * string arrays. It fetches each playlist entry over HTTP and parses its FileN/TitleN or
 * #EXTINF/plain lines into tracks. Then build copies the builder's public fields onto a new
 * Playlist by matching names through reflection. PlaylistLoader writes a playlist to a JSON file
 * in the app's files directory and reads it back. load parses the file and keeps the JSON, so
 * createPlaylist only works after a load that parsed. The saved details are found by reflection,
 * shared by save and createPlaylist.
 */
package com.mivorio.dev647204.app656641;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A station's list of tracks, with the current track and how play moves through it. Built from the
 * station's resource arrays by PlaylistBuilder (which expands .pls and .m3u entries into their
 * streams), saved to and loaded from a file by PlaylistLoader.
 */
public class Playlist {
    /**
     * SEQUENTIAL steps one index at a time; SHUFFLE makes advance pick any index at random,
     * possibly the current one again. previous ignores this mode.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
    /**
     * ONE_TRACK keeps the index only when a track completed. ALL_TRACKS wraps from the last track
     * to the first.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
    /** AUTOMATIC: playlist entries are expanded into their tracks when the list is built. */
    public enum ExpandMode { AUTOMATIC, NONE }
    /**
     * MANUAL wraps to the first track at the end even with repeat OFF and is never held by
     * ONE_TRACK. COMPLETED stops at the end unless repeating all.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * One generator shared by every playlist, used only by shuffling in advance.
     */
    private static final Random random = new Random();

    /**
     * The builder's path. matches compares only this, and it is saved and loaded as "id".
     */
    public final String id;
    public final String name;
    /**
     * The builder has no folder field, so build leaves this empty. It is saved apart from the
     * details, under "folder".
     */
    public String folder = "";
    /**
     * Copied from the builder by build, but left out of the saved details, so a loaded playlist
     * has it empty.
     */
    public String ownerClassName = "";
    /** The list's own details, which the managers carry over to its rebuilt copy and the saved file. */
    public String title = "";
    public String author = "";
    public String description = "";
    public String image = "";
    public String category = "";
    public String info = "";
    public String subtitle = "";
    public String tempName = "";
    public String cachePath = "";
    public String tempPath = "";
    public String rootPath = "";
    public String playlistTypeStrings = "";
    public String defaultPlaylistType = "";
    public String playlistUrl = "";
    public String defaultArtwork = "";
    public String extra = "";
    public String options = "";
    public String label = "";
    public String type = "";
    public int cacheFlag;
    public int sortOrder;
    public String thumbnailFile = "";
    public long expiresAfterMillisecs;
    public long filesLastModifiedMillisecs;
    public String sourceExtra = "";
    public String sourceType = "";
    public String sourceUrl = "";
    public long timestamp;
    public String metadataLanguage = "";
    public String metadataUrl = "";
    public String albumArtist = "";
    public String albumTitle = "";
    /** How long the expansion of a playlist entry waits to connect and to read, in milliseconds. */
    public int connectTimeout = 30000;
    public int readTimeout = 60000;
    /**
     * The builder makes up to retries + 1 fetch attempts per playlist entry. Here it is only
     * carried and saved as a detail.
     */
    public int retries;
    public int flags;
    /**
     * Only copied and saved as a detail. size() counts the list itself and does not read this.
     */
    public int trackCount;
    public String streamType = "";
    public String defaultTrackType = "";
    public String dataPath = "";
    public String link = "";
    public String copyright = "";
    public String parentId = "";
    public String source = "";
    public long creationTime;
    public int version;
    /**
     * Copied by build because the builder has a boolean of the same name. Only String, int and
     * long fields are saved, so a loaded playlist has it true again.
     */
    public boolean autoAdvance = true;
    /**
     * Raw and unchecked; it may lie outside the list, which getCurrentIndex reports as -1. Copied
     * by build and saved as a detail.
     */
    public int currentIndex;
    /**
     * Copied from the builder because the enum types match. It is saved under its own key, not
     * among the details.
     */
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * The builder's field of this name is private, so copyFields never sees it and it is not
     * saved. Every built or loaded playlist starts Stopped.
     */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    /**
     * The list passed in is held as it is. build and createPlaylist each pass a list of their own.
     */
    private final List<AudioItem> items;

    /**
     * Package-private: only the builder and the loader create playlists.
     */
    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = items;
    }

    /** True when the station's arrays hold a playlist file that must be expanded. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        final Resources resources = context.getResources();
        final String[] types = resources.getStringArray(typesResId);
        final String[] files = resources.getStringArray(filesResId);
        // files drives the count. A file with no matching type is tested against "", so only its
        // extension decides.
        for (int i = 0; i < files.length; i++) {
            if (isPlaylistEntry(files[i], i < types.length ? types[i] : "")) return true;
        }
        return false;
    }

    static boolean isPlaylistEntry(String file, String type) {
        // Lowercased first, so "radio.PLS" and "list.M3U" also count as playlist entries.
        final String lower = file.toLowerCase();
        return AudioItem.TrackType.PLAYLIST.name().equals(type) || lower.endsWith(".pls") || lower.endsWith(".m3u");
    }

    /** Nothing needs setting up before playlists are compared; the stations call it first. */
    public static void prepare() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public int getCurrentIndex() {
        // Example: currentIndex 5 in a three-track list gives -1, not 5.
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    public void setCurrentIndex(int index) {
        // No range check; an out-of-range index makes getCurrentItem return null.
        currentIndex = index;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : "";
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // First track that AudioItem.matches accepts wins; -1 when none does.
            if (items.get(i).matches(item)) return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Exact, case-sensitive comparison; the first track with that uri wins.
            if (items.get(i).uri.equals(uri)) return i;
        }
        return -1;
    }

    /** Two lists are the same source when they are the same station playlist. */
    public boolean matches(Playlist other) {
        // Name and tracks are ignored, so a rebuilt or reloaded copy of the same station matches
        // the old one.
        return other != null && id.equals(other.id);
    }

    public boolean isEqualTo(Object other) {
        // Identity only: a copy with the same id matches but is not equal.
        return this == other;
    }

    /**
     * Moves to the next track: a random one when shuffling, the same one again when repeating one
     * track at its end, back to the first when repeating all. The new index, or -1 at the end of
     * the list.
     */
    public int advance(AdvanceReason reason) {
        // Empty list: -1 before any mode is consulted, and the index is untouched.
        if (items.isEmpty()) return -1;
        // A completed track with ONE_TRACK plays again at the same index.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) return currentIndex;
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            currentIndex = random.nextInt(items.size());
        } else if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS || reason == AdvanceReason.MANUAL) {
            currentIndex = 0;
        } else {
            return -1;
        }
        return currentIndex;
    }

    /** Moves to the track before, from the first to the last. The new index, or -1 when empty. */
    public int previous() {
        if (items.isEmpty()) return -1;
        // Example: index 0 of three tracks becomes 2. Shuffle and repeat modes play no part here.
        currentIndex = currentIndex > 0 ? currentIndex - 1 : items.size() - 1;
        return currentIndex;
    }

    /** Sets each public field of {@code to} from the field of {@code from} with its name and type. */
    private static void copyFields(Object from, Object to) {
        // getFields lists only public fields, and each one is looked up by name on the target
        // class.
        for (Field field : from.getClass().getFields()) {
            try {
                final Field target = to.getClass().getField(field.getName());
                // Final fields (id, name) are set by the constructor and skipped here. Types must
                // be identical, so the builder's shuffleMode and repeatMode copy, and a same-named
                // field of another type is left alone.
                if (!Modifier.isFinal(target.getModifiers()) && !Modifier.isStatic(target.getModifiers())
                        && target.getType() == field.getType()) {
                    target.set(to, field.get(from));
                }
            } catch (NoSuchFieldException e) {
                // The builder's own settings (its path, name and expand mode) stay with it.
            } catch (IllegalAccessException e) {
                // Made unchecked so build does not have to declare a checked exception.
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The details a saved playlist keeps: the text and number fields that it takes from its
     * builder, its owner aside.
     */
    private static List<Field> detailFields() {
        // Rebuilt on each call, so save and createPlaylist always agree on the same set of keys.
        final List<Field> details = new ArrayList<Field>();
        for (Field field : Playlist.class.getFields()) {
            final Class<?> type = field.getType();
            // Booleans and enums are left out here (autoAdvance, the two modes). So are id and
            // name, which are final, and the excluded owner.
            if ((type == String.class || type == int.class || type == long.class) && !Modifier.isFinal(field.getModifiers())
                    && !Modifier.isStatic(field.getModifiers()) && !"ownerClassName".equals(field.getName())) {
                try {
                    // Used only to test that the builder declares the field; folder and state fail
                    // this test.
                    PlaylistBuilder.class.getField(field.getName());
                    details.add(field);
                } catch (NoSuchFieldException e) {
                    // Not a detail: the builder doesn't carry it.
                }
            }
        }
        return details;
    }

    /**
     * Builds a playlist from tracks, expanding each playlist entry (.pls, .m3u) into the tracks it
     * lists. An entry that can't be fetched or lists nothing fails the build.
     */
    public static class PlaylistBuilder {
        /**
         * Kept in a volatile field, so a cancel from another thread is seen by the loops in
         * addTracks and expand.
         */
        enum State { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * Becomes the playlist's id, as playlistName becomes its name. Both go through the
         * constructor, since the names differ from Playlist's fields.
         */
        public String path = "";
        public String playlistName = "";
        /**
         * With NONE, playlist entries are added as ordinary tracks with their own type.
         */
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName = "";
        public String title = "";
        public String author = "";
        public String description = "";
        public String image = "";
        public String category = "";
        public String info = "";
        public String subtitle = "";
        public String tempName = "";
        public String cachePath = "";
        public String tempPath = "";
        public String rootPath = "";
        public String playlistTypeStrings = "";
        public String defaultPlaylistType = "";
        public String playlistUrl = "";
        public String defaultArtwork = "";
        public String extra = "";
        public String options = "";
        public String label = "";
        public String type = "";
        public int cacheFlag;
        public int sortOrder;
        public String thumbnailFile = "";
        public long expiresAfterMillisecs;
        public long filesLastModifiedMillisecs;
        public String sourceExtra = "";
        public String sourceType = "";
        public String sourceUrl = "";
        public long timestamp;
        public String metadataLanguage = "";
        public String metadataUrl = "";
        public String albumArtist = "";
        public String albumTitle = "";
        public int connectTimeout = 30000;
        public int readTimeout = 60000;
        public int retries;
        public int flags;
        public int trackCount;
        public String streamType = "";
        public String defaultTrackType = "";
        public String dataPath = "";
        public String link = "";
        public String copyright = "";
        public String parentId = "";
        public String source = "";
        public long creationTime;
        public int version;
        public boolean autoAdvance = true;
        public int currentIndex;
        /**
         * Grows with each addTracks call; build copies it.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile State state = State.PENDING;
        /**
         * Never reset: after one entry fails, every later build on this builder returns null.
         */
        private boolean failed;

        /**
         * The context is not used; path and name stay "", so the built playlist's id is "".
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String playlistId, String playlistName) {
            this.path = playlistId;
            this.playlistName = playlistName;
        }

        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            final Resources resources = context.getResources();
            // Passes the four arrays in their order: files, titles, descriptions, types.
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Cancellation is checked before each file. A cancel stops the loop at the next file
            // and keeps the tracks already added.
            state = State.RUNNING;
            for (int i = 0; i < files.length && state != State.CANCELLED; i++) {
                final String title = i < titles.length ? titles[i] : "";
                final String description = i < descriptions.length ? descriptions[i] : "";
                // A missing type means FILE. A type that is not a TrackType name makes valueOf
                // below throw IllegalArgumentException.
                final String type = i < types.length ? types[i] : AudioItem.TrackType.FILE.name();
                if (expandMode == ExpandMode.AUTOMATIC && isPlaylistEntry(files[i], type)) {
                    // The entry's own title is dropped. Each expanded track gets the entry's
                    // description.
                    expand(files[i], description);
                } else {
                    items.add(new AudioItem(title, description, files[i], AudioItem.TrackType.valueOf(type)));
                }
            }
            return this;
        }

        private void expand(String uri, String description) {
            final List<String[]> entries = new ArrayList<String[]>();
            // A fetch that fails is tried again, up to retries more times.
            for (int attempt = 0; attempt <= retries && entries.isEmpty() && state != State.CANCELLED; attempt++) {
                fetchEntries(uri, entries);
            }
            // Also set when a cancel cut the attempts short. build returns null in that case
            // anyway.
            if (entries.isEmpty()) failed = true;
            for (String[] entry : entries) {
                // Anchored and case-insensitive: "a.MP3" is a FILE, while "a.mp3?x=1" or a bare
                // host counts as a LIVE_STREAM.
                final boolean live = !entry[0].matches("(?i).*\\.(mp3|wav|ogg|aac|m4a|flac)$");
                // With no title from the file, the track is titled with its URL.
                items.add(new AudioItem(entry[1] != null ? entry[1] : entry[0], description, entry[0],
                        live ? AudioItem.TrackType.LIVE_STREAM : AudioItem.TrackType.FILE));
            }
        }

        private void fetchEntries(String uri, List<String[]> entries) {
            try {
                final HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
                connection.setConnectTimeout(connectTimeout);
                connection.setReadTimeout(readTimeout);
                // Read as UTF-8. The reader is closed by try-with-resources and the connection by
                // the finally block, whether the read ends or throws.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                    // A title from #EXTINF waits for the next plain line and applies to it alone.
                    String title = null;
                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                        line = line.trim();
                        if (line.startsWith("#EXTINF:")) {
                            // Text after the first comma: "#EXTINF:-1,Jazz" gives "Jazz". With no
                            // comma, indexOf returns -1 and the whole line becomes the title.
                            title = line.substring(line.indexOf(',') + 1);
                        } else if (line.matches("(?i)File\\d+=.*")) {
                            entries.add(new String[]{line.substring(line.indexOf('=') + 1), null});
                        } else if (line.matches("(?i)Title\\d+=.*") && !entries.isEmpty()) {
                            entries.get(entries.size() - 1)[1] = line.substring(line.indexOf('=') + 1);
                        } else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[") && !line.contains("=")) {
                            entries.add(new String[]{line, title});
                            // Cleared so the title is not reused for the next URL.
                            title = null;
                        }
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (IOException e) {
                // Entries added before the error are kept. If there are any, expand makes no
                // further attempt.
                e.printStackTrace();
            }
        }

        /** The playlist, or null when an entry failed to expand or the build was cancelled. */
        public Playlist build() {
            // State stays as it was rather than DONE.
            if (failed || state == State.CANCELLED) return null;
            state = State.DONE;
            // Copies the tracks, so later addTracks calls do not change this playlist. A second
            // build holds the tracks from all calls so far.
            final Playlist playlist = new Playlist(path, playlistName, new ArrayList<AudioItem>(items));
            // Runs after the constructor and fills the mutable fields of the same name and type,
            // such as title, modes, currentIndex and timeouts.
            copyFields(this, playlist);
            return playlist;
        }

        public void cancel() {
            // Checked only between files and fetch attempts. A fetch in progress runs until it
            // ends or its timeouts expire.
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }

    /**
     * Saves a playlist to an app file as JSON with the time it was saved, and reads it back.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile, so another thread may set CANCELLED to stop load's read loop.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * Set only by load, from the saved file's "timestamp" in milliseconds since the epoch.
         * save writes that time but does not set this field.
         */
        public long timestamp;
        private Playlist playlist;
        /**
         * Kept from load for createPlaylist.
         */
        private JSONObject json;

        /**
         * For loading only; save reads the playlist from the other constructor.
         */
        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void save(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            try {
                final JSONObject root = new JSONObject();
                // The save time that load later reads back into timestamp.
                root.put("timestamp", System.currentTimeMillis());
                root.put("id", playlist.id);
                root.put("name", playlist.name);
                root.put("folder", playlist.folder);
                final JSONObject details = new JSONObject();
                for (Field field : detailFields()) {
                    // Values come boxed from field.get: String, Integer or Long, keyed by field
                    // name.
                    details.put(field.getName(), field.get(playlist));
                }
                root.put("details", details);
                // Enums are stored by name and restored with valueOf.
                root.put("shuffleMode", playlist.shuffleMode.name());
                root.put("repeatMode", playlist.repeatMode.name());
                final JSONArray tracks = new JSONArray();
                // Reads the outer class's private tracks, which the nested class may access. The
                // array keeps their order.
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
                            .put("uri", item.uri).put("type", item.trackType.name()));
                }
                root.put("tracks", tracks);
                // FileOutputStream replaces any file already there.
                try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), fileName))) {
                    out.write(root.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = LoaderState.DONE;
            } catch (JSONException | IllegalAccessException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        /** A missing file throws FileNotFoundException; one that isn't a playlist, IOException. */
        public void load(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            final File file = new File(context.getFilesDir(), fileName);
            // A missing file has length 0, and the FileInputStream below throws
            // FileNotFoundException.
            final byte[] data = new byte[(int) file.length()];
            try (FileInputStream in = new FileInputStream(file)) {
                int read = 0;
                // A single read may return fewer bytes. This loops until the buffer is full, the
                // stream ends (-1) or a cancel arrives.
                while (read < data.length && state != LoaderState.CANCELLED) {
                    final int count = in.read(data, read, data.length - read);
                    if (count < 0) break;
                    read += count;
                }
            } catch (IOException e) {
                // A missing file is the managers' NOT_FOUND, not a failed load.
                if (!(e instanceof FileNotFoundException)) state = LoaderState.FAILED;
                throw e;
            }
            // Cancelled: no parse, and json and timestamp keep whatever they held.
            if (state == LoaderState.CANCELLED) return;
            try {
                json = new JSONObject(new String(data, StandardCharsets.UTF_8));
                // A file with no "timestamp" key fails like one that is not JSON.
                timestamp = json.getLong("timestamp");
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        /**
         * Reads the JSON that load kept, so it needs a load that reached DONE.
         */
        public Playlist createPlaylist(Context context) throws IOException {
            try {
                final JSONArray tracks = json.getJSONArray("tracks");
                final List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < tracks.length(); i++) {
                    final JSONObject track = tracks.getJSONObject(i);
                    // Each track needs all four keys. A type that is not a TrackType name throws
                    // IllegalArgumentException, which is not turned into an IOException.
                    items.add(new AudioItem(track.getString("title"), track.getString("description"), track.getString("uri"),
                            AudioItem.TrackType.valueOf(track.getString("type"))));
                }
                final Playlist result = new Playlist(json.getString("id"), json.getString("name"), items);
                // "folder" is required.
                result.folder = json.getString("folder");
                final JSONObject details = json.getJSONObject("details");
                for (Field field : detailFields()) {
                    // Detail keys missing from the file are skipped, and those fields keep their
                    // defaults.
                    if (!details.has(field.getName())) continue;
                    // Read by the field's own type, so Integer and Long values land in the
                    // matching primitive.
                    if (field.getType() == int.class) {
                        field.setInt(result, details.getInt(field.getName()));
                    } else if (field.getType() == long.class) {
                        field.setLong(result, details.getLong(field.getName()));
                    } else {
                        field.set(result, details.getString(field.getName()));
                    }
                }
                // Modes are required keys, read by enum name.
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                return result;
            } catch (JSONException | IllegalAccessException e) {
                // Failures here leave the loader's state as it was.
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}
