/*
 * Runs a radio playlist screen. It lists the tracks in a RecyclerView, binds to AudioService for
 * playback and mirrors the service's state in the play, pause, stop and time controls. It asks
 * Radio187128_PlaylistManager to load, expand and save the playlist through started intents, and
 * the results come back as broadcasts. The `playlist` field is the shared state: service
 * callbacks, broadcast receivers and menu handlers all read or replace it, and isPlaybackActive
 * compares it with the service's playlist to decide whether service events concern this screen.
 * onStart binds the service and registers three receivers, and onStop undoes each of those steps,
 * so the two must stay paired.
 */
package com.mivorio.dev647204.app656641;

import android.Manifest;
import android.app.Activity;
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
 * Acts as its own click, item-click and context-menu listener, so this one instance is handed both
 * to the control buttons and to PlaylistAdapter.
 */
public class Radio187128 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean sFirstLaunch = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Display rotation read in onCreate; it stays -1 if no default display is returned.
     */
    private int lastRotation = -1;

    /**
     * A new view is inflated each time DIALOG_TRACK_INFO is created; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Last text passed to setTrackTitle. It is saved as StatusText so the title survives
     * recreation, and the receivers compare it with the no_track string before clearing the title.
     */
    private String statusText;
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshProgress runs before the options menu exists. onCreateOptionsMenu then
     * shows the spinner once refreshMenuItem has been found. It is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether the refresh item stays in the options menu. onCreate sets it to true for an
     * expandable playlist.
     */
    private boolean needRefreshAction;
    /**
     * True only on a fresh launch, when there is no saved state. The first place that has both a
     * playlist and the service (the connection callback or refreshPlaylistView) may start track 0
     * and then clears this flag, so the auto start happens at most once.
     */
    private boolean needsPlaylistRefresh;
    private boolean retainingInstance;

    /**
     * True while the track info dialog is meant to be up. It is saved across recreation and
     * cleared by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState captures it, and
     * onPrepareDialog reapplies it after layout.
     */
    int trackInfoScrollY;

    /**
     * Texts shown in the track info dialog. showTrackInfo fills them, or they are restored from
     * saved state. A null or empty value hides its section in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose details are being fetched. It must be set before DIALOG_GETTING_TRACK_INFO is
     * shown, because onPrepareDialog reads it to start the task. It is saved under
     * GettingTrackInfo, so a fetch restarts after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * The running detail task. It is kept so that cancelling the progress dialog, or onDestroy,
     * can cancel it.
     */
    TrackInfoTask currentInfoTask;
    /**
     * Uri of the last live stream for which showTrackInfo got no metadata. isNewHtml compares
     * against it, so asking again for the same stream skips the remote fetch. It is volatile, so a
     * write made on one thread is seen on others.
     */
    volatile String lastHtml;
    /**
     * Whether the playlist is built by the manager (expandable) rather than straight from resource
     * arrays. It decides whether onRestart and onStop talk to the manager at all.
     */
    private boolean playlistExpandable;
    /**
     * The playlist shown in the list. It is replaced when the manager broadcasts a loaded or
     * expanded list, and it is handed to the service before each play.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheHelper pendingPlaylistLoader;

    /**
     * Dialog ids for showDialog. onCreateDialog builds each dialog, and onPrepareDialog fills it
     * or starts its work.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Used as context menu group ids. The menu item id carries the list position, so
     * onContextItemSelected switches on the group to find the action.
     */
    private static final int RINGTONE_MENU = 1;
    private static final int NOTIFICATION_MENU = 2;
    private static final int ALARM_MENU = 3;
    private static final int SHARE_TRACK_MENU = 4;
    private static final int TRACK_INFO_MENU = 6;
    private static final int CACHE_DOWNLOAD_AND_PLAY_MENU = 11;
    private static final int CACHE_DOWNLOAD_MENU = 12;
    private static final int CACHE_CANCEL_DOWNLOAD_MENU = 13;
    private static final int CACHE_PLAY_MENU = 14;
    private static final int CACHE_PLAY_FROM_CACHE_MENU = 15;
    private static final int CACHE_PAUSE_MENU = 16;
    private static final int CACHE_STOP_MENU = 17;
    private static final int CACHE_STREAM_AND_PLAY_MENU = 18;
    private static final int CACHE_DELETE_MENU = 19;

    /**
     * Request code for the system write-settings screen, checked in onActivityResult. It must not
     * clash with the storage request codes 1 to 3.
     */
    private static final int REQUEST_CODE_OPEN_APP_SETTINGS = 50;

    /**
     * Stays -1 until onCreate reads the app theme color. It is also passed to AppInfo.getAppName
     * when the share text falls back to the app name.
     */
    int defaultColor = -1;

    private int toolbarColor;
    /**
     * Starting colors, replaced when applyThemeColor runs.
     */
    private int textColor = -536870913;
    private int toolbarTint = -536870913;

    /**
     * Ringtone request kept across the permission dialogs: the type (1, 2 or 3) and the list
     * position. -1 means nothing is pending. Each path that finishes or abandons the request
     * resets both fields.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Service object taken from the binder. It is null until the connection is made and again
     * after onDestroy, so each use checks it first.
     */
    private AudioService audioService;
    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick repeated taps replace its text instead of queuing
     * several toasts.
     */
    private Toast toast = null;
    /**
     * Set by the connection callback and cleared on disconnect or in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Marks a bindService call whose callback may not have arrived yet. onStart uses it to avoid
     * binding twice, and onStop uses it to unbind even a bind that has not completed.
     */
    private boolean serviceStarting = false;

    /**
     * Switches for the context menu entries. With these starting values only the share entry is
     * offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item.
     */
    private boolean shareMenuVisible = true;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView currentTimeView;

    /**
     * Phase of the blinking time label; each blinker run flips it.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed, so it uses that thread's looper. Runnables posted
     * to it run on that thread, whichever thread posts them.
     */
    private final Handler handler = new Handler();

    /**
     * Each receiver is registered in onStart and unregistered and nulled in onStop. The null
     * checks in onStart prevent a second registration.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Connects this screen to AudioService. On connect it refreshes the controls, restarts the
     * blinker if playback is paused, and reconciles the service's playlist with the local one.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service)
        {
            // The binder carries a reference to the service. get() can return null, which is why
            // the steps below check audioService.
            audioService = (AudioService)((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Refreshes the controls at once, since playback may have been running before this
            // bind.
            updatePlaybackUi();

            // Paused playback of this screen's list shows a blinking time, just as the Paused
            // broadcast case does.
            if (audioService != null && isPlaybackActive())
            {
                // If we're paused, need to get the blinker going
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                        blinker.start();
                }
            }
            // Playlist reconciliation. If the service already holds a non-empty list that matches
            // ours, this screen adopts the service's object and shows it. If the service holds
            // none or an empty one, it is given ours with auto play off.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.matches(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        // playerType is set to 3 here as in every other hand-off in this class,
                        // and auto play is turned off, so the hand-off itself does not start
                        // playback.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // First connection after a fresh launch. Track 0 starts when the service is
                // stopped, or when it is paused on a list that does not match ours. For example, a
                // service paused on another station's list switches to our first track, while a
                // playing service is left alone.
                if (needsPlaylistRefresh)
                {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.matches(servicePlaylist)))
                        playTrack(0);
                    needsPlaylistRefresh = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private CacheCleanupTask cacheCleanupTask;
    /**
     * Connection to the audio cache service. It opens this activity's cache file on connect, and
     * on disconnect it clears the bound flag and the pending loader.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // The cache file is named after this activity, so its entries stay apart from other
            // screens' caches.
            audioCacheService.openCache("Radio187128_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            pendingPlaylistLoader = null;
        }
    };

    /**
     * Each run flips the time label between visible and invisible. It is started when playback
     * pauses, and stopped, with the label forced visible, on play, on prepare, on stop and in
     * onStop.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service for the playback position. While the service reports playing it reposts
     * itself after 1000 ms, so it ends by itself once playback pauses or stops. A position of -1
     * is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                int position;
                if (seekBar != null)
                {
                    position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // The callback is posted on a view; onStop removes it from both the seek bar
                    // and the time label.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    position = audioService.getPosition();
                    if (position != -1)
                        setTimeText(TimeFormatter.format(position));
                    else
                        setTimeText("0:00");
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text. Title "Song", artist "A" and year "1999" give "Song (A, 1999)"; with
     * only album "B" the result is "Song (B)". Without a title the URL is used. A non-empty
     * result is wrapped in listening_to; a null item gives "".
     */
    private String buildNowPlayingText(AudioItem item)
    {
        StringBuilder sb = new StringBuilder();
        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                sb.append(item.title);

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The bracketed part joins whichever of artist, album and year are non-empty, in
                // that order and separated by ", ". For example, year "1999" alone gives "Song
                // (1999)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    sb.append(" (");
                    if (hasArtist)
                    {
                        sb.append(artist);
                        if (hasAlbum)
                            sb.append(", ").append(album);
                        if (hasYear)
                            sb.append(", ").append(year);
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            sb.append(album);
                            if (hasYear)
                                sb.append(", ").append(year);
                        }
                        else
                        {
                            if (hasYear)
                                sb.append(year);
                        }
                    }
                    sb.append(")");
                }
                // When the item asks for its URL to be shown, the uri follows after a space, for
                // example "Song (A) " followed by the uri.
                if (item.showsUrl())
                {
                    if (sb.length() > 0)
                        sb.append(" ");
                    sb.append(item.uri);
                }
            }
            else
            if (item.uri != null && item.uri.length() > 0)
                sb.append(item.uri);
        }
        // listening_to is a format string that takes the built text as its argument.
        return sb.length() > 0 ? getString(R.string.listening_to, sb.toString()) : "";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared static checker whether the "material" parent can be reached from this
        // activity.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Stores the request, then goes one of three ways: it shows a rationale, asks for
     * WRITE_EXTERNAL_STORAGE directly, or, when the permission is already held, sets the sound at
     * once. The request code is the ringtone type 1, 2 or 3, and onRequestPermissionsResult maps
     * it back to a RingtoneManager type.
     */
    private void requestRingtonePermission(int ringtoneType, int position)
    {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // A rationale is shown first when the system reports the user declined before. OK asks
            // for the permission; Cancel or dismissing drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio187128.this,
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
                                        // pendingRingtoneType has the same value as ringtoneType
                                        // here, so the request code again identifies the sound
                                        // type.
                                        ActivityCompat.requestPermissions(Radio187128.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    default:
                                        // If the user declines the storage request, don't do the ringtone
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // If the user cancels the storage request, don't do the ringtone
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // Just ask for the permission
                ActivityCompat.requestPermissions(Radio187128.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        }
        else
        {
            // Permission already held: 1, 2 and 3 map to ringtone, notification and alarm. Any
            // other value does nothing but still clears the pending request.
            switch (ringtoneType)
            {
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager service to read the saved JSON playlist, passing the age limit in
     * milliseconds as an extra. The result reaches PlaylistManagerReceiver as PLAYLIST_LOADED, or
     * as PLAYLIST_NOT_LOADED, which triggers an expansion.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev647204.app656641.Radio187128.PlaylistManager.action.LOAD",
                null, this, Radio187128_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", "Radio187128_playlist.json");
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Receives a fetched result. It clears the task and pending item at once, then posts to the
     * handler so the progress dialog is removed and the info dialog is shown on the handler's
     * thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata)
    {
        currentInfoTask = null;
        pendingTrackItem = null;
        if (handler != null)
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String title;

                    String lineSep = System.getProperty("line.separator");
                    // ShoutcastInfo.empty() is compared by reference. With real metadata and a
                    // song title, the title becomes the item title, two line separators, then the
                    // song title. The status, listener, peak, max and bitrate lines fill the
                    // Shoutcast section.
                    if (metadata != null && metadata != ShoutcastInfo.empty())
                    {
                        if (metadata.getSongTitle().length() > 0)
                            title = item.title + lineSep + lineSep + metadata.getSongTitle();
                        else
                            title = item.title;
                        trackInfoTitle = title;

                        StringBuilder sb = new StringBuilder();
                        // A status of 0 is shown as offline, and any other value as online.
                        sb.append(metadata.status != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline))
                                .append(lineSep)
                                .append(getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                        metadata.uniqueListeners)).append(lineSep)
                                .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                                .append(lineSep)
                                .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                                .append(lineSep)
                                .append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        trackInfoShoutcast = sb.toString();
                    }
                    else
                    {
                        title = item.title;
                        trackInfoTitle = title;
                        trackInfoShoutcast = "";
                    }
                    // This method never supplies artist, album or year, so onPrepareDialog hides
                    // those three sections for results shown through it.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // Each new dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // A result without metadata records the uri. A later info request for the same
                    // live stream then skips the fetch in onPrepareDialog and shows this empty
                    // result directly.
                    if ((metadata == null || metadata == ShoutcastInfo.empty()) && isNewHtml(item.uri)) {
                        lastHtml = item.uri;
                    }
                }
            });
    }

    /**
     * Applies the shuffle mode to the local playlist and to the service's playlist. It stores the
     * mode name as PLAYLIST_MODE and shows the message if one is given. Menu callers pass null so
     * that nothing is shown.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;

        // Mode 0 is Context.MODE_PRIVATE. commit writes synchronously before the toast appears.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev647204.app656641.AudioActivity", 0);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Same steps as setPlaylistMode for the repeat mode, except that the service gets it through
     * setRepeatMode rather than through its playlist. It is stored as REPEAT_MODE in the same
     * preference file.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev647204.app656641.AudioActivity", 0);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Empty or null messages are ignored. The Toast is created once with empty text and then
     * reused.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Called on return from the write-settings screen. If the grant is now held, the pending
     * request continues through the storage permission step; otherwise it is dropped. The result
     * is then passed on to super for other request codes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_CODE_OPEN_APP_SETTINGS)
        {
            if (canWriteSettings())
            {
                // If we got the permission, try to do the ringtone
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                    requestRingtonePermission(pendingRingtoneType, pendingTrackIndex);
            }
            else
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * OK and Cancel share onClick, which tells them apart by its which argument. Dismissing the
     * dialog without a button goes to onCancel.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * The pause button shows only when playing is true and the service is playing our list;
     * otherwise the play button shows. For example, playing true with another list loaded in the
     * service still shows play. Both views are looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean visible = playing && isPlaybackActive();
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (visible)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (visible)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the cache service is bound, the url is non-empty and the file at the cache's
     * path for it exists.
     */
    private boolean isCachedFile(String url)
    {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getPath(url)).exists();
    }

    /**
     * A null uri gives false, so it never triggers a fetch.
     */
    private boolean isNewHtml(String html)
    {
        boolean isNew = html != null && !html.equals(lastHtml);
        return isNew;
    }
    /**
     * The time label is looked up once and cached; onStop does not clear it.
     */
    private void setTimeText(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Used when canWriteSettings is false. OK opens this app's ACTION_MANAGE_WRITE_SETTINGS page
     * with request code 50, and onActivityResult carries on from there. Cancel or dismissing
     * clears the pending request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int position)
    {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = position;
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
                            // The package uri opens the settings page for this app.
                            intent.setData(Uri.parse("package:com.mivorio.dev647204.app656641"));
                            startActivityForResult(intent, REQUEST_CODE_OPEN_APP_SETTINGS);
                            break;
                        default:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Hands newPlaylist to the service while keeping the service's place in it. With a null
     * service or list nothing happens. If the service has no playlist, the new one is simply set.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null)
            {
                Playlist.prepare();
                // Copy the state from the currently playing playlist
                if (!currentPlaylist.isEqualTo(playlist))
                {
                    if (!currentPlaylist.matches(newPlaylist))
                        return;
                    // The service list's index is trusted only while its item is still the
                    // service's current item. If not, the current item is looked up in the new
                    // list, first as an object and then by uri.
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            currentIndex = newPlaylist.indexOf(item);
                            // Try to find the track by URL
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUri(item.uri);
                        }
                        else
                            currentIndex = -1;
                    }
                    // An index of -1 or one outside the new list is not applied.
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }
                // The service's playback state is copied, so the new list reports the same state.
                newPlaylist.state = audioService.getPlaybackState();
            }
            // Reached when the service had no playlist, or when the checks above did not return.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * A value of -1 derives the control color from the toolbar theme; any other value is used as
     * given. If there is no toolbar theme, textColor keeps its previous value. The toolbar tint is
     * derived from the theme when there is one, otherwise it equals textColor. The play, pause and
     * stop icons are tinted with SRC_IN, and the title and time text take the same color.
     */
    private void applyThemeColor(int playIconColor)
    {
        if (playIconColor == -1)
        {
            int tid = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (tid != 0)
            {
                textColor = ThemeUtils.getControlColor(ThemeUtils.getToolbarColor(this, tid));
            }
        }
        else
        {
            textColor = playIconColor;
        }

        toolbarTint = textColor;
        int tid = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (tid != 0)
        {
            toolbarTint = ThemeUtils.getTintColor(ThemeUtils.getToolbarColor(this, tid), textColor);
        }

        ImageView icon = (ImageView)findViewById(R.id.play);
        if (icon != null)
        {
            icon.setColorFilter(textColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView)findViewById(R.id.pause);
        if (icon != null)
        {
            icon.setColorFilter(textColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView tview = (TextView)findViewById(R.id.track_title);
        if (tview != null)
            tview.setTextColor(textColor);
        tview = (TextView)findViewById(R.id.time_current);
        if (tview != null)
            tview.setTextColor(textColor);

        icon = (ImageView)findViewById(R.id.stop);
        if (icon != null)
        {
            icon.setColorFilter(textColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * A primary color of -1 leaves the controls' background unchanged. forceColor is passed on as
     * is, so -1 there means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int forceColor)
    {
        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyThemeColor(forceColor);
    }

    /**
     * The checks run in order: external storage mounted, playlist present, item at a valid
     * position, not a live stream, then the phone check. Each failure shows a long toast. When all
     * pass, SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsRingtone(int position, int ringInt)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null)
                {
                    // Can't set a live stream as a ringtone
                    if (item.trackType.isLiveStream())
                    {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringInt)),
                            Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The refusal appears only for TYPE_RINGTONE when isNonPhoneDevice is
                        // false. Notification and alarm sounds always pass this check.
                        if (!(isNonPhoneDevice() || ringInt != RingtoneManager.TYPE_RINGTONE))
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_TYPE", ringInt);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringInt)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Keeps the text in statusText even when the title view is missing, so the text is still saved
     * and compared later.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position >= 0)
        {
            playTrack(position);
        }
    }

    /**
     * Moves the local cursor and takes the item from the adapter rather than from the playlist. It
     * does nothing more when there is no item or no service. Otherwise it hands the list to the
     * service, starts the play action with TRACK_INDEX, and binds with the same intent if no
     * binding exists yet.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;

        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev647204.app656641.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing the cached title view makes the next updatePlaybackUi fetch the new
                // now-playing text, because it only sets the title while this field is null.
                this.trackTitleView = null;

                // Binding here sets serviceStarting, so onStart will not bind again before the
                // callback. When already bound, the controls refresh at once.
                if (!serviceBound)
                {
                    serviceStarting = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Stores the list position as each item's id and the action as its group, which is the pairing
     * onContextItemSelected depends on. An item without data gets a generic header and no track
     * info entry. Only the enabled actions are added.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_MENU, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            boolean notPhone = isNonPhoneDevice();

            // The ringtone entry also needs isNonPhoneDevice to be true, the same check
            // setAsRingtone makes.
            if (ringtoneEnabled && notPhone)
                menu.add(RINGTONE_MENU, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(NOTIFICATION_MENU, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(ALARM_MENU, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
            {
                menu.add(SHARE_TRACK_MENU, position, 0, R.string.audio_context_menu_share);
            }

        }
    }

    /**
     * The playlist reaches the manager through its static setCurrentPlaylist, which is called
     * before the SAVE intent starts; only the file name travels in the intent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev647204.app656641.Radio187128.PlaylistManager.action.SAVE",
                null, this, Radio187128_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", "Radio187128_playlist.json");
        Radio187128_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Returns true when there is no TelephonyManager, or when its phone type is anything other
     * than PHONE_TYPE_NONE. A device without a phone radio gives false.
     */
    private boolean isNonPhoneDevice()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean notPhone = tm == null ||
                (((TelephonyManager)tm).getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return notPhone;
    }

    /**
     * Maps a RingtoneManager type to its display string. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String typeName = null;
        switch (ringtoneType)
        {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return typeName;
    }

    /**
     * Before Android M this returns true. From M on it returns Settings.System.canWrite for this
     * app.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);
        return canWrite;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop always go through the
     * service. Previous and next go through the service only while it is playing our list.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            switch (v.getId())
            {
                case R.id.play:
                    // Play resumes at the playlist's current index, or at 0 when there is no
                    // playlist, and passes player type 3 in the intent.
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev647204.app656641.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 3);
                        startService(intent);
                    }
                    break;
                case R.id.pause:
                    if (audioService != null)
                    {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null)
                    {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    // While the service plays our list, the skip goes to the service. Otherwise
                    // only the local cursor moves and the list is redrawn to show the new current
                    // row.
                    if (isPlaybackActive())
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    else
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                case R.id.next:
                    if (isPlaybackActive())
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    else
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    break;
                case R.id.indicator_shuffle:
                    // If shuffle is already on, then turn it off, and vice versa
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
                case R.id.indicator_repeat:
                    // Cycle from repeat off->repeat one->repeat all->repeat off
                    switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
                    {
                        // A missing playlist or a null repeat mode counts as OFF, so the first tap
                        // gives ONE_TRACK.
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
                    break;
            }
        }
    }

    /**
     * Reads the list position from the item id and the action from the group id set in
     * onCreateItemContextMenu. An id of -1, or a group not listed here, goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = true;
        int position = item.getItemId();
        if (position != -1)
        {
            Intent intent;
            switch (item.getGroupId())
            {
                // Each sound entry checks the write-settings grant first.
                // requestRingtonePermission then handles the storage permission and sets the
                // sound, with 1, 2 and 3 standing for ringtone, notification and alarm.
                case RINGTONE_MENU:
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                            requestRingtonePermission(1, position);
                        else
                            requestWriteSettingsPermission(1, position);
                    }

                    break;
                case NOTIFICATION_MENU:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                            requestRingtonePermission(2, position);
                        else
                            requestWriteSettingsPermission(2, position);
                    }

                    break;
                case ALARM_MENU:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                            requestRingtonePermission(3, position);
                        else
                            requestWriteSettingsPermission(3, position);
                    }

                    break;
                // The share text comes from buildNowPlayingText. If it is empty, listening_to is
                // filled with the app name instead, so the share never sends blank text.
                case SHARE_TRACK_MENU:
                    intent = null;
                    if (shareEnabled)
                    {
                        if (playlist != null)
                        {
                            AudioItem AudioItem = playlist.getItem(position);
                            if (AudioItem != null)
                            {
                                String text = buildNowPlayingText(AudioItem);
                                if (text.length() == 0)
                                    text = getString(R.string.listening_to,
                                            com.mivorio.dev647204.app656641.AppInfo.getAppName(this, defaultColor));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }

                        if (intent != null)
                            startActivity(intent);
                    }

                    break;
                // Both branches store the item and show the progress dialog; onPrepareDialog
                // chooses how to fetch by track type.
                case TRACK_INFO_MENU:
                    if (playlist != null)
                    {
                        AudioItem AudioItem = playlist.getItem(position);
                        if (AudioItem != null)
                        {
                            if (AudioItem.trackType.isLiveStream())
                            {
                                pendingTrackItem = AudioItem;
                                showDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                            else
                            {
                                pendingTrackItem = AudioItem;
                                showDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    }

                    break;
                // Only downloadable, non-live items are queued. With the cache service bound it is
                // called directly; otherwise a DOWNLOAD intent starts the service with AUTOPLAY
                // true. The plain download entry below passes false for both.
                case CACHE_DOWNLOAD_AND_PLAY_MENU:
                    if (playlist != null)
                    {
                        AudioItem cachableAudioItem = playlist.getItem(position);
                        if (cachableAudioItem != null && cachableAudioItem.isDownloadable() && !cachableAudioItem.trackType.isLiveStream())
                        {
                            if (audioCacheService != null)
                                audioCacheService.download(cachableAudioItem.uri, false, true);
                            else
                            {
                                intent = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", cachableAudioItem.uri);
                                intent.putExtra("com.mivorio.dev647204.app656641.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case CACHE_DOWNLOAD_MENU:
                    if (playlist != null)
                    {
                        AudioItem cachableAudioItem = playlist.getItem(position);
                        if (cachableAudioItem != null && cachableAudioItem.isDownloadable() && !cachableAudioItem.trackType.isLiveStream())
                        {
                            if (audioCacheService != null)
                                audioCacheService.download(cachableAudioItem.uri, false, false);
                            else
                            {
                                intent = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", cachableAudioItem.uri);
                                intent.putExtra("com.mivorio.dev647204.app656641.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; there is no intent fallback here.
                case CACHE_CANCEL_DOWNLOAD_MENU:
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem cachableAudioItem = playlist.getItem(position);
                        if (cachableAudioItem != null)
                        {
                            audioCacheService.cancel(cachableAudioItem.uri);
                        }
                    }
                    break;
                // Both play entries take the same playTrack path.
                case CACHE_PLAY_MENU:
                    playTrack(position);
                    break;
                case CACHE_PLAY_FROM_CACHE_MENU:
                    playTrack(position);
                    break;
                // Pause and stop act only when the selected row is the current track of the list
                // the service is playing.
                case CACHE_PAUSE_MENU:
                    if (audioService != null && playlist != null)
                    {
                        boolean isPlaylistItem = playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position);
                        if (isPlaylistItem)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(
                                    new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case CACHE_STOP_MENU:
                    if (audioService != null && playlist != null)
                    {
                        boolean isPlaylistItem = playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position);
                        if (isPlaylistItem)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(
                                    new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                // For the current track the service player is released. In either branch the cache
                // progress for the uri is reset to 0 when the cache service is bound. The list is
                // redrawn when either of these happened.
                case CACHE_STREAM_AND_PLAY_MENU:
                    if (audioService != null && playlist != null)
                    {
                        boolean restarted = false;
                        boolean isPlaylistItem = playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position);
                        if (isPlaylistItem)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.releasePlayer();
                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            restarted = true;
                        }
                        else
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                                restarted = true;
                            }
                        }
                        if (restarted)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Deletes through the bound cache service, or starts it with a DELETE intent when
                // it is not bound.
                case CACHE_DELETE_MENU:
                    if (playlist != null)
                    {
                        AudioItem cachableAudioItem = playlist.getItem(position);
                        if (cachableAudioItem != null)
                        {
                            if (audioCacheService != null)
                                audioCacheService.delete(cachableAudioItem.uri);
                            else
                            {
                                intent = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", cachableAudioItem.uri);
                                startService(intent);
                            }
                        }
                    }

                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }

        }
        else
            handled = super.onContextItemSelected(item);

        return handled;
    }

    /**
     * Inflates the controls, wires the buttons, sets up the list and restores saved state. It then
     * decides how to obtain the playlist, depending on whether the manager is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio187128_activity_title);

        ViewStub audioControls = (ViewStub)findViewById(R.id.music_controls);
        if (audioControls != null)
        {
            audioControls.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id from its own layout.
            audioControls.setInflatedId(View.NO_ID);
            View inflated = audioControls.inflate();
            if (inflated == null)
                audioControls.setVisibility(View.GONE);
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1)
            defaultColor = com.mivorio.dev647204.app656641.AppInfo.getThemeColor(this);

        // Tracks whether a detail fetch was in progress before recreation. A true value changes
        // the max age used to load the playlist below.
        boolean needsTrackInfo = false;
        // Keys read here must match those written in onSaveInstanceState.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            needsTrackInfo = pendingTrackItem != null;

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null)
                setTrackTitle(this.statusText);

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }


        // Only a fresh launch may auto start track 0.
        needsPlaylistRefresh = savedInstanceState == null;
        // When the manager is idle, this screen starts the work itself; otherwise it only restores
        // flags and, if the manager is expanding, shows the spinner.
        if (!Radio187128_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio187128_track_types, R.array.Radio187128_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Max age is 0 while a track info dialog is showing or being fetched, otherwise
                // 86400000 ms (24 hours).
                loadPlaylist(showingTrackInfo || needsTrackInfo ? 0 : 86400000L);
            }
            else
            {
                // Non-expandable lists are built straight from the resource arrays and shown at
                // once. needRefreshAction keeps its restored value, which is false on a fresh
                // launch.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio187128/radio_playlist_656641_647204_187128";
                builder = builder.fromResources(this, R.array.Radio187128_track_files,
                            R.array.Radio187128_track_titles,
                            R.array.Radio187128_track_descriptions,
                            R.array.Radio187128_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }

        }
        else
        {
            // On a fresh launch while the manager is busy, the flags are recomputed so the refresh
            // item appears for an expandable list.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio187128_track_types, R.array.Radio187128_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio187128_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        com.mivorio.dev647204.app656641.AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to take the colors from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd;
                pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling acts only when a task is running. It stops the task and removes the
                // dialog so it is built fresh next time.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (currentInfoTask != null)
                        {
                            currentInfoTask.cancel(true);
                            currentInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                break;
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // trackInfoView must point at this new view, because onPrepareDialog looks up
                // every section inside it.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

                dialog = builder
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Clearing the flag stops the dialog from being restored after
                                // recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is forced into the action bar with its icon. When sharing is off, the
        // item is removed from the menu.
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

        // The refresh item is kept only when needRefreshAction is set, and a spinner requested
        // earlier is shown now. Otherwise refreshMenuItem is nulled so the progress methods leave
        // it alone.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
                showRefreshProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any running info task and drops the service reference; the binding itself was
     * already released in onStop.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (currentInfoTask != null)
        {
            currentInfoTask.cancel(true);
            currentInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;
        String nowPlayingText = "";
        boolean isHandled = false;
        switch (item.getItemId())
        {
            case R.id.share:
                isHandled = true;
                // Uses the service's now-playing text when it has a track; the no_track
                // placeholder counts as empty. A URL-showing item appends its uri. Without a
                // service track, the local playlist's current item is described instead.
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText == null || nowPlayingText.length() == 0 || nowPlayingText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                    else
                        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUrl())
                    {
                        if (nowPlayingText.length() > 0)
                            nowPlayingText += " ";
                        nowPlayingText += currentItem.uri;
                    }
                }
                else
                {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        AudioItem playlistItem = playlist.getCurrentItem();
                        nowPlayingText = buildNowPlayingText(playlistItem);
                    }
                }

                // Falls back to listening_to with the app name, so the share is never empty.
                if (nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.listening_to,com.mivorio.dev647204.app656641.AppInfo.getAppName(this, defaultColor));
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                break;
            case R.id.stop:
                isHandled = true;
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.refresh:
                isHandled = true;
                // Refresh records the list position and state, then asks the manager to rebuild
                // the playlist.
                savePlaybackState();
                expandPlaylist();
                break;

            case R.id.goto_current_track:
                isHandled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // The shuffle entries leave isHandled false, so these items also reach
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // The repeat entries count as handled only when a playlist is loaded.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                }
                break;
        }
        return isHandled || super.onOptionsItemSelected(item);
    }

    /**
     * Takes the mode from the local playlist first, then from the service, and otherwise falls
     * back to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the list position and playback state each time the screen leaves the foreground.
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Stores, in this activity's private preferences, the first fully visible row (0 when none is
     * fully visible). With a playlist it also stores the state name and current index.
     * refreshPlaylistView reads listIndex back to restore the scroll position.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // Record the list position and the playback state
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;

            SharedPreferences prefs = this.getPreferences(Activity.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        editor.putString("playerState",
                                playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Runs before each showing. For the info dialog it fills the five sections; for the progress
     * dialog it starts the fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView text;
                View heading;
                View dash;
                // The title always shows, using track_has_no_title when the title is empty.
                text = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (text != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        text.setText(trackInfoTitle);
                    }
                    else
                    {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Each optional section shows its heading, divider and text only when its value is
                // non-empty, and hides all three otherwise. Album, year, Shoutcast and description
                // follow the same pattern.
                heading = trackInfoView.findViewById(R.id.artist_heading);
                dash = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (dash != null)
                        dash.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (dash != null)
                        dash.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                dash = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (dash != null)
                        dash.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }

                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (dash != null)
                        dash.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                dash = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (dash != null)
                        dash.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (dash != null)
                        dash.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                dash = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (dash != null)
                        dash.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (dash != null)
                        dash.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                dash = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (dash != null)
                        dash.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The scroll is posted because scrollTo on a view that has not been laid
                        // out has no content to move through.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Restore the scroll position once the view has been laid out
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
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (dash != null)
                        dash.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);

                }

            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // Live streams are fetched remotely only when the uri differs from lastHtml; a repeat
            // goes straight to showTrackInfo with empty metadata.
            final AudioItem item = pendingTrackItem;
            if (item != null)
            {
                if (item.trackType.isLiveStream())
                {
                    if (isNewHtml(item.uri))
                    {
                        pendingTrackItem = item;
                        // The listener gets this activity and the item, and the task runs with the
                        // stream uri.
                        Radio187128$15 listener = new Radio187128$15(this, item);
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        currentInfoTask = task;
                        task.execute(item.uri);
                    }
                    else
                    {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    pendingTrackItem = item;
                    Radio187128$16 listener = new Radio187128$16(this, item);
                    // Assets are opened relative to the playlist folder. For example, folder
                    // "music" and uri "a.mp3" open "music/a.mp3", while an empty or null folder
                    // uses the uri alone.
                    if (item.isAsset())
                    {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        currentInfoTask = task;
                        try
                        {
                            String assetName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                                assetName = folder + "/" + assetName;

                            // If openFd throws IOException, the pending state is cleared and
                            // Radio187128$17 is posted instead of starting a task.
                            task.execute(getAssets().openFd(assetName));
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();

                            currentInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                            {
                                handler.post(new Radio187128$17(this, item));
                            }
                        }
                    }
                    else
                    {
                        // Other non-live items are read from their uri by RemoteTrackInfoTask.
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        currentInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else
            {
                // With no pending item, for example after a restore without one, Radio187128$18 is
                // posted instead.
                if (handler != null)
                    handler.post(new Radio187128$18(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 come from requestRingtonePermission and stand for ringtone,
     * notification and alarm. Only a grant sets the sound. For example, code 2 with the grant sets
     * a notification sound for pendingTrackIndex. The pending fields are cleared after every code,
     * including those passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Acts only for expandable playlists. It refreshes the ad, then re-expands if the manager's
     * stored status is EXPANDED, or reloads the saved file with a 24-hour max age if it is SAVED.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            com.mivorio.dev647204.app656641.AdManager.refresh();

            PlaylistStatus status = Radio187128_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    /**
     * Gives the manager a playlist built only with path, modes and owner, through
     * setCurrentPlaylist, plus the four resource array ids, and asks it to save when done. It then
     * shows the spinner. The result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        Intent plIntent = new Intent("com.mivorio.dev647204.app656641.Radio187128.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio187128_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio187128/radio_playlist_656641_647204_187128";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        Radio187128_PlaylistManager.setCurrentPlaylist(builder.build());
        plIntent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio187128_track_files);
        plIntent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio187128_track_titles);
        plIntent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio187128_track_descriptions);
        plIntent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio187128_track_types);
        plIntent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME",
                "Radio187128_playlist.json");
        plIntent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(plIntent);

        showRefreshProgress();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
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

    /**
     * Keys must match what onCreate reads. The scroll offset is read from the live dialog only
     * while it is showing; otherwise TrackInfoScrollY is not written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The mode read here is stored, while the bind intent below always carries player type 3.
        playerType = PodcastPreferences.getPlayMode(this);
        // Start the Audio service if it's not already running
        if (!serviceBound)
        {
            // serviceStarting is set before the bind, so a second onStart before the callback does
            // not bind again.
            if (!serviceStarting)
            {
                // Keep track of the fact that we're getting ready to make a request
                serviceStarting = true;
                // Also set the player type
                Intent intent = new Intent("com.mivorio.dev647204.app656641.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 3);
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // All three receivers use CATEGORY_DEFAULT and are unregistered in onStop.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev647204.app656641.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev647204.app656641.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev647204.app656641.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev647204.app656641.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev647204.app656641.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev647204.app656641.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev647204.app656641.Radio187128.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev647204.app656641.Radio187128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev647204.app656641.Radio187128.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev647204.app656641.Radio187128.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev647204.app656641.Radio187128.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }
        // Refreshes the controls in case the service is already bound.
        updatePlaybackUi();
    }

    /**
     * Undoes onStart and stops UI timers: it removes the progress callbacks, stops the blinker and
     * forces the time visible so it is not left hidden. It saves an expandable playlist unless the
     * manager is already saving or expanding, cancels the cleanup task, unbinds, unregisters the
     * receivers and drops cached views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (seekBar != null) seekBar.removeCallbacks(progressUpdater);
        if (currentTimeView != null) currentTimeView.removeCallbacks(progressUpdater);
        if (blinker != null) blinker.stop();
        if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);

        if (playlistExpandable)
        {
            if (!Radio187128_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        if (cacheCleanupTask != null)
        {
            cacheCleanupTask.cancel(true);
            cacheCleanupTask = null;
        }
        // A bind still starting is unbound too, because bindService has already been called.
        if (serviceBound || serviceStarting)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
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
        // Nulling these makes the next lookup fetch them again, and makes updatePlaybackUi set the
        // title afresh.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Acts only when the service is playing our list. It sets the title only when the title view
     * is not cached, shows the position or 0:00, starts the progress poll while playing, then
     * syncs the play and pause buttons.
     */
    void updatePlaybackUi()
    {
        if (audioService != null)
        {
            if (isPlaybackActive())
            {
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1)
                        setTimeText(TimeFormatter.format(pos));
                    else
                        setTimeText("0:00");
                    if (audioService.isPlaying())
                    {
                        if (currentTimeView != null)
                        {
                            // Removing the callback first keeps a single poll chain, even if this
                            // method runs several times.
                            currentTimeView.removeCallbacks(progressUpdater);
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
                else
                {
                    // If there's no current track, might as well display that
                    setTimeText("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist. It scrolls
     * back to the saved listIndex, and on a fresh launch starts track 0 under the same rule as the
     * connection callback.
     */
    void refreshPlaylistView()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_radio187128));
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            // Remember the index, if one was saved.
            final SharedPreferences prefs = this.getPreferences(Activity.MODE_PRIVATE);
            if (prefs != null)
            {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(index);
            }
            if (needsPlaylistRefresh && playlist != null && audioService != null)
            {
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                // For example, a stopped service starts track 0, while one playing or paused on
                // this same list is left alone.
                boolean needsPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentPlaylist);
                if (needsPlay)
                {
                    playTrack(0);
                }
                needsPlaylistRefresh = false;
            }
        }
    }

    /**
     * Without a refresh item yet, it only sets progressPending, and onCreateOptionsMenu shows the
     * spinner later.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);

            progressPending = false;
        }
        else
            progressPending = true;
    }

    /**
     * Clears the pending flag even when there is no menu item, so a stale spinner is not shown
     * when the menu is built.
     */
    void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, (View)null);
        }
        progressPending = false;
    }

    /**
     * Reconciles the cache service's records with the playlist in the background, reading state
     * through its activity field. It returns whether any record changed.
     */
    final class CacheCleanupTask extends AsyncTask
    {
        Radio187128 activity;

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean changed = false;
            if (this.activity.playlist != null && this.activity.audioCacheService != null)
            {
                // deleteUnused holds the caching-enabled setting. When it is false, every entry
                // marked cached is set to not downloaded; when true, only entries whose file is
                // missing are.
                boolean deleteUnused = CachePreferences.isCachingEnabled();
                boolean downloadQueued = CachePreferences.isAutoDownloadEnabled();
                if (this.activity.audioService != null)
                {
                    boolean isCurrent = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    // When the service plays another list, isCurrent is false, which already skips
                    // the current-track update further down.
                    AudioItem currentTrack = isCurrent ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    for (int pos = 0; pos < size; pos++)
                    {
                        // Checks for cancellation on each item, so onStop's cancel ends the loop
                        // early.
                        if (isCancelled())
                            break;
                        AudioItem item = this.activity.playlist.getItem(pos);
                        if (item != null)
                        {
                            String url = item.uri;
                            boolean isCurrentTrack = item.matches(currentTrack);
                            if (this.activity.audioCacheService.contains(url))
                            {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                // Check to see if we need to delete the item
                                if (cacheItem.cached)
                                {
                                    if (!deleteUnused || !this.activity.isCachedFile(url))
                                    {
                                        this.activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Check to see if we need to download the item.
                                if (downloadQueued && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream())
                                        this.activity.audioCacheService.download(url, false, false);
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    if (!isCurrent || !isCurrentTrack)
                                    {
                                        // The item is no longer playing, so change to stopped
                                        this.activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The track the service is on gets STREAMING or PLAYING while playing
                            // and PAUSED while paused. A stopped service leaves its state
                            // unchanged.
                            if (isCurrent && isCurrentTrack)
                            {
                                if (this.activity.audioService.isPlaying())
                                {
                                    if (this.activity.audioService.isStreaming())
                                    {
                                        this.activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        this.activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (this.activity.audioService.isPaused())
                                {
                                    this.activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    int size = this.activity.playlist.size();
                    for (int pos = 0; pos < size; pos++)
                    {
                        if (isCancelled())
                            break;
                        AudioItem item = this.activity.playlist.getItem(pos);
                        if (item != null)
                        {
                            String url = item.uri;
                            if (this.activity.audioCacheService.contains(url))
                            {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                // Check to see if we need to delete the item
                                if (cacheItem.cached)
                                {
                                    if (!deleteUnused || !this.activity.isCachedFile(url))
                                    {
                                        this.activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                if (this.activity.playlist != null)
                {
                    AudioCacheService audioCacheService = this.activity.audioCacheService;
                }
            }
            // The boolean result tells onPostExecute whether the list needs redrawing.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object booleanChanged)
        {
            boolean changed = ((Boolean)booleanChanged).booleanValue();
            // A cancelled task does not touch the list, even if it changed records.
            if (!isCancelled() && changed)
            {
                if (this.activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True only when the service is bound and its playlist matches the one this screen shows; most
     * service-driven UI updates depend on it.
     */
    private boolean isPlaybackActive()
    {
        boolean active = false;
        if (audioService != null && this.playlist != null && this.playlist.matches(audioService.getPlaylist()))
            active = true;
        return active;
    }

    /**
     * Applies service broadcasts to the controls, but only while isPlaybackActive holds, so events
     * for another list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isPlaybackActive())
            {
                if ("com.mivorio.dev647204.app656641.broadcast.STATE_CHANGED".equals(action))
                {
                    String state = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 0);
                    // PlaybackState.valueOf throws for a name that is not a constant, so unknown
                    // states are dropped here.
                    if (!AudioService.PlaybackState.isName(state)) return;
                    switch (AudioService.PlaybackState.valueOf(state))
                    {
                        case Paused:
                            updatePlayPauseButtons(false);
                            // Start blinking the time
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                            break;
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            // Stop blinking the time
                            if (blinker != null && currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            // Stop blinking the time
                            if (blinker != null && currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setTimeText("0:00");
                            break;
                        case Stopped:
                            // The seek bar is looked up again because onStop nulls it.
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);

                            // Stop blinking the time
                            if (blinker != null && currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // Clears the title unless it already shows no_track.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the list, so rows can reflect the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.mivorio.dev647204.app656641.broadcast.POSITION_CHANGED".equals(action))
                {
                    int position;
                    if (seekBar != null)
                    {
                        // A missing SEEK_POSITION extra counts as 0.
                        position = intent.getIntExtra("com.mivorio.dev647204.app656641.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        position = intent.getIntExtra("com.mivorio.dev647204.app656641.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.mivorio.dev647204.app656641.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String text = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. Non-empty text arriving while the service is
                    // stopped blanks the title instead, unless the title already shows no_track.
                    if (text == null || text.length() == 0)
                    {
                        text = getString(R.string.no_track);
                    }
                    else
                    {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                        {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                text = "";
                        }
                    }
                    setTrackTitle(text);
                }
                else if ("com.mivorio.dev647204.app656641.broadcast.TRACK_CHANGED".equals(action))
                {
                    // Nothing to do when the track changes
                }
                else if ("com.mivorio.dev647204.app656641.broadcast.ERROR".equals(action))
                {
                    // A null message leaves the title unchanged.
                    String error = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.ERROR_MESSAGE");
                    if (error != null)
                        setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_SET".equals(action))
            {

            }
            else if ("com.mivorio.dev647204.app656641.SetRingtoneService.ERROR".equals(action))
            {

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
     * Handles the manager's results. Loaded and expanded lists replace the local playlist, a
     * missing saved list triggers an expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev647204.app656641.Radio187128.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced: it is true when the service has no
                // playlist or holds one matching the list shown until now.
                boolean isPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                // Shuffle is read from the outgoing playlist (or the service), and repeat is reset
                // to OFF on every load.
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                Playlist pendingPlaylist = Radio187128_PlaylistManager.getCurrentPlaylist();

                // getCurrentPlaylist hands over the list the manager loaded; null means there is
                // nothing to apply.
                if (pendingPlaylist != null)
                {
                    playlist = pendingPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // The loaded list is saved again right away through the manager.
                    savePlaylist();
                    // A service that was playing the old list, or had none, is given the new list.
                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // As in the connection callback, paused playback of this list restarts the
                    // blinker.
                    if (audioService != null && isPlaybackActive())
                    {
                        // If we're paused, need to get the blinker going
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev647204.app656641.Radio187128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be loaded, so it is rebuilt by expanding, which also
                // shows the spinner.
                expandPlaylist();
            }
            else if ("com.mivorio.dev647204.app656641.Radio187128.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();

                Playlist pendingPlaylist = Radio187128_PlaylistManager.getCurrentPlaylist();
                if (pendingPlaylist != null)
                {
                    playlist = pendingPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // No save here, since expandPlaylist asked the manager to save after
                    // expanding.
                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when the manager hands back no playlist.
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev647204.app656641.Radio187128.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev647204.app656641.Radio187128.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // PlaylistStatus.valueOf throws for a status name that is not a constant. Only
                    // ERROR_EXPANDING gets a response, which hides the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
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
}
