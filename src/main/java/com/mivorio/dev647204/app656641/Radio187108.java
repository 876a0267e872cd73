/*
 * Runs a radio playlist screen. It builds a list of tracks from resource arrays, or has
 * Radio187108_PlaylistManager load or expand one, shows it in a RecyclerView, and controls
 * playback by starting a bound AudioService with action intents. Results from the playlist manager
 * arrive as broadcasts in PlaylistManagerReceiver, which swaps the new list into the adapter and,
 * through syncServicePlaylist, into the service. Playback broadcasts arrive in
 * AudioServiceReceiver and drive the play/pause buttons, the title text and the blinking time
 * display. The service binding and three receivers are set up in onStart and released in onStop.
 * Context-menu sound actions chain a write-settings check, a storage permission request and
 * SetRingtoneService, carrying the pending request in two fields between callbacks.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * Serves as its own click listener for the player controls and as both the item-click and
 * context-menu listener handed to PlaylistAdapter in refreshList.
 */
public class Radio187108 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * File name sent as the FILENAME extra for load, expand and save alike, so all three manager
     * actions read and write the same stored playlist.
     */
    private static final String NO_EXPANDED_TRACKS_FILENAME = "Radio187108_playlist.json";
    /**
     * Used as the builder path both for the resource-built playlist in onCreate and for the
     * template built in expandPlaylist.
     */
    private static final String STORAGE_KEY = "Radio187108/radio_playlist_656641_647204_187108";

    /**
     * 86400000 ms is 24 hours; passed as the maximum age when loading the saved playlist, except
     * when onCreate restores track info and passes 0.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Written into audioService.playerType each time this screen hands the service a playlist, and
     * sent as the PLAYER_TYPE extra when binding or playing.
     */
    private static final int PLAYER_TYPE_RADIO = 3;

    /**
     * Request codes for the storage permission; each doubles as the stored pendingRequestCode so
     * onRequestPermissionsResult can map the answer back to a sound type.
     */
    private static final int STORAGE_PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int STORAGE_PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int STORAGE_PERMISSION_REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Sound types sent to SetRingtoneService and mapped by getSoundTypeName, which throws for any
     * other value; note that the alarm type is 4 while its request code is 3.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * pending sound action.
     */
    private static final int REQUEST_CODE_WRITE_SYSTEM_PERMISSION = 50;

    /**
     * Context-menu group ids; each menu item carries one of these as its group and the list
     * position as its item id, and onContextItemSelected switches on the group.
     */
    private static final int AUDIO_CONTEXT_MENU_RINGTONE = 1;
    private static final int AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int AUDIO_CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int AUDIO_CONTEXT_MENU_SHARE = 4;
    private static final int AUDIO_CONTEXT_MENU_TRACK_INFO = 6;
    private static final int AUDIO_CONTEXT_MENU_PLAY = 14;
    private static final int AUDIO_CONTEXT_MENU_PLAY_CACHED = 15;
    private static final int AUDIO_CONTEXT_MENU_PAUSE = 16;
    private static final int AUDIO_CONTEXT_MENU_STOP = 17;

    /**
     * Cache action groups; the two download groups share one branch and differ only in the
     * autoplay flag passed on.
     */
    private static final int AUDIO_CONTEXT_MENU_CACHE_WITH_AUTOPLAY = 11;
    private static final int AUDIO_CONTEXT_MENU_CACHE_WITHOUT_AUTOPLAY = 12;
    private static final int AUDIO_CONTEXT_MENU_CANCEL_CACHING = 13;
    private static final int AUDIO_CONTEXT_MENU_REDOWNLOAD = 18;
    private static final int AUDIO_CONTEXT_MENU_DELETE_CACHED = 19;

    /**
     * Ids for the managed dialogs: the progress dialog starts the info fetch in onPrepareDialog,
     * and the info dialog shows its result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * -1 means unset; onCreate replaces it with the app theme color, and it is passed to
     * AppInfo.getAppName when building fallback share text.
     */
    int accentColor = -1;

    /**
     * Which sound action and list row are waiting for a permission answer; -1 means none, and
     * every answer, cancel or denial resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * True when the resource arrays need expanding through the playlist manager; it gates loading
     * in onCreate, saving in onStop and reloading in onRestart, and is kept in the saved state.
     */
    private boolean playlistExpandable;

    /**
     * Set when the activity retains a non-configuration instance and cleared again in onPause.
     */
    private boolean configurationRetained;

    /**
     * Created in onCreate; playTrack, onClick and the receivers read its adapter, so they rely on
     * onCreate having run.
     */
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    @SuppressWarnings("FieldCanBeLocal")
    private MenuItem refreshMenuItem;
    /**
     * Records that showRefreshProgress was called before the options menu existed;
     * onCreateOptionsMenu replays the spinner, and the flag is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Whether the refresh action stays in the options menu; onCreate sets it for expandable
     * playlists and the saved state carries it.
     */
    private boolean needRefreshAction;

    /**
     * Text and scroll state of the track info dialog, kept in fields so onPrepareDialog can
     * rebuild the dialog and onSaveInstanceState can restore it after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    AudioItem trackInfoItem;
    /**
     * The running info fetch; showTrackInfo clears it, and cancelling the progress dialog or
     * destroying the activity cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose info came back empty; isNewErrorHtml compares against it
     * so that uri is not fetched again and empty info is shown at once.
     */
    volatile String lastErrorHtml;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * This screen's playlist; replaced by manager broadcasts, or by the service's own instance
     * when a rebind finds the service playing a matching list.
     */
    private Playlist playlist;

    private static boolean sFirstRun = true;
    /**
     * One checker shared by all instances, consulted in isParentReachable.
     */
    private static ParentChecker sParentChecker = new ParentChecker();

    /**
     * Set when the binding connects and cleared in onDestroy; every use checks it for null because
     * binding is asynchronous.
     */
    private AudioService audioService;

    /**
     * Set when the cache service connects; while it is null, cache actions fall back to starting
     * AudioCacheService with intents.
     */
    private AudioCacheService audioCacheService;
    private CacheHelper cacheHelper;

    private SeekBar seekBar;
    @SuppressWarnings("FieldCanBeLocal")
    private TextView currentTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    @SuppressWarnings("FieldCanBeLocal")
    private ImageButton stopButton;

    /**
     * One Toast is kept and reused, so each new message replaces the text of that toast instead of
     * creating another.
     */
    private Toast toast = null;

    /**
     * Set from onToolbarSwatchReady when a swatch color is available and painted onto the controls
     * tray.
     */
    private int toolbarColor;

    /** Color applied to the player controls. */
    private int textColor = -536870913;

    /** Toolbar tint derived from the controls color. */
    private int tintColor = -536870913;

    /**
     * Last text passed to setTitleText; saved across recreation and compared against the no_track
     * string when playback stops.
     */
    private String statusText;

    /**
     * serviceStarting marks a bind request not yet connected; onStart skips binding while either
     * flag is set, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * On connect, reconciles this screen's playlist with whatever the service already holds, then
     * may start the first track on a fresh start.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder exposes the service through a reference whose get() can yield null, which
            // is why the steps below check audioService.
            ServiceBinder b = (ServiceBinder) binder;
            //noinspection unchecked
            audioService = (AudioService) b.serviceReference.get();
            serviceBound = true;
            // Refreshes title, time and buttons now that the service is reachable.
            updateNowPlaying();
            // A service paused on this list stops the time display from blinking.
            if ((audioService != null) && isPlaybackActive() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                if (blinkTask != null) {
                    blinkTask.stop();
                }
            }
            // Three cases follow: the service is empty and receives this list; the service plays a
            // matching list and this screen adopts the service's instance; or the service plays an
            // unrelated list and is left alone.
            if ((playlist != null) && (audioService != null)) {
                // Make sure that the service is syncing playlist
                Playlist svcPlaylist = audioService.getPlaylist();
                // A null or empty service list takes this screen's list with autoplay off, so
                // binding alone does not start sound.
                if (svcPlaylist == null || (svcPlaylist.size() == 0)) {
                    // We just re-bound to an empty service - give it our list
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(svcPlaylist)) {
                    // We just re-bound to a running service - plug the service's list in
                    playlist = svcPlaylist;
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);
                    // The adapter is pointed at the service's instance so row highlights follow
                    // the service's current index and state.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(svcPlaylist);
                    }
                }
                // Because && binds tighter than ||, track 0 plays when the service is stopped, or
                // when it is paused on a different list; the flag is cleared either way, so the
                // attempt happens once.
                if (needsPlaylistRefresh) {
                    // Fresh start - play the first track
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist())) {
                        playTrack(0);
                    }
                    needsPlaylistRefresh = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    private boolean cacheServiceBound;
    /**
     * Binding for the cache service; on connect it opens this screen's cache file, on disconnect
     * it drops the helper.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            //noinspection unchecked
            audioCacheService = (AudioCacheService) b.serviceReference.get();
            cacheServiceBound = true;
            // The cache file is opened right after connecting so that later cache lookups and
            // downloads work against this screen's cache.
            audioCacheService.openCache("Radio187108_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheHelper = null;
        }
    };

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * These flags gate both the context-menu entries and their handlers; all three sound options
     * start disabled and sharing starts enabled.
     */
    private boolean ringtoneEnabled = false;

    private boolean notificationEnabled = false;

    private boolean alarmEnabled = false;

    private boolean shareEnabled = true;

    private CacheSyncTask cacheSyncTask;

    /**
     * Each tick toggles the time view between visible and invisible; receivers start it on
     * preparing, playing and stopped states and stop it on pause and in onStop.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipping after each tick makes consecutive ticks alternate; with blinkOn
                // starting false, the first tick hides the time.
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Keeps the share action always shown in the options menu; when false the item is removed.
     */
    private boolean shareOptionEnabled = true;

    private boolean blinkOn = false;

    /**
     * Set on a fresh start; the first track is played once the playlist and
     * the audio service are both ready, then the flag is cleared.
     */
    private boolean needsPlaylistRefresh;

    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Picks the controls color, derives the toolbar tint from it and paints the play, pause, stop,
     * title and time views; -1 means derive the color from the toolbar theme.
     */
    private void applyThemeColor(int accentColor) {
        // With no toolbar_theme attribute, textColor keeps its previous value, which at first is
        // the field's initial color.
        if (accentColor == -1) {
            int attrId = ThemeUtils.getThemeResId(Radio187108.this, R.attr.toolbar_theme);
            if (attrId != 0) {
                textColor = ThemeUtils.getControlColor(ThemeUtils.getToolbarColor(this, attrId));
            }
        } else {
            textColor = accentColor;
        }

        // The tint falls back to the controls color and is recomputed against the toolbar color
        // when the theme attribute exists.
        tintColor = textColor;
        int attrId = ThemeUtils.getThemeResId(Radio187108.this, R.attr.toolbar_theme);
        if (attrId != 0) {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.getToolbarColor(this, attrId), textColor);
        }

        // Each view is looked up fresh and checked for null because the controls come from a view
        // stub and may be absent.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(textColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(textColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Builds an empty playlist template, parks it in the manager, and asks the manager to expand
     * the four resource arrays into it; the result arrives as a PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev647204.app656641.Radio187108.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio187108_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Radio187108.this);
        builder.path = STORAGE_KEY;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Shuffle keeps the user's current choice while repeat is forced off; the receivers also
        // reset repeat to off on the result.
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Playlist nextPlaylist = builder.build();
        // The template is parked before the service starts so the manager can read the builder
        // settings when it handles the intent.
        Radio187108_PlaylistManager.setCurrentPlaylist(nextPlaylist);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILES_RES_ID", R.array.Radio187108_track_files);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio187108_track_titles);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio187108_track_descriptions);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio187108_track_types);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", NO_EXPANDED_TRACKS_FILENAME);
        // Asks the manager to save the expanded list to the same file, so a later load can succeed
        // without expanding again.
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays up until hideRefreshProgress runs on an expanded or error broadcast.
        showRefreshProgress();
    }

    /**
     * Asks the manager to load the saved file, passing the age limit through; success arrives as
     * PLAYLIST_LOADED, failure as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev647204.app656641.Radio187108.PlaylistManager.action.LOAD", null, this, Radio187108_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", NO_EXPANDED_TRACKS_FILENAME);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Hands a newly loaded playlist to the audio service, carrying over the
     * current track and playback state when the service plays the same list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service, or without a new list, nothing is handed over.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist svcPlaylist = audioService.getPlaylist();
            // A service with no list skips straight to taking the new list.
            if (svcPlaylist != null) {
                Playlist.prepare();
                // When the service already holds this screen's list, no index is carried over;
                // when it holds an unrelated list, the method returns without touching the
                // service.
                if (!svcPlaylist.isEqualTo(playlist)) {
                    if (!svcPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when the item at that index is the one the
                    // service is playing; otherwise the playing item is searched in the new list,
                    // first as an item and then by uri.
                    int index = svcPlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            // Example: the service has index -1 but is playing item X, found at
                            // position 7 of the new list, so index becomes 7; if X is missing both
                            // ways the index stays -1 and the new list's index is left unchanged.
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list so rows draw the right
                // state.
                newPlaylist.state = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_RADIO;
        }
    }

    /**
     * Creates the adapter on first use or swaps the list into it, restores the saved scroll
     * position, then may start track 0 on a fresh start.
     */
    void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, Radio187108.this, Radio187108.this, playlist, R.layout.audio_list_row_radio187108);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // Defaults to the top row when savePlaylistState has never run.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // Same fresh-start rule as the service connection; whichever of the two first sees
            // both the playlist and the service plays track 0 and clears the flag, so the other
            // does nothing.
            if (needsPlaylistRefresh && (playlist != null) && (audioService != null)) {
                Playlist svcPlaylist = audioService.getPlaylist();
                boolean sameAsService = playlist.matches(svcPlaylist);
                // A service that is playing, or paused on this same list, is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
                    // Fresh start - play the first track
                    playTrack(0);
                }
                needsPlaylistRefresh = false;
            }
        }
    }

    /**
     * Moves the list's cursor even without a service, then starts the service's play action for
     * that row and binds if needed.
     */
    private void playTrack(int listIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(listIndex);
        }
        // recyclerView must exist here; the item is taken from the adapter so a row with no item
        // plays nothing.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(listIndex) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_RADIO;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev647204.app656641.extra.TRACK_INDEX", listIndex);
            startService(serviceIntent);
            // Clearing the cached title view makes updateNowPlaying rewrite the title, since it
            // only does so when this view is null.
            trackTitleView = null;
            // When not yet bound, binding with the same intent lets onServiceConnected refresh the
            // display once the service connects.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Prefers the shuffle mode of this screen's list, then the service's, and falls back to
     * SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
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

    /**
     * Saves the first fully visible row and, when a list exists, its state and current track into
     * this activity's private preferences; called on pause and before a refresh.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // No fully visible row reports -1, which is stored as 0 so refreshList scrolls to the
            // top.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before the activity
                    // can be stopped.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service's list matches this screen's list; it gates all playback broadcasts
     * and the next/previous handling.
     */
    private boolean isPlaybackActive() {
        return (audioService != null) && (playlist != null) &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Applies the shuffle mode to both the local and the service list and persists it under
     * PLAYLIST_MODE in the shared AudioActivity preferences.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }
        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = newMode;
        }
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev647204.app656641.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        // A null or empty message shows no toast, which is how the options menu changes the mode
        // silently.
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Repeat goes to the service through its setter and to the local list as a field, then is
     * persisted under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev647204.app656641.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Empty text is ignored; otherwise the shared toast is created on first use and shown with the
     * new text.
     */
    private void showToast(String statusText) {
        if ((statusText != null) && (statusText.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(statusText);
                toast.show();
            }
        }
    }

    /**
     * Records the pending action, then either acts at once if storage write is already granted,
     * explains and asks, or asks directly; a later answer arrives in onRequestPermissionsResult.
     */
    private void requestStoragePermission(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            // An unknown request code does nothing here but still clears the pending fields.
            switch (requestCode) {
                case STORAGE_PERMISSION_REQUEST_SET_RINGTONE:
                    setItemAsSound(itemIndex, RINGTONE_TYPE_RINGTONE);
                    break;
                case STORAGE_PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                    setItemAsSound(itemIndex, RINGTONE_TYPE_NOTIFICATION);
                    break;
                case STORAGE_PERMISSION_REQUEST_SET_ALARM_SOUND:
                    setItemAsSound(itemIndex, RINGTONE_TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The explanation dialog asks for the permission only on OK, reusing
                // pendingRequestCode so the answer maps back to the same sound type.
                showMessageDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        //Prompt the user once explanation has been shown
                                        ActivityCompat.requestPermissions(Radio187108.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    // Cancel or any other button clears the pending fields so a
                                    // late result cannot act on a stale row.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Dismissing the dialog with back or by tapping outside also drops
                                // the pending request.
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony, so the ringtone option stays
     * available; PHONE_TYPE_NONE reports none.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so true; from API 23 on
     * the system is asked.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Records the pending action and explains why; OK opens the system write-settings screen for
     * this package and onActivityResult continues the chain when it returns.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showMessageDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent grantPermissionIntent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri opens the write-settings screen for this app
                                // rather than the general list.
                                grantPermissionIntent.setData(Uri.parse("package:com.mivorio.dev647204.app656641"));
                                Radio187108.this.startActivityForResult(grantPermissionIntent,
                                        REQUEST_CODE_WRITE_SYSTEM_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
     * track is not a live stream, and a ringtone request has telephony, then hands the work to
     * SetRingtoneService.
     */
    private void setItemAsSound(int itemIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // An out-of-range index, such as a reset -1, yields null and shows the
                // could-not-get-item message.
                AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        String ringtoneTypeName = getSoundTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (ringtoneType == RINGTONE_TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Start a service to save the audio file and set it as a ringtone
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        // Item, playlist folder and sound type are all the service receives; its
                        // outcome is broadcast back to SetRingtoneReceiver.
                        ringtoneIntent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String ringtoneTypeName = getSoundTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps sound types 1, 2 and 4 to their names; any other value, such as 3, throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RINGTONE_TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RINGTONE_TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RINGTONE_TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Null is never new; any other uri is new unless it equals the last uri whose info came back
     * empty.
     */
    private boolean isNewErrorHtml(String html) {
        return (html != null) && !html.equals(lastErrorHtml);
    }

    /**
     * Called with a fetch result; clears the pending fetch and posts to the UI thread to swap the
     * progress dialog for the filled info dialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Clearing these first means a recreation after this point no longer restores a pending
        // fetch.
        trackInfoTask = null;
        trackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // No info, or the empty sentinel, leaves only the title and blanks the stream
                    // section so it is hidden.
                    if ((info == null) || (info == ShoutcastInfo.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String separator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // Example: title Radio One with song Track A becomes Radio One, a
                            // blank line, then Track A, using the platform line separator.
                            trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines: online or offline by whether status is non-zero, current and
                        // unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                                separator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                separator + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                separator + getString(R.string.metadata_max_listeners, info.maxListeners) +
                                separator + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Artist, album and year are always blanked here, so their sections hide; only
                    // the item's description fills that section.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // An empty result is remembered by uri so the next request for the same stream
                    // shows empty info without fetching.
                    if ((info == null || info == ShoutcastInfo.empty()) && isNewErrorHtml(item.uri)) {
                        lastErrorHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Swaps the refresh item for an indeterminate progress view; with no menu yet, remembers the
     * request for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Clearing the action view restores the normal refresh icon; the pending flag is cleared even
     * when the menu is absent.
     */
    void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Created while the activity is constructed, so runnables posted to it run on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Routes the player control clicks; play, pause and stop need a connected service and do
     * nothing otherwise.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The list is handed to the service on every play press, and the current index
                    // is sent, or 0 with no list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev647204.app656641.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // If the service plays this list, it moves the track; otherwise only the list's
                // cursor moves and rows redraw, without starting playback.
                if (isPlaybackActive()) {
                    // The playlist is current - move to the previous track
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // The playlist is not current - set the track and update the list
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Same split as previous, using the service's next action or a manual advance of
                // the local list.
                if (isPlaybackActive()) {
                    // The playlist is current - move to the next track
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // The playlist is not current - set the track and update the list
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches
                // to SEQUENTIAL.
                Playlist.ShuffleMode newMode = currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
                if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                    setPlaylistMode(newMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(newMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles off, one track, all tracks and back to off; with no playlist it starts
                // from off, so the first tap selects one track.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry uses the action as group and the row position as item id, which
        // onContextItemSelected reads back; invalid positions get no menu.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(AUDIO_CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setItemAsSound.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(AUDIO_CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(AUDIO_CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(AUDIO_CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds the share text. Example: title "Song", artist "Band", year "1999" and no album give
     * "Song (Band, 1999)". With showsUrl, the URL follows after a space. With no title, only the
     * URL is used. A non-empty result goes through the listening_to format string.
     */
    @SuppressWarnings("StringConcatenationInLoop")
    private String describeItem(AudioItem track) {
        String description = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean needAlbum = (album != null) && (album.length() > 0);
                boolean needArtist = (artist != null) && (artist.length() > 0);
                boolean needYear = (year != null) && (year.length() > 0);
                // Only the non-empty fields are joined with commas, in album, artist, year order;
                // for example album Live and artist Band give Song (Live, Band).
                if (needAlbum || needArtist || needYear) {
                    description = title + " (";
                    if (needAlbum) {
                        description += album;
                        if (needArtist) {
                            description += ", " + artist;
                        }
                        if (needYear) {
                            description += ", " + year;
                        }
                    } else if (needArtist) {
                        description += artist;
                        if (needYear) {
                            description += ", " + year;
                        }
                    } else if (needYear) {
                        description += year;
                    }
                    description += ")";
                } else {
                    description = title;
                }
                // The uri is appended after a space when the track shows its URL.
                if (track.showsUrl()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += track.uri;
                }
            } else {
                // Without a title the uri alone is used, whether or not the track shows its URL.
                String url = track.uri;
                if (url != null && url.length() > 0) {
                    description = track.uri;
                }
            }
        }
        // An empty result stays empty so callers can substitute the app-name text.
        description = description.length() > 0 ? getString(R.string.listening_to, description) : "";
        return description;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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

    /**
     * A bestWindowColor of -1 leaves the controls tray background unchanged; the text color goes
     * to applyThemeColor, which treats -1 as derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bestWindowColor, int textColor) {
        if (bestWindowColor != -1) {
            toolbarColor = bestWindowColor;
            LinearLayout controlsTray = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsTray != null) {
                controlsTray.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    /**
     * The item id is the row position and the group is the action; every known group reports
     * handled even when its option is disabled, so super is consulted only for other groups.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int itemIndex = item.getItemId();
        // Item id -1 skips all actions and falls through to super.
        if (itemIndex != -1) {
            switch (item.getGroupId()) {
                case AUDIO_CONTEXT_MENU_RINGTONE:
                    if (ringtoneEnabled) {
                        // Write-settings access is checked first; without it the settings-screen
                        // flow runs and onActivityResult resumes with the storage permission.
                        if (canWriteSettings()) {
                            requestStoragePermission(STORAGE_PERMISSION_REQUEST_SET_RINGTONE, itemIndex);
                        } else {
                            requestWriteSettingsPermission(STORAGE_PERMISSION_REQUEST_SET_RINGTONE, itemIndex);
                        }
                    }
                    handled = true;
                    break;
                case AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(STORAGE_PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, itemIndex);
                        } else {
                            requestWriteSettingsPermission(STORAGE_PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, itemIndex);
                        }
                    }
                    handled = true;
                    break;
                case AUDIO_CONTEXT_MENU_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(STORAGE_PERMISSION_REQUEST_SET_ALARM_SOUND, itemIndex);
                        } else {
                            requestWriteSettingsPermission(STORAGE_PERMISSION_REQUEST_SET_ALARM_SOUND, itemIndex);
                        }
                    }
                    handled = true;
                    break;
                case AUDIO_CONTEXT_MENU_SHARE:
                    if (shareEnabled) {
                        // A track with no title and no uri gives an empty description, replaced by
                        // listening-to text with the app name.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(itemIndex);
                            if (track != null) {
                                String description = describeItem(track);
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to, AppInfo.getAppName(Radio187108.this, accentColor));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;
                // Stores the item and shows the progress dialog; its onPrepareDialog starts the
                // actual fetch.
                case AUDIO_CONTEXT_MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemIndex);
                        if (track != null) {
                            track.trackType.isLiveStream();
                            trackInfoItem = track;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;
                case AUDIO_CONTEXT_MENU_CACHE_WITH_AUTOPLAY:
                case AUDIO_CONTEXT_MENU_CACHE_WITHOUT_AUTOPLAY:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemIndex);
                        // Only downloadable, non-live tracks are cached; a bound cache service is
                        // called directly, otherwise a DOWNLOAD intent carries the uri and
                        // autoplay flag.
                        if ((track != null) && track.isDownloadable() && !track.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                boolean autoPlay = (item.getGroupId() == Radio187108.AUDIO_CONTEXT_MENU_CACHE_WITH_AUTOPLAY);
                                audioCacheService.download(track.uri, false, autoPlay);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev647204.app656641.extra.AUTOPLAY", (item.getGroupId() == AUDIO_CONTEXT_MENU_CACHE_WITH_AUTOPLAY));
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                case AUDIO_CONTEXT_MENU_CANCEL_CACHING:
                    // Cancelling needs a bound cache service; without one nothing happens.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem track = playlist.getItem(itemIndex);
                        if (track != null) {
                            audioCacheService.cancel(track.uri);
                        }
                    }
                    handled = true;
                    break;
                // Both play entries start the row through playTrack.
                case AUDIO_CONTEXT_MENU_PLAY:
                    playTrack(itemIndex);
                    handled = true;
                    break;
                case AUDIO_CONTEXT_MENU_PLAY_CACHED:
                    playTrack(itemIndex);
                    handled = true;
                    break;
                case AUDIO_CONTEXT_MENU_PAUSE:
                    // Pause and stop act only when this row is the service's current track of this
                    // same list.
                    if ((audioService != null) && (playlist != null)
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;
                case AUDIO_CONTEXT_MENU_STOP:
                    if ((audioService != null) && (playlist != null)
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;
                case AUDIO_CONTEXT_MENU_DELETE_CACHED:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemIndex);
                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.delete(track.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                case AUDIO_CONTEXT_MENU_REDOWNLOAD:
                    if ((audioService != null) && (playlist != null)) {
                        boolean needsRefresh;
                        // If the row is the one the service is on, the player is released before
                        // the cache progress resets to 0; the adapter then redraws. Without a
                        // cache service and a different row, nothing changes.
                        boolean fromSamePlaylist = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                        if (fromSamePlaylist) {
                            audioService.playerType = PLAYER_TYPE_RADIO;
                            audioService.setAutoPlay(false);
                            audioService.releasePlayer();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                            }
                            needsRefresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                            needsRefresh = true;
                        } else {
                            needsRefresh = false;
                        }
                        if (needsRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
            }
        }
        // Unknown groups and item id -1 go to super.
        return handled || super.onContextItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: if access is now granted and a request is pending,
        // continue with the storage permission for the same row; otherwise drop it.
        if (requestCode == REQUEST_CODE_WRITE_SYSTEM_PERMISSION) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingItemIndex != -1)) {
                    requestStoragePermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio187108_activity_title);

        // Inflates the radio controls into the stub; with NO_ID the inflated root keeps the id
        // from its own layout, and a failed inflate hides the stub.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflatedViewStub = viewStub.inflate();
            if (inflatedViewStub == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Try to assign to the controls regardless of their source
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

        // The recycler is required by the layout; fixed size is set because its size does not
        // depend on the adapter contents.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The theme color is read once, so a value already set is kept.
        if (accentColor == -1) {
            accentColor = AppInfo.getThemeColor(this);
        }

        boolean restoreRequested = (savedInstanceState != null);

        boolean launchingFromUri = false;

        if (restoreRequested) {
            // Restores the track info dialog fields; a saved item means a fetch was running, which
            // makes the playlist load below use age 0.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                launchingFromUri = true; // We were getting track info
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A restored title is pushed back into the view at once.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // True only on first creation, so recreation never auto-plays track 0.
        needsPlaylistRefresh = (savedInstanceState == null);
        // If the manager is already loading or expanding, no new request is made and its broadcast
        // will deliver the list.
        boolean playlistIsExpanding = Radio187108_PlaylistManager.isLoadingOrExpanding(this);
        if (!playlistIsExpanding) {
            // Expandable lists go through the manager; others are built directly from the four
            // resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio187108_track_types, R.array.Radio187108_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Age 0 when a track info fetch or dialog is being restored, otherwise 24 hours.
                loadPlaylist(launchingFromUri || showingTrackInfo ? 0 : PLAYLIST_MAX_AGE_MILLISECS);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = STORAGE_KEY;
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Radio187108_track_files, R.array.Radio187108_track_titles, R.array.Radio187108_track_descriptions, R.array.Radio187108_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = currentShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshList();
            }
        } else {
            // On a fresh start during a running expansion, expandability is recomputed; a
            // recreation keeps the restored values.
            if (!restoreRequested) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio187108_track_types, R.array.Radio187108_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio187108_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, ll);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Colors come from the toolbar theme until onToolbarSwatchReady supplies a swatch.
        applyThemeColor(-1);
    }

    /**
     * Managed dialogs are created once per id until removeDialog; their contents are refreshed
     * each time in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog ring;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its text and scroll views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                ring = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing with OK or cancel clears the flag so the dialog is not
                                // restored after recreation.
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
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                ring = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops a running fetch and removes the dialog so
                // the next request creates and prepares a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                ring = super.onCreateDialog(id);
                break;
        }
        return ring;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Each section (artist, album, year, stream details, description) shows its heading,
            // divider and text when its value is non-empty and hides all three otherwise.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView textView;
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title shows the no-title message instead.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                boolean hasArtist = (trackInfoArtist != null) && (trackInfoArtist.length() > 0);
                if (hasArtist) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                boolean hasDescription = (trackInfoDescription != null) && (trackInfoDescription.length() > 0);
                if (hasDescription) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog is laid out, restoring
                        // the offset saved in onSaveInstanceState.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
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
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Starts the fetch for the stored item: live streams fetch remotely unless the uri is
            // known to come back empty, assets read their file descriptor, and other tracks fetch
            // remotely.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    if (isNewErrorHtml(item.uri)) {
                        trackInfoItem = item;
                        // The callback routes the result to showTrackInfo, which also dismisses
                        // this progress dialog.
                        TrackInfoTaskCallback receiver = new TrackInfoTaskCallback() {
                            @Override
                            public void onTrackInfo(ShoutcastInfo info) {
                                Radio187108.this.showTrackInfo(item, info);
                            }
                        };
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(receiver);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoTaskCallback receiver = new TrackInfoTaskCallback() {
                        @Override
                        public void onTrackInfo(ShoutcastInfo info) {
                            Radio187108.this.showTrackInfo(item, info);
                        }
                    };
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(receiver);
                        trackInfoTask = task;
                        try {
                            String uri = item.uri;
                            // The asset path is prefixed with the playlist folder when set; for
                            // example folder audio and uri a.mp3 open audio/a.mp3.
                            String folder = playlist != null ? playlist.folder : null;
                            if ((folder != null) && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            task.execute(getAssets().openFd(uri));
                        } catch (IOException e) {
                            // An unreadable asset clears the pending fetch and posts removal of
                            // the progress dialog so it runs after this prepare call returns.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Radio187108.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(receiver);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // A progress dialog with no item, as after some recreations, is simply dismissed.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Radio187108.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * OK and Cancel share one listener that tells them apart by the which argument; dismissing by
     * back or outside tap goes to the cancel listener.
     */
    private void showMessageDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private View trackInfoView;

    /**
     * Inflates the options menu, forces the share action always visible or removes it, and keeps
     * the refresh item only when needed, replaying a spinner requested earlier.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareOptionEnabled) {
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
        // Keeping a reference to the refresh item is what lets showRefreshProgress and
        // hideRefreshProgress change it later.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running fetch is cancelled and the item and service references dropped when the
        // activity is destroyed.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean select = false;
        switch (item.getItemId()) {
            // Saves scroll position and state, then re-expands from the resource arrays with the
            // spinner shown.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                select = true;
                break;
            // The shuffle entries leave select false, so super.onOptionsItemSelected also runs for
            // them.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    select = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    select = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    select = true;
                }
                break;
            // Always shows the no-current-track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                select = true;
                break;
            case R.id.share:
                String shareText = "";
                // Prefers the service's now-playing text, unless it is the no_track text, plus the
                // item's uri when it shows its URL; otherwise describes the list's current item;
                // an empty result falls back to the app name.
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.showsUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = describeItem(currentItem);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                select = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                select = true;
                break;
        }
        return select || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Scroll position and playlist state are saved on every pause.
        super.onPause();
        savePlaylistState();
        configurationRetained = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Background pass over the playlist that reconciles cache entries with files on disk and with
     * the service's current track, returning whether rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist, services and recycler the task reads; it has to be set before
         * the task runs.
         */
        Radio187108 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needsUpdate = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // When caching is disabled, file existence is not checked and cacheFileExists
                // starts false, so every entry marked cached is reset to not downloaded.
                boolean autoDelete = CachePreferences.isCachingEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isInService = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, the empty item makes sameItem false for
                    // every row.
                    AudioItem currentItem = isInService ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean sameItem = item.matches(currentItem);
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    boolean cacheFileExists = autoDelete && (activity.audioCacheService != null) &&
                                            (url != null) && (url.length() > 0);
                                    if (cacheFileExists) {
                                        File file = new File(activity.audioCacheService.getPath(url));
                                        cacheFileExists = file.exists();
                                    }
                                    if (!cacheFileExists) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        needsUpdate = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are downloaded when auto-download is on and the
                                // track is downloadable and not live.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) {
                                    if (!isInService || !sameItem) {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        needsUpdate = true;
                                    }
                                }
                            }
                            // The service's current track is marked streaming, playing or paused;
                            // a stopped service leaves its entry unchanged.
                            if (isInService && sameItem) {
                                // Mark the current track as streaming, playing or paused in the cache
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                        needsUpdate = true;
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                        needsUpdate = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the cached-file check runs.
                    int size = activity.playlist.size();
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    boolean cacheFileExists = autoDelete && (activity.audioCacheService != null) &&
                                            (url != null) && (url.length() > 0);
                                    if (cacheFileExists) {
                                        File file = new File(activity.audioCacheService.getPath(url));
                                        cacheFileExists = file.exists();
                                    }
                                    if (!cacheFileExists) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        needsUpdate = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(needsUpdate);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            // Rows redraw only when something changed and the task was not cancelled.
            boolean shouldRefresh = (Boolean) o;
            if (!isCancelled()) {
                if (shouldRefresh && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * A granted first result runs the pending sound action for the stored row; a denial does
     * nothing; the pending fields are cleared for every request code, including those passed to
     * super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case STORAGE_PERMISSION_REQUEST_SET_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // We were given permission to save to external storage
                    setItemAsSound(pendingItemIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;
            case STORAGE_PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // We were given permission to save to external storage
                    setItemAsSound(pendingItemIndex, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            case STORAGE_PERMISSION_REQUEST_SET_ALARM_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // We were given permission to save to external storage
                    setItemAsSound(pendingItemIndex, RINGTONE_TYPE_ALARM);
                }
                break;
            default:
                // Let super handle other request codes
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Coming back from stopped: for expandable playlists the ad refreshes and, by manager status,
     * the list is expanded again or reloaded with the 24-hour limit; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio187108_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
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
        // Marks that a non-configuration instance is being retained across the change.
        configurationRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the keys that onCreate restores; the pending item is stored only when a fetch is
        // running, since its presence is what onCreate checks.
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while the info dialog is showing; otherwise the last
        // stored offset is saved.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
    protected void onStart() {
        super.onStart();

        // Play mode is reread on every start.
        playMode = PodcastPreferences.getPlayMode(this);

        // Binds with the START action and radio player type unless a bind is already in place or
        // in progress.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent bindIntent = new Intent("com.mivorio.dev647204.app656641.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
            bindService(bindIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, so repeated starts do not
        // register twice; onStop unregisters and clears them.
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

        // Receives load, save, expand and error results from the playlist manager.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev647204.app656641.Radio187108.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev647204.app656641.Radio187108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev647204.app656641.Radio187108.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev647204.app656641.Radio187108.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev647204.app656641.Radio187108.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the display from a service that may already be connected.
        updateNowPlaying();
    }

    /**
     * Updated from preferences in onStart.
     */
    private PlayerType playMode = PlayerType.STREAM;

    @Override
    protected void onStop() {
        super.onStop();
        // Progress updates may be queued on either view, so both are cleared; blinking stops and
        // the time is left visible.
        if (seekBar != null) seekBar.removeCallbacks(progressUpdater);
        if (currentTimeView != null) currentTimeView.removeCallbacks(progressUpdater);
        if (blinkTask != null) blinkTask.stop();
        if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);
        // The playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Radio187108_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // unbindService throws on a connection that was never bound, so it is called only when a
        // bind was issued.
        if (serviceBound || serviceStarting) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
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

        // Dropping cached views makes setTitleText and resetProgress look them up again, and lets
        // updateNowPlaying rewrite the title on the next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Hands the current playlist to the playlist manager service to save it.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev647204.app656641.Radio187108.PlaylistManager.action.SAVE", null, this, Radio187108_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", NO_EXPANDED_TRACKS_FILENAME);
        // The list is parked before the service starts so the manager saves this exact instance.
        Radio187108_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the material argument.
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // Dummy receiver functions
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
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
     * Applies playlist manager results: loaded or expanded lists replace the current one, a failed
     * load falls back to expanding, and an expand error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev647204.app656641.Radio187108.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced, so it compares the service's list with the
                // old list: true when the service has no list or holds the old version.
                boolean serviceWasPlaylistMode = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                // Repeat is reset to off while the current shuffle mode is kept.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist playlist = Radio187108_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio187108.this.playlist = playlist;
                    Radio187108.this.playlist.repeatMode = repeatMode;
                    Radio187108.this.playlist.shuffleMode = shuffleMode;
                    // After syncing, the list is shown, saved back, and also given to the service
                    // when the service was following the old list.
                    syncServicePlaylist(Radio187108.this.playlist);
                    refreshList();
                    savePlaylist();
                    if (serviceWasPlaylistMode) {
                        audioService.setPlaylist(Radio187108.this.playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                    updateNowPlaying();
                    // A service paused on this list stops the time display from blinking.
                    if ((audioService != null) && isPlaybackActive() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTask != null) {
                            blinkTask.stop();
                        }
                    }
                }
            } else if ("com.mivorio.dev647204.app656641.Radio187108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Loading failed - expand the list instead
                expandPlaylist();
            } else if ("com.mivorio.dev647204.app656641.Radio187108.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for a loaded list but without saving here, since the expand request
                // asked the manager to save; the spinner hides even when no list arrived.
                boolean serviceWasPlaylistMode = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist playlist = Radio187108_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio187108.this.playlist = playlist;
                    Radio187108.this.playlist.repeatMode = repeatMode;
                    Radio187108.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Radio187108.this.playlist);
                    refreshList();
                    if (serviceWasPlaylistMode) {
                        audioService.setPlaylist(Radio187108.this.playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                }
                hideRefreshProgress();
            } else if (!"com.mivorio.dev647204.app656641.Radio187108.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev647204.app656641.Radio187108.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Turns playback broadcasts into button, title, time and row updates, ignoring all of them
     * unless the service plays this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaybackActive()) {
                if ("com.mivorio.dev647204.app656641.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 0);
                    // Unknown state names are dropped before valueOf would see them.
                    if (!AudioService.PlaybackState.isName(stateString)) return;
                    switch (AudioService.PlaybackState.valueOf(stateString)) {
                        // Preparing shows the service's title, the pause button, a blinking time
                        // and a reset to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if ((blinkTask != null) && (currentTimeView != null)) {
                                blinkTask.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        // Stopped resets progress, shows play and blinks; the title is cleared
                        // unless it already reads no_track.
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            if ((blinkTask != null) && (currentTimeView != null)) {
                                blinkTask.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if ((Radio187108.this.statusText != null) && !Radio187108.this.statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                            break;
                        // Playing refreshes title, time and buttons and keeps the time blinking.
                        case Playing:
                            updateNowPlaying();
                            updatePlayPauseButtons(true);
                            if ((blinkTask != null) && (currentTimeView != null)) {
                                blinkTask.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows play and stops the blink.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTask != null) {
                                blinkTask.stop();
                            }
                            break;
                    }
                    // Rows redraw after any state change so their indicators follow playback.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev647204.app656641.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position in milliseconds drives both the seek bar progress and the
                        // time text.
                        int msec = intent.getIntExtra("com.mivorio.dev647204.app656641.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(msec);
                        setTimeText(TimeFormatter.format(msec));
                    } else {
                        int msec = intent.getIntExtra("com.mivorio.dev647204.app656641.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(msec));
                    }
                } else if ("com.mivorio.dev647204.app656641.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text shows no_track; while stopped, a title other than no_track is
                    // cleared instead.
                    String statusText = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.NOW_PLAYING_TEXT");
                    if ((statusText == null) || (statusText.length() == 0)) {
                        statusText = getString(R.string.no_track);
                    } else {
                        if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                            if ((Radio187108.this.statusText != null) && !Radio187108.this.statusText.equals(getString(R.string.no_track))) {
                                // Playback is stopped - clear the playing text
                                statusText = "";
                            }
                        }
                    }
                    setTitleText(statusText);
                } else if (!"com.mivorio.dev647204.app656641.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev647204.app656641.broadcast.ERROR".equals(action)) {
                    String statusText = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.ERROR_MESSAGE");
                    if (statusText != null) {
                        setTitleText(statusText);
                    }
                }
            }
        }
    }

    /**
     * A request to show pause is honored only while the service plays this list; exactly one of
     * play and pause is visible after each call.
     */
    private void updatePlayPauseButtons(boolean showingPause) {
        if (showingPause) {
            showingPause = isPlaybackActive();
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showingPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showingPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs only when the service plays this list: writes the title when no title view is cached,
     * the position or 0:00, schedules the progress updater while playing, and sets the buttons.
     */
    void updateNowPlaying() {
        if ((audioService != null) && isPlaybackActive()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int msec = audioService.getPosition();
                // A position of -1 shows 0:00.
                if (msec != -1) {
                    setTimeText(TimeFormatter.format(msec));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Any queued update is removed before posting so only one one-second chain
                        // runs.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Shows the service position and reposts itself every 1000 ms while playing, on the seek bar's
     * queue when it exists and otherwise on the time view's; the chain ends once playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int msec = audioService.getPosition();
                    if (msec != -1) {
                        seekBar.setProgress(msec);
                        setTimeText(TimeFormatter.format(msec));
                    } else {
                        seekBar.setProgress(msec);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int msec = audioService.getPosition();
                    if (msec != -1) {
                        setTimeText(TimeFormatter.format(msec));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looks up the time view on first use and writes the text when the view exists.
     */
    private void setTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Sets the seek bar, found on first use, and the time text back to zero.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * The text is stored before touching the view so it is saved across recreation even when the
     * title view is missing.
     */
    private void setTitleText(String statusText) {
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }
}
