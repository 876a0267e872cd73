/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives a bound
 * AudioService by sending it command intents. The playlist is either built at once from four
 * resource arrays, or loaded and expanded by Radio187101_PlaylistManager, whose results come back
 * as broadcasts to PlaylistManagerReceiver. The service is bound in onStart and unbound in onStop,
 * and its state broadcasts reach AudioServiceReceiver, which updates the title, the elapsed time,
 * the play and pause buttons and the blinking time. A track's context menu can set it as a sound
 * through SetRingtoneService after a write-settings step and a storage-permission step, share it,
 * or open a track-info dialog filled by background tasks. The playlist field, the audioService
 * reference and the pending permission type and track position are state shared by the callbacks.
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
 * Activity that is its own click listener for the control buttons and the item-click and
 * context-menu listener for its PlaylistAdapter, so list taps and context selections all return to
 * methods of this class.
 */
public class Radio187101 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean isFirstRun = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it about this activity
     * with the "material" argument.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Last swatch colour other than -1 passed to onToolbarSwatchReady; it becomes the background
     * of the music_controls layout.
     */
    private int swatchColor;
    /**
     * Last text given to setTrackTitleText, kept even when the view is missing; it is saved under
     * "StatusText", shown again on recreate, and compared with the no_track string to decide
     * whether a stop should blank the title.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and set to null in onDestroy;
     * onServiceDisconnected leaves it as it is and clears only serviceBound, so each use checks
     * for null on its own.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set by cacheConnection; when it is null, the cache actions of the context menu send intents
     * to AudioCacheService instead of calling it.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background cache-state pass; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of the track-info dialog (id 2); onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info description; it is saved across recreation, applied again
     * after layout by a posted scrollTo, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;

    /**
     * The track-info fields are filled by applyTrackInfo or restored from the saved Bundle, and
     * onPrepareDialog reads them; a null or empty field hides that section's heading, divider and
     * text.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * Track whose info is being fetched: set by context group 6 before showDialog(3), read when
     * dialog 3 is prepared, and saved as "GettingTrackInfo" so that a recreated activity starts
     * the fetch again.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info task; canceling dialog 3 cancels it, onDestroy cancels it too, and
     * showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a track uri in hasNewTrackInfo: a live stream whose uri equals it skips the
     * remote fetch and shows empty info; it is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist the playlist manager must expand; it
     * decides whether onCreate loads asynchronously, whether onRestart reloads and whether onStop
     * saves.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh create with no saved Bundle; the first of onServiceConnected and
     * refreshAdapter that sees both a playlist and a service may start track 0, and then clears
     * it.
     */
    private boolean needsInitialLoad;
    /**
     * Set true when a non-configuration instance is retained and false in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, kept only while needsRefresh is true; when it is null,
     * showRefreshProgress records the request in progressPending instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a showRefreshProgress call made before the options menu existed, so that
     * onCreateOptionsMenu can repeat it; it is saved under "StartProgressWhenActionReady".
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item; it is set when the playlist is expandable
     * and saved under "NeedRefreshAction".
     */
    private boolean needsRefresh;
    /**
     * True while the track-info dialog is meant to be visible; the dialog's OK button and its
     * cancel clear it, and onPrepareDialog fills the view only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist; when the service already holds a matching playlist, this field is
     * pointed at the service's object so both share one current index and state.
     */
    private Playlist playlist;
    private CacheHelper playbackPoller;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Stays -1 until onCreate fills it from AppInfo.getThemeColor; the share fallback text passes
     * it to AppInfo.getAppName.
     */
    int stationId = -1;
    /**
     * Request type 1, 2 or 3 (ringtone, notification, alarm) or -1 for none; together with
     * pendingTrackPosition it survives the rationale dialog, the system settings screen and the
     * permission prompt, and each path resets both to -1 when it ends.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackPosition = -1;
    /**
     * Read from PodcastPreferences.getPlayMode on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast, created lazily and reused, so a new message replaces the text on screen instead
     * of queueing another toast.
     */
    private Toast toast = null;
    /**
     * Both colours are replaced by applyToolbarTheme, which onCreate calls with -1 and
     * onToolbarSwatchReady calls again.
     */
    private int toolbarColor = -536870913;
    private int toolbarAccentColor = -536870913;
    /**
     * serviceBound becomes true in onServiceConnected; serviceBinding becomes true when
     * bindService is called. Together they stop onStart from binding twice and tell onStop whether
     * it must unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * The allow flags gate context entries: while one is false its entry is not added to the menu,
     * and a selection in its group does nothing.
     */
    private boolean allowRingtone = false;
    private boolean allowNotification = false;
    private boolean allowAlarm = false;
    private boolean allowShare = true;
    private boolean showShareAction = true;
    /**
     * Flipped on each blink tick, so the time text alternates between visible and invisible.
     */
    private boolean blinkOn = false;
    /**
     * Created when the activity is constructed and used to post dialog work from task callbacks to
     * its looper.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The service returns a binder holding a reference to itself; get() may give null,
            // which the checks below allow for.
            ServiceBinder sBinder = (ServiceBinder)binder;
            audioService = (AudioService)sBinder.serviceReference.get();
            serviceBound = true;
            // The UI is refreshed before the playlists are reconciled, so controls show the
            // service's state at once after binding.
            refreshPlaybackUi();

            // When the service is already paused on this playlist at reconnect, the time starts
            // blinking again just as a Paused broadcast would make it.
            if (audioService != null && isPlayingThisPlaylist() &&
                audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            if (playlist != null && audioService != null)
            {
                // A non-empty service playlist that matches is adopted, so activity and service
                // work on one object and the adapter is rebound to it; an empty or missing one is
                // replaced by ours. A non-empty, non-matching one is left alone and the service
                // keeps playing its own list.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.matches(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        // Each place in this class that hands the service a playlist also sets
                        // playerType to 3 and, in most of them, turns off auto-play.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Initial start rule: `&&` binds tighter than `||`, so track 0 plays when the
                // service is stopped, or when it is paused on a different playlist. A service
                // paused on this list, or playing any list, is left alone.
                if (needsInitialLoad)
                {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))
                    {
                        playTrack(0);
                    }
                    needsInitialLoad = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the bound flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder sBinder = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)sBinder.serviceReference.get();
            cacheBound = true;
            // The cache file is opened as soon as the cache service connects, so its items are
            // available to the cache actions.
            audioCacheService.openCache("Radio187101_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // A lost cache connection clears the bound flag and the poller.
            cacheBound = false;
            playbackPoller = null;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick flips visibility: with blinkOn false the text becomes invisible, and on
            // the next tick it shows again.
            if (timeCurrentView != null)
            {
                if (blinkOn)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    private Runnable positionUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // getPosition returns -1 when there is no position; the seek bar then receives
                    // -1 and the text shows "0:00".
                    int position = audioService.getPosition();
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

                    // The runnable posts itself again one second later only while the service is
                    // playing, so the updates stop by themselves once playback stops; onStop
                    // removes any pending post from both views.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(positionUpdater, 1000L);
                }
                else
                {
                    // Without a seek bar only the time text is updated, and the next tick is
                    // posted on the time view instead.
                    int position = audioService.getPosition();
                    if (position != -1)
                        setCurrentTimeText(TimeFormatter.format(position));
                    else
                        setCurrentTimeText("0:00");

                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(positionUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the text used for sharing one track. Example: title "Song", artist "Ann", no album,
     * year "1999" gives "Song (Ann, 1999)". A remote track then gets a space and its uri. With no
     * title only the uri is used. A non-empty result goes through the listening_to format string;
     * an empty one is returned as is.
     */
    private String formatTrackText(AudioItem track)
    {
        String share;
        if (track != null)
        {
            share = track.title;
            if (share != null && share.length() > 0)
            {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear)
                {
                    share += " (";
                    if (hasArtist)
                    {
                        share += artist;
                        if (hasAlbum) share += ", " + album;
                        if (hasYear) share += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        share += album;
                        if (hasYear) share += ", " + year;
                    }
                    else if (hasYear)
                    {
                        share += year;
                    }
                    share += ")";
                }

                // A track whose showsUrl is true gets its uri appended after a space, e.g. "Song
                // (Ann) http-uri".
                if (track.showsUrl())
                {
                    if (share.length() > 0)
                        share += " ";
                    share += track.uri;
                }
            }
            else
            {
                // With an empty title, the uri alone is shared and artist, album and year are
                // ignored.
                String uri = track.uri;
                if (uri != null && uri.length() > 0)
                    share = track.uri;
                else
                    share = "";
            }
        }
        else
        {
            share = "";
        }

        return share.length() == 0 ? "" : getString(R.string.listening_to, share);
    }

    private void handleStoragePermission(int permissionType, int pos)
    {
        // The pending type and position are stored first because the rationale dialog and the
        // permission prompt answer later, and onRequestPermissionsResult reads the position from
        // these fields.
        pendingPermissionType = permissionType;
        pendingTrackPosition = pos;
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale is shown only when the platform says the user refused earlier; the
            // positive button then asks again using the type as request code, and negative or
            // cancel clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // showConfirmDialog wires the same listener to OK and Cancel, so the
                        // button is told apart by `which`.
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Radio187101.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                pendingPermissionType);
                            break;
                        default:
                            pendingPermissionType = -1;
                            pendingTrackPosition = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingTrackPosition = -1;
                    }
                });
            }
            else
            {
                // The request code is the type itself, so cases 1 to 3 of
                // onRequestPermissionsResult map back to ringtone, notification and alarm.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionType);
            }
        }
        else
        {
            // Permission is already held: the sound is set at once, type 1 meaning ringtone, 2
            // notification and 3 alarm, and the pending fields are cleared because no callback
            // will come.
            switch (permissionType)
            {
            case 1:
                setAsRingtone(pos, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(pos, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(pos, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingPermissionType = -1;
            pendingTrackPosition = -1;
        }
    }

    private void loadPlaylist(long maxAgeMillis)
    {
        // Asks the playlist manager service to load the saved JSON playlist with the given maximum
        // age; the outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
        // PlaylistManagerReceiver, where the latter leads to expandPlaylist.
        Intent serviceIntent =
            new Intent("com.mivorio.dev647204.app656641.Radio187101.PlaylistManager.action.LOAD",
            null, this, Radio187101_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME",
            "Radio187101_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
        startService(serviceIntent);
    }

    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        // The task and pending item are cleared first, so the progress dialog's cancel listener
        // and onSaveInstanceState no longer see a fetch in flight.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            // Dialog work goes through the handler, so it runs on the handler's looper whatever
            // thread the task callback uses.
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The "getting track info" dialog is removed, not just dismissed, so the next
                    // request creates it anew and onPrepareDialog starts a fresh fetch.
                    removeDialog(3);
                    applyTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    // The flag must be true before showDialog(2), because onPrepareDialog fills
                    // the info view only when it is set.
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewTrackInfo(item.uri);
                }
            });
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        // The mode goes to both the activity's and the service's playlist, which can be different
        // objects when the service plays another list.
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;

        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;

        // The mode is saved by name under "PLAYLIST_MODE" in a private preference file shared
        // under the AudioActivity name; a null or empty message, as the menu callers pass, shows
        // no toast.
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
            showToast(message);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            // Repeat mode reaches the service through its setRepeatMode, then is stored on the
            // local playlist and saved under "REPEAT_MODE".
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) playlist.repeatMode = mode;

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
            showToast(message);
    }

    private void applyTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        // The empty ShoutcastInfo is compared by reference, so only the shared empty instance
        // counts as no info.
        if (info != null && info != ShoutcastInfo.empty())
        {
            String separator = System.getProperty("line.separator");
            // With a song title the dialog title gets a blank line and then the song, e.g.
            // "Station Name", two line separators, "Artist - Song"; otherwise it is the item title
            // alone.
            if (info.getSongTitle().length() > 0)
            {
                trackTitle = item.title + separator + separator + info.getSongTitle();
            }
            else
            {
                trackTitle = item.title;
            }

            // The stream block is one line each for status (online when status is not 0), current
            // and unique listeners, peak listeners, maximum listeners and bitrate, joined by the
            // platform line separator.
            trackShoutcast = new StringBuilder()
                .append(info.status != 0 ? getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline))
                .append(separator)
                .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                .append(separator)
                .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners)))
                .append(separator)
                .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners)))
                .append(separator)
                .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(info.bitrate)))
                .toString();
        }
        else
        {
            trackTitle = item.title;
            trackShoutcast = "";
        }
        // Artist, album and year are blanked each time, so those three sections of the dialog stay
        // hidden and only title, stream details and description can show.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        // Builds a two-button confirm dialog; back or a touch outside goes to the cancel listener
        // instead of the click listener.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    private void updatePlayPauseButtons(boolean starting)
    {
        // The pause button shows only when the caller reports playback starting and the service
        // holds this playlist; in all other cases the play button shows. Both buttons are looked
        // up lazily.
        boolean playing = (starting && isPlayingThisPlaylist());
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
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
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean isCached(String uri)
    {
        // True only when the cache service is bound, the uri is non-empty and a file exists at the
        // path the cache service gives for that uri.
        return audioCacheService != null && uri != null && uri.length() > 0 &&
            new File(audioCacheService.getPath(uri)).exists();
    }

    private boolean hasNewTrackInfo(String uri)
    {
        // False for a null uri or for the uri stored in lastBadHtml, which onPrepareDialog treats
        // as not worth fetching from the network.
        return uri != null && !uri.equals(lastBadHtml);
    }

    private void requestWriteSettingsPermission(int permissionType, int pos)
    {
        // The pending request is stored before the explanation dialog, so onActivityResult can
        // continue with the storage step after the system settings screen closes.
        pendingPermissionType = permissionType;
        pendingTrackPosition = pos;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    {
                        // The positive button opens the system "modify system settings" screen for
                        // this package with request code 50; onActivityResult picks up from there.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev647204.app656641"));
                        startActivityForResult(intent, 50);
                    }
                    break;
                default:
                    pendingPermissionType = -1;
                    pendingTrackPosition = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingTrackPosition = -1;
            }
        });
    }

    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Hands newPlaylist to the service while trying to keep the service's current track
        // selected in it; nothing happens without a service or a new playlist.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // Playlist.prepare is called before the service's playlist is compared with the
                // activity's.
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo((Object) playlist))
                {
                    // A service playlist that does not match the new one makes the method return
                    // early without handing it over, so the service keeps playing its other list.
                    if (!servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }
                    // The service's own index is kept when it points at the item being played; if
                    // it is -1 or points elsewhere, the new list is searched for the playing item,
                    // first as an item and then by its uri.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                        audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }
                    // Only a valid index is applied: e.g. a playing uri found at 6 makes 6 current
                    // in the new list, while -1 leaves the new list's index untouched.
                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }
                // The new list takes the service's playback state, so saved state and row
                // indicators match what is really playing.
                newPlaylist.state = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // The toast is made once with empty text and then reused by changing its text.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyToolbarTheme(int color)
    {
        // A colour of -1 means none was supplied, so the control colour is derived from the theme
        // named by the toolbar_theme attribute; if that attribute gives 0, the previous
        // toolbarColor stays.
        if (color == -1)
        {
            int themeRef = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeRef != 0)
            {
                toolbarColor = ThemeUtils.getControlColor(ThemeUtils.getToolbarColor(this, themeRef));
            }
        }
        else
            toolbarColor = color;

        // The accent colour starts as the toolbar colour and is replaced by a tint against the
        // theme's toolbar colour when the theme resolves.
        toolbarAccentColor = toolbarColor;

        int themeRef = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeRef != 0)
        {
            toolbarAccentColor = ThemeUtils.getTintColor(ThemeUtils.getToolbarColor(this, themeRef), toolbarColor);
        }

        // The colour is applied as a SRC_IN filter to the play, pause and stop images and as text
        // colour to the title and time, each skipped if its view is missing.
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null)
            playImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null)
            pauseImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        TextView track = (TextView)findViewById(R.id.track_title);
        if (track != null)
            track.setTextColor(toolbarColor);

        TextView time = (TextView)findViewById(R.id.time_current);
        if (time != null)
            time.setTextColor(toolbarColor);

        ImageView stopImage = (ImageView)findViewById(R.id.stop);
        if (stopImage != null)
            stopImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
    }

    private void setAsRingtone(int pos, int type)
    {
        // Checks run in order: external storage mounted, a playlist, a valid position, not a live
        // stream, and for ringtones a phone type other than PHONE_TYPE_NONE. Each failure shows a
        // long toast and stops.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                // An out-of-range position gives a null track and the "could not get selected
                // item" toast.
                AudioItem track = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;
                if (track != null)
                {
                    if (track.trackType.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!isNonGsmPhone() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        // Reached only for TYPE_RINGTONE when the device reports PHONE_TYPE_NONE;
                        // notification and alarm sounds are still allowed there.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The work is handed to SetRingtoneService with the item, the playlist
                        // folder and the sound type; its outcome comes back as a broadcast to
                        // SetRingtoneReceiver.
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.AUDIO_ITEM", track);
                        serviceIntent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(serviceIntent);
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
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // getRingtoneTypeName throws for types other than the three RingtoneManager constants,
            // and only those three reach this method.
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String text)
    {
        // The time view is looked up lazily and cached; onStop does not clear it, unlike the title
        // view and seek bar.
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    private void playTrack(int pos)
    {
        // The index is set on the activity's playlist before hand-over, so the service receives a
        // list already pointing at the chosen track.
        if (playlist != null) playlist.setCurrentIndex(pos);

        // The track comes from the adapter, so nothing plays if the adapter or the service is
        // missing; recyclerView must already exist.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(pos) : null;
        if (track != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // A play intent to the service's own class carries TRACK_INDEX, so the service starts
            // the given position of the playlist it was just handed.
            Intent serviceIntent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev647204.app656641.extra.TRACK_INDEX", pos);
            startService(serviceIntent);

            // Clearing the cached title view lets refreshPlaybackUi, which sets the title only
            // when that view is null, show the new track's now-playing text.
            trackTitleView = null;

            // When not bound, the same play intent is used to bind, and onServiceConnected
            // refreshes the UI once the connection exists.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    private void setTrackTitleText(String text)
    {
        // statusText is updated even if the view is not found, so saved state and the no_track
        // comparisons see the latest text.
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    private String getRingtoneTypeName(int type)
    {
        String name;
        // Maps the three RingtoneManager types to display names for error toasts; any other value
        // throws IllegalArgumentException.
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

    private void expandPlaylist()
    {
        // Asks the playlist manager to rebuild the playlist from the four resource arrays and save
        // it to the JSON file afterwards; the result arrives as PLAYLIST_EXPANDED, or ERROR with
        // status ERROR_EXPANDING.
        Intent serviceIntent = new Intent(
            "com.mivorio.dev647204.app656641.Radio187101.PlaylistManager.action.EXPAND",
            null, getApplicationContext(),
            Radio187101_PlaylistManager.class);
        // A playlist built only from path, modes and owner class becomes the manager's current
        // playlist before the service starts; repeat is OFF and shuffle keeps the present mode.
        Playlist.PlaylistBuilder playlistBuilder =
            new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Radio187101/radio_playlist_656641_647204_187101";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.ownerClassName = getClass().getName();
        Radio187101_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        serviceIntent.putExtra(
            "com.mivorio.dev647204.app656641.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio187101_track_files);
        serviceIntent.putExtra(
            "com.mivorio.dev647204.app656641.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio187101_track_titles);
        serviceIntent.putExtra(
            "com.mivorio.dev647204.app656641.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio187101_track_descriptions);
        serviceIntent.putExtra(
            "com.mivorio.dev647204.app656641.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio187101_track_types);
        serviceIntent.putExtra(
            "com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", "Radio187101_playlist.json");
        serviceIntent.putExtra(
            "com.mivorio.dev647204.app656641.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        // The refresh icon turns into a spinner until PlaylistManagerReceiver calls
        // hideRefreshProgress.
        showRefreshProgress();
    }

    void refreshAdapter()
    {
        if (recyclerView != null)
        {
            // The adapter is created once and afterwards only given the new playlist, so the
            // RecyclerView keeps a single adapter.
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio187101));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) adapter.setPlaylist(playlist);
            }

            // The list scrolls back to the row saved by savePlaylistState under "listIndex", or
            // row 0 when none was saved.
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null)
            {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            // Same initial start rule as onServiceConnected; whichever of the two first sees both
            // a playlist and a service applies it and clears needsInitialLoad.
            if (needsInitialLoad && playlist != null && audioService != null)
            {
                boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist)
                {
                    playTrack(0);
                }
                needsInitialLoad = false;
            }
        }
    }

    /**
     * Shuffle mode is taken from the activity's playlist, then from the service, and is SEQUENTIAL
     * when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            // Saves the first fully visible row, or 0 when no row is fully visible (-1), together
            // with the playlist's state name and current index; nothing is saved before the layout
            // manager exists.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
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

    private boolean isPlayingThisPlaylist()
    {
        // True when the service's playlist matches the activity's; receivers and controls use it
        // to apply service events only to this list.
        return audioService != null && playlist != null &&
            playlist.matches(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // Below API 23 there is no runtime write-settings grant, so the check passes; from API 23
        // Settings.System.canWrite decides.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
               Settings.System.canWrite(this);
    }

    private boolean isNonGsmPhone()
    {
        // True when there is no TelephonyManager or when the phone type is anything other than
        // PHONE_TYPE_NONE.
        TelephonyManager tm =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showRefreshProgress()
    {
        // The refresh item's icon is swapped for an indeterminate progress view; before the menu
        // exists the request is only recorded and onCreateOptionsMenu repeats it.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }

    private void stopBlinking()
    {
        // Nothing happens before the time view has been looked up; otherwise the blinking stops
        // and the text is left visible.
        if (blinkTimer != null && timeCurrentView != null)
        {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    void hideRefreshProgress()
    {
        // Restores the refresh icon by clearing the action view and drops any deferred request.
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        progressPending = false;
    }

    void refreshPlaybackUi()
    {
        // Nothing is updated unless the service holds this playlist, so another activity's
        // playback does not overwrite these controls.
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasCurrentTrack())
            {
                // The title is set only when the title view is not cached yet, i.e. on first
                // refresh or after playTrack or onStop cleared it; NOW_PLAYING_TEXT broadcasts
                // update it after that.
                if (trackTitleView == null)
                    setTrackTitleText(audioService.getNowPlayingText());

                int currentPosition = audioService.getPosition();
                if (currentPosition != -1)
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                else
                    setCurrentTimeText("0:00");

                if (audioService.isPlaying() && timeCurrentView != null)
                {
                    // Removing the pending updater first keeps repeated refreshes from running
                    // several one-second chains at the same time.
                    timeCurrentView.removeCallbacks(positionUpdater);
                    timeCurrentView.postDelayed(positionUpdater, 1000L);
                }
            }
            else
            {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void resetPosition()
    {
        // Puts the seek bar (looked up lazily) and the time text back to zero, as the Stopped
        // broadcast needs.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void savePlaylist()
    {
        // Publishes the activity's playlist as the manager's current playlist and asks it to save
        // to the same JSON file that loadPlaylist reads; the PLAYLIST_SAVED broadcast is ignored
        // by the receiver.
        Intent serviceIntent = new Intent(
            "com.mivorio.dev647204.app656641.Radio187101.PlaylistManager.action.SAVE",
            null, this, Radio187101_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME",
            "Radio187101_playlist.json");
        Radio187101_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    private void startBlinking()
    {
        // Starts the BlinkTimer; stopBlinking and onStop stop it.
        if (blinkTimer != null)
            blinkTimer.start();
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (position >= 0)
        {
            playTrack(position);
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Each entry's group id encodes the action and its item id carries the list position, and
        // onContextItemSelected reads both back.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null)
            {
                // The track-info entry (group 6) is offered only when the item exists; a null item
                // gives a generic menu title instead.
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone type other than NONE, matching the check
            // setAsRingtone makes.
            if (allowRingtone && isNonGsmPhone())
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

    @Override
    protected boolean isParentReachable()
    {
        // The static parentChecker decides reachability for this activity with the "material"
        // argument.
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
        // 50: returned from the system "modify system settings" screen
        if (requestCode == 50)
        {
            // The grant is checked again after return from the settings screen: with a stored
            // request it continues to the storage-permission step, otherwise the pending fields
            // are cleared.
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingTrackPosition != -1)
                {
                    handleStoragePermission(pendingPermissionType, pendingTrackPosition);
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingTrackPosition = -1;
            }
        }
        // The parent's onActivityResult runs for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                // Play hands the playlist over and asks the service to start at the playlist's
                // current index, or 0 without a playlist; nothing is sent without a service.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                    serviceIntent.putExtra("com.mivorio.dev647204.app656641.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                // When the service plays this playlist it moves to the previous track; otherwise
                // only the local selection moves and the list is redrawn, and nothing plays.
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass()));
                }
                else if (playlist != null)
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
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                // Next works like previous: a service command when this playlist is playing,
                // otherwise a MANUAL advance of the local list only.
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass()));
                }
                else if (playlist != null)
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
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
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
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; no playlist or a null mode
                // counts as OFF, so the first tap then gives ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ?
                    playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id holds the list position set in onCreateItemContextMenu, and the group id
        // picks the action; -1 passes to the parent.
        int pos = item.getItemId();
        boolean handled;
        if (pos != -1)
        {
            switch (item.getGroupId())
            {
            // Groups 1 to 3 set a ringtone, notification or alarm sound: with the write-settings
            // grant they go straight to the storage step, otherwise the settings screen comes
            // first.
            case 1:
                if (allowRingtone)
                {
                    if (canWriteSettings())
                        handleStoragePermission(1, pos);
                    else
                        requestWriteSettingsPermission(1, pos);
                }
                break;
            case 2:
                if (allowNotification)
                {
                    if (canWriteSettings())
                        handleStoragePermission(2, pos);
                    else
                        requestWriteSettingsPermission(2, pos);
                }
                break;
            case 3:
                if (allowAlarm)
                {
                    if (canWriteSettings())
                        handleStoragePermission(3, pos);
                    else
                        requestWriteSettingsPermission(3, pos);
                }
                break;
            case 4:
                if (allowShare)
                {
                    Intent shareIntent;
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(pos);
                        if (track != null)
                        {
                            // Share text comes from formatTrackText; when it is empty the text
                            // becomes "listening to" plus the app name for stationId.
                            String share = formatTrackText(track);
                            String text = share.length() == 0 ?
                                getString(R.string.listening_to, AppInfo.getAppName(this, stationId)) : share;

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                        shareIntent = null;
                    }

                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
            case 6:
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(pos);
                    if (track != null)
                    {
                        // The track is stored as pending and dialog 3 is shown; onPrepareDialog
                        // starts the matching info task.
                        track.trackType.isLiveStream();
                        pendingTrackItem = track;
                        showDialog(3);
                    }
                }
                break;
            case 11:  // Play while caching.
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(pos);
                    if (track != null && track.isDownloadable() &&
                        !track.trackType.isLiveStream())
                    {
                        // With the cache service bound, the download is called directly (third
                        // argument true); otherwise a DOWNLOAD intent with AUTOPLAY true starts
                        // it. Live streams and non-downloadable tracks are skipped.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(track.uri, false, true);
                            break;
                        }
                        Intent serviceIntent =
                            new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(),
                            AudioCacheService.class);
                        serviceIntent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI",
                            track.uri);
                        serviceIntent.putExtra("com.mivorio.dev647204.app656641.extra.AUTOPLAY", true);
                        startService(serviceIntent);
                    }
                }
                break;
            case 12:  // Pre-cache.
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(pos);
                    if (track != null && track.isDownloadable() &&
                        !track.trackType.isLiveStream())
                    {
                        // Pre-cache matches group 11 except that the third argument and AUTOPLAY
                        // are false.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(track.uri, false, false);
                            break;
                        }
                        Intent serviceIntent =
                            new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(),
                            AudioCacheService.class);
                        serviceIntent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI",
                            track.uri);
                        serviceIntent.putExtra("com.mivorio.dev647204.app656641.extra.AUTOPLAY", false);
                        startService(serviceIntent);
                    }
                }
                break;
            case 13:
                // Cancelling a download needs the bound cache service; there is no intent
                // fallback.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem track = playlist.getItem(pos);
                    if (track != null)
                        audioCacheService.cancel(track.uri);
                }
                break;
            case 14:
                playTrack(pos);
                break;
            case 15:
                playTrack(pos);
                break;
            case 16:
                // Pause (16) and stop (17) act only when the selected row is the service's current
                // track in this playlist.
                if (audioService != null && playlist != null &&
                    playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null &&
                    playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
                }
                break;
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean cacheChanged;
                    // For the track being played, the player is released before its cache progress
                    // is set to 0; for another track only the progress is reset. The list is
                    // redrawn when something changed.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.releasePlayer();
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(pos), 0);
                        cacheChanged = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(pos), 0);
                        cacheChanged = true;
                    }
                    else
                    {
                        cacheChanged = false;
                    }
                    if (cacheChanged)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(pos);
                    if (track != null)
                    {
                        // Deleting a cached file calls the bound cache service directly, else
                        // sends a DELETE intent with the uri.
                        if (audioCacheService != null)
                        {
                            audioCacheService.delete(track.uri);
                            break;
                        }
                        Intent serviceIntent = new Intent(
                            "com.mivorio.dev647204.app656641.AudioCache.action.DELETE",
                            null, getApplicationContext(),
                            AudioCacheService.class);
                        serviceIntent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI",
                            track.uri);
                        startService(serviceIntent);
                    }
                }
                break;
            default:
                // An unknown group returns the parent's answer at once; all handled groups report
                // true.
                return super.onContextItemSelected(item);
            }
            handled = true;
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio187101_activity_title);

        // The radio controls layout is put into the ViewStub; an inflated id of -1 (View.NO_ID)
        // lets the inflated root keep the id from its own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // Only play, pause and stop get this activity as click listener here.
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
        // Fixed size lets RecyclerView skip a relayout of itself when item content changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1)
        {
            stationId = AppInfo.getThemeColor(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null)
        {
            // Restores the track-info dialog state, the scroll offset, the title text and the
            // refresh flags saved by onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable(
                "GettingTrackInfo");
            // Info is being restored when a fetch was pending or the info dialog was showing;
            // either case changes the maximum age passed to loadPlaylist.
            restoringTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState
                .getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitleText(statusText);

            progressPending = savedInstanceState
                .getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                .getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        needsInitialLoad = (savedInstanceState == null);

        // When the manager is not already loading or expanding, an expandable list is loaded
        // asynchronously, and any other list is built at once from the four resource arrays and
        // shown.
        if (!Radio187101_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio187101_track_types,
                R.array.Radio187101_track_files);
            if (playlistExpandable)
            {
                needsRefresh = true;
                // Playlist expires after 24 hours unless track info is being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistBuilder playlistBuilder =
                    new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = "Radio187101/radio_playlist_656641_647204_187101";
                Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.fromResources(this,
                    R.array.Radio187101_track_files,
                    R.array.Radio187101_track_titles,
                    R.array.Radio187101_track_descriptions,
                    R.array.Radio187101_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();

                // The resource-built list is shown directly; the service gets it later in
                // onServiceConnected.
                refreshAdapter();
            }
        }
        else
        {
            // While the manager is busy, a fresh start still works out whether the list is
            // expandable, so the refresh item appears and onStop knows to save.
            if (savedInstanceState == null)
            {
                needsRefresh = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio187101_track_types,
                    R.array.Radio187101_track_files);
            }
            // A running expansion shows the spinner; if the menu is not built yet, the request is
            // deferred.
            if (Radio187101_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));

        // The display rotation at creation is kept in lastRotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
        // The track-info dialog is created once with the inflated view; onPrepareDialog fills it
        // every time it is shown.
        case 2:  // Track info.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton)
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
            break;
        case 3:  // Getting track info.
        {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the running fetch and removes the dialog, so
            // a later request starts afresh.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                    }
                }
            });
            break;
        }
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
        if (showShareAction)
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

        // The refresh item stays only when needsRefresh is set, and a deferred spinner request is
        // applied now that the item exists.
        if (needsRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The parent receives the inflater with false as its last argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Cancels any info fetch in flight and drops the pending item and the service reference.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result;
        switch (item.getItemId())
        {
            case R.id.share:
                {
                    String share = "";
                    // Sharing uses the service's now-playing text when it has a current track,
                    // skipping empty text and the no_track string, and adds the uri when the
                    // item's showsUrl is true; without a track the playlist's current item is
                    // formatted.
                    if (audioService != null && audioService.hasCurrentTrack())
                    {
                        String track = audioService.getNowPlayingText();
                        if (track != null && track.length() > 0 &&
                            !track.equals(getString(R.string.no_track)))
                        {
                            share = getString(R.string.listening_to, track);
                        }

                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.showsUrl())
                        {
                            if (share.length() > 0)
                                share += " ";
                            share += currentItem.uri;
                        }
                    }
                    else if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        share = formatTrackText(playlist.getCurrentItem());
                    }

                    // Empty text falls back to "listening to" plus the app name for stationId, so
                    // a share intent is always sent for this item.
                    String text = share.length() == 0 ?
                        getString(R.string.listening_to, AppInfo.getAppName(this, stationId)) : share;

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                    startActivity(shareIntent);
                }
                result = true;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
                }
                result = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshAdapter can restore it
                // when the expanded list arrives.
                savePlaylistState();
                expandPlaylist();
                result = true;
                break;
            case R.id.shuffle_mode_on:
                // Shuffle and repeat menu items return false, so the parent's
                // onOptionsItemSelected also runs; repeat items need a playlist to return true.
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            default:
                result = false;
                break;
        }
        // The parent is consulted only when this method did not handle the item.
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The scroll row, playback state and current index are saved on each pause.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Each section (artist, album, year, stream details, description) shows its heading,
        // divider and text when its field is non-empty, and hides all three otherwise.
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView;
                View inflatedHeading;
                View inflatedLine;

                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    if (trackTitle != null && trackTitle.length() > 0)
                        textView.setText(trackTitle);
                    else
                        textView.setText(getString(R.string.track_has_no_title));
                }

                inflatedHeading = trackInfoView.findViewById(R.id.artist_heading);
                inflatedLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0)
                {
                    if (inflatedHeading != null) inflatedHeading.setVisibility(View.VISIBLE);
                    if (inflatedLine != null) inflatedLine.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (inflatedHeading != null) inflatedHeading.setVisibility(View.GONE);
                    if (inflatedLine != null) inflatedLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                inflatedHeading = trackInfoView.findViewById(R.id.album_heading);
                inflatedLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0)
                {
                    if (inflatedHeading != null) inflatedHeading.setVisibility(View.VISIBLE);
                    if (inflatedLine != null) inflatedLine.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (inflatedHeading != null) inflatedHeading.setVisibility(View.GONE);
                    if (inflatedLine != null) inflatedLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                inflatedHeading = trackInfoView.findViewById(R.id.year_heading);
                inflatedLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0)
                {
                    if (inflatedHeading != null) inflatedHeading.setVisibility(View.VISIBLE);
                    if (inflatedLine != null) inflatedLine.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (inflatedHeading != null) inflatedHeading.setVisibility(View.GONE);
                    if (inflatedLine != null) inflatedLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                inflatedHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                inflatedLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0)
                {
                    if (inflatedHeading != null) inflatedHeading.setVisibility(View.VISIBLE);
                    if (inflatedLine != null) inflatedLine.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (inflatedHeading != null) inflatedHeading.setVisibility(View.GONE);
                    if (inflatedLine != null) inflatedLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                inflatedHeading = trackInfoView.findViewById(R.id.description_heading);
                inflatedLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0)
                {
                    if (inflatedHeading != null) inflatedHeading.setVisibility(View.VISIBLE);
                    if (inflatedLine != null) inflatedLine.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView
                            .findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after layout; an earlier scrollTo
                            // would be clamped while the text has no height yet.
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
                    if (inflatedHeading != null) inflatedHeading.setVisibility(View.GONE);
                    if (inflatedLine != null) inflatedLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            // Preparing dialog 3 starts the fetch, which also happens when a recreated activity
            // shows the restored dialog again.
            final AudioItem item = pendingTrackItem;
            if (item != null)
            {
                if (item.trackType.isLiveStream())
                {
                    // Live streams are queried remotely unless their uri matches lastBadHtml,
                    // which shows empty info at once.
                    if (hasNewTrackInfo(item.uri))
                    {
                        pendingTrackItem = item;
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(
                            new TrackInfoTaskCallback()
                        {
                            @Override
                            public final void onTrackInfo(ShoutcastInfo info)
                            {
                                showTrackInfo(item, info);
                            }
                        });
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                    else
                    {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    pendingTrackItem = item;
                    TrackInfoTaskCallback completionHandler =
                        new TrackInfoTaskCallback()
                    {
                        @Override
                        public final void onTrackInfo(ShoutcastInfo info)
                        {
                            showTrackInfo(item, info);
                        }
                    };

                    if (item.isAsset())
                    {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(completionHandler);
                        trackInfoTask = assetTask;
                        try
                        {
                            String trackUri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths get the playlist folder in front when it is non-empty,
                            // e.g. folder "music" and uri "a.mp3" give "music/a.mp3"; a null or
                            // empty folder leaves the uri as it is.
                            String path = folder != null && !"".equals(folder) ?
                                folder + "/" + trackUri : trackUri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the fetch is dropped and empty info
                            // is posted, so the progress dialog still gives way to the info
                            // dialog.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(completionHandler);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            }
            else if (handler != null)
            {
                // With no pending item, e.g. after recreation once a fetch had already ended, the
                // progress dialog is removed instead of waiting.
                handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
        int[] grantResults)
    {
        // Request codes 1 to 3 come from handleStoragePermission; on a grant the sound is set for
        // the stored position.
        switch (requestCode)
        {
        case 1:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // The pending request is cleared after any result, granted or not, including codes handled
        // by the parent.
        pendingPermissionType = -1;
        pendingTrackPosition = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // For an expandable list, a manager status of EXPANDED makes it expand again, and SAVED
        // reloads with a 24-hour maximum age; other statuses change nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio187101_PlaylistManager.getStatus(this);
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
        // Flags that a non-configuration instance is being retained; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // The keys written here are the ones onCreate reads back.
        if (pendingTrackItem != null)
        {
            savedInstanceState.putParcelable(
                "GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo",
            showingTrackInfo);
        // The scroll offset is read and saved only while the info dialog is up; otherwise the key
        // is absent and restore gives 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView =
                trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY",
                    trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The play mode preference is read again on each start.
        playerType = PodcastPreferences.getPlayMode(this);

        // Binding happens once per start; serviceBinding is set right away so a second onStart
        // before the connection does not bind again.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent serviceIntent =
                new Intent("com.mivorio.dev647204.app656641.audio.action.START",
                null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // clears the field, so every start registers once.
        if (audioServiceReceiver == null)
        {
            // Receive state changed events published by the audio service.
            IntentFilter filter = new IntentFilter("com.mivorio.dev647204.app656641.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev647204.app656641.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev647204.app656641.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev647204.app656641.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev647204.app656641.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev647204.app656641.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            // Receive events published by the playlist manager.
            IntentFilter filter = new IntentFilter("com.mivorio.dev647204.app656641.Radio187101.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev647204.app656641.Radio187101.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev647204.app656641.Radio187101.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev647204.app656641.Radio187101.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev647204.app656641.Radio187101.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }

        // The controls are refreshed from whatever service reference is held, before a new
        // connection arrives.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Save playlist so that next load won't be necessary before it goes stale.
        if (playlistExpandable && !Radio187101_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding covers both a live and a still-pending connection, since bindService
        // registered the connection in either case.
        if (serviceBound || serviceBinding)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Pending position updates and blinking stop, and the time text is left visible so it does
        // not stay hidden.
        if (timeCurrentView != null)
            timeCurrentView.removeCallbacks(positionUpdater);
        if (seekBar != null)
            seekBar.removeCallbacks(positionUpdater);
        blinkTimer.stop();
        if (timeCurrentView != null)
            timeCurrentView.setVisibility(View.VISIBLE);

        // The cached title view and seek bar are dropped, so they are looked up again next time.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int toolbar)
    {
        // A swatch of -1 leaves the controls background unchanged; the toolbar colour goes to
        // applyToolbarTheme, where -1 means derive it from the theme.
        if (swatch != -1)
        {
            swatchColor = swatch;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(swatchColor);
        }

        applyToolbarTheme(toolbar);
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

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.mivorio.dev647204.app656641.Radio187101.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist is replaced: the service gets the new list unless
                // there is no service or it holds a playlist that does not match the current one;
                // a service with no playlist still gets it.
                if (audioService == null ||
                    audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                {
                    updateService = false;
                }
                // The loaded list gets repeat OFF and the shuffle mode read before the
                // replacement, so shuffle carries over from the previous list or from the service.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio187101_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Service sync, adapter refresh and saving come before the UI refresh, so the
                    // controls read the new list.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev647204.app656641.Radio187101.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved list was usable, so one is built from the resource arrays through the
                // manager.
                expandPlaylist();
            }
            else if ("com.mivorio.dev647204.app656641.Radio187101.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService == null ||
                    audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                {
                    updateService = false;
                }
                // Expansion is handled like a load except that no save is started, since the
                // expand request already asked the manager to save, and the spinner is hidden
                // afterwards.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Radio187101_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            }
            else if (!"com.mivorio.dev647204.app656641.Radio187101.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.mivorio.dev647204.app656641.Radio187101.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only an ERROR carrying the ERROR_EXPANDING status has an effect: it hides the
                // spinner.
                String status = intent.getStringExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    switch (PlaylistStatus.valueOf(status))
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Service events are applied only while the service plays this playlist.
            if (isPlayingThisPlaylist())
            {
                if ("com.mivorio.dev647204.app656641.broadcast.STATE_CHANGED".equals(action))
                {
                    String state = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 0);
                    // A state string that is not a PlaybackState name is dropped before valueOf
                    // could throw.
                    if (!AudioService.PlaybackState.isName(state)) return;
                    switch (AudioService.PlaybackState.valueOf(state))
                    {
                    // Preparing shows the new track's title and the pause button, stops blinking
                    // and puts the seek bar and time back to zero.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the position, shows play and blanks the title, unless the
                    // title already shows the no_track text.
                    case Stopped:
                        resetPosition();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitleText("");
                        }
                        break;
                    // Playing refreshes the controls, which also restarts the one-second position
                    // updates.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                    }
                    // After every valid state change the list is redrawn so row indicators follow
                    // the playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev647204.app656641.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // A missing SEEK_POSITION extra counts as 0, i.e. "0:00".
                        int position = intent.getIntExtra("com.mivorio.dev647204.app656641.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        int position = intent.getIntExtra("com.mivorio.dev647204.app656641.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.mivorio.dev647204.app656641.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String text = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.NOW_PLAYING_TEXT");
                    // Empty now-playing text becomes the no_track string; non-empty text is
                    // blanked while the service is stopped and the title is not no_track, matching
                    // the Stopped handling.
                    if (text != null && text.length() != 0)
                    {
                        if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            text = "";
                        }
                    }
                    else
                    {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitleText(text);
                }
                else if (!"com.mivorio.dev647204.app656641.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev647204.app656641.broadcast.ERROR".equals(action))
                {
                    // An ERROR broadcast with a message shows that message in the title;
                    // TRACK_CHANGED is ignored.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                    {
                        setTrackTitleText(errorMessage);
                    }
                }
            }
        }
    }

    // Synchronizes the cache states of the playlist's tracks with the player.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute, since doInBackground reads the activity's fields from its
         * worker thread.
         */
        Radio187101 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed;
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // Both cache preferences are read once per pass and used for every track.
                boolean cleanupEnabled = CachePreferences.isCachingEnabled();
                boolean prefetchEnabled = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean playingThisPlaylist =
                        activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another playlist is playing, the empty item stands for the current one
                    // and the current-track state updates below are skipped.
                    AudioItem currentItem = playingThisPlaylist ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop stops early once the task is cancelled.
                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null)
                        {
                            String key = track.uri;
                            boolean isCurrent = track.matches(currentItem);
                            if (activity.audioCacheService.contains(key))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                // A track marked cached loses that mark unless caching is enabled
                                // and its file exists, as isCached checks.
                                if (cacheItem.cached && !(cleanupEnabled && activity.isCached(key)))
                                {
                                    activity.audioCacheService.setDownloaded(key, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, a QUEUED, downloadable, non-live track
                                // starts downloading; otherwise a PLAYING or STREAMING entry that
                                // is not the current track becomes STOPPED.
                                if (prefetchEnabled && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (track.isDownloadable() && !track.trackType.isLiveStream())
                                    {
                                        activity.audioCacheService.download(track.uri, false, false);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!playingThisPlaylist || !isCurrent))
                                {
                                    activity.audioCacheService.setState(key,
                                        CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused; each such update counts as a
                            // change, so the list is redrawn while something plays.
                            if (playingThisPlaylist && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setState(key,
                                            CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(key,
                                            CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setState(key,
                                        CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only stale cached marks are cleared.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null)
                        {
                            String key = track.uri;
                            if (activity.audioCacheService.contains(key) &&
                                activity.audioCacheService.getItem(key).cached &&
                                !(cleanupEnabled && activity.isCached(key)))
                            {
                                activity.audioCacheService.setDownloaded(key, false);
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
            // The result tells onPostExecute whether any cache entry changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when the pass changed something and was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null)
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
