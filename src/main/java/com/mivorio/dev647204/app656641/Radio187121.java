/*
 * Drives a radio-station list screen: it builds or loads a playlist of stations, shows it in a
 * RecyclerView, and hands it to a bound AudioService for playback, with play, pause, stop,
 * previous and next controls. The activity binds to the player in onStart and unbinds in onStop.
 * The same pair of methods registers and unregisters receivers for player, ringtone-service and
 * playlist-manager broadcasts, so broadcast-driven UI updates arrive only while the screen is
 * started. The playlist comes either straight from resource arrays or, when expandable, from a
 * separate manager service whose results return through PlaylistManagerReceiver and reach the
 * player through applyPlaylist. Context-menu entries open a track-info dialog, share text, drive
 * the audio cache, or set a track as a system sound after write-settings and storage permission
 * requests.
 */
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
import android.support.v4.view.MenuItemCompat;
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

public class Radio187121 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Walks the activity's playlist on a background thread and brings each entry's record in the
     * audio cache service in line with the file on disk and, when a player is bound, with the
     * player's current state. It returns whether any record changed so that onPostExecute can
     * redraw the list. It reads the enclosing activity only through the radio field, which
     * doInBackground dereferences at once, so that field must be set before execute. onStop
     * cancels the task, and both loops check isCancelled before each item.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Radio187121 radio;
        @Override protected final Boolean doInBackground(Object[] params) {
            // Set by every write to the cache service below; its final value decides whether
            // onPostExecute redraws the list.
            boolean changed = false;
            if (radio.playlist != null && radio.audioCacheService != null) {
                // Both preferences are read once per run, so changing them while the loop runs
                // only affects the next sync.
                boolean deleteUnplayedOnShutdown = CachePreferences.isCachingEnabled();
                boolean precacheRecommended = CachePreferences.isAutoDownloadEnabled();
                AudioItem currentTrack = null;
                // With a bound player the first branch also syncs playing, streaming and paused
                // states; without one the else branch only does the on-disk check.
                if (radio.audioService != null) {
                    Playlist servicePlaylist = radio.audioService.getPlaylist();
                    // playlistsMatch decides whether any entry here can be the player's current
                    // item at all.
                    boolean playlistsMatch = radio.playlist.matches(servicePlaylist);
                    if (playlistsMatch) {
                        currentTrack = radio.audioService.getCurrentItem();
                    }
                    else {
                        // When the player holds another list, an empty item is used as the current
                        // track so that item.matches finds no entry of this list below.
                        currentTrack = AudioItem.empty();
                    }
                    int trackCount = radio.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        // Checked before each item so that cancel(true) from onStop ends the walk
                        // within one item.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            // True only for the entry the player is currently on; combined with
                            // playlistsMatch it selects the single row whose state is refreshed
                            // from the player.
                            boolean currentPlaylistItem = item.matches(currentTrack);
                            if (radio.audioCacheService.contains(path)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(path);
                                // For an entry marked cached: with the caching preference off it
                                // is always marked not downloaded; with it on, it is marked not
                                // downloaded only when no file exists at the path the cache
                                // service maps the uri to. Example: preference on and file present
                                // gives playedUnchanged true, shouldDelete false, record
                                // untouched; preference on and file gone gives shouldDelete true
                                // and setDownloaded(path, false).
                                if (cacheItem.cached) {
                                    boolean shouldDelete = true;
                                    if (deleteUnplayedOnShutdown) {
                                        boolean playedUnchanged = false;
                                        if (radio.audioCacheService != null) {
                                            // A null or empty uri never gets a File built for it,
                                            // so it counts as missing and is marked not
                                            // downloaded.
                                            if (path != null && path.length() > 0) {
                                                File f = new File(radio.audioCacheService.getPath(path));
                                                if (f.exists()) {
                                                    playedUnchanged = true;
                                                }
                                            }
                                        }
                                        shouldDelete = !playedUnchanged;
                                    }
                                    if (shouldDelete) {
                                        radio.audioCacheService.setDownloaded(path, false);
                                        changed = true;
                                    }
                                }
                                // The state is read from the record fetched before setDownloaded,
                                // so a change made just above is not seen here.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, a queued entry is started as a download,
                                // but only for downloadable items that are not live streams; the
                                // two false flags are passed as they stand.
                                if (precacheRecommended && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        radio.audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!playlistsMatch || !currentPlaylistItem) {
                                        radio.audioCacheService.setState(path, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current row's record is then set from the live player:
                            // streaming, playing or paused. A stopped player leaves it unchanged.
                            // This runs even when the cache had no record for the uri.
                            if (playlistsMatch) {
                                if (currentPlaylistItem) {
                                    if (radio.audioService.isPlaying()) {
                                        if (radio.audioService.isStreaming()) {
                                            radio.audioCacheService.setState(path, CacheItem.CacheState.STREAMING);
                                            changed = true;
                                        }
                                        else {
                                            radio.audioCacheService.setState(path, CacheItem.CacheState.PLAYING);
                                            changed = true;
                                        }
                                    }
                                    else if (radio.audioService.isPaused()) {
                                        radio.audioCacheService.setState(path, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player only the cached-file check runs; no playback state is
                    // written.
                    int trackCount = radio.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            if (radio.audioCacheService.contains(path)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(path);
                                if (cacheItem.cached) {
                                    boolean shouldDelete = true;
                                    if (deleteUnplayedOnShutdown) {
                                        boolean playedUnchanged = false;
                                        if (radio.audioCacheService != null) {
                                            if (path != null && path.length() > 0) {
                                                File f = new File(radio.audioCacheService.getPath(path));
                                                if (f.exists()) {
                                                    playedUnchanged = true;
                                                }
                                            }
                                        }
                                        shouldDelete = !playedUnchanged;
                                    }
                                    if (shouldDelete) {
                                        radio.audioCacheService.setDownloaded(path, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (radio.playlist != null) {
                AudioCacheService cacheService = radio.audioCacheService;
            }
            return new Boolean(changed);
        }
        /**
         * Runs on the UI thread; skips the redraw when the task was cancelled, nothing changed, or
         * there is no list view.
         */
        @Override protected final void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed && radio.recyclerView != null) {
                RecyclerView.Adapter a = radio.recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }
        @Override protected final void onCancelled() {
        }
    }
    /**
     * Registered in onStart for the ringtone service's success and error actions; both branches
     * are empty, so these broadcasts change nothing on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev647204.app656641.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    /**
     * Receives results from the playlist manager service started by startPlaylistLoad,
     * expandPlaylist and savePlaylist, and installs the manager's current playlist into the
     * activity, the list view and, where allowed, the player.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev647204.app656641.Radio187121.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True when the player has no playlist or its playlist matches ours, false when no
                // player is bound; it can only be true with a non-null audioService, which the
                // calls inside if (changedPlayList) rely on.
                boolean changedPlayList = audioService == null ? false :
                        audioService.getPlaylist() == null ? true :
                                audioService.getPlaylist().matches(playlist);
                // A loaded list always gets repeat off and the shuffle mode from getPlaylistMode,
                // replacing whatever was stored with it.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager passes its result through a static slot, not through the intent; a
                // null result leaves the current list and UI untouched.
                Playlist p = Radio187121_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // applyPlaylist may leave the player alone when it holds a different list; the
                    // list view is refreshed and the list saved back through the manager
                    // regardless.
                    applyPlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (changedPlayList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                    // AudioServiceReceiver drops state broadcasts while the lists don't match, so
                    // the blink for an already paused player is started here once the loaded list
                    // matches.
                    updatePlaybackUi();
                    if (audioService != null && isPlaybackActive() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev647204.app656641.Radio187121.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to a fresh expansion from the resource arrays, which
                // shows the spinner again.
                expandPlaylist();
            }
            else if ("com.mivorio.dev647204.app656641.Radio187121.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same install as the loaded case, but without savePlaylist, since expandPlaylist
                // already asks the manager to save after expanding, and without a playback UI
                // refresh.
                boolean changedPlayList = audioService == null ? false :
                        audioService.getPlaylist() == null ? true :
                                audioService.getPlaylist().matches(playlist);
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist p = Radio187121_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshPlaylistView();
                    if (changedPlayList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                hideProgressAction();
            }
            else if ("com.mivorio.dev647204.app656641.Radio187121.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev647204.app656641.Radio187121.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PlaylistStatus.valueOf throws IllegalArgumentException for a name it does not
                // know; only ERROR_EXPANDING hides the spinner, other statuses leave it as it is.
                String statusString = intent.getStringExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideProgressAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    /**
     * Empty receiver; this activity registers no instance of it.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * Mirrors player broadcasts onto the controls. Every broadcast is dropped while the player is
     * not on this activity's playlist, so playback of another list never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaybackActive()) {
                return;
            }
            if ("com.mivorio.dev647204.app656641.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.STATE");
                intent.getIntExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 0);
                // Null or unknown state names are ignored before valueOf, which would otherwise
                // throw.
                if (!AudioService.PlaybackState.isName(stateString)) return;
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Stopped:
                        // The seek bar is looked up lazily because onStop nulls the field; after a
                        // restart it may have to be found again.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            if (currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // The title is cleared on stop unless it already shows the no-track text.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // A new track is starting: show its now-playing text, show pause, stop any
                    // blink, and reset progress and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null) {
                            if (currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Only the paused state starts the blink; each other handled state stops it
                    // and forces the time visible, because the timer may stop on a tick that hid
                    // it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    case Playing:
                        // updatePlaybackUi also restarts the once-per-second progress polling.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null) {
                            if (currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so row indicators follow the player.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev647204.app656641.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra is shown as seek-bar progress when the bar exists and always
                // as formatted time; a missing extra shows 0.
                int position;
                if (seekBar != null) {
                    position = intent.getIntExtra("com.mivorio.dev647204.app656641.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    position = intent.getIntExtra("com.mivorio.dev647204.app656641.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev647204.app656641.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track string. Non-empty text arriving while the player
                // is stopped blanks the title unless it already shows no-track, matching what the
                // Stopped handler does.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev647204.app656641.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev647204.app656641.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; an error broadcast without a message
                // changes nothing.
                String errorString = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.ERROR_MESSAGE");
                if (errorString != null) {
                    setTrackTitle(errorString);
                }
            }
        }
    }
    /**
     * Below API 23 writing system settings needs no runtime grant, so the answer is true; from API
     * 23 on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }
    /**
     * Returns true when the device reports any phone type other than PHONE_TYPE_NONE, and also
     * when no TelephonyManager is available; the ringtone menu entry and the ringtone check in
     * setRingtoneFromItem both depend on it.
     */
    private boolean isPhoneNotCallable() {
        boolean notCallable = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            notCallable = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return notCallable;
    }
    /**
     * Checks in order: external storage mounted, a playlist present, a valid item, not a live
     * stream, and for ringtones the isPhoneNotCallable test, each failure with its own toast. On
     * success the item, the playlist folder and the RingtoneManager type go to SetRingtoneService,
     * whose outcome comes back as broadcasts to SetRingtoneReceiver.
     */
    private void setRingtoneFromItem(int position, int type) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem item = null;
                // An out-of-range position leaves item null and ends in the could-not-get-item
                // toast.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                     // getRingtoneTypeName is called for this message, so type must already be one
                     // of the three RingtoneManager types here.
                     if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                     }
                     else if (!isPhoneNotCallable() && type == RingtoneManager.TYPE_RINGTONE) {
                         Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                 Toast.LENGTH_LONG).show();
                     }
                     else {
                         Intent svcIntent = new Intent(this, SetRingtoneService.class);
                         svcIntent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.AUDIO_ITEM", item);
                         svcIntent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                         svcIntent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_TYPE", type);
                         startService(svcIntent);
                     }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
             Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                     getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Maps a RingtoneManager type to its display string; any other value throws
     * IllegalArgumentException, so callers convert the 1-to-3 menu codes to RingtoneManager types
     * before calling.
     */
    private String getRingtoneTypeName(int type) {
        String typeName = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }
    /**
     * type is the 1/2/3 menu code and doubles as the permission request code, so cases 1 to 3 in
     * onRequestPermissionsResult pick the same sound kind. The code and row are stored first so
     * the rationale dialog and the permission result can reach them later. Example: notification
     * sound on row 4 with permission already granted runs case 2, calls setRingtoneFromItem(4,
     * TYPE_NOTIFICATION) and clears the pending pair at once.
     */
    private void requestStoragePermissionForRingtone(int type, int position) {
        pendingPermissionRequestCode = type;
        pendingPermissionItemIndex = position;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the request waits for the user to accept
            // the explanation; declining or cancelling clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio187121.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequestCode);
                                        break;
                                    default:
                                    // default sits before BUTTON_NEGATIVE, so any button other
                                    // than positive also clears the pending pair.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequestCode = -1;
                                        pendingPermissionItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequestCode = -1;
                                pendingPermissionItemIndex = -1;
                            }
                        });
            }
            else {
                // Without a rationale the request goes out directly; the answer arrives in
                // onRequestPermissionsResult with this same code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            // Request codes: 1 ringtone, 2 notification sound, 3 alarm sound.
            switch (type) {
                case 1:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequestCode = -1;
            pendingPermissionItemIndex = -1;
        }
    }
    /**
     * Stores the pending code and row, then, once the user accepts, opens the system
     * write-settings screen for this package with request code 50. onActivityResult case 50 checks
     * canWriteSettings again and continues into the storage-permission step with the stored pair.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingPermissionRequestCode = type;
        pendingPermissionItemIndex = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev647204.app656641"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequestCode = -1;
                                pendingPermissionItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequestCode = -1;
                        pendingPermissionItemIndex = -1;
                    }
                });
    }
    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument; back
     * or an outside tap goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
    /**
     * statusText is updated even when the view cannot be found, so the text survives in saved
     * instance state and the Stopped and now-playing checks compare against the last title set.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    /**
     * The view is looked up lazily since the layout may not have been searched yet; a missing view
     * makes this a no-op.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    /**
     * True only when a player is bound and its playlist matches this activity's; it gates the
     * player receiver, previous/next routing and pause-button visibility.
     */
    private boolean isPlaybackActive() {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }
    /**
     * Refreshes title, time and play/pause buttons from the player, but only when the player is on
     * this list; otherwise the controls are left as they are.
     */
    void updatePlaybackUi() {
        if (audioService != null && isPlaybackActive()) {
            if (audioService.isActive()) {
                // The title comes from the service only while trackTitleView is null, which
                // happens after onStop and after playTrack clears it; otherwise the
                // broadcast-driven title stays.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                // -1 from getPosition means no position, shown as 0:00.
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    setCurrentTimeText("0:00");
                }
                // The pending update is removed before posting so repeated calls keep a single
                // one-second chain instead of stacking several.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(updateProgressRunnable);
                    currentTimeView.postDelayed(updateProgressRunnable, 1000);
                }
            }
            else {
                setCurrentTimeText("0:00");
            }
            // The buttons follow the player's playing flag even when it is inactive.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
    /**
     * Hands p to the player, trying to keep the player's current track when p is a matching list.
     * With no playlist on the service p goes straight in. If the service's list is neither equal
     * to the activity's playlist field nor matching p, it returns without touching the player.
     * Otherwise p takes the service's playback state and becomes the service's list.
     */
    private void applyPlaylist(Playlist p) {
        if (audioService != null && p != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The equality test uses the playlist field, not p; when they are equal the index
                // lookup is skipped and only the state is copied.
                if (!servicePlaylist.isEqualTo((Object)playlist)) {
                    if (servicePlaylist.matches(p)) {
                        // The service's index is trusted only when its item is the one actually
                        // playing; otherwise the playing item is looked up in p, first with
                        // indexOf, then by uri. Example: service index 2 holds A but B plays and
                        // sits at 5 in p, giving 5; B missing from p by both lookups gives -1.
                        int currentItemIndex = servicePlaylist.getCurrentIndex();
                        if (currentItemIndex == -1 || !AudioItem.areSame(
                                servicePlaylist.getItem(currentItemIndex),
                                audioService.getCurrentItem())) {
                            AudioItem currentAudioItem = audioService.getCurrentItem();
                            if (currentAudioItem != null) {
                                currentItemIndex = p.indexOf(currentAudioItem);
                                if (currentItemIndex == -1) {
                                    currentItemIndex =
                                            p.indexOfUri(currentAudioItem.uri);
                                }
                            }
                            else {
                                currentItemIndex = -1;
                            }
                        }
                        // -1 or an out-of-range index keeps p's own current index.
                        if (p.isValidIndex(currentItemIndex)) {
                            p.setCurrentIndex(currentItemIndex);
                         }
                    }
                    else {
                        return;
                    }
                }
                AudioService.PlaybackState servicePlayerState = audioService.getPlaybackState();
                p.state = servicePlayerState;
            }
            audioService.setPlaylist(p);
            audioService.playerType = PLAYER_TYPE;
        }
    }
    /**
     * Selects position in the playlist, then, when the adapter has an item there and a player is
     * bound, gives the player this list and starts it with a play intent carrying the index.
     * Auto-play is switched off before the intent is sent. With no player bound nothing starts,
     * though the selection still moves.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item comes from the adapter rather than the playlist, so position must index the
        // list the adapter shows.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.mivorio.dev647204.app656641.extra.TRACK_INDEX", position);
                startService(intent);
                // Nulling the title view makes the next updatePlaybackUi fetch the title from the
                // service again.
                trackTitleView = null;
                // When the connection is not up, binding with the same intent lets
                // onServiceConnected refresh the controls; otherwise they are refreshed now.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                }
                else {
                    updatePlaybackUi();
                }
            }
        }
    }
    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it; null or empty messages are skipped.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }
    /**
     * Applies the shuffle mode to both the activity's list and the player's list, which may be
     * different objects, and stores its name under PLAYLIST_MODE in the named AudioActivity
     * preferences with a synchronous commit. The toast appears only for a non-empty message.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences(MUSIC_ACTIVITY_SHARED_PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(MUSIC_ACTIVITY_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    /**
     * The player gets the repeat mode through setRepeatMode rather than by editing its playlist;
     * the name is stored under REPEAT_MODE in the same preferences file.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences(MUSIC_ACTIVITY_SHARED_PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(MUSIC_ACTIVITY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    /**
     * Asks the playlist manager to build the station list from the four resource arrays. A
     * playlist built without tracks, carrying the path, modes and owner class, is stored as the
     * manager's current playlist before the service starts. The manager is told to save after
     * expanding and answers with PLAYLIST_EXPANDED or ERROR, which hide the spinner shown at the
     * end.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev647204.app656641.Radio187121.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Radio187121_PlaylistManager.class);
        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
        pb.path = "Radio187121/radio_playlist_656641_647204_187121";
        pb.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pb.shuffleMode = getPlaylistMode();
        pb.repeatMode = Playlist.RepeatMode.OFF;
        pb.ownerClassName = getClass().getName();
        Playlist p = pb.build();
        Radio187121_PlaylistManager.setCurrentPlaylist(p);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio187121_track_files);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio187121_track_titles);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio187121_track_descriptions);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio187121_track_types);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME",
                "Radio187121_playlist.json");
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        showProgressAction();
    }
    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the row saved by savePlaylistState, or 0 when none was saved.
     */
    void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_radio187121);
                recyclerView.setAdapter(adapter);
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt(MAIN_ACTIVITY_INSTANCE_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // On a fresh launch track 0 starts once. The flag is cleared only when both a playlist
            // and a player exist, so a call before binding leaves the start to onServiceConnected.
            if (needsInitialPlay) {
                if (playlist != null && audioService != null) {
                    boolean changedPlayList = playlist.matches(audioService.getPlaylist());
                    // && binds tighter than ||: a stopped player alone is enough, while a paused
                    // one must be on a different list.
                    if (audioService.isStopped() || audioService.isPaused() && !changedPlayList) {
                        playTrack(0);
                    }
                    needsInitialPlay = false;
                }
            }
        }
    }
    /**
     * Gives the shuffle mode for every playlist built in onCreate, expandPlaylist and the manager
     * receiver, and the starting point of the shuffle toggle when no playlist exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // The radio list always starts in sequential order.
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    /**
     * Asks the manager to read the saved playlist file, passing maxAgeMilliSecs as an extra; the
     * manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
     * expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMilliSecs) {
        Intent i = new Intent(
                "com.mivorio.dev647204.app656641.Radio187121.PlaylistManager.action.LOAD", null,
                this, Radio187121_PlaylistManager.class);
        i.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME",
                "Radio187121_playlist.json");
        i.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs);
        startService(i);
    }
    /**
     * Stores the first fully visible row in this activity's own preferences, plus the playlist's
     * state name and current index; refreshPlaylistView reads the row back to restore the scroll.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstCompletelyVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, as on an empty or not yet laid out list, is stored as row 0.
            if (firstCompletelyVisible == RecyclerView.NO_POSITION) {
                firstCompletelyVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(MAIN_ACTIVITY_INSTANCE_LIST_INDEX, firstCompletelyVisible);
                    if (playlist != null) {
                        AudioService.PlaybackState playState = playlist.state;
                        // playlist.state must not be null here, because name() would
                        // throw.
                        editor.putString(MAIN_ACTIVITY_INSTANCE_PLAY_STATE, playState.name());
                        editor.putInt(MAIN_ACTIVITY_INSTANCE_CURRENT_TRACK,
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    /**
     * The playlist reaches the manager through its static current-playlist slot, set before
     * startService so the service finds this list when it runs.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev647204.app656641.Radio187121.PlaylistManager.action.SAVE", null,
                this, Radio187121_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME",
                "Radio187121_playlist.json");
        Radio187121_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    /**
     * Swaps the refresh item for an indeterminate progress view; when the menu is not built yet
     * the request is remembered and replayed by onCreateOptionsMenu.
     */
    private void showProgressAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }
    /**
     * Also clears the deferred flag so a later menu build does not show the spinner.
     */
    void hideProgressAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }
    /**
     * Callback target of the track-info tasks. The pending task fields are cleared at once, and
     * the dialog work is posted to the handler created with the activity, so it runs on that
     * thread wherever the callback came from. When no stream metadata came back, the uri is stored
     * in lastBadHtml so a later info request for the same live stream skips the remote fetch.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override public final void run() {
                    removeDialog(PROGRESS_DIALOG);
                    setTrackInfo(item, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    // The comparison with ShoutcastInfo.empty() is by reference, so only that
                    // exact object or null counts as no metadata.
                    if ((shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) && isLastBadHtmlChanged(item.uri)) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }
    /**
     * Fills the fields onPrepareDialog shows. Without metadata only title and description are set.
     * With metadata the stream's song title is added under the item title after a blank line, and
     * the metadata text lists online or offline, listeners, peak, maximum and bitrate, one per
     * line. Artist, album and year are always blank.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        else {
            String lineSeparator = System.getProperty("line.separator");
            if (shoutcastInfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator +
                        shoutcastInfo.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            StringBuilder sb = new StringBuilder();
            // A non-zero status counts as online; zero counts as offline.
            sb.append(shoutcastInfo.status != 0 ? getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline));
            sb.append(lineSeparator).append(getString(R.string.metadata_current_listeners,
                    shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)).
                    append(lineSeparator).append(getString(R.string.metadata_peak_listeners,
                            shoutcastInfo.peakListeners)).
                    append(lineSeparator).append(getString(R.string.metadata_max_listeners,
                            shoutcastInfo.maxListeners)).
                    append(lineSeparator).append(getString(R.string.metadata_bitrate, shoutcastInfo.bitrate));
            trackInfoShoutcast = sb.toString();
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }
    /**
     * Exactly one of the two buttons is visible: pause only when playing and the player is on this
     * list, play in every other case, including when the player is busy with another list.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isVisible = isPlaying && isPlaybackActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isVisible) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Builds share text for an item. Example: title Song, no album, artist Band, year 1999 gives
     * Song (Band, 1999); with showsUrl the uri is appended after a space. An item without a title
     * falls back to its uri, and a null item or an empty uri gives an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String albumTitle = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = albumTitle != null && albumTitle.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses appear only when at least one of album, artist and year is
                // non-empty, with the present ones joined by commas in that order.
                if (hasAlbum || hasArtist || hasYear) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(trackTitle).append(" (");
                    if (hasAlbum) {
                        sb.append(albumTitle);
                        if (hasArtist) {
                            sb.append(", ").append(artist);
                        }
                        if (hasYear) {
                            sb.append(", ").append(year);
                        }
                    } else if (hasArtist) {
                        sb.append(artist);
                        if (hasYear) {
                            sb.append(", ").append(year);
                        }
                    } else if (hasYear) {
                        sb.append(year);
                    }
                    sb.append(")");
                    trackTitle = sb.toString();
                }
                if (item.showsUrl()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
            }
            else {
                trackTitle = item.uri;
                if (trackTitle == null || trackTitle.isEmpty()) {
                    trackTitle = "";
                }
            }
        }
        // Non-empty text is wrapped in the listening_to string; empty text stays empty so callers
        // can put the app name in instead.
        trackTitle = trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
        return trackTitle;
    }
    /**
     * True for a non-null uri that differs from the last one recorded without metadata; a null uri
     * counts as unchanged.
     */
    private boolean isLastBadHtmlChanged(String html) {
        return html != null && !html.equals(lastBadHtml);
    }
    /**
     * colorIndex -1 derives the control color from the theme's toolbar; any other value is used as
     * the color itself. When the theme has no toolbar entry and -1 is passed, playColor keeps its
     * previous value. playColor tints the play, pause and stop icons and the title and time text.
     */
    private void applyToolbarColors(int colorIndex) {
        if (colorIndex == -1) {
            int swatchTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (swatchTheme != 0) {
                playColor = ThemeUtils.getControlColor(ThemeUtils.getToolbarColor(this, swatchTheme));
            }
        }
        else {
            playColor = colorIndex;
        }
        toolbarColor = playColor;
        int swatchTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (swatchTheme != 0) {
            toolbarColor = ThemeUtils.getTintColor(ThemeUtils.getToolbarColor(this, swatchTheme), playColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(playColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(playColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
        }
    }
    @Override protected boolean isToolbarEnabled() {
        return true;
    }
    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override protected boolean isDetailActivity() {
        return false;
    }

    private static boolean analyticsEnabled = true;
    /**
     * Shared by all instances; isParentReachable delegates to it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int PROGRESS_DIALOG = 3;
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Keys in this activity's own getPreferences file, written by savePlaylistState; only the list
     * index is read back in refreshPlaylistView.
     */
    private static final String MAIN_ACTIVITY_INSTANCE_CURRENT_TRACK = "currentTrack";
    private static final String MAIN_ACTIVITY_INSTANCE_LIST_INDEX = "listIndex";
    private static final String MAIN_ACTIVITY_INSTANCE_PLAY_STATE = "playerState";
    /**
     * Keys in the preferences file named by MUSIC_ACTIVITY_SHARED_PREFS_NAME, written by
     * setPlaylistMode and setRepeatMode.
     */
    private static final String MUSIC_ACTIVITY_REPEAT_MODE = "REPEAT_MODE";
    private static final String MUSIC_ACTIVITY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String MUSIC_ACTIVITY_SHARED_PREFS_NAME =
            "com.mivorio.dev647204.app656641.AudioActivity";
    /**
     * Written to the player whenever this activity hands it a playlist, and sent as an extra with
     * the start and play intents.
     */
    private static final int PLAYER_TYPE = 3;
    /**
     * Instance-state keys written by onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_STATUS_TEXT = "StatusText";
    /**
     * -1 until onCreate reads the app theme color; later passed to AppInfo.getAppName for fallback
     * share text.
     */
    int themeColorIndex = -1;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Last text given to setTrackTitle; saved across recreation and compared with the no-track
     * string by the receivers.
     */
    private String statusText;
    /**
     * -1 marks no pending ringtone request; the code is a 1-to-3 menu code and the index a
     * playlist row, set together and cleared together.
     */
    private int pendingPermissionRequestCode = -1;
    private int pendingPermissionItemIndex = -1;
    private View trackInfoView;
    /**
     * Set by playerConnection and not cleared on disconnect or unbind, so a non-null value does
     * not prove the connection is live; serviceBound tracks that.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection when the cache service connects; null until then, and each cache
     * action falls back to intents or skips while it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * The list the screen shows; may be replaced by the player's matching list in
     * onServiceConnected so both share one object.
     */
    private Playlist playlist;
    private CacheHelper infoTextView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    AudioItem gettingTrackInfo;
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose info request returned no metadata; saved across recreation
     * and checked before starting a remote fetch.
     */
    volatile String lastBadHtml;
    private boolean playlistIsExpandable;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True only for a fresh create, so the first track starts automatically once per launch, not
     * after rotation.
     */
    private boolean needsInitialPlay;
    private boolean retainedInstance;
    private Toast toast = null;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Kept only while the refresh item exists in the menu; null means the spinner request must be
     * deferred.
     */
    private MenuItem refreshMenuItem;
    private int playColor = 0xdfffffff;
    private int toolbarColor = 0xdfffffff;
    private int toolbarSwatchColor;
    /**
     * serviceBindRequested is set as soon as bindService is called and serviceBound once
     * connected; onStart skips binding while either is set, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean cacheServiceBound;
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean startProgressWhenReady;
    private boolean shareInContextMenu = true;
    private boolean shareInOptionsMenu = true;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * Holds which visibility the next blink tick applies to the time text.
     */
    private boolean blinkOn = false;
    /**
     * Each tick flips the time text between visible and invisible; callers force it visible after
     * stop because the timer may halt on a hidden tick.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }});
    /**
     * Created with the activity, so it posts to the thread that constructs it, the main thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Polls the player once a second while it plays: updates the seek bar, when present, and the
     * time, then reposts itself on the same view. Once the player is no longer playing the chain
     * ends; onStop also removes it from both views.
     */
    private Runnable updateProgressRunnable = new Runnable() {
        @Override public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(updateProgressRunnable, 1000);
                }
            }
            else {
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(updateProgressRunnable, 1000);
                }
            }
        }
    };
    /**
     * On connect: take the service from the binder, refresh the controls, restart the pause blink,
     * then reconcile playlists. An empty player gets this activity's list; a matching player's
     * list replaces ours; a different non-empty list is left alone. The pending first play then
     * runs.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override public final void onServiceConnected(ComponentName className,
                                                       IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds the service through a reference whose get() may return null; the
            // checks below allow for that.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlaybackActive() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(p)) {
                    playlist = p;
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(p);
                    }
                }
                if (needsInitialPlay) {
                    // && binds tighter than ||: stopped is enough, paused needs a list that does
                    // not match.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist())) {
                        playTrack(0);
                    }
                    needsInitialPlay = false;
                }
            }
        }
        // Only the flag is cleared; audioService keeps its last reference.
        @Override public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    /**
     * On connect, opens this screen's own cache file in the service, so records read by
     * CacheSyncTask and the context-menu actions come from that file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override public final void onServiceConnected(ComponentName className,
                                                       IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.openCache("Radio187121_cache.dat");
        }
        @Override public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            infoTextView = null;
        }
    };
    @Override
    protected String getActivityTypeForAnalytics() {
        // Label reported for this screen to the base activity's analytics.
        return "Radio";
    }
    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a resource array, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isParentReachable() {
        return Radio187121.parentChecker.isReachable(this, "material");
    }
    /**
     * Case 50 is the write-settings screen opened by requestWriteSettingsPermission. If the grant
     * was given and a request is pending, the flow continues into the storage permission step with
     * the stored pair; otherwise the pending pair is cleared. Every request code still reaches
     * super.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionRequestCode != -1 && pendingPermissionItemIndex != -1) {
                        requestStoragePermissionForRingtone(pendingPermissionRequestCode,
                                pendingPermissionItemIndex);
                    }
                }
                else {
                    pendingPermissionRequestCode = -1;
                    pendingPermissionItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * Handles the transport and mode buttons by view id; play, pause and stop go to the player as
     * service intents, while previous and next only touch the service when it is on this list.
     */
    @Override public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play always gives the player this activity's list first, so pressing play
                    // switches the player to this list and starts at its current index, or 0 with
                    // no list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                    Intent i = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int trackIndex = playlist != null ? this.playlist.getCurrentIndex() : 0;
                    i.putExtra("com.mivorio.dev647204.app656641.extra.TRACK_INDEX", trackIndex);
                    i.putExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", PLAYER_TYPE);
                    startService(i);
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(i);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(i);
                }
            }
            else if (viewId == R.id.prev) {
                // When the player is on this list the request goes to the service; otherwise only
                // the local selection moves and the list redraws, without starting playback.
                if (isPlaybackActive()) {
                    Intent i = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(i);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                if (isPlaybackActive()) {
                    Intent i = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(i);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Without a playlist the toggle starts from getPlaylistMode, so the first press
                // turns shuffle on.
                Playlist.ShuffleMode sm = playlist != null ? playlist.shuffleMode : getPlaylistMode();
                if (sm == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF; a null mode or no playlist counts
                // as OFF.
                Playlist.RepeatMode rm = playlist != null && playlist.repeatMode != null ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (rm) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }
    @Override public void onItemClick(int position) {
        // Negative positions, such as a row no longer bound, are ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }
    /**
     * Item ids carry the row position and group ids the action: 6 info, 1 ringtone, 2 notification
     * sound, 3 alarm sound, 4 share; onContextItemSelected dispatches on the same groups. The
     * three sound entries appear only when their flags are true, and those flags start false.
     */
    @Override public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0,
                            R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && isPhoneNotCallable()) {
                    menu.add(1, position, 0,
                            R.string.audio_context_menu_ringtone);
                }
                if (notificationSoundEnabled) {
                    menu.add(2, position, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmSoundEnabled) {
                    menu.add(3, position, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareInContextMenu) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }
    /**
     * position comes from getItemId; -1 and unknown groups go to super. Groups 11 to 19 handle
     * cache download, cancel, play, pause, stop, progress reset and delete on the same id scheme.
     */
    @Override public boolean onContextItemSelected(MenuItem item) {
        boolean retVal = true;
        Intent intent = null;
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    // The settings grant is checked first; without it the user is sent to the
                    // system screen and the storage step runs after returning in onActivityResult.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForRingtone(1, position);
                        }
                        else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForRingtone(2, position);
                        }
                        else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForRingtone(3, position);
                        }
                        else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                // Only records the item and shows the progress dialog; onPrepareDialog for
                // PROGRESS_DIALOG starts the fetch.
                case 6:
                    AudioItem infoItem = null;
                    if (playlist != null) {
                        infoItem = playlist.getItem(position);
                        if (infoItem != null) {
                            infoItem.trackType.isLiveStream();
                            gettingTrackInfo = infoItem;
                            showDialog(PROGRESS_DIALOG);
                        }
                    }
                    break;
                case 4:
                    if (shareInContextMenu) {
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(position);
                            if (item2 != null) {
                                // When the item yields no text, the share falls back to listening
                                // to the app name.
                                String trackTitle = buildNowPlayingText(item2);
                                if (trackTitle.length() == 0) {
                                    String appName = AppInfo.getAppName(this, themeColorIndex);
                                    trackTitle = getString(R.string.listening_to, appName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            // Groups 11 and 12 differ only in the auto-play flag; both download
                            // only downloadable, non-live items, and without a bound cache service
                            // the request goes to it by intent.
                            boolean isCacheable = item2.isDownloadable();
                            if (isCacheable && !item2.trackType.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item2.uri, false, true);
                                }
                                else {
                                    intent = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", item2.uri);
                                    intent.putExtra("com.mivorio.dev647204.app656641.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            boolean isCacheable = item2.isDownloadable();
                            if (isCacheable && !item2.trackType.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item2.uri, false, false);
                                }
                                else {
                                    intent = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", item2.uri);
                                    intent.putExtra("com.mivorio.dev647204.app656641.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem item2 = playlist.getItem(position);
                            if (item2 != null) {
                                audioCacheService.cancel(item2.uri);
                            }
                        }
                    }
                    break;
                case 14:
                    // Groups 14 and 15 both simply play the row.
                    playTrack(position);
                    break;
                case 15:
                    playTrack(position);
                    break;
                case 16: {
                    // Pause (16) and stop (17) are sent only when the player is on this list and
                    // the row is its current item; other rows do nothing.
                    boolean changedPlayList = false;
                    if (audioService != null && playlist != null) {
                        Playlist p = audioService.getPlaylist();
                        changedPlayList = playlist.matches(p);
                        if (changedPlayList) {
                            changedPlayList = playlist.isCurrentIndex(position);
                            if (changedPlayList) {
                                audioService.playerType = PLAYER_TYPE;
                                audioService.setAutoPlay(false);
                                intent = new Intent(audioService.getPauseAction(), null,
                                        this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 17: {
                    boolean changedPlayList = false;
                    if (audioService != null && playlist != null) {
                        Playlist p = audioService.getPlaylist();
                        changedPlayList = playlist.matches(p);
                        if (changedPlayList) {
                            changedPlayList = playlist.isCurrentIndex(position);
                            if (changedPlayList) {
                                audioService.playerType = PLAYER_TYPE;
                                audioService.setAutoPlay(false);
                                intent = new Intent(audioService.getStopAction(), null,
                                        this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 18: {
                    // On the player's current row the player is released and the row's cached
                    // progress reset to 0; on other rows only the progress is reset, which needs
                    // the cache service. The list redraws when something changed.
                    if (audioService != null && playlist != null) {
                        boolean atLeastOne = false;
                        Playlist p = audioService.getPlaylist();
                        boolean samePlayList = playlist.matches(p);
                        if (samePlayList) {
                            samePlayList = playlist.isCurrentIndex(position);
                        }
                        if (samePlayList) {
                            atLeastOne = true;
                            audioService.playerType = PLAYER_TYPE;
                            audioService.setAutoPlay(false);
                            audioService.releasePlayer();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            atLeastOne = true;
                        }
                        if (atLeastOne) {
                            RecyclerView.Adapter a = recyclerView.getAdapter();
                            if (a != null) {
                                a.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            // Deletes the row's cached file through the bound cache service, or by
                            // intent when it is not bound.
                            if (audioCacheService != null) {
                                audioCacheService.delete(item2.uri);
                            }
                            else {
                                intent = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", item2.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    retVal = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            retVal = super.onContextItemSelected(item);
        }
        return retVal;
    }
    /**
     * Inflates the controls, wires the buttons and list, restores instance state, then gets the
     * playlist: through the manager service for an expandable list, or directly from resource
     * arrays otherwise. Ends with volume stream, banner, rotation and colors.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio187121_activity_title);
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id set in its own layout.
            musicControls.setInflatedId(-1);
            View v = musicControls.inflate();
            if (v == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean mustGetTrackInfo = false;
        if (themeColorIndex == -1) {
            themeColorIndex = AppInfo.getThemeColor(this);
        }
        // Restores track-info dialog data, title and menu flags; a saved pending info item means
        // the fetch must run again.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            mustGetTrackInfo = gettingTrackInfo != null;
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistIsExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }
        // Any restored state counts as a relaunch, so only a fresh create plays the first track
        // automatically.
        needsInitialPlay = savedInstanceState == null;
        // If the manager is already working no new load starts, since its broadcast will deliver
        // the list. Otherwise an expandable list is loaded with a one-day max age (1 × 24 × 60 ×
        // 60 × 1000 = 86,400,000 ms), or zero when track info was showing or being fetched; a
        // fixed list is built from resources and shown.
        boolean isRunning = Radio187121_PlaylistManager.isLoadingOrExpanding(this);
        if (!isRunning) {
            playlistIsExpandable = Playlist.isExpandable(this,
                            R.array.Radio187121_track_types, R.array.Radio187121_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                long elapsedTimeAllowedMilliSecs = 1 * 24 * 60 * 60 * 1000; // 24 hours
                if (showingTrackInfo || mustGetTrackInfo) {
                    elapsedTimeAllowedMilliSecs = 0;
                }
                startPlaylistLoad(elapsedTimeAllowedMilliSecs);
            }
            else {
                Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
                pb.path = "Radio187121/radio_playlist_656641_647204_187121";
                Playlist.PlaylistBuilder tracks = pb.fromResources(this,
                        R.array.Radio187121_track_files,
                        R.array.Radio187121_track_titles,
                        R.array.Radio187121_track_descriptions,
                        R.array.Radio187121_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        }
        else {
            // A recreated activity already restored these flags from the bundle, so they are
            // recomputed only on a fresh create.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Radio187121_track_types,
                        R.array.Radio187121_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Radio187121_PlaylistManager.isExpanding(this)) {
                showProgressAction();
            }
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, contentAdLayout);
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // Rotation is recorded once at creation.
            displayRotation = display.getRotation();
        }
        applyToolbarColors(-1);
    }
    /**
     * Builds each managed dialog once per id; content is filled in onPrepareDialog. Both ways of
     * closing the info dialog clear showingTrackInfo so it is not reopened after recreation.
     * Cancelling the progress dialog cancels a running task and removes the dialog so it is
     * rebuilt next time.
     */
    @Override protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case PROGRESS_DIALOG:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }});
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    /**
     * For the info dialog, each of artist, album, year, metadata and description is shown with its
     * heading and divider only when non-empty, and an empty title shows a placeholder. For the
     * progress dialog it picks and starts the fetch.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv;
                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    }
                    else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }
                View view = trackInfoView.findViewById(R.id.artist_heading);
                View view2 = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.album_heading);
                view2 = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.year_heading);
                view2 = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                view2 = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.description_heading);
                view2 = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog lays out its text;
                        // earlier the scroll view would have nothing to scroll.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == PROGRESS_DIALOG) {
            if (gettingTrackInfo != null) {
                final AudioItem item = gettingTrackInfo;
                // Live streams are fetched remotely unless this uri was the last one with no
                // metadata; then the info dialog opens at once with empty metadata.
                if (item.trackType.isLiveStream()) {
                    boolean isLastBadHtmlChanged = isLastBadHtmlChanged(item.uri);
                    if (isLastBadHtmlChanged) {
                        gettingTrackInfo = item;
                        TrackInfoTaskCallback listener = new TrackInfoTaskCallback() {
                            @Override
                            public void onTrackInfo(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }
                        };
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else {
                    gettingTrackInfo = item;
                    TrackInfoTaskCallback listener = new TrackInfoTaskCallback() {
                        @Override
                        public void onTrackInfo(ShoutcastInfo info) {
                            showTrackInfo(item, info);
                        }
                    };
                    // Assets are opened relative to the playlist folder. Example: folder radio and
                    // uri a.mp3 open radio/a.mp3; a null or empty folder opens a.mp3.
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        this.trackInfoTask = task;
                        try {
                            String assetFileName = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            String fullAssetFileName = assetFileName;
                            if (folder != null && !"".equals(folder)) {
                                fullAssetFileName = folder + "/" + assetFileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fullAssetFileName);
                            task.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.gettingTrackInfo = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override public final void run() {
                                        removeDialog(PROGRESS_DIALOG);
                                        setTrackInfo(item, ShoutcastInfo.empty());
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        this.trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override public final void run() {
                            removeDialog(PROGRESS_DIALOG);
                        }
                    });
                }
            }
        }
    }
    /**
     * Share is forced onto the action bar or removed; refresh is kept only for expandable lists,
     * and its item is kept for the spinner, replaying a spinner request made before the menu
     * existed.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareInOptionsMenu) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showProgressAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean mHandled = false;
        switch (item.getItemId()) {
            case R.id.share:
                String title = "";
                // With an active player the share text is its now-playing text plus the uri when
                // the item shows it; otherwise it is built from the playlist's current item, and
                // empty text falls back to the app name.
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem itemx = audioService.getCurrentItem();
                    if (itemx != null && itemx.showsUrl()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += itemx.uri;
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        title = buildNowPlayingText(this.playlist.getCurrentItem());
                    }
                }
                if (title.length() == 0) {
                    String app_name = AppInfo.getAppName(this, themeColorIndex);
                    title = getString(R.string.listening_to, app_name);
                }
                Intent sIntent = new Intent(Intent.ACTION_SEND);
                sIntent.setType("text/plain");
                sIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(sIntent);
                mHandled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(i);
                }
                mHandled = true;
                break;
            case R.id.refresh:
                // The scroll is saved first so refreshPlaylistView restores it after the new list
                // arrives.
                savePlaylistState();
                expandPlaylist();
                mHandled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    mHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    mHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    mHandled = true;
                }
                break;
            case R.id.goto_current_track:
                // Always answers with the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                mHandled = true;
                break;
            default:
                break;
        }
        return mHandled || super.onOptionsItemSelected(item);
    }
    @Override protected void onPause() {
        super.onPause();
        // Saved on every pause so the scroll and index survive even when the activity is killed
        // while stopped.
        savePlaylistState();
        retainedInstance = false;
    }
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                     int[] grantResults) {
        // Cases 1 to 3 are the codes set by requestStoragePermissionForRingtone; the pending pair
        // is cleared whatever the result, so a denied request leaves nothing behind.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequestCode = -1;
        pendingPermissionItemIndex = -1;
    }
    /**
     * On returning, an expanded list is expanded again and a saved one reloaded with the one-day
     * max age; other statuses do nothing.
     */
    @Override protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio187121_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                long elapsedTimeAllowedMilliSecs = 1 * 24 * 60 * 60 * 1000; // 24 hours
                startPlaylistLoad(elapsedTimeAllowedMilliSecs);
            }
        }
    }
    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override protected void onResume() {
        super.onResume();
    }
    @Override public Object onRetainCustomNonConfigurationInstance() {
        // Records that the instance is being retained; onPause sets it back to false.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * Saves everything onCreate reads back; the info dialog's scroll offset is read from its
     * scroll view only while it is showing.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfo != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, gettingTrackInfo);
        }
        outState.putString(STATE_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }
    @Override protected void onStart() {
        super.onStart();
        // The play mode is read from preferences each time the screen starts.
        playerType = PodcastPreferences.getPlayMode(this);
        // Binds with a start intent; the null checks on the receivers keep onStart from
        // registering twice, and onStop unregisters and nulls them.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent i = new Intent(
                    "com.mivorio.dev647204.app656641.audio.action.START", null,
                    this, AudioService.class);
            i.putExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", PLAYER_TYPE);
            bindService(i, playerConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev647204.app656641.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev647204.app656641.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev647204.app656641.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev647204.app656641.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev647204.app656641.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev647204.app656641.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev647204.app656641.Radio187121.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev647204.app656641.Radio187121.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev647204.app656641.Radio187121.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev647204.app656641.Radio187121.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev647204.app656641.Radio187121.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlaybackUi();
    }
    /**
     * Stops progress polling and blink, saves an expandable list unless the manager is already
     * saving or expanding, cancels the cache sync, unbinds, unregisters the receivers and drops
     * cached views so they are found again after restart.
     */
    @Override protected void onStop() {
        super.onStop();
        if (seekBar != null) seekBar.removeCallbacks(updateProgressRunnable);
        if (currentTimeView != null) currentTimeView.removeCallbacks(updateProgressRunnable);
        if (blinkHelper != null) blinkHelper.stop();
        if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);
        if (playlistIsExpandable) {
            if (!Radio187121_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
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
        trackTitleView = null;
        seekBar = null;
        hideProgressAction();
    }
    /**
     * -1 means no swatch color; the controls bar keeps its background and only the control colors
     * are applied.
     */
    @Override protected void onToolbarSwatchReady(int darkVibSwatchColor, int bodyTextTitleColor) {
        if (darkVibSwatchColor != -1) {
            toolbarSwatchColor = darkVibSwatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColors(bodyTextTitleColor);
    }
    @Override protected void onUserLeaveHint() {
    }
    @Override protected void setContentView() {
        // Supplies the layout the base activity inflates.
        setContentView(R.layout.audio_main);
    }
}
