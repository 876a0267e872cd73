/*
 * Shows a radio playlist screen. It builds, loads or expands the playlist, lists it in a
 * RecyclerView and sends play, pause, stop, previous and next to AudioService as start intents,
 * reading playback state back from the bound service. Radio187113_PlaylistManager does the
 * loading, expanding and saving and reports back through broadcasts that PlaylistManagerReceiver
 * handles, while AudioServiceReceiver follows playback events. onStart binds the service and
 * registers the receivers, and onStop unbinds and unregisters them, so most UI updates only happen
 * between those two calls. The `playlist` field is shared with the adapter, the service and the
 * manager, and on connect the activity adopts the service's copy when the two match. Setting a
 * track as a sound runs through a write-settings request and then a storage permission request,
 * with the pending action held in two fields until the final result arrives.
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
 * Serves as the click listener for the transport buttons and as both the item-click and the
 * context-menu listener for PlaylistAdapter. refreshList passes `this` to the adapter for all
 * three roles, so row taps reach onItemClick and row long-presses reach onCreateItemContextMenu.
 */
public class Radio187113 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it with
     * the key "material" each time it is called.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Both dialog ids go through showDialog, onCreateDialog and onPrepareDialog.
     * DIALOG_CUSTOM_VIEW shows the collected track details, and DIALOG_GETTING_TRACK_INFO is the
     * progress dialog whose preparation starts the metadata lookup.
     */
    private static final int DIALOG_CUSTOM_VIEW = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private int toolbarColor;
    /**
     * -1 means no colour has been chosen yet; onCreate replaces it with the theme colour, and the
     * share paths later pass it to AppInfo.getAppName to build the fallback message.
     */
    int listColor = -1;

    /**
     * Overwritten by applyToolbarColor with either a theme-derived colour or the swatch colour.
     * The initial value is kept only when no toolbar theme attribute resolves.
     */
    private int toolbarThemeColor = 0xDFFFFFFF;
    private int toolbarTextColor = 0xDFFFFFFF;

    private static boolean showHints = true;

    /**
     * Holds the sound-type code (1 ringtone, 2 notification, 3 alarm), which is also the
     * permission request code. -1 means nothing is pending, and every path that ends or abandons
     * the request resets this field together with pendingPermissionResult.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Despite its name, holds the playlist position of the track being set as a sound. It lives
     * across the system permission screens so onRequestPermissionsResult and onActivityResult know
     * which item to use.
     */
    private int pendingPermissionResult = -1;

    /**
     * Preference key for the first fully visible row. savePlaybackState writes it and refreshList
     * scrolls back to it.
     */
    private static final String KEY_LIST_INDEX = "listIndex";

    private Playlist playlist;
    /**
     * Mirrors the last text sent to the title view, even when the view was missing. It is saved in
     * the instance state and compared with the no_track string to decide whether a stop should
     * blank the title.
     */
    private String statusText;

    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Set from the binder in onServiceConnected and nulled only in onDestroy, so it keeps the old
     * reference between onStop and the next connection.
     */
    private AudioService audioService;

    /**
     * serviceBound becomes true once the connection callback has run. serviceBinding is set as
     * soon as bindService is called, so onStart does not bind twice while a bind is still in
     * flight. onStop unbinds when either flag is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Each receiver field is non-null only while that receiver is registered. onStop nulls them
     * after unregistering so the next onStart registers fresh instances.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * These flags decide which entries onCreateItemContextMenu adds and are checked again in
     * onContextItemSelected. With these initial values, the ringtone, notification and alarm
     * entries are not offered, and share is.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * The views are looked up lazily with findViewById and cached. trackTitleView and seekBar are
     * cleared in onStop, and trackTitleView also after playTrack, so the next use finds them
     * again.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * One Toast is reused by showToast, so a quick series of mode changes replaces the text on
     * screen instead of queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Flipped on each blink tick to alternate the elapsed-time view between visible and invisible.
     */
    private boolean blinkOn = false;
    /**
     * Created with the no-argument constructor while the activity is built on the main thread, so
     * the work that showTrackInfo and onPrepareDialog post through it runs on the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * The cache service reference and its bound flag are set only by cacheConnection. Context-menu
     * download, cancel, progress and delete actions use the service directly when this reference
     * is present.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private CachePlaylistTask cachePlaylistTask;
    private CacheHelper pendingTask;

    /**
     * Records the display rotation read in onCreate; -1 means it has not been read.
     */
    private int displayRotation = -1;

    /**
     * The inflated track-details layout. onPrepareDialog fills it, and onSaveInstanceState reads
     * its scroll position while the dialog is open.
     */
    private View trackInfoView;

    /**
     * The trackInfo fields hold the details dialog's content so onSaveInstanceState can store it
     * and onCreate can restore it, letting onPrepareDialog refill the dialog after a recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose metadata is being fetched, or null when no lookup is running. It is saved as
     * a parcelable so a lookup can restart after the activity is recreated.
     */
    AudioItem trackInfoPendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * The last stream URI whose lookup came back empty. hasNewHtml compares against it, so a
     * second info request for the same URI skips the network and shows the title alone.
     */
    volatile String lastBadHtml;
    /**
     * True while the details dialog is open. The dialog's OK and cancel handlers clear it, and it
     * is saved so a recreated activity knows to reshow the dialog.
     */
    boolean showingTrackInfo;

    /**
     * True when the track resources need expanding, as decided by Playlist.isExpandable. It gates
     * the refresh work in onRestart and the playlist save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * True only when onCreate ran without saved state. Whichever of onServiceConnected and
     * refreshList first has both a playlist and a service uses it to auto-play track 0, then
     * clears it.
     */
    private boolean firstStart;
    private boolean retainingInstance;

    /**
     * The refresh action item, or null when the menu has not been built or the refresh entry was
     * removed from it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh spinner was asked for before refreshMenuItem existed;
     * onCreateOptionsMenu starts the spinner when this is set.
     */
    private boolean startProgressWhenReady;
    /**
     * When false, onCreateOptionsMenu removes the refresh entry from the menu.
     */
    private boolean needRefreshAction;

    /**
     * Tracks the binding to AudioService, which onStart and playTrack create and onStop releases.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Takes the service object from the binder's stored reference. That lookup can produce
            // null, which is why the steps below test audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Redraws the title, time and buttons at once. If the service is paused on this
            // playlist, restarts the blinking time display, because onStop stopped the blink
            // timer.
            updatePlaybackUi();

            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkHandler != null) {
                        blinkHandler.start();
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    // If the service already plays this playlist, adopt its copy; otherwise
                    // hand it ours. On first start, play from the beginning.

                    Playlist p = audioService.getPlaylist();

                    // A non-empty service playlist that matches ours replaces our object, so the
                    // adapter and the service share one instance and its current index. A null or
                    // empty one is replaced by ours. A non-empty playlist that does not match is
                    // left alone, so another screen's playback continues.
                    if (p != null && p.size() != 0) {
                        if (playlist.matches(p)) {
                            playlist = p;
                            // Every hand-over in this class sets player type 3 and turns auto-play
                            // off before any play intent is sent.
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;

                                playlistAdapter.setPlaylist(playlist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }

                    // Runs only on a fresh launch. Playback starts from track 0 when the service
                    // is stopped, or when it is paused on a different playlist; a paused session
                    // of this same playlist is left to resume.
                    if (firstStart) {
                        boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());

                        if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
                            playTrack(0);
                        }

                        firstStart = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Same binder pattern as the playback service. Once bound, the cache service loads the
            // state file named for this screen.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.load("Radio187113_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // Drops the pending cache work, since the service it would run against is gone.
            pendingTask = null;
        }
    };


    /**
     * Each tick toggles the elapsed-time view between visible and invisible, so a paused track
     * shows a blinking time. It is started on the Paused state and stopped on Preparing, Playing,
     * Stopped and in onStop, each time with the view forced back to visible.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }

    });

    /**
     * Reads the playback position from the service and shows it. A position of -1 means no
     * position is known, so the text falls back to 0:00. While the service is playing, it reposts
     * itself after 1000 ms on whichever of seekBar or timeCurrentView this branch uses, which
     * makes a once-a-second clock.
     */
    private Runnable positionUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {

                if (seekBar != null) {

                    final int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                } else {
                    final int position = audioService.getPosition();

                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(positionUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. The title comes first, followed by whichever of album,
     * artist and year are non-empty, in parentheses and separated by commas. For example, title
     * "Song", album "A" and year "1999" give "Song (A, 1999)". Items with showsUrl append a space
     * and the URI. Without a title, the URI alone is used, with no details. The result is wrapped
     * in the listening_to string, or returned as "" when there is nothing to say.
     */
    private String describeTrack(AudioItem item) {
        String message;

        if (item != null) {
            message = item.title;

            if (message != null && message.length() > 0) {
                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackYear = item.year;

                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    String details = message + " (";

                    if (hasAlbum) {
                        details += trackAlbum;

                        if (hasArtist) {
                            details += ", " + trackArtist;
                        }

                        if (hasYear) {
                            details += ", " + trackYear;
                        }
                    } else if (hasArtist) {
                        details += trackArtist;

                        if (hasYear) {
                            details += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        details += trackYear;
                    }

                    message = details + ")";
                }

                if (item.showsUrl()) {
                    if (message.length() > 0) {
                        message += " ";
                    }

                    message += item.uri;
                }

            } else if (item.uri != null && item.uri.length() > 0) {
                message = item.uri;
            } else {
                message = "";
            }
        } else {
            message = "";
        }

        // Returns an empty string instead of a bare "listening to" phrase, so callers can test the
        // length and substitute the app name.
        return message.length() > 0 ? getString(R.string.listening_to, message) : "";
    }


    /**
     * Second step of the set-as-sound chain. It stores the action and position, then checks
     * WRITE_EXTERNAL_STORAGE, where 0 is PackageManager.PERMISSION_GRANTED. If the permission is
     * missing, it shows a rationale or asks the system directly, using resultType as the request
     * code so onRequestPermissionsResult can map the answer back. If it is already granted, it
     * calls setAsSound at once: 1 for ringtone, 2 for notification, 3 for alarm.
     */
    private void requestStoragePermission(final int resultType, final int itemIndex) {
        pendingPermissionRequest = resultType;
        pendingPermissionResult = itemIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != 0) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The confirm dialog uses one listener for both buttons, so the switch on `which`
                // tells OK apart from Cancel. Cancel and a back-press both clear the pending pair.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from the field when the button is
                                // clicked.
                                ActivityCompat.requestPermissions(Radio187113.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionResult = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionResult = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, resultType);
            }
        } else {
            switch (resultType) {
                case 1:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The direct path finishes here, so the pending pair is cleared right away instead of
            // waiting for a callback.
            pendingPermissionRequest = -1;
            pendingPermissionResult = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved playlist file. The manager is given
     * expirationInterval as the maximum age in milliseconds and reports PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED to PlaylistManagerReceiver. onCreate and onRestart pass 86400000 (24
     * hours); onCreate passes 0 when restoring an open or pending track-info dialog.
     */
    private void loadPlaylist(long expirationInterval) {
        Intent intent = new Intent("com.mivorio.dev647204.app656641.Radio187113.PlaylistManager.action.LOAD", null,
                this, Radio187113_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", "Radio187113_playlist.json");
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationInterval);

        startService(intent);
    }

    /**
     * Receives the lookup result for `item`. It clears the task fields at once, then posts the
     * dialog work to the main-thread handler, where it drops the progress dialog and stores the
     * dialog text. showDialog then opens the details dialog, which onPrepareDialog fills.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
        trackInfoTask = null;
        trackInfoPendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // ShoutcastInfo.empty() is compared by reference: it marks a lookup skipped or
                    // failed, and the dialog then shows only the title.
                    if (result != null && result != ShoutcastInfo.empty()) {
                        String separator = System.getProperty("line.separator");

                        // A stream song title is placed two line separators below the item title.
                        // For example, item "Station" with song "Track" becomes "Station", a blank
                        // line, then "Track".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator
                                    + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status reads as online. The remaining lines show current and
                        // unique listeners, peak listeners, the maximum and the bitrate, one per
                        // line.
                        trackInfoShoutcast = (result.status != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline)) + separator
                                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                                + separator + getString(R.string.metadata_peak_listeners, result.peakListeners) + separator
                                + getString(R.string.metadata_max_listeners, result.maxListeners) + separator
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are set to empty strings, so onPrepareDialog hides
                    // those three sections for every result from this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new dialog opens scrolled to the top; only a restored dialog uses a saved
                    // offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_CUSTOM_VIEW);

                    // Remembers a URI whose lookup gave nothing, so the next request for the same
                    // URI shows the title at once without fetching again.
                    if ((result == null || result == ShoutcastInfo.empty()) && hasNewHtml(item.uri)) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Builds an OK/Cancel dialog with one shared click listener. Callers must switch on `which` to
     * tell the buttons apart, and must supply a cancel listener for back-presses and touches
     * outside the dialog.
     */
    private void showConfirmDialog(final String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message);
        AlertDialog dialog = builder.setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create();
        dialog.show();
    }

    /**
     * Shows pause and hides play only when `show` is true and the service is playing this
     * playlist; in every other case play is visible and pause is gone.
     */
    private void updatePlayPauseButtons(boolean show) {
        boolean playing = show && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false for a null URI and for the URI recorded in lastBadHtml, which gates whether a
     * remote lookup is started.
     */
    private boolean hasNewHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);

    }

    /**
     * Null and empty messages are ignored. Otherwise the shared toast gets the new text and is
     * shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * First step of the set-as-sound chain when Settings.System.canWrite is false. The OK button
     * opens the system write-settings screen for this package with request code 50, and
     * onActivityResult continues to requestStoragePermission if the grant was made. Cancel or
     * dismiss clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int resultType, final int itemIndex) {
        pendingPermissionRequest = resultType;
        pendingPermissionResult = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        intent.setData(Uri.parse("package:com.mivorio.dev647204.app656641"));

                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionResult = -1;
                        break;
                }
            }

        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionResult = -1;
            }

        });
    }

    // Hands the new playlist to the service, keeping the track it is playing selected.
    private void updateServicePlaylist(Playlist newPlaylist) {
        // The service playlist's current track is carried over only when the service is on a
        // different object than the activity's playlist. If that playlist does not match the new
        // one either, the method returns without handing anything over.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();

            if (audioPlaylist != null) {
                Playlist.prepare();

                if (!audioPlaylist.isEqualTo(playlist)) {
                    if (!audioPlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The service playlist's own index is trusted only when it points at the item
                    // the service is actually on. Otherwise the service's current item is looked
                    // up in the new playlist, first by item and then by URI. For example, an item
                    // at index 4 of the old list and index 2 of the new list resolves to 2.
                    int currentTrack = audioPlaylist.getCurrentIndex();

                    if (currentTrack == -1 || !AudioItem.areSame(audioPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        final AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            currentTrack = newPlaylist.indexOf(item);

                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the new playlist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }

                // Copies the live playback state into the new playlist, so savePlaybackState
                // records the service's real state.
                newPlaylist.state = audioService.getPlaybackState();
            }

            // Runs whenever both service and playlist exist, including when the service had no
            // playlist before.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED install the manager's current
     * playlist, NOT_LOADED falls back to expanding, and an expand error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean reconnect = false;

            if ("com.mivorio.dev647204.app656641.Radio187113.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before `playlist` is replaced: it is true when the service has no
                // playlist or is playing the one this screen showed, so the replacement is pushed
                // to the service afterwards.
                reconnect = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // Repeat is reset to OFF. Shuffle is read by getPlaylistMode before the field is
                // reassigned, so the loaded playlist keeps the previous shuffle setting.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The manager publishes its result through a static holder rather than through the
                // intent.
                Playlist p = Radio187113_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    playlist = p;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    // The list is redrawn with the new playlist and then saved back through the
                    // manager, which also makes it the manager's current playlist.
                    refreshList();

                    savePlaylist();

                    if (reconnect) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // Restores the blinking time display when the service is paused on the newly
                    // installed playlist.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkHandler != null) {
                                blinkHandler.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev647204.app656641.Radio187113.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the track resources.
                // expandPlaylist also starts the refresh spinner.
                expandPlaylist();
            } else if ("com.mivorio.dev647204.app656641.Radio187113.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation steps as LOADED, except there is no explicit save:
                // expandPlaylist already asked the manager to save after expanding.
                reconnect = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist p = Radio187113_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    playlist = p;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshList();

                    if (reconnect) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Hidden even when the manager returned no playlist, so the spinner cannot stay
                // on.
                hideRefreshProgress();
            } else if ("com.mivorio.dev647204.app656641.Radio187113.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev647204.app656641.Radio187113.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Enum.valueOf throws IllegalArgumentException for a name that is not a
                // PlaylistStatus constant. Only ERROR_EXPANDING changes the UI, by stopping the
                // spinner.
                String status = intent
                        .getStringExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistStatus s = PlaylistStatus.valueOf(status);

                    switch (s) {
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
     * Looks the view up the first time it is needed and again after its cached reference has been
     * cleared; nothing happens when the layout has no such view.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Stores the text in statusText even when the view is missing, so the title survives into the
     * saved instance state.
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
     * A value of -1 means take the control colour from the toolbar theme; any other value is used
     * as given. The chosen colour tints play, pause and stop and colours the title and time text.
     * toolbarTextColor is derived from the same colour against the theme's toolbar background.
     */
    private void applyToolbarColor(int v) {
        if (v == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                toolbarThemeColor = ThemeUtils.getControlColor(ThemeUtils.getToolbarColor(this, themeId));
            }
        } else {
            toolbarThemeColor = v;
        }

        toolbarTextColor = toolbarThemeColor;

        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.getToolbarColor(this, themeId), toolbarThemeColor);
        }

        for (int viewId : new int[]{R.id.play, R.id.pause}) {
            ImageView view = (ImageView) findViewById(viewId);

            if (view != null) {
                view.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
            }
        }

        for (int viewId : new int[]{R.id.track_title, R.id.time_current}) {
            TextView view = (TextView) findViewById(viewId);

            if (view != null) {
                view.setTextColor(toolbarThemeColor);
            }
        }

        ImageView view = (ImageView) findViewById(R.id.stop);

        if (view != null) {
            view.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the
     * position is valid, that the track is not a live stream, and that ringtones have telephony.
     * Each failure shows its own long toast. On success it passes the item, the playlist folder
     * and the RingtoneManager type to SetRingtoneService.
     */
    private void setAsSound(final int position, int type) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        // getSoundTypeName accepts only the three RingtoneManager types, and these
                        // are the only ones the permission paths pass here.
                        Toast.makeText(Radio187113.this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // A ringtone is refused on hardware without a phone radio; notification
                        // and alarm sounds are still allowed there.
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(Radio187113.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio187113.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(
                    Radio187113.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)), Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev647204.app656641.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Marks the position as current before handing the playlist over, so the service sees the
     * right index. The item comes from the adapter, so nothing plays when the adapter is missing
     * or returns null for the position. The play intent carries TRACK_INDEX.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;

            item = (AudioItem) playlistAdapter.getItem(position);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("com.mivorio.dev647204.app656641.extra.TRACK_INDEX", position);

                startService(intent);
                // Clearing the cached title view makes updatePlaybackUi set the title again,
                // because it only writes the title when that view is unset.
                trackTitleView = null;

                // Binds with the same intent when there is no binding yet; the connection callback
                // then refreshes the UI. With a binding already in place, the UI is refreshed at
                // once.
                if (!serviceBound) {
                    serviceBinding = true;

                    bindService(intent, playbackConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this screen's playlist, so events from
     * another screen's playback leave this UI alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev647204.app656641.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 0);

                    // Unknown state names are dropped before valueOf, which would throw for them.
                    if (!AudioService.PlaybackState.isName(state)) return;
                    AudioService.PlaybackState s = AudioService.PlaybackState.valueOf(state);

                    switch (s) {
                        // Preparing shows the service's now-playing text and the pause button,
                        // stops blinking and resets the seek bar and time to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if (blinkHandler != null && timeCurrentView != null) {
                                blinkHandler.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setTimeText("0:00");

                            break;
                        case Playing:
                            // updatePlaybackUi restarts the once-a-second position updater for the
                            // new playback.
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);

                            if (blinkHandler != null && timeCurrentView != null) {
                                blinkHandler.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            break;
                        // Stopped resets the progress and time, shows the play button and clears
                        // the title unless it already shows the no_track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setTimeText("0:00");

                            updatePlayPauseButtons(false);

                            if (blinkHandler != null && timeCurrentView != null) {
                                blinkHandler.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }

                            break;
                        // Paused shows the play button and starts the blinking time display.
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinkHandler != null) {
                                blinkHandler.start();
                            }

                            break;
                    }

                    // Redraws every row so per-row playback indicators follow the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev647204.app656641.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing SEEK_POSITION extra reads as 0 and shows as 0:00.
                        int position = intent.getIntExtra("com.mivorio.dev647204.app656641.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.mivorio.dev647204.app656641.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev647204.app656641.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent
                            .getStringExtra("com.mivorio.dev647204.app656641.extra.NOW_PLAYING_TEXT");

                    // Empty text becomes the no_track string. While the service is stopped, any
                    // other text is blanked, unless the title is currently no_track.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null
                                && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }

                    setTrackTitle(nowPlayingText);

                } else if ("com.mivorio.dev647204.app656641.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.mivorio.dev647204.app656641.broadcast.ERROR".equals(action)) {
                    // Playback errors replace the track title; a null message leaves the title
                    // unchanged.
                    String message = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.ERROR_MESSAGE");

                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the four track resource arrays and to save it
     * when done. A bare playlist is first built and set as the manager's current one. The spinner
     * started here is stopped by PLAYLIST_EXPANDED, an ERROR_EXPANDING status, or onStop.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev647204.app656641.Radio187113.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio187113_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.path = "Radio187113/radio_playlist_656641_647204_187113";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        Radio187113_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILES_RES_ID", R.array.Radio187113_track_files);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio187113_track_titles);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio187113_track_descriptions);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio187113_track_types);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", "Radio187113_playlist.json");
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
    }

    /**
     * Request code 50 is the return from the write-settings screen. If the grant now exists and an
     * action is still pending, the chain continues with the storage permission; otherwise the
     * pending pair is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionResult != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingPermissionResult);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionResult = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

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

    /**
     * Asks the shared static checker whether the parent screen can be reached, using the key
     * "material".
     */
    @Override
    protected boolean isParentReachable() {
        boolean result = parentChecker.isReachable(this, "material");

        return result;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles clicks on the control bar. Play, pause and stop are sent to the service as intents.
     * Previous and next go to the service only when it is playing this playlist; otherwise they
     * move the local selection. The shuffle and repeat indicators cycle their modes.
     */
    @Override
    public void onClick(View button) {
        if (button != null) {
            switch (button.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Hands over our playlist first, so Play always starts this screen's list,
                        // even while the service holds another one. Without a playlist it plays
                        // index 0.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                        intent.putExtra("com.mivorio.dev647204.app656641.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 3);

                        startService(intent);
                    }

                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                        startService(intent);
                    }

                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                                audioService.getClass());

                        startService(intent);
                    } else {
                        // The service is not on this playlist, so only the local selection moves
                        // and the list is redrawn to show it; nothing starts playing.
                        if (playlist != null) {
                            playlist.previous();

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }

                    break;
                case R.id.next:
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this,
                                audioService.getClass());

                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }

                    break;
                case R.id.indicator_shuffle:
                    // SEQUENTIAL turns shuffle on; any other value, including a null mode,
                    // switches to SEQUENTIAL.
                    Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }

                    break;
                case R.id.indicator_repeat:
                    // Each tap moves on from the playlist's current mode, or from OFF when none is set.
                    Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                            ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                    // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, showing a
                    // toast for each step.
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
                    }

                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class builds the layout through setContentView(), so the views looked up below
        // already exist.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio187113_activity_title);

        // Replaces the stub with the radio controls layout. An inflated id of -1 (View.NO_ID)
        // keeps the id from that layout rather than the stub's. The stub is hidden if inflation
        // returns nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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

        if (listColor == -1) {
            listColor = AppInfo.getThemeColor(this);
        }

        boolean hasSavedSate = false;

        // Restores the dialog text, the status text and the menu/refresh flags written by
        // onSaveInstanceState; the key strings must match that method exactly.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            String badHtml = savedInstanceState.getString("LastBad7Html");

            lastBadHtml = badHtml;

            trackInfoPendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A restored lookup or an open dialog counts as saved state, which makes the playlist
            // load below use a maximum age of 0 instead of 24 hours.
            hasSavedSate = trackInfoPendingItem != null ? true : showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }

        // A fresh launch arms the auto-play of track 0 in onServiceConnected and refreshList.
        firstStart = savedInstanceState == null;

        // When the manager is idle, an expandable playlist is loaded from its saved file and shown
        // when PLAYLIST_LOADED arrives. A non-expandable one is built straight from the resource
        // arrays and shown at once.
        if (!Radio187113_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio187113_track_types, R.array.Radio187113_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                loadPlaylist(!showingTrackInfo && !hasSavedSate ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.path = "Radio187113/radio_playlist_656641_647204_187113";
                builder = builder.fromResources(this, R.array.Radio187113_track_files, R.array.Radio187113_track_titles, R.array.Radio187113_track_descriptions, R.array.Radio187113_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();

                refreshList();
            }
        } else {
            // The manager is already busy, so its broadcast will install the playlist.
            // Expandability is worked out again only on a fresh launch, because a restore already
            // brought the saved value back.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio187113_track_types, R.array.Radio187113_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The spinner request is deferred through startProgressWhenReady, because the menu has
            // not been created at this point.
            if (Radio187113_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Makes the hardware volume keys control music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.showBanner(this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 applies the theme's toolbar colours; onToolbarSwatchReady may apply a different
        // colour later.
        applyToolbarColor(-1);
    }

    /**
     * The details dialog inflates trackInfoView here; onPrepareDialog fills it each time it is
     * shown. OK and cancel both clear showingTrackInfo so it is not reshown after recreation. The
     * progress dialog's cancel stops the running lookup and removes the dialog, so the next
     * request creates it afresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_CUSTOM_VIEW:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                dialog = builder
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
                        }).create();

                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    trackInfoPendingItem = null;

                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Share is pinned to the action bar with its icon when shareMenuVisible is set. The refresh
     * entry is kept only when needRefreshAction is set; its item is stored so a spinner that was
     * deferred can start now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each entry uses the playlist position as its item id and the action as its group id: 6 track
     * info, 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected reads them back in
     * the same way.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemPosition) {
        if (playlist != null && playlist.isValidIndex(itemPosition)) {
            AudioItem item = playlist.getItem(itemPosition);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, itemPosition, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Cancels a running metadata lookup so its result cannot open a dialog on a destroyed
     * activity, and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoPendingItem = null;

        audioService = null;
    }

    /**
     * Share uses the service's now-playing text whenever the service has a current track, even one
     * from another playlist, and appends the URI for items that show it. Otherwise it describes
     * the local current item. With no text at all, it says the user is listening to the app.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:
                String message = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    boolean hasNowPlaying = (nowPlayingText != null) && (nowPlayingText.length() > 0) &&
                            !nowPlayingText.equals(getString(R.string.no_track));

                    if (hasNowPlaying) {
                        message = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null) {
                        if (currentItem.showsUrl()) {
                            if (message.length() > 0) {
                                message += " ";
                            }

                            message += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();

                    message = describeTrack(currentItem);
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, listColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(intent);

                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;

                break;
            case R.id.refresh:
                // Stores the scroll position and state before rebuilding, so refreshList can
                // scroll back after PLAYLIST_EXPANDED.
                savePlaybackState();

                expandPlaylist();

                handled = true;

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

                    handled = true;
                }

                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    handled = true;
                }

                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    handled = true;
                }

                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        // Items not marked handled, including the shuffle entries, are also passed to the base
        // class.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        // The item id carries the playlist position and the group id the action, as set up in
        // onCreateItemContextMenu.
        int itemPosition = item.getItemId();

        if (itemPosition != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                // Setting a sound first needs the write-settings grant and then storage
                // permission. When the write-settings grant already exists, the chain skips
                // straight to the storage step.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, itemPosition);
                        } else {
                            requestWriteSettingsPermission(1, itemPosition);
                        }
                    }

                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, itemPosition);
                        } else {
                            requestWriteSettingsPermission(2, itemPosition);
                        }
                    }

                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, itemPosition);
                        } else {
                            requestWriteSettingsPermission(3, itemPosition);
                        }
                    }

                    break;
                case 4:
                    // Shares the chosen row instead of the current track, with the same app-name
                    // fallback as the menu's share.
                    if (shareEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(itemPosition);

                            if (selectedItem != null) {
                                String message = describeTrack(selectedItem);

                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppInfo.getAppName(this, listColor));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);

                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(Radio187113.this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }

                    break;
                case 6:
                    // Stores the item and opens the progress dialog; onPrepareDialog then starts
                    // the right lookup task for it.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemPosition);

                        if (selectedItem != null) {
                            selectedItem.trackType.isLiveStream();

                            trackInfoPendingItem = selectedItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                    break;
                // Groups 11 and 12 queue a download of a non-live, downloadable track, with
                // auto-play on for 11 and off for 12. They use the bound cache service when it is
                // present and otherwise start AudioCacheService with a DOWNLOAD intent.
                case 11:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemPosition);

                        if (selectedItem != null && selectedItem.isDownloadable()) {
                            if (!selectedItem.trackType.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.uri, false, true);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.mivorio.dev647204.app656641.extra.AUTOPLAY", true);

                                    startService(intent);
                                }
                            }
                        }
                    }

                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemPosition);

                        if (selectedItem != null && selectedItem.isDownloadable()) {
                            if (!selectedItem.trackType.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.uri, false, false);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.mivorio.dev647204.app656641.extra.AUTOPLAY", false);

                                    startService(intent);
                                }
                            }
                        }
                    }

                    break;
                // Cancelling needs the bound cache service; without it the selection does nothing.
                case 13:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            final AudioItem selectedItem = playlist.getItem(itemPosition);

                            if (selectedItem != null) {
                                audioCacheService.cancel(selectedItem.uri);
                            }
                        }
                    }

                    break;
                case 14:
                    playTrack(itemPosition);

                    break;
                case 15:
                    playTrack(itemPosition);

                    break;
                // Pausing or stopping from a row acts only when that row is the current track of
                // the playlist the service is playing.
                case 16:
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemPosition)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                    this,
                                    audioService.getClass());

                            startService(pauseIntent);
                        }
                    }

                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemPosition)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                    this,
                                    audioService.getClass());

                            startService(stopIntent);
                        }
                    }

                    break;
                // When the row is the service's current track, the player is released. The cached
                // playback progress for the row's URI is reset to 0 when the cache service is
                // bound. The list is redrawn only if something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean refreshList = false;

                        if (playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemPosition)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.releasePlayer();

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemPosition), 0);
                            }

                            refreshList = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemPosition), 0);
                                refreshList = true;
                            }
                        }

                        if (refreshList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemPosition);

                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.delete(selectedItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", selectedItem.uri);

                                startService(intent);
                            }
                        }
                    }

                    break;
                // Unknown groups return the base class result directly and skip setting handled.
                default:
                    return super.onContextItemSelected(item);
            }

            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the scroll row and playback state on every pause, so they survive both recreation
        // and process death.
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Runs on each showDialog call. For the details dialog, it shows each section only when its
     * text is non-empty and otherwise hides the heading, the divider and the text together. For
     * the progress dialog, it starts the metadata lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_CUSTOM_VIEW) {
            final View layout;

            if (trackInfoView != null) {
                layout = trackInfoView;

                if (showingTrackInfo) {
                    if (layout != null) {
                        final TextView titleText = (TextView) layout
                                .findViewById(R.id.title_text);

                        if (titleText != null) {
                            if (trackInfoTitle != null
                                    && trackInfoTitle.length() > 0) {
                                titleText.setText(trackInfoTitle);
                            } else {
                                // An empty title still gets a placeholder, so the dialog never
                                // opens blank at the top.
                                titleText.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        final View artistHeading = layout
                                .findViewById(R.id.artist_heading);
                        final View artistLine = layout
                                .findViewById(R.id.artist_line);
                        final TextView artistText = (TextView) layout
                                .findViewById(R.id.artist_text);

                        if (trackInfoArtist != null
                                && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }

                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }

                            if (artistText != null) {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }

                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }

                            if (artistText != null) {
                                artistText.setVisibility(View.GONE);
                            }
                        }

                        final View albumHeading = layout
                                .findViewById(R.id.album_heading);
                        final View albumLine = layout.findViewById(R.id.album_line);
                        final TextView albumText = (TextView) layout.findViewById(R.id.album_text);

                        if (trackInfoAlbum != null
                                && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }

                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }

                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }

                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }

                            if (albumText != null) {
                                albumText.setVisibility(View.GONE);
                            }
                        }

                        final View yearHeading = layout
                                .findViewById(R.id.year_heading);
                        final View yearLine = layout.findViewById(R.id.year_line);
                        final TextView yearText = (TextView) layout.findViewById(R.id.year_text);

                        if (trackInfoYear != null
                                && trackInfoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }

                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }

                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }

                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }

                            if (yearText != null) {
                                yearText.setVisibility(View.GONE);
                            }
                        }

                        final View shoutcastHeading = layout
                                .findViewById(R.id.shoutcast_heading);
                        final View shoutcastLine = layout
                                .findViewById(R.id.shoutcast_line);
                        final TextView shoutcastText = (TextView) layout
                                .findViewById(R.id.shoutcast_text);

                        if (trackInfoShoutcast != null
                                && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }

                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }

                            if (shoutcastText != null) {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }

                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }

                            if (shoutcastText != null) {
                                shoutcastText.setVisibility(View.GONE);
                            }
                        }

                        final View descriptionHeading = layout
                                .findViewById(R.id.description_heading);
                        final View descriptionLine = layout
                                .findViewById(R.id.description_line);
                        final TextView descriptionText = (TextView) layout
                                .findViewById(R.id.description_text);

                        if (trackInfoDescription != null
                                && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }

                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }

                            if (descriptionText != null) {
                                descriptionText
                                        .setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);

                                final ScrollView scrollView = (ScrollView) layout.findViewById(R.id.scrollview);

                                if (scrollView != null) {
                                    // The scroll is posted so it runs after the new text has been
                                    // laid out; scrolling earlier would be clipped to the old
                                    // content height.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.GONE);
                            }

                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }

                            if (descriptionText != null) {
                                descriptionText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live streams go to a remote lookup unless their URI is the last one that came back
            // empty, in which case the title-only dialog opens at once. Other tracks read metadata
            // from the packaged asset, or remotely when they are not assets.
            final AudioItem selectedItem = trackInfoPendingItem;

            if (selectedItem != null) {
                final boolean remoteTrack = selectedItem.trackType.isLiveStream();

                if (remoteTrack) {
                    boolean newHtml = hasNewHtml(selectedItem.uri);

                    if (newHtml) {
                        trackInfoPendingItem = selectedItem;

                        final Radio187113$15 listener = new Radio187113$15(this, selectedItem);

                        final RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);

                        trackInfoTask = task;

                        task.execute(selectedItem.uri);
                    } else {
                        showTrackInfo(selectedItem, ShoutcastInfo.empty());
                    }
                } else {
                    trackInfoPendingItem = selectedItem;

                    final Radio187113$16 listener = new Radio187113$16(this, selectedItem);

                    if (selectedItem.isAsset()) {
                        final AssetTrackInfoTask task = new AssetTrackInfoTask(listener);

                        trackInfoTask = task;

                        try {
                            String trackName = null;

                            String sourceName = selectedItem.uri;
                            String folderName = playlist != null ? playlist.folder : null;

                            if (folderName != null && !"".equals(folderName)) {
                                // Asset paths are the playlist folder joined to the item URI; for
                                // example, folder "tracks" and URI "a.mp3" open "tracks/a.mp3". An
                                // empty or missing folder opens the URI as given.
                                trackName = folderName + "/" + sourceName;
                            } else {
                                trackName = sourceName;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(trackName);

                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            trackInfoPendingItem = null;

                            if (handler != null) {
                                handler.post(new Radio187113$17(this, selectedItem));
                            }
                        }
                    } else {
                        final RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);

                        trackInfoTask = task;

                        task.execute(selectedItem.uri);
                    }
                }
            } else {
                // With no item pending, for instance after a recreation without one, a runnable is
                // posted to the handler.
                if (handler != null) {
                    handler.post(new Radio187113$18(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types passed by requestStoragePermission, and grant
        // value 0 is PackageManager.PERMISSION_GRANTED. The stored position picks the track. Every
        // code, including ones passed to the base class, clears the pending pair afterwards.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == 0) {
                    setAsSound(pendingPermissionResult, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == 0) {
                    setAsSound(pendingPermissionResult, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == 0) {
                    setAsSound(pendingPermissionResult, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionResult = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists refresh on return to the screen. An EXPANDED status rebuilds
        // the list from resources, and a SAVED status reloads the file with a 24-hour maximum age.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio187113_PlaylistManager.getStatus(this);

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
        // Set when the activity is being recreated for a configuration change and cleared again by
        // the next onPause.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is written only when a lookup is running, which is how onCreate tells
        // whether to show the progress dialog again.
        if (trackInfoPendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo",
                    trackInfoPendingItem);
        }

        String badHtml = lastBadHtml;

        // The key's spelling must match the read in onCreate.
        savedInstanceState.putString("LastBad7Html", badHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the details dialog is open; otherwise the last
        // stored value is saved with the other fields.
        if (showingTrackInfo && trackInfoView != null) {
            final View layout = trackInfoView;

            if (layout != null) {
                final View object = layout.findViewById(R.id.scrollview);

                if (object != null) {
                    trackInfoScrollY = object.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription",
                trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reads the play mode preference each time the screen becomes visible.
        streamType = PodcastPreferences.getPlayMode(this);

        // Binds with the START action and player type 3 unless a binding already exists or is in
        // progress. The connection callback installs or adopts the playlist.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent shoutcastIntent = new Intent("com.mivorio.dev647204.app656641.audio.action.START", null, this, AudioService.class);

            shoutcastIntent.putExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 3);

            bindService(shoutcastIntent, playbackConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, which onStop
        // guarantees after unregistering.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev647204.app656641.broadcast.STATE_CHANGED");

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

        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.mivorio.dev647204.app656641.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev647204.app656641.Radio187113.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.mivorio.dev647204.app656641.Radio187113.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev647204.app656641.Radio187113.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev647204.app656641.Radio187113.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev647204.app656641.Radio187113.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // After a restart, audioService still holds the reference from before onStop, so the UI
        // can update before the new binding completes; on a first start the service is still null
        // and the call does nothing.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the position updater and the blink timer and forces the time view visible, so
        // nothing keeps running while the screen is hidden.
        if (seekBar != null) seekBar.removeCallbacks(positionUpdater);
        if (timeCurrentView != null) timeCurrentView.removeCallbacks(positionUpdater);
        if (blinkHandler != null) blinkHandler.stop();
        if (timeCurrentView != null) timeCurrentView.setVisibility(View.VISIBLE);

        // An expandable playlist is saved only when the manager is idle, so a load or expand in
        // progress is not overwritten with stale data.
        if (playlistExpandable) {
            if (!Radio187113_PlaylistManager.isLoadingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cachePlaylistTask != null) {
            cachePlaylistTask.cancel(true);
            cachePlaylistTask = null;
        }

        // Unbinds whenever a bind was requested, even one that never connected, and clears both
        // flags so the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);

            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these cached views makes the next lookup fetch them again and makes
        // updatePlaybackUi set the title on return.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Creates the adapter the first time, with `this` in all three listener roles, and later only
     * swaps its playlist. It then scrolls to the saved row. It also applies the same fresh-launch
     * auto-play as onServiceConnected when the service connected before the playlist existed.
     */
    void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_radio187113));
            } else {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;

                    playlistAdapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                // With no saved index, the list scrolls to row 0.
                int listIndex = prefs.getInt(KEY_LIST_INDEX, 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (firstStart && playlist != null && audioService != null) {
                boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
                    playTrack(0);
                }

                firstStart = false;
            }
        }
    }

    /**
     * Falls back from the playlist to the service, and then to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // Called before `playlist` is replaced in the receiver and in expandPlaylist, so a freshly
        // loaded playlist inherits the mode of the one it replaces.
        Playlist.ShuffleMode mode = null;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    /**
     * Sets the mode on our playlist and on the service's playlist, which may be the same object,
     * then stores the mode name under PLAYLIST_MODE with a synchronous commit. The toast is shown
     * only when a message is given, so the menu entries change the mode without one.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist audioPlaylist = null;

        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }

        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences sp = getSharedPreferences("com.mivorio.dev647204.app656641.AudioActivity", MODE_PRIVATE);

        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Updates the service through its setter and our playlist directly, then stores REPEAT_MODE
     * the same way the shuffle mode is stored.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences sp = getSharedPreferences("com.mivorio.dev647204.app656641.AudioActivity", MODE_PRIVATE);

        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // Stores the first fully visible row, or 0 when no row is fully visible, along with
            // the playlist's playback state name and current index.
            final int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            final int index = (firstVisibleItem != RecyclerView.NO_POSITION) ? firstVisibleItem : 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and the playlist exist and the service's playlist matches
     * ours; most playback UI updates depend on it.
     */
    private boolean isPlayingPlaylist() {
        boolean result = (audioService != null) && (playlist != null)
                && playlist.matches(audioService.getPlaylist());

        return result;
    }

    private boolean canWriteSettings() {
        // Below API 23 (Android M), WRITE_SETTINGS is granted at install time, so no runtime check
        // is needed.
        boolean can = Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || Settings.System.canWrite(this);

        return can;
    }

    /**
     * Maps the three RingtoneManager types to their display names for toasts and throws
     * IllegalArgumentException for any other value.
     */
    private String getSoundTypeName(int soundType) {
        String typeName;

        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return typeName;
    }

    private boolean hasTelephony() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as telephony present, so only a device reporting
        // PHONE_TYPE_NONE is refused ringtones.
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Puts an indeterminate progress view on the refresh item. Before the menu exists, it only
     * sets startProgressWhenReady, which onCreateOptionsMenu picks up.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the deferred flag, so a spinner that was never shown will not start later.
     */
    void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Acts only when the service is playing this playlist. It sets the title when the cached view
     * is unset, shows the position or 0:00, and while playing, restarts the one-second updater
     * after removing any queued copy so two updaters never run at once. Then it sets the
     * play/pause buttons.
     */
    void updatePlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                final int position = audioService.getPosition();

                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.removeCallbacks(positionUpdater);
                        timeCurrentView.postDelayed(positionUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Sets the manager's static current playlist before starting the SAVE action, because the
     * manager saves whatever that holder contains.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev647204.app656641.Radio187113.PlaylistManager.action.SAVE", null,
                this, Radio187113_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", "Radio187113_playlist.json");
        Radio187113_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Reconciles the cache service's records with the playlist in the background. It clears
     * download flags for files that are gone, queues pending downloads, and aligns playing,
     * streaming, paused and stopped states with what the service is doing.
     */
    final class CachePlaylistTask extends AsyncTask<Object, Object, Object> {
        Radio187113 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean found = false;

            if (radio.playlist != null) {
                if (radio.audioCacheService != null) {
                    AudioItem currentItem = null;
                    boolean isPlaylistTrack = false;
                    // Missing files are detected only when autoDeleteFiles is set; otherwise every
                    // cached entry found in the loop is marked not downloaded.
                    boolean autoDeleteFiles = CachePreferences.isCachingEnabled();
                    boolean autoQueueTracks = CachePreferences.isAutoDownloadEnabled();

                    if (radio.audioService != null) {
                        isPlaylistTrack = radio.playlist.matches(radio.audioService.getPlaylist());
                        // When the service plays another playlist, the current item is
                        // AudioItem.empty(), so no row counts as current.
                        currentItem = (isPlaylistTrack) ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    }

                    final int trackCount = radio.playlist.size();

                    if (radio.audioService != null) {
                        for (int i = 0; i < trackCount; i++) {
                            if (isCancelled()) {
                                break;
                            }

                            final AudioItem item = radio.playlist.getItem(i);

                            if (item != null) {
                                final String fileName = item.uri;
                                final boolean isCurrentItem = item.matches(currentItem);

                                if (radio.audioCacheService.contains(fileName)) {
                                    final CacheItem cacheItem = radio.audioCacheService.getItem(fileName);

                                    // A cached entry whose file no longer exists at getPath is
                                    // marked not downloaded, and the list is flagged for a redraw.
                                    if (cacheItem.cached) {
                                        final boolean cacheHit;

                                        if (autoDeleteFiles && radio.audioCacheService != null
                                                && fileName != null && fileName.length() > 0) {
                                            cacheHit = new File(radio.audioCacheService.getPath(fileName)).exists();
                                        } else {
                                            cacheHit = false;
                                        }

                                        if (!cacheHit) {
                                            radio.audioCacheService.setDownloaded(fileName, false);
                                            found = true;
                                        }
                                    }

                                    final CacheItem.CacheState oldCacheState = cacheItem.state;

                                    // A QUEUED entry is downloaded without auto-play when
                                    // auto-download is on. A PLAYING or STREAMING entry that is
                                    // not the service's current item is set to STOPPED.
                                    if (autoQueueTracks && (oldCacheState == CacheItem.CacheState.QUEUED)) {
                                        if (item.isDownloadable()) {
                                            if (!item.trackType.isLiveStream()) {
                                                radio.audioCacheService.download(item.uri, false, false);
                                            }
                                        }
                                    } else if (oldCacheState == CacheItem.CacheState.PLAYING || oldCacheState == CacheItem.CacheState.STREAMING) {
                                        if (!isPlaylistTrack || !isCurrentItem) {
                                            radio.audioCacheService.setState(fileName, CacheItem.CacheState.STOPPED);
                                            found = true;
                                        }
                                    }
                                }

                                // The current item's state follows the service: STREAMING or
                                // PLAYING while it plays, PAUSED when paused, and unchanged
                                // otherwise.
                                if (isPlaylistTrack) {
                                    if (isCurrentItem) {
                                        if (radio.audioService.isPlaying()) {
                                            if (radio.audioService.isStreaming()) {
                                                radio.audioCacheService.setState(fileName, CacheItem.CacheState.STREAMING);
                                                found = true;
                                            } else {
                                                radio.audioCacheService.setState(fileName, CacheItem.CacheState.PLAYING);
                                                found = true;
                                            }
                                        } else {
                                            if (radio.audioService.isPaused()) {
                                                radio.audioCacheService.setState(fileName, CacheItem.CacheState.PAUSED);
                                                found = true;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Without the playback service, only the file-existence check runs, since
                        // no item can be current.
                        for (int i = 0; i < trackCount; i++) {
                            if (isCancelled()) {
                                break;
                            }

                            final AudioItem item = radio.playlist.getItem(i);

                            if (item != null) {
                                final String fileName = item.uri;

                                if (radio.audioCacheService.contains(fileName)) {
                                    final CacheItem cacheItem = radio.audioCacheService.getItem(fileName);

                                    if (cacheItem.cached) {
                                        final boolean cacheHit;

                                        if (autoDeleteFiles && radio.audioCacheService != null
                                                && fileName != null && fileName.length() > 0) {
                                            cacheHit = new File(radio.audioCacheService.getPath(fileName)).exists();
                                        } else {
                                            cacheHit = false;
                                        }

                                        if (!cacheHit) {
                                            radio.audioCacheService.setDownloaded(fileName, false);
                                            found = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // `found` records whether any cache state changed, which decides whether onPostExecute
            // redraws the list.
            return new Boolean(found);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean found = (Boolean) result;

            // A cancelled task skips the redraw, so a stopped screen is left untouched.
            if (!isCancelled()) {
                if (found && (radio.recyclerView != null)) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor) {
        // -1 means the swatch found no background colour, so the control bar keeps its own colour.
        // The title colour is still passed on, and a -1 there falls back to the theme colour in
        // applyToolbarColor.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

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
        // The base class calls this to set the layout; it must contain the recycler, the
        // music_controls stub and the ad container that onCreate looks up.
        setContentView(R.layout.audio_main);
    }
}
