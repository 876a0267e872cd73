/*
 * Runs a radio playlist screen: it shows the playlist in a RecyclerView, drives playback by
 * sending start-service intents to a bound AudioService, and follows the service's state through
 * broadcasts. The playlist is either built straight from resource arrays or, when expandable,
 * loaded, expanded and saved by Radio187122_PlaylistManager, whose results come back as broadcasts
 * and are pushed into both the list and the service. The activity treats itself as the active
 * player only while its playlist matches the service's one. onStart binds the service and
 * registers the receivers, and onStop undoes both; long presses add ringtone, sharing, caching and
 * track-info actions.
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

/**
 * Acts as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so list taps end in playTrack and long presses end in
 * onCreateItemContextMenu.
 */
public class Radio187122 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Ids of the managed dialogs. onCreateDialog builds them, onPrepareDialog fills or starts
     * them, and removeDialog(PROGRESS_DIALOG) drops the progress dialog so it is built anew on its
     * next use.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * passes it this activity and the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    public String [] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }


    /**
     * Cancels any running track-info fetch so it stops with the activity, then drops the queued
     * item and the service reference.
     */
    @Override
	protected void onDestroy() {
		super.onDestroy();
        if (currentTrackTask != null) {
            currentTrackTask.cancel(true);
            currentTrackTask = null;
        }
        pendingTrackItem = null;
		audioService = null;
	}

	private static boolean firstLaunch = true;
		
	private int toolbarColor;
	/**
	 * Last text given to setTrackTitle. It is saved in onSaveInstanceState and restored in
	 * onCreate, so the title survives a restart.
	 */
	private String statusText;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set by cacheServiceConnection once the cache service connects. While audioCacheService is
     * null, the context-menu download and delete actions send intents to AudioCacheService instead
     * of calling it.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private CacheHelper mediaTask;
    private CacheSyncTask cacheSyncTask;

    private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Content view of the track-info dialog. It is kept so that onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll offset.
	 */
	private View trackInfoView;
    /**
     * Values shown in the track-info dialog. They are saved and restored with the instance state,
     * so a dialog that was open before a restart comes back with the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
	String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched. It is set before showDialog(PROGRESS_DIALOG), read
     * by onPrepareDialog to start the fetch, and cleared by showTrackInfo or on cancel. It is
     * saved as "GettingTrackInfo" so the fetch can resume after a restart.
     */
    AudioItem pendingTrackItem;
    /**
     * Fetch in flight, if any, so that cancelling the progress dialog or onDestroy can stop it.
     */
    TrackInfoTask currentTrackTask;
    /**
     * URI of the last live stream whose fetch produced no station information. isNewHtml returns
     * false for this URI, so asking about the same stream again shows the dialog at once without a
     * network request.
     */
    volatile String lastHtml;

	/**
	 * When true, the playlist comes from Radio187122_PlaylistManager (load, expand, save) rather
	 * than straight from resource arrays. onRestart and onStop act on the manager only in that
	 * case.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh start with no saved state. The first of refreshList or
	 * onServiceConnected that sees both a playlist and a service may auto-play track 0 and then
	 * clears the flag, so this happens at most once.
	 */
	private boolean needsRefresh;
	/**
	 * Set when a non-configuration instance is handed over and cleared again in onPause.
	 */
	private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request that arrived before the refresh menu item existed.
	 * onCreateOptionsMenu applies it once the item is found.
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu keeps the refresh item. It is set whenever the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
    /**
     * Set while the track-info dialog should be visible. onPrepareDialog fills the dialog only
     * when this is set, and it is saved so the dialog can return after a restart.
     */
    boolean showingTrackInfo;

	private Playlist playlist;

	private PlayerType playerType = PlayerType.STREAM;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;

	/**
	 * -1 means not yet read. onCreate fills it from the theme, and it is passed to
	 * AppInfo.getAppName for the fallback share text.
	 */
	int accentColor = -1;

	private int defaultTextColor = 0xDFFFFFFF;

	private int toolbarTextColor = 0xDFFFFFFF;

	/**
	 * serviceBound tracks the live connection, while serviceStarted records that bindService was
	 * already called. Together they keep onStart and playTrack from binding twice before the
	 * connection arrives. onStop unbinds when either is set and clears both.
	 */
	private boolean serviceBound = false;
    private boolean serviceStarted = false;

    /**
     * These flags gate the long-press menu entries: the three sound options start off and sharing
     * starts on. onContextItemSelected checks the same flags again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

	private boolean blinkOn = false;
    private final Handler handler = new Handler();

	/**
	 * -1 until onCreate reads the display rotation; it stays -1 if no display is returned.
	 */
	private int rotation = -1;

    /**
     * Reports whether the service is working on this activity's playlist, not whether audio is
     * sounding. It returns false with no service or no playlist, and otherwise Playlist.matches
     * against the service's playlist. The broadcast receiver, the previous/next buttons and
     * updatePlaybackUi use it to ignore playback that belongs to another playlist.
     */
    private boolean isPlaying() {
        if (audioService == null || playlist == null) return false;
        Playlist servicePlaylist = audioService.getPlaylist();
        return playlist.matches(servicePlaylist);
    }

	/**
	 * Each tick flips currentTimeView between visible and invisible, so the time display blinks
	 * while the BlinkTimer runs. Playing, Preparing and Stopped broadcasts start it; Paused
	 * broadcasts, a paused service on connect and onStop stop it.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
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
	
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The service is taken from the binder's reference, which may yield null; the later
			// null checks depend on that. updatePlaybackUi runs first so the controls show
			// whatever state the service is already in.
			ServiceBinder sBinder = (ServiceBinder)binder;
			audioService = (AudioService)sBinder.serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();

            // A service found paused on this playlist must not leave the time display blinking.
            if ((audioService != null) && isPlaying()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.stop();
                    }
                }
            }

			// Reconciles the two playlists. A non-empty service playlist that matches replaces
			// this one, so the current index and state come from the service and the adapter shows
			// that same object. A missing or empty service playlist receives this activity's
			// playlist. A non-empty service playlist that does not match is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
				}
				// && binds before ||, so this auto-plays track 0 when the service is stopped, or
				// when it is paused on a different playlist. A service that is playing, or paused
				// on this playlist, keeps going. Example: a fresh launch while another playlist is
				// paused starts index 0 of this one.
				if (needsRefresh) {
					if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist())) {
						playTrack(0);
					}
					needsRefresh = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
		
	};

    /**
     * Once connected, opens the cache file named for this activity. On disconnect the bound flag
     * and mediaTask are cleared.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder sBinder = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)sBinder.serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.openCache("Radio187122_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            mediaTask = null;
        }

    };

	/**
	 * Updates the seek bar and time text from the service position; a position of -1 means none
	 * and shows "0:00". The runnable reposts itself after 1000 ms only while the service is
	 * playing, so the loop ends by itself when playback stops. updatePlaybackUi removes pending
	 * copies before starting it, and onStop removes it from both views.
	 */
	private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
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
	

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio187122_activity_title);

        // Fills the music_controls stub with the radio control layout. An inflated id of -1
        // (NO_ID) lets the inflated root keep the id from its own layout. The button lookups below
        // stay null and are skipped when the stub or layout is missing.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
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

	    // Fixed size lets RecyclerView skip re-measuring itself when the adapter contents change.
	    // The adapter itself is attached later by refreshList.
	    recyclerView = (RecyclerView)findViewById(R.id.recycler);
	    recyclerView.setHasFixedSize(true);
	    layoutManager = new LinearLayoutManager(this);
	    recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
            accentColor = AppInfo.getThemeColor(this);
		}

        // track info was shown or being fetched before the restart
        boolean restoringTrackInfo = false;
        // Restores the track-info dialog contents, the pending fetch, the title text and the
        // refresh-menu flags that onSaveInstanceState wrote under the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = pendingTrackItem != null || showingTrackInfo;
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
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
		// Only a fresh launch, with no saved state, may auto-play track 0 later.
		needsRefresh = savedInstanceState == null;

        // When the playlist manager is idle, this starts the right source. An expandable playlist
        // is requested with a max age of 86,400,000 ms (1000·60·60·24, one day), or 0 while track
        // info is being restored. A fixed playlist is built at once from the resource arrays and
        // shown. When the manager is busy, no new request is sent: its result still arrives
        // through PlaylistManagerReceiver, and an expansion in progress shows the spinner.
        if (!Radio187122_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio187122_track_types, R.array.Radio187122_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || restoringTrackInfo ? 0 : (long) (1000 * 60 * 60 * 24));
            } else {
				// Built from the files, titles, descriptions and types arrays. Shuffle comes from
				// getPlaylistMode, which falls back to SEQUENTIAL here because neither a playlist
				// nor a service exists yet during onCreate; repeat starts OFF.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Radio187122/radio_playlist_656641_647204_187122";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio187122_track_files, R.array.Radio187122_track_titles, R.array.Radio187122_track_descriptions, R.array.Radio187122_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
                refreshList();
			}
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio187122_track_types, R.array.Radio187122_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio187122_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
	
		// The hardware volume keys then adjust music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

	    LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
	    AdManager.showBanner(this, contentLayout);
	
		// Get display info
	    WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	    // Display may be null, in which case rotation keeps -1.
	    Display display = windowManager.getDefaultDisplay();
	    
	    if (display != null) {
	    	rotation = display.getRotation();
	    }

        // -1 makes applyToolbarColor use the theme's colours until onToolbarSwatchReady supplies a
        // palette colour.
        applyToolbarColor(-1);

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
        setContentView(R.layout.audio_main);
    }

    /**
     * -1 for either colour means none was found: the controls background is left as it is, and the
     * text colour falls back to the theme's.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;

            LinearLayout toolbarLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (toolbarLayout != null) {
                toolbarLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    /**
     * Picks the control colour (the theme's control colour for -1, otherwise the given colour) and
     * tints the play, pause and stop icons and the title and time text with it. The view lookups
     * here are locals that shadow the fields of the same names, so the cached fields are
     * unchanged.
     */
    private void applyToolbarColor(int textColor) {
        if (textColor == -1) {
            // use theme's default color
            int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                defaultTextColor = ThemeUtils.getControlColor(ThemeUtils.getToolbarColor(this, toolbarThemeResId));
            }
        } else {
            // use textColor returned from palette
            defaultTextColor = textColor;
        }

        toolbarTextColor = defaultTextColor;
        int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            // if the toolbar theme's overlay ID has a text color specified, use that
            toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.getToolbarColor(this, toolbarThemeResId), defaultTextColor);
        }

        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(defaultTextColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(defaultTextColor);
        }
        ImageView stopImageView = (ImageView) findViewById(R.id.stop);
        if (stopImageView != null) {
            stopImageView.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both buttons report to confirmListener, which tells them apart by its which argument.
     * Dismissing the dialog without pressing a button goes to cancelListener. Callers clear the
     * pending request on both the negative path and the cancel path.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this);
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, confirmListener)
                .setNegativeButton(android.R.string.cancel, confirmListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Below API 23 there is no separate write-settings grant, so it counts as held.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? android.provider.Settings.System.canWrite(this) : true;
    }

    /**
     * Remembers the sound type (1 ringtone, 2 notification, 3 alarm) and the playlist index. On OK
     * it opens the system write-settings screen for this package with request code 50, and
     * onActivityResult continues the flow from there. Any other answer forgets the request.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingRequestType = type;
        pendingRequestTrack = index;

        String message;
        message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev647204.app656641"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        });
    }

    /**
     * -1 means no request is pending. Both fields are set together, and every end of the
     * permission flow resets both.
     */
    private int pendingRequestType = -1;
    private int pendingRequestTrack = -1;

    /**
     * On return from the settings screen, the flow continues to the storage permission only if
     * write access is now held and a request is still pending; otherwise the request is dropped.
     * Other request codes go straight to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // if user had already requested write settings access, continue by requesting needed permission
                    if ((pendingRequestType != -1) && (pendingRequestTrack != -1)) {
                        requestSoundPermission(pendingRequestType, pendingRequestTrack);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingRequestTrack = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second step of setting a sound, which needs external storage write access. The sound type
     * doubles as the permission request code, so onRequestPermissionsResult can map codes 1, 2 and
     * 3 back to ringtone, notification and alarm. If the permission is already granted, the sound
     * is set at once: type 2 with index 5 calls setTrackAsSound(5, TYPE_NOTIFICATION) and then
     * clears the pending pair.
     */
    private void requestSoundPermission(int type, int index) {
        pendingRequestType = type;
        pendingRequestTrack = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; after the user
                // sees the explanation, try again to request the permission.

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code passed is pendingRequestType, which holds the
                                // same value as the type argument.
                                ActivityCompat.requestPermissions(Radio187122.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (pendingRequestType) {
                case 1:
                    setTrackAsSound(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingRequestTrack = -1;
        }
    }
	
	/**
	 * Only a first result of PERMISSION_GRANTED sets the sound; a denied or cancelled (empty)
	 * result does nothing. The pending pair is cleared afterwards for every request code,
	 * including codes handed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
	    switch (requestCode) {
	        case 1: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                setTrackAsSound(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
	            } 
	            break;
	        }
	        case 2: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                setTrackAsSound(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
	            } 
	            break;
	        }
	        case 3: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                setTrackAsSound(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
	            } 
	            break;
	        }
	        default:
	            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	            break;
	    }
	    pendingRequestType = -1;
	    pendingRequestTrack = -1;
	}

    /**
     * Checks in order: external storage is mounted, a playlist exists, the index is valid, the
     * track is not live, and the device has telephony when a ringtone is asked for. Each failed
     * check shows its own toast. On success, SetRingtoneService receives the item, the playlist
     * folder and the RingtoneManager type, and its result broadcasts go to SetRingtoneReceiver.
     */
    private void setTrackAsSound(int index, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG);
            toast.show();
            return;
        }
        if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(index)) {
                audioItem = playlist.getItem(index);
            }
            if (audioItem != null) {
                if (audioItem.trackType.isLiveStream()) {
                    Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(type)), Toast.LENGTH_LONG);
                    toast.show();
                } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                    toast.show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names for the toasts. Any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String typeName;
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
     * A missing TelephonyManager is treated as telephony present; only PHONE_TYPE_NONE returns
     * false. That false result both hides the ringtone menu entry and refuses a ringtone in
     * setTrackAsSound.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return true;
        } else if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Single reusable toast for showToast, so quick repeated taps replace the text instead of
     * queuing several messages.
     */
    private Toast toast = null;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
	public void onItemClick(int pos) {
	    if (pos >= 0) {
	    	playTrack(pos);
	    } 
	}

	/**
	 * Each entry encodes its action in the group id and the playlist position in the item id, and
	 * onContextItemSelected decodes both: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
	 * share. With no playlist or an invalid position the menu stays empty. Track info is offered
	 * only when the item exists, and the ringtone entry also needs telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int pos) {
		if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem item = playlist.getItem(pos);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, pos, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
			    menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, pos, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, pos, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, pos, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, pos, Menu.NONE, R.string.audio_context_menu_share);
            }
		}
	}

    /**
     * The group id selects the action and the item id is the playlist position. An item id of -1
     * and any unknown group go to the superclass. Every known group counts as handled, even when
     * its guard stops it from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Sound actions need write-settings access (API 23 and up) and then storage
                // permission. Whichever grant is missing starts its request, carrying the type and
                // position along.
                case 1: // ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2: // notification sound
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3: // alarm sound
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                // describeItem returns "" for an item with neither a title nor a URI; in that case
                // the text becomes listening_to with the app name.
                case 4: // share
                    if (shareEnabled) {
                        Intent sharingIntent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(itemId);
                            if (track != null) {
                                String message = describeItem(track);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                }

                                sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                            } else {
                                Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }
                        if (sharingIntent != null) {
                            startActivity(sharingIntent);
                        }
                    }
                    break;

                // Only queues the item and shows the progress dialog; onPrepareDialog starts the
                // actual fetch.
                case 6: // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.trackType.isLiveStream();
                            pendingTrackItem = audioItem;
                            showDialog(PROGRESS_DIALOG);
                        }
                    }
                    break;

                // Groups 11 and 12 differ only in the autoplay flag. With the cache service bound,
                // the download is requested directly; otherwise an intent starts AudioCacheService
                // with the URI and the flag. Live streams and items that are not downloadable are
                // skipped.
                case 11: // download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                // request command to download and cache audio file
                                Intent downloadIntent = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev647204.app656641.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                case 12: // download only
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                // request command to download and cache audio file
                                Intent downloadIntent = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev647204.app656641.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                // Cancelling a queued download needs the bound cache service; without it nothing
                // happens.
                case 13: // unqueue
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancel(audioItem.uri);
                        }
                    }
                    break;

                case 14:
                    playTrack(itemId);
                    break;

                case 15:
                    playTrack(itemId);
                    break;

                // Pause and stop act only when this playlist is the service's playlist and the
                // position is its current track, so a long press on another row leaves playback
                // alone.
                case 16: // pause
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 17: // stop
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // Resets a track's stored progress to 0. For the current track of the service's
                // playlist, the player is released first; any other track needs the bound cache
                // service. The list is redrawn only when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.releasePlayer();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached copy, either directly through the bound cache service or with
                // a DELETE intent carrying the URI.
                case 19: // delete
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.delete(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Applies the shuffle mode to this playlist and to the service's playlist, which may be the
     * same object. The mode name is stored under PLAYLIST_MODE in the shared AudioActivity
     * preferences. A null or empty message means no toast, which is how the options menu calls it;
     * the shuffle indicator passes a message.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev647204.app656641.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

	/**
	 * Prefers this playlist's mode, then the service's mode, then SEQUENTIAL when neither exists.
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
	 * Sets the repeat mode on the service and on this playlist and stores its name under
	 * REPEAT_MODE. mode must not be null, because its name is written.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev647204.app656641.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

	/**
	 * Shows nothing for a null or empty message; otherwise reuses the one toast.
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
	 * Saves the list scroll position and playlist state each time the activity leaves the
	 * foreground, so refreshList can scroll back to that row.
	 */
	@Override
	protected void onPause() {
		super.onPause();
        savePlaylistState();
		retainingInstance = false;
	}

    /**
     * Marks that a configuration change is handing over a retained instance; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called once per dialog id until removeDialog. The track-info view is kept in trackInfoView,
     * so later preparations refill the same view.
     */
    @Override
    protected Dialog onCreateDialog(int dlgId) {
        Dialog dialog;
        switch(dlgId) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder =
                        new android.support.v7.app.AlertDialog.Builder(this);
                // However the dialog closes, showingTrackInfo is cleared so the dialog is neither
                // refilled nor restored after a restart.
                dialog = builder
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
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

            case PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next request builds a fresh one. Without a running task, the cancel only
                // dismisses it.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                if (currentTrackTask != null) {
                                    currentTrackTask.cancel(true);
                                    currentTrackTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(PROGRESS_DIALOG);
                                }
                            }
                        });
                break;

            default:
                dialog = super.onCreateDialog(dlgId);
                break;
        }
        return dialog;
    }

    /**
     * When the dialog is being re-used, update the controls to reflect the current attributes
     */
    @Override
    protected void onPrepareDialog(int dlgId, Dialog dialog) {
        super.onPrepareDialog(dlgId, dialog);
        // For the info dialog, each section (artist, album, year, station status, description) is
        // shown with its heading and divider only when its text is non-empty, and set to GONE
        // otherwise; a missing title shows track_has_no_title. Nothing is filled unless
        // showingTrackInfo is set.
        if (dlgId == TRACK_INFO_DIALOG) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // setup the text view for artist
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // setup the text view for album
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // setup the text view for year
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // setup the text view for shoutcast status
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // setup the text view for description
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text is laid out.
                            // trackInfoScrollY holds the offset saved before a restart, or 0 after
                            // a new fetch.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                }
            }
        } else if (dlgId == PROGRESS_DIALOG) {
            // Starts the fetch for the queued item. Because onCreate restores pendingTrackItem, a
            // progress dialog brought back after a restart starts its fetch again here.
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                boolean isLive = audioItem.trackType.isLiveStream();
                // For a live stream, station status is requested from the stream URI unless that
                // URI is the one that last came back empty. In that case the dialog shows the
                // item's own details right away.
                if (isLive) {
                    // only query the stream status page if it differs from the last one
                    if (isNewHtml(audioItem.uri)) {
                        pendingTrackItem = audioItem;
                        TrackInfoTaskCallback callback = new TrackInfoTaskCallback() {

                            @Override
                            public void onTrackInfo(ShoutcastInfo info) {
                                showTrackInfo(audioItem, info);
                            }
                        };
                        RemoteTrackInfoTask htmlInfoTask = new RemoteTrackInfoTask(callback);
                        currentTrackTask = htmlInfoTask;
                        htmlInfoTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }

                } else {
                    pendingTrackItem = audioItem;
                    TrackInfoTaskCallback callback = new TrackInfoTaskCallback() {

                        @Override
                        public void onTrackInfo(ShoutcastInfo info) {
                            showTrackInfo(audioItem, info);
                        }
                    };
                    // Asset tracks are opened from the app's assets under the playlist folder:
                    // folder "radio" and uri "a.mp3" give "radio/a.mp3", and an empty or missing
                    // folder uses the uri alone. If the asset cannot be opened, the dialog still
                    // appears with the item's own title and description.
                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask assetInfoTask = new AssetTrackInfoTask(callback);
                        currentTrackTask = assetInfoTask;
                        try {
                            String uri = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTrackTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        showTrackInfo(audioItem, null);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask urlInfoTask = new RemoteTrackInfoTask(callback);
                        currentTrackTask = urlInfoTask;
                        urlInfoTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (handler != null) {
                // With no item queued, the progress dialog is removed; the removal is posted so it
                // happens after this preparation returns.
                handler.post(new Runnable() {
                    public void run() {
                        removeDialog(PROGRESS_DIALOG);
                    }
                });
            }
        }
    }

    /**
     * Returns true when the URI differs from lastHtml, and false for a null URI. Example: with
     * lastHtml "u1", baseUrl "u2" returns true and a fetch runs, while "u1" returns false; with
     * lastHtml null, any non-null URI returns true.
     */
    private boolean isNewHtml(String baseUrl) {
        boolean isNew = false;
        if (baseUrl != null) {
            isNew = !baseUrl.equals(lastHtml);
        }
        return isNew;
    }

    /**
     * Final step of a fetch, called with the task's result, with ShoutcastInfo.empty(), or with
     * null when an asset could not be opened. It clears the task and the queued item at once, so a
     * later save does not resume the fetch. The dialog work runs through the handler, which was
     * created with the activity and so runs it on that thread.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        currentTrackTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(PROGRESS_DIALOG);
                    // With station info, the title gets two line separators and the current song:
                    // "Radio One" and song "Tune" give "Radio One\n\nTune" where the separator is
                    // \n. The status block lists online or offline (status 0 means offline),
                    // current and unique listeners, peak, maximum and bitrate, one per line.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String eol = System.getProperty("line.separator");
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + eol + eol + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        trackInfoShoutcast = (shoutcastInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + eol +
                                getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        // no icy info was available
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared for every source here, so those sections
                    // stay hidden, and the dialog scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    // A lookup that produced nothing records the URI, so the next request for the
                    // same stream skips the network because isNewHtml returns false.
                    if ((shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) && isNewHtml(audioItem.uri)) {
                        lastHtml = audioItem.uri;
                    }
                }
            });
        }
    }

	/**
	 * Hands the manager a playlist shell with this activity's path, modes and owner through a
	 * static setter, then starts the manager with the resource array ids and the file name, asking
	 * it to save after expanding. The result comes back as PLAYLIST_EXPANDED or ERROR to
	 * PlaylistManagerReceiver, which is registered between onStart and onStop. The refresh spinner
	 * stays up until one of them arrives.
	 */
	private void expandPlaylist() {
		// request the playlist manager to expand the playlist and save it afterwards
		Intent playlistExpandIntent = new Intent("com.mivorio.dev647204.app656641.Radio187122.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio187122_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Radio187122/radio_playlist_656641_647204_187122";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio187122_PlaylistManager.setPlaylist(builder.build());
		playlistExpandIntent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILES_RES_ID", R.array.Radio187122_track_files);
		playlistExpandIntent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio187122_track_titles);
		playlistExpandIntent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio187122_track_descriptions);
		playlistExpandIntent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio187122_track_types);
		playlistExpandIntent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", "Radio187122_playlist.json");
		playlistExpandIntent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistExpandIntent);
		showRefreshProgress();
	}

	/**
	 * Asks the manager to load Radio187122_playlist.json, passing the maximum age in milliseconds.
	 * PLAYLIST_LOADED installs the result, and PLAYLIST_NOT_LOADED falls back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeInMillis) {
		// request the playlist manager to load the saved playlist
		Intent playlistLoadIntent = new Intent("com.mivorio.dev647204.app656641.Radio187122.PlaylistManager.action.LOAD", null, this, Radio187122_PlaylistManager.class);
		playlistLoadIntent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", "Radio187122_playlist.json");
		playlistLoadIntent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
		startService(playlistLoadIntent);
	}

    /**
     * The playlist is handed over through the manager's static setter before the SAVE intent is
     * sent, because the intent itself carries only the file name.
     */
    private void savePlaylist() {
        // request the playlist manager to save the current playlist
        Intent playlistSaveIntent = new Intent("com.mivorio.dev647204.app656641.Radio187122.PlaylistManager.action.SAVE", null, this, Radio187122_PlaylistManager.class);
        playlistSaveIntent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", "Radio187122_playlist.json");
        Radio187122_PlaylistManager.setPlaylist(playlist);
        startService(playlistSaveIntent);
    }

    /**
     * Stores the first fully visible row in this activity's private preferences, using 0 when the
     * layout manager returns -1 because no row is fully visible. It also stores the playlist's
     * state name and current index when a playlist exists. Nothing is stored before the layout
     * manager exists.
     */
    private void savePlaylistState() {
		// save current list position
		if (layoutManager != null) {
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == -1) {
				pos = 0;
			}
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);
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
     * Moves a freshly loaded playlist into the service while keeping its place. If the service's
     * playlist differs from this one but matches the loaded one, the service's current index is
     * carried over. When that index is -1 or points at a different item than the one playing, the
     * playing item is looked up in the loaded list, first by item and then by URI. A valid result
     * becomes the loaded list's current index. A service playlist matching neither returns without
     * change, and with no service playlist the loaded one is installed directly.
     */
    private void updateServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            // if playlist loaded is different from the one in the player, make sure to
            // play the same track that is playing with this loaded playlist (track may
            // not be in the playlist if it is out of date)
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(loadedPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            // try the item first, then its exact uri
                            index = loadedPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        // update the current index to match since current file was found
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // save the playback state to pass to consumer of playlist
                loadedPlaylist.state = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

	/**
	 * On the first call, creates the adapter with the radio row layout; afterwards it swaps the
	 * playlist into the existing adapter. It then scrolls to the row saved by savePlaylistState,
	 * or 0 if none was saved. When the service is already bound, it also performs the one-time
	 * auto-play, using the same rule as onServiceConnected.
	 */
	void refreshList() {
	    if (recyclerView != null) {
	    	if (recyclerView.getAdapter() == null) {
	            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio187122));
	    	} else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
	    	}
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int pos = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(pos);
                }
            }
			if (needsRefresh && playlist != null && audioService != null) {
				boolean playlistMatches = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped()
                        || (audioService.isPaused() && !playlistMatches)) {
					playTrack(0);
				}
				needsRefresh = false;
			}
		}
	}

	/**
	 * Moves this playlist to the index even when nothing can play. It then starts the service's
	 * play action for that index, but only when the adapter has an item there and the service is
	 * known. Clearing trackTitleView makes updatePlaybackUi look the view up again and write the
	 * new now-playing text. When the service is not yet bound, it binds with the same intent, and
	 * the connection callback refreshes the UI.
	 */
	private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((playlistAdapter != null ? playlistAdapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev647204.app656641.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;

            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }

	}

	/**
	 * Shows pause and hides play only when allowVisible is true and this playlist is the service's
	 * playlist; otherwise play is shown. Buttons are looked up on first use, and missing ones are
	 * skipped.
	 */
	private void updateControls(boolean allowVisible) {
		boolean visible = allowVisible && isPlaying();

		if (playButton == null) {
	    	playButton = (ImageButton)findViewById(R.id.play);
		}
	    if (playButton != null) {
	    	if (visible) {
	    		playButton.setVisibility(View.GONE);
	    	} else {
	    		playButton.setVisibility(View.VISIBLE);
	    	}
	    }

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
	    	if (visible) {
	    		pauseButton.setVisibility(View.VISIBLE);
	    	} else {
	    		pauseButton.setVisibility(View.GONE);
	    	}
	    }
	}
	
	/**
	 * Looks the time view up on first use and skips the update when the layout has none.
	 */
	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Records the text in statusText before showing it, so the text is saved even when the view is
	 * not found.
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

	/**
	 * The share item is pinned to the action bar with its icon when shareMenuVisible is set, and
	 * removed otherwise. The refresh item is kept only when needRefreshAction is set; finding it
	 * here lets a spinner requested earlier (progressPending) appear now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {

                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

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
	
	/**
	 * Items that leave handled false, including both shuffle items, are also passed to the
	 * superclass.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled = false;
	    switch (item.getItemId()) {
	        case R.id.goto_current_track:
	            final Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
	        	handled = true;
	            break;

            // The share text prefers the service's now-playing text, skipping the no_track
            // placeholder, followed by the URI when the item shows it. Example: title "Tune" and
            // uri "u" give the listening_to text for "Tune" followed by " u". Next comes
            // describeItem of this playlist's current item, and last the app name.
            case R.id.share:
                String message = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.showsUrl()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeItem(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }

                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(sharingIntent);
            	handled = true;
                break;

            case R.id.stop:
            	if (audioService != null) {
        			Intent stopIntent = new Intent(audioService.getStopAction(),
                			null, this, audioService.getClass());
        			startService(stopIntent);
        		}
        		handled = true;
	        	break;
            // The scroll position is saved before expanding, so refreshList can return to it when
            // PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
				// Pick up list index for later refresh if rotation changed
				savePlaylistState();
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
            default:
                break;
	    }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing unless the service is working on this playlist. The title is written only when
     * trackTitleView is null, that is after playTrack or onStop cleared it, so a title set by
     * broadcasts is not overwritten on every call. The progress loop is removed before it is
     * posted, so repeated calls keep a single loop running.
     */
    void updatePlaybackUi() {
        if ((audioService != null) && isPlaying()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTime("0:00");
            }
            updateControls(audioService.isPlaying());
        }
	}
	
	/**
	 * Play hands this playlist to the service and plays its current index, or 0 without a
	 * playlist; pause and stop only send intents to a known service. Previous and next go to the
	 * service while it is working on this playlist. Otherwise they only move this playlist's
	 * current index and redraw the list, without starting playback.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
                if (audioService != null) {
                    // load this.playlist to audioService
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev647204.app656641.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 3);
                    startService(intent);
                }
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
                			null, this, audioService.getClass());
        			startService(intent);
        		}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
                			null, this, audioService.getClass());
        			startService(intent);
        		}
			} else if (id == R.id.prev) {
                if (isPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
				} else {
                    final Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
			} else if (id == R.id.next) {
                if (isPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
				} else {
                    final Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new mode.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step;
                // having no playlist counts as OFF.
                Playlist.RepeatMode rptMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (rptMode) {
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
            } // else ignore other buttons
		}
	}

	/**
	 * Replaces the refresh item with an indeterminate progress view when the item exists. Before
	 * the menu is built, it only sets progressPending so onCreateOptionsMenu can show the spinner
	 * later.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}
	
	/**
	 * Restores the plain refresh item and clears any spinner request that has not yet been shown.
	 */
	void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressPending = false;
	}
	

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Coming back from the stopped state re-syncs an expandable playlist with the manager. An
	 * EXPANDED status starts a new expansion, and SAVED starts a load with a one-day (86,400,000
	 * ms) max age; other statuses leave it alone.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// reload playlist from Radio187122_PlaylistManager if the current playlist is expandable
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio187122_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist((long) (1000 * 60 * 60 * 24));
			}
		}
	}

    /**
     * Writes the keys that onCreate reads. The dialog scroll offset is stored only while the
     * dialog is showing and its view is found; otherwise it is left out and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

	/**
	 * Binds AudioService with a START intent unless a binding is already live or requested. The
	 * three receivers are registered only when absent, because onStop unregisters and nulls them.
	 * updatePlaybackUi then refreshes the controls if the service is already bound.
	 */
	@Override
    protected void onStart() {
		super.onStart();
        playerType = PodcastPreferences.getPlayMode(this);

		// If service is not yet bound, bind it now and remember that it's bound for later
		if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
			Intent intent = new Intent(
					"com.mivorio.dev647204.app656641.audio.action.START",
			        null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 3);
	        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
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
			if (setRingtoneReceiver != null) registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev647204.app656641.Radio187122.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev647204.app656641.Radio187122.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev647204.app656641.Radio187122.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev647204.app656641.Radio187122.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev647204.app656641.Radio187122.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// refresh the playback UI
		updatePlaybackUi();
	}

	/**
     * Called by the system once before the activity becomes invisible
     * to the user because of a configuration change, or because the
     * user leaves the activity.
     */
	@Override
	protected void onStop() {
	    
		// Reverses onStart. It stops the progress loop and the blinking and leaves the time text
		// visible, saves an expandable playlist unless the manager is already saving or expanding,
		// cancels the cache sync, unbinds the service and unregisters each receiver. The cached
		// title and seek bar views are dropped so they are looked up again, and the spinner is
		// hidden.
		super.onStop();
	    
		if (seekBar != null) seekBar.removeCallbacks(progressUpdater);
	    
		if (currentTimeView != null) currentTimeView.removeCallbacks(progressUpdater);
	    
		if (blinker != null) blinker.stop();
	    
		if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);

        if (playlistExpandable) {
			// save the playlist if it is expandable
			if (!Radio187122_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceStarted) {
			unbindService(audioServiceConnection);
			serviceBound = false;
            serviceStarted = false;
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

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

	/**
	 * Ignores every broadcast while the service is working on another playlist, so this screen
	 * mirrors only its own playback.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
            if (isPlaying()) {
                if ("com.mivorio.dev647204.app656641.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 0);
                    // Unknown state names are dropped before valueOf, which would otherwise throw
                    // IllegalArgumentException.
                    if (!AudioService.PlaybackState.isName(stateName)) return;
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        case Playing:
                            updatePlaybackUi();
                            updateControls(true);
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.start();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updateControls(true);
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.start();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // Stopped resets the seek bar and time and shows play. It also clears the
                        // title unless the title already shows the no_track placeholder.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updateControls(false);
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.start();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Paused:
                            updateControls(false);
                            if (blinker != null) {
                                blinker.stop();
                            }
                            break;
                        default:
                            break;
                    }
                    // The list is redrawn after every state change so its rows reflect the new
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev647204.app656641.broadcast.POSITION_CHANGED".equals(action)) {
                    int seekPosition;
                    if (seekBar != null) {
                        seekPosition = intent.getIntExtra("com.mivorio.dev647204.app656641.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekPosition = intent.getIntExtra("com.mivorio.dev647204.app656641.extra.SEEK_POSITION", 0);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev647204.app656641.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text shows the no_track placeholder. While the service is stopped,
                    // a new text becomes "" unless the title shows the placeholder, so the title
                    // stays cleared after a stop.
                    String message = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.NOW_PLAYING_TEXT");
                    String status;
                    if (message == null || message.length() == 0) {
                        status = getString(R.string.no_track);
                    } else {
                        status = message;
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            status = "";
                        }
                    }
                    setTrackTitle(status);
                } else if ("com.mivorio.dev647204.app656641.broadcast.TRACK_CHANGED".equals(action)) {
                    // nothing to do
				} else if ("com.mivorio.dev647204.app656641.broadcast.ERROR".equals(action)) {
					// An error message, when present, replaces the title text.
					String message = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.ERROR_MESSAGE");
					if (message != null) {
                        setTrackTitle(message);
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

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev647204.app656641.SetRingtoneService.ERROR".equals(action)) {
            }
        }
	}

    /**
     * Applies playlist manager results. A loaded or expanded playlist replaces this one and is
     * passed to the service and the list. A playlist that could not be loaded triggers
     * expandPlaylist. Only an expansion error changes the UI.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// serviceUsesPlaylist is computed before the replacement, against the old playlist.
			// The new playlist keeps the current shuffle mode, but repeat is reset to OFF. It then
			// goes through updateServicePlaylist, into the list and back to the manager for
			// saving. It is forced into the service when the service had no playlist or was using
			// the old one. A paused service keeps the time display steady.
			if ("com.mivorio.dev647204.app656641.Radio187122.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // hand the loaded playlist to the service only if it has none or already uses this one
                boolean serviceUsesPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist plsLoaded = Radio187122_PlaylistManager.getPlaylist();
				if (plsLoaded != null) {
                    // replace existing playlist but keep properties from original
					playlist = plsLoaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    if ((audioService != null) && isPlaying()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.stop();
                            }
                        }
                    }
                }
		    } else if ("com.mivorio.dev647204.app656641.Radio187122.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
		        // expand (load) playlist 
	        	expandPlaylist();
			} else if ("com.mivorio.dev647204.app656641.Radio187122.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, except that nothing is saved again, since expandPlaylist
                // asked the manager to save after expanding. The spinner is hidden even when no
                // playlist came back.
                boolean serviceUsesPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist plsExpanded = Radio187122_PlaylistManager.getPlaylist();
				if (plsExpanded != null) {
                    // replace existing playlist but keep properties from original
                    playlist = plsExpanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
		    } else if ("com.mivorio.dev647204.app656641.Radio187122.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		        // nothing to do
			} else if ("com.mivorio.dev647204.app656641.Radio187122.PlaylistManager.broadcast.ERROR".equals(action)) {
		        // The status name is parsed with valueOf. Only ERROR_EXPANDING needs action, which
		        // takes the spinner down.
		        String strStatus = intent.getStringExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS");
		        if (strStatus != null) {
		        	PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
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
	 * Reconciles the cache service's records with this playlist on a background thread and reports
	 * whether anything changed. All access goes through radio, which must refer to the activity
	 * before execute is called. Cancelling stops the loop at the next item and suppresses the list
	 * refresh.
	 */
	final class CacheSyncTask extends AsyncTask<Void, View, Boolean> {

		Radio187122 radio;
		
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean cacheChanged = false;
			// Without a playlist or a bound cache service, nothing is checked and the result is
			// false.
			if (radio.playlist != null && radio.audioCacheService != null) {
				boolean keepFiles = CachePreferences.isCachingEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				if (radio.audioService != null) {
					boolean isCurrentList = radio.playlist.matches(radio.audioService.getPlaylist());
					// The playing item counts only when the service is working on this playlist.
					AudioItem currentItem = isCurrentList ? radio.audioService.getCurrentItem() : AudioItem.empty();
					int count = radio.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) break;
						AudioItem audioItem = radio.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrentTrack = audioItem.matches(currentItem);
							// A cached entry is marked not downloaded when caching is off or its
							// file is gone. Example: with caching enabled and the file present,
							// the entry is left as it is; with caching disabled, it is marked not
							// downloaded even if the file exists.
							if (radio.audioCacheService.contains(uri)) {
								// if cached and stale, release unless files are kept and the file still exists
								CacheItem cacheItem = radio.audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									if (!keepFiles || !radio.isCachedFileAvailable(uri)) {
										radio.audioCacheService.setDownloaded(uri, false);
                                        cacheChanged = true;
									}
								}

								// if autoDownload and in download queue then add to caching queue
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, a queued entry starts downloading if it
								// is downloadable and not live. Otherwise, a PLAYING or STREAMING
								// entry that is not the service's current track is set to STOPPED.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
										radio.audioCacheService.download(audioItem.uri, false, false);
									}
								} else {
									// a track that is not the current one can no longer be playing
									if (state == CacheItem.CacheState.PLAYING
											|| state == CacheItem.CacheState.STREAMING) {
										if (!isCurrentList || !isCurrentTrack) {
											radio.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                            cacheChanged = true;
										}
									}
								}
							}

							// if is current track, update status even if cached or queued

							if (isCurrentList && isCurrentTrack) {
								// The current track's entry is rewritten from the service whatever
								// its cache state: STREAMING or PLAYING while playing, PAUSED
								// while paused, and untouched otherwise.
								if (radio.audioService.isPlaying()) {
									if (radio.audioService.isStreaming()) {
										radio.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        cacheChanged = true;
									} else {
										radio.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        cacheChanged = true;
									}
								} else if (radio.audioService.isPaused()) {
									radio.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the stale-file check runs.
					int count = radio.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) break;
						AudioItem audioItem = radio.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (radio.audioCacheService.contains(uri)) {
								// if cached and stale, release unless files are kept and the file still exists
								CacheItem cacheItem = radio.audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									if (!keepFiles || !radio.isCachedFileAvailable(uri)) {
										radio.audioCacheService.setDownloaded(uri, false);
                                        cacheChanged = true;
									}
								}
							}
						}
					}
				}
			}
			return new Boolean(cacheChanged);
		}

		@Override
		protected void onCancelled() {
		}

		/**
		 * The list is redrawn only when the sync changed something and was not cancelled.
		 */
		@Override
		protected void onPostExecute(Boolean cacheChanged) {
			if (!isCancelled()) {
				if (cacheChanged) {
                    if (radio.recyclerView != null) {
                        RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
				}
			}
		}
		
	}

	/**
	 * Returns false without a bound cache service or for a null or empty URI. Otherwise it checks
	 * that a file exists at the path the cache service gives for the URI.
	 */
	private boolean isCachedFileAvailable(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}
	
	/**
	 * Example: title "Song", artist "A", no album, year "1999", uri "u" gives "Song (A, 1999) u".
	 * With no title the uri alone is used, or "" when there is none. A non-empty result is
	 * wrapped in the listening_to string.
	 */
	private String describeItem(AudioItem audioItem) {
		String message = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				message = audioItem.title;

				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				
				boolean includeArtist = false;
				if (artist != null && artist.length() > 0) {
					includeArtist = true;
				}
				boolean includeAlbum = false;
				if (album != null && album.length() > 0) {
					includeAlbum = true;
				}
				boolean includeYear = false;
				if (year != null && year.length() > 0) {
					includeYear = true;
				}
				
				// With only album "B" and year "1999", the suffix is " (B, 1999)"; with only a
				// year it is " (1999)". With no artist, album or year, no parentheses are added.
				if (includeArtist || includeAlbum || includeYear) {
					message = message + " (";

					if (includeArtist) {
						message = message + artist;
						if (includeAlbum) {
							message = message + ", " + album;
						}
						if (includeYear) {
							message = message + ", " + year;
						}
					} else if (includeAlbum) {
						message = message + album;
						if (includeYear) {
							message = message + ", " + year;
						}
					} else if (includeYear) {
						message = message + year;
					}

					message = message + ")";
				}
				
				if (audioItem.showsUrl()) {
					if (message.length() > 0) {
						message = message + " ";
					}
					message = message + audioItem.uri;
				}
			} else {
			    // Without a title, the URI is used even when showsUrl would be false.
			    message = (audioItem.uri != null && audioItem.uri.length() > 0 ? audioItem.uri : "");
			}
		}
		return message.length() > 0 ? getString(R.string.listening_to, message) : "";
	}

}
