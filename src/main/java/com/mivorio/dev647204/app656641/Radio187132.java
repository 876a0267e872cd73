/*
 * Runs a radio playlist screen: it builds or loads a playlist, lists it in a RecyclerView, and
 * drives playback by binding to AudioService and sending it play, pause, stop, next and previous
 * intents. The playlist comes either straight from resource arrays or from
 * Radio187132_PlaylistManager, whose LOADED, NOT_LOADED, EXPANDED and ERROR broadcasts replace the
 * shared playlist field and hand it to the service. Service state comes back through
 * AudioServiceReceiver broadcasts and the bound service reference, and drives the title, elapsed
 * time, play/pause buttons and a blinking timer while paused. Per-row context menu actions set a
 * track as ringtone, notification or alarm sound through a write-settings then storage permission
 * chain, share it, manage its download cache entry, or open a track info dialog filled by a
 * background lookup. Receivers and the service binding are set up in onStart and torn down in
 * onStop, so many service-dependent paths check audioService for null.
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
 * Acts as the click listener for the player bar buttons and as the item-click and context-menu
 * listener for the playlist rows; refreshList passes this instance to the PlaylistAdapter
 * constructor three times.
 */
public class Radio187132 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;

    protected RecyclerView list;
    protected LinearLayoutManager layoutManager;
    /**
     * True only for a fresh launch with no saved state. Whichever of the service connection
     * callback or refreshList first sees both a playlist and a bound service uses it to decide
     * whether to start track 0, then clears it, so that start happens at most once.
     */
    private boolean needsPlaylistLoad;
    private boolean retainingInstance;
    /**
     * Whether the track resources need expanding by Radio187132_PlaylistManager, as reported by
     * Playlist.isExpandable. It decides between loading or expanding through the manager and
     * building the playlist inline, and it gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh action in the options menu; onCreateOptionsMenu removes that action when
     * this is false.
     */
    private boolean needRefreshAction;
    /**
     * Set when refresh progress is asked for before the options menu exists; onCreateOptionsMenu
     * shows the progress once refreshItem is found. The flag is saved and restored across
     * recreation.
     */
    private boolean refreshProgressPending;
    private MenuItem refreshItem;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Last text passed to setTrackTitle, kept so it can be saved in onSaveInstanceState and
     * compared against the no_track string by AudioServiceReceiver.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Created together with the activity, so runnables posted to it run on the UI thread;
     * showTrackInfo and onPrepareDialog use it to do dialog work there whatever thread calls them.
     */
    private final Handler handler = new Handler();

    /**
     * The activity's playlist. It stays null while a manager load is pending, and after the
     * service connects it can be the very object the service holds, so changes to its index or
     * modes are seen by both.
     */
    private Playlist playlist;

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int foregroundColor, int backgroundColor) {
        // -1 means no swatch color was supplied; toolbarColor and the controls background are then
        // left as they are.
        if (foregroundColor != -1) {
            toolbarColor = foregroundColor;
            LinearLayout parent = (LinearLayout)findViewById(R.id.music_controls);
            if (parent != null) {
                parent.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(backgroundColor);
    }

    /**
     * Works out textColor from the swatch, or from the toolbar theme when none is given, and
     * applies it as a color filter on the play, pause and stop icons and as the text color of the
     * title and elapsed-time views. A view that is not in the inflated layout is skipped.
     */
    private void applyToolbarColors(int toolbarBackgroundColor) {
        // -1 means no swatch color: fall back to the toolbar theme.
        if (toolbarBackgroundColor == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                textColor = ThemeUtils.getControlColor(ThemeUtils.getToolbarColor(this, theme));
            }
        } else {
            textColor = toolbarBackgroundColor;
        }
        iconColor = textColor;
        // iconColor starts as textColor and is replaced by a tint derived from the toolbar theme
        // when a theme is set.
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            iconColor = ThemeUtils.getTintColor(ThemeUtils.getToolbarColor(this, theme), textColor);
        }
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(textColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(textColor);
        }
        ImageView stopIcon = (ImageView)findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Builds the share/status line for an item: the title, then whichever of artist, album and
     * year are present inside parentheses joined by commas, then the URI when the item shows it.
     * With no title the URI alone is used. The text is wrapped in the listening_to string, or an
     * empty string is returned when nothing was found, which callers take as the cue to fall back
     * to the app name.
     */
    private String formatNowPlaying(AudioItem item) {
        final String title;
        String nowPlaying = "";
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                nowPlaying = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                // Example: title "T", artist "A", no album, year "Y" gives "T (A, Y)"; with only
                // album "L" it gives "T (L)"; with none of the three no parentheses are added.
                if (haveArtist || haveAlbum || haveYear) {
                    nowPlaying += " (";
                    if (haveArtist) {
                        nowPlaying += artist;
                        if (haveAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (haveAlbum) {
                        nowPlaying += album;
                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (haveYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                // The URI is appended after a space only in the titled branch; the untitled branch
                // below already uses the URI as the whole text.
                if (item.showsUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                final String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        // An empty result is returned as "" rather than wrapped, so callers can test its length.
        String message = nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";

        return message;
    }

    /**
     * Second step of the set-sound chain, reached once write-settings access is confirmed. It
     * records type and row as pending, then asks for WRITE_EXTERNAL_STORAGE, showing a rationale
     * dialog first when the platform says to, or applies the sound at once if the permission is
     * already held. Types 1, 2 and 3 map to ringtone, notification and alarm, and the type doubles
     * as the permission request code.
     */
    private void checkStoragePermissionAndSet(int type, int index) {
        // Stored first because the permission callback and the dialog listeners read them later,
        // after this method has returned.
        pendingType = type;
        pendingIndex = index;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending type, which
                                        // onRequestPermissionsResult switches on to choose the
                                        // RingtoneManager type.
                                        ActivityCompat.requestPermissions(Radio187132.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining clears the pending request so a later result
                                        // cannot apply it.
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission already held: apply directly; any type other than 1 to 3 does nothing.
            switch (type) {
                case 1:
                    setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared after the direct path so nothing is left pending.
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Finishes a storage permission request started by checkStoragePermissionAndSet: codes 1 to 3
     * are the sound types and pendingIndex is the row to use. An empty grantResults array or a
     * denial applies nothing; any other code goes to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset for every request code, including codes handed to the superclass.
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * -1 until onCreate reads it from AppInfo; passed to AppInfo.getAppName when share text falls
     * back to the app name.
     */
    private int themeColor = -1;
    /**
     * Type (1 ringtone, 2 notification, 3 alarm) and row of a sound request waiting on a
     * permission step; -1 in both means nothing is pending.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    private PlayerType playbackSource = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so each new message replaces the text of the previous one
     * instead of queueing another toast.
     */
    private Toast toast = null;

    /**
     * Asks Radio187132_PlaylistManager to load the saved JSON playlist if it is no older than
     * maxAgeMillis. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast in
     * PlaylistManagerReceiver, which falls back to expandPlaylist in the second case.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev647204.app656641.Radio187132.PlaylistManager.action.LOAD", null,
                this, Radio187132_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", "Radio187132_playlist.json");
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Null or empty messages are ignored; the shared Toast is created on first use.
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

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // No menu is built for a row outside the playlist. Each entry uses the action number as
        // its group id and the row position as its item id, which onContextItemSelected reads
        // back.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 is the track info action; it is only offered when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, as judged by hasTelephony.
            if (ringtoneEnabled ) {
                if (hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Texts shown in the track info dialog (id 2): showTrackInfo fills them, onPrepareDialog reads
     * them, and they are saved and restored across recreation together with trackInfoScrollY.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Item whose info lookup is in progress behind the progress dialog (id 3); it is saved as a
     * parcelable and restored in onCreate.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running lookup, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while the info dialog is up; its OK and cancel listeners clear it.
     */
    boolean showingTrackInfo;
    /**
     * URI of the last live stream whose lookup returned no metadata; onPrepareDialog skips the
     * remote lookup for that URI and shows the dialog without metadata.
     */
    volatile String lastBadHtml;
    /**
     * Feature switches for the context and options menus; onCreateItemContextMenu and
     * onContextItemSelected both check them, so a disabled action does nothing even if its id
     * arrives.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private int textColor = -536870913;
    private int iconColor = -536870913;
    private int toolbarColor;
    /**
     * serviceBound is set by the connection callback, while serviceBinding marks a bindService
     * call in flight so onStart does not bind twice; onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Visibility phase flipped by the blink timer on each tick.
     */
    private boolean blinkVisible = false;
    private CacheHelper cacheListener;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheSyncTask;

    /**
     * Shuffle mode to carry into new playlists and toggles: the activity playlist's mode first,
     * else the service's mode, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentPlaylistMode() {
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
     * Records the first fully visible row, and when a playlist exists its state name and current
     * index, in this activity's private preferences; refreshList later scrolls back to listIndex.
     * commit writes synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            // The layout manager reports -1 when no row is fully visible; 0 is stored instead so
            // the restore scroll stays in range.
            if (firstPos == -1) {
                firstPos = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPos);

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
     * True only when the service is bound and its playlist matches ours; many UI updates and
     * receiver branches depend on it so a different playlist playing in the service does not
     * change this screen.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Binding callback for AudioService: stores the service, refreshes the now-playing UI, and
     * reconciles the activity's playlist with the service's.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The service is reached through the binder's serviceReference and is null-checked
            // below before use.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updateNowPlayingUi();
            // Restores the paused look on connect, but only when the service holds our playlist in
            // the Paused state.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // Blink the time display while paused.
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // Three cases: an empty service gets our playlist without autoplay; a matching
                // service playlist replaces ours so both share one object and the adapter shows
                // it; a different non-empty playlist is left in the service untouched.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Initialize the service with the full playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // If they're the same playlist, continue using the service playlist.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Fresh launch: start track 0 when the service is stopped, or when it is paused on
                // a different playlist. && binds tighter than ||, so a stopped service always
                // triggers it, while a paused matching playlist stays paused.
                if (needsPlaylistLoad) {
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrack(0);
                    }
                    needsPlaylistLoad = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;

            String cacheFilename = "Radio187132_cache.dat";
            cacheService.openCache(cacheFilename);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Each tick flips the elapsed-time view between visible and invisible. It is started while
     * paused and stopped by stopBlinking and onStop, which both set the view back to VISIBLE.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Pulls state from the service into the title, time and buttons; nothing happens unless our
     * playlist is the one the service holds.
     */
    void updateNowPlayingUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is only written when the view reference was dropped (playTrack and
                // onStop set it to null), so a title set by broadcasts is not overwritten on every
                // call.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                // -1 means no position and is shown as 0:00.
                if (position != -1) {
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing before posting keeps a single pending progress update even when
                    // this method runs repeatedly.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTime("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Runs every second while playing: reads the service position into the seek bar, when one has
     * been found, and into the time text, then reposts itself on whichever view it used. It stops
     * rescheduling once the service is no longer playing, and onStop removes pending runs from
     * both views.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Re-run after 1 sec to keep the seek bar moving.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Also stores the text in statusText so it survives recreation; the view is looked up lazily
     * because onStop drops the reference.
     */
    private void setTrackTitle(String nowPlaying) {
        statusText = nowPlaying;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(nowPlaying);
        }
    }

    /**
     * The view is looked up lazily and cached; if the layout has no such view the call does
     * nothing.
     */
    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button is shown, and play hidden, only when playing and the service playlist
        // is ours; in every other case play is shown.
        boolean changeIcon = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (changeIcon) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (changeIcon) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null URL, so onPrepareDialog never starts a remote lookup for a null URI and
     * shows the dialog without metadata instead.
     */
    private boolean isDifferentFromLastBad(final String url) {
        boolean differentFromLastBad = url != null && !url.equals(lastBadHtml);
        return differentFromLastBad;
    }

    /**
     * Called when a lookup ends, with the item and whatever metadata came back. It clears the
     * in-flight task, then on the UI thread closes the progress dialog, fills the trackInfo fields
     * and shows the info dialog (id 2).
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    final String separator = System.getProperty("line.separator");
                    // ShoutcastInfo.empty() counts as no metadata: only the item title is shown,
                    // and the stream section is hidden. A status other than 0 counts as online.
                    if (result != null && result != ShoutcastInfo.empty()) {
                        // Example: item title "R" and song title "S" give "R", two line
                        // separators, then "S"; an empty song title leaves just "R".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        boolean online = result.status != 0;

                        // Five lines: status, current and unique listeners, peak, maximum, and
                        // bitrate, joined by the platform line separator.
                        trackInfoShoutcast = new StringBuilder()
                                .append(online
                                        ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline))
                                .append(separator)
                                .append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners))
                                .append(separator)
                                .append(getString(R.string.metadata_peak_listeners, result.peakListeners))
                                .append(separator)
                                .append(getString(R.string.metadata_max_listeners, result.maxListeners))
                                .append(separator)
                                .append(getString(R.string.metadata_bitrate, result.bitrate))
                                .toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared on every path through here, so
                    // onPrepareDialog hides those sections after any lookup.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Set before showDialog because onPrepareDialog only fills the view while this
                    // is true.
                    showingTrackInfo = true;
                    showDialog(2);

                    // A live stream that produced no metadata has its URI remembered, so the next
                    // info request for it skips the remote lookup.
                    if (item.trackType.isLiveStream() && (result == null || result == ShoutcastInfo.empty())
                            && isDifferentFromLastBad(item.uri)) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Localized name of a RingtoneManager type for the error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        String name;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: "+type);
        }

        return name;
    }

    /**
     * Checks run in order and each failure shows a long toast and stops: external storage must be
     * mounted, a playlist must exist, the index must give an item, the item must not be a live
     * stream, and a ringtone also needs telephony. Past all checks SetRingtoneService is started
     * with the item, the playlist folder and the type.
     */
    private void setItemAsSound(int position, int type) {

        String state = Environment.getExternalStorageState();
        boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(state);
        if (!externalStorageAvailable) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            // An out-of-range position gives null and the could-not-get-item toast.
            AudioItem item = playlist.isValidIndex(position)
                    ? playlist.getItem(position)
                    : null;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Start the service to set the ringtone.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Marks the row as current in our playlist, then, if the adapter has an item there and the
     * service exists, gives the service our playlist and sends its play action with the row as
     * TRACK_INDEX. Without a service only the current index changes.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        // The item is read from the adapter, which holds the playlist set by refreshList or by the
        // connection callback.
        AudioItem nextTrack = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (nextTrack != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;

            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev647204.app656641.extra.TRACK_INDEX", position);
            startService(intent);

            // Force the track title to refresh.
            trackTitleView = null;
            // If not yet bound, the same play intent is used to bind and the connection callback
            // refreshes the UI; otherwise the UI is refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * OK and Cancel share one click listener, which switches on the button; dismissing with back
     * or outside touch goes to onCancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23 on, so it is only called there.
        if (Build.VERSION.SDK_INT >= 23) {  // Build.VERSION_CODES.M
            return Settings.System.canWrite(this);
        } else {
            // Permission granted at install before Marshmallow.
            return true;
        }
    }

    /**
     * First step of the set-sound chain when settings access is missing: keeps type and row
     * pending and, on OK, opens the system write-settings screen for this package with request
     * code 50, which onActivityResult handles on return.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingType = type;
        pendingIndex = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev647204.app656641"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Return from the write-settings screen (request 50): if access is now granted and a request
     * is pending, continue to the storage permission step; if not, drop the pending request. Other
     * codes go straight to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    checkStoragePermissionAndSet(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Dispatches the per-row menu built in onCreateItemContextMenu: the group id chooses the
     * action and the item id carries the row. Item id -1 and unknown groups go to the superclass.
     * Known groups report handled even when their switch is off or nothing could be done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem audioItem;
        int itemId = item.getGroupId();
        switch (itemId) {
            case 1: // Ringtone option
                if (ringtoneEnabled) {
                    // Settings access is checked before storage permission, and both steps carry
                    // the same type and row.
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                handled = true;
                break;

            case 2: // Notification option
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                handled = true;
                break;

            case 3: // Alarm option
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                handled = true;
                break;

            case 4: // Share option
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            String nowPlaying = formatNowPlaying(item2);
                            // Falls back to the app name when the item has neither a title nor a
                            // URI.
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                handled = true;
                break;

            case 6: // Track info option
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        boolean isLiveStream = audioItem.trackType.isLiveStream();
                        // The lookup itself starts in onPrepareDialog for dialog 3, which reads
                        // pendingTrackInfoItem.
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                handled = true;
                break;

            case 11: // Download and play option
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    // Downloads apply only to downloadable, non-live items. With a bound cache
                    // service the call is direct; otherwise an intent starts AudioCacheService
                    // with the URI and the AUTOPLAY flag, true here and false for the plain
                    // download below.
                    boolean isSupported = audioItem != null && audioItem.isDownloadable();
                    if (isSupported) {
                        boolean isLiveStream = audioItem.trackType.isLiveStream();
                        if (!isLiveStream) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev647204.app656641.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                }
                handled = true;
                break;

            case 12: // Download option
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    boolean isSupported = audioItem != null && audioItem.isDownloadable();
                    if (isSupported) {
                        boolean isLiveStream = audioItem.trackType.isLiveStream();
                        if (!isLiveStream) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev647204.app656641.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                handled = true;
                break;

            case 13: // Cancel download option
                // Cancel needs a bound cache service; without one the action is still reported
                // handled.
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancel(audioItem.uri);
                    }
                }
                handled = true;
                break;

            // Resume and Play both go through playTrack for that row.
            case 14: // Play (Resume) option
                playTrack(position);
                handled = true;
                break;

            case 15: // Play option
                playTrack(position);
                handled = true;
                break;

            case 16: // Pause option
                // Pause and Stop act only when the row is the current track of our playlist in the
                // service.
                if (audioService != null && playlist != null && isPlayingThisPlaylist()) {
                    if (playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                handled = true;
                break;

            case 17: // Stop option
                if (audioService != null && playlist != null && isPlayingThisPlaylist()) {
                    if (playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                handled = true;
                break;

            case 18: // Remove download option
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    // For the row that is playing, the player is released before its cache
                    // progress is reset to 0; for other rows only the progress is reset, which
                    // needs the cache service. The list is redrawn only when something changed.
                    if (isPlayingThisPlaylist() && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.releasePlayer();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        updated = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            updated = true;
                        }
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = list.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                handled = true;
                break;

            case 19: // Delete option
                // Delete goes through the bound cache service when there is one, otherwise through
                // a DELETE intent to AudioCacheService.
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.delete(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", audioItem.uri);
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
        return handled;
    }

    /**
     * Handles the player bar buttons and the shuffle and repeat indicators by view id; a null view
     * is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the service our playlist and asks it to play our current index,
                    // or index 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentItem = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev647204.app656641.extra.TRACK_INDEX", currentItem);
                    intent.putExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 3);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When our playlist is playing the service moves; otherwise only our playlist's
                // cursor moves and the list is redrawn to show it.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = list.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = list.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle sequential or shuffle playlist modes.
                if (currentPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist
                // the mode always reads OFF, so each tap selects ONE_TRACK.
                Playlist.RepeatMode currMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (currMode) {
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
            }
        }
    }

    /**
     * Applies the repeat mode to the service and our playlist, stores its name under REPEAT_MODE
     * in the shared AudioActivity preferences, and shows msg when given; options-menu callers pass
     * null for no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev647204.app656641.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Same pattern for shuffle: updates our playlist and the service's playlist, which may be the
     * same object, and stores the name under PLAYLIST_MODE.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev647204.app656641.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Background pass that reconciles cache entries with the playlist and the player: clears the
     * cached flag where the file is not confirmed, starts queued auto downloads, and sets each
     * entry's state to match the service. It returns whether anything changed so onPostExecute can
     * redraw the list; activity must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio187132 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean changed;
            if (activity.playlist != null && activity.cacheService != null) {
                // Both preference flags are read once per pass.
                final boolean autoClean = CachePreferences.isCachingEnabled();
                final boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isThisPlaylistActive = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another playlist is active, rows are compared with AudioItem.empty()
                    // instead of the service's current item.
                    AudioItem currentItem = isThisPlaylistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked on each iteration so a cancel from onStop ends the
                    // loop early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentlyPlaying = item.matches(currentItem);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // Reset the cached flag unless auto-clean confirms the file still exists.
                                if (cacheItem.cached && !(autoClean && activity.cachedFileExists(uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // A QUEUED entry is downloaded when auto download is on and the
                                // item is downloadable and not live; otherwise an entry still
                                // marked PLAYING or STREAMING that is no longer the active item
                                // becomes STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isThisPlaylistActive || !isCurrentlyPlaying)) {
                                    // No longer the active item, so it is stopped.
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The active row's state is then set from the service: STREAMING or
                            // PLAYING while playing, PAUSED when paused; a stopped service leaves
                            // it unchanged.
                            if (isThisPlaylistActive && isCurrentlyPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the cached flag is reconciled.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).cached
                                    && !(autoClean && activity.cachedFileExists(uri))) {
                                activity.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                changed = false;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled pass never touches the list, and an unchanged pass skips the redraw.
            if (!isCancelled() && changed && activity.list != null) {
                RecyclerView.Adapter adapter = activity.list.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
        // none.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds the UI and picks how to get the playlist. Controls are inflated before their
     * listeners are attached, the RecyclerView gets its layout manager before refreshList can use
     * it, and saved state is read before the load decision because it changes the allowed playlist
     * age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio187132_activity_title);

        // Set up the player controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The ViewStub is replaced by the radio controls layout; with NO_ID the inflated view
        // keeps the id from its own layout.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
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

        list = (RecyclerView) findViewById(R.id.recycler);
        list.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        list.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppInfo.getThemeColor(this);
        }

        boolean restoringTrackInfo;
        // Restores what onSaveInstanceState wrote, under the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info counts as being restored if a lookup was in flight or the dialog was
            // open; either case makes the playlist load ask for age 0.
            restoringTrackInfo = pendingTrackInfoItem != null ? true : showingTrackInfo;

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

            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // Only a fresh launch may autostart track 0; see needsPlaylistLoad.
        needsPlaylistLoad = savedInstanceState == null;

        // When the manager is idle the playlist is obtained here; when it is busy its pending
        // broadcast will deliver one, so only the flags and the progress indicator are set up.
        if (!Radio187132_PlaylistManager.isBusy(this)) {
            // Playlist.isExpandable reads the track type and file arrays to choose between the two
            // paths.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio187132_track_types, R.array.Radio187132_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Accept a saved playlist up to a day old unless track info is being restored.
                long maxAge = !showingTrackInfo && !restoringTrackInfo ? 24 * 60 * 60 * 1000L : 0L;
                // The day limit is 24 x 60 x 60 x 1000 = 86,400,000 ms. The playlist field stays
                // null until the LOADED broadcast arrives.
                loadPlaylist(maxAge);
            } else {
                // Non-expandable tracks are built inline from the four resource arrays, with
                // repeat OFF and the current shuffle mode.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio187132/radio_playlist_656641_647204_187132";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
                                R.array.Radio187132_track_files,
                                R.array.Radio187132_track_titles,
                                R.array.Radio187132_track_descriptions,
                                R.array.Radio187132_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = currentPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();

                // Shown at once; refreshList also runs the fresh-launch autostart check.
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // Only set on a fresh launch; after recreation the saved flags already hold these
                // values.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio187132_track_types, R.array.Radio187132_track_files);
            }
            // A running expansion is shown as refresh progress, deferred until the menu exists if
            // need be.
            if (Radio187132_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Needed for volume keys to control media volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 picks the theme-derived text color until a swatch arrives through
        // onToolbarSwatchReady.
        applyToolbarColors(-1);
    }

    /**
     * Managed dialogs: 2 is the track info dialog built around trackInfoView, 3 the indeterminate
     * progress shown while info is fetched; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
                // child views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup, forgets the pending
                // item and removes the dialog; with no task running nothing is done.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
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

    /**
     * Dialog 2: fills each section from the trackInfo fields. Dialog 3: starts the info lookup for
     * pendingTrackInfoItem, choosing the task by track kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Sections are filled only while showingTrackInfo is true and onCreateDialog has
            // created the view.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section is toggled as a group of heading, rule line and text, all shown for
                // non-empty text and all gone otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                // The description section is the one that also restores the scroll position saved
                // in onSaveInstanceState.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the saved scroll position once laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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
        } else if (id == 3) {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Live streams get a remote lookup unless their URI last came back empty, in which
                // case the dialog opens right away without metadata.
                if (item.trackType.isLiveStream()) {
                    if (isDifferentFromLastBad(item.uri)) {
                        pendingTrackInfoItem = item;
                        TrackInfoTaskCallback listener = new TrackInfoTaskCallback() {
                            @Override
                            public void onTrackInfo(ShoutcastInfo metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };
                        // The result reaches showTrackInfo through the listener; trackInfoTask is
                        // kept so the lookup can be cancelled.
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    // For non-live items the listener ignores the result, so the dialog shows the
                    // item's own title and description only.
                    TrackInfoTaskCallback listener = new TrackInfoTaskCallback() {
                        @Override
                        public void onTrackInfo(ShoutcastInfo info) {
                            showTrackInfo(item, null);
                        }
                    };
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "f" and URI "a.mp3" open asset "f/a.mp3"; a null or
                            // empty folder opens "a.mp3".
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // If the asset cannot be opened the lookup is abandoned and the info
                            // dialog is shown from the item alone, posted so it runs after this
                            // callback returns.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // With no pending item the progress dialog is removed on a later pass of the UI
                // loop.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Share is pinned to the action bar; refresh is kept only for playlists the manager can
     * expand.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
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
            refreshItem = menu.findItem(R.id.refresh);
            // Progress requested before the menu existed is shown now that refreshItem is known.
            if (refreshProgressPending) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        String nowPlaying;

        switch (item.getItemId()) {
            case R.id.share:
                nowPlaying = "";
                // Share text comes from the service when it has a track, appending the item URI
                // when the item shows it; otherwise from our playlist's current item through
                // formatNowPlaying; with nothing found it falls back to the app name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlayingTitle = audioService.getNowPlayingText();
                    if (nowPlayingTitle != null && nowPlayingTitle.length() > 0
                            && !nowPlayingTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, nowPlayingTitle);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.showsUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += item2.uri;
                    }
                } else {
                    // -1 means no current track and leaves nowPlaying empty.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlaying = formatNowPlaying(playlist.getCurrentItem());
                    }
                }

                String message = nowPlaying.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, themeColor))
                        : nowPlaying;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.refresh:
                savePlaybackState();
                // Scroll position and state are saved first so refreshList can scroll back to the
                // same row after the EXPANDED broadcast.
                expandPlaylist();
                handled = true;
                break;

            // Shuffle menu items change the mode without a toast (msg null) and leave handled
            // false, so the superclass also sees them.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            // Repeat items count as handled only when a playlist exists; otherwise the superclass
            // gets them.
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

            // Always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playbackSource = PodcastPreferences.getPlayMode(this);

        // Binds to AudioService unless already bound or binding; onStop undoes the binding and the
        // receiver registrations below.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev647204.app656641.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are kept in fields so each is registered once and onStop can unregister
        // exactly those.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev647204.app656641.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev647204.app656641.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev647204.app656641.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev647204.app656641.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev647204.app656641.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev647204.app656641.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev647204.app656641.Radio187132.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev647204.app656641.Radio187132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev647204.app656641.Radio187132.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev647204.app656641.Radio187132.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev647204.app656641.Radio187132.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Uses whatever service reference is still held from before; it does nothing when none is.
        updateNowPlayingUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Scroll position and playback state are saved each time the activity leaves the
        // foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only while a lookup is in flight; onCreate reads it back.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        // Saved even when null, so a recreated activity keeps skipping the same stream that
        // returned no metadata.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read live from the dialog only while it is showing; otherwise
        // TrackInfoScrollY is not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Returning from stopped with an expandable playlist: re-runs an expansion the manager has
     * finished, or reloads a saved playlist up to a day old; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus managerPlaylistStatus = Radio187132_PlaylistManager.readStatus(this);
            if (managerPlaylistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (managerPlaylistStatus == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000L;
                loadPlaylist(maxAge);
            }
        }
    }

    /**
     * Stops the progress and blink callbacks, leaves the time visible, saves the playlist, cancels
     * the cache pass, unbinds and unregisters receivers, and drops view references so they are
     * looked up again after a restart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (seekBar != null) seekBar.removeCallbacks(progressUpdater);
        if (currentTimeView != null) currentTimeView.removeCallbacks(progressUpdater);
        if (blinkTimer != null) blinkTimer.stop();
        if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);

        // Skipped while the manager is already saving or expanding.
        if (playlistExpandable && !Radio187132_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even when only a bind is pending, since bindService was already called with this
        // connection.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropped so the next updateNowPlayingUi after a restart writes the title again and the
        // seek bar is looked up afresh.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The running info lookup is cancelled; the service reference is dropped last.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private int lastRotation = -1;

    /**
     * Asks Radio187132_PlaylistManager to rebuild the playlist from the resource arrays and save
     * it afterwards. The result arrives as PLAYLIST_EXPANDED, or as ERROR with a status, in
     * PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev647204.app656641.Radio187132.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio187132_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio187132/radio_playlist_656641_647204_187132";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = currentPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        // The manager receives the starting playlist, carrying path, modes and owner, through this
        // static setter rather than through the intent.
        Radio187132_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio187132_track_files);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio187132_track_titles);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio187132_track_descriptions);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio187132_track_types);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", "Radio187132_playlist.json");
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Progress shows on the refresh action until the EXPANDED broadcast or an ERROR_EXPANDING
        // status hides it.
        showRefreshProgress();
    }

    /**
     * Creates the adapter on the first call, otherwise swaps in the current playlist; then scrolls
     * to the row saved by savePlaybackState and runs the fresh-launch autostart check.
     */
    void refreshList() {
        if (list != null) {
            // The adapter is created once with the row layout for this screen; later calls only
            // swap its playlist.
            if (list.getAdapter() == null) {
                list.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_radio187132));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // listIndex defaults to 0 when it was never saved.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            // On first launch start playing unless this playlist is already paused in the service.
            if (needsPlaylistLoad && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                // Cleared only when both playlist and service were available, so the connection
                // callback can still make the first start.
                needsPlaylistLoad = false;
            }
        }
    }

    /**
     * Saves the current playlist to the JSON file through the manager; the playlist object goes
     * through setCurrentPlaylist, not through the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev647204.app656641.Radio187132.PlaylistManager.action.SAVE", null,
                this, Radio187132_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", "Radio187132_playlist.json");
        Radio187132_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows an indeterminate spinner in place of the refresh action, or marks it pending until the
     * menu exists.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            refreshProgressPending = false;
        } else {
            // The menu isn't ready yet; show the progress once it is.
            refreshProgressPending = true;
        }
    }

    /**
     * Clears the spinner and any pending request for it.
     */
    void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshProgressPending = false;
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // With no playlist in the service, the new one is simply handed over below.
            if (servicePlaylist != null) {
                Playlist.prepare();
                // isEqualTo is checked against the playlist field, which the receiver has already
                // set to newPlaylist. When they differ and the service playlist does not match the
                // new one either, the service keeps its own playlist and nothing is changed.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept if its item is still the service's
                    // current item; otherwise the current item is looked up in the new playlist by
                    // item, then by URI, leaving -1 when not found.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Only a valid index is applied, so a track missing from the new playlist
                    // leaves its index as built.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes on the service's playback state.
                newPlaylist.state = audioService.getPlaybackState();
            }
            // The service ends up with newPlaylist on every path except the early return above.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * True only if a cache service is bound, the URI is non-empty, and a file exists at the cache
     * path for it.
     */
    private boolean cachedFileExists(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Puts the seek bar, looked up if needed, and the time text back to zero.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Starts the pause blink of the time display.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Needs the time view so it can be set back to VISIBLE; without one the timer keeps running.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev647204.app656641.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies PlaylistManager results: LOADED and EXPANDED install the manager's playlist with
     * repeat OFF and the current shuffle mode, reconcile it with the service and redraw;
     * NOT_LOADED falls back to expanding; ERROR with ERROR_EXPANDING hides the spinner. SAVED is
     * not acted on.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean handOverToService = true;
            String action = intent.getAction();
            if ("com.mivorio.dev647204.app656641.Radio187132.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service is not given the new
                // playlist when there is no service, or when it holds a playlist that does not
                // match ours.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    handOverToService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playMode = currentPlaylistMode();
                // The manager hands the playlist back through a static getter; a null result
                // leaves everything unchanged.
                Playlist loaded = Radio187132_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // A loaded playlist is saved again straight away; an expanded one is saved by
                    // the manager because expandPlaylist sets SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    // handOverToService stays true only when audioService was non-null, so this
                    // call always has a service.
                    if (handOverToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev647204.app656641.Radio187132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A playlist that could not be loaded is rebuilt by expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev647204.app656641.Radio187132.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same hand-over rule as in the LOADED branch.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    handOverToService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playMode = currentPlaylistMode();
                Playlist expanded = Radio187132_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (handOverToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden whether or not a playlist came back.
                hideRefreshProgress();
            } else if (!"com.mivorio.dev647204.app656641.Radio187132.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev647204.app656641.Radio187132.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra holds a PlaylistStatus constant name; only ERROR_EXPANDING
                // needs action here.
                String statusName = intent.getStringExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors AudioService broadcasts onto the title, time, buttons, blink and list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts sent while another playlist is in the service are ignored entirely,
            // errors included.
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev647204.app656641.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 0);
                    // State names that are not PlaybackState constants are dropped before valueOf.
                    if (!AudioService.PlaybackState.isName(stateName)) return;
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Preparing: new title from the service, pause button shown, blinking
                        // stopped and time reset to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // Stopped resets the seek bar and time, shows play and stops blinking.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // The title is cleared unless it already shows the no_track text.
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Playing refreshes from the service, which also schedules the progress
                        // updater.
                        case Playing:
                            updateNowPlayingUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // Paused shows play and blinks the time display.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Every recognised state change redraws the rows.
                    RecyclerView.Adapter adapter = list.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev647204.app656641.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // SEEK_POSITION defaults to 0 when missing; the seek bar moves only if one
                        // has been found.
                        int position = intent.getIntExtra("com.mivorio.dev647204.app656641.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.mivorio.dev647204.app656641.extra.SEEK_POSITION", 0);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev647204.app656641.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.NOW_PLAYING_TEXT");
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        // A non-empty title arriving while stopped is blanked when the status text
                        // is something other than no_track; an empty title becomes the no_track
                        // text.
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlaying);
                } else if (!"com.mivorio.dev647204.app656641.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev647204.app656641.broadcast.ERROR".equals(action)) {
                    // Error broadcasts put the error message in the title; TRACK_CHANGED is not
                    // acted on.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }
}
