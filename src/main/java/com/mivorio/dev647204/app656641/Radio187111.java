/*
 * Runs the playlist screen of a streaming radio player: it lists tracks in a RecyclerView, drives
 * playback through a bound AudioService, and asks a separate playlist manager service to load,
 * expand and save the playlist as JSON. Work is split by lifecycle: onStart binds the service and
 * registers three broadcast receivers, and onStop unbinds, unregisters them and saves. Results
 * come back asynchronously, as service and manager broadcasts or as the service connection
 * callback. These update the shared playlist and audioService fields, and most UI updates run only
 * while the service is playing this same playlist. Context menu actions cover track info dialogs,
 * ringtone setting behind two permission checks, sharing, and cache downloads.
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

/**
 * Acts as its own click listener for the transport buttons and as the adapter's row click and row
 * context menu listener, so all user input funnels into onClick, onItemClick,
 * onCreateItemContextMenu and onContextItemSelected.
 */
@SuppressWarnings("deprecation")
public class Radio187111 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean sShowControls = true;
	/**
	 * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
	 * can be reached, passing the fixed key "material".
	 */
	private static MivorioActivity.ParentChecker sParentChecker = new MivorioActivity.ParentChecker();

    /**
     * These values do two jobs: they are the context menu group ids, and setRingtoneWithPermission
     * reuses them as runtime permission request codes, so onRequestPermissionsResult can tell
     * which sound type a grant belongs to.
     */
    private final static int MENU_RINGTONE = 1;
    private final static int MENU_NOTIFICATION_SOUND = 2;
    private final static int MENU_ALARM_SOUND = 3;
    private final static int MENU_SHARE = 4;

    /**
     * Ids for the managed dialogs: onCreateDialog builds each one once, onPrepareDialog refreshes
     * it on every showDialog, and removeDialog discards the cached instance.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_INFO = 3;

	// Shoutcast metadata info
	int trackInfoScrollY;
	/**
	 * Text of the track info dialog; showTrackInfo fills these fields, onSaveInstanceState and
	 * onCreate carry them across recreation, and onPrepareDialog copies them into the views.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Holds the URI of the last live stream whose fetch produced no info; hasNewHtml compares
	 * against it so the same stream is not fetched again and an empty info dialog is shown at once
	 * instead.
	 */
	volatile String lastBadHtml;
	/**
	 * Non-null while a track info request is pending; it is saved as a parcelable, and when
	 * onCreate finds one restored it loads the playlist with a maximum age of zero instead of one
	 * day.
	 */
	AudioItem trackInfoItem;

    /**
     * True only when the activity was created without saved state; whichever of onServiceConnected
     * or setupPlaylistAdapter first sees both a playlist and a bound service may auto-start track
     * 0, then clears it.
     */
    private boolean firstStart;
    private boolean retainingInstance;

    private MenuItem refreshItem;
    /**
     * Records that a refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu replays the request once refreshItem is available.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether the refresh action stays in the options menu; it is set only for expandable
     * playlists and survives recreation through the saved state.
     */
    private boolean refreshNeeded;
    /**
     * The value -1 means not yet set; onCreate replaces it with AppInfo.getThemeColor, and it is
     * later handed to AppInfo.getAppName for the fallback share text.
     */
    int stationResId = -1; 
    /**
     * Hold a ringtone request while the user passes through the settings screen or permission
     * dialogs; -1 means nothing is pending, and every completion or cancel path resets both to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    boolean showingTrackInfo;
    /**
     * The running metadata fetch, kept so it can be cancelled from onDestroy or from the progress
     * dialog's cancel listener.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    private Playlist playlist;
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * A single Toast is reused so that quick repeated mode changes replace the text on screen
     * rather than stacking messages.
     */
    private Toast toast = null;
    /**
     * Both colours are overwritten by applyToolbarTheme, which onCreate calls; textColor then
     * tints the play, pause and stop icons and the title and time text.
     */
    private int textColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceStarting is set as soon as bindService is called and serviceBound only once the
     * connection arrives; onStop unbinds if either is set, so a bind still waiting for its
     * connection is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * These flags gate both the context menu entries and the matching handlers in
     * onContextItemSelected, so disabling one removes the entry and also ignores a stale
     * selection.
     */
    private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareVisible = true;
    private boolean cacheBound;
    /**
     * Current phase of the paused-time blink; the blinker runnable flips it on each tick.
     */
    private boolean blinkOn = false;
    private int rotation = -1;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Null until cacheConnection connects; the cache actions fall back to starting
     * AudioCacheService with an explicit intent when it is null.
     */
    private AudioCacheService cacheService;
    private CacheHelper cacheManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop so its background loop stops reading the playlist and
     * services once the screen is hidden.
     */
    private CacheSyncTask cacheSyncTask;

    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that built
     * the activity; task callbacks use it for dialog and toast work.
     */
    private final Handler handler = new Handler();

    /**
     * True when the resource arrays describe a playlist that the manager must expand; it switches
     * loading to the manager service and enables saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    private int swatchColor;
    /**
     * Mirrors the text last shown in the title view; it is saved across recreation and compared
     * with the no_track string to decide whether a stop should blank the title.
     */
    private String statusText;

    @Override
    protected boolean isDetailActivity() {
    	return false;
    }
    
    @Override
    protected void setContentView() {
        // The layout must hold the music_controls stub and the recycler used by onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
    	return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
    	return true;
    }

	/**
	 * Builds the controls and list, restores the track info and refresh state, then either builds
	 * the playlist directly or defers to the playlist manager, whose broadcasts arrive after
	 * onStart registers the receiver.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	setToolbarTitle(R.string.Radio187111_activity_title);

    	ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    	if (stub != null) {
    		// Inflates the radio control bar in place of the stub; passing -1, which is
    		// View.NO_ID, keeps the ids already set in the inflated layout.
    		stub.setLayoutResource(R.layout.radio_controls);
    		stub.setInflatedId(-1);
	        if (stub.inflate() == null) {
	        	stub.setVisibility(View.GONE);
	        }
    	}
        // Buttons are looked up only when not already held, and listeners are attached only to
        // those found, so a layout without one of them does not crash.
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

        // Rows do not change the RecyclerView's own size, which lets it skip relayout of itself
        // when the adapter changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationResId == -1) {
        	stationResId = AppInfo.getThemeColor(this);
        }

        // Becomes true when a track info request was still in flight at save time, which makes the
        // playlist load below use a maximum age of zero instead of one day.
        boolean showTrackInfo = false;
        if (savedInstanceState != null) {
        	// Keys here must match those written in onSaveInstanceState exactly, including the
        	// spelling of "LastBad7Html".
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	lastBadHtml = savedInstanceState.getString("LastBad7Html");
        	trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
        	if (trackInfoItem != null) {
        		showTrackInfo = true;
        	}
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	statusText = savedInstanceState.getString("StatusText");
        	if (statusText != null) {
        		// Writes the restored text straight into the title view so it appears before the
        		// service reconnects.
        		setTrackTitle(statusText);
        	}
        	refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

    	// Left true only on a fresh start, so auto-play happens once per launch and not after
    	// rotation.
    	firstStart = (savedInstanceState == null);

        // When the manager is idle, expandable playlists are loaded from the saved JSON with a
        // maximum age of DAY_IN_MILLIS, which is 86,400,000 ms, or zero when track info state was
        // restored; other playlists are built synchronously from the resource arrays.
        if (!Radio187111_PlaylistManager.isLoadingOrExpanding(this)) {
            // Load the playlist file
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio187111_track_types, R.array.Radio187111_track_files);
            if (playlistExpandable) {
            	refreshNeeded = true;
            	loadPlaylist(showingTrackInfo || showTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            }
            else {
                // The path, expand, shuffle, repeat and owner settings here match those used by
                // expandPlaylist, so both routes produce playlists configured the same way.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio187111/radio_playlist_656641_647204_187111";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio187111_track_files, R.array.Radio187111_track_titles, R.array.Radio187111_track_descriptions, R.array.Radio187111_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Carries over the shuffle mode from the current playlist or the service, falling
                // back to SEQUENTIAL.
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                setupPlaylistAdapter();
            }
        }
        else {
            // The manager is already busy, so its result will arrive by broadcast; on a fresh
            // start the expandable flag is still unknown and is computed here, while after
            // recreation it was restored above.
            if (savedInstanceState == null) {
                // Check if this playlist is expandable or not
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio187111_track_types, R.array.Radio187111_track_files);
            	refreshNeeded = playlistExpandable;
            }
    		if (Radio187111_PlaylistManager.isExpanding(this)) {
            	// The menu is not built yet, so this only sets refreshSpinning, and
            	// onCreateOptionsMenu shows the spinner later.
            	showRefreshProgress();
    		}
        }

        //volume buttons adjust audio stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC); 
        
        // Hands the ad container to AdManager to show a banner.
        LinearLayout contentAds = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, contentAds);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
        	// Keeps the display rotation at creation time; a null display leaves it at -1.
        	rotation = display.getRotation();
        }

        // Passing -1 makes applyToolbarTheme take its text colour from the toolbar theme, since no
        // palette swatch exists yet.
        applyToolbarTheme(-1);
	}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
       	super.onRestoreInstanceState(savedInstanceState);
    }

	/**
	 * Runs on every return to the foreground: it reads the play mode, binds the audio service if
	 * needed, registers the receivers and refreshes the now playing UI.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getPlayMode(this);

		// Bind to the audio service, if it isn't already
		if (!serviceBound && !serviceStarting) {
			// Set before bindService so a second onStart or playTrackAt during the asynchronous
			// connect does not bind twice.
			serviceStarting = true;
	        Intent serviceIntent = new Intent("com.mivorio.dev647204.app656641.audio.action.START", null, this, AudioService.class);
	        serviceIntent.putExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 3);
	        // BIND_AUTO_CREATE creates the service if it is not running;
	        // audioConnection.onServiceConnected then supplies audioService.
	        bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

	    // Set up a receiver for playback state changes
		if (audioServiceReceiver == null) {
		    // Each receiver is created only while its field is null, and onStop unregisters it and
		    // nulls the field, so registrations stay balanced across start and stop cycles.
		    IntentFilter audioFilter = new IntentFilter("com.mivorio.dev647204.app656641.broadcast.STATE_CHANGED");
		    audioFilter.addAction("com.mivorio.dev647204.app656641.broadcast.NOW_PLAYING_TEXT_CHANGED");
		    audioFilter.addAction("com.mivorio.dev647204.app656641.broadcast.POSITION_CHANGED");
		    audioFilter.addAction("com.mivorio.dev647204.app656641.broadcast.TRACK_CHANGED");
		    audioFilter.addAction("com.mivorio.dev647204.app656641.broadcast.ERROR");
		    audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    audioServiceReceiver = new AudioServiceReceiver();
		    if (audioServiceReceiver != null) {
		        registerReceiver(audioServiceReceiver, audioFilter);
		    }
		}

	    // Set up a receiver for ringtone state changes
		if (ringtoneReceiver == null) {
		    // Listens for success and error broadcasts from SetRingtoneService.
		    IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_SET");
		    ringtoneFilter.addAction("com.mivorio.dev647204.app656641.SetRingtoneService.ERROR");
		    ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    ringtoneReceiver = new SetRingtoneReceiver();
		    if (ringtoneReceiver != null) {
		        registerReceiver(ringtoneReceiver, ringtoneFilter);
		    }
		}

	    // Set up a receiver for playlist manager changes
		if (playlistReceiver == null) {
		    // These five actions cover every outcome PlaylistManagerReceiver distinguishes; the
		    // saved action is received but ignored there.
		    IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev647204.app656641.Radio187111.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    playlistFilter.addAction("com.mivorio.dev647204.app656641.Radio187111.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		    playlistFilter.addAction("com.mivorio.dev647204.app656641.Radio187111.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    playlistFilter.addAction("com.mivorio.dev647204.app656641.Radio187111.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    playlistFilter.addAction("com.mivorio.dev647204.app656641.Radio187111.PlaylistManager.broadcast.ERROR");
		    playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    playlistReceiver = new PlaylistManagerReceiver();
		    if (playlistReceiver != null) {
		        registerReceiver(playlistReceiver, playlistFilter);
		    }
		}

        // Update status; onServiceConnected() updates it again once bound
        updateNowPlaying();
	}

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with retained state; onPause clears the flag
        // again.
        retainingInstance = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    protected void onResume() {
    	super.onResume();
    }

    @Override
    protected void onPause() {
    	// Stores the list position and player state before the activity may be killed, so
    	// setupPlaylistAdapter can scroll back to the same row.
    	super.onPause();

        savePlaylistIndex();

        retainingInstance = false;
    }

    /**
     * Stores the first completely visible row, or 0 when none is, for example in an empty list,
     * under "listIndex" in this activity's private preferences. With a playlist it also stores the
     * playback state name and current track index. commit writes synchronously, so the values are
     * on disk before onPause returns.
     */
    private void savePlaylistIndex() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
            	position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
        	        editor.putInt("listIndex", position);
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
	 * Undoes onStart in reverse: stops periodic UI updates, saves an expandable playlist, cancels
	 * cache syncing, unbinds and unregisters, and drops cached views.
	 */
	@Override
    protected void onStop() {
		super.onStop();
		// The ticker may have been posted on either view, depending on whether seekBar was set, so
		// it is removed from both.
		if (seekBar != null) seekBar.removeCallbacks(progressTicker);
		if (currentTimeView != null) currentTimeView.removeCallbacks(progressTicker);
		// Stopping the blinker mid-cycle could leave the time hidden, so it is forced visible
		// again.
		if (blinker != null) blinker.stop();
		if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);

        // Save the playlist if it is an expandable playlist
        if (playlistExpandable && !Radio187111_PlaylistManager.isSavingOrExpanding(this)) {
        	// Skipped while the manager is saving or expanding, so a second save is not started on
        	// top of its work.
        	savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceStarting) {
        	unbindService(audioConnection);
        	serviceBound = false;
        	serviceStarting = false;
        }

        // Unregister from service update broadcasts
		if (audioServiceReceiver != null) {
		    unregisterReceiver(audioServiceReceiver);
		    audioServiceReceiver = null;
		}

        // Unregister from ringtone update broadcasts
		if (ringtoneReceiver != null) {
		    unregisterReceiver(ringtoneReceiver);
		    ringtoneReceiver = null;
		}
        
		// Unregister from playlist manager broadcasts
		if (playlistReceiver != null) {
		    unregisterReceiver(playlistReceiver);
		    playlistReceiver = null;
		}
		
		// Cleared so the lazy lookups fetch fresh views next time; playTrackAt and
		// updateNowPlaying use a null titleView as the signal to rewrite the title.
		titleView = null;
        seekBar = null;

        // Stops the refresh spinner, since the manager's completion broadcast cannot be received
        // after the receiver was unregistered.
        hideRefreshProgress();
	}

	/**
	 * For expandable playlists it asks the manager for its status: EXPANDED triggers a fresh
	 * expansion, SAVED reloads the JSON with a one-day maximum age, and any other status leaves
	 * the playlist alone.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// Update the playlist
		if (playlistExpandable) {
			// Refreshes the ads for expandable playlists when the screen comes back.
			AdManager.refresh();

		    PlaylistStatus status = Radio187111_PlaylistManager.getStatus(this);
		    if (status == PlaylistStatus.EXPANDED) {
		    	expandPlaylist();
		    }
		    else if (status == PlaylistStatus.SAVED) {
		    	loadPlaylist(DateUtils.DAY_IN_MILLIS);
		    }
		}
	}

	@Override
	protected void onDestroy() {
    	super.onDestroy();

        // Cancels any metadata fetch so its callback does not post dialog work for a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
    }

    /**
     * Writes everything onCreate reads back; the scroll offset is captured from the live dialog
     * only while it is showing, and otherwise the last stored value is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    	// Only a pending request is stored, so its presence after recreation means a fetch was
    	// interrupted.
    	if (trackInfoItem != null) {
    		outState.putParcelable("GettingTrackInfo", trackInfoItem);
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
    	outState.putString("TrackInfoTitle", trackInfoTitle);
    	outState.putString("TrackInfoAlbum", trackInfoAlbum);
    	outState.putString("TrackInfoArtist", trackInfoArtist);
    	outState.putString("TrackInfoYear", trackInfoYear);
    	outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	outState.putString("TrackInfoDescription", trackInfoDescription);
    	outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
    	outState.putBoolean("NeedRefreshAction", refreshNeeded);
    	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	outState.putString("StatusText", statusText);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTypeForAnalytics() {
    	return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
    	return sParentChecker.isReachable(this, "material");
    }

    /**
     * GETTING_INFO is a cancelable spinner whose work starts in onPrepareDialog; TRACK_INFO shows
     * the inflated metadata layout with a single OK button.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // Clearing the flag on OK or cancel stops the dialog from being
                            // re-shown after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case DIALOG_GETTING_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner abandons the fetch and removes the dialog, so the next
                // request builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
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
     * Inflates the menu, pins share to the toolbar or removes it, and keeps the refresh item only
     * when refreshNeeded, holding it in refreshItem so the spinner can be attached later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
        	MenuItem shareItem = menu.findItem(R.id.share);
        	if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        	}
            if (shareItem != null) {
    	        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    	        shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);

            // A spinner requested before the menu existed is shown now that refreshItem is set.
            if (refreshSpinning) {
            	showRefreshProgress();
            }
        }
        else {
        	// Clearing refreshItem makes showRefreshProgress only record the request instead of
        	// touching a removed item.
        	refreshItem = null;
        	menu.removeItem(R.id.refresh);
        }

    	return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        return super.onPrepareOptionsMenu(menu);        
    }

    /**
     * Items handled here return true; shuffle changes and repeat changes without a playlist leave
     * result false, so the item also goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            // Share text is chosen in order: the service's now playing text plus the URI when the
            // item shows URLs, then a description of the current playlist track, then "listening
            // to" with the app name. For example, now playing text X with a URL-showing item whose
            // URI is U gives listening_to(X) followed by " U".
            case R.id.share:
                String description = "";

                if (audioService != null && audioService.isActive()) {
                    String baseText = audioService.getNowPlayingText();
                    // The placeholder no_track text is not worth sharing, so it is treated like an
                    // empty title.
                    if (baseText != null && baseText.length() > 0 && !baseText.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, baseText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUrl()) {
                        if (description.length() > 0) description += " ";
                        description += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = describeTrack(playlist.getCurrentItem());
                }

                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AppInfo.getAppName(this, stationResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);
                result = true;
                break;

        	// Sends the stop action through startService rather than calling the service, so it
        	// goes through the same intent path as the notification controls.
        	case R.id.stop:
                if (audioService != null) {
                	startService(new Intent(audioService.getStopAction(), null, Radio187111.this, audioService.getClass()));
                }
        		result = true;
        		break;

        	case R.id.refresh:
        		// The position is saved first because expansion rebuilds the adapter, and
        		// setupPlaylistAdapter scrolls back to the saved row.
        		savePlaylistIndex();
                expandPlaylist();
        		result = true;
        		break;

        	case R.id.shuffle_mode_on:
        		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        		break;
        	case R.id.shuffle_mode_off:
        		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        		break;

        	case R.id.repeat_mode_off:
        		if (playlist != null) {
            		setRepeatMode(Playlist.RepeatMode.OFF, null);
            		result = true;
        		}
        		break;
        	case R.id.repeat_mode_single:
        		if (playlist != null) {
            		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            		result = true;
        		}
        		break;
        	case R.id.repeat_mode_all:
        		if (playlist != null) {
            		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            		result = true;
        		}
        		break;

        	// Always answers with the no_current_track toast.
        	case R.id.goto_current_track:
            	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        		result = true;
        		break;

            default:
                break;
        }

        return (result || super.onOptionsItemSelected(item));
    }

    /**
     * The menu item id carries the track position and the group id carries the action, the same
     * encoding onCreateItemContextMenu uses when it adds items. An id of -1 goes to the base
     * class, and an unknown group returns the base result directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
       	boolean result = false;

    	AudioItem currentItem = null;

    	// The item id holds the track index
    	int index = item.getItemId();
        if (index != -1) {
        	switch (item.getGroupId()) {
        	// Setting a sound needs the system write-settings permission first; only once it is
        	// held does setRingtoneWithPermission check the storage permission.
        	case MENU_RINGTONE:
        		if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(MENU_RINGTONE, index);
                    }
                    else {
                        requestWriteSettingsPermission(MENU_RINGTONE, index);
                    }
        		}
        		break;
        	case MENU_NOTIFICATION_SOUND:
        		if (notificationEnabled) {
        		    if (canWriteSettings()) {
        		        setRingtoneWithPermission(MENU_NOTIFICATION_SOUND, index);
                    }
                    else {
        		        requestWriteSettingsPermission(MENU_NOTIFICATION_SOUND, index);
                    }
        		}
        		break;
        	case MENU_ALARM_SOUND:
        		if (alarmEnabled) {
        		    if (canWriteSettings()) {
        		        setRingtoneWithPermission(MENU_ALARM_SOUND, index);
                    }
                    else {
        		        requestWriteSettingsPermission(MENU_ALARM_SOUND, index);
                    }
        		}
        		break;
        	// Shares a description of the selected row rather than of whatever is playing; an
        	// empty description falls back to the app name.
        	case MENU_SHARE:
        		{
	        		if (shareEnabled) {
	        			String description = "";
	        			Intent shareIntent = null;
	        			if (playlist != null) {
	        				AudioItem selectedItem = playlist.getItem(index);
	        				if (selectedItem != null) {
	        					description = describeTrack(selectedItem);
	        					if (description.length() == 0) {
	        	                    description = getString(R.string.listening_to, AppInfo.getAppName(this, stationResId));
	        					}
	
	        	        		shareIntent = new Intent(Intent.ACTION_SEND);
	        	        		shareIntent.setType("text/plain");
	        	        		shareIntent.putExtra(Intent.EXTRA_TEXT, description);
	        				} 
	        				else {
	        				    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		        			}
	        			}
	        			else {
		        			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        			}
	
	        			if (shareIntent != null) {
	        				startActivity(shareIntent);
	        			}
	        		}
        		}
        		break;

        	// Stores the item and shows the progress dialog; onPrepareDialog then starts the fetch
        	// suited to the item's type.
        	case 6:
        		if (playlist != null) {
    				AudioItem selectedItem = playlist.getItem(index);
    				if (selectedItem != null) {
    					selectedItem.trackType.isLiveStream();
    					trackInfoItem = selectedItem;
    					showDialog(DIALOG_GETTING_INFO);
    				}
        		}
        		break;

        	// Downloads with autoplay on, either directly through the bound cache service or by
        	// starting it with the download action; live streams and non-downloadable items are
        	// skipped.
        	case 11:	// Cache for both playback and offline use
        		{
	        		if (playlist != null) {
	        			currentItem = playlist.getItem(index);
		        		// Cache this item to disk
		        		if (currentItem != null && currentItem.isDownloadable() && !currentItem.trackType.isLiveStream()) {
		        			if (cacheService != null) {
		        				cacheService.download(currentItem.uri, false, true);
		        			} else {
			                    Intent cacheIntent = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			        			cacheIntent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", currentItem.uri);
			        			cacheIntent.putExtra("com.mivorio.dev647204.app656641.extra.AUTOPLAY", true);
			        			startService(cacheIntent);
		        			}
		        		}
	        		}
        		}
        		break;
        	// Same as the previous case but with autoplay off, so the file is only stored for
        	// offline use.
        	case 12:	// Cache for offline use only
        		{
	        		if (playlist != null) {
	        			currentItem = playlist.getItem(index);
		        		// Cache this item to disk
		        		if (currentItem != null && currentItem.isDownloadable() && !currentItem.trackType.isLiveStream()) {
		        			if (cacheService != null) {
		        				cacheService.download(currentItem.uri, false, false);
		        			} else {
			                    Intent cacheIntent = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			        			cacheIntent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", currentItem.uri);
			        			cacheIntent.putExtra("com.mivorio.dev647204.app656641.extra.AUTOPLAY", false);
			        			startService(cacheIntent);
		        			}
		        		}
	        		}
        		}
        		break;
        	// Cancelling a download needs the bound cache service; without it the action does
        	// nothing.
        	case 13:
        		{
	        		if (playlist != null && cacheService != null) {
	        			currentItem = playlist.getItem(index);
		        		if (currentItem != null) {
		        			cacheService.cancel(currentItem.uri);
		        		}
	        		}
        		}
        		break;
        	case 14:
        		playTrackAt(index);
        		break;
        	case 15:
        		playTrackAt(index);
        		break;

        	// Acts only when the service is playing this playlist and the chosen row is its
        	// current track, so pausing from another row's menu has no effect.
        	case 16:
        		{
	                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
	            		audioService.playerType = 3;
	        			audioService.setAutoPlay(false);
	                	startService(new Intent(audioService.getPauseAction(), null, Radio187111.this, audioService.getClass()));
	                }
        		}
        		break;
        	case 17:
        		{
	                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
	            		audioService.playerType = 3;
	        			audioService.setAutoPlay(false);
	                	startService(new Intent(audioService.getStopAction(), null, Radio187111.this, audioService.getClass()));
	                }
        		}
        		break;
        	// Resets the stored progress of the chosen track to zero; if that track is the one
        	// playing, the player is also released first. The list is redrawn only when something
        	// changed.
        	case 18:
        		{
        			boolean redraw = false;
	                if (audioService != null && playlist != null) {
		                if (((playlist.matches(audioService.getPlaylist())) && playlist.isCurrentIndex(index))) {
		            		audioService.playerType = 3;
		        			audioService.setAutoPlay(false);
		                	audioService.releasePlayer();
		        			if (cacheService != null) {
		        				cacheService.setProgress(playlist.getUri(index), 0);
		        			}
		        			redraw = true; 
		                }
		                else {
		        			if (cacheService != null) {
		        				cacheService.setProgress(playlist.getUri(index), 0);
		        				redraw = true;
		        			}
		                }
		                if (redraw) {
                			RecyclerView.Adapter adapter = recyclerView.getAdapter();
                			if (adapter != null) {
                				adapter.notifyDataSetChanged();
                			}	
		                }
		            }
        		}
        		break;

        	// Deletes the cached file through the bound service, or by starting it with the delete
        	// action when it is not bound.
        	case 19:	// Delete this file from disk
        		{
	        		if (playlist != null) {
	        			currentItem = playlist.getItem(index);
		        		// Delete this item from disk
		        		if (currentItem != null) {
		        			if (cacheService != null) {
		        				cacheService.delete(currentItem.uri);
		        			}
		        			else {
			                    Intent deleteIntent = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
			        			deleteIntent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", currentItem.uri);
			        			startService(deleteIntent);
		        			}
		        		}
	        		}
        		}
        		break;

    		default:
    			return super.onContextItemSelected(item);
        	}
        	// Any handled group reaches this point, so the menu event counts as consumed even when
        	// a guard skipped the work.
        	result = true;
        }
        else {
        	result = super.onContextItemSelected(item);
        }

        return (result);
    }

	/**
	 * Negative positions, such as a click on a row being removed, are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position >= 0) {
			playTrackAt(position);
		}
	}

	/**
	 * Adds entries only for a valid position; the track info entry needs a non-null item, and the
	 * ringtone entry also needs a phone-capable device, since a ringtone cannot be used without
	 * one.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem info = playlist.getItem(position);
			if (info != null) {
				menu.setHeaderTitle(info.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
			    menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
			    menu.add(MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
			    menu.add(MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
			    menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Play hands the playlist to the service before starting it, so the service plays this list at
	 * the current index, or 0 with no playlist. Pause and stop only send intents.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			final int id = view.getId();
	        if (id == R.id.play) {
	            if (audioService != null) {
	        		audioService.setPlaylist(playlist);
	        		audioService.playerType = 3;
	            	Intent intent = new Intent(audioService.getPlayAction(), null, Radio187111.this, audioService.getClass());
	            	intent.putExtra("com.mivorio.dev647204.app656641.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
	            	intent.putExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 3);
	                startService(intent);
	            }
	        }

	        else if (id == R.id.pause) {
	            if (audioService != null) {
	            	Intent intent = new Intent(audioService.getPauseAction(), null, Radio187111.this, audioService.getClass());
	                startService(intent);
	            }
	        }

	        else if (id == R.id.stop) {
	            if (audioService != null) {
	            	Intent intent = new Intent(audioService.getStopAction(), null, Radio187111.this, audioService.getClass());
	                startService(intent);
	            }
	        }

	        else if (id == R.id.prev) {
                // When the service plays this playlist it moves the track; otherwise only the
                // local selection moves and the list is redrawn, without starting playback.
                if (isPlayingPlaylist()) {
                	Intent intent = new Intent(audioService.getPreviousAction(), null, Radio187111.this, audioService.getClass());
                    startService(intent);
                }
                else {
                	if (playlist != null) {
                		playlist.previous();

                		// Notify that the current track has changed
                		RecyclerView.Adapter adapter = recyclerView.getAdapter();
                		if (adapter != null) {
                			adapter.notifyDataSetChanged();
                		}
                	}
                	else {
                	    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                	}
                }
	        }

	        else if (id == R.id.next) {
	            if (isPlayingPlaylist()) {
                	Intent intent = new Intent(audioService.getNextAction(), null, Radio187111.this, audioService.getClass());
                    startService(intent);
	            }
	            else {
	            	if (playlist != null) {
	            		playlist.advance(Playlist.AdvanceReason.MANUAL);

                		// Notify that the current track has changed
                		RecyclerView.Adapter adapter = recyclerView.getAdapter();
                		if (adapter != null) {
                			adapter.notifyDataSetChanged();
                		}
	            	}
                	else {
                	    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                	}
	            }
	        }

	        else if (id == R.id.indicator_shuffle) {
	        	Playlist.ShuffleMode shuffleMode = getShuffleMode();
	        	if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
	        		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
	        	}
	        	else {
	        		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	        	}
	        }	        

	        else if (id == R.id.indicator_repeat) {
	        	// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a missing
	        	// playlist or mode counted as OFF; for example ONE_TRACK becomes ALL_TRACKS with
	        	// the repeating_all_songs toast.
	        	Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	            switch (repeatMode) {
	            case OFF :
	        		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
	            	break;
	            case ONE_TRACK :
	        		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
	            	break;
	            case ALL_TRACKS :
	        		setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
	            	break;
	            	default :
	            		break;
	            }
	        }	        
		}
	}

    /**
     * The gate for most service-driven UI work: true only when both exist and the service's
     * playlist matches this screen's.
     */
    private boolean isPlayingPlaylist() {
    	boolean playing = false;
    	if (audioService != null && playlist != null) {
    		playing = playlist.matches(audioService.getPlaylist());
    	}
    	return playing;
    }

    /**
     * Before API 23 write-settings access was granted at install, so only newer versions need the
     * runtime check.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A PHONE_TYPE_NONE device counts as having no telephony; if the TelephonyManager is
     * unavailable the method assumes telephony is present.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            hasTelephony = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasTelephony;
    }

    /**
     * Remembers the request and offers to open the system write-settings screen for this package
     * with request code 50; onActivityResult resumes the request from the pending fields when the
     * user returns.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;

        showChoiceDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // The same listener serves both buttons, so the button id in which picks the
                    // branch.
                    switch (which) {
                        // Positive button - open the write settings screen
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev647204.app656641"));
                            startActivityForResult(intent, 50);
                            break;
                        }

                        // Negative button - cancel
                        case DialogInterface.BUTTON_NEGATIVE:
                        default: {
                             pendingRingtoneType = -1;
                             pendingTrackIndex = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Once write-settings access is held, it checks the storage permission: granted means set the
     * sound now and clear the pending fields, otherwise ask the user, using the sound type as the
     * request code. If the system says a rationale is due, a choice dialog comes first.
     */
    private void setRingtoneWithPermission(int type, int trackIndex) {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            // Positive button - request the permission
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio187111.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRingtoneType);
                                break;
                            }

                            // Negative button - cancel
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else {
            switch (type) {
                case MENU_RINGTONE:
                    setRingtoneForType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_NOTIFICATION_SOUND:
                    setRingtoneForType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_ALARM_SOUND:
                    setRingtoneForType(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * An empty grantResults array, which happens when the request is interrupted, counts as a
     * denial. The pending fields are cleared after every result, including request codes that go
     * to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MENU_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case MENU_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case MENU_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

	/**
	 * Request code 50 is the write-settings screen; if access was granted and a request is
	 * pending, it goes through setRingtoneWithPermission again, which may still have to ask for
	 * storage.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A background colour of -1 means no swatch was found, so the control bar keeps its colour;
	 * the text colour is always passed on.
	 */
	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor) {
		if (bgColor != -1) {
			swatchColor = bgColor;
	        LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
	        if (layout != null) {
	        	layout.setBackgroundColor(swatchColor);
	        }
		}
		applyToolbarTheme(textColor);
	}

	/**
	 * -1 asks for the theme's control colour derived from the toolbar colour; if no toolbar theme
	 * attribute resolves, it returns 0 and textColor keeps its previous value. SRC_IN replaces the
	 * icon pixels with the colour while keeping their alpha.
	 */
	private void applyToolbarTheme(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                 this.textColor = ThemeUtils.getControlColor(ThemeUtils.getToolbarColor(this, toolbarTheme));
            }
        }
        else {
        	this.textColor = textColor;
        }

        // The accent defaults to the text colour and becomes the theme tint when a toolbar theme
        // exists.
        accentColor = this.textColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
        	accentColor = ThemeUtils.getTintColor(ThemeUtils.getToolbarColor(this, theme), this.textColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
        	imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
        	imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
        	textView.setTextColor(this.textColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
        	textView.setTextColor(this.textColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
        	imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
	}

    /**
     * Builds a shareable sentence for one item. With title T, artist A and year Y but no album, it
     * gives "T (A, Y)", followed by " " and the URI when the item shows URLs. With no title it
     * falls back to the bare URI. An empty result, including for a null item, returns "" instead
     * of a listening_to string.
     */
    private String describeTrack(AudioItem info) {
		String text = "";
    	if (info != null) {
    		text = info.title;
    		if (text != null && text.length() > 0) {
	    		String artist = info.artist;
	    		String album = info.album;
	    		String year = info.year;
	    		boolean hasArtist = artist != null && artist.length() > 0;
	    		boolean hasAlbum = album != null && album.length() > 0;
	    		boolean hasYear = year != null && year.length() > 0;
	    		if (hasArtist || hasAlbum || hasYear) {
		    		text += " (";
		    		if (hasArtist) {
		    			text += artist;
		    			if (hasAlbum) {
		    				text += ", " + album;				    			
		    			}
		    			if (hasYear) {
		    				text += ", " + year;					    			
		    			}
		    		}
		    		else if (hasAlbum) {
		    			text += album;
		    			if (hasYear) {
		    				text += ", " + year;					    			
		    			}
		    		}
		    		else if (hasYear) {
		    			text += year;					    			
		    		}
		    		text += ")";
	    		}
	    		if (info.showsUrl()) {
	    			if (text.length() > 0) {
		    			text += " ";
	    			}
	    			text += info.uri;
	    		}
    		}
    		else {
    			String url = info.uri;
    			if (url != null && url.length() > 0) {
	    			text = info.uri;
    			}
    			else {
    				text = "";
    			}
    		}
    	}
    	return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    	}
    }

    /**
     * Applies playlist manager results: loaded and expanded playlists replace this screen's
     * playlist, a not-loaded result triggers an expansion, and an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		
    		String action = intent.getAction();
    		if ("com.mivorio.dev647204.app656641.Radio187111.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service should take the new playlist is decided before the field is
                // replaced, while matches still compares against the old one; the service takes it
                // if it has no playlist or was playing this screen's.
                boolean updateService = false;
                if (audioService == null) {
                    updateService = false;
                }
                else if (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)) {
                    updateService = true;
                }

        		// Reloaded playlists always start with repeat OFF but keep the current shuffle
        		// mode.
        		Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        		Playlist.ShuffleMode shuffleMode = getShuffleMode();
    			Playlist readPlaylist = Radio187111_PlaylistManager.getCurrentPlaylist();
                if (readPlaylist != null) {
                    playlist = readPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);
                    setupPlaylistAdapter();
                    // A loaded playlist is saved right back, so the current index and modes set
                    // here reach the JSON file.
                    savePlaylist();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();

                    // Restores the paused blink when the service turns out to be paused on this
                    // playlist.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                        	blinker.start();
                        }
                    }
                }
    		}
    		else if ("com.mivorio.dev647204.app656641.Radio187111.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
    			// When the manager reports nothing loaded, the list is rebuilt by expanding it
    			// from the resource arrays.
    			expandPlaylist();
    		}
    		else if ("com.mivorio.dev647204.app656641.Radio187111.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = false;
                if (audioService == null) {
                    updateService = false;
                }
                else if (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)) {
                    updateService = true;
                }

    			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    			Playlist.ShuffleMode shuffleMode = getShuffleMode();
    			Playlist readPlaylist = Radio187111_PlaylistManager.getCurrentPlaylist();
    			if (readPlaylist != null) {
                    playlist = readPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);
                    setupPlaylistAdapter();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

    			// The spinner stops even if no playlist could be read.
    			hideRefreshProgress();
    		}
    		else if (!"com.mivorio.dev647204.app656641.Radio187111.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
    				&& "com.mivorio.dev647204.app656641.Radio187111.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
                // constant; only ERROR_EXPANDING has an effect here.
                String value = intent.getStringExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS");
                if (value != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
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

    /**
     * Every broadcast is ignored unless the service is playing this screen's playlist, so another
     * playlist's activity does not change this UI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev647204.app656641.broadcast.STATE_CHANGED".equals(action)) {
                    String value = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.STATE");
                    int playerType = intent.getIntExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 0);
                    // isName is checked first so an unknown state string returns quietly instead
                    // of making valueOf throw.
                    if (!AudioService.PlaybackState.isName(value)) return;
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);
                    switch (state) {
                        // A new track is starting: the title is refreshed and the time and seek
                        // bar reset to 0:00 before the first position update.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            setPlayPauseVisible(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;

                        case Playing: {
                            updateNowPlaying();
                            setPlayPauseVisible(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        // Paused shows the play button and blinks the time display until play
                        // resumes or stops.
                        case Paused:
                            setPlayPauseVisible(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            setPlayPauseVisible(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // Only clear the status if it is not 'no track'
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }

                    // Refresh the list to reflect the new state
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev647204.app656641.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev647204.app656641.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev647204.app656641.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev647204.app656641.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String showTitle = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.NOW_PLAYING_TEXT");
                    // An empty now-playing text shows the no_track placeholder; a non-empty text
                    // that arrives after a stop is shown blank unless the title already reads
                    // no_track.
                    if (showTitle == null || showTitle.length() == 0) {
                        showTitle = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                showTitle = "";
                            }
                        }
                    }
                    setTrackTitle(showTitle);
                } else if (!"com.mivorio.dev647204.app656641.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev647204.app656641.broadcast.ERROR".equals(action)) {
                    String value = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.ERROR_MESSAGE");
                    if (value != null) {
                        setTrackTitle(value);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		if ("com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_SET".equals(action)) {
    		}
    		else if ("com.mivorio.dev647204.app656641.SetRingtoneService.ERROR".equals(action)) {
    		}

    	}
    }

    /**
     * On connect it takes the service, refreshes the UI, then reconciles playlists: an empty
     * service gets this screen's list, and a service already playing a matching list has its copy
     * adopted by the screen and the adapter. On a fresh start it may auto-play track 0.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        	// serviceBound is set only here; onStop also unbinds a binding still waiting for
        	// its connection.
        	audioService = (AudioService)((ServiceBinder) service).serviceReference.get();

        	// Set only here, not in bindService, so serviceStarting covers the window until the
        	// connection arrives.
        	serviceBound = true;

            updateNowPlaying();
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                    	blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
            	if (currentPlaylist == null || currentPlaylist.size() == 0) {
            		audioService.setPlaylist(playlist);
            		audioService.playerType = 3;
        			audioService.setAutoPlay(false);
            	}
            	else if (playlist.matches(currentPlaylist)) {
            		// Retain a reference to the (possibly updated) audio service playlist
        			playlist = currentPlaylist;
            		audioService.playerType = 3;
        			audioService.setAutoPlay(false);
        			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        			if (adapter != null) {
        				adapter.setPlaylist(currentPlaylist);
        			}
            	}
            	
            	if (firstStart) {
                	// Go ahead and start playing the now-loaded list
                	if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist())) {
                		playTrackAt(0);
                	}
                	firstStart = false;
            	}
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        	// Only the flag is cleared; audioService keeps its last reference.
        	serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        	// Opens this screen's cache index file as soon as the cache service connects.
        	cacheService = (AudioCacheService)((ServiceBinder) service).serviceReference.get();
        	cacheBound = true;
        	cacheService.openCache("Radio187111_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        	cacheBound = false;
        	cacheManager = null;
        }
    };

    // Toggles the time display on and off while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick flips the time display between visible and invisible, so two ticks make one
        // full blink; the tick rate is set by BlinkTimer.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    // Keeps the given playlist in step with the one the audio service is playing
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                // Playlist.prepare is called before the comparisons below.
                Playlist.prepare();
                // Both callers assign newPlaylist to the playlist field just before calling, so
                // this compares the service's list with the incoming one.
                if (!currentPlaylist.isEqualTo((Object) playlist)) {
                    if (!currentPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        // Find the playing item in the new playlist
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                // Try finding the item by URL instead
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.state = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Asks the manager to read the saved JSON and passes the maximum age in milliseconds; the
     * outcome returns as a loaded or not-loaded broadcast.
     */
    private void loadPlaylist(long duration) {
		// Start up the playlist manager to load the old list off disk
	    Intent intent = new Intent("com.mivorio.dev647204.app656641.Radio187111.PlaylistManager.action.LOAD", null, this, Radio187111_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", "Radio187111_playlist.json");
		intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.MAX_AGE_MILLISECS", duration);
	    startService(intent);
    }

    /**
     * Set up the {@link android.support.v7.widget.RecyclerView.Adapter} that backs this
     * RecyclerView.
     */
    void setupPlaylistAdapter() {
        if (null != recyclerView)
        {
        	if (recyclerView.getAdapter() == null) {
        		recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio187111));
        	}
        	else {
        		// Update the adapter if there is one
        		RecyclerView.Adapter adapter = recyclerView.getAdapter();
        		if (adapter != null) {
                	((PlaylistAdapter) adapter).setPlaylist(playlist);
        		}
        	}

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                final int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

        	// Only one of this method and onServiceConnected performs the auto-play, because
        	// whichever runs with both a playlist and a service clears firstStart.
        	if (this.firstStart) {
        		if (playlist != null && audioService != null) {
        			// If the audio service is loading or paused, make sure the correct playlist is loaded
        			boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
        			if (audioService.isStopped() || audioService.isPaused() && (!isSamePlaylist)) {
                    	// Go ahead and start playing the now-loaded list
                    	playTrackAt(0);
        			}
                	firstStart = false;
            	}
        	}
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; callers pass only the ringtone,
     * notification and alarm constants, and any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
    	String text = "";
        switch (type) {
	        case RingtoneManager.TYPE_RINGTONE:
	        	text = getString(R.string.ringtone);
	            break;
	        case RingtoneManager.TYPE_NOTIFICATION:
	        	text = getString(R.string.notification_sound);
	            break;
	        case RingtoneManager.TYPE_ALARM:
	        	text = getString(R.string.alarm_sound);
	            break;
	        default:
        		throw new IllegalArgumentException("Invalid type: " + type);
        }
    	return text;
    }

    /**
     * The same click listener is used for OK and Cancel, so callers must switch on the button id;
     * dismissing by back goes to the separate cancel listener.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
        	.setMessage(message)
        	.setPositiveButton(android.R.string.ok, clickListener)
        	.setNegativeButton(android.R.string.cancel, clickListener)
        	.setOnCancelListener(cancelListener)
        	.create()
            .show();
    }

    /**
     * Hands the playlist to the manager through its static current-playlist slot before starting
     * the save, so the service has it when the intent arrives.
     */
    private void savePlaylist() {
		// Start up the playlist manager to save the list to disk
	    Intent intent = new Intent("com.mivorio.dev647204.app656641.Radio187111.PlaylistManager.action.SAVE", null, this, Radio187111_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", "Radio187111_playlist.json");
	    Radio187111_PlaylistManager.setCurrentPlaylist(playlist);
	    startService(intent);
    }

    /**
     * Seeds the manager with an empty playlist carrying this screen's path and modes, and passes
     * the four resource array ids plus SAVE_AFTER_EXPANDING=true; the result returns as an
     * expanded or error broadcast. The spinner starts right away.
     */
    private void expandPlaylist() {
		// Start up the playlist manager to expand the list
	    Intent intent = new Intent("com.mivorio.dev647204.app656641.Radio187111.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio187111_PlaylistManager.class);

	    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
	    builder.path = "Radio187111/radio_playlist_656641_647204_187111";
	    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
	    builder.shuffleMode = getShuffleMode();
	    builder.repeatMode = Playlist.RepeatMode.OFF;
	    builder.ownerClassName = getClass().getName();
    	
	    Radio187111_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILES_RES_ID", R.array.Radio187111_track_files);
		intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio187111_track_titles);
		intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio187111_track_descriptions);
		intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio187111_track_types);
		intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", "Radio187111_playlist.json");
		intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	    startService(intent);

	    showRefreshProgress();
    }

    /**
     * If the menu item exists the spinner is attached now and the pending flag cleared; otherwise
     * the flag stays set for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
    	    MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
    	    refreshSpinning = false;
        }
        else  {
        	refreshSpinning = true;
        }
    }

    /**
     * Removing the action view restores the normal refresh icon; the pending flag is cleared in
     * either case.
     */
    void hideRefreshProgress() {
        if (refreshItem != null) {
       		MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshSpinning = false;
    }

    /**
     * For TRACK_INFO it fills the views from the trackInfo fields. For GETTING_INFO it starts the
     * fetch that suits the item: remote metadata for live streams whose URI is not lastBadHtml,
     * asset metadata for bundled files, and remote metadata for other URIs.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
    	if (id == DIALOG_TRACK_INFO) {
    		if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                	// An empty title shows the track_has_no_title text rather than a blank
                	// heading.
                	if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                		textView.setText(trackInfoTitle);
                	}
                	else {
                		textView.setText(getString(R.string.track_has_no_title));
                	}
                }

                View headerView = (View) trackInfoView.findViewById(R.id.artist_heading);
                View lineView = (View) trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section has a heading, a divider line and a text view, shown
                // together when its text is non-empty and all set to GONE otherwise; artist,
                // album, year, shoutcast and description follow the same pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                	if (headerView != null) {
                		headerView.setVisibility(View.VISIBLE);
                	}
                	if (lineView != null) {
                		lineView.setVisibility(View.VISIBLE);
                	}
                	if (textView != null) {
                		textView.setText(trackInfoArtist);
                		textView.setVisibility(View.VISIBLE);
                	}
                }
                else {
                	if (headerView != null) {
                		headerView.setVisibility(View.GONE);
                	}
                	if (lineView != null) {
                		lineView.setVisibility(View.GONE);
                	}
                	if (textView != null) {
                		textView.setVisibility(View.GONE);
                	}
                }

                headerView = (View) trackInfoView.findViewById(R.id.album_heading);
                lineView = (View) trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                	if (headerView != null) {
                		headerView.setVisibility(View.VISIBLE);
                	}
                	if (lineView != null) {
                		lineView.setVisibility(View.VISIBLE);
                	}
                	if (textView != null) {
                		textView.setText(trackInfoAlbum);
                		textView.setVisibility(View.VISIBLE);
                	}
                }
                else {
                	if (headerView != null) {
                		headerView.setVisibility(View.GONE);
                	}
                	if (lineView != null) {
                		lineView.setVisibility(View.GONE);
                	}
                	if (textView != null) {
                		textView.setVisibility(View.GONE);
                	}
                }

                headerView = (View) trackInfoView.findViewById(R.id.year_heading);
                lineView = (View) trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                	if (headerView != null) {
                		headerView.setVisibility(View.VISIBLE);
                	}
                	if (lineView != null) {
                		lineView.setVisibility(View.VISIBLE);
                	}
                	if (textView != null) {
                		textView.setText(trackInfoYear);
                		textView.setVisibility(View.VISIBLE);
                	}
                }
                else {
                	if (headerView != null) {
                		headerView.setVisibility(View.GONE);
                	}
                	if (lineView != null) {
                		lineView.setVisibility(View.GONE);
                	}
                	if (textView != null) {
                		textView.setVisibility(View.GONE);
                	}
                }

                headerView = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = (View) trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                	if (headerView != null) {
                		headerView.setVisibility(View.VISIBLE);
                	}
                	if (lineView != null) {
                		lineView.setVisibility(View.VISIBLE);
                	}
                	if (textView != null) {
                		textView.setText(trackInfoShoutcast);
                		textView.setVisibility(View.VISIBLE);
                	}
                }
                else {
                	if (headerView != null) {
                		headerView.setVisibility(View.GONE);
                	}
                	if (lineView != null) {
                		lineView.setVisibility(View.GONE);
                	}
                	if (textView != null) {
                		textView.setVisibility(View.GONE);
                	}
                }

                headerView = (View) trackInfoView.findViewById(R.id.description_heading);
                lineView = (View) trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                	if (headerView != null) {
                		headerView.setVisibility(View.VISIBLE);
                	}
                	if (lineView != null) {
                		lineView.setVisibility(View.VISIBLE);
                	}
                	if (textView != null) {
                		textView.setText(trackInfoDescription);
                		textView.setVisibility(View.VISIBLE);
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                        	final ScrollView scroller = scrollView;
                        	// The scroll is posted so it runs after the dialog has laid out, when
                        	// the restored offset can be applied.
                        	scrollView.post(new Runnable() {
                        	        public void run() {
                        	        	scroller.scrollTo(0, trackInfoScrollY);
                        	        }
                            });
                        }
                	}
                }
                else {
                	if (headerView != null) {
                		headerView.setVisibility(View.GONE);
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
    	else if (id == DIALOG_GETTING_INFO) {
	    	final AudioItem item = trackInfoItem;
	    	if (item != null) {
		       	// Live streams that already returned no info are not fetched again; they go
		       	// straight to showTrackInfo with the empty sentinel.
		       	if (item.trackType.isLiveStream()) {
			    	// A live stream whose URL equals lastBadHtml skips the network fetch and shows
			    	// the dialog with ShoutcastInfo.empty().
			    	if (hasNewHtml(item.uri)) {
				    	trackInfoItem = item;
		    			// Fetch the stream's current info
				    	RemoteTrackInfoTask task = new RemoteTrackInfoTask(new TrackInfoTaskCallback() {
					        @Override
					        public void onTrackInfo(ShoutcastInfo info) {
					            showTrackInfo(item, info);
					        }

				            @Override
				            public void trackBad(String message) {
				            	// Failure work is posted through the handler so the dialog is
				            	// removed and the toast shown on the handler's looper thread.
				            	if (handler != null) {
				                	handler.post(new Runnable() {
				                        public void run() {
				                        	removeDialog(DIALOG_GETTING_INFO);
				                            Toast.makeText(Radio187111.this, getString(R.string.error_getting_track_info), Toast.LENGTH_LONG).show();
				                        }
				                    });
				            	}
				            }
					    });
						trackInfoTask = task;
					    task.execute(new String[] { item.uri });
			    	}
			    	else {
			            showTrackInfo(item, ShoutcastInfo.empty());
			    	}
		       	}
		       	else {
		    	   	// Remember it for showing the dialog
                    trackInfoItem = item;

    		    	TrackInfoTaskCallback listener = new TrackInfoTaskCallback() {
				        @Override
				        public void onTrackInfo(ShoutcastInfo info) {
				            showTrackInfo(item, info);
				        }

			            @Override
			            public void trackBad(String message) {
			            	if (handler != null) {
			                	handler.post(new Runnable() {
			                        public void run() {
			                        	removeDialog(DIALOG_GETTING_INFO);
			                            Toast.makeText(Radio187111.this, getString(R.string.no_track_info), Toast.LENGTH_LONG).show();
			                        }
			                    });
			            	}
			            }
				    };

                    // Asset items are opened from the playlist folder inside the APK assets; for
                    // example, folder F and URI a.mp3 open F/a.mp3, and an empty or missing folder
                    // uses the URI as it is.
                    if (item.isAsset())
                    {
				    	AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoTask = task;

                        try {
                            String filename = item.uri;
                            String assetPath = playlist != null ? playlist.folder : null;
                            if (assetPath != null && !"".equals(assetPath))
                            {
                                filename = assetPath + "/" + filename;
                            }
    						// Read the metadata from the asset file
    						task.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
						}
						catch (IOException e) {
	                        // An asset that cannot be opened ends the request: the pending fields
	                        // are cleared and the spinner is replaced by the no_track_info toast.
	                        e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_INFO);
                                        Toast.makeText(Radio187111.this, getString(R.string.no_track_info), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
						}
                    }
                    else
                    {
				    	RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        trackInfoTask = task;
					    task.execute(new String[] { item.uri });
                    }
			    }
	    	}
	    	else if (handler != null) {
	    		// With no pending item there is nothing to fetch, so the spinner is removed and an
	    		// error toast shown.
	    		handler.post(new Runnable() {
	    			public void run() {
	    				removeDialog(DIALOG_GETTING_INFO);
	    				Toast.makeText(Radio187111.this, getString(R.string.error_getting_track_info), Toast.LENGTH_LONG).show();
	    			}
	    		});
	    	}
    	}
    }

    /**
     * A null URL returns false, which makes callers skip the fetch.
     */
    private boolean hasNewHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Checks whether the cache service's file for this URL exists on disk; without a bound cache
     * service or with an empty URL it returns false.
     */
    private boolean isCachedFile(String url) {
        boolean isCached = false;
        if (cacheService != null) {
	    	if (url != null && url.length() > 0) {
	            File file = new File(cacheService.getPath(url));
	            isCached = file.exists();
	    	}
        }        	
        return isCached;
    }
    
    /**
     * Applies the mode to both the screen's playlist and the service's, which may be different
     * objects, and stores its name under PLAYLIST_MODE in the shared audio preferences. A toast
     * appears only for non-empty text, so menu callers pass null to stay quiet.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, final String toast) {
    	if (playlist != null) {
    		playlist.shuffleMode = mode;
    	}
    	
    	Playlist currentPlaylist = null;
    	if (audioService != null) {
    		currentPlaylist = audioService.getPlaylist();
    	}
    	if (currentPlaylist != null) {
    		currentPlaylist.shuffleMode = mode;
    	}

        SharedPreferences settings = getSharedPreferences("com.mivorio.dev647204.app656641.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
    		SharedPreferences.Editor edit = settings.edit();
    		if (edit != null) {
    			edit.putString("PLAYLIST_MODE", mode.name());
    			edit.commit();
    		}
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * The service applies the mode through its own setter, while the local playlist field is set
     * directly; the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, final String toast) {
    	if (audioService != null) {
    		audioService.setRepeatMode(mode);
    	}
    	if (playlist != null) {
    		playlist.repeatMode = mode;
    	}

        SharedPreferences settings = getSharedPreferences("com.mivorio.dev647204.app656641.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
    		SharedPreferences.Editor edit = settings.edit();
    		if (edit != null) {
    			edit.putString("REPEAT_MODE", mode.name());
    			edit.commit();
    		}
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Creates the reusable toast on first use and afterwards only changes its text; null or empty
     * messages are ignored.
     */
    private void showToast(final String message) {
        // set a message
        if (message != null && message.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
		        toast.setText(message);
		        toast.show();
            }
        }
    }

    /**
     * Clears the pending request at once and then, on the handler's looper, replaces the spinner
     * with the info dialog. The ShoutcastInfo.empty() sentinel is compared by identity. With info,
     * the title becomes the item title, a blank line, and the song title, and the stream block
     * lists status, listeners, peak, maximum and bitrate. After showing an empty result for a new
     * URI, that URI is recorded as lastBadHtml.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
    	trackInfoTask = null;
    	trackInfoItem = null;
    	if (handler != null) {
	    	handler.post(new Runnable() {
	            public void run() {
	            	removeDialog(DIALOG_GETTING_INFO);
	    	    	if (info != null && info != ShoutcastInfo.empty()) {
	    	    		String newline = System.getProperty("line.separator");
	    	    		if (info.getSongTitle().length() > 0) {
	    	    			trackInfoTitle = item.title + newline + newline + info.getSongTitle();
	    	    		}
	    	    		else {
	    	    			trackInfoTitle = item.title;
	    	    		}
	    	    		// A non-zero status counts as online; each of the five values goes on its
	    	    		// own line, joined with the platform line separator.
	    	    		trackInfoShoutcast = (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline +
	    	    				getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
	    	    				getString(R.string.metadata_peak_listeners, info.peakListeners ) + newline +
	    	    				getString(R.string.metadata_max_listeners, info.maxListeners ) + newline +
	    	    				getString(R.string.metadata_bitrate, info.bitrate);
	    	    	}
	    	    	else {
	    	    		trackInfoTitle = item.title;
	    	    		trackInfoShoutcast = "";
	    	    	}
	    	    	// Metadata fetched here never fills artist, album or year, so those sections
	    	    	// are hidden; the description comes from the playlist item.
	    	    	trackInfoArtist = "";
	    	    	trackInfoAlbum = "";
	    	    	trackInfoYear = "";
	    	    	trackInfoDescription = item.description;
	    			trackInfoScrollY = 0;

			    	showingTrackInfo = true;
			        showDialog(DIALOG_TRACK_INFO);
			    	if ((info == null || info == ShoutcastInfo.empty()) && hasNewHtml(item.uri)) {
			    		lastBadHtml = item.uri;
			    	}
	            }
	    	});
    	}
    }

    /**
     * Looks the time view up lazily, because onStop and recreation can leave the field null.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
        	currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
        	currentTimeView.setText(text);
        }
    }

    /**
     * The pause button is shown only when visible is true and the service is playing this
     * playlist; in every other case the play button is shown instead. For example, visible=true
     * while another playlist plays still shows play.
     */
    private void setPlayPauseVisible(boolean visible) {
    	boolean isPlaying = visible && isPlayingPlaylist();

        if (playButton == null) {
        	playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
        	if (isPlaying) {
                playButton.setVisibility(View.GONE);        		
        	}
        	else {
                playButton.setVisibility(View.VISIBLE);       		
        	}
        }
        if (pauseButton == null) {
        	pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
        	if (isPlaying) {
        		pauseButton.setVisibility(View.VISIBLE);
        	}
        	else {
                pauseButton.setVisibility(View.GONE);
        	}
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the text is still saved and
     * compared later.
     */
    private void setTrackTitle(String text) {
    	statusText = text;

        if (titleView == null) {
        	titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
        	titleView.setText(text);
        }
    }

	/**
	 * Does nothing unless the service plays this playlist. The title is rewritten only when
	 * titleView was dropped, after onStop or playTrackAt. A position of -1 shows 0:00, and while
	 * playing the ticker is restarted one second later.
	 */
	void updateNowPlaying() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.isActive()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

                // Keep updating the position while playing
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Removing first keeps a single ticker chain running, however often this
                        // method is called.
                        currentTimeView.removeCallbacks(progressTicker);
                        currentTimeView.postDelayed(progressTicker, 1000L);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            // Update ui
            boolean isPlaying = audioService.isPlaying();
            setPlayPauseVisible(isPlaying);
        }
    }

    /**
     * Refreshes the seek bar and time, then re-posts itself every 1000 ms while the service is
     * playing; it posts on the seek bar when there is one and on the time view otherwise, which is
     * why onStop removes it from both.
     */
    private Runnable progressTicker = new Runnable() {
        public void run() {
        	if (audioService != null)
        	{
	            if (seekBar != null) {
	                int seekPosition = audioService.getPosition();
	                if (seekPosition != -1) {
	    	    		seekBar.setProgress(seekPosition);
	                    setTimeText(TimeFormatter.format(seekPosition));
	                }
	                else {
	    	    		seekBar.setProgress(seekPosition);
	                    setTimeText("0:00");
	                }

                    // Keep updating the position while playing
                    if (audioService.isPlaying()) {
                		seekBar.postDelayed(progressTicker, 1000L);
                    }
	            }
	            else
	            {
	                int seekPosition = audioService.getPosition();
	                if (seekPosition != -1) {
	                    setTimeText(TimeFormatter.format(seekPosition));
	                }
	                else {
	                    setTimeText("0:00");
	                }

                    // Keep updating the position while playing
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressTicker, 1000L);
                    }
	            	
	            }
        	}
        }
    };

    /**
     * Sets the playlist's current index, and when the adapter has an item there, hands the
     * playlist to the service and sends play with that index. With no adapter or no item at the
     * index, nothing is sent.
     */
    private void playTrackAt(int index) {
    	if (playlist != null) {
            playlist.setCurrentIndex(index);
    	}

        AudioItem info = null;
        RecyclerView.Adapter base = recyclerView.getAdapter();
        if (base != null) {
        	info = (AudioItem) ((PlaylistAdapter)base).getItem(index);
        }

        if (info != null) {
            if (audioService != null) {
        		audioService.setPlaylist(playlist);
        		audioService.playerType = 3;
    			audioService.setAutoPlay(false);
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Radio187111.this, audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev647204.app656641.extra.TRACK_INDEX", index);
                startService(serviceIntent);

                // Dropping the title view makes the next updateNowPlaying rewrite the title for
                // the new track.
                titleView = null;
                // If the service was not bound yet, it is bound with the same play intent, and
                // onServiceConnected refreshes the UI; otherwise the UI is refreshed now.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * Requires mounted external storage, a playlist, and a valid index with an item. Live streams
     * are refused with the sound type's name, and a ringtone also needs a phone. The work is done
     * by SetRingtoneService, which gets the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setRingtoneForType(int index, int type) {
    	// Only allow setting the track if external storage is available
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
        	if (playlist != null) {
        		AudioItem selItem = null;
        		if (playlist.isValidIndex(index)) {
        			selItem = playlist.getItem(index);
        		}
        		if (selItem != null) {
        			if (selItem.trackType.isLiveStream()) {
        				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        			}
        			// A ringtone needs a phone
        			else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
        				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        			}
        			else {
        				Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
        				ringtoneIntent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.AUDIO_ITEM", selItem);
        				ringtoneIntent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        				ringtoneIntent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_TYPE", type);
        				startService(ringtoneIntent);
        			}
        		}
        		else {
        			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        		}
        	}
        	else {
        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        	}
        }
        else {
        	Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reconciles cache entries with playback state in the background and redraws the list on the
     * UI thread if anything changed; activity must be assigned before execute, because
     * doInBackground reads it without a check.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio187111 activity;

        @Override
        protected final void onPostExecute(Object object) {
	        Boolean changed = (Boolean) object;

	        // A cancelled task still reaches here, but skips the redraw so a stopped screen is not
	        // touched.
	        if (!isCancelled() && changed) {
	    		if (activity.recyclerView != null) {
	        		// Notify that the cache state has changed
	        		RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
	        		if (adapter != null) {
	        			adapter.notifyDataSetChanged();
	        		}
	    		}
        	}
        }
        
        @Override
        protected final void onCancelled() {
        }
                
        @Override
	    protected final Object doInBackground(Object[] params) { 
        	boolean changed = false;
        	
        	// Both a playlist and a bound cache service are needed; otherwise it reports no
        	// change.
        	if (activity.playlist != null && activity.cacheService != null) {
	        	boolean autoDeletePinned = CachePreferences.isCachingEnabled();
	        	boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

	        	if (activity.audioService != null) {
	        		boolean isSamePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());

	        		// For a different playlist the current item is AudioItem.empty(), and the
	        		// current-item branches below are also guarded by isSamePlaylist.
	        		AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
		        	int itemCount = activity.playlist.size();
	    	    	for (int index = 0; index < itemCount; index++) {
	    	    		// Cancellation is checked for every item, so onStop's cancel ends the loop
	    	    		// within one iteration.
	    	    		if (isCancelled()) break;
	    	    		
	    	    		AudioItem info = activity.playlist.getItem(index);
	    	    		if (info != null) {
	        	    		String url = info.uri;
	        	    		boolean isCurrentItem = info.matches(currentItem);

    	        			if (activity.cacheService.contains(url)) {
	        	    			CacheItem item = activity.cacheService.getItem(url);
	        	    			if (item.cached) {
	        	    				// A cached entry keeps its downloaded flag only when caching
	        	    				// is enabled and its file exists on disk; otherwise the flag
	        	    				// is cleared.
	        	    				boolean pin = (autoDeletePinned && activity.isCachedFile(url));
	        	    				if (!pin) {
			        	    			activity.cacheService.setDownloaded(url, false);
			        	    			changed = true;
	        	    				}
	        	    			}
	        	    			
	        	    			CacheItem.CacheState state = item.state;
	        		    		// With auto-download on, queued downloadable non-live items are
	        		    		// started without autoplay, and a playing or streaming state on
	        		    		// any item other than the current one is reset to STOPPED.
	        		    		if (autoDownload && state == CacheItem.CacheState.QUEUED) {
			                		if (info.isDownloadable() && !info.trackType.isLiveStream()) { 
		                            	activity.cacheService.download(info.uri, false, false);
			                        }
	        		    		}
	        		    		else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && !(isSamePlaylist && isCurrentItem)) {
			        	    		activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
			        	    		changed = true;
	        		    		}
	        	    		}
	        	    		// The current item is then marked STREAMING, PLAYING or PAUSED to
	        	    		// match the service, which overrides the reset above.
	        	    		if (isSamePlaylist && isCurrentItem) {
	        	            	if (activity.audioService.isPlaying()) {
	        	                	if (activity.audioService.isStreaming()) {
	        	                		activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
		        	    				changed = true;
	        	                	}
	        	                	else {
	        	                		activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
		        	    				changed = true;
	        	                	}
	        	            	}
	        	            	else if (activity.audioService.isPaused()) {
	        	            		activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
	        	    				changed = true;
	        	            	}
	        	    		}
	    	    		}
	    	    	}
	        	}
	        	else {
		        	// Without a service there is no playback state to mirror, so only the
		        	// downloaded-flag pass runs.
		        	int itemCount = activity.playlist.size();
	    	    	for (int index = 0; index < itemCount; index++) {
	    	    		if (isCancelled()) break;
	    	    		
	    	    		AudioItem info = activity.playlist.getItem(index);
	    	    		if (info != null) {
	        	    		String url = info.uri;
	        	    		if (activity.cacheService.contains(url)) {
	        	    			CacheItem item = activity.cacheService.getItem(url);
		        	    		if (item.cached) {
		        	    			boolean pin = (autoDeletePinned && activity.isCachedFile(url));
		        	    			if (!pin) {
			        	    			activity.cacheService.setDownloaded(url, false);
			        	    			changed = true;
		        	    			}
		        	    		}
	        	    		}
	    	    		}
	    	    	}
	        	}
        	}

        	return new Boolean(changed);
        }
    }

    /**
     * Takes the mode from the screen's playlist first, then from the service, and falls back to
     * SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
	        if (playlist != null) {
	    		mode = playlist.shuffleMode;
	        }
	        else if (audioService != null) {
	        	mode = audioService.getShuffleMode();
	        }
	        else {
	        	mode = Playlist.ShuffleMode.SEQUENTIAL;
	        }
        }
        return mode;
    }
}
