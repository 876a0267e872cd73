package com.mivorio.dev647204.app656641;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Rows of the PlaylistAdapter report taps and context-menu creation back to this activity through
 * the two listener interfaces, and the transport buttons in the inflated controls use the
 * View.OnClickListener half.
 */
public class Radio187105 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    //region Nested Types

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing to update for cache broadcasts in this activity.
        }
    }

    /**
     * Every action is ignored unless the service's playlist matches this activity's playlist, so
     * broadcasts about audio started from another screen never change this screen's buttons, title
     * or time.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {

                if ("com.mivorio.dev647204.app656641.broadcast.STATE_CHANGED".equals(action)) {
                    String sState = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 0);
                    // An unknown state name returns early because PlaybackState.valueOf would
                    // otherwise throw IllegalArgumentException for a name with no matching
                    // constant.
                    if (!AudioService.PlaybackState.isName(sState)) return;
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(sState);

                    switch (state) {
                        // Preparing resets the seek bar and time to zero before any position
                        // broadcast arrives, and passes true so the pause button shows while the
                        // stream is being prepared.
                        case Preparing:
                            // Update track title (e.g. station name)
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            // Toggle play and pause button visibility.
                            updatePlayPauseButtons(true);

                            // The time view is made visible when blinking starts, so the first
                            // blink tick has a known starting point.
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Set seek bar and time text view.
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;

                        case Stopped:
                            // The seek bar is looked up again here because onStop clears the
                            // cached reference.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");

                            updatePlayPauseButtons(false);

                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // The title is blanked only when it is not already the "no track"
                            // string, so that placeholder stays on screen after a stop.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            updateNowPlayingUi();
                            updatePlayPauseButtons(true);

                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTask != null) {
                                blinkTask.stop();
                            }
                            break;

                        default:
                            break;
                    }

                    // Every state change redraws all rows so each row's playing indicator follows
                    // the service. recyclerView is assumed non-null here because onCreate assigns
                    // it before onStart registers this receiver.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev647204.app656641.broadcast.POSITION_CHANGED".equals(action)) {
                    // The same integer drives both the seek bar progress and the formatted time,
                    // so the seek bar's range has to be in the units that TimeFormatter.format
                    // expects.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev647204.app656641.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.mivorio.dev647204.app656641.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev647204.app656641.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.NOW_PLAYING_TEXT");

                    // Non-empty text is replaced by an empty string when the service is stopped
                    // and the title is not already the "no track" string. Null or empty text
                    // becomes the "no track" string. For example, "Station A" arriving while
                    // stopped with the title "Station A" clears the title.
                    if (text != null && text.length() != 0) {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }

                    setTrackTitle(text);
                } else if (!"com.mivorio.dev647204.app656641.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev647204.app656641.broadcast.ERROR".equals(action)) {
                    String msg = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.ERROR_MESSAGE");

                    if (msg != null) {
                        setTrackTitle(msg);
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService result actions and unregistered in
     * onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev647204.app656641.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the replies to LOAD, EXPAND and SAVE requests sent to Radio187105_PlaylistManager.
     * The Playlist itself comes from the manager's static getCurrentPlaylist, not from the intent
     * extras.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev647204.app656641.Radio187105.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // playlist with the old activity playlist. It is true when the service has no
                // playlist or already plays this one, and false when the service plays another
                // screen's playlist, which is then left untouched.
                boolean serviceHasPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

                // Repeat is reset to OFF on each load. Shuffle is read before the field changes,
                // so it carries over from the old playlist, then the service, then SEQUENTIAL.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Radio187105_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncPlaylist runs before the adapter refresh, so the new playlist's current
                    // index already points at the item the service is playing when the rows are
                    // drawn.
                    syncPlaylist(playlist);

                    refreshPlaylistAdapter();

                    // Only the LOADED branch saves here. The EXPANDED branch relies on the
                    // SAVE_AFTER_EXPANDING extra that expandPlaylist sends to the manager.
                    savePlaylist();

                    // Update the AudioService.
                    if (serviceHasPlaylist) {
                        // The service is handed the same object the adapter shows, so index
                        // changes made by either side are seen by both.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Update the UI.
                    updateNowPlayingUi();

                    // Manage the UI state related to playback.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        // Blinking is stopped when the service is paused on this playlist, keeping
                        // the time view steady while paused.
                        if (blinkTask != null) {
                            blinkTask.stop();
                        }
                    }

                }
            } else if ("com.mivorio.dev647204.app656641.Radio187105.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the playlist from the resource arrays,
                // which also shows the refresh spinner until PLAYLIST_EXPANDED or ERROR arrives.
                expandPlaylist();
            } else if ("com.mivorio.dev647204.app656641.Radio187105.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // This mirrors the LOADED branch, but it does not save and does not refresh the
                // now-playing UI. The spinner is hidden whether or not the manager returned a
                // playlist.
                boolean serviceHasPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Radio187105_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    refreshPlaylistAdapter();

                    // Update the AudioService.
                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshSpinner();
            } else if (!"com.mivorio.dev647204.app656641.Radio187105.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev647204.app656641.Radio187105.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PLAYLIST_SAVED is deliberately skipped by the first test. For ERROR, the status
                // name is passed straight to valueOf, so it must be the name of a PlaylistStatus
                // constant. Only ERROR_EXPANDING clears the spinner that expandPlaylist showed.
                String value = intent.getStringExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS");
                if (value != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * A background pass that brings each playlist item's cache entry in line with the files on
     * disk and with what the service is playing. It returns a Boolean telling onPostExecute
     * whether any entry changed and the rows need redrawing.
     */
    final class MetadataLoadTask extends AsyncTask<Object, Object, Object> {

        /**
         * Must be assigned before execute, because doInBackground reads it on its first line.
         */
        Radio187105 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean playlistModified = false;

            // Without both a playlist and a bound cache service there is nothing to reconcile, and
            // the result is false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean autoRemoveEnabled = CachePreferences.isCachingEnabled();
                boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays a different playlist, currentItem is the empty item,
                    // so no row counts as current in the loop below.
                    AudioItem currentItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Make sure states of all cacheable items are in a stable state.
                    int listSize = activity.playlist.size();

                    // isCancelled is checked on every iteration, so the cancel(true) call in
                    // onStop ends the pass before the next item.
                    for (int pos = 0; pos < listSize && !isCancelled(); ++pos) {

                        AudioItem item = activity.playlist.getItem(pos);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);

                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem ci = activity.audioCacheService.getItem(uri);
                                // A cached entry is marked not downloaded unless caching is
                                // enabled and its file is still on disk. For example, with caching
                                // disabled, every cached entry is demoted even if its file exists.
                                if (ci.cached && !(autoRemoveEnabled && activity.cachedFileExists(uri))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    playlistModified = true;
                                }

                                CacheItem.CacheState state = ci.state;
                                // Queued entries start downloading when auto-download is on,
                                // skipping live streams and items that are not downloadable.
                                // Otherwise, an entry left in PLAYING or STREAMING that is not the
                                // current item of the playing playlist is reset to STOPPED.
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    playlistModified = true;
                                }
                            }
                            // The current item's cache state is set from the live service:
                            // STREAMING or PLAYING while playing, PAUSED while paused. In any
                            // other service state the entry is left as it is.
                            if (isPlayingThisPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        playlistModified = true;
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        playlistModified = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    playlistModified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Make sure states of all cacheable items are in a stable state.
                    int listSize = activity.playlist.size();

                    // Without a service only the downloaded flag is reconciled, and play states
                    // are left as they are.
                    for (int pos = 0; pos < listSize && !isCancelled(); ++pos) {

                        AudioItem item = activity.playlist.getItem(pos);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.contains(uri)
                                    && activity.audioCacheService.getItem(uri).cached && !(autoRemoveEnabled && activity.cachedFileExists(uri))) {
                                activity.audioCacheService.setDownloaded(uri, false);
                                playlistModified = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(playlistModified);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean playlistModified = (Boolean) result;

            // Rows are redrawn only when the pass was not cancelled and actually changed
            // something, which avoids a needless full rebind after each run.
            if (!this.isCancelled() && playlistModified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    //endregion

    //region Constants
    protected static final int DIALOG_METADATA = 3;
    /**
     * Dialog ids for showDialog. DIALOG_METADATA is the progress dialog shown while track info is
     * fetched, and DIALOG_TRACK_INFO shows the result that showTrackInfo prepares.
     */
    protected static final int DIALOG_TRACK_INFO = 2;
    /**
     * A single static instance is shared by every instance of this activity and used only by
     * isParentReachable.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
    private static boolean sEnabled = true;
    /**
     * Holds the last text given to setTrackTitle, even when the title view was not found. It is
     * saved under "StatusText" so the title survives recreation.
     */
    private String statusText;

    //endregion

    //region Member Variables

    private AudioService audioService;
    /**
     * The receivers are non-null only between onStart and onStop. The null checks in onStart keep
     * each one from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set only by cacheServiceConnection. While it is null, the cache actions fall back to
     * starting AudioCacheService with intents.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and cleared in onStop.
     */
    private MetadataLoadTask loadTask;

    /**
     * Inflated in onCreateDialog and filled in onPrepareDialog. onSaveInstanceState also reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields are saved and restored across recreation, so the info dialog reappears
     * with the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track info fetch is pending. It is saved as the "GettingTrackInfo"
     * parcelable so onCreate can tell that a fetch was in progress.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared by showTrackInfo once results arrive.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Compared against a uri in hasNewMetadata and carried across recreation under the
     * "LastBad7Html" key.
     */
    volatile String lastMetadata;

    /**
     * True when the resource playlist needs expanding by the manager. It gates the reload in
     * onRestart and the save in onStop.
     */
    private boolean playlistExpandable;

    /**
     * True only on a fresh launch. The first of serviceConnection or refreshPlaylistAdapter to
     * find both the playlist and the service may start track 0, then clears this flag.
     */
    private boolean refreshPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only while the options menu contains the refresh item. showRefreshSpinner swaps its
     * action view for a progress layout.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed, so onCreateOptionsMenu can show the
     * spinner once the refresh item is available.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;


    /**
     * True while the track info dialog is up. The dialog's OK and cancel handlers reset it, and it
     * is saved so the dialog is restored after recreation.
     */
    boolean showingTrackInfo;

    /**
     * May be replaced by the service's own instance when it matches, so that the adapter, the
     * activity and the service share a single in-memory playlist.
     */
    private Playlist playlist;
    private CacheHelper cacheRequest;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * -1 means not yet resolved. onCreate fills it in from the theme.
     */
    int accentColor = -1;

    /**
     * -1 means no pending request. Types 1, 2 and 3 stand for ringtone, notification and alarm,
     * and the type doubles as the permission request code. Both values are held across the
     * settings screen and the permission dialog.
     */
    private int pendingSoundType = -1;
    private int pendingItemIndex = -1;
    /**
     * Replaced in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private int toolbarColor;
    private Toast toast = null;
    /**
     * Starting colors only. applyToolbarColor overwrites both once the theme or toolbar swatch is
     * known.
     */
    private int toolbarTextColor = -536870913;
    private int toolbarTintColor = -536870913;

    /**
     * serviceBound turns true in onServiceConnected, and serviceStartRequested once bindService
     * has been called. Together they stop a second bindService call and tell onStop whether to
     * unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;

    /**
     * The three sound entries start disabled, so onCreateItemContextMenu does not add groups 1 to
     * 3 and their handlers do nothing unless these flags are set.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareContextEnabled = true;

    private boolean shareActionEnabled = true;

    /**
     * Flipped by the blink runnable on each tick and records what the next tick will do.
     */
    private boolean blinkVisible = false;

    /**
     * Created during construction on the main thread, so posted runnables, including those from
     * track-info callbacks, run where dialogs may be shown.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    //endregion

    //region Internal Properties

    private ImageButton playButton;

    //endregion

    //region Internal Methods

    private String buildNowPlayingText(AudioItem item) {
        // Assemble "Listening to" text.
        // Roughly: text = item.title + " (" + item.album + ", " + item.artist + ", " + item.year + ") " + item.uri

        String trackText = "";
        // Builds "title (album, artist, year)", leaving out empty parts, and then the uri when
        // showsUrl is true. For example, title "Song", no album, artist "Band" and year "1999"
        // give "Song (Band, 1999)". An empty title gives the bare uri, and a null item gives "".
        if (item != null) {
            trackText = item.title;
            if (trackText != null && trackText.length() > 0) {
                String album = item.album, artist = item.artist, year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    trackText += " (";
                    if (hasAlbum) {
                        trackText += album;
                        if (hasArtist) {
                            trackText += ", " + artist;
                        }
                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            trackText += artist;
                            if (hasYear) {
                                trackText += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                trackText += year;
                            }
                        }
                    }
                    trackText += ")";
                }

                // Only items that opt in with showsUrl get their uri appended after the fields.
                if (item.showsUrl()) {
                    if (trackText.length() > 0) {
                        trackText += " ";    // Insert a space between published fields and url.
                    }
                    trackText += item.uri;
                }
            } else {
                // Just show the URI.
                trackText = item.uri != null && item.uri.length() > 0 ? item.uri : "";
            }
        }

        // Non-empty text is wrapped in the listening_to format string. Empty text stays empty, so
        // callers can substitute the app name.
        return trackText.length() > 0 ? getString(R.string.listening_to, trackText) : "";
    }

    /**
     * Records the request, then either runs it at once when the storage permission is already
     * granted, or asks for the permission, first showing a rationale dialog when Android says one
     * is needed. The type is the request code, so onRequestPermissionsResult cases 1 to 3 pick up
     * the answer.
     */
    private void setSoundWithPermission(int type, int index) {
        pendingSoundType = type;
        pendingItemIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // The request code is read from the field when the OK button is
                            // pressed, so it matches the type recorded when the dialog was shown.
                            case DialogInterface.BUTTON_POSITIVE:
                                // Continue with request.
                                ActivityCompat.requestPermissions(
                                        Radio187105.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingSoundType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or dismissing drops the pending request, so a later
                                // permission result or settings return does nothing.
                                pendingSoundType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingItemIndex = -1;
                    }
                };
                showChoiceDialog(message, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // We have permission to do whatever we need.
            switch (type) {
                // Maps the internal types 1, 2 and 3 to RingtoneManager constants. Any other value
                // does nothing, but the pending fields are still reset below.
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingSoundType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the manager service to load the saved JSON playlist, no older than maxAgeMilliseconds.
     * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev647204.app656641.Radio187105.PlaylistManager.action.LOAD", null, Radio187105.this, Radio187105_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", "Radio187105_playlist.json");
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Called by the info task callbacks. All dialog work is posted to the handler so it runs on
     * the main thread. The task and pending item are cleared first, so cancelling the progress
     * dialog afterwards no longer cancels anything.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_METADATA);
                    // The empty info is recognised by identity with the value
                    // ShoutcastInfo.empty() returns. For a real result, the listener counts and
                    // bitrate are joined into one block separated by the platform line separator.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String CRLF = System.getProperty("line.separator");
                        // A non-empty stream song title goes under the item title after a blank
                        // line, for example "Station" then "Artist - Song".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + CRLF + CRLF + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + CRLF
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + CRLF
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + CRLF
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + CRLF
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those three sections for every result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new result opens at the top, not at the scroll offset of a previous
                    // dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewMetadata(item.uri);
                }
            };
            handler.post(r);
        }
    }

    /**
     * Updates the activity playlist and the service's playlist, which may be the same object, then
     * stores the mode under PLAYLIST_MODE. A toast is shown only for a non-empty message, and the
     * options menu passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        // commit writes synchronously, so the stored mode is on disk before this method returns.
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev647204.app656641.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service goes through its setter rather than a field, and the activity playlist is
     * updated as well. The mode is stored under REPEAT_MODE in the same preferences file as the
     * shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev647204.app656641.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the BUTTON_POSITIVE or
     * BUTTON_NEGATIVE value. Back or an outside tap goes to the cancel listener instead.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private void updatePlayPauseButtons(boolean show) {
        // Pause shows only when the caller asks for it and this playlist is the one playing. In
        // every other case the play button shows.
        boolean playingThisDialog = show && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playingThisDialog ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playingThisDialog ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Return true if the given metadata differs from the last known metadata.
     */
    private boolean hasNewMetadata(String metadata) {
        // A null argument gives false, which makes the live-stream path show empty info without
        // fetching.
        if (metadata != null && !metadata.equals(lastMetadata)) {
            return true;
        }
        return false;
    }

    /**
     * Shows a rationale dialog that sends the user to the system write-settings screen. The result
     * comes back through onActivityResult with request code 50.
     */
    private void requestWriteSettings(int type, int index) {
        pendingSoundType = type;
        pendingItemIndex = index;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Open up the system settings panel so the user can grant the permission.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI opens the settings entry for this app specifically.
                        intent.setData(Uri.parse("package:com.mivorio.dev647204.app656641"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingSoundType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingSoundType = -1;
                pendingItemIndex = -1;
            }
        };
        showChoiceDialog(message, clickListener, cancelListener);
    }

    /*
     * True if the cache service is available and the cached file for the uri exists.
     */
    private boolean cachedFileExists(String uri) {
        // An empty or null uri returns false without touching the disk. The file path comes from
        // the cache service.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // One Toast is reused, so quick successive messages replace the text instead of
            // queueing separate toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void applyToolbarColor(int toolbarSwatch) {
        // -1 means no swatch color was supplied, so the text color is derived from the theme's
        // toolbar color. Any other value is used as the text color directly.
        if (toolbarSwatch == -1) {
            int toolbarThemeResId = ThemeUtils.getThemeResId(Radio187105.this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                toolbarTextColor = ThemeUtils.getControlColor(ThemeUtils.getToolbarColor(Radio187105.this, toolbarThemeResId));
            }
        } else {
            toolbarTextColor = toolbarSwatch;
        }

        // The tint falls back to the text color when the theme has no toolbar theme attribute.
        toolbarTintColor = toolbarTextColor;
        int toolbarThemeResId = ThemeUtils.getThemeResId(Radio187105.this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            toolbarTintColor = ThemeUtils.getTintColor(ThemeUtils.getToolbarColor(Radio187105.this, toolbarThemeResId), toolbarTextColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN recolors the icon's pixels while keeping its transparency, so the play, pause
            // and stop glyphs take the text color.
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: storage is mounted, a playlist exists, the index gives an item, the
     * item is not a live stream, and a ringtone needs a phone. The first failure shows a toast and
     * stops. Otherwise SetRingtoneService does the work and replies by broadcast.
     */
    private void setAsSound(int index, int type) {
        // getSoundTypeName throws for any type other than the three RingtoneManager constants, so
        // callers must pass only those.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;

        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }

            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            } else {
                if (item.trackType.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                } else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // The playlist folder is passed along with the item, so the service can resolve relative
        // uris.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * When the service connects, its playlist is reconciled with the activity's. A non-empty
     * matching playlist is adopted as the shared instance, an empty or missing one is replaced by
     * ours, and a different playlist is left playing as it is.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the service, cast the IBinder and get the service instance.
            ServiceBinder binder = (ServiceBinder) service;
            // The service object is read from the binder's serviceReference. The cast assumes the
            // binder is a ServiceBinder holding an AudioService.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updateNowPlayingUi();

            // Blinking is stopped if the service is already paused on this playlist, so the time
            // does not blink after reconnecting.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.stop();
                }
            }

            if (playlist != null && audioService != null) {
                // Service may have a playlist, so get it and sync with activity.
                Playlist temp = audioService.getPlaylist();
                if (temp != null && temp.size() != 0) {
                    // Adopting the service's instance keeps one object for index and state. The
                    // adapter is pointed at it too, or it would keep drawing the stale copy.
                    if (playlist.matches(temp)) {
                        playlist = temp;

                        // Make sure the service has the right configuration.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // Make sure the adapter and the service are using the same in-memory playlist.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(temp);
                        }
                    }
                } else {
                    // Service doesn't have a playlist.
                    audioService.setPlaylist(playlist);
                    // Auto-play is turned off in every branch, so handing over the playlist does
                    // not by itself start playback.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                if (refreshPending) {
                    // && binds tighter than ||, so this reads as stopped, or paused on a different
                    // playlist. For example, a service paused on this same playlist is left
                    // paused.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist())) {
                        playTrack(0);
                    }
                    refreshPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the cache service, cast the IBinder and get the service instance.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // Each activity opens its own cache file name, so cache entries are kept per playlist
            // screen.
            audioCacheService.openCache("Radio187105_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;

            // Clearing the pending request on disconnect keeps it from outliving the connection it
            // was made through.
            cacheRequest = null;
        }
    };

    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Toggles the time view between visible and invisible on each timer tick, which
                // makes the elapsed time blink.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The view is looked up lazily because onStop clears the cached references and it has to be
     * found again.
     */
    private void setTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTrackTitle(String title) {
        // The text is stored before the view lookup, so it is kept for instance state even if the
        // view is missing.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Polls the service position once a second and reposts itself only while the service is
     * playing, so the loop ends by itself on pause or stop. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (Radio187105.this.audioService != null) {
                if (Radio187105.this.seekBar != null) {
                    int pos = Radio187105.this.audioService.getPosition();

                    if (pos != -1) {
                        Radio187105.this.seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        Radio187105.this.seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    // Reposting on the seek bar ties the loop to that view. onStop removes the
                    // callback from both the seek bar and the time view, because either may hold
                    // it.
                    if (Radio187105.this.audioService.isPlaying()) {

                        Radio187105.this.seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int pos = Radio187105.this.audioService.getPosition();

                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }

                    if (Radio187105.this.audioService.isPlaying()) {
                        Radio187105.this.currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Moves the selection first, then plays only if the adapter has a row at that index and the
     * service exists. The index travels as TRACK_INDEX in a start intent, and the same intent
     * binds the service if it is not bound yet.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev647204.app656641.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached title view makes updateNowPlayingUi set the title again, because
            // it fills the title only when that reference is null.
            trackTitleView = null;
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Builds an empty playlist shell with the path and modes, places it in the manager's static
     * slot, and sends EXPAND with the four resource array ids. The reply arrives as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev647204.app656641.Radio187105.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio187105_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio187105/radio_playlist_656641_647204_187105";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Playlist list = builder.build();

        // The shell must be stored before startService, because the manager reads it from the
        // static slot rather than from the intent.
        Radio187105_PlaylistManager.setCurrentPlaylist(list);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILES_RES_ID", R.array.Radio187105_track_files);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio187105_track_titles);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio187105_track_descriptions);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio187105_track_types);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", "Radio187105_playlist.json");
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner stays up until PlaylistManagerReceiver hides it, on either success or
        // ERROR_EXPANDING.
        showRefreshSpinner();
    }

    void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            // The adapter is created on the first call and only given the new playlist afterwards,
            // so scroll and view holders are kept on reloads.
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio187105);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scroll to last known location.
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            // Restores the top row that savePlaybackPosition stored in this activity's own
            // preferences, or row 0 if nothing was stored.
            if (sharedPreferences != null) {
                int listIndex = sharedPreferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // The counterpart of the check in onServiceConnected. Whichever of playlist and
            // service is ready second starts track 0 when the service is stopped, or paused on
            // another playlist.
            if (refreshPending && playlist != null && audioService != null) {
                boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Shuffle mode is looked up in order: the activity playlist, then the service, then SEQUENTIAL
     * when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void savePlaybackPosition() {
        // Get top item and store in SharedPreferences for restoration.
        if (layoutManager != null) {
            // -1 means no row is fully visible, and is stored as 0 so the restore scrolls to the
            // top.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {   // There are no completely visible items.
                position = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

                    if (playlist != null) {
                        // The playback state name and current index are saved next to the scroll
                        // position in the same preferences.
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        return audioService != null && (playlist != null
                && playlist.matches(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        // Before Marshmallow the ability to write settings is granted at install time.
        boolean result = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this)
                : true;
        return result;
    }

    private String getSoundTypeName(int type) {
        String result;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                // Any type other than the three RingtoneManager constants throws
                // IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    private boolean hasPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone, so only a device reporting
        // PHONE_TYPE_NONE blocks ringtone setting.
        return manager == null || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /*
     * Separate out refresh spinner methods because there may be a menu option
     * created or destroyed due to Activity recreation or lifecycle actions.
     * This makes sure the current progress state is shown/hidden appropriately.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        // The pending flag is cleared as well, so a menu built later does not bring the spinner
        // back.
        startProgressWhenReady = false;
    }

    /**
     * Refreshes the title, time, progress loop and play/pause buttons, but only when the service
     * is playing this playlist. Otherwise the screen is left as it is.
     */
    void updateNowPlayingUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            boolean isActive = audioService.isActive();
            if (isActive) {
                // The title is set only when the cached view reference is null, as after onStop or
                // playTrack. Broadcasts keep it current in between.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying() && currentTimeView != null) {
                    // Existing callbacks are removed before reposting, so repeated calls never run
                    // two progress loops at once.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            // Toggle play and pause
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Places the playlist in the manager's static slot before sending SAVE, because the manager
     * reads it from there.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev647204.app656641.Radio187105.PlaylistManager.action.SAVE", null, Radio187105.this, Radio187105_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", "Radio187105_playlist.json");
        Radio187105_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Decides whether the service should take newPlaylist. It does if the service holds no
     * playlist, holds the activity's current playlist, or holds one matching newPlaylist, whose
     * current index is then recomputed. A service playing an unrelated playlist is left untouched.
     */
    private void syncPlaylist(Playlist newPlaylist) {

        if (audioService != null && newPlaylist != null) {
            Playlist temp = audioService.getPlaylist();
            if (temp != null) {

                Playlist.prepare();
                // When the service's playlist equals the activity's current one, newPlaylist keeps
                // its own current index.
                if (temp.isEqualTo(playlist)) {
                    // Leave the currently playing media index alone.
                } else if (temp.matches(newPlaylist)) {
                    // Calculate a valid index for the new playlist based on which item
                    // in the old playlist is playing.
                    int currentIndex = temp.getCurrentIndex();
                    // The index is recomputed when the old playlist has no current item or its
                    // current item is not the one the service is playing. The lookup is by item
                    // first, then by uri. For example, a track that moved from row 2 to row 5
                    // after expanding is found at 5.
                    if (currentIndex == -1 || !AudioItem.areSame(temp.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem nowPlayingItem = audioService.getCurrentItem();
                        currentIndex = -1;

                        if (nowPlayingItem != null) {
                            currentIndex = newPlaylist.indexOf(nowPlayingItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(nowPlayingItem.uri);
                            }
                        }
                    }

                    // -1 or an out-of-range index leaves newPlaylist's current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                } else {
                    // Neither the service playlist nor the activity playlist matches
                    // the new playlist so do not associate it with the audioService.
                    return;
                }

                // Copying the service's playback state keeps the row indicators right before any
                // new state broadcast arrives.
                newPlaylist.state = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }
    //endregion

    //region PlaylistAdapter.ItemClickListener

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    //endregion

    //region PlaylistAdapter.ContextMenuListener

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group id encodes the action and the item id carries the row position, which
        // onContextItemSelected reads back. Track info is added only when the row has an item.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a phone, matching the check setAsSound makes.
            if (ringtoneMenuEnabled && hasPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    //endregion

    //region MivorioActivity Overrides

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    //endregion

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettings uses. If write access is now granted and a
        // request is pending, it moves on to the storage permission step. Otherwise the request is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingItemIndex != -1) {
                    setSoundWithPermission(pendingSoundType, pendingItemIndex);
                }
            } else {
                pendingSoundType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Plays the playlist's current index, or 0 without a playlist. Unlike playTrack,
            // nothing is sent when the service is not connected, and no bind is attempted.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, Radio187105.this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev647204.app656641.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 3);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, Radio187105.this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Radio187105.this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While this playlist is playing, the service chooses the previous or next track.
                // Otherwise only the local selection moves, and the rows are redrawn to show it.
                if (isPlayingThisPlaylist()) {
                    // Let the service decide what to do given what is playing and what is available.
                    startService(new Intent(audioService.getPreviousAction(), null, Radio187105.this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        // Ensure adapter is aware the dataset changed.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    // Let the service decide what to do given what is playing and what is available.
                    startService(new Intent(audioService.getNextAction(), null, Radio187105.this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        // Ensure adapter is aware the dataset changed.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes, and any mode other than SEQUENTIAL turns
                // shuffle off. Each change shows a toast.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or
                // null mode counts as OFF.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        // The item id is the row position, set by onCreateItemContextMenu, and the group id
        // selects the action. An id of -1 and unknown groups go to the superclass.
        int position = menuItem.getItemId();
        AudioItem item = null;
        boolean handled = true;

        if (position != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    // Sound types first need system write-settings access and then storage
                    // permission. Each step hands over to the next through the pending fields.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;

                case 4:
                    if (shareContextEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            item = playlist.getItem(position);
                            if (item != null) {
                                String trackDescription = buildNowPlayingText(item);
                                // The same share text as the options menu, built from the chosen
                                // row, falling back to the app name when the row has nothing to
                                // show.
                                if (trackDescription.length() == 0) {
                                    trackDescription = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                }

                                // Create the share intent.
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6:
                    if (playlist != null) {
                        item = playlist.getItem(position);
                        if (item != null) {
                            item.trackType.isLiveStream();
                            // Only stores the item and shows the progress dialog. onPrepareDialog
                            // for DIALOG_METADATA starts the fetch.
                            pendingTrackInfoItem = item;
                            showDialog(DIALOG_METADATA);
                        }
                    }
                    break;

                // Groups 11 and 12 download with and without auto-play. Without a bound cache
                // service, the same request goes to AudioCacheService as a DOWNLOAD intent.
                case 11:
                    if (playlist != null) {
                        item = playlist.getItem(position);

                        if (item != null && item.isDownloadable() && !item.trackType.isLiveStream()) {

                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev647204.app656641.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        item = playlist.getItem(position);

                        if (item != null && item.isDownloadable() && !item.trackType.isLiveStream()) {

                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev647204.app656641.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13:
                    if (playlist != null && audioCacheService != null) {
                        item = playlist.getItem(position);

                        if (item != null) {
                            audioCacheService.cancel(item.uri);
                        }
                    }
                    break;

                // Groups 14 and 15 both play the row.
                case 14:
                    playTrack(position);
                    break;

                case 15:
                    playTrack(position);
                    break;

                // Pause and stop act only when the row is the current item of the playlist the
                // service is playing, so a menu on another row does nothing.
                case 16:
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            // Make sure the service has the right configuration.
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            startService(new Intent(audioService.getPauseAction(), null, Radio187105.this, audioService.getClass()));
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            // Make sure the service has the right configuration.
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            startService(new Intent(audioService.getStopAction(), null, Radio187105.this, audioService.getClass()));
                        }
                    }
                    break;

                // Resets the row's saved progress to 0. When it is the current row of the playing
                // playlist, the player is released first. Rows are redrawn only if something
                // changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;

                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            // Make sure the service has the right configuration.
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            audioService.releasePlayer();

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        item = playlist.getItem(position);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.delete(item.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups return the superclass result directly rather than the local
                    // handled flag.
                    return super.onContextItemSelected(menuItem);
            }   // end switch
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio187105_activity_title);

        // Inserts the radio controls layout.
        ViewStub viewStub;
        viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {

            viewStub.setLayoutResource(R.layout.radio_controls);

            // With NO_ID the inflated controls keep the id from their own layout.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up after the stub is inflated, since they live in the
        // radio_controls layout.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // recyclerView is used later without null checks, so the audio_main layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Colors
        if (accentColor == -1) {
            accentColor = AppInfo.getThemeColor(this);
        }

        boolean gettingTrackInfo;

        // Restore these values in case Activity is recreated (e.g. rotation).
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastMetadata = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A track info fetch counts as in progress if a pending item was saved or the info
            // dialog was showing.
            gettingTrackInfo = pendingTrackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        // Only a fresh launch may auto-start playback. A recreated activity keeps whatever the
        // service is doing.
        refreshPending = savedInstanceState == null;

        // If the manager is already loading or expanding, no new request is sent. The result
        // reaches PlaylistManagerReceiver once onStart registers it.
        boolean isManagingPlaylist = Radio187105_PlaylistManager.isLoadingOrExpanding(this);
        if (!isManagingPlaylist) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio187105_track_types, R.array.Radio187105_track_files);

            if (playlistExpandable) {
                // Set this to ensure the refresh icon is shown when the menu is created.
                needRefreshAction = true;

                // Accepts a saved playlist up to 86400000 ms, or 24 hours, old. The max age drops
                // to 0 while track info was showing or being fetched.
                long expiration = 86400000L;
                if (showingTrackInfo || gettingTrackInfo) {
                    expiration = 0L;
                }
                loadPlaylist(expiration);
            } else {
                // A non-expandable playlist is built synchronously from the resource arrays, with
                // no round trip to the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio187105/radio_playlist_656641_647204_187105";

                Playlist.PlaylistBuilder entriesBuilder = builder.fromResources(this,
                        R.array.Radio187105_track_files,
                        R.array.Radio187105_track_titles,
                        R.array.Radio187105_track_descriptions,
                        R.array.Radio187105_track_types);

                entriesBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                entriesBuilder.shuffleMode = getShuffleMode();
                entriesBuilder.repeatMode = Playlist.RepeatMode.OFF;
                entriesBuilder.ownerClassName = getClass().getName();

                playlist = entriesBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // Playlist is being managed by Radio187105_PlaylistManager.
            if (savedInstanceState == null) {
                // Expandability is worked out only on a fresh launch. After recreation the
                // restored value is kept.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio187105_track_types, R.array.Radio187105_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows the spinner again when the manager is still expanding after recreation.
            if (Radio187105_PlaylistManager.isExpanding(this)) {
                // Indicate (spinner) that the playlist is being expanded.
                showRefreshSpinner();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.showBanner(this, contentAdLayout);

        // Save the current display orientation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 sets the initial colors from the theme. onToolbarSwatchReady later applies the
        // swatch.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialogInstance = null;
        LayoutInflater inflater = null;

        switch (id) {
            // The info view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
            // can reach its fields. Both OK and cancel clear showingTrackInfo, so the dialog is
            // not restored after recreation.
            case DIALOG_TRACK_INFO:
                inflater = LayoutInflater.from(Radio187105.this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialogInstance = new android.support.v7.app.AlertDialog.Builder(Radio187105.this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_METADATA:
                ProgressDialog progressDialog = new ProgressDialog(Radio187105.this);

                dialogInstance = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch and removes the dialog,
                        // so the next showDialog creates a fresh one and runs onPrepareDialog
                        // again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrackInfoItem = null;

                            removeDialog(DIALOG_METADATA);
                        }
                    }
                });
                break;
            default:
                dialogInstance = super.onCreateDialog(id);
        }
        return dialogInstance;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share icon
        if (shareActionEnabled) {
            // The share item is forced to show as an action with its own icon.
            final MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set, and any spinner requested
        // before the menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // The service reference is released here. Unbinding already happened in onStop.
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        // Release the service reference.
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.share:
                String trackDescription = "";

                // An active service supplies the now-playing text, leaving out the "no track"
                // placeholder, plus the uri if shown. Otherwise the selected playlist item is
                // described. The app name is the last fallback.
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        trackDescription = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.showsUrl()) {
                        if (trackDescription.length() > 0) {
                            trackDescription += " ";    // Insert a space between published fields and url.
                        }
                        trackDescription += item2.uri;
                    }
                } else {
                    // If service is not active, use currently selected item.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        trackDescription = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (trackDescription.length() == 0) {
                    trackDescription = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }

                // Create the share intent.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);

                startActivity(shareIntent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Radio187105.this, audioService.getClass()));
                }
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshPlaylistAdapter returns
                // to the same row afterwards.
                savePlaybackPosition();
                expandPlaylist();
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // These report unhandled even after changing the mode, so the superclass also sees
                // the item.
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat menu items count as handled only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                // Display a toast telling the user there is no current song.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                handled = false;
                break;
        }
        // The superclass is consulted only for items not handled here.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPosition();

        // Cleared on every pause. Only onRetainCustomNonConfigurationInstance sets it again.
        retainingInstance = false;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialogInstance) {
        super.onPrepareDialog(id, dialogInstance);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Fills the info view from the trackInfo fields. Each section (artist, album,
                // year, stream stats, description) shows its heading, divider and text only when
                // its text is non-empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    View dynamicBit;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title falls back to the track_has_no_title string.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    dynamicBit = trackInfoView.findViewById(R.id.artist_heading);
                    View divider = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (dynamicBit != null) {
                            dynamicBit.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (dynamicBit != null) {
                            dynamicBit.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    dynamicBit = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (dynamicBit != null) {
                            dynamicBit.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (dynamicBit != null) {
                            dynamicBit.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    dynamicBit = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (dynamicBit != null) {
                            dynamicBit.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (dynamicBit != null) {
                            dynamicBit.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    dynamicBit = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (dynamicBit != null) {
                            dynamicBit.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (dynamicBit != null) {
                            dynamicBit.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    dynamicBit = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (dynamicBit != null) {
                            dynamicBit.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // The restored offset is applied in a posted runnable, so it runs
                                // after the dialog lays out its content.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (dynamicBit != null) {
                            dynamicBit.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_METADATA:
                // Starts the fetch for the pending item. A live stream is queried remotely only
                // when hasNewMetadata reports a new uri. Assets are read through an
                // AssetFileDescriptor, and other items are fetched remotely.
                final AudioItem metadataTrack = pendingTrackInfoItem;

                if (metadataTrack != null) {
                    if (metadataTrack.trackType.isLiveStream()) {
                        if (hasNewMetadata(metadataTrack.uri)) {
                            pendingTrackInfoItem = metadataTrack;

                            TrackInfoTaskCallback receiver = new TrackInfoTaskCallback() {
                                @Override
                                public void onTrackInfo(ShoutcastInfo info) {
                                    showTrackInfo(metadataTrack, info);
                                }
                            };
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(receiver);
                            trackInfoTask = task;
                            task.execute(new String[]{metadataTrack.uri});
                        } else {
                            // When no new metadata is expected, the dialog is shown at once with
                            // empty stream info.
                            showTrackInfo(metadataTrack, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackInfoItem = metadataTrack;

                        TrackInfoTaskCallback receiver = new TrackInfoTaskCallback() {
                            @Override
                            public void onTrackInfo(ShoutcastInfo info) {
                                showTrackInfo(metadataTrack, info);
                            }
                        };

                        if (metadataTrack.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(receiver);
                            trackInfoTask = task;
                            try {
                                String uri = metadataTrack.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // The asset path is the playlist folder plus the uri. For example,
                                // folder "music" and uri "a.mp3" give "music/a.mp3". A null or
                                // empty folder uses the uri alone.
                                String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;

                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the pending state is cleared and
                                // the dialog is shown with empty info, posted so it runs after
                                // this prepare call.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (handler != null) {
                                    Runnable r = new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(metadataTrack, ShoutcastInfo.empty());
                                        }
                                    };
                                    handler.post(r);
                                }
                            }
                        } else {
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(receiver);
                            trackInfoTask = task;
                            task.execute(new String[]{metadataTrack.uri});
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // removed in a posted runnable.
                    if (handler != null) {
                        Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_METADATA);
                            }
                        };
                        handler.post(r);
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // Request codes 1 to 3 are the sound types that setSoundWithPermission used. A denial only
        // drops the request.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, including codes handled by the
        // superclass.
        pendingSoundType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to the screen, an expanded playlist is expanded again, and a saved one is
        // reloaded if it is at most 24 hours old. Other statuses change nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio187105_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change. onPause clears
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is saved only while a fetch is running. Its presence tells onCreate to
        // shorten the playlist max age.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

        }
        savedInstanceState.putString("LastBad7Html", lastMetadata);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog's view, so rotation keeps the user's
        // place in a long description.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {

        super.onStart();

        // The play mode is read again on each start, so preference changes made elsewhere apply
        // when returning.
        playerType = PodcastPreferences.getPlayMode(this);

        // Ensure the service is ready.
        if (!serviceBound && !serviceStartRequested) {
            // Binding happens only once per start cycle. onStop clears both flags so the next
            // onStart binds again.
            serviceStartRequested = true;
            Intent intent = new Intent("com.mivorio.dev647204.app656641.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, which matches the null-out in
        // onStop.
        if (audioServiceReceiver == null) {

            IntentFilter intentFilter = null;

            intentFilter = new IntentFilter();
            intentFilter.addAction("com.mivorio.dev647204.app656641.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev647204.app656641.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev647204.app656641.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev647204.app656641.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev647204.app656641.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev647204.app656641.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.mivorio.dev647204.app656641.Radio187105.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev647204.app656641.Radio187105.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev647204.app656641.Radio187105.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev647204.app656641.Radio187105.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev647204.app656641.Radio187105.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // audioService keeps its reference across onStop, so on a restart this can refresh the
        // screen before the connection callback arrives. On the first start it does nothing.
        updateNowPlayingUi();
    }

    @Override
    protected void onStop() {

        super.onStop();
        // Stops both progress loops and the blink, and leaves the time visible, so nothing runs
        // while the screen is hidden.
        if (seekBar != null) seekBar.removeCallbacks(progressUpdater);
        if (currentTimeView != null) currentTimeView.removeCallbacks(progressUpdater);
        if (blinkTask != null) blinkTask.stop();
        if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);

        // Saves an expandable playlist, unless the manager is already saving or expanding it.
        if (playlistExpandable && !Radio187105_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        // Unbinds if a bind was requested even if it never connected, then resets both flags for
        // the next onStart.
        if (serviceBound || serviceStartRequested) {
            unbindService(serviceConnection);

            serviceBound = false;
            serviceStartRequested = false;
        }

        // Unregister receivers.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are cleared so they are looked up again after restart. A null
        // trackTitleView also makes updateNowPlayingUi set the title again.
        trackTitleView = null;
        seekBar = null;

        // Clears both the spinner and the pending flag, so a menu recreated later starts without
        // it.
        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int titleTextColor) {
        // -1 means no swatch, in which case the controls background is left as it is. The title
        // text color is then applied to the icons and labels.
        if (toolbarSwatch != -1) {
            toolbarColor = toolbarSwatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The layout must provide the recycler, the music_controls stub, contentAdLayout and the
        // ids the controls code looks up.
        setContentView(R.layout.audio_main);
    }

    //endregion
}
