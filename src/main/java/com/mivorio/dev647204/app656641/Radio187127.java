/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * by sending intents to AudioService, which it also binds through playbackConnection to read
 * state. The playlist is either built straight from the resource arrays or, when it is expandable,
 * loaded or expanded by the Radio187127_PlaylistManager service; the result comes back as a
 * broadcast to PlaylistManagerReceiver, which replaces the playlist and hands it to AudioService.
 * Playback changes reach the screen through AudioServiceReceiver broadcasts and a once-a-second
 * progressRunnable, and the screen reacts only while AudioService holds a playlist that matches
 * this one. Setting a ringtone passes through a write-settings gate and then a storage-permission
 * gate, with the target row kept in pendingType and pendingPosition between steps. onStart binds
 * the service and registers the receivers, and onStop undoes both and may save the playlist.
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
 * Acts as the click listener for the control buttons and as both listeners of PlaylistAdapter, so
 * row taps and row context menus are handled here.
 */
public class Radio187127 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean tracingEnabled = true;
    /**
     * Shared by every instance and used only by isParentReachable with the "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    
    // Misc.
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is absent so it can be
     * saved in the instance state and compared against the no_track string when playback stops.
     */
    private String statusText;

    /**
     * Set when playbackConnection connects and cleared in onDestroy; nearly every method checks it
     * for null because it stays null until binding completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Filled by cacheConnection; the download, delete and cancel paths call it directly when it is
     * set and otherwise fall back to sending intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop so a background pass over the playlist does not outlive the
     * visible activity.
     */
    private CacheSyncTask cacheTask;

    /**
     * Body of the track info dialog, inflated in onCreateDialog and read again in onPrepareDialog
     * and onSaveInstanceState, which captures its scroll offset.
     */
    View trackInfoView;
    /**
     * Vertical scroll offset of the dialog's scroll view; saved while the dialog shows and
     * replayed by a posted scrollTo in onPrepareDialog, and reset to 0 for each new track info.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched behind the progress dialog. Saved as
     * "GettingTrackInfo", and when it comes back non-null onCreate asks for a playlist of age 0.
     */
    AudioItem pendingItem;
    /**
     * Running metadata fetch; cancelled by the progress dialog's cancel listener and by onDestroy,
     * and cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask metadataTask;
    /**
     * URI of the last live stream whose fetch returned no Shoutcast data; isNewBadHtml then skips
     * the network fetch for that same URI. Marked volatile so a write is seen by other threads,
     * and saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Decides whether onCreate asks the playlist manager to load or expand, whether onStop saves
     * the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh creation. Whichever of refreshPlaylistView or onServiceConnected first
     * sees both a playlist and the service may start track 0, then clears it so playback is not
     * restarted again.
     */
    private boolean needsInitialRefresh;
    /**
     * Set when the activity hands over a retained instance for a configuration change and cleared
     * again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show the refresh spinner made before the options menu existed;
     * onCreateOptionsMenu replays it once refreshMenuItem is found.
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps its refresh item; true only for an expandable playlist.
     */
    private boolean needRefreshAction;
    /**
     * True between showTrackInfo opening the info dialog and the user dismissing it with OK or
     * cancel; onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    private CacheHelper cacheSyncTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate fills it from AppInfo.getThemeColor; passed to AppInfo.getAppName when
     * share text falls back to the app name.
     */
    int shareTextColor = -1;

    /**
     * Both pending fields hold the context menu group and row index of a ringtone request across
     * the permission dialogs and the settings screen; -1 in either means nothing is pending.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;

    /**
     * Replaced by the play mode read from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the shown text instead of queueing
     * another toast.
     */
    private Toast toast = null;
    /**
     * Starting value only; applyThemeColors overwrites both colors from the toolbar theme or from
     * the toolbar swatch.
     */
    private int themeColor = -0x20000001;
    private int tintColor = -0x20000001;

    /**
     * serviceBound becomes true on connection, while serviceBinding stays true from bindService
     * until onStop; onStart binds only when both are false, and onStop unbinds when either is
     * true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * The three sound flags gate both the context menu entries and the matching handlers, so with
     * them false those actions never appear or run.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Whether the share item stays pinned in the toolbar or is removed in onCreateOptionsMenu.
     */
    private boolean shareMenuShown = true;
    /**
     * Visibility the next blink tick applies to the elapsed-time view, flipped after each tick.
     */
    private boolean blinkOn = false;

    /**
     * Created with the activity, so runnables posted to it run on the thread that created the
     * activity, where showDialog and removeDialog are called.
     */
    private final Handler handler = new Handler();

    /**
     * Request code for the system write-settings screen, answered in onActivityResult; kept apart
     * from the values 1 to 3, which serve as permission request codes.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Context menu group ids; each menu item's id carries the row index, and onContextItemSelected
     * switches on the group. Groups 1 to 3 also serve as requestCode for the storage permission
     * request.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_DOWNLOAD_CANCEL = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_PLAY_CACHED = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESUME = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * File name the playlist manager uses when loading, saving and expanding this playlist.
     */
    private static final String PLAYLIST_FILE = "Radio187127_playlist.json";

    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder wraps a reference to the running service; the object is cast to
            // AudioService and then used directly for state queries.
            audioService = (AudioService)((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Set up UI if we're playing our current playlist.
            updatePlaybackUi();
            if (Radio187127.this.audioService != null) {
                // Blink the elapsed time while paused.
                if (Radio187127.this.isPlayingCurrentPlaylist()) {
                    if (Radio187127.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }

            // Set the active playlist and the other playlist modes.
            if ((playlist != null) && (audioService != null)) {
                // An idle service with no playlist, or an empty one, receives this activity's
                // playlist. A service already holding a matching playlist keeps it, and this
                // activity adopts that instance so both share the current index and state. A
                // service playing something else is left alone.
                Playlist p = audioService.getPlaylist();
                if ((p == null) || (p.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.matches(p)) {
                        playlist = p;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // Update the list of items in the playlist.
                        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(p);
                    }
                }
                if (needsInitialRefresh) {
                    // && binds tighter than ||, so this reads stopped, or paused on a different
                    // playlist. A service paused on this playlist keeps its place; one paused
                    // elsewhere or stopped starts track 0.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist())) {
                        playTrack(0);
                    }
                    needsInitialRefresh = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its reference until onDestroy clears it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService)((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // The cache file is opened as soon as the service is available, before any cache query
            // is made.
            audioCacheService.openCache("Radio187127_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSyncTask = null;
        }
    };

    /**
     * Each tick flips the elapsed-time view; because blinkOn starts false, the first tick hides it
     * and the second shows it again. stopBlinking and onStop restore it to visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Refreshes the seek bar and the elapsed time, then reposts itself one second later while the
     * service reports playing, so the loop ends by itself on pause or stop. updatePlaybackUi
     * removes queued copies before posting, keeping a single loop.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // The service reports -1 when it has no position, which is shown as 0:00
                    // instead of formatting -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    // Without a seek bar only the text is updated, and the next tick is posted on
                    // the time view instead.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds share text such as "Song (Artist, Album, 1999)". Missing parts are dropped with their
     * commas, e.g. title "Song" and year "1999" only gives "Song (1999)". With isUrlShown the URL
     * follows after a space. An item without a title gives its URL alone, and no parentheses. A
     * null item gives "". A non-empty result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem ai) {
        String text;
        if (ai != null) {
            text = ai.title;
            if ((text != null) && (text.length() > 0)) {
                String artist = ai.artist;
                String album = ai.album;
                String year = ai.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Skipped when no detail part has text, so a title alone stays bare with no empty
                // parentheses.
                if (hasArtist || hasAlbum || hasYear) {
                    text = text + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum)
                            text = text + ", " + album;
                        if (hasYear)
                            text = text + ", " + year;
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear)
                            text = text + ", " + year;
                    } else if (hasYear) {
                        text = text + year;
                    }
                    text = text + ")";
                }
                // Applies only to titled items; an untitled item already shows its URI below and
                // is not checked for showsUrl.
                if (ai.showsUrl()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + ai.uri;
                }
            } else {
                String url = ai.uri;
                if ((url != null) && (url.length() > 0)) {
                    text = ai.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }

        // Wrapping happens once here, so a caller that gets "" knows nothing was available and can
        // substitute the app name.
        return text.length() > 0 ? getString(R.string.listening_to, new Object[] { text }) : "";
    }

    /**
     * maxAge is in milliseconds; onCreate passes 0 or one day. The manager replies with
     * PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver start an
     * expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev647204.app656641.Radio187127.PlaylistManager.action.LOAD", null, this, Radio187127_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Clears the fetch bookkeeping first so a later cancel of the progress dialog does nothing and
     * a saved state no longer asks to refetch. The dialog swap is posted to the handler so it runs
     * on the activity's thread whichever thread the task callback uses.
     */
    void showTrackInfo(final AudioItem ai, final ShoutcastInfo info) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so the next showDialog
                    // for it runs onCreateDialog again with fresh listeners.
                    removeDialog(DIALOG_PROGRESS);
                    setTrackInfo(ai, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // An empty result marks this stream's URI so a repeated info request skips the
                    // network fetch; a successful result leaves lastBadHtml unchanged.
                    if ((info == null || info == ShoutcastInfo.empty()) && isNewBadHtml(ai.uri)) {
                        lastBadHtml = ai.uri;
                    }
                }
            });
        }
    }

    /**
     * Sets the shuffle mode on both the local playlist and the service's copy, which may be
     * different objects, then stores the enum name under PLAYLIST_MODE with a synchronous commit.
     * A null or empty message, as the options menu passes, shows no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev647204.app656641.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Repeat mode goes to the service through its setter and to the local playlist field, then is
     * stored by name under REPEAT_MODE; the toast appears only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev647204.app656641.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * With Shoutcast data the title gains the stream's song title after a blank line, e.g. "Jazz
     * FM" and "Tune" give "Jazz FM", two line breaks, "Tune". The status block is five lines:
     * online or offline (status 0 means offline), listeners, peak, maximum and bitrate.
     */
    private void setTrackInfo(AudioItem ai, ShoutcastInfo info) {
        if ((info != null) && (info != ShoutcastInfo.empty())) {
            String newline = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = ai.title + newline + newline + info.getSongTitle();
            } else {
                trackInfoTitle = ai.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                    .append(newline)
                    .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate, info.bitrate))
                    .toString();
        } else {
            trackInfoTitle = ai.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always blanked here, so onPrepareDialog hides those three
        // rows and only title, Shoutcast and description can show.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = ai.description;
    }

    private boolean isCachedFileAvailable(String url) {
        // True only when the cache service is bound, the URL is non-empty and the file at the
        // cache path for that URL exists on disk.
        return (audioCacheService != null) && (url != null) && (url.length() > 0) && new File(audioCacheService.getPath(url)).exists();
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping the playing track
     * selected. When the service holds a playlist that is neither the old local one nor a match
     * for the new one, it returns without touching the service.
     */
    private void syncPlaylistState(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.isEqualTo(playlist)) {
                    if (!current.matches(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index while it still points at the playing item;
                    // otherwise the playing item is looked up by identity, then by URI. E.g. a
                    // playing track that moved from row 3 to row 5 in the new list is found at 5.
                    int index = current.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem ai = audioService.getCurrentItem();
                        if (ai != null) {
                            index = newPlaylist.indexOf(ai);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(ai.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index
                    // as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Synchronize playback state.
                newPlaylist.state = audioService.getPlaybackState();
            }
            // Reached whenever audioService and newPlaylist are non-null, including when the
            // service had no playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // Nothing happens while the time view is missing, so the timer keeps running until onStop
        // stops it.
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * From API 23 writing system settings needs the user's approval on a settings screen; earlier
     * releases grant it at install, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    /**
     * Records the request, then asks the user to approve opening the write-settings screen for
     * this package. OK launches that screen and onActivityResult resumes the request; Cancel, any
     * other button or a back-press clears both pending fields.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        pendingType = type;
        pendingPosition = position;
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingPosition = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev647204.app656641"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;

                    default:
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingPosition = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE, as
     * on Wi-Fi-only tablets, returns false.
     */
    private boolean hasTelephony() {
        boolean result = true;

        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            int type = manager.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE)
                result = false;
        }
        return result;
    }

    /**
     * Second gate of the ringtone flow: it needs WRITE_EXTERNAL_STORAGE. Without it the runtime
     * permission is requested with type as requestCode, so onRequestPermissionsResult can map the
     * answer back to the sound kind; with it the sound is set at once.
     */
    private void handleRingtonePermission(final int type, final int position) {
        pendingType = type;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Must be requesting the permission for the second (or later) time.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't
                // block this thread waiting for the user's response! After the
                // user sees the explanation, try again to request the permission.
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType still equals type here because only the dialog's own
                                // listeners change it while the dialog shows.
                                ActivityCompat.requestPermissions(Radio187127.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
                                break;

                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // Directly request the permission. The callback gets called
                // when the user responds to the system dialog.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            // Maps the context menu group to a RingtoneManager type; any other group sets nothing
            // but still clears the pending fields.
            switch (type) {
                case CONTEXT_MENU_RINGTONE:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case CONTEXT_MENU_NOTIFICATION:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case CONTEXT_MENU_ALARM:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * primary of -1 means no color was given, so the control color is derived from the toolbar
     * theme attribute; otherwise the given color is used as is. Play, pause and stop icons get a
     * SRC_IN filter and the title and time take the text color.
     */
    private void applyThemeColors(int primary) {
        if (primary == -1) {
            int styleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                themeColor = ThemeUtils.getControlColor(ThemeUtils.getToolbarColor(this, styleId));
            }
        } else {
            themeColor = primary;
        }
        tintColor = themeColor;
        int styleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            // With a toolbar theme the tint is computed from the toolbar color and the theme
            // color; with none it stays equal to themeColor.
            tintColor = ThemeUtils.getTintColor(ThemeUtils.getToolbarColor(this, styleId), themeColor);
        }

        ImageView ib = (ImageView)findViewById(R.id.play);
        if (ib != null) ib.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        ib = (ImageView)findViewById(R.id.pause);
        if (ib != null) ib.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) tv.setTextColor(themeColor);
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) tv.setTextColor(themeColor);
        ib = (ImageView)findViewById(R.id.stop);
        if (ib != null) ib.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks run in order: external storage mounted, playlist present, row valid, not a live
     * stream, and for the ringtone type a phone radio present. Each failure shows a long toast
     * naming the problem; success starts SetRingtoneService with the item, the playlist folder and
     * the type.
     */
    private void setRingtone(int position, int ringtoneType) {
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            if (playlist != null) {
                AudioItem ai;
                if (playlist.isValidIndex(position)) {
                    ai = playlist.getItem(position);
                } else {
                    ai = null;
                }
                if (ai != null) {
                    boolean isLive = ai.trackType.isLiveStream();
                    if (isLive) {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { typeName }), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.AUDIO_ITEM", ai);
                            intent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { typeName }), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up lazily, because onStop clears several cached views and the controls come
     * from a stub inflated in onCreate.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when no title view exists, so saved state and stop handling see
     * the latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Moves the local cursor, takes the item from the adapter rather than the playlist, and only
     * with an item and a service hands the playlist over and sends the play intent with
     * TRACK_INDEX.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem ai = null;
        if (adapter != null) {
            ai = (AudioItem)adapter.getItem(index);
        }
        // If we have an AudioItem, play it.
        if (ai != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                // Play the selected track.
                Intent intent = new Intent(this, audioService.getClass());
                intent.setAction(audioService.getPlayAction());
                intent.putExtra("com.mivorio.dev647204.app656641.extra.TRACK_INDEX", index);
                startService(intent);
                // Dropping the cached title view lets updatePlaybackUi, which writes the title
                // only while that view is null, fetch the new now-playing text.
                trackTitleView = null;

                // While not bound, the same play intent is used to bind, so onServiceConnected
                // refreshes the screen once the service answers.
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
     * Throws IllegalArgumentException for anything but the three RingtoneManager types; the only
     * callers pass those three.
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
     * Publishes an empty playlist description through the manager's static setter, then sends the
     * resource array ids and asks for the result to be saved to PLAYLIST_FILE. The spinner stays
     * on until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev647204.app656641.Radio187127.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio187127_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio187127/radio_playlist_656641_647204_187127";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Expansion keeps the current shuffle choice, while repeat always starts OFF.
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio187127_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILES_RES_ID", R.array.Radio187127_track_files);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio187127_track_titles);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio187127_track_descriptions);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio187127_track_types);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * The adapter is created once with this activity as both listeners; later calls just swap its
     * playlist. The list then scrolls to the row saved by savePlaybackState, and a fresh start may
     * begin track 0 under the rule used in onServiceConnected.
     */
    void refreshPlaylistView() {
        // Called when the playlist has been created, loaded or expanded.
        if (playlistView != null) {
            // Set the Adapter for the RecyclerView if needed.
            if (playlistView.getAdapter() == null) {
                 playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio187127));
            } else {
                // Update the list of items in the playlist.
                PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            // Restore the visible part of the list.
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int index = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // Check if we're supposed to start playback.
            if (needsInitialRefresh && (playlist != null) && (audioService != null)) {
                boolean isPlayingCurrent = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrent)) {
                    playTrack(0);
                }
                needsInitialRefresh = false;
            }
        }
    }

    /**
     * Order of precedence: the local playlist's mode, then the bound service's mode, then
     * SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, -1 becoming 0 when no row is fully shown, plus the
     * playlist's state name and current index. Uses getPreferences, a file private to this
     * activity, not the named file used for the shuffle and repeat modes.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Every other playback path checks this before acting, so the screen reacts only when the
     * service holds a playlist that matches this one.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isPlaying;
        isPlaying = (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
        return isPlaying;
    }

    /**
     * Shows the title, elapsed time and buttons of the current track when this playlist is active.
     * The progress loop is removed before posting so repeated calls never queue two copies.
     */
    void updatePlaybackUi() {
        if (audioService != null) {
            if (isPlayingCurrentPlaylist()) {
                if (audioService.hasCurrentTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // setCurrentTimeText has just tried to find the view, so null here means
                        // the layout has no time view and no loop is started.
                        if (currentTimeView != null) {
                            currentTimeView.removeCallbacks(progressRunnable);
                            currentTimeView.postDelayed(progressRunnable, 1000);
                        }
                    }
                } else {
                    setCurrentTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Before the options menu exists the request is only recorded, so onCreateOptionsMenu can show
     * the spinner later; once shown, the flag is reset.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View)null);
        }
        refreshInProgress = false;
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; a back-press
     * goes to cancelListener instead.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The playlist is handed to the manager through its static setter, because the intent only
     * carries the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent(this, Radio187127_PlaylistManager.class);
        intent.setAction("com.mivorio.dev647204.app656641.Radio187127.PlaylistManager.action.SAVE");
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Radio187127_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Forces the play state when the service plays some other playlist, so this screen then
        // shows the play button. When both buttons exist exactly one is visible.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNewBadHtml(String url) {
        boolean isNewBad;
        // A null URL counts as already bad, and any other URL is new unless it equals the last
        // failed one, e.g. "a" after "b" failed is new.
        isNewBad = (url != null) && !url.equals(lastBadHtml);
        return isNewBad;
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // Uses the shared audio_main layout; the radio controls are inflated into its
        // music_controls stub in onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen is handled here. If the user granted it and a request is
        // pending, the flow resumes at the storage-permission step; otherwise the pending request
        // is dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingType != -1) && (pendingPosition != -1)) {
                    handleRingtonePermission(pendingType, pendingPosition);
                }
            } else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play resends the current index of the local playlist, 0 without one, so a paused track
     * resumes. Previous and next go to the service when it plays this playlist; otherwise they
     * only move the local cursor and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    // Resume playback of the current track.
                    Intent intent = new Intent(this, audioService.getClass());
                    intent.setAction(audioService.getPlayAction());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev647204.app656641.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 3);
                    startService(intent);
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(this, audioService.getClass());
                    intent.setAction(audioService.getPauseAction());
                    startService(intent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(this, audioService.getClass());
                    intent.setAction(audioService.getStopAction());
                    startService(intent);
                }

            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(this, audioService.getClass());
                    intent.setAction(audioService.getPreviousAction());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(this, audioService.getClass());
                    intent.setAction(audioService.getNextAction());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again; with no
                // playlist the cycle starts as if from OFF.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes, such as RecyclerView's -1 for a row no longer bound, are ignored.
        if (index >= 0) {
            playTrack(index);
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // The menu item id carries the row index and the group id the action, which
        // onContextItemSelected decodes. Each sound entry appears only when its flag is on, and
        // the ringtone entry also needs a phone radio.
        if ((playlist != null) && (playlist.isValidIndex(index))) {
            AudioItem ai = playlist.getItem(index);
            if (ai != null) {
                menu.setHeaderTitle(ai.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony())
                menu.add(CONTEXT_MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(CONTEXT_MENU_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(CONTEXT_MENU_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        // The item id is the row index set when the menu was built; -1 is passed to the superclass
        // as not ours.
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case CONTEXT_MENU_RINGTONE:
                    // Each sound action clears the write-settings gate first and the storage gate
                    // second; the pending row survives either detour.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            handleRingtonePermission(CONTEXT_MENU_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE, index);
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            handleRingtonePermission(CONTEXT_MENU_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION, index);
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            handleRingtonePermission(CONTEXT_MENU_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_ALARM, index);
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_SHARE:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem ai = playlist.getItem(index);
                            if (ai != null) {
                                String text = buildNowPlayingText(ai);
                                // An empty result from buildNowPlayingText falls back to
                                // "listening to" plus the app name, so the share sheet never gets
                                // empty text.
                                if (text.length() == 0)
                                    text = getString(R.string.listening_to, new Object[] { AppInfo.getAppName(this, shareTextColor) });
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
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
                    handled = true;
                    break;

                case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(index);
                        if (ai != null) {
                            // Live streams and items not marked downloadable are skipped. With the
                            // cache service bound the download starts directly with autoplay on;
                            // otherwise the same request goes to AudioCacheService by intent with
                            // AUTOPLAY true.
                            if (ai.isDownloadable() && !ai.trackType.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(ai.uri, false, true);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", ai.uri);
                                    intent.putExtra("com.mivorio.dev647204.app656641.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(index);
                        if (ai != null) {
                            // Same as download-and-play, but the final flag and the AUTOPLAY extra
                            // are false.
                            if (ai.isDownloadable() && !ai.trackType.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(ai.uri, false, false);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", ai.uri);
                                    intent.putExtra("com.mivorio.dev647204.app656641.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_DOWNLOAD_CANCEL:
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem ai = playlist.getItem(index);
                        if (ai != null) {
                            audioCacheService.cancel(ai.uri);
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_PLAY:
                    playTrack(index);
                    handled = true;
                    break;

                case CONTEXT_MENU_PLAY_CACHED:
                    playTrack(index);
                    handled = true;
                    break;

                case CONTEXT_MENU_PAUSE:
                    if ((audioService != null) && (playlist != null)) {
                        // Only act on the active playlist and track.
                        boolean isCurrent = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isCurrent) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(this, audioService.getClass());
                            intent.setAction(audioService.getPauseAction());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_STOP:
                    if ((audioService != null) && (playlist != null)) {
                        // Only act on the active playlist and track.
                        boolean isCurrent = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isCurrent) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(this, audioService.getClass());
                            intent.setAction(audioService.getStopAction());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_RESUME:
                    boolean changed;
                    if ((audioService != null) && (playlist != null)) {
                        // For the active track this releases the player and sets the stored
                        // progress to 0; for other rows only the stored progress is reset, and
                        // that needs the cache service. The list is redrawn only when something
                        // changed.
                        boolean isCurrent = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isCurrent) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.releasePlayer();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                                changed = true;
                            } else {
                                changed = false;
                            }
                        }

                        // Update the playlist display.
                        if (changed) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(index);
                        if (ai != null) {
                            boolean isLive = ai.trackType.isLiveStream();
                            // Only records the item and opens the progress dialog; onPrepareDialog
                            // starts the matching fetch.
                            pendingItem = ai;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_DELETE:
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(index);
                        if (ai != null) {
                            // Removes the cached copy for the item's URI, directly or through an
                            // intent when the cache service is not bound.
                            if (audioCacheService != null) {
                                audioCacheService.delete(ai.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", ai.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds the controls and list, restores saved dialog and title state, then gets a playlist:
     * loaded or built when the manager is idle, or left to a running load or expansion. Finally
     * sets the volume stream, shows the banner and applies theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set screen title.
        setToolbarTitle(R.string.Radio187127_activity_title);

        // Load basic play/pause/stop from a stub and grab references.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub takes the radio controls layout and NO_ID keeps the stub's own id on the
            // inflated view, so later lookups of music_controls find the controls.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Fixed size skips relayout of the RecyclerView when an adapter change does not alter its
        // bounds.
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (shareTextColor == -1)
            shareTextColor = AppInfo.getThemeColor(this);

        // Restore current state so we can display it.
        boolean needProgress = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pending item means a fetch was running; it makes needProgress true, which
            // forces a fresh playlist below.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                needProgress = true;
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
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a fresh start may auto-play track 0; a recreated activity keeps whatever the
        // service is doing.
        needsInitialRefresh = (savedInstanceState == null);
        // With the manager idle the playlist is fetched here; while it is loading or expanding its
        // broadcast will deliver the playlist instead.
        if (Radio187127_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio187127_track_types, R.array.Radio187127_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                long age;
                // A restored dialog or pending fetch accepts no cached playlist; otherwise one up
                // to 24*60*60*1000 = 86,400,000 ms, one day, old is accepted.
                if (showingTrackInfo || needProgress) {
                    // Don't accept a cached playlist of any age.
                    age = 0;
                } else {
                    // Accept a cached playlist up to one day old.
                    age = 24 * 60 * 60 * 1000;
                }
                loadPlaylist(age);
            } else {
                // Build the playlist directly from the resources.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio187127/radio_playlist_656641_647204_187127";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio187127_track_files, R.array.Radio187127_track_titles, R.array.Radio187127_track_descriptions, R.array.Radio187127_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // A restored state already holds both flags, so only a fresh start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio187127_track_types, R.array.Radio187127_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If we're currently expanding, show that we're still working.
            if (Radio187127_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys now adjust music volume while this screen is showing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, contentLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * The info dialog body is kept in trackInfoView because onPrepareDialog and
     * onSaveInstanceState read it later. The progress dialog's cancel stops the running fetch and
     * removes the dialog so a later request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Create the track info dialog. Its contents are set in
                // onPrepareDialog().
                LayoutInflater bodyInflater = LayoutInflater.from(this);
                trackInfoView = bodyInflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }

                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }

                    })
                    .create();
                break;

            case DIALOG_PROGRESS:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // With no task running, cancel only closes the dialog and pendingItem
                        // stays set.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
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
     * Pins the share item or removes it, keeps refresh only when needRefreshAction is set, and
     * replays a spinner request made before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuShown) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
                showRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // Stops a running metadata fetch so its callback does not post dialogs for a destroyed
        // activity.
        super.onDestroy();
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(this, audioService.getClass());
                    intent.setAction(audioService.getStopAction());
                    startService(intent);
                }
                handled = true;
                break;

            // Share text prefers the service's now-playing text unless it is empty or the no_track
            // string, then adds the item's URI when it shows URLs. Without a current service track
            // it describes the local current item, and finally falls back to the app name.
            case R.id.share:
                String text = "";
                if ((audioService != null) && (audioService.hasCurrentTrack())) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, new Object[] { title });
                    }
                    AudioItem ai = audioService.getCurrentItem();
                    if ((ai != null) && ai.showsUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + ai.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem ai = playlist.getCurrentItem();
                        text = buildNowPlayingText(ai);
                    }
                }
                if (text.length() == 0)
                    text = getString(R.string.listening_to, new Object[] { AppInfo.getAppName(this, shareTextColor) });
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;

            // The shuffle cases leave handled false, so the superclass also receives these items.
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

            // Saves the visible row first so the list returns there after the expanded playlist is
            // shown.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                handled = true;
                break;

            default:
                // Nothing to do.
                break;
        }
        if (!handled)
            handled = super.onOptionsItemSelected(item);
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here keeps the scroll row and track index even if the process is killed while in
        // the background.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * The info dialog shows each section only when its text is non-empty, hiding heading, rule and
     * text together. The progress dialog's preparation starts the fetch for pendingItem, or
     * removes itself when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if ((trackInfoTitle == null) || (trackInfoTitle.length() == 0)) {
                        tv.setText(getString(R.string.track_has_no_title));
                    } else {
                        tv.setText(trackInfoTitle);
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // scrollTo is posted so it runs after the dialog lays out the new text;
                        // earlier, the scroll range could be too small.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
            }

        } else if (id == DIALOG_PROGRESS) {
            final AudioItem ai = pendingItem;
            if (ai != null) {
                // Live streams fetch Shoutcast metadata unless their URI failed last time, in
                // which case basic info is shown without a network call.
                if (ai.trackType.isLiveStream()) {
                    // For live streams, get Shoutcast metadata if we can.
                    if (isNewBadHtml(ai.uri)) {
                        pendingItem = ai;
                        TrackInfoTaskCallback callback = new TrackInfoTaskCallback() {

                            @Override
                            public final void onTrackInfo(ShoutcastInfo info) {
                                showTrackInfo(ai, info);
                            }

                        };
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                        metadataTask = task;
                        task.execute(ai.uri);
                    } else {
                        // Show basic track info.
                        showTrackInfo(ai, ShoutcastInfo.empty());
                    }

                } else {
                    pendingItem = ai;
                    TrackInfoTaskCallback callback = new TrackInfoTaskCallback() {

                        @Override
                        public final void onTrackInfo(ShoutcastInfo info) {
                            showTrackInfo(ai, info);
                        }

                    };
                    // Asset items are read through an asset descriptor whose path is joined with
                    // the playlist folder, e.g. folder "radio" and "a.mp3" give "radio/a.mp3". An
                    // open failure falls back to basic info; other items fetch remotely by URI.
                    if (ai.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        metadataTask = task;
                        try {
                            String assetPath = ai.uri;
                            String baseFolder = (playlist != null) ? playlist.folder : null;
                            if ((baseFolder != null) && !"".equals(baseFolder))
                                assetPath = baseFolder + "/" + assetPath;
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            task.execute(afd);
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        showTrackInfo(ai, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                        metadataTask = task;
                        task.execute(ai.uri);
                    }
                }
            } else {
                // No pending item, such as after a fetch completed, leaves nothing to wait for, so
                // the dialog is removed on the next handler turn.
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public final void run() {
                            removeDialog(DIALOG_PROGRESS);
                        }
                    });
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
        // Request codes are the context menu groups used when asking; the row comes from
        // pendingPosition. Both pending fields are cleared after any answer, granted or not.
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case CONTEXT_MENU_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case CONTEXT_MENU_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists refresh on return: an expanded one expands again, and a saved
        // one reloads accepting a copy up to one day old.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio187127_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags a configuration change; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Keys here must match the ones read in onCreate, including "LastBad7Html". The dialog's
        // scroll offset is captured only while the info dialog is showing.
        if (pendingItem != null)
            state.putParcelable("GettingTrackInfo", pendingItem);
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View v = trackInfoView.findViewById(R.id.scrollview);
                if (v != null) {
                    trackInfoScrollY = v.getScrollY();
                    state.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service with its START action unless a bind is done or under way, and
     * registers the three receivers only when not already held, pairing with onStop. Ends by
     * refreshing the playback controls.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Get the current player mode.
        PlayerType newPlayerMode = PodcastPreferences.getPlayMode(this);
        playerMode = newPlayerMode;

        // Bind to the audio service unless we're already bound or binding.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev647204.app656641.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev647204.app656641.broadcast.STATE_CHANGED");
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
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev647204.app656641.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev647204.app656641.Radio187127.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev647204.app656641.Radio187127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev647204.app656641.Radio187127.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev647204.app656641.Radio187127.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev647204.app656641.Radio187127.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Stops the progress and blink loops and leaves the time visible, saves an expandable playlist
     * unless the manager is saving or expanding, cancels cacheTask, unbinds and unregisters. The
     * cached views are dropped so they are looked up again after restart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (seekBar != null) seekBar.removeCallbacks(progressRunnable);
        if (currentTimeView != null) currentTimeView.removeCallbacks(progressRunnable);
        if (blinkTimer != null) blinkTimer.stop();
        if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);

        // Save the playlist unless the playlist manager reports otherwise.
        if ((playlistExpandable) && !Radio187127_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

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

        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Read from the activity_000_classes string array resource.
        String[] parentClasses = getResources().getStringArray(R.array.activity_000_classes);
        return parentClasses;
    }

    /**
     * A background of -1 leaves the controls' background unchanged; the text color goes to
     * applyThemeColors, where -1 means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Brings the cache records of every playlist row in line with the disk and the player,
     * returning whether any record changed. The activity field must be set before execute, as it
     * is used without a null check. Each row checks isCancelled and the loop stops as soon as it
     * is.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio187127 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                changed = false;
                boolean autoDelete = CachePreferences.isCachingEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    // isCurrent is used only together with isPlaying, so the empty placeholder
                    // never decides an outcome.
                    AudioItem ai = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (!isCancelled()) {
                            AudioItem ai2 = activity.playlist.getItem(i);
                            if (ai2 != null) {
                                String url = ai2.uri;
                                boolean isCurrent = ai2.matches(ai);
                                if (activity.audioCacheService.contains(url)) {
                                    CacheItem ci = activity.audioCacheService.getItem(url);
                                    if (ci.cached) {
                                        // A cached record stays marked downloaded only when
                                        // caching is enabled and its file exists; e.g. caching
                                        // off, or a file deleted from disk, resets the downloaded
                                        // flag.
                                        boolean delete = autoDelete && (activity.audioCacheService != null) && (url != null) && (url.length() > 0);
                                        if (delete) {
                                            File file = new File(activity.audioCacheService.getPath(url));
                                            delete = file.exists();
                                        }
                                        if (delete == false) {
                                            activity.audioCacheService.setDownloaded(url, false);
                                            changed = true;
                                        }
                                    }
                                    CacheItem.CacheState state = ci.state;
                                    // Queued rows start downloading when auto-download is on; rows
                                    // still marked playing or streaming but no longer current are
                                    // set to STOPPED.
                                    if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                        if (ai2.isDownloadable() && !ai2.trackType.isLiveStream()) {
                                            activity.audioCacheService.download(ai2.uri, false, false);
                                        }
                                    } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                        if (!isPlaying || !isCurrent) {
                                            activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                                // The current row mirrors the player: STREAMING or PLAYING while
                                // playing, PAUSED when paused.
                                if (isPlaying && isCurrent) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                            changed = true;
                                        } else {
                                            activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                            changed = true;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        } else {
                            break;
                        }
                    }
                } else {
                    // Without the service only the downloaded flags are checked; play states are
                    // left alone.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (!isCancelled()) {
                            AudioItem ai2 = activity.playlist.getItem(i);
                            if (ai2 != null) {
                                String url = ai2.uri;
                                if (activity.audioCacheService.contains(url)) {
                                    CacheItem ci = activity.audioCacheService.getItem(url);
                                    if (ci.cached) {
                                        boolean delete = autoDelete && (activity.audioCacheService != null) && (url != null) && (url.length() > 0);
                                        if (delete) {
                                            File file = new File(activity.audioCacheService.getPath(url));
                                            delete = file.exists();
                                        }
                                        if (delete == false) {
                                            activity.audioCacheService.setDownloaded(url, false);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                        } else {
                            break;
                        }
                    }
                }
            } else {
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread and redraws rows only when the pass changed something and was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = ((Boolean)result).booleanValue();
            if (!isCancelled()) {
                if (changed) {
                    if (activity.playlistView != null) {
                        RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Applies playlist manager results. Loaded and expanded playlists replace the local one with
     * repeat reset to OFF and shuffle kept, then reach the service through syncPlaylistState.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev647204.app656641.Radio187127.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Check if the audio service has no playlist or one that
                // matches ours.
                boolean isPlayingCurrent;
                // Computed before the local playlist is replaced, so it compares the service
                // against the old playlist; a service with no playlist also counts.
                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    isPlayingCurrent = (p == null) || p.matches(playlist);
                } else {
                    isPlayingCurrent = false;
                }

                Playlist.RepeatMode currentRepeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode currentShuffle = getPlaylistMode();
                Playlist p = Radio187127_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentShuffle;
                    syncPlaylistState(playlist);
                    refreshPlaylistView();
                    // A loaded playlist is saved back right away; an expanded one was already
                    // asked to be saved when the expansion started.
                    savePlaylist();
                    if (isPlayingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if ((audioService != null) && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }

            } else if ("com.mivorio.dev647204.app656641.Radio187127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Start expanding the playlist.
                expandPlaylist();

            } else if ("com.mivorio.dev647204.app656641.Radio187127.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Check if the audio service has no playlist or one that
                // matches ours.
                boolean isPlayingCurrent;
                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    isPlayingCurrent = (p == null) || p.matches(playlist);
                } else {
                    isPlayingCurrent = false;
                }

                Playlist.RepeatMode currentRepeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode currentShuffle = getPlaylistMode();
                Playlist p = Radio187127_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentShuffle;
                    syncPlaylistState(playlist);
                    refreshPlaylistView();
                    if (isPlayingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when no playlist came back, so the spinner never stays on after an
                // expansion result.
                hideRefreshProgress();

            } else if ("com.mivorio.dev647204.app656641.Radio187127.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev647204.app656641.Radio187127.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING is acted on.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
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
     * Drops every broadcast unless the service plays this playlist, so another screen's playback
     * never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev647204.app656641.broadcast.STATE_CHANGED".equals(action)) {
                    String stateStr = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.STATE");
                    int playerType = intent.getIntExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 0);

                    // Unknown state names are rejected before valueOf, which would throw on them.
                    if (!AudioService.PlaybackState.isName(stateStr)) return;
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                    switch (state) {
                        // Preparing already shows the pause button and resets the time to 0:00
                        // before playback starts.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Playing:
                            // Update the UI.
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;

                        case Stopped:
                            // Stop resets progress and time, shows the play button and ends
                            // blinking; the title is blanked unless it already shows the no_track
                            // text.
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }
                    // Every state change redraws all rows so the current row's play state
                    // indicator follows the player.
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();

                } else if ("com.mivorio.dev647204.app656641.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra reads as 0 and shows 0:00.
                        int position = intent.getIntExtra("com.mivorio.dev647204.app656641.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.mivorio.dev647204.app656641.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }

                } else if ("com.mivorio.dev647204.app656641.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track; new text while stopped is blanked unless the
                    // title already shows no_track.
                    if ((text == null) || (text.length() == 0)) {
                        text = getString(R.string.no_track);
                    } else {
                        if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                    setTrackTitle(text);

                } else if ("com.mivorio.dev647204.app656641.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.mivorio.dev647204.app656641.broadcast.ERROR".equals(action)) {
                    String msg = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.ERROR_MESSAGE");
                    // The service's error message replaces the track title so the user sees why
                    // playback failed.
                    if (msg != null) {
                        setTrackTitle(msg);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the ringtone-set and error actions of SetRingtoneService, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev647204.app656641.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
