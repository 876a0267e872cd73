/*
 * Runs a radio-station list screen. It gets a Playlist in one of two ways: it builds the list
 * straight from resource arrays, or it asks Radio187098_PlaylistManager, a started service that
 * answers by broadcast, to load, expand and save it; PlaylistAdapter then shows the list in a
 * RecyclerView. Playback belongs to a bound AudioService: this activity sends it play, pause,
 * stop, previous and next intents and mirrors its state through AudioServiceReceiver, a one-second
 * progressUpdater and a blinking time label. The shared playlist and audioService fields link
 * these paths, and syncPlaylist keeps the service's list and current track in line when the
 * manager delivers a new list. onCreate builds the controls and starts loading, onStart binds the
 * service and registers the receivers, and onStop undoes both and saves an expandable playlist.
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
import android.text.format.DateUtils;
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

public class Radio187098 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * The load, save and expand intents all pass this same name as the FILENAME extra, so every
     * step of the playlist manager works on one file.
     */
    private final static String PLAYLIST_FILENAME = "Radio187098_playlist.json";
    /**
     * Handed to AudioCacheService.openCache as soon as cacheConnection reports the cache service
     * connected.
     */
    private final static String CACHE_CACHE_FILENAME = "Radio187098_cache.dat";
    /**
     * Names the SharedPreferences file that holds the shuffle and repeat modes. It is separate
     * from getPreferences(), which savePreferences and refreshList use for the list position.
     */
    private final static String PREF_NAME = "com.mivorio.dev647204.app656641.AudioActivity";
    /**
     * setShuffleMode stores the mode's enum name under this key, and setRepeatMode stores its mode
     * under KEY_REPEAT_MODE below.
     */
    private final static String KEY_SHUFFLE_MODE = "PLAYLIST_MODE";
    private final static String KEY_REPEAT_MODE = "REPEAT_MODE";
    /**
     * The two dialog ids are passed to showDialog and are switched on in onCreateDialog and
     * onPrepareDialog. Id 2 is the filled-in track info dialog; id 3 is the indeterminate progress
     * dialog shown while that info is fetched.
     */
    private final static int TRACK_INFO_DIALOG_ID = 2;
    private final static int TRACK_INFO_DOWNLOAD_PROGRESS_ID = 3;
    /**
     * These three codes serve both as permission request codes and as the selector for the tone
     * kind. requestStorageForRingtone and onRequestPermissionsResult map each one to its
     * RingtoneManager type with a switch, so a code outside the three sets nothing.
     */
    private final static int PERMISSION_REQUEST_CODE_SET_RINGTONE = 1;
    private final static int PERMISSION_REQUEST_CODE_SET_NOTIFICATION = 2;
    private final static int PERMISSION_REQUEST_CODE_SET_ALARM = 3;
    /**
     * The request code for the system write-settings screen launched by requestWriteSettings;
     * onActivityResult picks it out to resume the pending tone request.
     */
    private final static int PERMISSION_REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Context-menu group ids. onCreateItemContextMenu puts the list position into each item's id,
     * so onContextItemSelected reads the action from the group and the row from the item id.
     */
    private final static int MENU_GROUP_RINGTONE = 1;
    private final static int MENU_GROUP_NOTIFICATION = 2;
    private final static int MENU_GROUP_ALARM = 3;
    private final static int MENU_GROUP_SHARE = 4;
    private final static int MENU_GROUP_TRACK_INFO = 6;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Created and registered in onStart, then unregistered and set to null in onStop. The null
     * check in onStart keeps it from being registered twice.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private int toolbarColor;
    /**
     * playlistExpandable holds Playlist.isExpandable for the resource arrays and gates the manager
     * load, save and restart paths. needsInitialLoad is set only by a fresh onCreate and is
     * cleared the first time the "play track 0" rule runs.
     */
    private boolean playlistExpandable,
            needsInitialLoad,
            retainingInstance;
    /**
     * Static, so every instance of this activity shares one ParentChecker.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean firstLaunch = true;
    /**
     * progressPending remembers that the refresh spinner must be shown once the options menu
     * exists. needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item at all.
     */
    private boolean progressPending, needRefreshAction;
    /**
     * The playlist this screen shows. It may be replaced by a manager broadcast, or by the
     * service's own matching playlist in onServiceConnected.
     */
    private Playlist playlist;
    /**
     * Null until onCreateOptionsMenu runs, or while the refresh item is removed. The progress
     * indicator methods check it before swapping its action view.
     */
    private MenuItem refreshMenuItem;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Set in audioConnection.onServiceConnected and cleared only in onDestroy, so most uses check
     * it for null first.
     */
    private AudioService audioService;
    /**
     * The last text given to setTrackTitle. It is saved in the instance state and compared with
     * the no_track string to decide whether a stop should blank the title.
     */
    private String statusText;
    /**
     * Assigned from PodcastPreferences.getPlayMode in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private int defaultTextColor = 0xDFFFFFFF, themeTextColor = 0xDFFFFFFF;
    /**
     * serviceBinding is true from bindService until onStop, and serviceBound from the connection
     * callback until disconnect or onStop; together they stop onStart from binding twice. The
     * three tone flags start false, so onCreateItemContextMenu adds no tone items and
     * onContextItemSelected ignores those groups. blinkOn is flipped by the blinker runnable.
     */
    private boolean serviceBound = false, serviceBinding = false,
            ringtoneEnabled = false, notificationEnabled = false, alarmEnabled = false,
            shareEnabled = true, shareMenuEnabled = true,
            blinkOn = false;
    /**
     * -1 means no tone request is pending. Otherwise the code is one of the
     * PERMISSION_REQUEST_CODE_SET_* values and the sub code is the list position. Both must
     * survive the round trip through the settings screen or the permission dialog, and every path
     * that ends the request resets them.
     */
    private int pendingRequestCode = -1, pendingRequestSubCode = -1;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private int lastRotation = -1;
    /**
     * -1 means not resolved yet; onCreate fills it from the app theme, and it is later passed to
     * AppInfo.getAppName when share text falls back to the app name.
     */
    int accentColor = -1;
    /**
     * One Toast is reused by showToast, so repeated shuffle or repeat toggles replace the text on
     * screen instead of queuing new toasts.
     */
    private Toast toast = null;
    /**
     * Created when the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread; showTrackInfo and onPrepareDialog rely on this.
     */
    private final Handler handler = new Handler();
    /**
     * Found lazily by setTrackTitle and setTimeText. onStop and playTrack set titleView to null to
     * force a fresh lookup and, in updatePlaybackUi, a title refresh.
     */
    private TextView titleView, timeView;
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton, stopButton;
    private CacheHelper pendingLoader;
    /**
     * Cancelled and cleared in onStop so a background pass cannot run on after the screen is
     * stopped.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Writes three values to this activity's private preferences: the first fully visible row as
     * "listIndex", which refreshList scrolls back to, the playlist state name and the current
     * track index. Nothing is written when layoutManager is not yet created.
     */
    private void savePreferences()
    {
        if (layoutManager != null)
        {
            // Get the first visible position and save it so we can restore it later
            int desiredPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION comes back when no row is fully visible, for example when the list is
            // empty, so 0 is stored instead of -1.
            if (desiredPosition == RecyclerView.NO_POSITION)
            {
                desiredPosition = 0;
            }
            // Save the position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", desiredPosition);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the position is stored before the refresh
                    // action goes on to expandPlaylist; its boolean result is not checked.
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    /**
     * The body is empty and super is not called, so the inherited onUserLeaveHint behaviour does
     * not run for this screen.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        // The audio_main layout must supply the music_controls stub, the recycler and
        // contentAdLayout that onCreate looks up by id.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Below API 23 the write-settings permission is granted at install time, so true is returned.
     * From API 23 on, Settings.System.canWrite reports whether the user has allowed it on the
     * system settings screen.
     */
    private boolean canWriteSettings()
    {
        boolean haveWriteSettings = true;
        // On Android M+, we need permission to set the ringtone
        if (Build.VERSION.SDK_INT >= 23)
        {
            haveWriteSettings = Settings.System.canWrite(this);
        }
        return haveWriteSettings;
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions that SetRingtoneService
     * broadcasts after setRingtoneOfType starts it, and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev647204.app656641.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Receives every playlist manager result. LOADED and EXPANDED install the new list, NOT_LOADED
     * falls back to expanding the resource arrays, and ERROR with ERROR_EXPANDING stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev647204.app656641.Radio187098.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                Playlist newPlaylist;

                // Determine if the playlist lists match
                boolean isSync = false;
                if (audioService != null)
                {
                    isSync = audioService.getPlaylist() != null ?
                            audioService.getPlaylist().matches(playlist) : true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // At this point playlist is still the old list, so getDefaultShuffleMode carries
                // its shuffle mode over to the loaded list. With no list yet it uses the service's
                // mode, or SEQUENTIAL when no service is bound.
                Playlist.ShuffleMode shuffleMode = getDefaultShuffleMode();

                newPlaylist = Radio187098_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    // Set the sort order and repeat mode
                    newPlaylist.repeatMode = repeatMode;
                    newPlaylist.shuffleMode = shuffleMode;

                    // syncPlaylist runs while playlist still holds the old list, because it checks
                    // the service's list against both old and new. Only after that is the field
                    // replaced and the adapter updated.
                    syncPlaylist(newPlaylist);
                    playlist = newPlaylist;
                    refreshList();
                    // Writes the loaded list back through the manager so the file reflects the
                    // repeat and shuffle modes just applied.
                    savePlaylist();

                    // When the service was playing the old list or had none, it is handed the new
                    // object so its state and the screen refer to the same list.
                    if (isSync)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // Blink the time if the player is paused
                    if (audioService != null)
                    {
                        if (isPlayingThisPlaylist()
                                && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev647204.app656641.Radio187098.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A load that found no saved list falls back to building the list from the
                // resource arrays; expandPlaylist also shows the progress indicator.
                expandPlaylist();
            }
            else if ("com.mivorio.dev647204.app656641.Radio187098.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Determine if the playlist lists match
                boolean isSync = false;
                if (audioService != null)
                {
                    isSync = audioService.getPlaylist() != null ?
                            audioService.getPlaylist().matches(playlist) : true;
                }

                Playlist newPlaylist;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getDefaultShuffleMode();

                newPlaylist = Radio187098_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    // Set the sort order and repeat mode
                    newPlaylist.repeatMode = repeatMode;
                    newPlaylist.shuffleMode = shuffleMode;

                    syncPlaylist(newPlaylist);
                    playlist = newPlaylist;
                    refreshList();

                    if (isSync)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner started by expandPlaylist is hidden even when getCurrentPlaylist
                // returned null.
                hideProgressIndicator();
            }
            else if ("com.mivorio.dev647204.app656641.Radio187098.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("com.mivorio.dev647204.app656641.Radio187098.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String value = intent.getStringExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS");
                if (value != null)
                {
                    // The STATUS extra must be a PlaylistStatus constant name; valueOf throws
                    // IllegalArgumentException for any other string. Only ERROR_EXPANDING changes
                    // the UI, by hiding the spinner that expandPlaylist started.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideProgressIndicator();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Mirrors AudioService broadcasts in the controls. Each case first stops the time label
     * blinking or starts it, then sets buttons, seek bar and title as the new state needs.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // Ignore the broadcast unless this playlist is the one being played
            if (!isPlayingThisPlaylist())
            {
                return;
            }
            if ("com.mivorio.dev647204.app656641.broadcast.STATE_CHANGED".equals(action))
            {
                AudioService.PlaybackState newState;

                // Get the new playback state
                String state = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.STATE");
                intent.getIntExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 0);
                // Names that are not PlaybackState constants, null included, are dropped here, so
                // valueOf below cannot throw.
                if (!AudioService.PlaybackState.isName(state)) return;
                newState = AudioService.PlaybackState.valueOf(state);

                switch (newState)
                {
                    case Preparing:
                        // Preparing shows the service's now-playing text and the pause button. It
                        // stops any blinking, making the time visible again in case the blinker
                        // left it hidden, and resets position to zero before audio starts.
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControlButtons(true);
                        if (blinker != null)
                        {
                            if (timeView != null)
                            {
                                blinker.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // Reset the seekbar
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Playing:
                        // updatePlaybackUi also starts the one-second progressUpdater chain on
                        // timeView while the service reports playing.
                        updatePlaybackUi();
                        updateControlButtons(true);
                        if (blinker != null)
                        {
                            if (timeView != null)
                            {
                                blinker.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    case Paused:
                        // Paused shows the play button and blinks the time label; other states
                        // stop the blinker.
                        updateControlButtons(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;

                    case Stopped:
                        // onStop sets seekBar to null, so it is looked up again here before being
                        // reset.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updateControlButtons(false);
                        if (blinker != null)
                        {
                            if (timeView != null)
                            {
                                blinker.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // Clear the track title unless it shows the no track text
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // Every state change redraws all rows so the adapter can show which row is
                // playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev647204.app656641.broadcast.POSITION_CHANGED".equals(action))
            {
                final String theTime;
                final int seekPosition;

                // The position extra defaults to 0 when it is missing. The time text is updated
                // whether or not the seek bar exists; the bar moves only when it does.
                if (seekBar != null)
                {
                    seekPosition = intent.getIntExtra("com.mivorio.dev647204.app656641.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    theTime = TimeFormatter.format(seekPosition);
                    setTimeText(theTime);
                }
                else
                {
                    seekPosition = intent.getIntExtra("com.mivorio.dev647204.app656641.extra.SEEK_POSITION", 0);
                    theTime = TimeFormatter.format(seekPosition);
                    setTimeText(theTime);
                }
            }
            else if ("com.mivorio.dev647204.app656641.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.NOW_PLAYING_TEXT");
                // A null or empty now-playing text becomes the no_track string. Non-empty text is
                // blanked when the service is stopped and the current title is not no_track; for
                // example, status "Song A" while stopped plus a new text "Song B" shows "".
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else
                {
                    // If stopped, clear the track title
                    if (audioService != null)
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                        {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev647204.app656641.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev647204.app656641.broadcast.ERROR".equals(action))
            {
                // A service error message replaces the track title; a broadcast without the
                // message extra changes nothing.
                String errorMsg = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.ERROR_MESSAGE");
                if (errorMsg != null)
                {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The setup order matters: controls and list come first, then instance state is restored,
        // then the playlist is loaded or built, which may call refreshList and so needs
        // recyclerView and layoutManager to exist.
        setToolbarTitle(R.string.Radio187098_activity_title);

        // Inflate the radio controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            // Swaps the music_controls stub for the radio_controls layout. With the inflated id
            // set to NO_ID, the inflated root keeps the id from its own layout.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                // Hide the empty placeholder
                stub.setVisibility(View.GONE);
            }
        }

        // The three buttons are looked up once here and routed to this activity's onClick.
        // updateControlButtons later finds them again if they are still null.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Adapter changes do not resize the RecyclerView itself, so it can skip a full relayout
        // when the list content changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1)
        {
            accentColor = AppInfo.getThemeColor(this);
        }

        // Restore state if needed
        boolean trackInfoPending;
        // Restores the track info dialog's data and the status line. trackInfoPending is true when
        // a fetch was running or the dialog was open, and it changes the maximum age used for the
        // load below.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // Restore the pending track item
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = pendingTrackItem != null || showingTrackInfo;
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
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        // Only a fresh start, not a recreation after rotation, may start track 0 automatically in
        // refreshList or onServiceConnected.
        needsInitialLoad = savedInstanceState == null;

        // If the manager is idle, the list is produced now; if it is mid-load or mid-expansion,
        // its pending broadcast will deliver the list instead.
        if (!Radio187098_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Determine if the playlist is expandable
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio187098_track_types, R.array.Radio187098_track_files);

            if (playlistExpandable)
            {
                // Show the refresh action so it can be used to expand the playlist
                needRefreshAction = true;
                // The MAX_AGE_MILLISECS extra is DAY_IN_MILLIS (86,400,000 ms) on a plain start
                // and 0 while the track info dialog is being restored or fetched.
                long age = 0;
                if (!showingTrackInfo && !trackInfoPending)
                {
                    age = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylist(age);
            }
            else
            {
                // Use the track arrays to build a static playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio187098/radio_playlist_656641_647204_187098";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
                        R.array.Radio187098_track_files,
                        R.array.Radio187098_track_titles,
                        R.array.Radio187098_track_descriptions,
                        R.array.Radio187098_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getDefaultShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        }
        else
        {
            // On a recreation these two flags were already restored from the bundle, so they are
            // recomputed only on a fresh start.
            if (savedInstanceState == null)
            {
                // Restore the playlist expandable state and show the refresh action if needed
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio187098_track_types, R.array.Radio187098_track_files);
            }
            // If an expansion is pending, show the progress indicator
            if (Radio187098_PlaylistManager.isExpanding(this))
            {
                showProgressIndicator();
            }
        }
        // Volume keys on this screen adjust the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the current display orientation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The result code is not used. The grant is judged by asking canWriteSettings again after
        // the user returns from the settings screen.
        switch (requestCode)
        {
            case PERMISSION_REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings())
                {
                    // Now that we have permission to write settings, continue the pending request
                    if (pendingRequestCode != -1 && pendingRequestSubCode != -1)
                    {
                        requestStorageForRingtone(pendingRequestCode, pendingRequestSubCode);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingRequestSubCode = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns the local playlist's shuffle mode if a list exists. Otherwise it returns the bound
     * service's mode, or SEQUENTIAL when there is no service. The leading null check is always
     * true, since the variable was just set to null.
     */
    private Playlist.ShuffleMode getDefaultShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null)
        {
            if (playlist == null)
            {
                // Use the current player's state if available
                AudioService theService = audioService;
                if (theService != null)
                {
                    shuffleMode = theService.getShuffleMode();
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
            else
            {
                shuffleMode = playlist.shuffleMode;
            }
        }
        return shuffleMode;
    }

    private boolean isPlayingThisPlaylist()
    {
        // False when either the service or the local list is null; otherwise Playlist.matches
        // decides whether the service holds this list.
        return audioService != null && playlist != null ?
                playlist.matches(audioService.getPlaylist()) : false;
    }

    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE, as on a
        // device without a phone radio, gives false.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Second step of the tone chain, after canWriteSettings has been satisfied. The pending fields
     * are stored first because the rationale dialog and the permission result come back
     * asynchronously and read them.
     */
    private void requestStorageForRingtone(int ringtoneType, int position)
    {
        pendingRequestCode = ringtoneType;
        pendingRequestSubCode = position;
        // With WRITE_EXTERNAL_STORAGE missing, the request is sent with the tone code as its
        // request code, so onRequestPermissionsResult can tell which tone to set. When Android
        // says a rationale should be shown, the user is asked first.
        if (ContextCompat.checkSelfPermission(Radio187098.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio187098.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Display the reason we need it
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                // The same listener serves both buttons of showConfirmDialog, so
                                // the button id separates OK from Cancel; anything but OK drops
                                // the request.
                                switch (i)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio187098.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestSubCode = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                pendingRequestCode = -1;
                                pendingRequestSubCode = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(Radio187098.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        }
        else
        {
            // We already have permission for the ringtone type
            switch (ringtoneType)
            {
                case PERMISSION_REQUEST_CODE_SET_RINGTONE:
                    setRingtoneOfType(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_CODE_SET_NOTIFICATION:
                    setRingtoneOfType(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_CODE_SET_ALARM:
                    setRingtoneOfType(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // Clear out the pending request
            pendingRequestCode = -1;
            pendingRequestSubCode = -1;
        }
    }

    /**
     * Asks the user to allow write-settings access before tone setting can go on. OK opens the
     * system screen for this package, and the result comes back in onActivityResult under
     * PERMISSION_REQUEST_CODE_WRITE_SETTINGS.
     */
    private void requestWriteSettings(int ringtoneType, int position)
    {
        pendingRequestCode = ringtoneType;
        pendingRequestSubCode = position;
        // Explain why the settings permission is needed before opening the system settings
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        switch (i)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev647204.app656641"));
                                startActivityForResult(intent, PERMISSION_REQUEST_CODE_WRITE_SETTINGS);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingRequestSubCode = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingRequestCode = -1;
                        pendingRequestSubCode = -1;
                    }
                });
    }

    /**
     * Checks run in order, and the first failure shows a long toast: external storage mounted,
     * playlist present, valid position, not a live stream, and telephony present when the type is
     * a ringtone. If all pass, SetRingtoneService is started with the item, the playlist folder
     * and the type.
     */
    private void setRingtoneOfType(int position, int ringtoneType)
    {
        AudioItem item;

        String state = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                // See if the position is valid
                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }
                else
                {
                    // Will fail the next check
                    item = null;
                }

                if (item != null)
                {
                    // Live streams have no file to copy, so they are refused; the toast names the
                    // tone kind through getRingtoneTypeName.
                    if (item.trackType.isLiveStream())
                    {
                        // Cannot set ringtone for streaming audio
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        // This device does not have telephony; the ringtone can't be set
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The service does the work in the background. Its outcome comes back as a
                        // RINGTONE_SET or ERROR broadcast to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // Notify the user of the error
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to a display string. Any type other than alarm, notification or
     * ringtone throws IllegalArgumentException; the callers in this class pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String result;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }

    /**
     * The play and pause buttons are never visible together. Pause shows only when isPlaying is
     * true and the service holds this playlist; if the service is playing another station's list,
     * play stays visible. The stop button is not touched.
     */
    private void updateControlButtons(boolean isPlaying)
    {
        boolean isPlayingThis = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (isPlayingThis)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (isPlayingThis)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void loadPlaylist(long maxAgeMillis)
    {
        // The answer arrives asynchronously as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
        // handled by PlaylistManagerReceiver.
        Intent intent = new Intent("com.mivorio.dev647204.app656641.Radio187098.PlaylistManager.action.LOAD", null, this,
                Radio187098_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The first call creates the adapter, with this activity as its click and context-menu
     * listener; later calls only swap the playlist. The list then scrolls to the row saved by
     * savePreferences (0 if none was saved). On a fresh start it may also begin playback.
     */
    void refreshList()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                // Create and set the adapter
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_radio187098));
            }
            else
            {
                // Update the adapter's playlist
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                int desiredPosition = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(desiredPosition);
                }
            }

            // Runs at most once per fresh start, and only once the service is bound; if the
            // service is not bound yet, onServiceConnected applies the same rule.
            if (needsInitialLoad && playlist != null && audioService != null)
            {
                boolean isSync = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so this reads stopped || (paused && !isSync). Stopped
                // plays track 0 whatever list is held; paused on another list plays track 0;
                // paused on this list keeps the paused track.
                if (audioService.isStopped() || audioService.isPaused() && !isSync)
                {
                    playTrack(0);
                }
                needsInitialLoad = false;
            }
        }
    }

    /**
     * Hands newPlaylist to the service without losing its place. If the service holds a list that
     * matches neither the old nor the new local list, it returns and the service keeps playing its
     * own list. When only the new list matches, the current track is carried over and the playback
     * state is copied in.
     */
    private void syncPlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null)
            {
                Playlist.prepare();
                // The index is carried over only when the service's list differs from the old
                // local one but matches the new one.
                if (!activePlaylist.matches(playlist))
                {
                    if (!activePlaylist.matches(newPlaylist))
                    {
                        return;
                    }
                    // Keep the current track selected in the new playlist
                    int trackIndex = activePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(activePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1)
                            {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }
                    // -1 or any index outside the new list leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex))
                    {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.state = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void savePlaylist()
    {
        // The intent carries only the file name. The playlist itself is passed through
        // Radio187098_PlaylistManager.setCurrentPlaylist, which is set before the service is
        // started.
        Intent intent = new Intent("com.mivorio.dev647204.app656641.Radio187098.PlaylistManager.action.SAVE", null, this,
                Radio187098_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        Radio187098_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty list that has this screen's path, modes and owner. The four
     * resource array ids tell it what to expand, and SAVE_AFTER_EXPANDING makes it write the
     * result to PLAYLIST_FILENAME. The PLAYLIST_EXPANDED broadcast then installs the list and
     * hides the spinner shown here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev647204.app656641.Radio187098.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio187098_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio187098/radio_playlist_656641_647204_187098";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getDefaultShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio187098_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio187098_track_files);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio187098_track_titles);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio187098_track_descriptions);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio187098_track_types);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showProgressIndicator();
    }

    /**
     * -1 means "derive from the toolbar theme". If the theme attribute resolves to 0, the previous
     * defaultTextColor is kept. The chosen color tints the three control buttons and colors the
     * title and time text.
     */
    private void applyThemeColors(int textColor)
    {
        // Set the default text color
        if (textColor == -1)
        {
            int toolbarStyle = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarStyle != 0)
            {
                defaultTextColor = ThemeUtils.getControlColor(ThemeUtils.getToolbarColor(this, toolbarStyle));
            }
        }
        else
        {
            defaultTextColor = textColor;
        }
        themeTextColor = defaultTextColor;
        int theStyle = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theStyle != 0)
        {
            themeTextColor = ThemeUtils.getTintColor(ThemeUtils.getToolbarColor(this, theStyle), defaultTextColor);
        }

        ImageView theImageView;

        theImageView = (ImageView)findViewById(R.id.play);
        if (theImageView != null)
        {
            theImageView.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
        }
        theImageView = (ImageView)findViewById(R.id.pause);
        if (theImageView != null)
        {
            theImageView.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null)
        {
            titleText.setTextColor(defaultTextColor);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null)
        {
            timeText.setTextColor(defaultTextColor);
        }
        theImageView = (ImageView)findViewById(R.id.stop);
        if (theImageView != null)
        {
            theImageView.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the repeat mode to the service and the local list and stores its name in PREF_NAME.
     * A null or empty toastText, as from the options menu, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Unlike setRepeatMode, this writes the mode straight into the service's active playlist
     * rather than calling the service. If that list is the same object as the local one, it is
     * simply set twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist activePlaylist =
                audioService != null ? audioService.getPlaylist() : null;
        if (activePlaylist != null)
        {
            activePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(KEY_SHUFFLE_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                // The toast is created once with empty text; later calls only change its text and
                // show it again.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Puts the indeterminate spinner layout in place of the refresh item's icon. Before the menu
     * exists only progressPending is set, and onCreateOptionsMenu calls this again once the item
     * is found.
     */
    private void showProgressIndicator()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else
        {
            // If this method is called before onCreateOptionsMenu(), then remember we need to
            // start the progress animation when onCreateOptionsMenu is called
            progressPending = true;
        }
    }

    void hideProgressIndicator()
    {
        if (refreshMenuItem != null)
        {
            // A null action view brings back the refresh item's normal icon; progressPending is
            // cleared even when no menu exists, so a later onCreateOptionsMenu will not show the
            // spinner.
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Get an inflater
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        MenuItem shareMenuItem;
        // When share is enabled the item is always shown in the toolbar with the share icon;
        // otherwise it is removed from the menu.
        if (shareMenuEnabled)
        {
            shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                // Set the menu icon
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

        // The refresh item is kept only when the list can be expanded; refreshMenuItem is set to
        // null otherwise, so the progress indicator methods do nothing to the menu.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                showProgressIndicator();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        final int id = item.getItemId();

        switch (id)
        {
            case R.id.share:
                // Share text with a current track in the service: listening_to around the
                // now-playing text, unless that text is empty or no_track, then the URI appended
                // when the item shows its URL. For example "Song" plus a URL item gives the
                // wrapped "Song", a space and the URI; an empty now-playing text gives the bare
                // URI.
                String trackInfo = "";
                Intent shareIntent;
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        trackInfo = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null)
                    {
                        if (trackItem.showsUrl())
                        {
                            if (trackInfo.length() > 0)
                            {
                                trackInfo += " ";
                            }
                            trackInfo += trackItem.uri;
                        }
                    }
                }
                else
                {
                    // Without a service track, the local list's current item is described by
                    // describeTrack, which already wraps its text in listening_to.
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        trackInfo = describeTrack(playlist.getCurrentItem());
                    }
                }
                // With nothing to describe, the text says the user is listening to this app, by
                // its name.
                if (trackInfo.length() == 0)
                {
                    trackInfo = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                startActivity(shareIntent);

                result = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                result = true;
                break;

            case R.id.refresh:
                // The list position is saved before the manager rebuilds the list, so refreshList
                // can scroll back to it.
                savePreferences();
                expandPlaylist();
                result = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // Allow other handlers to handle the event
                result = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Allow other handlers to handle the event
                result = false;
                break;

            case R.id.repeat_mode_off:
                // The repeat items do nothing without a list. result then stays false and the item
                // is passed on to the superclass.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.goto_current_track:
                // This item always shows the no_current_track toast.
                Toast.makeText(Radio187098.this,
                        R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            default:
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The service is started and bound with the START action and PLAYER_TYPE 3.
        // BIND_AUTO_CREATE creates it if it is not running, and serviceBinding stays true until
        // onStop so a repeated onStart does not bind again.
        playerType = PodcastPreferences.getPlayMode(this);

        // Start and bind the audio service
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent theIntent = new Intent("com.mivorio.dev647204.app656641.audio.action.START", null, this,
                    AudioService.class);
            theIntent.putExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 3);
            bindService(theIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Register a broadcast receiver for the broadcasts we care about so we can update the UI
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev647204.app656641.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev647204.app656641.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev647204.app656641.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev647204.app656641.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev647204.app656641.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            // Register for results from SetRingtoneService
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev647204.app656641.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Register for broadcasts from the PlaylistManager service
        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev647204.app656641.Radio187098.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev647204.app656641.Radio187098.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev647204.app656641.Radio187098.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev647204.app656641.Radio187098.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev647204.app656641.Radio187098.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // This refresh uses whatever audioService is still set from before the stop; the
        // connection callback refreshes again once binding completes.
        updatePlaybackUi();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only an expandable list reacts to a restart. The manager's saved status chooses the
        // action: EXPANDED expands again, SAVED reloads with a one-day maximum age, and any other
        // status does nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Radio187098_PlaylistManager.readStatus(Radio187098.this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // progressUpdater may be queued on either the seek bar or the time view, so both queues
        // are cleared, and the time label is left visible with the blinker stopped.
        if (seekBar != null) seekBar.removeCallbacks(progressUpdater);
        if (timeView != null) timeView.removeCallbacks(progressUpdater);
        if (blinker != null) blinker.stop();
        if (timeView != null) timeView.setVisibility(View.VISIBLE);

        // Save the playlist
        if (playlistExpandable && !Radio187098_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        // Shut down any pending work
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Relinquish the audio service
        if (serviceBound || serviceBinding)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Stop tracking media state changes of the current track
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        // Stop tracking ringtone changes
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        // Stop tracking manager events
        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Decouple views
        titleView = null;
        seekBar = null;
        hideProgressIndicator();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // A track info fetch still running is cancelled so its callback does not post into a
        // destroyed activity.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Called from a track info task's callback, which may not be on the main thread, so the dialog
     * work is posted to handler. The pending task and item are cleared at once, so onDestroy and
     * the progress dialog's cancel listener no longer see a fetch in progress.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        pendingTask = null;
        pendingTrackItem = null;
        // Switch back to the main thread
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(TRACK_INFO_DOWNLOAD_PROGRESS_ID);
                    // ShoutcastInfo.empty() is compared by reference, so only that shared
                    // instance, or null, counts as having no data.
                    if (info != null && info != ShoutcastInfo.empty())
                    {
                        String newline = System.getProperty("line.separator");
                        String infoString = info.getSongTitle();
                        if (infoString.length() > 0)
                        {
                            // A non-empty song title is added below the station name after a blank
                            // line; for example "Station" and "Artist - Song" give "Station", a
                            // blank line, then "Artist - Song".
                            trackInfoTitle = item.title +
                                    newline + newline +
                                    info.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        // Status online/offline is chosen by info.status being non-zero. It is
                        // followed by listeners, peak, maximum and bitrate, one per line, and
                        // onPrepareDialog shows the block under the Shoutcast heading.
                        trackInfoShoutcast =
                                (info.status != 0 ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) +
                                        newline +
                                        getString(R.string.metadata_current_listeners,
                                                info.currentListeners, info.uniqueListeners) +
                                        newline +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                        newline +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) +
                                        newline +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        // Show the station's basic metadata
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Station entries carry no artist, album or year, so those strings are blanked
                    // and onPrepareDialog hides their sections. The scroll offset is reset for the
                    // new content.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    // A live URI that gave no data is remembered in lastBadHtml, so the next
                    // request for it skips the remote fetch and shows the basic data at once.
                    if ((info == null || info == ShoutcastInfo.empty()) && isNewHtml(item.uri))
                    {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * True for any non-null string other than lastBadHtml; null gives false, and so does the URI
     * of the last stream that returned no data.
     */
    private boolean isNewHtml(String html)
    {
        boolean isNewHtml = html != null;
        if (isNewHtml && html.equals(lastBadHtml))
        {
            isNewHtml = false;
        }
        return isNewHtml;
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons get the same listener, which tells them apart by button id. The cancel
        // listener covers dismissal by back press or by touching outside.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Background pass that brings the cache records in line with the files on disk and the
     * player's state. It returns whether any record changed, and onPostExecute then redraws the
     * list. Its activity field must be set before execute, since every step reads through it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio187098 activity;

        @Override
        protected final Object doInBackground(Object... params)
        {
            boolean changed;
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                boolean keepFilesInCache = CachePreferences.isCachingEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                // With the service bound, each cached record is checked against its file, queued
                // downloads may start, stale playing/streaming marks are reset, and the current
                // track's record mirrors the player. isCancelled is checked on every iteration, so
                // cancel(true) from onStop ends the loop early.
                if (activity.audioService != null)
                {
                    boolean isThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // For another playlist the empty item stands in for now-playing.
                    // hasStartedPlaying only matters when isThisPlaylist is true, since both of
                    // its uses are combined with it.
                    AudioItem nowPlaying =
                            isThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String theUri = item.uri;
                            boolean hasStartedPlaying = item.matches(nowPlaying);
                            if (activity.audioCacheService.contains(theUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(theUri);
                                // A record marked cached stays so only when caching is enabled and
                                // its file exists. With caching turned off, every cached record is
                                // marked not downloaded even if the file is still there.
                                if (cacheItem.cached && !(keepFilesInCache &&
                                        activity.audioCacheService != null &&
                                        theUri != null && theUri.length() > 0 &&
                                        new File(activity.audioCacheService.getPath(theUri)).exists()))
                                {
                                    activity.audioCacheService.setDownloaded(theUri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, a QUEUED record starts downloading unless
                                // the item cannot be downloaded or is a live stream.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream())
                                    {
                                        activity.audioCacheService.download(item.uri,
                                                false, false);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    // A PLAYING or STREAMING mark on anything but the track the
                                    // service is playing from this list is left over, so it is
                                    // reset to STOPPED.
                                    if (!isThisPlaylist || !hasStartedPlaying)
                                    {
                                        activity.audioCacheService.setState(theUri,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's record copies the player. Streaming playback
                            // becomes STREAMING, other playback becomes PLAYING, and paused
                            // becomes PAUSED; a stopped player leaves the record as it is.
                            if (isThisPlaylist && hasStartedPlaying)
                            {
                                // Mirror the player's state for the current track
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setState(theUri,
                                                CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(theUri,
                                                CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    if (activity.audioService.isPaused())
                                    {
                                        activity.audioCacheService.setState(theUri,
                                                CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the cached-file check runs; no record states are
                    // touched.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String theUri = item.uri;
                            if (activity.audioCacheService.contains(theUri) &&
                                    activity.audioCacheService.getItem(theUri).cached &&
                                    !(keepFilesInCache && activity.audioCacheService != null && theUri != null &&
                                            theUri.length() > 0 && new File(activity.audioCacheService.getPath(theUri)).exists()))
                            {
                                activity.audioCacheService.setDownloaded(theUri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            {
                if (activity.playlist != null)
                {
                    AudioCacheService service = activity.audioCacheService;
                }
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread. A cancelled task or an unchanged cache leaves the list as it
         * is; otherwise all rows are redrawn.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if (!isCancelled())
            {
                if (changed)
                {
                    if (activity.recyclerView != null)
                    {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    private void setTrackTitle(String titleText)
    {
        // statusText is kept even when the view cannot be found, so it is still saved in
        // onSaveInstanceState and restored in onCreate.
        statusText = titleText;
        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(titleText);
        }
    }

    private void setTimeText(String timeText)
    {
        if (timeView == null)
        {
            timeView = (TextView)findViewById(R.id.time_current);
        }
        if (timeView != null)
        {
            timeView.setText(timeText);
        }
    }

    /**
     * Brings the title, time and buttons in line with the service, but only when the service holds
     * this playlist; otherwise the controls are left as they are.
     */
    void updatePlaybackUi()
    {
        // See if we're playing the loaded playlist
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasCurrentTrack())
            {
                // The title is taken from the service only when titleView is null, which happens
                // after onStop or playTrack cleared it to force a refresh.
                if (titleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final String theTime;
                final int seekPosition;
                seekPosition = audioService.getPosition();
                // A position of -1 from the service is shown as "0:00".
                if (seekPosition != -1)
                {
                    theTime = TimeFormatter.format(seekPosition);
                }
                else
                {
                    theTime = "0:00";
                }
                setTimeText(theTime);
                if (audioService.isPlaying())
                {
                    if (timeView != null)
                    {
                        // Any queued update is removed first, so repeated calls keep a single
                        // one-second progressUpdater chain rather than several.
                        timeView.removeCallbacks(progressUpdater);
                        timeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
            else
            {
                setTimeText("0:00");
            }
            // With a list loaded but no current track, the time shows "0:00" and the buttons still
            // follow isPlaying.
            updateControlButtons(audioService.isPlaying());
        }
    }

    /**
     * Worked examples: title "Song" with artist "Band" and album "Live" gives "Song (Band, Live)";
     * album only gives "Song (Live)"; no artist, album or year gives "Song". URL items get a space
     * and the URI appended. Without a title the text is the URI alone, or empty. A non-empty
     * result is wrapped in listening_to; an empty one, as for a null item, stays empty.
     */
    private String describeTrack(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title, tempText;

            tempText = "";
            title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveArtist || haveAlbum || haveYear)
                {
                    // More examples: artist, album and year give "Song (Band, Live, 2001)"; album
                    // and year give "Song (Live, 2001)"; year alone gives "Song (2001)".
                    tempText = title + " (";
                    if (haveArtist)
                    {
                        tempText += artist;
                        if (haveAlbum)
                        {
                            tempText += ", " + album;
                        }
                        if (haveYear)
                        {
                            tempText += ", " + year;
                        }
                    }
                    else
                    {
                        if (haveAlbum)
                        {
                            tempText += album;
                            if (haveYear)
                            {
                                tempText += ", " + year;
                            }
                        }
                        else
                        {
                            if (haveYear)
                            {
                                tempText += year;
                            }
                        }
                    }
                    tempText += ")";
                }
                else
                {
                    tempText = title;
                }
                if (item.showsUrl())
                {
                    if (tempText.length() > 0)
                    {
                        tempText += " ";
                    }
                    tempText += item.uri;
                }
            }
            else
            {
                // No title; fall back to the uri
                if (item.uri != null && item.uri.length() > 0)
                {
                    tempText = item.uri;
                }
                else
                {
                    tempText = "";
                }
            }
            text = tempText;
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The keys written here must match those read in onCreate. The scroll offset is stored
        // only while the info dialog is showing and its scroll view exists; otherwise onCreate
        // restores 0.
        super.onSaveInstanceState(outState);

        // Persist the pending track item for onPrepareDialog
        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            // Store the track info scroll position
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code says which tone kind to set; the position comes from
        // pendingRequestSubCode, stored before the request. A denial or an empty result array sets
        // nothing. The pending fields are cleared afterwards for every code, including those
        // passed on to the superclass.
        switch (requestCode)
        {
            case PERMISSION_REQUEST_CODE_SET_RINGTONE:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOfType(pendingRequestSubCode,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_CODE_SET_NOTIFICATION:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOfType(pendingRequestSubCode,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_CODE_SET_ALARM:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOfType(pendingRequestSubCode,
                            RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Clear the pending request
        pendingRequestCode = -1;
        pendingRequestSubCode = -1;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor)
    {
        // Set the control panel color if one was found
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            final int id = view.getId();

            // Play hands the local list to the service first and passes its current index (0
            // without a list) with PLAYER_TYPE 3. It does nothing when the service is not bound.
            if (id == R.id.play)
            {
                // Start the audio service playing the current playlist
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent theIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    theIntent.putExtra("com.mivorio.dev647204.app656641.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    theIntent.putExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE",
                            3);
                    startService(theIntent);
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent theIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(theIntent);
                }
            }
            else if (id == R.id.stop)
            {
                // Start the audio service with the intent to stop
                if (audioService != null)
                {
                    Intent theIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(theIntent);
                }
            }
            else if (id == R.id.prev)
            {
                // Start the audio service with the intent to go to the previous track
                if (isPlayingThisPlaylist())
                {
                    Intent theIntent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(theIntent);
                }
                else
                {
                    if (playlist != null)
                    {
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
            }
            else if (id == R.id.next)
            {
                // Same split as previous: the service skips when it holds this list; otherwise the
                // local list advances with reason MANUAL.
                if (isPlayingThisPlaylist())
                {
                    // Start the audio service with the intent to go to the next track
                    Intent theIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(theIntent);
                }
                else
                {
                    if (playlist != null)
                    {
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
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggle between the shuffle modes
                Playlist.ShuffleMode shuffleMode = getDefaultShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Toggle between the repeat modes
                final Playlist.RepeatMode repeatMode =
                        playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode)
                {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
        if (position >= 0)
        {
            playTrack(position);
        }
    }

    /**
     * Moves the local list's cursor, then starts the service playing that row with caching
     * disabled. Nothing is sent when the adapter has no item at the position or the service is not
     * bound.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setCachingEnabled(false);
            // Start the audio service playing at the specified position
            Intent theIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            theIntent.putExtra("com.mivorio.dev647204.app656641.extra.TRACK_INDEX", position);
            startService(theIntent);
            // Clearing titleView makes updatePlaybackUi fetch the title from the service again. If
            // the service is not bound, it is bound with the same play intent, and
            // onServiceConnected refreshes the UI.
            titleView = null;
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(theIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                // Update the UI since the player service is already running
                updatePlaybackUi();
            }
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Each item id carries the row position, so onContextItemSelected can recover the row.
        // Track info needs a real item, ringtone needs the flag and telephony, and the other
        // entries follow their flags.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item;

            item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            }
            else
            {
                // Use a generic title
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtones can only be set on devices with telephony
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(MENU_GROUP_NOTIFICATION, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(MENU_GROUP_ALARM, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(MENU_GROUP_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The item id is the row position; -1 is passed to the superclass untouched.
        int position = menuItem.getItemId();
        boolean handled;
        if (position != -1)
        {
            switch (menuItem.getGroupId())
            {
                case MENU_GROUP_RINGTONE:
                    if (ringtoneEnabled)
                    {
                        // Each tone group goes straight to the storage permission step when
                        // write-settings access is already held; otherwise it asks for
                        // write-settings access first. The inner break leaves the switch, so
                        // requestWriteSettings is skipped.
                        if (canWriteSettings())
                        {
                            requestStorageForRingtone(PERMISSION_REQUEST_CODE_SET_RINGTONE, position);
                            break;
                        }
                        requestWriteSettings(PERMISSION_REQUEST_CODE_SET_RINGTONE, position);
                    }
                    break;

                case MENU_GROUP_NOTIFICATION:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStorageForRingtone(PERMISSION_REQUEST_CODE_SET_NOTIFICATION, position);
                            break;
                        }
                        requestWriteSettings(PERMISSION_REQUEST_CODE_SET_NOTIFICATION, position);
                    }
                    break;

                case MENU_GROUP_ALARM:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStorageForRingtone(PERMISSION_REQUEST_CODE_SET_ALARM, position);
                            break;
                        }
                        requestWriteSettings(PERMISSION_REQUEST_CODE_SET_ALARM, position);
                    }
                    break;

                case MENU_GROUP_SHARE:
                    if (shareEnabled)
                    {
                        Intent shareIntent;
                        if (playlist != null)
                        {
                            AudioItem trackItem = playlist.getItem(position);
                            if (trackItem != null)
                            {
                                // The per-row share uses describeTrack's text, or the "listening
                                // to this app" text when the item gives nothing.
                                String trackInfo = describeTrack(trackItem);
                                String shareText = trackInfo.length() == 0
                                        ? getString(R.string.listening_to,
                                        AppInfo.getAppName(this, accentColor)) : trackInfo;
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else
                            {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null)
                        {
                            // Track info only records the item and opens the progress dialog. The
                            // fetch itself starts in onPrepareDialog, which decides how to get the
                            // data from the item's type.
                            trackItem.trackType.isLiveStream();
                            pendingTrackItem = trackItem;
                            showDialog(TRACK_INFO_DOWNLOAD_PROGRESS_ID);
                        }
                    }
                    break;

                // Groups 11 and 12 both download a downloadable, non-live item; 11 asks for
                // autoplay and 12 does not. With the cache service bound the call goes straight to
                // it, and the break skips the intent; otherwise AudioCacheService is started with
                // a DOWNLOAD intent.
                case 11:
                    // Download and play
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.trackType.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(trackItem.uri, false, true);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.mivorio.dev647204.app656641.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                    break;

                case 12:
                    // Download only
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.trackType.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(trackItem.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.mivorio.dev647204.app656641.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;

                // Cancels the cache service's work for the item's URI; this needs both a list and
                // a bound cache service.
                case 13:
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null)
                        {
                            audioCacheService.cancel(trackItem.uri);
                        }
                    }
                    break;

                case 14:
                    playTrack(position);
                    break;

                case 15:
                    playTrack(position);
                    break;

                // Pause (16) and stop (17) act only when the service holds this list and the row
                // is its current track, so these items cannot affect another station.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 3;
                        audioService.setCachingEnabled(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 3;
                        audioService.setCachingEnabled(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                // For the current track of this list, the service releases its player and the
                // cached progress is reset to 0. For any other row only the progress is reset,
                // which needs the cache service; rows are redrawn only when something was done.
                case 18:
                    if (audioService != null && playlist != null)
                    {
                        boolean updated;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.playerType = 3;
                            audioService.setCachingEnabled(false);
                            audioService.releasePlayer();
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            updated = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            updated = true;
                        }
                        else
                        {
                            updated = false;
                        }
                        if (updated)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached file through the bound cache service, or through a DELETE
                // intent when it is not bound.
                case 19:
                    // Delete the cached file
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.delete(trackItem.uri);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        }
                    }
                    break;

                default:
                    // Unknown groups return the superclass result directly instead of reporting
                    // the item as handled.
                    return super.onContextItemSelected(menuItem);
            }
            handled = true;
        }
        else
        {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case (TRACK_INFO_DIALOG_ID):
                // The inflated view is kept in trackInfoView, because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                // OK and cancel both clear showingTrackInfo, so a later recreation
                                // will not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case (TRACK_INFO_DOWNLOAD_PROGRESS_ID):
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog also cancels the fetch and removes the dialog, so
                // the next showDialog builds a fresh one. When no task is pending nothing is
                // cleared.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(TRACK_INFO_DOWNLOAD_PROGRESS_ID);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Fills the info dialog from the trackInfo* fields. Each section's heading, line and text
        // are shown only when its value is non-empty, and a missing title shows
        // track_has_no_title.
        if (id == TRACK_INFO_DIALOG_ID)
        {
            // Prepare the dialog
            if (showingTrackInfo && trackInfoView != null)
            {
                // Set the track title
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        textView.setText(trackInfoTitle);
                    }
                    else
                    {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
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
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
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
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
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
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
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
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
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
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Display the Shoutcast data
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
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
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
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
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Restore the scroll position once the new text is laid out
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == TRACK_INFO_DOWNLOAD_PROGRESS_ID)
        {
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null)
            {
                if (trackItem.trackType.isLiveStream())
                {
                    if (isNewHtml(trackItem.uri))
                    {
                        pendingTrackItem = trackItem;
                        TrackInfoTaskCallback listener = new TrackInfoTaskCallback()
                        {
                            @Override
                            public void onTrackInfo(ShoutcastInfo info)
                            {
                                showTrackInfo(trackItem, info);
                            }
                        };
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        pendingTask = task;
                        task.execute(trackItem.uri);
                    }
                    else
                    {
                        showTrackInfo(trackItem, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    pendingTrackItem = trackItem;
                    TrackInfoTaskCallback listener = new TrackInfoTaskCallback()
                    {
                        @Override
                        public void onTrackInfo(ShoutcastInfo info)
                        {
                            showTrackInfo(trackItem, info);
                        }
                    };
                    if (trackItem.isAsset())
                    {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        pendingTask = task;
                        try
                        {
                            String filename = trackItem.uri;
                            String rootFolder = playlist != null ? playlist.folder : null;
                            // Asset path example: folder "music" and uri "a.mp3" give
                            // "music/a.mp3"; a null playlist or a null or empty folder gives just
                            // "a.mp3".
                            String path = rootFolder != null && !"".equals(rootFolder)
                                    ? rootFolder + "/" + filename : filename;
                            task.execute(getAssets().openFd(path));
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                            {
                                // Switch to the main thread
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(trackItem, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        pendingTask = task;
                        task.execute(trackItem.uri);
                    }
                }
            }
            else
            {
                // Remove the progress dialog once the main thread is ready
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(TRACK_INFO_DOWNLOAD_PROGRESS_ID);
                        }
                    });
                }
            }
        }
    }

    /**
     * lastBadHtml is the URI of the last live stream that returned no data; it is written inside
     * the posted showTrackInfo runnable and saved under "LastBad7Html". The trackInfo* fields hold
     * the info dialog's content between showTrackInfo and onPrepareDialog and are saved across
     * recreation.
     */
    volatile String lastBadHtml;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The running fetch; it is cancelled by the progress dialog's cancel listener and by
     * onDestroy, and set to null when its result arrives.
     */
    TrackInfoTask pendingTask;
    private View trackInfoView;
    /**
     * True while the info dialog is meant to be open; saved so onCreate knows to restore its
     * content.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched; saved as a Parcelable under "GettingTrackInfo" so a
     * recreated activity can start the fetch again.
     */
    AudioItem pendingTrackItem;

    /**
     * On connect, the controls are refreshed and the service's list and the local list are
     * reconciled. Then, on a fresh start only, the first track may be played.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder is expected to be a ServiceBinder whose serviceReference yields the
            // AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();

            // A paused service already on this list makes the time label blink, as the Paused
            // broadcast would.
            if (audioService != null && isPlayingThisPlaylist())
            {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                    {
                        blinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service may be playing the same playlist but with a different
                // order or content
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.matches(servicePlaylist))
                    {
                        // Use the service's active playlist
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setCachingEnabled(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // The service does not have a playlist set yet; give it one
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setCachingEnabled(false);
                }

                // Start the first track on the initial launch
                if (needsInitialLoad)
                {
                    // On a fresh start track 0 is played under the same rule as refreshList.
                    // needsInitialLoad is then cleared, so refreshList will not start playback a
                    // second time.
                    boolean isSync = playlist.matches(audioService.getPlaylist());
                    // Same precedence as in refreshList: stopped, or paused on a different list,
                    // plays track 0; a list paused here stays paused.
                    if (audioService.isStopped() || audioService.isPaused() && !isSync)
                    {
                        playTrack(0);
                    }
                    needsInitialLoad = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            // We've bound to an AudioCacheService, cast the IBinder and get it
            ServiceBinder binder = (ServiceBinder) iBinder;
            // The bound cache service opens the cache file named by CACHE_CACHE_FILENAME as soon
            // as it connects.
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.openCache(CACHE_CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Each tick flips the time label. From blinkOn false, the first tick hides it and the next
     * shows it again; stopping the timer can leave it hidden, which is why callers set it VISIBLE
     * after stop().
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Toggle the time label's visibility
            if (timeView != null) {
                if (blinkOn) {
                    timeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Refreshes the position once a second while the service is playing, rescheduling itself on
     * the seek bar when there is one and on the time view otherwise. onStop clears both queues.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                final String theTime;
                final int seekPosition;

                if (seekBar != null)
                {
                    seekPosition = audioService.getPosition();
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        theTime = TimeFormatter.format(seekPosition);
                        setTimeText(theTime);
                    }
                    else
                    {
                        // A -1 position is passed to the seek bar as is; ProgressBar clamps values
                        // below its minimum, and the time shows "0:00".
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekPosition = audioService.getPosition();
                    if (seekPosition != -1)
                    {
                        theTime = TimeFormatter.format(seekPosition);
                        setTimeText(theTime);
                    }
                    else
                    {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        timeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
}
