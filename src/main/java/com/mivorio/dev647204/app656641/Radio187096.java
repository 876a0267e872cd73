/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and runs playback
 * through a bound AudioService. The playlist is either built at once from resource arrays or
 * requested from Radio187096_PlaylistManager through load, expand and save intents, whose results
 * come back as broadcasts to PlaylistManagerReceiver. That receiver, the service connection and
 * playTrack all reconcile the activity's playlist with the service's, and autoPlayPending makes a
 * fresh launch start track 0 only once. onStart binds the service and registers three receivers,
 * and onStop undoes both. Context menu entries lead to ringtone saving behind a two-step
 * permission flow, sharing, a two-dialog track info fetch, and cache commands.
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
 * Implements three listeners so that it can handle control buttons (onClick), row taps
 * (onItemClick) and row context menus (onCreateItemContextMenu) for the PlaylistAdapter it creates
 * in refreshAdapter.
 */
public class Radio187096 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean initialFlag = true;

    /**
     * Static, so every instance shares one checker; isParentReachable asks it about this activity
     * with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Set from the toolbar swatch in onToolbarSwatchReady and painted onto the music_controls
     * layout.
     */
    private int controlsBackgroundColor;
    /**
     * It always holds the last text passed to setTrackTitle, is saved under "StatusText" and
     * restored in onCreate, and the Stopped handler reads it before it clears the title.
     */
    private String statusText;  // status text to show when not playing
    /**
     * Assigned in onServiceConnected and cleared only in onDestroy, so unbinding in onStop leaves
     * the reference in place; nearly every method null-checks it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Filled by cacheConnection; when it is null, the cache context menu actions fall back to
     * sending intents to AudioCacheService, and cachedFileExists returns false.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * A running cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * The info dialog's content view, inflated once in onCreateDialog(2); onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's description; onPrepareDialog restores it, and it is reset
     * to 0 each time fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * The track info fields below are written by setTrackInfo or the tag listener in
     * onPrepareDialog, shown by onPrepareDialog(2), and kept across recreation through the
     * instance state bundle.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose info is being fetched while progress dialog 3 is up. It is parcelled in
     * onSaveInstanceState so a recreated activity can run the fetch again, and it is cleared when
     * the result arrives or the fetch is cancelled.
     */
    AudioItem gettingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * The URI of the last live stream whose Shoutcast lookup returned no info; isNewErrorHtml
     * compares against it so the same stream is not queried again.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource track list needs expanding by the playlist manager; it decides
     * whether onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * True only after a create with no saved state; see the note in onServiceConnected.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was asked for before the options menu existed;
     * onCreateOptionsMenu then shows it, and it is carried across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * When false, onCreateOptionsMenu removes the refresh item; it is set true only for an
     * expandable playlist.
     */
    private boolean needsRefreshAction;
    /**
     * Cleared by the dialog's OK and cancel listeners, and saved so that a recreated activity
     * knows the dialog was up.
     */
    boolean showingTrackInfo;  // true while the track info dialog is showing
    private Playlist playlist;  // the playlist we are using: belongs to this activity
    private CacheHelper cacheBinding;
    private SeekBar seekBar;
    private TextView currentTimeView;   // this is where current time is shown
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not yet read; onCreate fills it from AppInfo, and sharing passes it to
     * AppInfo.getAppName for the fallback text.
     */
    int themeColor = -1;
    /**
     * Together with pendingTrackIndex, this carries a ringtone request across the confirm dialog,
     * the system permission prompt and the settings screen; -1 in either means nothing is pending.
     * The type is ContextMenu.FIRST plus 0, 1 or 2 and doubles as the permission request code.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Overwritten in onStart with the saved play mode.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused, so showToast changes the text of the one already on screen rather
     * than making a new one each time.
     */
    private Toast toast = null;
    /**
     * The default icon and text tint until applyToolbarColor derives one from the theme or the
     * swatch.
     */
    private int primaryColor = 0xdfffffff;
    private int toolbarTextColor = 0xdfffffff;
    /**
     * serviceBound is set once the connection arrives; serviceStarting is set as soon as
     * bindService is called, so onStart does not bind twice while a connection is pending. onStop
     * unbinds when either is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean allowRingtone = false;
    private boolean allowNotification = false;
    private boolean allowAlarm = false;
    /**
     * Of the four context menu switches, only sharing starts enabled, and nothing here changes
     * them, so onCreateItemContextMenu adds just the info and share entries.
     */
    private boolean allowShare = true;
    private boolean shareMenuVisible = true;
    /**
     * Flipped on each blinker tick to alternate the time view between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Made on the thread that constructs the activity, the main thread, so runnables posted from
     * task callbacks run there and can touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Connects the activity to AudioService: it stores the service, refreshes the now-playing UI,
     * resumes blinking for a paused playlist, reconciles the playlists and runs any pending
     * autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName which, IBinder service)
        {
            // The binder holds a reference that get() can return as null, which is why the steps
            // below check audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            showsElapsedTime();
            // The service now exists, so the title, time and play/pause buttons can show its
            // state.
            updateNowPlayingUi();

            // Resume blinking if this playlist is paused.
            if (audioService != null &&
                isPlayingThisPlaylist() &&
                audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            // Three cases. If the service has a non-empty playlist with the same tracks, the
            // activity adopts the service's object, so both share one current index and state. If
            // the service's list is empty or null, ours is handed to it. If it is non-empty with
            // different tracks, neither side changes, and the service keeps what it is playing.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.matches(servicePlaylist))
                    {
                        // Same tracks: use the service's copy.
                        playlist = servicePlaylist;
                        // playerType 3 is set every time a playlist is handed to or adopted from
                        // the service; the same value goes out as the PLAYER_TYPE extra in onStart
                        // and onClick.
                        audioService.playerType = 3;
                        audioService.setCachingEnabled(usesCache());
                        usesCache();

                        // The adapter has to point at the adopted object as well, or the rows
                        // would keep showing the old copy's current track and state.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // If service's playlist is empty, stick ours in.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setCachingEnabled(usesCache());
                }
                usesCache();

                // autoPlayPending is set only on a fresh create. Whichever of this callback and
                // refreshAdapter first sees both a playlist and a service applies the same check
                // and clears the flag, so playback starts once, whatever order they arrive in.
                if (autoPlayPending)
                {
                    // For example, if the service is stopped, track 0 plays. If it is paused on
                    // another playlist, track 0 plays. If it is playing anything, or is paused on
                    // this same playlist, nothing starts. In all cases the flag is cleared.
                    boolean isServicePlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            audioService.isPaused() && !isServicePlaylist)
                    {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName which)
        {
            // Only the flag is cleared; audioService keeps pointing at the old service object
            // until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection it stores the cache service and opens the activity's own cache data file by
     * name; on disconnection it clears the binding fields.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName which, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.openCache("Radio187096_cache.dat");
            usesCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName which)
        {
            cacheBound = false;
            cacheBinding = null;
            usesCache();
        }
    };

    // Toggles the current time on and off while paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the current time once a second while playing.
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the time then reads "0:00".
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    showsElapsedTime();
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Fixed feature switches for this screen: elapsed time and now-playing text are on, artwork
     * and caching are off.
     */
    private static boolean showsElapsedTime()
    {
        return true;
    }

    private static boolean showsNowPlayingText()
    {
        return true;
    }

    private static boolean showsArtwork()
    {
        return false;
    }

    /**
     * Always false, so every setCachingEnabled(usesCache()) call turns caching off in the service.
     */
    private static boolean usesCache()
    {
        return false;
    }

    /**
     * Applied to each playlist that arrives by broadcast, so a loaded or expanded playlist always
     * starts with repeat OFF whatever setRepeatMode stored.
     */
    private static Playlist.RepeatMode getRepeatMode()
    {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Builds the share text for one item. For example, title "Song", author "Band", no album and
     * year "1999" give "Song (Band, 1999)", followed by a space and the URI when the item has a
     * shareable URI. An item without a title uses its URI alone; a null item, or one with neither,
     * gives empty track text. A non-empty result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem currentItem)
    {
        String trackText = "";

        if (currentItem != null)
        {
            // A title is needed before any metadata is added; with no title, the else branch
            // further down falls back to the bare URI.
            if (currentItem.title != null && currentItem.title.length() > 0)
            {
                trackText = currentItem.title;

                // Add author, album and year in (), separated by commas.
                String author = currentItem.artist;
                String album = currentItem.album;
                String year = currentItem.year;
                boolean hasAuthor = author != null &&
                                    author.length() > 0;
                boolean hasAlbum = album != null &&
                                   album.length() > 0;
                boolean hasYear = year != null &&
                                   year.length() > 0;
                // Only the fields present are joined with ", ". For example, with only album
                // "Hits" and year "2001" the text becomes "Song (Hits, 2001)", with only the year
                // it becomes "Song (2001)", and with none of the three no parentheses are added.
                if (hasAuthor ||
                    hasAlbum ||
                    hasYear)
                {
                    trackText += " (";
                    if (hasAuthor)
                    {
                        trackText += author;
                        if (hasAlbum)
                        {
                            trackText += ", " +
                                      album;
                        }
                        if (hasYear)
                        {
                            trackText += ", " +
                                      year;
                        }
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            trackText += album;
                            if (hasYear)
                            {
                                trackText += ", " +
                                          year;
                            }
                        }
                        else
                        {
                            if (hasYear)
                            {
                                trackText += year;
                            }
                        }
                    }
                    trackText += ")";
                }
                // The URI is added only when the item says it can be shown, after a separating
                // space.
                if (currentItem.showsUrl())
                {
                    if (trackText.length() > 0)
                    {
                        trackText += " ";
                    }
                    trackText += currentItem.uri;
                }
            }
            else
            if (currentItem.uri != null &&
                currentItem.uri.length() > 0)
            {
                trackText = currentItem.uri;
            }
        }

        // An empty result stays empty rather than being wrapped, so callers can notice it and
        // substitute the app name.
        return trackText.length() > 0 ? getString(R.string.listening_to, trackText) : "";
    }

    /**
     * The pending values are stored first because the rationale dialog and
     * onRequestPermissionsResult finish the request later and read them back. If storage writing
     * is already granted, the matching ringtone type runs right away: FIRST gives 1 (ringtone),
     * FIRST+1 gives 2 (notification), FIRST+2 gives 4 (alarm).
     */
    private void saveTrackWithPermission(int permissionType, int index)
    {
        pendingPermissionType = permissionType;
        pendingTrackIndex = index;

        int result = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says an explanation is due, the user confirms first. OK requests the
            // permission; Cancel, any other button, or dismissing the dialog clears the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int button)
                            {
                                switch (button)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending type is the request code, so
                                        // onRequestPermissionsResult can tell which ringtone type
                                        // to set.
                                        ActivityCompat.requestPermissions(Radio187096.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionType);
            }
        }
        else
        {
            // A type other than these three offsets does nothing, but the pending values are still
            // cleared.
            switch (permissionType)
            {
                case ContextMenu.FIRST:
                    setAsRingtone(index, 1);
                    break;
                case ContextMenu.FIRST + 1:
                    setAsRingtone(index, 2);
                    break;
                case ContextMenu.FIRST + 2:
                    setAsRingtone(index, 4);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist. The answer arrives as
     * PLAYLIST_LOADED, handled by adopting the list, or as PLAYLIST_NOT_LOADED, handled by
     * expanding from resources.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        // Get the playlist saved in local storage, unless it is older than the given age.
        Intent intent = new Intent("com.mivorio.dev647204.app656641.Radio187096.PlaylistManager.action.LOAD",
                null,
                this,
                Radio187096_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME",
                "Radio187096_playlist.json");
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Called from the remote fetch callback. The task fields are cleared at once, and the dialog
     * work is posted to the main-thread handler: it removes progress dialog 3, fills the fields
     * and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // When no real info came back, the stream's URI is remembered, so the next
                    // info request for it in onPrepareDialog shows the empty info without going to
                    // the network again.
                    if ((info == null || info == ShoutcastInfo.empty()) && isNewErrorHtml(item.uri))
                    {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Sets the shuffle mode on both the activity's and the service's playlists, which may be the
     * same object after adoption. It then stores the mode's name under PLAYLIST_MODE with a
     * synchronous commit, and shows the message only when it is non-empty; the menu callers pass
     * null and get no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
        }

        // Remember the mode for next time.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev647204.app656641.AudioActivity", MODE_PRIVATE);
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
        {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlaylistMode, but the service gets the mode through setRepeatMode and the
     * name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        // Remember the mode for next time.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev647204.app656641.AudioActivity", MODE_PRIVATE);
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
        {
            showToast(message);
        }
    }

    /**
     * For live streams. With real Shoutcast info, the title gets the current song after a blank
     * line: item "Station" and song "Tune" give "Station", two line separators, then "Tune". A
     * five-line block follows with online status, listener counts and bitrate. Artist, album and
     * year are always blanked here, so onPrepareDialog hides those rows.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        if (info != null && info != ShoutcastInfo.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0)
            {
                trackTitle = item.title + lineSeparator +
                             lineSeparator + info.getSongTitle();
            }
            else
            {
                trackTitle = item.title;
            }

            StringBuilder sb = new StringBuilder();
            sb.append(
                    info.status != 0 ?
                            getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline));
            sb.append(lineSeparator);
            sb.append(getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners));
            sb.append(lineSeparator);
            sb.append(getString(R.string.metadata_peak_listeners,
                    info.peakListeners));
            sb.append(lineSeparator);
            sb.append(getString(R.string.metadata_max_listeners,
                    info.maxListeners));
            sb.append(lineSeparator);
            sb.append(getString(R.string.metadata_bitrate,
                    info.bitrate));
            trackShoutcast = sb.toString();
        }
        else
        {
            trackTitle = item.title;
            trackShoutcast = "";
        }
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Both buttons share one listener, which tells them apart by the button constant; dismissing
     * with back or outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the service reports playing
     * and is on this activity's playlist; for example, playing=true while the service plays
     * another list still shows play. The buttons are looked up on first use.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean paused = !playing ||
                !isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (!paused)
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
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (!paused)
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
     * False when no cache service is bound or the URI is null or empty; otherwise checks whether
     * the file exists at the cache service's path for that URI.
     */
    private boolean cachedFileExists(String uri)
    {
        return cacheService != null &&
                uri != null &&
                uri.length() > 0 &&
                new File(cacheService.getPath(uri)).exists();
    }

    /**
     * True for any non-null URI other than the remembered one; while lastBadHtml is null, every
     * non-null URI counts as new.
     */
    private boolean isNewErrorHtml(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * From Android M on, changing system sounds needs WRITE_SETTINGS, which the user must grant on
     * a settings screen. OK opens that screen for this package with request code 50, and
     * onActivityResult picks up the pending request from there; Cancel or dismissal clears it.
     */
    private void requestWriteSettingsPermission(int permissionType, int index)
    {
        pendingPermissionType = permissionType;
        pendingTrackIndex = index;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int button)
                    {
                        switch (button)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Send user to Settings so we can save as a ringtone, notification,
                                // or alarm sound.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev647204.app656641"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service's current track where
     * possible. If the service has no playlist, the new one is simply set.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // When the service already holds a list equal to the activity's, the index
                // transfer is skipped and only the state is copied.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    // Only a playlist with the same tracks takes over the service's current track.
                    if (!servicePlaylist.matches(newPlaylist))
                    {
                        // The service is on different tracks, so it keeps its own list: no state
                        // is copied and setPlaylist is not called.
                        return;
                    }

                    // What was the current track in service's playlist?
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    if (currentTrackIndex == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null)
                        {
                            currentTrackIndex = newPlaylist.indexOf(serviceTrack);
                            if (currentTrackIndex == -1)
                            {
                                currentTrackIndex = newPlaylist.indexOfUri(serviceTrack.uri);
                            }
                        }
                        else
                        {
                            currentTrackIndex = -1;
                        }
                    }
                    // An index not found (-1) or out of range leaves the new list's current index
                    // as it was.
                    if (newPlaylist.isValidIndex(currentTrackIndex))
                    {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // Copying the playback state lets the rows of the new list show the right playing
                // or paused marker.
                newPlaylist.state = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this,
                        "",
                        Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means: derive the color from the toolbar theme. If no toolbar theme attribute
     * exists, primaryColor keeps its previous value. The toolbar text tint is then derived from
     * the theme's toolbar color and primaryColor, and primaryColor tints the play, pause and stop
     * icons (SRC_IN keeps their shape) and the title and time text.
     */
    private void applyToolbarColor(int color)
    {
        int themeAttr;

        if (color == -1)
        {
            // Use the text color of the toolbar theme, if there is one.
            themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeAttr != 0)
            {
                primaryColor = ThemeUtils.getControlColor(ThemeUtils.getToolbarColor(this, themeAttr));
            }
        }
        else
        {
            primaryColor = color;
        }

        toolbarTextColor = primaryColor;
        themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeAttr != 0)
        {
            toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.getToolbarColor(this, themeAttr), primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in this order: external storage mounted, a playlist exists, the index is valid
     * and gives an item, the item is not a live stream, and for a ringtone (type 1) the device has
     * telephony. Each failure shows its own long toast. On success, SetRingtoneService gets the
     * item, the playlist folder and the type.
     */
    private void setAsRingtone(int index, int type)
    {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem item = null;

                // A pending index of -1 arriving from onRequestPermissionsResult fails this check
                // and ends in the could-not-get-item toast.
                if (playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }
                if (item != null)
                {
                    if (item.trackType.isLiveStream())
                    {
                        String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                    else
                    if (!hasTelephony() && type == 1)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this,
                                SetRingtoneService.class);

                        intent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(intent);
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
            String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is found lazily, and the lookup is repeated after onStop clears cached views.
     */
    private void setCurrentTimeText(String name)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(name);
        }
    }

    /**
     * Sets the playlist's current index, then takes the item from the adapter. If there is no
     * adapter item or no service, only the index changes. Otherwise the list is handed to the
     * service again and the play intent goes out with startService.
     */
    private void playTrack(int index)
    {
        AudioItem currentItem = null;
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        // The adapter exists only once refreshAdapter has run, which for an expandable playlist
        // waits for the manager's broadcast.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            currentItem = (AudioItem) adapter.getItem(index);
        }
        if (currentItem != null)
        {
            if (audioService != null)
            {
                // Set the playlist in case any changes have been made.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setCachingEnabled(false);

                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());

                intent.putExtra("com.mivorio.dev647204.app656641.extra.TRACK_INDEX", index);

                startService(intent);

                // updateNowPlayingUi sets the title only when trackTitleView is null, so clearing
                // it here makes the next update write the new track's title.
                trackTitleView = null;

                // Not bound yet, for example before the first connection: bind now and let
                // onServiceConnected refresh the UI; otherwise refresh it at once.
                if (!serviceBound)
                {
                    serviceStarting = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateNowPlayingUi();
                }
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found.
     */
    private void setTrackTitle(String name)
    {
        statusText = name;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(name);
        }
    }

    /**
     * Maps the ringtone types used here (1, 2 and 4) to their display names; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        String name;

        switch (type)
        {
            case 1:
                name = getString(R.string.ringtone);
                break;

            case 2:
                name = getString(R.string.notification_sound);
                break;

            case 4:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * Starts a fresh expansion of the resource track list. The builder's playlist, with its path,
     * modes and owner, is published through setCurrentPlaylist before the EXPAND intent goes out.
     * The intent names the four resource arrays and asks the manager to save afterwards, and the
     * result comes back as PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING, both of which
     * remove the progress spinner.
     */
    private void refreshPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev647204.app656641.Radio187096.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio187096_PlaylistManager.class);
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
        b.path = "Radio187096/radio_playlist_656641_647204_187096";
        b.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Shuffle comes from getPlaylistMode, so the current list's shuffle setting carries into
        // the rebuilt one.
        b.shuffleMode = getPlaylistMode();
        b.repeatMode = Playlist.RepeatMode.OFF;
        b.ownerClassName = getClass().getName();
        Radio187096_PlaylistManager.setCurrentPlaylist(b.build());
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio187096_track_files);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio187096_track_titles);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio187096_track_descriptions);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio187096_track_types);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME",
                "Radio187096_playlist.json");
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        // Put ProgressBar in menubar
        showRefreshProgress();
    }

    /**
     * Creates the adapter the first time (this activity is its context and both listeners), and on
     * later calls points the existing adapter at the new playlist.
     */
    void refreshAdapter()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_radio187096));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scroll to last item we saw
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                // listIndex is written by savePlaylistState; with nothing saved the list starts at
                // row 0.
                int savedListIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(savedListIndex);
                }
            }

            // Same start rule as in onServiceConnected. For example, when the service connected
            // before the playlist existed, this is the call that plays track 0.
            if (autoPlayPending && playlist != null && audioService != null)
            {
                boolean isServicePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !isServicePlaylist)
                {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Order of precedence: the activity's playlist, then the service's shuffle mode, then
     * SEQUENTIAL when neither exists.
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
            else
            if (audioService != null)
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

    /**
     * Stores the top row, the playlist state's name and the current index in the activity's
     * private preferences; nothing is saved before the layout manager exists.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            // Save the first completely visible item, or the very top one.
            int topListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is wholly visible, for
            // example an empty list, and 0 is stored instead.
            if (topListIndex == -1)
            {
                topListIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", topListIndex);

                    // Save details about the current playlist.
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
     * Most UI updates and all service broadcasts are ignored unless this is true.
     */
    private boolean isPlayingThisPlaylist()
    {
        // True if the service is using the same tracks as this activity.
        return audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // Before Android M the permission is granted at install, so no runtime check is needed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Settings.System.canWrite(this);
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE, as on
        // Wi-Fi-only devices, blocks the ringtone option.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Swaps the refresh item for an indeterminate progress view. If the menu has not been created
     * yet, the request is recorded in startProgressWhenReady and onCreateOptionsMenu applies it.
     */
    private void showRefreshProgress()
    {
        // Set up a ProgressBar in the ActionBar in place of the refresh icon.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * A null action view restores the refresh icon; clearing the flag keeps a later menu creation
     * from bringing the spinner back.
     */
    void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service plays this playlist. With a current track it shows the title
     * (only when no title view is cached yet), the position, and restarts the once-a-second
     * updater while playing; without one the time reads "0:00". The buttons follow the service's
     * playing flag.
     */
    void updateNowPlayingUi()
    {
        if (audioService != null &&
            isPlayingThisPlaylist())
        {
            if (audioService.hasCurrentTrack())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int trackPosition = audioService.getPosition();
                if (trackPosition != -1)
                {
                    setCurrentTimeText(TimeFormatter.format(trackPosition));
                }
                else
                {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying() && currentTimeView != null)
                {
                    // Removing any pending copy first keeps repeated calls from starting a second
                    // update chain on this view.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Publishes the activity's playlist to the manager and asks it to save under the same file
     * name loadPlaylist reads; the PLAYLIST_SAVED reply needs no action.
     */
    private void savePlaylist()
    {
        // Save the playlist so we don't have to read it from raw resources again.
        Intent intent = new Intent("com.mivorio.dev647204.app656641.Radio187096.PlaylistManager.action.SAVE",
                null,
                this,
                Radio187096_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME",
                "Radio187096_playlist.json");
        Radio187096_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView's -1 for a row being removed, are ignored.
        if (position >= 0)
        {
            playTrack(position);
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // The group id carries the action and the item id carries the row position;
        // onContextItemSelected switches on the group and reads the position back from the item
        // id. An invalid position adds nothing. The ringtone entry also needs telephony.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (allowRingtone && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotification)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarm)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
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

    /**
     * The answer comes from the shared static checker.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
        // result code is not consulted; the permission is read again directly. If granted, the
        // pending request continues into the storage permission step; if not, it is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1)
                {
                    saveTrackWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play, pause and stop send intents to the service. Prev and next
     * move the service when it plays this playlist; otherwise they only move the local selection
     * and redraw the rows, without starting playback. Shuffle toggles, and repeat cycles.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // The play button hands over the activity's playlist first, so the service
                    // plays the current index of this list; with no playlist, index 0 is sent.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    int index = playlist != null ?
                            playlist.getCurrentIndex() :
                            0;
                    intent.putExtra("com.mivorio.dev647204.app656641.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 3);
                    startService(intent);
                }
            }
            else
            if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else
            if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else
            if (id == R.id.prev)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        // Select the previous track and rebuild to show it.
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
            else
            if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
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
            else
            if (id == R.id.indicator_shuffle)
            {
                // Any mode other than SEQUENTIAL counts as shuffled, so the toggle always turns it
                // off in that case.
                Playlist.ShuffleMode mode = getPlaylistMode();
                // SEQUENTIAL is the only non-shuffle mode.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else
            if (id == R.id.indicator_repeat)
            {
                // Cycle: OFF to ONE_TRACK, to ALL_TRACKS, back to OFF. With no playlist the cycle
                // starts from OFF, so the service still gets ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode)
                {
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

    /**
     * The item id is the row position set in onCreateItemContextMenu; -1 skips the switch and goes
     * to the superclass. Each known group counts as handled even if its guard stops it, for
     * example when the ringtone switch is off. An unknown group returns the superclass's answer
     * directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean itemHandled = false;

        int menuItemIndex = item.getItemId();
        if (menuItemIndex != -1)
        {
            switch (item.getGroupId())
            {
                // Groups 1 to 3 are ringtone, notification and alarm. Write-settings access is
                // checked first and requested through the settings screen if missing; the storage
                // permission step follows in saveTrackWithPermission.
                case 1:
                    if (allowRingtone)
                    {
                        if (canWriteSettings())
                        {
                            saveTrackWithPermission(ContextMenu.FIRST,
                                menuItemIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(ContextMenu.FIRST,
                                    menuItemIndex);
                        }
                    }
                    break;

                case 2:
                    if (allowNotification)
                    {
                        if (canWriteSettings())
                        {
                            saveTrackWithPermission(ContextMenu.FIRST + 1, menuItemIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(ContextMenu.FIRST + 1,
                                    menuItemIndex);
                        }
                    }
                    break;

                case 3:
                    if (allowAlarm)
                    {
                        if (canWriteSettings())
                        {
                            saveTrackWithPermission(ContextMenu.FIRST + 2, menuItemIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(ContextMenu.FIRST + 2,
                                    menuItemIndex);
                        }
                    }
                    break;

                case 4:
                    if (allowShare)
                    {
                        String toShare = "";
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem currentItem = playlist.getItem(menuItemIndex);
                            if (currentItem != null)
                            {
                                // Falls back to "listening to" plus the app name when the item has
                                // neither title nor URI.
                                toShare = buildNowPlayingText(currentItem);
                                if (toShare.length() == 0)
                                {
                                    toShare = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, themeColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, toShare);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;

                // Stores the item and shows progress dialog 3; onPrepareDialog starts the actual
                // fetch.
                case 6:
                    if (playlist != null)
                    {
                        AudioItem currentItem = playlist.getItem(menuItemIndex);
                        if (currentItem != null)
                        {
                            currentItem.trackType.isLiveStream();
                            gettingTrackItem = currentItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Groups 11 and 12 queue a download of a downloadable, non-live item. They differ
                // only in the last argument, which matches the AUTOPLAY extra used when no cache
                // service is bound and the download is sent as an intent instead.
                case 11:
                    if (playlist != null)
                    {
                        AudioItem currentItem = playlist.getItem(menuItemIndex);
                        // Never download a live stream.
                        if (currentItem != null && currentItem.isDownloadable() && !currentItem.trackType.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(currentItem.uri, false, true);
                            }
                            else
                            {
                                // Start the service.
                                Intent intent = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", currentItem.uri);
                                intent.putExtra("com.mivorio.dev647204.app656641.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null)
                    {
                        AudioItem currentItem = playlist.getItem(menuItemIndex);
                        if (currentItem != null && currentItem.isDownloadable() && !currentItem.trackType.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(currentItem.uri, false, false);
                            }
                            else
                            {
                                // Start the service.
                                Intent intent = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", currentItem.uri);
                                intent.putExtra("com.mivorio.dev647204.app656641.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs a bound cache service; without one nothing happens.
                case 13:
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem currentItem = playlist.getItem(menuItemIndex);
                        if (currentItem != null)
                        {
                            cacheService.cancel(currentItem.uri);
                        }
                    }
                    break;

                case 14:
                    playTrack(menuItemIndex);
                    break;

                case 15:
                    playTrack(menuItemIndex);
                    break;

                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing; other rows are ignored.
                case 16:
                    if (audioService != null)
                    {
                        if (playlist != null &&
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(menuItemIndex))
                        {
                            audioService.playerType = 3;
                            audioService.setCachingEnabled(false);

                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null)
                    {
                        if (playlist != null &&
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(menuItemIndex))
                        {
                            audioService.playerType = 3;
                            audioService.setCachingEnabled(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // If the row is the service's current track, the player is released first. The
                // cache progress for the row's URI is then reset to 0 when a cache service is
                // bound. The rows are redrawn only when one of these steps ran.
                case 18:
                    if (audioService != null && playlist != null)
                    {
                        boolean deleteDone;
                        if (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(menuItemIndex))
                        {
                            // Release the player before deleting the track it is using.
                            audioService.playerType = 3;
                            audioService.setCachingEnabled(false);
                            audioService.releasePlayer();

                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(menuItemIndex), 0);
                            }
                            deleteDone = true;
                        }
                        else
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(menuItemIndex), 0);
                            deleteDone = true;
                        }
                        else
                        {
                            deleteDone = false;
                        }

                        if (deleteDone)
                        {
                            // Rebuild to show state change.
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the row's cached file through the bound service, or by a DELETE intent
                // to AudioCacheService when none is bound.
                case 19:
                    if (playlist != null)
                    {
                        AudioItem currentItem = playlist.getItem(menuItemIndex);
                        if (currentItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.delete(currentItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI",
                                        currentItem.uri);
                                // Start the service.
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            itemHandled = true;
        }

        return itemHandled ||
                super.onContextItemSelected(item);
    }

    /**
     * Setup order: controls, recycler, restored state, then the playlist source, the ad, the
     * rotation and the colors. The receivers that deliver playlist results are registered later,
     * in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio187096_activity_title);

        // Inflate the layout for the ViewStub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // The recycler is used without null checks in several places, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
        {
            themeColor = AppInfo.getThemeColor(this);
        }

        boolean restoringTrackInfo = false;
        if (savedInstanceState != null)
        {
            // The keys read here match those written in onSaveInstanceState, including
            // "LastBad7Html".
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // Restoring counts as true when a fetch was in progress or the info dialog was up.
            restoringTrackInfo = gettingTrackItem != null || showingTrackInfo;

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Don't auto play if we are just rotating.
        autoPlayPending = savedInstanceState == null;

        // If the manager is already loading or expanding, for example for the instance before a
        // rotation, no second request is sent; its result arrives through the receiver registered
        // in onStart.
        if (!Radio187096_PlaylistManager.isLoadingOrExpanding(this))
        {
            // An expandable list is loaded through the manager and gets the refresh action.
            // Otherwise the playlist is built synchronously from the four resource arrays and
            // shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio187096_track_types, R.array.Radio187096_track_files);
            if (playlistExpandable)
            {
                needsRefreshAction = true;

                // Use the saved playlist if it is less than a day old, or any saved one while restoring track info.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ?
                        86400000L :
                        0L);
            }
            else
            {
                // Nothing to expand: build the playlist from the resources.
                Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
                b.path = "Radio187096/radio_playlist_656641_647204_187096";
                Playlist.PlaylistBuilder builder = b.fromResources(this,
                        R.array.Radio187096_track_files,
                        R.array.Radio187096_track_titles,
                        R.array.Radio187096_track_descriptions,
                        R.array.Radio187096_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                // Create adapter and link it to the recyclerView
                refreshAdapter();
            }
        }
        else
        {
            // On a fresh create the flags are worked out here; after recreation the restored
            // values are kept.
            if (savedInstanceState == null)
            {
                needsRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Radio187096_track_types, R.array.Radio187096_track_files);
            }

            // A running expansion gets its spinner back, deferred until the menu exists if needed.
            if (Radio187096_PlaylistManager.isExpanding(this))
            {
                // Put ProgressBar in menubar
                showRefreshProgress();
            }
        }

        setVolumeControlStream(3);  // music stream

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            // Recorded from the default display when available.
            lastRotation = display.getRotation();
        }

        // -1 takes the colors from the toolbar theme until a swatch arrives.
        applyToolbarColor(-1);
    }

    /**
     * Two managed dialogs. Dialog 2 is the track info view, built once and refilled by
     * onPrepareDialog each time it is shown; dialog 3 is the indeterminate progress shown while
     * info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 2:
            {
                // Track info dialog with our custom layout.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int positiveButton)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;

            case 3:
            {
                // Progress dialog while getting track info.
                ProgressDialog dialog1 = new ProgressDialog(this);
                dialog = dialog1;
                dialog1.setMessage(getString(R.string.getting_track_info));
                dialog1.setIndeterminate(true);
                dialog1.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling progress dialog 3 stops the fetch task and removes the
                        // dialog, so the next showDialog(3) creates a new one and onPrepareDialog
                        // starts a fresh fetch.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;

            default:
            {
                dialog = super.onCreateDialog(id);
            }
            break;
        }

        return dialog;
    }

    /**
     * Share is pinned to the action bar with its icon, or removed when hidden. The refresh item is
     * kept only when needsRefreshAction is set; its reference is what showRefreshProgress and
     * hideRefreshProgress change, and a spinner asked for earlier is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needsRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Show progress that was requested before the menu existed.
            if (startProgressWhenReady)
            {
                showRefreshProgress();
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
    protected void onDestroy()
    {
        // Cancels any info fetch still running and drops the service reference; unbinding and
        // receiver removal already happened in onStop.
        super.onDestroy();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;

        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean itemHandled;
        switch (item.getItemId())
        {
            // Share text comes from the service's now-playing text (not the no_track placeholder)
            // plus the URI when the item allows it; without a current service track, from the
            // playlist's current item; and as a last fallback, "listening to" plus the app name.
            case R.id.share:
            {
                String shareString = "";
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 &&
                        !trackName.equals(getString(R.string.no_track)))
                    {
                        shareString = getString(R.string.listening_to, trackName);
                    }

                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.showsUrl())
                    {
                        if (shareString.length() > 0)
                        {
                            shareString += " ";
                        }
                        shareString += item1.uri;
                    }
                }
                else
                if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareString = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (shareString.length() == 0)
                {
                    shareString = getString(R.string.listening_to,
                            AppInfo.getAppName(this, themeColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                startActivity(shareIntent);

                itemHandled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                itemHandled = true;
                break;
            // The list position is saved first so that refreshAdapter can scroll back to it after
            // the rebuilt playlist arrives.
            case R.id.refresh:
                // Save the list position before the playlist is rebuilt.
                savePlaylistState();
                refreshPlaylist();
                itemHandled = true;
                break;
            // The shuffle items return false, so the superclass also sees them after the mode is
            // set.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                itemHandled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                itemHandled = false;
                break;
            // The repeat items are handled only when a playlist exists; otherwise they go to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemHandled = true;
                    break;
                }
                itemHandled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                    break;
                }
                itemHandled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                    break;
                }
                itemHandled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;
            default:
                itemHandled = false;
                break;
        }

        return itemHandled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The list position and playback state are saved on every pause, so refreshAdapter can
        // restore them later.
        savePlaylistState();

        retainingConfig = false;
    }

    /**
     * Dialog 2: each of the artist, album, year, Shoutcast and description rows shows its heading,
     * divider line and text only when the value is non-empty, and the title falls back to
     * track_has_no_title. Dialog 3: the info fetch for gettingTrackItem starts here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
            {
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        if (trackTitle != null && trackTitle.length() > 0)
                        {
                            textView.setText(trackTitle);
                        }
                        else
                        {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View label = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0)
                    {
                        if (label != null)
                        {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (label != null)
                        {
                            label.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    label = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0)
                    {
                        if (label != null)
                        {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (label != null)
                        {
                            label.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    label = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0)
                    {
                        if (label != null)
                        {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (label != null)
                        {
                            label.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    label = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0)
                    {
                        if (label != null)
                        {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (label != null)
                        {
                            label.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    label = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0)
                    {
                        if (label != null)
                        {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Move to saved scroll position.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posting the scroll lets the dialog lay out its text first, so
                                // the saved offset lands in content that exists.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (label != null)
                        {
                            label.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;

            case 3:
            {
                // This dialog shows that we are getting track info.
                final AudioItem item = gettingTrackItem;
                if (item != null)
                {
                    // A live stream is queried remotely for Shoutcast info, unless its URI equals
                    // lastBadHtml; then empty info is shown at once without a request.
                    if (item.trackType.isLiveStream())
                    {
                        if (isNewErrorHtml(item.uri))
                        {
                            gettingTrackItem = item;
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(new TrackInfoTaskCallback()
                            {
                                @Override
                                public void onTrackInfo(ShoutcastInfo info)
                                {
                                    showTrackInfo(item, info);
                                }
                            });
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                        else
                        {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                    else
                    {
                        gettingTrackItem = item;
                        TrackInfoListener listener = new TrackInfoListener()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo info)
                            {
                                // A file without tags has a blank artist, album and year.
                                final TrackInfo tags = info != null ? info : new TrackInfo();
                                final String title = tags.title, artist = tags.artist, album = tags.album, year = tags.year;
                                trackInfoTask = null;
                                gettingTrackItem = null;
                                removeDialog(3);
                                trackTitle = title != null && title.length() > 0 ? title : item.title;
                                trackArtist = artist;
                                trackAlbum = album;
                                trackYear = year;
                                trackShoutcast = "";
                                trackDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };

                        // Asset tracks are read from an AssetFileDescriptor at folder/uri when the
                        // playlist has a non-empty folder, otherwise at the URI itself; all other
                        // tracks go through the remote task.
                        if (item.isAsset())
                        {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                            trackInfoTask = task;
                            try
                            {
                                String uriStr = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                String fileName = folder != null && !"".equals(folder) ?
                                        folder + "/" + uriStr :
                                        uriStr;

                                task.execute(getAssets().openFd(fileName));
                            }
                            catch (IOException e)
                            {
                                // If the asset cannot be opened, the dialog still shows what the
                                // item itself provides, through setTrackInfo with no Shoutcast
                                // info.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            // Show what we know about the track without its metadata.
                                            removeDialog(3);
                                            setTrackInfo(item, null);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else
                if (handler != null)
                {
                    // With no item to fetch, the progress dialog is removed in a posted runnable,
                    // which runs after this callback returns.
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Nothing to get info for.
                            removeDialog(3);
                        }
                    });
                }
            }
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the ContextMenu.FIRST offset chosen in saveTrackWithPermission. A grant
     * sets the matching ringtone type for the pending row; a denial or an empty result array does
     * nothing. Pending values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case ContextMenu.FIRST:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, 1);
                }
                break;
            case ContextMenu.FIRST + 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, 2);
                }
                break;
            case ContextMenu.FIRST + 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // We don't need this any more.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only an expandable playlist reacts. If the manager last expanded it, a new expansion
        // runs; if it was saved, it is reloaded when less than a day old. Other statuses change
        // nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Radio187096_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                refreshPlaylist();
            }
            else
            if (status == PlaylistStatus.SAVED)
            {
                // Reload the saved playlist unless it is more than a day old.
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is keeping state; onPause resets the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle b)
    {
        super.onSaveInstanceState(b);

        if (gettingTrackItem != null)
        {
            b.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        b.putString("LastBad7Html", lastBadHtml);
        b.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is written and a restore gets 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                b.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        b.putString("TrackInfoTitle", trackTitle);
        b.putString("TrackInfoAlbum", trackAlbum);
        b.putString("TrackInfoArtist", trackArtist);
        b.putString("TrackInfoYear", trackYear);
        b.putString("TrackInfoShoutcast", trackShoutcast);
        b.putString("TrackInfoDescription", trackDescription);

        b.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        b.putBoolean("NeedRefreshAction", needsRefreshAction);

        b.putBoolean("PlaylistIsExpandable", playlistExpandable);

        b.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The play mode is read again on every start.
        playerType = PodcastPreferences.getPlayMode(this);

        // If not bound to service, bind it now.
        if (!serviceBound && !serviceStarting)
        {
            serviceStarting = true;

            Intent intent = new Intent("com.mivorio.dev647204.app656641.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // nulls the field, so each start registers it once.
        if (audioServiceReceiver == null)
        {
            // Register to receive status changes from service.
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
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev647204.app656641.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev647204.app656641.Radio187096.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev647204.app656641.Radio187096.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev647204.app656641.Radio187096.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev647204.app656641.Radio187096.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev647204.app656641.Radio187096.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // audioService survives onStop, so after a restart this can refresh the UI with the old
        // reference before the new connection arrives; on first start it does nothing.
        updateNowPlayingUi();
    }

    @Override
    protected void onStop()
    {
        // Stopping both possible updater chains and the blinker, then forcing the time view
        // visible, leaves no timers running while the activity is hidden.
        super.onStop();
        if (seekBar != null) seekBar.removeCallbacks(progressUpdater);
        if (currentTimeView != null) currentTimeView.removeCallbacks(progressUpdater);
        if (blinker != null) blinker.stop();
        if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);

        // The playlist is saved only when expandable and when the manager is not already saving or
        // expanding.
        if (playlistExpandable && !Radio187096_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds when bound or still binding, then clears both flags so onStart binds again.
        if (serviceBound || serviceStarting)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped, so later updates look them up again and updateNowPlayingUi
        // rewrites the title.
        trackTitleView = null;
        seekBar = null;

        // Remove ProgressBar in title bar, if it was added.
        hideRefreshProgress();
    }

    /**
     * A swatch of -1 means none was found, so the controls background is left alone; the text
     * color goes to applyToolbarColor, where -1 means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        if (swatchColor != -1)
        {
            controlsBackgroundColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts; neither changes anything
     * here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev647204.app656641.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's replies: loaded, not loaded, expanded, saved and error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev647204.app656641.Radio187096.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // The service takes the new playlist unless it is playing different tracks.
                boolean isCurrentPlaylist = true;
                if (audioService == null ||
                    audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                {
                    isCurrentPlaylist = false;
                }

                // Get the repeat and shuffle modes we want to use.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio187096_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    // Apply repeat and shuffle modes.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    // The loaded list is written back, which refreshes the saved file's age.
                    savePlaylist();

                    if (isCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    showsArtwork();
                    showsElapsedTime();
                    updateNowPlayingUi();

                    // A paused service on this list resumes blinking, as in onServiceConnected.
                    if (audioService != null &&
                        isPlayingThisPlaylist() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                    usesCache();
                }
            }
            else
            if ("com.mivorio.dev647204.app656641.Radio187096.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved playlist, so build a new one: a broadcast will be sent when ready.
                refreshPlaylist();
            }
            else
            if ("com.mivorio.dev647204.app656641.Radio187096.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same adoption steps as for a loaded playlist, without the save, which the EXPAND
                // request already asked for. The spinner is removed even if no playlist came back.
                boolean isCurrentPlaylist = true;
                if (audioService == null ||
                    audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                {
                    isCurrentPlaylist = false;
                }

                // Get the repeat and shuffle modes we want to use.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio187096_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    // Apply repeat and shuffle modes.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    if (isCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    usesCache();
                }

                hideRefreshProgress();  // remove ProgressBar
            }
            else
            if ("com.mivorio.dev647204.app656641.Radio187096.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do once the playlist is saved.
            }
            else
            if ("com.mivorio.dev647204.app656641.Radio187096.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR_EXPANDING needs handling: it removes the spinner that refreshPlaylist
                // started.
                String statusText = intent.getStringExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();  // remove ProgressBar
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
            usesCache();
        }
    }

    /**
     * Every service broadcast is ignored unless the service plays this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (isPlayingThisPlaylist())
            {
                if ("com.mivorio.dev647204.app656641.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateText = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 0);
                    // State names that are not real PlaybackState values are dropped before
                    // valueOf.
                    if (!AudioService.PlaybackState.isName(stateText)) return;
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                    switch (state)
                    {
                        // Preparing shows the new title and the pause button, stops the blink, and
                        // resets the time to 0.
                        case Preparing:
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        // Stopped resets the time, shows play and stops the blink. The title is
                        // cleared unless statusText is null or already the no_track placeholder.
                        case Stopped:
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                            break;

                        // Playing goes through updateNowPlayingUi, which also restarts the
                        // once-a-second updater.
                        case Playing:
                            showsArtwork();
                            showsElapsedTime();
                            updateNowPlayingUi();

                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused shows play and starts the blink, which keeps running until
                        // another state or onStop stops it.
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinker != null)
                            {
                                blinker.start();
                            }
                            break;

                        default:
                            break;
                    }

                    // Rebuild list to show new icon for currently-playing track.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                if ("com.mivorio.dev647204.app656641.broadcast.POSITION_CHANGED".equals(action))
                {
                    // A missing SEEK_POSITION extra reads as 0, which shows "0:00".
                    if (seekBar != null)
                    {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev647204.app656641.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        showsElapsedTime();
                        int seekPosition = intent.getIntExtra("com.mivorio.dev647204.app656641.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                }
                else
                if ("com.mivorio.dev647204.app656641.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    showsNowPlayingText();
                    String title = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.NOW_PLAYING_TEXT");

                    // An empty or missing text shows the no_track placeholder. A non-empty text
                    // becomes empty when the service is stopped and statusText holds something
                    // other than the placeholder.
                    if (title == null || title.length() == 0)
                    {
                        title = getString(R.string.no_track);
                    }
                    else
                    {
                        // Keep a status message that was set while stopped.
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            title = "";
                        }
                    }

                    setTrackTitle(title);
                }
                else
                if (!"com.mivorio.dev647204.app656641.broadcast.TRACK_CHANGED".equals(action) &&
                    "com.mivorio.dev647204.app656641.broadcast.ERROR".equals(action))
                {
                    String msg = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.ERROR_MESSAGE");
                    if (msg != null)
                    {
                        setTrackTitle(msg);
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache entries of every playlist row with the real files and the service's
     * playback, in the background. radio must be set before execute because doInBackground
     * dereferences it. The result says whether any entry changed, and onPostExecute redraws the
     * rows only then.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
    {
        Radio187096 radio;

        @Override
        protected final Boolean doInBackground(Object... params)
        {
            boolean somethingChanged;

            if (radio.playlist != null && radio.cacheService != null)
            {
                boolean cachingEnabled = CachePreferences.isCachingEnabled();
                boolean downloadQueuedFiles = CachePreferences.isAutoDownloadEnabled();

                if (radio.audioService != null)
                {
                    // Outside the service's playlist, an empty item stands in for the current
                    // track, so no row matches it.
                    boolean isServicePlaylist = radio.playlist.matches(radio.audioService.getPlaylist());
                    // An empty item matches no track when this is not the service's playlist.
                    AudioItem currentTrack = isServicePlaylist ?
                            radio.audioService.getCurrentItem() :
                            AudioItem.empty();

                    int count = radio.playlist.size();
                    somethingChanged = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.matches(currentTrack);

                            // Rows with no cache entry skip the cache checks but can still have
                            // their state set below when they are the current track.
                            if (radio.cacheService.contains(uri))
                            {
                                CacheItem cacheItem = radio.cacheService.getItem(uri);

                                // Item was marked as cached, but caching is off or the file no longer exists.
                                if (cacheItem.cached && !(cachingEnabled && radio.cachedFileExists(uri)))
                                {
                                    radio.cacheService.setDownloaded(uri, false);
                                    somethingChanged = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only when auto-download is on
                                // and the item is downloadable and not a live stream.
                                if (downloadQueuedFiles && state == CacheItem.CacheState.QUEUED)
                                {
                                    // Never download a live stream.
                                    if (item.isDownloadable() && !item.trackType.isLiveStream())
                                    {
                                        radio.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else
                                if ((state == CacheItem.CacheState.PLAYING ||
                                     state == CacheItem.CacheState.STREAMING) &&
                                    (!isServicePlaylist || !isCurrentTrack))
                                {
                                    radio.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    somethingChanged = true;
                                }
                            }

                            // The current track gets STREAMING or PLAYING while the service plays,
                            // or PAUSED while it is paused; when stopped, its entry is left as is.
                            if (isServicePlaylist && isCurrentTrack)
                            {
                                if (radio.audioService.isPlaying())
                                {
                                    if (radio.audioService.isStreaming())
                                    {
                                        radio.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        somethingChanged = true;
                                    }
                                    else
                                    {
                                        radio.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        somethingChanged = true;
                                    }
                                }
                                else
                                if (radio.audioService.isPaused())
                                {
                                    radio.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    somethingChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // With no service, only the cached flags are checked against the files.
                    int count = radio.playlist.size();
                    somethingChanged = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (radio.cacheService.contains(uri) &&
                                radio.cacheService.getItem(uri).cached &&
                                !(cachingEnabled && radio.cachedFileExists(uri)))
                            {
                                radio.cacheService.setDownloaded(uri, false);
                                somethingChanged = true;
                            }
                        }
                    }
                }
            }
            else
            {
                if (radio.playlist != null)
                {
                    AudioCacheService service = radio.cacheService;
                }
                // Without a playlist or a cache service there is nothing to reconcile.
                somethingChanged = false;
            }

            return somethingChanged;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Boolean somethingChanged)
        {
            // A cancelled task, or one that changed nothing, leaves the rows alone.
            if (!isCancelled() && somethingChanged && radio.recyclerView != null)
            {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
