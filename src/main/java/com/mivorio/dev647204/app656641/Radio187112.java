/*
 * Shows a radio playlist in a RecyclerView and drives playback by binding to AudioService and
 * sending it action intents through startService. Playback state comes back as broadcasts:
 * AudioServiceReceiver updates the title, elapsed time and play/pause buttons, and
 * PlaylistManagerReceiver swaps in playlists that Radio187112_PlaylistManager has loaded or
 * expanded. onStart binds the service and registers the receivers, and onStop unbinds and
 * unregisters them, so these updates arrive only between those two calls. Context menu entries set
 * a track as a ringtone, notification or alarm sound after a settings-write and storage permission
 * pass, manage cached downloads, and open a track-info dialog that background tasks fill in.
 */
package com.mivorio.dev647204.app656641;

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

public class Radio187112 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Opened through AudioCacheService.openCache as soon as cacheConnection reports a connection.
     */
    static final String AUDIO_CACHE_FILENAME = "Radio187112_cache.dat";
    /**
     * Sent as the file name extra with every save, load and expand request, so all three manager
     * actions work on the same stored playlist.
     */
    static final String PLAYLIST_FILENAME = "Radio187112_playlist.json";

    // Context menu group ids.
    private static final int RINGTONE_MENU_ID = 1;
    private static final int NOTIFICATION_SOUND_MENU_ID = 2;
    private static final int ALARM_SOUND_MENU_ID = 3;
    private static final int TRACK_SHARE_MENU_ID = 4;
    private static final int AUDIO_INFO_MENU_ID = 6;
    private static final int AUDIO_DOWNLOAD_MENU_ID = 11;
    private static final int AUDIO_CACHE_MENU_ID = 12;
    private static final int AUDIO_CANCEL_MENU_ID = 13;
    private static final int AUDIO_PLAY_MENU_ID = 14;
    private static final int AUDIO_RESUME_MENU_ID = 15;
    private static final int AUDIO_PAUSE_MENU_ID = 16;
    private static final int AUDIO_STOP_MENU_ID = 17;
    private static final int AUDIO_RESET_MENU_ID = 18;
    private static final int AUDIO_DELETE_MENU_ID = 19;

    // Dialog ids.
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

    private static boolean sInitialized = true;
    /**
     * Static, so every instance of this activity shares one checker; it is used only by
     * isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();

    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    int colorTheme = -1;

    private boolean initialLoad;
    private boolean retainingConfig;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;

    /**
     * These two values are always set and cleared together, and -1 means nothing is pending. The
     * first holds the menu group id (1, 2 or 3) of the sound type waiting for a permission. The
     * second, despite its name, holds the list position of the track. They carry the request
     * across the permission dialog, the system write-settings screen and the permission result
     * callback.
     */
    private int pendingPermissionRequest = -1;
    private int pendingRingtoneType = -1;

    private AudioService audioService;
    private ServiceConnection playbackConnection;
    private ServiceConnection cacheConnection;
    /**
     * serviceBound becomes true in onServiceConnected, while serviceBindRequested becomes true as
     * soon as bindService is called. onStart checks both so it does not bind a second time, and
     * onStop unbinds if either one is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Overwritten in onStart from PodcastPreferences.getPlayMode.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    private String statusText;

    /**
     * Tints for the control icons and text. applyThemeColors replaces them with colors taken from
     * the toolbar theme or the toolbar swatch.
     */
    private int textColor = -536870913;
    private int toolbarTextColor = -536870913;
    private int toolbarColor;

    // Menu states.
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareButtonEnabled = true;

    /**
     * Flipped on each blinkTimer tick, so the elapsed-time text alternates between visible and
     * invisible.
     */
    private boolean blinkOn = false;
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Makes the elapsed time blink while playback of this playlist is paused. It is started on a
     * Paused state, stopped on Stopped, Preparing and Playing, and stopped in onStop. Each place
     * that stops it also sets the time view back to VISIBLE, because the last tick may have left
     * it hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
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
     * Polls the service position once a second while it reports playing, and writes it to the seek
     * bar, if one is attached, and to the time text. A position of -1 shows "0:00". The task posts
     * itself again on whichever view it updated and stops reposting as soon as isPlaying turns
     * false. onStop removes it from both views, so no tick runs after the activity stops.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (Radio187112.this.audioService != null) {
                if (Radio187112.this.seekBar != null) {
                    int position = Radio187112.this.audioService.getPosition();
                    if (position != -1) {
                        Radio187112.this.seekBar.setProgress(position);
                        Radio187112.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Radio187112.this.seekBar.setProgress(position);
                        Radio187112.this.setCurrentTimeText("0:00");
                    }
                    if (Radio187112.this.audioService.isPlaying()) {
                        Radio187112.this.seekBar.postDelayed(Radio187112.this.progressUpdater, 1000);
                    }
                } else {
                    int position = Radio187112.this.audioService.getPosition();
                    if (position != -1) {
                        Radio187112.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Radio187112.this.setCurrentTimeText("0:00");
                    }
                    if (Radio187112.this.audioService.isPlaying()) {
                        Radio187112.this.timeCurrentView.postDelayed(Radio187112.this.progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Null until cacheConnection connects. Several menu actions fall back to sending an intent to
     * AudioCacheService while it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheHelper pendingTask;
    private CacheSyncTask trackInfoTask;

    /**
     * pendingTrackItem is the item whose info is being fetched. It is saved in onSaveInstanceState
     * so the fetch can start again after the activity is recreated. trackInfoLoader is the running
     * fetch task; it is cancelled when the progress dialog is cancelled and in onDestroy.
     * lastBadHtml is the uri of the last stream whose info request failed, and isNewHtml compares
     * against it so that stream is not requested again.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoLoader;
    volatile String lastBadHtml;

    /**
     * playlistExpandable is true when the playlist comes from the manager service through load,
     * expand and save, and false when onCreate builds it straight from resource arrays.
     * refreshInProgress records a refresh spinner that was requested before the refresh menu item
     * existed. needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item at
     * all.
     */
    private boolean playlistExpandable;
    private boolean refreshInProgress;
    private boolean needRefreshAction;
    private boolean cacheBound;
    /**
     * The track-info dialog fields are kept on the activity and written into the saved state, so
     * onPrepareDialog can fill the dialog again after recreation without another fetch.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    int trackInfoScrollY;
    private MenuItem refreshMenuItem;

    /**
     * Creates both service connections once, at construction, so onStart, playTrack and onStop
     * always pass the same objects to bindService and unbindService.
     */
    public Radio187112() {
        playbackConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder iBinder) {
                ServiceBinder serviceBinder = (ServiceBinder)iBinder;

                // audioService can still be null at this point, and each later step checks it
                // before use.
                audioService = (AudioService)serviceBinder.serviceReference.get();
                serviceBound = true;
                refreshNowPlayingUi();

                // If the service was already paused on this playlist before the bind, the blinking
                // starts now, because no Paused broadcast will arrive to start it.
                if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }

                // When the service has no playlist yet, it is given this one. When its playlist
                // matches this one, the activity adopts the service's instance instead and hands
                // it to the adapter, so both share one current index and one playback state.
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        // The service has no playlist yet, so give it this one.
                        audioService.setPlaylist(playlist);

                        // Also tell the player the mode it should be playing in.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else {
                        if (playlist.matches(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }

                    // initialLoad is true only after a fresh create, that is, with no saved state.
                    // The first track starts if the service is stopped, or if it is paused on a
                    // different playlist; && binds tighter than ||. refreshPlaylistAdapter holds
                    // the same check, so whichever of "playlist ready" and "service connected"
                    // comes second starts playback, and clearing the flag keeps it from happening
                    // twice.
                    if (initialLoad) {
                        if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist())) {
                            playTrack(0);
                        }
                        initialLoad = false;
                    }
                }
            }

            public void onServiceDisconnected(ComponentName name) {
                serviceBound = false;
            }
        };

        cacheConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder iBinder) {
                ServiceBinder serviceBinder = (ServiceBinder)iBinder;

                // The cache file is opened as soon as the service is available, before any menu
                // action can call download, cancel or delete on it.
                audioCacheService = (AudioCacheService)serviceBinder.serviceReference.get();
                cacheBound = true;
                audioCacheService.openCache(AUDIO_CACHE_FILENAME);
            }

            public void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                // Dropping pendingTask on disconnect keeps a stale cache job from being used
                // against a service that is gone.
                pendingTask = null;
            }
        };
    }

    /**
     * Builds "title (album, artist, year)", leaving out empty parts together with their commas and
     * the parentheses when all three are empty. For example, title "Song", no album, artist "Band"
     * and year "1999" give "Song (Band, 1999)". If the item showsUrl, a space and the uri are
     * appended. An item with no title falls back to its uri alone.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";

        if (audioItem != null) {
            String shareText = audioItem.title;
            if (shareText != null && shareText.length() > 0) {
                nowPlaying = shareText;

                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = !(album == null || album.length() <= 0);
                boolean hasArtist = !(artist == null || artist.length() <= 0);
                boolean hasYear = !(year == null || year.length() <= 0);

                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying = nowPlaying + " (";

                    if (hasAlbum) {
                        nowPlaying = nowPlaying + album;
                        if (hasArtist) {
                            nowPlaying = nowPlaying + ", " + artist;
                        }
                        if (hasYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlaying = nowPlaying + artist;
                        if (hasYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying = nowPlaying + year;
                    }

                    nowPlaying = nowPlaying + ")";
                }

                if (audioItem.showsUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }
                    nowPlaying = nowPlaying + audioItem.uri;
                }
            } else {
                String shareUri = audioItem.uri;
                if (shareUri != null && shareUri.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }

        // The text is wrapped in the listening_to format string. The empty result lets callers
        // substitute the app name instead.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * If WRITE_EXTERNAL_STORAGE is missing, the method either shows an explanation dialog whose OK
     * button requests it, or requests it directly. In both cases the sound type is used as the
     * request code, so onRequestPermissionsResult can tell the three types apart. If the
     * permission is already granted, the type maps straight to a RingtoneManager constant and the
     * pending pair is cleared.
     */
    private void setRingtoneWithPermission(int ringtoneType, int position) {
        pendingPermissionRequest = ringtoneType;
        pendingRingtoneType = position;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);

                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case -2: // Cancel
                            Radio187112.this.pendingPermissionRequest = -1;
                            Radio187112.this.pendingRingtoneType = -1;
                            break;
                        case -1: // OK
                            // Ask for permission.
                            ActivityCompat.requestPermissions(Radio187112.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio187112.this.pendingPermissionRequest);
                            break;
                        default:
                            Radio187112.this.pendingPermissionRequest = -1;
                            Radio187112.this.pendingRingtoneType = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        Radio187112.this.pendingPermissionRequest = -1;
                        Radio187112.this.pendingRingtoneType = -1;
                    }
                });
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, ringtoneType);
            }
        } else {
            // Group ids 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Any
            // other value sets nothing but still clears the pending pair.
            switch (ringtoneType) {
            case 1:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            }

            pendingPermissionRequest = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Request code 50 is the return from the system write-settings screen opened by
     * showWriteSettingsDialog. If writing is now allowed, the stored request is replayed through
     * setRingtoneWithPermission, which goes on to the storage permission check. If it is still not
     * allowed, the request is dropped.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
                    setRingtoneWithPermission(pendingPermissionRequest, pendingRingtoneType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the service and sends a play action with the current index. Pause
     * and stop just forward their actions. Previous and next go through the service only when it
     * holds this playlist. Otherwise they move the local current index and redraw the list, so the
     * highlighted row changes without starting playback.
     */
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Hand the playlist to the service.
                    audioService.setPlaylist(playlist);

                    // Also tell the player the mode it should be playing in.
                    audioService.playerType = 3;

                    // Start playback of the current track item.
                    Intent intent = new Intent(audioService.getPlayAction(), null, Radio187112.this, audioService.getClass());
                    // Without a playlist the index sent is 0.
                    intent.putExtra("com.mivorio.dev647204.app656641.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 3);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, Radio187112.this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Radio187112.this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // isCurrentPlaylistPlaying only means the service holds a matching playlist, not
                // that audio is sounding, so a paused or stopped service still receives the
                // previous action.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, Radio187112.this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, 1);
                        toast.show();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, Radio187112.this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, 1);
                        toast.show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SHUFFLE and SEQUENTIAL and reports the new state in a toast.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // A missing playlist counts as OFF, so the cycle OFF, ONE_TRACK, ALL_TRACKS, OFF
                // starts at ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (mode) {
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
        if (position >= 0) {
            playTrack(position);
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(AUDIO_INFO_MENU_ID, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(RINGTONE_MENU_ID, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(NOTIFICATION_SOUND_MENU_ID, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(ALARM_SOUND_MENU_ID, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(TRACK_SHARE_MENU_ID, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The position comes back as the item id, and -1 skips every group. A matched group returns
     * true even when its guards let nothing happen, so super only sees items whose group is not
     * matched here.
     */
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
            case AUDIO_INFO_MENU_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.trackType.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    }
                }
                handled = true;
                break;
            case RINGTONE_MENU_ID:
                if (ringtoneMenuEnabled) {
                    // On Android M and later, writing system settings needs a separate grant.
                    // Without it, the request first detours through the write-settings dialog, and
                    // onActivityResult then resumes with the storage permission step.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(RINGTONE_MENU_ID, position);
                    } else {
                        showWriteSettingsDialog(RINGTONE_MENU_ID, position);
                    }
                }
                handled = true;
                break;
            case NOTIFICATION_SOUND_MENU_ID:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(NOTIFICATION_SOUND_MENU_ID, position);
                    } else {
                        showWriteSettingsDialog(NOTIFICATION_SOUND_MENU_ID, position);
                    }
                }
                handled = true;
                break;
            case ALARM_SOUND_MENU_ID:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(ALARM_SOUND_MENU_ID, position);
                    } else {
                        showWriteSettingsDialog(ALARM_SOUND_MENU_ID, position);
                    }
                }
                handled = true;
                break;
            case TRACK_SHARE_MENU_ID:
                if (shareMenuEnabled) {
                    // The share text falls back to "listening to" plus the app name when the item
                    // has neither a title nor a uri.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, colorTheme));
                            }

                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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

            case AUDIO_DOWNLOAD_MENU_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Only downloadable items that are not live streams are downloaded. With a
                    // bound cache service the download is queued directly; otherwise a DOWNLOAD
                    // intent starts the service. Both paths carry the same true/false flag, as the
                    // call's third argument and as the AUTOPLAY extra, and the cache entry below
                    // differs only by passing false.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true);
                        } else {
                            // Create an Intent to schedule the track to download.
                            Intent intent = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev647204.app656641.extra.AUTOPLAY", true);

                            // Start AudioCacheService to download the track in the background.
                            this.startService(intent);
                        }
                    }
                }
                handled = true;
                break;

            case AUDIO_CACHE_MENU_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, false);
                        } else {
                            // Create an Intent to schedule the track to download.
                            Intent intent = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev647204.app656641.extra.AUTOPLAY", false);

                            // Start AudioCacheService to download the track in the background.
                            this.startService(intent);
                        }
                    }
                }
                handled = true;
                break;

            case AUDIO_CANCEL_MENU_ID:
                // Cancelling needs the bound cache service; there is no intent fallback, so the
                // entry does nothing while the service is unbound.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancel(audioItem.uri);
                    }
                }
                handled = true;
                break;

            // Play and resume both go through playTrack, which re-sends the play action for that
            // index.
            case AUDIO_PLAY_MENU_ID:
                playTrack(position);
                handled = true;
                break;

            case AUDIO_RESUME_MENU_ID:
                playTrack(position);
                handled = true;
                break;

            case AUDIO_PAUSE_MENU_ID:
                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track, so picking a different row cannot interrupt the playing
                // track.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, Radio187112.this, audioService.getClass()));
                }
                handled = true;
                break;

            case AUDIO_STOP_MENU_ID:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, Radio187112.this, audioService.getClass()));
                }
                handled = true;
                break;

            case AUDIO_RESET_MENU_ID:
                // When the row is the service's current track, the player is released and the
                // cached progress for its uri is set to zero. For any other row, only the cached
                // progress is reset, and only while the cache service is bound. The list is
                // redrawn only if one of these happened.
                if (audioService != null && playlist != null) {
                    boolean needRefresh = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.releasePlayer();

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        needRefresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        needRefresh = true;
                    }

                    if (needRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                handled = true;
                break;

            case AUDIO_DELETE_MENU_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(audioItem.uri);
                        } else {
                            // Create an Intent to schedule the track to delete.
                            Intent intent = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", audioItem.uri);

                            // Start AudioCacheService to delete the track in the background.
                            this.startService(intent);
                        }
                    }
                }
                handled = true;
                break;
            }
        }

        if (!handled) {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Checks in order that external storage is mounted, that there is a playlist, that the index
     * is valid, that the item is not a live stream, and, for the ringtone type only, that the
     * device has telephony. Each failed check shows its own toast. On success, SetRingtoneService
     * receives the item, the playlist folder and the RingtoneManager type. The first argument is
     * the list position, which is why onRequestPermissionsResult passes pendingRingtoneType first.
     */
    private void setRingtone(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }

                if (audioItem != null) {
                    if (!audioItem.trackType.isLiveStream()) {
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            // Set the intent extras.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            // Start the SetRingtoneService to get the audio file and set the ringtone.
                            this.startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Any value other than the three RingtoneManager types throws IllegalArgumentException, so
     * callers must pass those constants and not the menu group ids.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneName;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            ringtoneName = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            ringtoneName = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            ringtoneName = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneName;
    }

    /**
     * Settings.System.canWrite exists only from Android M, and before that writing settings is
     * treated as allowed.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Stores the pending pair before showing the dialog, because OK leaves for the system
     * write-settings screen of this package. The request resumes in onActivityResult under request
     * code 50.
     */
    private void showWriteSettingsDialog(int ringtoneType, int position) {
        pendingPermissionRequest = ringtoneType;
        pendingRingtoneType = position;

        String message = getString(R.string.write_settings_permission_request);

        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case -2: // Cancel
                    Radio187112.this.pendingPermissionRequest = -1;
                    Radio187112.this.pendingRingtoneType = -1;
                    break;
                case -1: // OK
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev647204.app656641"));
                    startActivityForResult(intent, 50);
                    break;
                default:
                    Radio187112.this.pendingPermissionRequest = -1;
                    Radio187112.this.pendingRingtoneType = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                Radio187112.this.pendingPermissionRequest = -1;
                Radio187112.this.pendingRingtoneType = -1;
            }
        });
    }

    // True unless the device reports that it has no phone radio.
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * One listener serves both buttons and tells them apart by the which value. Dismissing by back
     * or an outside touch goes to the separate cancel listener, which also clears the pending
     * pair.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(Radio187112.this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Inflates the radio controls, wires the play, pause and stop buttons, and sets up the
     * recycler view. It then restores any saved state and obtains a playlist in one of three ways:
     * by asking the manager to load the stored one, by building it from resource arrays, or, while
     * the manager is already busy, by waiting for its broadcast. Theme colors are applied last,
     * once the controls exist.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio187112_activity_title);

        // View.NO_ID as the inflated id leaves the inflated root with the id from its own layout.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View controlView = viewStub.inflate();
            if (controlView == null) {
                // Hide the view stub if it could not be shown.
                viewStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not yet cached. updatePlayPauseButtons repeats the same
        // lookup, so either place can be the first to find them.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Set the layout manager.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Load color theme setting.
        if (colorTheme == -1) {
            colorTheme = AppInfo.getThemeColor(this);
        }

        boolean trackInfoPending = false;

        // These keys match those written in onSaveInstanceState. A pending info item or an open
        // info dialog marks track info as pending, which changes the playlist load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = pendingTrackItem != null || showingTrackInfo;

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // A fresh create, with no saved state, is the only case that autoplays the first track
        // once both the playlist and the service are ready.
        initialLoad = savedInstanceState == null;

        // If the manager is idle, an expandable playlist is loaded from the stored file, and any
        // other playlist is built here from the track file, title, description and type arrays. If
        // the manager is busy, its result arrives through PlaylistManagerReceiver, and only an
        // expansion shows the refresh spinner.
        if (!Radio187112_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio187112_track_types, R.array.Radio187112_track_files);
            if (playlistExpandable) {
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, so the stored playlist is accepted if it is
                // up to one day old. Track info being shown or fetched lowers the age to 0.
                long maxAgeMilliseconds = 24 * 60 * 60 * 1000L;
                if (showingTrackInfo || trackInfoPending) {
                    // Don't refresh the playlist while track info is being shown.
                    maxAgeMilliseconds = 0L;
                }

                // An expandable playlist always keeps the refresh menu item.
                needRefreshAction = true;
                loadPlaylist(maxAgeMilliseconds);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio187112/radio_playlist_656641_647204_187112";
                builder = builder.fromResources(this, R.array.Radio187112_track_files, R.array.Radio187112_track_titles, R.array.Radio187112_track_descriptions, R.array.Radio187112_track_types);

                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();

                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio187112_track_types, R.array.Radio187112_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio187112_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this activity has focus.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, layout);

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to derive the colors from the toolbar theme attribute.
        applyThemeColors(-1);
    }

    /**
     * The progress dialog's cancel listener stops the fetch and forgets the pending item. The info
     * dialog's OK and cancel listeners clear showingTrackInfo, so the dialog is not filled again
     * after recreation.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
        default:
            dialog = super.onCreateDialog(id);
            break;
        case GETTING_TRACK_INFO_DIALOG_ID:
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoLoader != null) {
                        trackInfoLoader.cancel(true);
                        trackInfoLoader = null;
                        pendingTrackItem = null;
                        removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    }
                }
            });
            break;
        case TRACK_INFO_DIALOG_ID:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();
            break;
        }
        return dialog;
    }

    /**
     * For the info dialog, each section's heading, divider and text are shown only when its value
     * is non-empty, and otherwise hidden with GONE. For the progress dialog, this is where the
     * fetch actually starts. A managed dialog that the platform restores after recreation also
     * comes through here, so a restored pendingTrackItem starts a new fetch.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    if (trackTitle != null && trackTitle.length() > 0) {
                        title.setText(trackTitle);
                    } else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackDescription);
                        text.setVisibility(View.VISIBLE);

                        // The scroll is posted because scrollTo has no effect until the dialog's
                        // content has been laid out. The saved offset is restored only when a
                        // description is shown.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG_ID) {
            // Live streams fetch their info page unless that uri is the last one that failed, in
            // which case empty info is shown at once. Other tracks read their tags from the asset
            // or from the remote file.
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.trackType.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        pendingTrackItem = audioItem;

                        TrackInfoTaskCallback listener = new TrackInfoTaskCallback() {
                            @Override
                            public void onTrackInfo(ShoutcastInfo info) {
                                showTrackInfo(audioItem, info);
                            }

                            @Override
                            public void trackBad(String message) {
                                // Remember the stream so its info page is not requested again.
                                lastBadHtml = audioItem.uri;
                                showTrackInfo(audioItem, ShoutcastInfo.empty());
                            }
                        };

                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        trackInfoLoader = task;
                        task.execute(new String[] { audioItem.uri });
                    } else {
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackItem = audioItem;

                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // A file without tags has a blank artist, album and year.
                            final TrackInfo tags = info != null ? info : new TrackInfo();
                            final String title = tags.title, album = tags.album, artist = tags.artist, year = tags.year;
                            trackInfoLoader = null;
                            pendingTrackItem = null;

                            // Dialog and field updates are posted to the handler, which was
                            // created with the activity, so they run on its thread whatever thread
                            // delivered the callback.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        Radio187112.this.trackTitle = title;
                                        Radio187112.this.trackAlbum = album;
                                        Radio187112.this.trackArtist = artist;
                                        Radio187112.this.trackYear = year;
                                        Radio187112.this.trackShoutcast = "";
                                        Radio187112.this.trackDescription = audioItem.description;
                                        Radio187112.this.trackInfoScrollY = 0;
                                        Radio187112.this.showingTrackInfo = true;

                                        Radio187112.this.removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                        Radio187112.this.showDialog(TRACK_INFO_DIALOG_ID);
                                    }
                                });
                            }
                        }

                        @Override
                        public void trackBad(final String message) {
                            trackInfoLoader = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        Radio187112.this.removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                        showToast(message);
                                    }
                                });
                            }
                        }
                    };

                    // Asset paths are prefixed with the playlist folder when it is non-empty, for
                    // example folder "radio" and uri "a.mp3" give "radio/a.mp3". If openFd throws
                    // IOException, the progress dialog is just removed, with no message.
                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoLoader = assetTask;
                        try {
                            String filename = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            AssetFileDescriptor assetFd = getAssets().openFd(filename);
                            assetTask.execute(new AssetFileDescriptor[] { assetFd });
                        } catch (IOException ex) {
                            ex.printStackTrace();

                            trackInfoLoader = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        Radio187112.this.removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                        trackInfoLoader = remoteTask;
                        remoteTask.execute(new String[] { audioItem.uri });
                    }
                }
            } else {
                // Hide the dialog if there is no info item.
                if (handler != null) {
                    // Removal is posted rather than done inline, since this runs while the dialog
                    // is still being prepared.
                    handler.post(new Runnable() {
                        public void run() {
                            Radio187112.this.removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    });
                }
            }
        }
    }

    /**
     * The loader fields are cleared right away, and the dialog swap is posted. Empty info,
     * compared by reference with ShoutcastInfo.empty() as in setTrackInfo, marks the uri as bad
     * the same way trackBad does.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info) {
        trackInfoLoader = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    Radio187112.this.removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    setTrackInfo(audioItem, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Radio187112.this.showDialog(TRACK_INFO_DIALOG_ID);
                    if ((info == null || info == ShoutcastInfo.empty()) && isNewHtml(audioItem.uri)) {
                        lastBadHtml = audioItem.uri;
                    }
                }
            });
        }
    }

    /**
     * With stream info, a non-empty song title is added below the station title after a blank
     * line. For example, "Radio" and "Tune" give "Radio", a blank line, then "Tune". The stats
     * block lists online status, current and unique listeners, peak, maximum and bitrate. Artist,
     * album and year are cleared in every case, so those sections are hidden.
     */
    private void setTrackInfo(AudioItem audioItem, ShoutcastInfo info) {
        if (info != null && info != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackTitle = audioItem.title + separator + separator + info.getSongTitle();
            } else {
                trackTitle = audioItem.title;
            }
            trackShoutcast = new StringBuilder()
                .append(info.status != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline))
                .append(separator)
                .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                .append(separator)
                .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                .append(separator)
                .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                .append(separator)
                .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                .toString();
        } else {
            trackTitle = audioItem.title;
            trackShoutcast = "";
        }
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = audioItem.description;
    }

    // True if the uri is not the one whose info page last failed.
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * With -1, the text color is the control color derived from the toolbar theme color; any other
     * value is used as it is. The toolbar text color is then a tint of the toolbar color against
     * that text color. The play, pause and stop icons are tinted with SRC_IN, and the title and
     * time texts take the same color.
     */
    private void applyThemeColors(int backgroundColor) {
        if (backgroundColor == -1) {
            // Get styled color from attributes.
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                int bColor = ThemeUtils.getToolbarColor(this, resId);
                textColor = ThemeUtils.getControlColor(bColor);
            }
        } else {
            textColor = backgroundColor;
        }
        toolbarTextColor = textColor;

        // Update the toolbar text color.
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.getToolbarColor(this, resId), textColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(textColor);
        }

        TextView currentText = (TextView)findViewById(R.id.time_current);
        if (currentText != null) {
            currentText.setTextColor(textColor);
        }

        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The share item, when enabled, always shows as an action. The refresh item is kept only when
     * needRefreshAction is set. A spinner requested earlier, while the item did not exist yet, is
     * shown now that it does.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareButtonEnabled) {
            MenuItem item = menu.findItem(R.id.share);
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Share prefers the service's now-playing text while the service is active, then the
     * playlist's current item, and last the app name. The shuffle entries leave handled false, so
     * super.onOptionsItemSelected also sees them. The repeat entries count as handled only when a
     * playlist exists.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
        case R.id.share: {
            handled = true;

            String nowPlaying = "";
            if (audioService != null && audioService.isActive()) {
                String trackName = audioService.getNowPlayingText();
                // The service's placeholder for "no track" is not shared as a track name.
                if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                    nowPlaying = getString(R.string.listening_to, trackName);
                }

                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.showsUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }
                    nowPlaying = nowPlaying + audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // If the player isn't active just use the current track.
                nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
            }

            if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, colorTheme));
            }

            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

            startActivity(shareIntent);
            break;
        }
        case R.id.shuffle_mode_on: {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        }
        case R.id.shuffle_mode_off: {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        }
        case R.id.repeat_mode_off: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        }
        case R.id.repeat_mode_single: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        }
        case R.id.repeat_mode_all: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        }
        case R.id.stop: {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, Radio187112.this, audioService.getClass()));
            }
            handled = true;
            break;
        }
        case R.id.refresh: {
            // The scroll position is saved first, so refreshPlaylistAdapter can restore it once
            // the expanded list arrives.
            savePlaylistPosition();
            expandPlaylist();
            handled = true;
            break;
        }
        case R.id.goto_current_track: {
            Toast toast = Toast.makeText(this, R.string.no_current_track, 1);
            toast.show();
            handled = true;
            break;
        }
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * statusText is kept separately from the view because it is written into the saved state and
     * compared against the no_track text in AudioServiceReceiver.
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

    private void setCurrentTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Sets the current index, then takes the item from the adapter. Nothing is sent unless both
     * the item and the service exist. The play action carries the index. If the service is not
     * bound yet, the same intent is used to bind; otherwise the now-playing UI is refreshed at
     * once.
     */
    private void playTrack(int index) {
        // Set the current track in the playlist.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // Get the track item from the playlist.
        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem)adapter.getItem(index);
        }

        if (audioItem != null && audioService != null) {
            // Tell the audio service which playlist to play.
            audioService.setPlaylist(playlist);

            // Also tell the player the mode it should be playing in.
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // Start playback of the current track item.
            final Intent intent = new Intent(audioService.getPlayAction(), null, Radio187112.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev647204.app656641.extra.TRACK_INDEX", index);
            startService(intent);

            // Set the track title to null so it gets refreshed by refreshNowPlayingUi().
            trackTitleView = null;

            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshNowPlayingUi();
            }
        }
    }

    /**
     * The info fetch is cancelled so its callback does not touch a destroyed activity.
     */
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }

        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Saves the first fully visible row, the playlist state and the current track each time the
     * activity leaves the foreground.
     */
    protected void onPause() {
        super.onPause();

        savePlaylistPosition();

        retainingConfig = false;
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist. It scrolls to the row
     * saved under "listIndex", or to row 0 when none was saved. If the service connected before
     * the playlist was ready, the initial autoplay check runs here.
     */
    void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // Set the adapter for the list view.
                recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio187112));
            } else {
                // Update the existing adapter with the new playlist.
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the list index.
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (initialLoad && playlist != null && audioService != null) {
                boolean player_has_list = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !player_has_list)) {
                    playTrack(0);
                }

                initialLoad = false;
            }
        }
    }

    /**
     * Binds with the START action unless a bind is already done or requested. Each receiver is
     * registered only while its field is null, and onStop clears the fields after unregistering,
     * so each start registers every receiver exactly once.
     */
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent = new Intent("com.mivorio.dev647204.app656641.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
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
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev647204.app656641.Radio187112.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev647204.app656641.Radio187112.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev647204.app656641.Radio187112.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev647204.app656641.Radio187112.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev647204.app656641.Radio187112.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        refreshNowPlayingUi();
    }

    /**
     * Acts only when the service holds this playlist. The title is taken from the service only
     * when the title view is not cached, which is why playTrack clears that cache. Removing the
     * callback before posting keeps repeated calls from stacking several one-second pollers.
     */
    void refreshNowPlayingUi() {
        // Set the descriptive text.
        if (audioService != null && isCurrentPlaylistPlaying()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentSeek = audioService.getPosition();
                if (currentSeek != -1) {
                    setCurrentTimeText(TimeFormatter.format(currentSeek));
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is reported and the
     * service holds this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean hidePlayButton = isPlaying && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (hidePlayButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (hidePlayButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stops polling and blinking and leaves the time visible. An expandable playlist is saved
     * unless the manager is already saving or expanding. The service is unbound and all three
     * receivers are unregistered. Cached views are dropped so the next start looks them up again.
     */
    protected void onStop() {
        super.onStop();
        if (seekBar != null) seekBar.removeCallbacks(progressUpdater);
        if (timeCurrentView != null) timeCurrentView.removeCallbacks(progressUpdater);
        if (blinkTimer != null) blinkTimer.stop();
        if (timeCurrentView != null) timeCurrentView.setVisibility(View.VISIBLE);

        // Don't save the playlist if it does not have expandable content.
        if (playlistExpandable && !Radio187112_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        if (serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);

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

        hideRefreshProgress();
    }

    /**
     * The info dialog's scroll offset is read from its scroll view only while the dialog is
     * showing; otherwise no offset is written.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        AudioItem infoItem = pendingTrackItem;
        if (infoItem != null) {
            outState.putParcelable("GettingTrackInfo", infoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * An expandable playlist is synced again with the manager's last status: EXPANDED triggers a
     * new expansion, and SAVED reloads the file with a one-day maximum age.
     */
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio187112_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * super is not called, so MivorioActivity's handling does not run here.
     */
    protected void onUserLeaveHint() {
    }

    /**
     * The playlist object is passed through the manager's static setPlaylist, and only the file
     * name travels in the intent.
     */
    private void savePlaylist() {
        // Save the playlist.
        Intent intent = new Intent("com.mivorio.dev647204.app656641.Radio187112.PlaylistManager.action.SAVE", null, Radio187112.this, Radio187112_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio187112_PlaylistManager.setPlaylist(playlist);

        startService(intent);
    }

    /**
     * When no row is fully visible, findFirstCompletelyVisibleItemPosition returns -1, which is
     * stored as 0. commit writes synchronously, so the values are on disk before onPause returns.
     */
    private void savePlaylistPosition() {
        // Save the list index.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
     * Request codes 1 to 3 come from setRingtoneWithPermission and select the sound type. On
     * grant, the stored list position is applied. The pending pair is cleared for every request
     * code, including those passed to super.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    /**
     * The manager replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
     * receiver start an expansion.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev647204.app656641.Radio187112.PlaylistManager.action.LOAD", null, Radio187112.this, Radio187112_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        startService(intent);
    }

    /**
     * Seeds the manager with an empty playlist carrying the path and the current modes, and passes
     * the resource ids for it to build the entries from. SAVE_AFTER_EXPANDING asks it to store the
     * result. The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev647204.app656641.Radio187112.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio187112_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio187112/radio_playlist_656641_647204_187112";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        Radio187112_PlaylistManager.setPlaylist(builder.build());

        // Pass data to the Playlist manager.
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILES_RES_ID", R.array.Radio187112_track_files);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio187112_track_titles);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio187112_track_descriptions);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio187112_track_types);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
    }

    /**
     * The mode comes from the local playlist, then from the service, and defaults to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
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
     * Applies the mode to both the local playlist and the service's playlist, then stores its name
     * under PLAYLIST_MODE in the shared preferences file. A null message, as the options menu
     * passes, skips the toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs =
            getSharedPreferences("com.mivorio.dev647204.app656641.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Updates the service, the local playlist and the REPEAT_MODE preference, in the same way
     * setPlaylistMode handles shuffle.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs =
            getSharedPreferences("com.mivorio.dev647204.app656641.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * One Toast is reused, so rapid messages replace each other instead of queueing.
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
     * A swatch of -1 leaves the control bar color unchanged, but the text and icon colors are
     * still recomputed.
     */
    protected void onToolbarSwatchReady(int swatchColor, int backgroundColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(backgroundColor);
    }

    /**
     * If the menu item does not exist yet, only the flag is set, and onCreateOptionsMenu calls
     * this again once the item exists.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            refreshInProgress = false;
        } else {
            // Mark the refresh as in-progress so it can be shown again later when the
            // menu item becomes available.
            refreshInProgress = true;
        }
    }

    void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshInProgress = false;
    }

    /**
     * True when the service's playlist matches this one, whether it is playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    // Hands the playlist to the audio service, keeping the track the service is on
    // when the service's playlist has the same items.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                // Index recovery is skipped when the service's playlist equals the local one. A
                // service playlist that does not match the new one is left in place, and the new
                // playlist is not handed over.
                if (!audioServicePlaylist.isEqualTo(playlist)) {
                    if (!audioServicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when its item is the one actually playing.
                    // Otherwise the playing item is looked up in the new playlist, first as an
                    // item and then by uri. An index that is still invalid leaves the new
                    // playlist's current index unchanged.
                    int trackIndex = audioServicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem playbackTrack = audioService.getCurrentItem();
                        if (playbackTrack != null) {
                            trackIndex = newPlaylist.indexOf(playbackTrack);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(playbackTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copying the playback state keeps play and pause indicators right after the swap.
                // When the service has no playlist, the new one is handed over without a state.
                newPlaylist.state = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Static, taking the activity as a parameter, so CacheSyncTask can call it. It is false
     * whenever the cache service is unbound or the uri is empty.
     */
    private static boolean isCacheFileExisting(Radio187112 radio, String uri) {
        return radio.audioCacheService != null && uri != null && uri.length() > 0
            && new File(radio.audioCacheService.getPath(uri)).exists();
    }

    /**
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED adopt the manager's playlist with repeat OFF and the
     * current shuffle mode, sync it to the service and rebind the adapter. Only the loaded case
     * saves again and restarts the paused blink, since expansion was requested with
     * SAVE_AFTER_EXPANDING. PLAYLIST_NOT_LOADED starts an expansion, and ERROR hides the spinner
     * only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev647204.app656641.Radio187112.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is decided before the playlist field is replaced, because afterwards
                // matches would compare against the new list.
                boolean audioServiceUsingPlaylist = false;
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (audioServicePlaylist == null || audioServicePlaylist.matches(playlist)) {
                        audioServiceUsingPlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist tempPlaylist = Radio187112_PlaylistManager.getPlaylist();

                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    savePlaylist();

                    if (audioServiceUsingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshNowPlayingUi();

                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev647204.app656641.Radio187112.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev647204.app656641.Radio187112.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean audioServiceUsingPlaylist = audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist tempPlaylist = Radio187112_PlaylistManager.getPlaylist();

                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    if (audioServiceUsingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshProgress();
            } else if ("com.mivorio.dev647204.app656641.Radio187112.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do when the playlist was saved.
            } else if ("com.mivorio.dev647204.app656641.Radio187112.PlaylistManager.broadcast.ERROR".equals(action)) {
                // An error occurred pulling and preparing playlist data.
                String statusString = intent.getStringExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Enum valueOf throws IllegalArgumentException for a status name it does not
                    // know.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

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
     * Every broadcast is ignored unless the service holds this playlist. The isName check guards
     * the enum lookup against a null or unknown state string. Stopped clears the seek bar, time
     * and title. Preparing shows the pause button early. Playing restarts the poller, and Paused
     * starts blinking. Each state change redraws the list so the playing row updates.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isCurrentPlaylistPlaying()) {
                if ("com.mivorio.dev647204.app656641.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 0);

                    if (!AudioService.PlaybackState.isName(stateString)) return;
                    switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // The title is cleared unless it already shows the no_track placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Reset the seek bar if it's being used.
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshNowPlayingUi();

                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }

                    // Refresh UI to show that the media item is the one currently playing.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev647204.app656641.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position defaults to 0, which shows as the start of the track.
                        int s = intent.getIntExtra("com.mivorio.dev647204.app656641.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(s);
                        setCurrentTimeText(TimeFormatter.format(s));
                    } else {
                        int s = intent.getIntExtra("com.mivorio.dev647204.app656641.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(s));
                    }
                } else if ("com.mivorio.dev647204.app656641.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text shows the no_track placeholder. While the service is stopped, any
                    // real text is blanked instead, unless the title already shows the
                    // placeholder.
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.NOW_PLAYING_TEXT");
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                    setTrackTitle(nowPlaying);
                } else if ("com.mivorio.dev647204.app656641.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev647204.app656641.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Both ringtone results are received but change nothing in this activity.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // The ringtone has been set. There is nothing else to do.
            } else if ("com.mivorio.dev647204.app656641.SetRingtoneService.ERROR".equals(action)) {
                // An error occurred trying to set the ringtone.
            }
        }
    }

    /**
     * Reconciles the cache records with the files on disk and with playback state on a background
     * thread. It returns whether any record changed, so onPostExecute redraws the list only then
     * and never after a cancel. Everything is read through the radio field.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Radio187112 radio;

        protected void onCancelled() {
        }

        protected void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed) {
                if (radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        protected Boolean doInBackground(Object... params) {
            boolean changed = false;

            // Without a playlist and a bound cache service, nothing is checked and no change is
            // reported.
            if (radio.playlist != null && radio.audioCacheService != null) {
                boolean cachingEnabled = CachePreferences.isCachingEnabled();
                boolean queuingEnabled = CachePreferences.isAutoDownloadEnabled();

                if (radio.audioService != null) {
                    // When the service is not on this playlist, AudioItem.empty() stands in as the
                    // current track, so no row counts as the one playing.
                    boolean currentCachingOrQueuing = radio.playlist.matches(radio.audioService.getPlaylist());

                    AudioItem currentTrack;
                    if (currentCachingOrQueuing) {
                        currentTrack = radio.audioService.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.empty();
                    }

                    int index = 0;
                    int count = radio.playlist.size();
                    while (index < count) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = radio.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean currentTrackOrQueuing = audioItem.matches(currentTrack);
                            if (radio.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(uri);

                                // A record marked as downloaded is cleared when caching is turned
                                // off or its file is gone.
                                if (cacheItem.cached && !(cachingEnabled && isCacheFileExisting(radio, uri))) {
                                    radio.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items resume downloading when auto-download is enabled.
                                // Rows marked PLAYING or STREAMING are set back to STOPPED unless
                                // they are the current track of this playlist.
                                if (queuingEnabled && (state == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                        radio.audioCacheService.download(audioItem.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!currentCachingOrQueuing || !currentTrackOrQueuing) {
                                        radio.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's record then mirrors the service, as STREAMING or
                            // PLAYING while playing and PAUSED while paused. A stopped service
                            // leaves the record unchanged.
                            if (currentCachingOrQueuing && currentTrackOrQueuing) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        radio.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }

                        index++;
                    }
                } else {
                    // Without the audio service, only the downloaded flags are corrected, and
                    // playback states are left alone.
                    int index = 0;
                    int count = radio.playlist.size();
                    while (index < count) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = radio.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (radio.audioCacheService.contains(uri)
                                    && radio.audioCacheService.getItem(uri).cached
                                    && !(cachingEnabled && isCacheFileExisting(radio, uri))) {
                                radio.audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }

                        index++;
                    }
                }
            } else {
                if (radio.playlist != null) {
                    AudioCacheService audioCacheService = radio.audioCacheService;
                }
                changed = false;
            }

            return changed;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }
}
