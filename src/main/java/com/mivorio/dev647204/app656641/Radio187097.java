/*
 * Shows a list of audio tracks and live streams in a RecyclerView, drives playback through a bound
 * AudioService and keeps the screen in step with that service's broadcasts. onCreate builds the
 * views and then either asks Radio187097_PlaylistManager to load or expand the list, which answers
 * through broadcasts to PlaylistManagerReceiver, or builds the list at once from resource arrays.
 * onStart binds the service and registers the receivers, and onStop undoes both, so updates reach
 * the screen only while it is visible. The playlist field, audioService and freshStart are shared
 * by the receivers, the service connection and refreshPlaylistAdapter, in whatever order those
 * run. Context menu actions set ringtones, share, open track info dialogs and manage cached
 * downloads.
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
import android.support.v4.content.ContextCompat;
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

/**
 * Acts as the click listener for the transport buttons and as the adapter's row click and context
 * menu listener, so the same instance is passed three times to the PlaylistAdapter constructor.
 * Playback requests leave as service intents built from the action strings AudioService reports.
 * UI changes come back as broadcasts.
 */
public class Radio187097 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Registered in onStart for the audio service broadcasts and unregistered in onStop. The early
     * return on isPlayingThisPlaylist means that a service playing some other list, or no bound
     * service at all, leaves the controls and the title untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
            {
                // Ignore events from other players
                return;
            }

            if ("com.mivorio.dev647204.app656641.broadcast.STATE_CHANGED".equals(action))
            {
                // The STATE extra must carry a PlaybackState constant name. valueOf throws on a
                // missing or unknown name, so such a broadcast is ignored first.
                String state = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.STATE");

                if (!AudioService.PlaybackState.isName(state)) return;
                // Update UI for player state change
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);
                switch (newState)
                {
                    // Preparing passes true to updatePlayPauseButtons, so the pause button shows
                    // even before sound starts. The title is read again from the service because
                    // the track has just changed, and the seek bar and time text restart from
                    // zero.
                    case Preparing:
                        // New track is beginning to buffer. Change track title and reset seek bar / position
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Change play/pause button visibility
                        updatePlayPauseButtons(true);

                        // Stop blinking and show time text
                        if (blinker != null && timeCurrentView != null)
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // seekBar is looked up here because onStop sets it to null. If the layout has
                    // no view with R.id.seekbar, it stays null and only the time text is reset.
                    case Stopped:
                        // Reset seek bar
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        // Change play/pause button visibility
                        updatePlayPauseButtons(false);

                        if (blinker != null && timeCurrentView != null)
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // If track status is still showing something other than the default
                        // text, reset it
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            // The title is cleared to an empty string rather than to no_track,
                            // which marks it as already cleared. The NOW_PLAYING_TEXT_CHANGED
                            // branch tests the same condition, so a stopped player does not bring
                            // the old title back.
                            setTrackTitle("");
                        }
                        break;

                    // Playing reads the title and time again from the service. Through
                    // updateNowPlayingUi, it also starts the one-second progressUpdater loop.
                    case Playing:
                        updateNowPlayingUi();

                        // Change play/pause button visibility
                        updatePlayPauseButtons(true);

                        // Stop blinking and show time text
                        if (blinker != null && timeCurrentView != null)
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused leaves the last position text in place and starts blinker, which
                    // toggles the visibility of timeCurrentView. Every other state stops the
                    // blinker and forces the view visible, so it is not left hidden partway
                    // through a blink.
                    case Paused:
                        // Change play/pause button visibility
                        updatePlayPauseButtons(false);

                        // Blink time text while paused
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Refresh list to update list indicators
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows are redrawn after each state broadcast that passes the name check, because
                // the row indicators show the playback state.
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev647204.app656641.broadcast.POSITION_CHANGED".equals(action))
            {
                // Move seekbar thumb and change time text
                if (seekBar != null)
                {
                    // Set new seek bar position
                    int seekPosition = intent.getIntExtra("com.mivorio.dev647204.app656641.extra.SEEK_POSITION", 0);
                    // SEEK_POSITION defaults to 0 when the extra is missing, so such a broadcast
                    // moves the thumb and the time text back to the start.
                    seekBar.setProgress(seekPosition);

                    // Update time text
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    // Update time text
                    int seekPosition = intent.getIntExtra("com.mivorio.dev647204.app656641.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev647204.app656641.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Change new track title
                String title = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0)
                {
                    // No title, display standard 'no track'
                    title = getString(R.string.no_track);
                }
                else
                {
                    // Don't show a title for a stopped player whose status was already cleared
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        // For example, after a stop the title was set to an empty string, so
                        // statusText differs from no_track. A late title broadcast then sets
                        // another empty title instead of the track name.
                        title = "";
                    }
                }
                setTrackTitle(title);
            }
            else if ("com.mivorio.dev647204.app656641.broadcast.ERROR".equals(action))
            {
                // Only a present message replaces the title, and it stays until a later title or
                // state broadcast overwrites it.
                String errorMessage = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Nothing to do on cache updates
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Ringtone results need no handling here
        }
    }

    /**
     * Handles the replies to loadPlaylist and expandPlaylist. LOADED and EXPANDED both take the
     * list held by Radio187097_PlaylistManager.getCurrentPlaylist, apply the modes, sync the list
     * with the service and show it. Only LOADED saves the list back, and only EXPANDED hides the
     * refresh spinner. NOT_LOADED goes on to an expand, so a load that finds nothing is followed
     * by building the list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev647204.app656641.Radio187097.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Playlist loaded
                boolean playingThisPlaylist = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));

                // Save repeat and shuffle modes
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // playingThisPlaylist is computed above, before the field is replaced, so it
                // compares the service against the list that was on screen. It is true when the
                // service exists and has either no playlist or one matching the old list, and
                // false with no bound service. getPlaylistMode also reads the shuffle mode from
                // the old list at this point.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Get playlist from playlist manager
                Playlist loadedPlaylist = Radio187097_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    // From here on, playlist refers to the manager's instance, so the modes have
                    // to be written onto it again.
                    playlist = loadedPlaylist;

                    // Apply saved repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Bring the new playlist in line with what the audio service is playing
                    syncServicePlaylist(playlist);

                    // Set up list
                    refreshPlaylistAdapter();

                    // Save playlist (in case something changed)
                    savePlaylist();

                    // Make sure service is using the right playlist
                    if (playingThisPlaylist)
                    {
                        // When the service was on the old list, it is pointed at the new instance
                        // here, even if syncServicePlaylist returned early without handing it
                        // over.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Update now playing to match playlist state
                    updateNowPlayingUi();
                    // The blink normally starts on a Paused broadcast. A list swapped in while the
                    // service is already paused starts it here instead.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }

            else if ("com.mivorio.dev647204.app656641.Radio187097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No local playlist
                expandPlaylist();
            }

            else if ("com.mivorio.dev647204.app656641.Radio187097.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Playlist expanded
                boolean playingThisPlaylist = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));

                // Save repeat and shuffle modes
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Get playlist from playlist manager
                Playlist loadedPlaylist = Radio187097_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    // Apply saved repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Bring the new playlist in line with what the audio service is playing
                    syncServicePlaylist(playlist);

                    // Set up list
                    refreshPlaylistAdapter();

                    // Make sure service is using the right playlist
                    if (playingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner is hidden whether or not a list came back, so a null result still
                // ends the refresh.
                hideRefreshProgress();
            }

            else if ("com.mivorio.dev647204.app656641.Radio187097.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String stateString = intent.getStringExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS");
                if (stateString != null)
                {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING has an effect: it hides the
                    // spinner that expandPlaylist showed.
                    PlaylistStatus error = PlaylistStatus.valueOf(stateString);

                    switch (error)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * True when Playlist.isExpandable reports that the track resources need expanding. It decides
     * whether onCreate loads through the playlist manager and whether onStop saves and onRestart
     * reloads. It is kept across recreation in the saved state.
     */
    private boolean playlistExpandable;

    // Used to detect we're starting from a blank slate
    private boolean retainingConfig;
    /**
     * True only when onCreate ran without saved state. Whichever of refreshPlaylistAdapter and the
     * audio connection callback first finds both a playlist and a bound service uses it to decide
     * on autoplaying track 0, then clears it.
     */
    private boolean freshStart;

    protected RecyclerView recyclerView;
    /**
     * Used both to restore the list position from the listIndex preference and to read the first
     * completely visible row when saving that position.
     */
    protected LinearLayoutManager layoutManager;

    // Menu items
    private MenuItem refreshItem;
    /**
     * Set when showRefreshProgress runs before the options menu exists. onCreateOptionsMenu then
     * shows the spinner once refreshItem is found. The flag is cleared when the spinner is shown
     * or hidden.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh menu item stays in the menu. It is set from the expandable check
     * in onCreate and restored from saved state.
     */
    private boolean needRefreshAction;

    /**
     * Static, so one checker serves every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Last text given to setTrackTitle, which may be an empty string after a stop. The receivers
     * compare it with the no_track string to tell a cleared title from the default one. It is
     * saved and restored so the title survives recreation.
     */
    private String statusText;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheLoader cacheLoader;

    /**
     * -1 means not yet read. onCreate fills it from AppInfo.getThemeColor, and it is passed to
     * AppInfo.getAppName for the fallback share text.
     */
    int appColorId = -1;

    private PlayerType streamType = PlayerType.STREAM;

    final class PlaylistCacheUpdater extends AsyncTask
    {
        Radio187097 radio;

        @Override
        protected final Object doInBackground(Object[] objects)
        {
            boolean playlistVisibleChanged;

            if (radio.playlist != null && radio.audioCacheService != null)
            {
                // Update cache for new playlist
                boolean keepCached = CachePreferences.isCachingEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (radio.audioService != null)
                {
                    boolean playingThisPlaylist = radio.playlist.matches(radio.audioService.getPlaylist());
                    AudioItem playingItem = playingThisPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();

                    // Update cache entries, checking for cancellation between items
                    int count = radio.playlist.size();
                    playlistVisibleChanged = false;
                    for (int index = 0; index < count && !isCancelled(); ++index)
                    {
                        AudioItem item = radio.playlist.getItem(index);
                        if (item != null)
                        {
                            String url = item.uri;
                            boolean isPlayingItem = item.matches(playingItem);

                            if (radio.audioCacheService.contains(url))
                            {
                                CacheItem cacheItem = radio.audioCacheService.getItem(url);

                                // Evict kept items unless they are to be kept and the file still exists
                                if (cacheItem.cached && !(keepCached && radio.cachedFileExists(url)))
                                {
                                    radio.audioCacheService.setDownloaded(url, false); // Don't refresh --
                                                                                // list will refresh when we're done
                                    playlistVisibleChanged = true;              // Set to refresh list
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    // Download items in queue
                                    if (item.isDownloadable() && !item.trackType.isLiveStream())
                                    {
                                        radio.audioCacheService.download(item.uri, false, false); // Don't autoplay once the item finishes downloading
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isPlayingItem))
                                {
                                    radio.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    playlistVisibleChanged = true;
                                }
                            }

                            if (playingThisPlaylist && isPlayingItem)
                            {
                                if (radio.audioService.isPlaying())
                                {
                                    // Mark cache item as playing or streaming
                                    if (radio.audioService.isStreaming())
                                    {
                                        radio.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                        playlistVisibleChanged = true;
                                    }
                                    else
                                    {
                                        radio.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                        playlistVisibleChanged = true;
                                    }
                                }
                                else if (radio.audioService.isPaused())
                                {
                                    radio.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    playlistVisibleChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Remove cache entries that are no longer to be kept
                    int count = radio.playlist.size();
                    playlistVisibleChanged = false;
                    for (int index = 0; index < count && !isCancelled(); ++index)
                    {
                        AudioItem item = radio.playlist.getItem(index);
                        if (item != null)
                        {
                            String url = item.uri;

                            if (radio.audioCacheService.contains(url)
                                    && radio.audioCacheService.getItem(url).cached
                                    && !(keepCached && radio.cachedFileExists(url)))
                            {
                                radio.audioCacheService.setDownloaded(url, false); // Don't refresh --
                                                                            // list will refresh when we're done
                                playlistVisibleChanged = true;              // Set to refresh list
                            }
                        }
                    }
                }
            }
            else
            {
                // No playlist or no cache service yet -- leave the current status alone
                playlistVisibleChanged = false;
            }
            return new Boolean(playlistVisibleChanged);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            if (!isCancelled() && (Boolean) result && radio.recyclerView != null)
            {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    private PlaylistCacheUpdater cacheTask;

    /***********
     * Toolbar *
     ***********/

    private int toolbarColor;
    /**
     * These start values are kept until applyToolbarTheme replaces them with colors from the
     * toolbar theme or from a palette swatch.
     */
    private int themeColor = -536870913;
    private int toolbarTint = -536870913;

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * A statusBarColor of -1 leaves the controls bar as it is, and any other value becomes its
     * background. themeColor is passed on unchanged; there, -1 means the toolbar theme's own
     * control color is used.
     */
    @Override
    protected void onToolbarSwatchReady(int statusBarColor, int themeColor)
    {
        if (statusBarColor != -1)
        {
            toolbarColor = statusBarColor;

            // Change transport controls bar background
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(themeColor);
    }

    /**
     * Change title etc. colors to match theme.
     *
     * @param themeColor the theme color, or -1 to use the toolbar theme's accent color
     */
    private void applyToolbarTheme(int themeColor)
    {
        // With -1 and no toolbar_theme attribute (resource id 0), this.themeColor keeps its
        // previous value.
        if (themeColor == -1)
        {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
            {
                this.themeColor = ThemeUtils.getControlColor(ThemeUtils.getToolbarColor(this, toolbarThemeId));
            }
        }
        else
        {
            this.themeColor = themeColor;
        }

        // Tint for default-colored icons
        this.toolbarTint = this.themeColor;
        // toolbarTint starts as themeColor and is replaced by a tint computed against the toolbar
        // background when the theme attribute resolves.
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
        {
            this.toolbarTint = ThemeUtils.getTintColor(
                    ThemeUtils.getToolbarColor(this, toolbarThemeId), this.themeColor);
        }

        // Change button, text control colors to match theme
        ImageView buttonView = (ImageView)findViewById(R.id.play);
        // The play, pause and stop icons are tinted with SRC_IN, so only their shapes take the
        // theme color. Each lookup is null-checked because any of these views may be absent from
        // the inflated layout.
        if (buttonView != null)
        {
            buttonView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView)findViewById(R.id.pause);
        if (buttonView != null)
        {
            buttonView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        // The track title and the time text take the same color as the buttons.
        TextView statusView = (TextView)findViewById(R.id.track_title);
        if (statusView != null)
        {
            statusView.setTextColor(this.themeColor);
        }

        statusView = (TextView)findViewById(R.id.time_current);
        if (statusView != null)
        {
            statusView.setTextColor(this.themeColor);
        }

        buttonView = (ImageView)findViewById(R.id.stop);
        if (buttonView != null)
        {
            buttonView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private Toast toast = null;
    /**
     * One Toast object is reused, so a new message replaces the text of the toast on screen
     * instead of queueing another. Null or empty text shows nothing, which lets setPlaylistMode
     * and setRepeatMode pass null for silent changes.
     */
    private void showToast(String text)
    {
        if (text == null || text.length() == 0)
        {
            return;
        }

        if (toast == null)
        {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null)
        {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * The PERMISSION_ values serve both as runtime permission request codes and as the kinds of
     * ringtone action. A request made with code 2 therefore comes back to
     * onRequestPermissionsResult as PERMISSION_NOTIFICATION. REQUEST_WRITE_SETTINGS is the request
     * code for the system write-settings screen.
     */
    private static final int TYPE_NONE = -1;
    private static final int PERMISSION_RINGTONE = 1;
    private static final int PERMISSION_NOTIFICATION = 2;
    private static final int PERMISSION_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * pendingPermissionType holds the PERMISSION_ value of an action that is waiting on a dialog,
     * a permission prompt or the settings screen. pendingRingtoneType holds that action's list
     * index, not a RingtoneManager type. Both go back to TYPE_NONE and -1 when the action runs or
     * is abandoned.
     */
    private int pendingPermissionType = TYPE_NONE;
    private int pendingRingtoneType = -1;

    /**
     * Takes a list index and a RingtoneManager type. It checks, in order, that external storage is
     * mounted, that a playlist exists, that the index is valid with an item, that the item is not
     * a live stream and, for TYPE_RINGTONE, that the device has a phone radio. Each failure shows
     * a long toast naming the reason. Only when all checks pass is SetRingtoneService started with
     * the item, the playlist folder and the type.
     */
    private void setRingtone(int mediaId, int type)
    {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Find item
        if (playlist != null)
        {
            AudioItem item = null;
            // An out-of-range index leaves item null, so getItem is not called and the
            // could-not-get-item toast is shown.
            if (playlist.isValidIndex(mediaId))
            {
                item = playlist.getItem(mediaId);
            }
            if (item != null)
            {
                if (item.trackType.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                }
                else if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                }
                else
                {
                    // The work runs in SetRingtoneService. Its RINGTONE_SET and ERROR broadcasts
                    // reach SetRingtoneReceiver, which onStart registers.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for the error toasts. Any other value
     * throws IllegalArgumentException, so setRingtone must be called only with these types.
     */
    private String getRingtoneTypeName(int type)
    {
        String name;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Builds the share text for an item. With a title, whichever of artist, album and year are
     * present go in parentheses after it, separated by commas: title "Song", artist "A", no album
     * and year "1999" give "Song (A, 1999)". If showsUrl is true, a space and the uri are
     * appended. Without a title, the uri alone is used. A null item, or one with nothing usable,
     * gives an empty string instead of a formatted listening_to string, so callers test for length
     * 0 and supply their own text.
     */
    private String formatNowPlaying(AudioItem item)
    {
        String nowPlayingText = "";

        if (item != null)
        {
            nowPlayingText = item.title;

            if (nowPlayingText != null && nowPlayingText.length() > 0)
            {
                // Show Title (Artist, Album, Year) with whichever of those are available

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    nowPlayingText += " (";
                    if (hasArtist)
                    {
                        nowPlayingText += artist;
                        if (hasAlbum)
                        {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear)
                        {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        nowPlayingText += album;
                        if (hasYear)
                        {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }

                if (item.showsUrl())
                {
                    if (nowPlayingText.length() > 0)
                    {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            }
            else
            {
                // A null title also lands here, since the branch above needs a non-empty title.
                if (item.uri != null && item.uri.length() > 0)
                {
                    nowPlayingText = item.uri;
                }
                else
                {
                    nowPlayingText = "";
                }
            }
        }
        // Only non-empty text is wrapped in the listening_to string resource.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * The request code is the PERMISSION_ value that was given to requestPermissions, so each case
     * knows which RingtoneManager type to finish with; the list index comes from
     * pendingRingtoneType. A denied or empty result does nothing. The pending fields are cleared
     * in every case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSION_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission has been granted - finish setting ringtone
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission has been granted - finish setting notification sound
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission has been granted - finish setting alarm sound
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = TYPE_NONE;
        pendingRingtoneType = -1;
    }

    /**
     * Check for permission to set ringtone or notification sound, and show
     * permission request if needed.
     *
     * @param ringtoneType the type (eg. ringtone or notification)
     * @param mediaId the ID of the clicked-on item
     */
    private void handleStoragePermission(int ringtoneType, final int mediaId)
    {
        // Both pending fields are filled before any prompt, because the grant arrives later in
        // onRequestPermissionsResult, which reads the index back from pendingRingtoneType.
        pendingPermissionType = ringtoneType;
        pendingRingtoneType = mediaId;

        // Check for WRITE_EXTERNAL_STORAGE permission
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // When permission is not granted, a rationale dialog is shown first if the platform asks
        // for one. Its OK button makes the same request, while Cancel or Back clears the pending
        // action. Otherwise the request goes out at once, with ringtoneType as its request code.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // Permission NOT GRANTED
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from pendingPermissionType,
                                        // which holds the ringtoneType stored at the start of this
                                        // method.
                                        ActivityCompat.requestPermissions(Radio187097.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = TYPE_NONE;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionType = TYPE_NONE;
                                pendingRingtoneType = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        }
        else
        {
            // Permission GRANTED
            switch (ringtoneType)
            {
                // When permission is already granted, the action runs at once and the pending
                // fields are cleared right after, because no permission callback will arrive.
                case PERMISSION_RINGTONE:
                    setRingtone(mediaId, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_NOTIFICATION:
                    setRingtone(mediaId, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_ALARM:
                    setRingtone(mediaId, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Reset pending action
            pendingPermissionType = TYPE_NONE;
            pendingRingtoneType = -1;
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which value
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). Dismissing with Back or by touching outside goes to
     * onCancelListener instead, so both listeners must clear any pending state.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Before Android 6.0 there is no separate write-settings grant, so the answer there is always
     * true and the context menu goes straight to the storage permission check.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // Check for ability to write settings (Android 6.0 / Marshmallow)
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Ask the user for permission to write system settings.
     *
     * @param ringtoneType the type (eg. ringtone or notification)
     * @param mediaId      the ID of the clicked-on item
     */
    private void handleWriteSettingsPermission(final int ringtoneType, final int mediaId)
    {
        // The action is parked in the pending fields because it continues only after the system
        // screen returns, in onActivityResult.
        pendingPermissionType = ringtoneType;
        pendingRingtoneType = mediaId;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri opens the write-settings page for this package
                                // rather than the general list.
                                intent.setData(Uri.parse("package:com.mivorio.dev647204.app656641"));
                                // On return, onActivityResult continues the pending action
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = TYPE_NONE;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // User canceled the request -- don't try to do the ringtone action.
                        pendingPermissionType = TYPE_NONE;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Only REQUEST_WRITE_SETTINGS is handled here. The result code is not used; the grant is
     * checked again with canWriteSettings, because the user may return without changing it. If
     * access was granted and an action is pending, it moves on to the storage permission step,
     * which may prompt again or run setRingtone at once; otherwise the pending action is dropped.
     * The superclass always receives the result too.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                // Continue the action we were waiting to do before the user was prompted.
                if (pendingPermissionType != TYPE_NONE && pendingRingtoneType != -1)
                {
                    handleStoragePermission(pendingPermissionType, pendingRingtoneType);
                }
            }
            else
            {
                pendingPermissionType = TYPE_NONE;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only a TelephonyManager that reports PHONE_TYPE_NONE counts as a device without a phone
     * radio; a missing TelephonyManager counts as having one. The result is used both to hide and
     * to refuse the ringtone action.
     */
    private boolean hasCellularRadio()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null)
        {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            {
                // Wi-Fi only device
                return false;
            }
        }
        return true;
    }

    /**
     * Null until the connection callback sets it, and again after onDestroy. Methods that talk to
     * the service null-check it, because broadcasts and clicks can arrive before the bind
     * completes.
     */
    private AudioService audioService;
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder)
        {
            // The binder carries a reference to the service object, so the calls below go straight
            // to the service.
            audioService = (AudioService)((ServiceBinder) binder).serviceReference.get();
            audioServiceBound = true;

            // Set initial play/pause visibility
            updateNowPlayingUi();

            // A service found already paused on this list starts the blink here, matching what the
            // Paused broadcast does.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                // There are three cases. If the service has no list or an empty one, it receives
                // ours without autoplay. If it holds a list that matches ours, we adopt the
                // service's instance so both share its current index and state. If it holds
                // another list, that list is left playing.
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist == null || audioPlaylist.size() == 0)
                {
                    // No playlist being played -- give ours to the service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false); // Don't play here without user asking to play
                }
                else if (playlist.matches(audioPlaylist))
                {
                    // They're the same list -- keep the one that the service is using
                    playlist = audioPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false); // Don't play here without user asking to play

                    // Update list control with restored playlist
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                    // The adapter must point at the adopted instance too, or the rows would keep
                    // showing the old object's current index.
                    if (playlistAdapter != null)
                    {
                        playlistAdapter.setPlaylist(audioPlaylist);
                    }
                }

                // On a first start, track 0 is requested once the service is bound and a playlist
                // exists, unless the service is playing or has this list paused.
                // refreshPlaylistAdapter makes the same check; whichever of the two runs first
                // with both present clears freshStart.
                if (freshStart)
                {
                    // For example, a fresh launch while the service is stopped plays track 0, and
                    // so does one where the service is paused on a different list. If the service
                    // is playing anything, or is paused on this list, nothing is started.
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist())))
                    {
                        playTrack(0);
                    }

                    freshStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Only the bound flag is cleared; audioService keeps its last reference until the next
            // connect or onDestroy.
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            audioCacheService.load("Radio187097_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * The list shown on screen. It is replaced by the playlist manager's instance on LOADED and
     * EXPANDED broadcasts, and by the service's own instance when the bound service holds a
     * matching list, so it may be the very object the service plays.
     */
    private Playlist playlist;

    /**
     * - Dispatch intent to playlist manager to expand playlist
     * - Show refresh progress
     */
    private void expandPlaylist()
    {
        // Start playlist manager service
        Intent intent = new Intent("com.mivorio.dev647204.app656641.Radio187097.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio187097_PlaylistManager.class);

        // Create playlist
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // An empty list with this path and these modes is stored in the manager as its current
        // playlist before the EXPAND intent goes out. That intent carries the four resource array
        // ids, the file name and SAVE_AFTER_EXPANDING.
        builder.path = "Radio187097/radio_playlist_656641_647204_187097";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        // Expand playlist
        Radio187097_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio187097_track_files);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio187097_track_titles);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio187097_track_descriptions);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio187097_track_types);

        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", "Radio187097_playlist.json");
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The answer arrives at PlaylistManagerReceiver as PLAYLIST_EXPANDED or as an ERROR with
        // ERROR_EXPANDING; both paths hide the spinner shown next.
        startService(intent);

        // Set spinner icon
        showRefreshProgress();
    }

    /**
     * Creates the PlaylistAdapter on the first call and afterwards only swaps its playlist, so the
     * row layout and listeners are set up once. Each call scrolls back to the listIndex position
     * saved by savePlaylistPosition, or 0 if none was saved. It does nothing without a
     * recyclerView.
     */
    void refreshPlaylistAdapter()
    {
        // Set up list
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                PlaylistAdapter adapter = new PlaylistAdapter(this,
                        this, this,
                        playlist, R.layout.audio_list_row_radio187097);
                recyclerView.setAdapter(adapter);
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scroll to the saved list position
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                int listPosition = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listPosition);
                }
            }

            // This is the autoplay path for a list that becomes ready after the service has bound,
            // such as one loaded by the playlist manager. The service connection covers the
            // opposite order.
            if (freshStart && playlist != null && audioService != null)
            {
                boolean thisPlaylistIsPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !thisPlaylistIsPlaying))
                {
                    // Autoplay the first track the first time the list opens only if there's
                    // no track of this list currently paused.
                    playTrack(0);
                }
                freshStart = false;
            }
        }
    }

    /**
     * Stores the first fully visible row under listIndex in this activity's private preferences,
     * or 0 when no row is fully visible (NO_POSITION). The playlist's state name and current index
     * are stored with it. commit writes synchronously, so the position is stored before a
     * following expandPlaylist starts.
     */
    private void savePlaylistPosition()
    {
        if (layoutManager != null)
        {
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == RecyclerView.NO_POSITION)
            {
                firstPosition = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstPosition);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Writes the shuffle mode to the activity's list and separately to the service's list, since
     * the two may be different objects. The mode name is stored under PLAYLIST_MODE in a
     * preferences file opened by name. A non-empty message is shown as a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null)
        {
            audioPlaylist.shuffleMode = shuffleMode;
        }

        // Save mode in preferences
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev647204.app656641.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Show toast if a message was supplied
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode for the audio service and playlist and saves it.
     *
     * @param repeatMode the new repeat mode
     * @param message    optional message to show as a toast
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // The service is told through setRepeatMode, while the local list's field is set directly.
        // The mode name goes under REPEAT_MODE in the same preferences file as the shuffle mode.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        // Update in-memory playlist
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        // Save mode in preferences
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev647204.app656641.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * The fallback order is the on-screen list's mode, then the service's shuffle mode, then
     * SEQUENTIAL. The receivers call it before a new list replaces the field, which is how they
     * carry the old mode over.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode playlistMode = null;

        if (playlistMode == null)
        {
            if (playlist != null)
            {
                playlistMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                playlistMode = audioService.getShuffleMode();
            }
            else
            {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Records the text in statusText even when no title view exists, so the receivers' comparisons
     * and the saved state still see it. The view is looked up only when needed, because onStop and
     * playTrack set trackTitleView to null.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private TextView trackTitleView;

    /**
     * Marks index as current, then reads the item from the adapter rather than from the playlist;
     * with no adapter or no service, nothing is sent. The service receives this list and a play
     * intent carrying TRACK_INDEX. trackTitleView is cleared so that the next updateNowPlayingUi,
     * which sets the title only when that field is null, shows the new track's title.
     */
    private void playTrack(int index)
    {
        // Highlight selected item
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false); // Don't play here without user asking to play

            // Tell audio service to start playing
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev647204.app656641.extra.TRACK_INDEX", index);
            startService(intent);

            trackTitleView = null;

            // Connect to player (audio receiver will update UI)
            if (!audioServiceBound)
            {
                // Set flag that we expect an audio service
                audioServiceBinding = true;

                // The play intent also serves as the binding intent. When already bound,
                // updateNowPlayingUi runs at once below; otherwise the connection callback runs
                // it.
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Set text of current time view to the supplied value, getting the view if needed.
     *
     * @param time the text to show
     */
    private void setTimeText(String time)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(time);
        }
    }

    /**
     * If the audio service is playing this playlist, show the now-playing information
     * and set playback controls to match.
     */
    void updateNowPlayingUi()
    {
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasCurrentTrack())
            {
                // The title is set only when the view reference was cleared, so a title already
                // showing, such as an error message, is not overwritten on every update.
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // A position of -1 means the service has none, which is shown as 0:00.
                int position = audioService.getPosition();
                if (position != -1)
                {
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    setTimeText("0:00");
                }

                // Calling removeCallbacks before postDelayed keeps at most one pending
                // progressUpdater, so repeated calls do not speed up the one-second updates.
                if (audioService.isPlaying() && timeCurrentView != null)
                {
                    // Since we're playing, make sure we periodically update UI
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                // Not set, assume 0
                setTimeText("0:00");
            }

            // Change play/pause button visibility
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Created with the activity on its main thread, so runnables posted from the track info
     * callbacks run on the UI thread, where dialogs can be removed and shown.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Holds the visibility to apply next. Each tick shows the view when it is true and hides it
     * when it is false, then flips it, so the view alternates on every tick.
     */
    private boolean blinkOn = false;

    /**
     * Toggles the visibility of the time view while blinking
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                if (blinkOn)
                {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Background worker to update play position
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Each run shows the service's position and posts itself again one second later only
            // while the service is playing, so the loop ends on its own after a pause or stop.
            // onStop removes any pending run from both views.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // Set seek bar position
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);

                        // Update time view
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Since we're playing, make sure we periodically update UI
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    // Update time view
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Since we're playing, make sure we periodically update UI
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * True only when both the service and a list exist and the list matches the service's list by
     * Playlist.matches, which need not be the same object.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * audioServiceBound is set by the connection callback. audioServiceBinding is set as soon as
     * bindService is called, so onStart and playTrack do not bind twice while a bind is in
     * progress, and onStop unbinds in either state.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * Null until the Stopped branch looks it up, and again after onStop. progressUpdater and the
     * position receiver fall back to updating the time text alone when it is null.
     */
    private SeekBar seekBar;

    /**
     * Show/hide play and pause buttons as appropriate
     *
     * @param playing whether the player is playing
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause should only be visible if the player is playing this playlist.
        playing = playing && isPlayingThisPlaylist();

        // Play button visibility
        if (playButton == null)
        {
            // When both buttons exist, exactly one is visible: pause only while this list plays,
            // and play otherwise, including when the service is playing a different list.
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Pause button visibility
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Show the refresh action's progress spinner, or remember to show it
     * once the action is available.
     */
    private void showRefreshProgress()
    {
        // refreshItem is null until onCreateOptionsMenu runs, or when the refresh action was
        // removed; in that case the request is deferred through startProgressWhenReady.
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Removing the action view brings back the normal refresh icon. The deferred flag is cleared
     * too, so a menu created later does not show a spinner for a refresh that has finished.
     */
    void hideRefreshProgress()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, (View)null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Update the given playlist to match what the audio service is playing
     * and hand it to the audio service.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // When the service has a list that is not equal to the field playlist but matches
        // newPlaylist, the playing item's index is looked up in the new list, first by item and
        // then by uri, and set as current. Both callers assign the field before calling, so the
        // first test also sees the new list. A service list that matches neither returns early
        // without handing anything over. Otherwise the playback state is copied, so the new
        // instance reports what the service is doing.
        if (audioService != null && newPlaylist != null)
        {
            Playlist playingPlaylist = audioService.getPlaylist();
            if (playingPlaylist != null)
            {
                Playlist.prepare();

                if (!playingPlaylist.isEqualTo(playlist))
                {
                    if (!playingPlaylist.matches(newPlaylist))
                    {
                        return;
                    }

                    // If current index isn't set, or current item doesn't match what's playing,
                    // find the playing item in the new playlist
                    int currentIndex = playingPlaylist.getCurrentIndex();
                    // For example, the service's list says index 4 but its current item is at
                    // index 6 of the new list. indexOf finds 6, and 6 becomes the new list's
                    // current index. A result of -1 leaves the index unset because of the
                    // isValidIndex check below.
                    if (currentIndex == -1
                            || !AudioItem.areSame(playingPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(playingItem);
                            if (currentIndex == -1)
                            {
                                currentIndex = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Catch up on state so the new playlist instance matches the audio service
                newPlaylist.state = audioService.getPlaybackState();
            }

            // The service ends up with the new instance unless the early return was taken,
            // including when it had no list before.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * True only for a non-empty url whose cache path exists on disk, and false when no cache
     * service is set.
     */
    private boolean cachedFileExists(String url)
    {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getPath(url)).exists();
    }

    /**
     * The list position is saved on every pause, so refreshPlaylistAdapter has it after recreation
     * or a refresh.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaylistPosition();

        retainingConfig = false;
    }

    /**
     * Content view of dialog 2. onCreateDialog creates it, and onPrepareDialog fills it from the
     * trackInfo fields below.
     */
    private View trackInfoView;
    /**
     * True from showDialog(2) until the user presses OK or cancels. It is saved, so a recreated
     * activity shows the dialog again with the same texts and scroll position.
     */
    boolean trackInfoShowing;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched while dialog 3 is up. It is saved as a parcelable, so
     * the fetch starts again after recreation, and it is cleared when a fetch ends or is
     * cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch task, kept so that the progress dialog's cancel and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * Url of the last stream whose info came back empty. A later request for the same stream url
     * skips the remote fetch. It is saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * Called when setting up a dialog before it is shown.
     *
     * @param id     the dialog id
     * @param dialog the dialog
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Track info dialog
        if (id == 2)
        {
            // Each of the sections (artist, album, year, stream status and description) has a
            // heading, a divider line and a text. All three are shown when the field is non-empty
            // and set GONE otherwise, so a reused dialog never keeps a section from an earlier
            // track.
            if (trackInfoShowing && trackInfoView != null)
            {
                // A missing title shows the track_has_no_title string.
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleView.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Scroll to last scroll position
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted because the ScrollView has not yet laid out its new
                        // text; scrolling at once would be limited to the old content height.
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        // Progress dialog while getting track info
        else if (id == 3)
        {
            // Dialog 3 is the progress dialog, and preparing it is what starts the fetch for
            // pendingTrackItem, so showDialog(3) both shows progress and begins loading.
            final AudioItem item = pendingTrackItem;
            if (item != null)
            {
                // Detect stream vs. file
                if (item.trackType.isLiveStream())
                {
                    // A stream whose url equals lastBadHtml, or whose url is null, skips the
                    // remote fetch and shows the dialog with empty stream info.
                    if (differsFromLastBadHtml(item.uri))
                    {
                        pendingTrackItem = item;
                        // The stream info task reports through showTrackInfoDialog, which removes
                        // the progress dialog and shows dialog 2. Cancelling clears the task and
                        // the item and removes dialog 3 on the UI thread.
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(
                                new TrackInfoTaskCallback()
                                {
                                    @Override
                                    public void onTrackInfo(ShoutcastInfo result)
                                    {
                                        showTrackInfoDialog(item, result);
                                    }

                                    public void onCancelled(AudioItem data)
                                    {
                                        trackInfoLoader = null;
                                        pendingTrackItem = null;
                                        if (uiHandler != null)
                                        {
                                            uiHandler.post(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    removeDialog(3);
                                                }
                                            });
                                        }
                                    }
                                });
                        trackInfoLoader = task;
                        task.execute(new String[]{item.uri});
                    }
                    else
                    {
                        showTrackInfoDialog(item, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    // Standard loading task
                    pendingTrackItem = item;
                    // One listener serves both asset and remote files. The result fills only the
                    // title, album, artist and year; the description comes from the playlist item,
                    // and the stream section is emptied. A null result keeps the item's title and
                    // empties the other tags.
                    TrackInfoListener taskHandler = new TrackInfoListener()
                    {
                        @Override
                        public void onTrackInfo(final TrackInfo result)
                        {
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            if (uiHandler != null)
                            {
                                uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);

                                        trackInfoTitle = result != null && result.title != null ? result.title : item.title;
                                        trackInfoAlbum = result != null ? result.album : "";
                                        trackInfoArtist = result != null ? result.artist : "";
                                        trackInfoYear = result != null ? result.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;

                                        trackInfoShowing = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }

                        public void onCancelled(AudioItem data)
                        {
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            if (uiHandler != null)
                            {
                                uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    };

                    // Assets are read from the app package through an AssetFileDescriptor. Any
                    // other file is fetched by uri with RemoteTrackInfoTask.
                    if (item.isAsset())
                    {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(taskHandler);
                        trackInfoLoader = task;

                        try
                        {
                            // Check for folder path in name
                            String itemUrl = item.uri;
                            // folder prefixes the asset path: folder "music" and url "a.mp3" give
                            // "music/a.mp3". A null or empty folder leaves the url as it is.
                            // A null playlist leaves the url as it is too.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                            {
                                itemUrl = folder + "/" + itemUrl;
                            }

                            // Get descriptor for file to run metadata task
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(itemUrl)});
                        }
                        catch (IOException e)
                        {
                            // If openFd fails, for example for a missing asset, the fetch ends:
                            // the task is dropped and the progress dialog is removed without
                            // showing any info.
                            e.printStackTrace();

                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            if (uiHandler != null)
                            {
                                uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(taskHandler);
                        trackInfoLoader = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else
            {
                // No item to get info for -- remove the progress dialog
                if (uiHandler != null)
                {
                    // The removal is posted, so it runs after the dialog has finished being
                    // prepared and shown.
                    uiHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Called once per id until removeDialog is called for it. Dialog 2 keeps its inflated view in
     * trackInfoView for onPrepareDialog, and cancelling dialog 3 stops the running fetch. Other
     * ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            // Track info dialog
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is inflated without a parent because the AlertDialog provides the
                // container.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // The user has acknowledged the track info dialog
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
                break;

            // Progress dialog while getting track info
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // With no loader running, cancelling only dismisses the dialog, and the
                        // dialog object stays cached for the next showDialog(3).
                        if (trackInfoLoader != null)
                        {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Returns false both for a null url and for the last url whose stream info came back empty, so
     * both cases skip the remote fetch.
     */
    private boolean differsFromLastBadHtml(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Only clearing the task fields happens directly. Everything else is posted to uiHandler, so
     * it runs on the UI thread whatever thread the callback came from.
     */
    void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo data)
    {
        trackInfoLoader = null;
        pendingTrackItem = null;
        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    if (data != null && data != ShoutcastInfo.empty())
                    {
                        // Combine stream name with stream description
                        String lineSeparator = System.getProperty("line.separator");

                        // For example, item title "Station" and song title "Track" give "Station",
                        // a blank line, then "Track".
                        if (data.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + data.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // A status of 0 reads as offline and any other value as online. The
                        // listener counts and the bitrate follow on separate lines, using the
                        // metadata string resources.
                        trackInfoShoutcast = data.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast += lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners);
                        trackInfoShoutcast += lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, data.peakListeners);
                        trackInfoShoutcast += lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, data.maxListeners);
                        trackInfoShoutcast += lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, data.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream info has no artist, album or year, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    trackInfoShowing = true;
                    showDialog(2);

                    // Remembering the url means the next info request for this stream goes
                    // straight to an empty dialog without a fetch.
                    if ((data == null || data == ShoutcastInfo.empty()) && differsFromLastBadHtml(item.uri))

                    {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    private int displayRotation = -1;

    /**
     * Play hands this list to the service and starts it at the list's current index, while pause
     * and stop only send the service's actions. Previous and next go through the service when it
     * is playing this list; otherwise they only move the local current index and redraw the rows.
     * The shuffle and repeat indicators cycle modes and show a toast.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    // Tell audio service to start playing this playlist
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With a null playlist, the index defaults to 0.
                    intent.putExtra("com.mivorio.dev647204.app656641.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 3);
                    startService(intent);
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // Play or skip to previous item -- will update playlist when received
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // We're not playing this playlist -- move to the previous item manually
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // We're not playing this playlist -- move to the next item manually
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Any mode other than SEQUENTIAL counts as on, so from any such mode the toggle
                // moves to SEQUENTIAL.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // The cycle goes OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A null list or null
                // mode is treated as OFF, so the first tap turns on ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode)
                {
                    case OFF:
                        // Loop current item indefinitely
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        // Loop whole list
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

    /**
     * Receive a click on a track in the list.
     *
     * @param position the clicked position
     */
    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0)
        {
            playTrack(position);
        }
    }

    /**
     * Each entry's group id names the action, and its item id carries the list index, which is how
     * onContextItemSelected gets both back. Nothing is added for an invalid index. The track info
     * entry needs a non-null item. The ringtone, notification, alarm and share entries depend on
     * the enabled flags, and the ringtone entry also needs a phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int data)
    {
        if (playlist != null && playlist.isValidIndex(data))
        {
            AudioItem item = playlist.getItem(data);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                // Track info
                menu.add(6, data, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasCellularRadio())
            {
                // Only offer ringtones on devices with a cellular radio
                menu.add(1, data, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(2, data, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(3, data, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4, data, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Switches for the context menu entries, checked both when the menu is built and when an entry
     * is chosen. As initialised here, only sharing is on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides whether onCreateOptionsMenu keeps the share item as an always-shown action or
     * removes it.
     */
    private boolean shareMenuVisible = true;

    /**
     * The share text comes from the service's now-playing text and url when it has a current
     * track. Failing that, it comes from the on-screen list's current item through
     * formatNowPlaying, and failing that, from a listening_to string with the app name. Refresh
     * saves the list position before expanding again. Items not marked handled go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        boolean handled = false;
        if (id == R.id.share)
        {
            String text = "";
            if (audioService != null && audioService.hasCurrentTrack())
            {
                String title = audioService.getNowPlayingText();
                // The no_track placeholder is never shared as a title.
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                {
                    text = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.showsUrl())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }
                    text += currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                text = formatNowPlaying(playlist.getCurrentItem());
            }

            if (text.length() == 0)
            {
                text = getString(R.string.listening_to, AppInfo.getAppName(this, appColorId));
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(sendIntent);

            handled = true;
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        }
        else if (id == R.id.refresh)
        {
            // Save list position before reloading the playlist
            savePlaylistPosition();

            expandPlaylist();

            handled = true;
        }
        else if (id == R.id.shuffle_mode_on)
        {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (id == R.id.shuffle_mode_off)
        {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null); // No "mode set" message
        }
        else if (id == R.id.repeat_mode_off)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null); // No "mode set" message
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_single)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null); // No "mode set" message
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_all)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null); // No "mode set" message
                handled = true;
            }
        }
        else if (id == R.id.goto_current_track)
        {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }

        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The group id picks the action, and the item id is the list index set in
     * onCreateItemContextMenu. An item id of -1 or an unknown group goes to the superclass, and
     * every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            // Set ringtone
            case 1:
                // Ringtone, notification and alarm follow the same route. Without write-settings
                // access, the user is first sent to the settings screen, and both routes end in
                // handleStoragePermission and then setRingtone.
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        handleStoragePermission(PERMISSION_RINGTONE, itemId);
                    }
                    else
                    {
                        handleWriteSettingsPermission(PERMISSION_RINGTONE, itemId);
                    }
                }
                break;

            // Set notification sound
            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        handleStoragePermission(PERMISSION_NOTIFICATION, itemId);
                    }
                    else
                    {
                        handleWriteSettingsPermission(PERMISSION_NOTIFICATION, itemId);
                    }
                }
                break;

            // Set alarm sound
            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        handleStoragePermission(PERMISSION_ALARM, itemId);
                    }
                    else
                    {
                        handleWriteSettingsPermission(PERMISSION_ALARM, itemId);
                    }
                }
                break;

            // Share
            case 4:
                if (shareEnabled)
                {
                    Intent sendIntent;
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        // A null selected item gets the could-not-get-item toast, and no share
                        // sheet opens.
                        if (selectedItem != null)
                        {
                            String text = formatNowPlaying(selectedItem);
                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appColorId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            sendIntent = null;
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        sendIntent = null;
                    }
                    if (sendIntent != null)
                    {
                        startActivity(sendIntent);
                    }
                }
                break;

            // Track info
            case 6:
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null)
                    {
                        // pendingTrackItem must be set before showDialog(3), because
                        // onPrepareDialog reads it to start the fetch.
                        pendingTrackItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;

            // Download and play
            case 11:
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.trackType.isLiveStream())
                    {
                        // With a cache service set, the download starts directly. Otherwise the
                        // same request goes to AudioCacheService as a DOWNLOAD intent. The third
                        // argument and AUTOPLAY are true here and false for a plain download.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(selectedItem.uri, false, true);
                            break;
                        }
                        Intent intent = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", selectedItem.uri);
                        intent.putExtra("com.mivorio.dev647204.app656641.extra.AUTOPLAY", true);
                        startService(intent);
                    }
                }
                break;

            // Download
            case 12:
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.trackType.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(selectedItem.uri, false, false);
                            break;
                        }
                        Intent intent = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", selectedItem.uri);
                        intent.putExtra("com.mivorio.dev647204.app656641.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                break;

            case 13:
                // Cancelling needs the cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null)
                    {
                        audioCacheService.cancel(selectedItem.uri);
                    }
                }
                break;

            // Play
            case 14:
                // Both play groups start the chosen index through playTrack.
                playTrack(itemId);
                break;

            case 15:
                playTrack(itemId);
                break;

            // Pause
            case 16:
                // Pause and stop act only when the service is playing this list and the chosen row
                // is its current item; otherwise the request is ignored.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            // Stop
            case 17:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Remove from cache, releasing the player first if it's playing this item
            case 18:
                // The player is released only when this list is the service's and the row is its
                // current one. Both that case and the case with a cache service alone reset the
                // row's cache progress to 0, and the rows are redrawn only when one of them ran.
                if (audioService != null && playlist != null)
                {
                    boolean changed;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.releasePlayer();
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    else
                    {
                        changed = false;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Delete cached file
            case 19:
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null)
                    {
                        // As with downloads, a set cache service deletes directly; otherwise a
                        // DELETE intent carries the uri.
                        if (audioCacheService != null)
                        {
                            audioCacheService.delete(selectedItem.uri);
                            break;
                        }
                        Intent intent = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", selectedItem.uri);
                        startService(intent);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Only an expandable list is refreshed on return. A list in EXPANDED status is expanded again,
     * and one in SAVED status is reloaded with a maximum age of 86,400,000 ms (24 hours). Other
     * statuses leave the list alone.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Radio187097_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Asks the playlist manager to read Radio187097_playlist.json with the given maximum age. The
     * reply is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent intent = new Intent("com.mivorio.dev647204.app656641.Radio187097.PlaylistManager.action.LOAD", null,
                this, Radio187097_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", "Radio187097_playlist.json");
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * The list is handed over through the manager's static current playlist before the SAVE intent
     * is sent, so the intent carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev647204.app656641.Radio187097.PlaylistManager.action.SAVE", null,
                this, Radio187097_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", "Radio187097_playlist.json");
        Radio187097_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Saves what onCreate reads back: the pending info item, the last empty stream url, the track
     * info texts and scroll, the menu flags and statusText. The scroll offset is read from the
     * live view only while dialog 2 is showing; otherwise TrackInfoScrollY is not written and
     * onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Cancelling the fetch here stops a result from reaching the dialogs of a destroyed activity.
     * audioService is dropped because onStop has already undone the binding.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (trackInfoLoader != null)
        {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackItem = null;

        audioService = null;
    }

    /**
     * Binding is skipped when already bound or binding. Here the START intent only serves to bind,
     * and BIND_AUTO_CREATE creates the service if needed.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Get preferred playback type
        streamType = PodcastPreferences.getPlayMode(this);

        // Bind to audio service
        if (!audioServiceBound && !audioServiceBinding)
        {
            // Set flag that we expect an audio service
            audioServiceBinding = true;

            Intent intent = new Intent("com.mivorio.dev647204.app656641.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 3);

            // Bind using AUTO_CREATE option (will create service if it's not already there)
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Register audio-related receivers
        if (audioReceiver == null)
        {
            // Each receiver is registered only when its field is null, and onStop unregisters it
            // and sets the field back to null, so each stop and start pair registers it once.
            IntentFilter statusIntentFilter = new IntentFilter(
                    "com.mivorio.dev647204.app656641.broadcast.STATE_CHANGED");
            statusIntentFilter.addAction("com.mivorio.dev647204.app656641.broadcast.NOW_PLAYING_TEXT_CHANGED");
            statusIntentFilter.addAction("com.mivorio.dev647204.app656641.broadcast.POSITION_CHANGED");
            statusIntentFilter.addAction("com.mivorio.dev647204.app656641.broadcast.TRACK_CHANGED");
            statusIntentFilter.addAction("com.mivorio.dev647204.app656641.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                registerReceiver(audioReceiver, statusIntentFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter statusIntentFilter = new IntentFilter(
                    "com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_SET");
            statusIntentFilter.addAction("com.mivorio.dev647204.app656641.SetRingtoneService.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, statusIntentFilter);
            }
        }

        // Register playlist manager receiver
        if (playlistReceiver == null)
        {
            IntentFilter statusIntentFilter = new IntentFilter(
                    "com.mivorio.dev647204.app656641.Radio187097.PlaylistManager.broadcast.PLAYLIST_LOADED");
            statusIntentFilter.addAction("com.mivorio.dev647204.app656641.Radio187097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            statusIntentFilter.addAction("com.mivorio.dev647204.app656641.Radio187097.PlaylistManager.broadcast.PLAYLIST_SAVED");
            statusIntentFilter.addAction("com.mivorio.dev647204.app656641.Radio187097.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            statusIntentFilter.addAction("com.mivorio.dev647204.app656641.Radio187097.PlaylistManager.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, statusIntentFilter);
            }
        }

        // Refreshes the controls at once for a service that is already bound, since broadcasts
        // sent while the activity was stopped were not received.
        updateNowPlayingUi();
    }

    /**
     * Undoes onStart step by step. Progress updates and blinking stop with the time view left
     * visible, and the list is saved unless the manager is already saving it. Any cache task is
     * cancelled, the service is unbound whether bound or still binding, and all three receivers
     * are unregistered.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (seekBar != null) seekBar.removeCallbacks(progressUpdater);
        if (timeCurrentView != null) timeCurrentView.removeCallbacks(progressUpdater);
        if (blinker != null) blinker.stop();
        if (timeCurrentView != null) timeCurrentView.setVisibility(View.VISIBLE);

        // Save the playlist unless the playlist manager is already saving it
        if (playlistExpandable && !Radio187097_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (audioServiceBound || audioServiceBinding)
        {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        // Unregister receivers
        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear now-playing views to be looked up again
        trackTitleView = null;
        // trackTitleView and seekBar are looked up again by setTrackTitle and by the Stopped
        // branch of the audio receiver.
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint()
    {
        // Intentionally does nothing
    }

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Looked up once in onCreate and given this activity as click listener. updatePlayPauseButtons
     * looks the play and pause buttons up again if they are null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Order matters here. The controls stub is inflated before the buttons are looked up, and the
     * RecyclerView and layout manager exist before any list is set. Saved state is restored before
     * freshStart is derived from it, and the list is loaded or built last.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio187097_activity_title);

        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            // The stub is replaced by the radio_controls layout, and NO_ID keeps the inflated
            // root's own id from that layout.
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null)
            {
                // Don't show controls
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Save references to control buttons
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // A fixed size lets the RecyclerView skip measuring itself again when the adapter's
        // contents change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appColorId == -1)
        {
            appColorId = AppInfo.getThemeColor(this);
        }

        boolean getTrackInfo = false;
        if (savedInstanceState != null)
        {
            // Check state of track info dialog
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // getTrackInfo is true when the saved state had a pending fetch item or an open info
            // dialog.
            getTrackInfo = pendingTrackItem != null || trackInfoShowing;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // The saved title is shown right away, before the service binds and
                // updateNowPlayingUi runs.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Detect fresh start
        freshStart = savedInstanceState == null;

        // If the manager is already loading, its broadcast will deliver the list, so no second
        // load is started, as when the activity is recreated during a load.
        if (!Radio187097_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio187097_track_types, R.array.Radio187097_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Reload immediately while track info is being shown or fetched, otherwise allow a day-old list
                loadPlaylist(!trackInfoShowing && !getTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // No expandable playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // A list that is not expandable is built synchronously from the resource arrays,
                // with the same path as expandPlaylist.
                builder.path = "Radio187097/radio_playlist_656641_647204_187097";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio187097_track_files,
                        R.array.Radio187097_track_titles, R.array.Radio187097_track_descriptions,
                        R.array.Radio187097_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                // The list exists at once, so refreshPlaylistAdapter shows it now. Since the
                // service binds later in onStart, autoplay on a fresh start waits for the
                // connection callback.
                playlist = resourceBuilder.build();

                refreshPlaylistAdapter();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // On a fresh start the expandable flag is worked out here; after recreation it
                // came from the saved state.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio187097_track_types, R.array.Radio187097_track_files);
            }

            // Set spinner icon if playlist is expanding
            if (Radio187097_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // Volume buttons control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember display rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take its colors from the toolbar theme until a palette swatch
        // arrives through onToolbarSwatchReady.
        applyToolbarTheme(-1);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Runs after onCreate, so this is where a spinner requested earlier through
     * showRefreshProgress is finally shown. Without needRefreshAction, the refresh item is removed
     * and refreshItem is set to null, so later spinner requests only set the deferred flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    private TextView timeCurrentView;

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }
}
