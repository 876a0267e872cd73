/*
 * Runs a radio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, sends
 * play, pause, stop, previous and next requests to a bound AudioService as intents, and mirrors
 * the service's state through broadcast receivers. Expandable playlists travel through
 * Radio187104_PlaylistManager, which takes intents, answers with broadcasts and hands the playlist
 * over through its static setPlaylist and getPlaylist. When the service already holds a matching
 * playlist, the activity adopts that instance so both share one current track. onStart binds the
 * service and registers the receivers; onStop undoes both. Long-pressing a row offers ringtone
 * setting behind permission checks, sharing, track info and cache control.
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

public class Radio187104 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	// Theme info
	private String statusText;
	/**
	 * Last swatch color given to onToolbarSwatchReady other than -1; it is also painted as the
	 * background behind the controls.
	 */
	private int toolbarSwatchColor;

	private static boolean debugEnabled = true;
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Stays -1 until onCreate fills it from AppInfo.getThemeColor; the value is later passed to
	 * AppInfo.getAppName to build the fallback share text.
	 */
	int shareAppInfo = -1;

	// Major pieces of the UI
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	// Player controls
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;

	// Permission stuff
	private int pendingPermissionType = -1;
	/**
	 * Together with pendingPermissionType, remembers which ringtone kind and which playlist index
	 * are waiting on a permission answer. -1 in either means nothing is pending, and each decline,
	 * cancel or finished request resets both.
	 */
	private int pendingPermissionItem = -1;

	// State tracking
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * True when the track resources call for expansion by the playlist manager. It picks between
	 * the cache-or-expand path and building straight from resources, and it is kept across
	 * recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * Set only on a fresh start with no saved state. Whichever of onServiceConnected or
	 * refreshPlaylistView first sees both a playlist and the service may start track 0, and then
	 * clears it.
	 */
	private boolean startPlaybackPending;
	/**
	 * Takes the shuffle mode from this activity's playlist first, then from the service, and falls
	 * back to SEQUENTIAL when neither exists. Code that replaces the playlist calls it before
	 * swapping, so the old mode carries over.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		if (null == mode) {
			if (null != playlist) {
				mode = playlist.shuffleMode;
			} else {
				if (null != audioService) {
					mode = audioService.getShuffleMode();
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}
	/**
	 * True only when the service is known and holds a playlist that matches this activity's.
	 * Receivers and button handlers use it to ignore playback that belongs to some other playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		return null != audioService && null != playlist && playlist.matches(audioService.getPlaylist());
	}
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the track info dialog. onSaveInstanceState captures it and onPrepareDialog
	 * replays it after layout.
	 */
	int trackInfoScrollY;
	/**
	 * True while the track info dialog is open; both its OK button and its cancel listener clear
	 * it.
	 */
	boolean showingTrackInfo;
	/**
	 * Item whose info is being fetched. It is non-null while the progress dialog should be up,
	 * which is why onSaveInstanceState stores it and onCreate treats its presence as a restart
	 * with a lookup pending.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running lookup, if any; the progress dialog's cancel listener and onDestroy cancel it.
	 */
	TrackInfoTask trackInfoTaskRunning;
	/**
	 * Last stream URI whose lookup came back with no metadata. isDifferentFromLastHtml compares
	 * against it so that URI is not fetched again.
	 */
	volatile String lastErrorHtml;
	/**
	 * Content view of the track info dialog, inflated once in onCreateDialog and reused both to
	 * fill the dialog and to read its scroll position.
	 */
	private View trackInfoView;
	/**
	 * A single toast reused by showToast.
	 */
	private Toast statusToast = null;

	// Color and animation state
	private int controlColor = -1 ^ 0x20000000;
	/**
	 * Both colors start at -1 ^ 0x20000000, which is 0xDFFFFFFF, until applyToolbarColors sets
	 * them. The accent becomes the control color, and then a tint from the toolbar theme when one
	 * is found.
	 */
	private int accentColor = -1 ^ 0x20000000;
	/**
	 * serviceBound turns true once onServiceConnected has run. serviceBinding marks that
	 * bindService has already been called, so onStart does not bind a second time.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	/**
	 * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Visibility to apply on the next blink tick; the blink runnable flips it after each tick.
	 */
	private boolean blinkVisible = false;
	private final Handler uiHandler = new Handler();
	/**
	 * Display rotation read in onCreate; it stays -1 if no display was available.
	 */
	private int lastRotation = -1;

	// Player type handed to the audio service for this activity.
	private static final int PLAYER_TYPE_RADIO = 3;

	// Services and receivers
	private AudioService audioService;
	/**
	 * Binding callbacks for AudioService. onStart and playTrack bind with this connection, and
	 * onStop unbinds it.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}

		// Takes the service from the binder, refreshes the now-playing area and resumes blinking
		// if this playlist is paused. It then reconciles the two playlists and applies any pending
		// auto-start.
		@Override public final void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder sb = (ServiceBinder)binder;
			audioService = (AudioService)sb.serviceReference.get();
			serviceBound = true;

			updateNowPlayingUi();
			if (null != audioService && isPlayingThisPlaylist()) {
				if (AudioService.PlaybackState.Paused == audioService.getPlaybackState()) {
					startBlinking();
				}
			}

			if (null != playlist && null != audioService) {
				Playlist activePlaylist = audioService.getPlaylist();
				// If the service already has tracks and they match ours, adopt the service's
				// instance so index and state changes made by either side are seen by both. The
				// adapter is pointed at that instance too.
				if (null != activePlaylist && 0 != activePlaylist.size()) {
					if (playlist.matches(activePlaylist)) {
						playlist = activePlaylist;
						audioService.playerType = PLAYER_TYPE_RADIO;
						audioService.setAutoPlay(false);

						PlaylistAdapter pa = (PlaylistAdapter)playlistView.getAdapter();
						if (null != pa) {
							pa.setPlaylist(activePlaylist);
						}
					}
				} else {
					// The service has no playlist or an empty one, so it takes this activity's.
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_RADIO;
					audioService.setAutoPlay(false);
				}
				if (startPlaybackPending) {
					// && binds tighter than ||. Track 0 starts when the service is stopped, or
					// when it is paused on a playlist that does not match ours. Playback that is
					// already running is left alone.
					if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist())) {
						playTrack(0);
					}
					startPlaybackPending = false;
				}
			}
		}
	};
	/**
	 * Registered in onStart and unregistered and nulled in onStop; the null check in onStart keeps
	 * it from being registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Applies player broadcasts to the controls, but only while the service plays this activity's
	 * playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if (isPlayingThisPlaylist()) {
				if ("com.mivorio.dev647204.app656641.broadcast.STATE_CHANGED".equals(intentAction)) {
					final String stateJson = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.STATE");
					intent.getIntExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 0);
					// isName guards the enum valueOf below, which throws for a string that names
					// no constant.
					if (!AudioService.PlaybackState.isName(stateJson)) return;
					final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateJson);
					switch (state) {
						// A new track is starting: show its title, switch to the pause button,
						// stop blinking and zero the seek bar and the time.
						case Preparing: {
							if (null != audioService) {
								setTrackTitle(audioService.getNowPlayingText()); // title of item or stream
							}

							updatePlayPauseButtons(true);
							stopBlinking();
							if (null != seekBar) {
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
						} break;
						// The title is cleared unless it already shows the no_track text.
						case Stopped: {
							resetSeekBar();
							updatePlayPauseButtons(false);
							stopBlinking();
							if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
						} break;
						case Playing: {
							updateNowPlayingUi();
							updatePlayPauseButtons(true);
							stopBlinking();
						} break;
						// Paused keeps the position, but the time text blinks until playback
						// resumes or stops.
						case Paused: {
							updatePlayPauseButtons(false);
							startBlinking();
						} break;
						default:
							break;
					}
					// The rows are redrawn after any state change so they reflect the new state.
					RecyclerView.Adapter pa = playlistView.getAdapter();
					if (null != pa) {
						pa.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev647204.app656641.broadcast.POSITION_CHANGED".equals(intentAction)) {
					if (null != seekBar) {
						// The position goes to the seek bar when one has been looked up, and it is
						// always shown as formatted time text.
						int seekPosition = intent.getIntExtra("com.mivorio.dev647204.app656641.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						int seekPosition = intent.getIntExtra("com.mivorio.dev647204.app656641.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(seekPosition));
					}
				} else if ("com.mivorio.dev647204.app656641.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
					String trackTitle = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.NOW_PLAYING_TEXT");
					// An empty text shows no_track. Otherwise, while the service is stopped, the
					// title is blanked unless the screen already shows no_track, matching what the
					// Stopped state does.
					if (null == trackTitle || 0 == trackTitle.length()) {
						trackTitle = getString(R.string.no_track);
					} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track))) {
						trackTitle = "";
					}
					setTrackTitle(trackTitle);
				} else if ("com.mivorio.dev647204.app656641.broadcast.ERROR".equals(intentAction)) {
					// A non-null error message replaces the title text.
					String errorMsg = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.ERROR_MESSAGE");
					if (null != errorMsg) {
						setTrackTitle(errorMsg);
					}
				}
			}
		}
	}

	/**
	 * Listens for the ringtone service's result broadcasts; it is registered in onStart and
	 * unregistered in onStop.
	 */
	private SetRingtoneReceiver ringtoneReceiver;

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev647204.app656641.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Registered in onStart for the playlist manager's broadcasts and unregistered in onStop.
	 */
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * On connect, keeps the cache service and asks it to load its saved state file. On disconnect,
	 * clears the bound flag and cacheLoader.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheLoader = null;
		}

		@Override public final void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder sb = (ServiceBinder)binder;
			cacheService = (AudioCacheService)sb.serviceReference.get();
			cacheServiceBound = true;
			cacheService.load("Radio187104_cache.dat");
		}
	};
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	private CacheHelper cacheLoader;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
		}
	}

	// The current playlist info for this player.
	private Playlist playlist;

	/**
	 * Reacts to the playlist manager's replies. A loaded or expanded playlist replaces the current
	 * one, a failed load starts expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev647204.app656641.Radio187104.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Previous playlist has been loaded from cache.
				boolean syncPlayerWithThis = null != audioService && (null == audioService.getPlaylist() || audioService.getPlaylist().matches(playlist));
				// syncPlayerWithThis was decided just above against the old playlist, before it is
				// replaced here. Repeat is reset to OFF, and the shuffle mode read from the old
				// playlist is kept.
				Playlist.RepeatMode playerMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist p = Radio187104_PlaylistManager.getPlaylist();
				if (null != p) {
					playlist = p;
					playlist.repeatMode = playerMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					// The loaded playlist, which now carries this screen's modes, is saved back
					// through the manager.
					savePlaylist();
					if (syncPlayerWithThis) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_RADIO;
					}
					updateNowPlayingUi();
					if (null != audioService && isPlayingThisPlaylist()) {
						if (AudioService.PlaybackState.Paused == audioService.getPlaybackState()) {
							startBlinking();
						}
					}
				}

			} else if ("com.mivorio.dev647204.app656641.Radio187104.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing usable was found in the cache, so build the playlist from the track
				// resources instead.
				expandPlaylist();
			} else if ("com.mivorio.dev647204.app656641.Radio187104.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// This follows the same steps as the loaded case but does not save here, because
				// expandPlaylist already asked the manager to save after expanding.
				boolean syncPlayerWithThis = null != audioService && (null == audioService.getPlaylist() || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode playerMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist p = Radio187104_PlaylistManager.getPlaylist();
				if (null != p) {
					playlist = p;
					playlist.repeatMode = playerMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (syncPlayerWithThis) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_RADIO;
					}
				}

				// Expansion has finished, so the spinner that expandPlaylist started is removed
				// whether or not a playlist came back.
				hideRefreshProgress();

			} else if (!"com.mivorio.dev647204.app656641.Radio187104.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev647204.app656641.Radio187104.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only the ERROR action passes the test above. The status string is parsed with
				// valueOf, and only ERROR_EXPANDING acts, by hiding the spinner.
				String extra = intent.getStringExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS");
				if (null != extra) {
					PlaylistStatus status = PlaylistStatus.valueOf(extra);
					switch (status) {
						case ERROR_EXPANDING: {
							hideRefreshProgress();
						} break;
						default:
							break;
					}
				}
			}
		}
	}

	// Hands the given playlist to the audio service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service's playlist matches the new one but has different contents, the
		// service's current item is located in the new playlist and selected there if found. A
		// service playlist that does not match at all is left untouched, and one that is absent is
		// simply replaced. The service's playback state is copied to the new playlist in both of
		// the first two cases.
		if (null != audioService && null != newPlaylist) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (null != servicePlaylist) {
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int matchingIndex = servicePlaylist.getCurrentIndex();
					// The service playlist's own index is trusted only while the item at it is the
					// service's current item. Otherwise the item is searched for in the new
					// playlist, first as an item and then by URI.
					if (-1 == matchingIndex || !AudioItem.areSame(servicePlaylist.getItem(matchingIndex), audioService.getCurrentItem())) {
						AudioItem matchingItem = audioService.getCurrentItem();
						if (null != matchingItem) {
							matchingIndex = newPlaylist.indexOf(matchingItem);
							if (-1 == matchingIndex) {
								matchingIndex = newPlaylist.indexOfUri(matchingItem.uri);
							}
						} else {
							matchingIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(matchingIndex)) {
						newPlaylist.setCurrentIndex(matchingIndex);
					}
				}
				newPlaylist.state = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = PLAYER_TYPE_RADIO;
		}
	}

	// Constants...
	private static final String LAST_BAD_7_HTML = "LastBad7Html";
	/**
	 * Bundle keys written by onSaveInstanceState and read back in onCreate.
	 */
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";
	/**
	 * These three values serve as the type passed to checkStoragePermissionThenSet and as the
	 * permission request code, which onRequestPermissionsResult matches again.
	 */
	private static final int PERMISSIONS_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
	private static final int PERMISSIONS_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
	private static final int PERMISSIONS_WRITE_EXTERNAL_STORAGE_ALARM = 3;
	/**
	 * Request code for the system write-settings screen. When it returns, onActivityResult resumes
	 * the pending ringtone job.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	// Context menu groups
	private static final int GROUP_SET_RINGTONE = 1;
	/**
	 * Context menu group ids. The group picks the action, and the item id carries the playlist
	 * position, which onContextItemSelected reads back.
	 */
	private static final int GROUP_SET_NOTIFICATION = 2;
	private static final int GROUP_SET_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_CACHE_AND_STREAM = 11;
	private static final int GROUP_CACHE_ONLY = 12;
	private static final int GROUP_CANCEL_CACHE = 13;
	private static final int GROUP_PLAY_TRACK = 14;
	private static final int GROUP_RESUME_TRACK = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_RESET = 18;
	private static final int GROUP_CLEAR_CACHE = 19;

	@Override protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override protected void onUserLeaveHint() {
	}

	@Override public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Stores the scroll position and player state each time the screen is left, so
	 * refreshPlaylistView can scroll back later.
	 */
	@Override protected void onPause() {
		super.onPause();
		savePlaylistPosition();
		retainingInstance = false;
	}

	/**
	 * Returning from the write-settings screen: if the grant went through and a job is pending, it
	 * moves on to the storage check; otherwise the pending job is dropped.
	 */
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS: {
				if (canWriteSettings()) {
					if (-1 != pendingPermissionType && -1 != pendingPermissionItem) {
						checkStoragePermissionThenSet(pendingPermissionType, pendingPermissionItem);
					}
				} else {
					pendingPermissionType = -1;
					pendingPermissionItem = -1;
				}
			} break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Inflates the player controls, wires the buttons and the list, and restores saved track-info
	 * and refresh state. It then does one of three things: asks the playlist manager for a cached
	 * playlist, builds the playlist from resources, or, if the manager is already busy, waits for
	 * its broadcast.
	 */
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean isconfigchange;
		setToolbarTitle(R.string.Radio187104_activity_title);

		// Reveal the audio controls.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (null != stub) {
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID leaves the inflated layout's own root id in place.
			stub.setInflatedId(ViewStub.NO_ID);
			View view = stub.inflate();
			if (null == view) {
				stub.setVisibility(View.GONE);
			}
		}

		if (null == playButton) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (null != playButton) {
			playButton.setOnClickListener(this);
		}
		if (null == pauseButton) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (null != pauseButton) {
			pauseButton.setOnClickListener(this);
		}
		if (null == stopButton) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (null != stopButton) {
			stopButton.setOnClickListener(this);
		}

		playlistView = (RecyclerView)findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (-1 == shareAppInfo) {
			shareAppInfo = AppInfo.getThemeColor(this);
		}

		// Load saved state, if this is a reentry.
		if (null != savedInstanceState) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastErrorHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
			trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			// A dialog that was open, or a lookup that was in flight, marks this as a restart with
			// track info pending; the cache load below then passes 0 instead of one day.
			isconfigchange = showingTrackInfo || (null != trackInfoItem);
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (null != statusText) {
				// The last title text is shown again right away instead of waiting for the
				// service.
				setTrackTitle(statusText);
			}

			refreshSpinnerPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		} else {
			isconfigchange = false;
		}

		// Auto-start is armed only for a fresh launch, not for recreation from saved state.
		startPlaybackPending = (null == savedInstanceState);

		// Loading starts only when the manager is idle; otherwise its pending broadcast will
		// deliver the playlist.
		if (!Radio187104_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio187104_track_types, R.array.Radio187104_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// 1000 * 60 * 60 * 24 = 86,400,000 ms, or one day, is the cache's maximum age on a
				// normal start. While track info is shown or being fetched, 0 is passed instead.
				long ageMs = !showingTrackInfo && !isconfigchange ? 1000L * 60 * 60 * 24 : 0L;
				loadPlaylistFromCache(ageMs);
			} else {
				// When the playlist is not expandable, it is built synchronously from the four
				// resource arrays and shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Radio187104/radio_playlist_656641_647204_187104";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio187104_track_files, R.array.Radio187104_track_titles, R.array.Radio187104_track_descriptions, R.array.Radio187104_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// Task is running. Show the progress spinner if necessary.
			if (null == savedInstanceState) {
				// On a fresh start while the manager is busy there is no saved state, so these are
				// recomputed; the refresh item appears only for expandable playlists.
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio187104_track_types, R.array.Radio187104_track_files);
			}
			// If the menu does not exist yet, the spinner is deferred through
			// refreshSpinnerPending.
			if (Radio187104_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (null != display) {
			lastRotation = display.getRotation();
		}

		// Start with the toolbar theme's default colors for the controls.
		applyToolbarColors(-1);
	}

	/**
	 * Below Android M there is no write-settings grant to check, so the method returns true.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Stores the pending job, then asks the user. OK opens the system write-settings screen for
	 * this package; any other answer, or a cancel, clears the pending job.
	 */
	private void requestWriteSettingsPermission(final int type, final int index) {
		pendingPermissionType = type;
		pendingPermissionItem = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case Dialog.BUTTON_POSITIVE: {
							Intent permissionRequest = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							permissionRequest.setData(Uri.parse("package:com.mivorio.dev647204.app656641"));
							startActivityForResult(permissionRequest, REQUEST_WRITE_SETTINGS);
						} break;
						case Dialog.BUTTON_NEGATIVE:
						default: {
							pendingPermissionType = -1;
							pendingPermissionItem = -1;
						} break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override public void onCancel(DialogInterface dialog) {
					pendingPermissionType = -1;
					pendingPermissionItem = -1;
				}
			}
		);
	}

	/**
	 * Records the pending job first. Without storage permission, it shows a rationale dialog if
	 * the system suggests one, or asks directly, using the type as the request code. With
	 * permission already granted, it starts the ringtone job now and clears the pending state.
	 */
	private void checkStoragePermissionThenSet(final int type, final int index) {
		pendingPermissionType = type;
		pendingPermissionItem = index;
		int hasStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (PackageManager.PERMISSION_GRANTED != hasStoragePermission) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
							switch (which) {
								case Dialog.BUTTON_POSITIVE: {
									// The request code is the stored type, so
									// onRequestPermissionsResult can tell which sound kind to set.
									ActivityCompat.requestPermissions(Radio187104.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								} break;
								case Dialog.BUTTON_NEGATIVE: {
									pendingPermissionType = -1;
									pendingPermissionItem = -1;
								} break;
								default: {
									pendingPermissionType = -1;
									pendingPermissionItem = -1;
								} break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override public void onCancel(DialogInterface dialog) {
							pendingPermissionType = -1;
							pendingPermissionItem = -1;
						}
					}
				);

			} else {
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}

		} else {
			switch (type) {
				case PERMISSIONS_WRITE_EXTERNAL_STORAGE_RINGTONE:
					startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
				case PERMISSIONS_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
					startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
				case PERMISSIONS_WRITE_EXTERNAL_STORAGE_ALARM:
					startSetRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
				default:
				break;
			}
			pendingPermissionType = -1;
			pendingPermissionItem = -1;
		}
	}

	/**
	 * Only a non-empty result whose first entry is granted starts the job, using the index stored
	 * earlier. The pending pair is cleared in every case, whether granted or not.
	 */
	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case (PERMISSIONS_WRITE_EXTERNAL_STORAGE_RINGTONE): {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
				}
			} break;
			case (PERMISSIONS_WRITE_EXTERNAL_STORAGE_NOTIFICATION): {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
				}
			} break;
			case (PERMISSIONS_WRITE_EXTERNAL_STORAGE_ALARM): {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
				}
			} break;
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			} break;

		}
		pendingPermissionType = -1;
		pendingPermissionItem = -1;
	}

	/**
	 * Checks these conditions in order: external storage is mounted, a playlist exists, the index
	 * is valid, the item is not a live stream, and, for a ringtone, the device has telephony. The
	 * first failure shows a toast. If all pass, SetRingtoneService receives the item, the playlist
	 * folder and the type.
	 */
	private void startSetRingtone(int index, int type) {
		String externalStorageState = Environment.getExternalStorageState();
		boolean hasExternalStorage = Environment.MEDIA_MOUNTED.equals(externalStorageState);
		if (!hasExternalStorage) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		} else {
			if (null == playlist) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (null == item) {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				} else if (item.trackType.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
				} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String type;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				type = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				type = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				type = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return type;
	}

	/**
	 * Builds the long-press menu for one row, and each entry carries the row position as its item
	 * id. Track info is offered only when the row has an item, and each other entry appears only
	 * when its enabled flag is set, with ringtone also requiring telephony.
	 */
	@Override public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
		if (null != playlist) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (null != item) {
					contextMenu.setHeaderTitle(item.title);
					contextMenu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
				} else {
					contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneEnabled && hasTelephony()) {
					contextMenu.add(GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled) {
					contextMenu.add(GROUP_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					contextMenu.add(GROUP_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					contextMenu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	private boolean hasTelephony() {
		TelephonyManager telMgr = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		return null == telMgr || TelephonyManager.PHONE_TYPE_NONE != telMgr.getPhoneType(); // assume telephony when the manager is missing
	}

	/**
	 * The item id is the playlist position. An id of -1 and unknown groups fall back to the
	 * superclass, and every group handled here reports true even when its guards end up doing
	 * nothing.
	 */
	@Override public boolean onContextItemSelected(MenuItem menuItem) {
		boolean handled;
		final int index = menuItem.getItemId();
		if (-1 != index) {
			switch (menuItem.getGroupId()) {
				case GROUP_SET_RINGTONE: {
					if (ringtoneEnabled) {
						// Without the write-settings grant, that request comes first, and
						// onActivityResult then continues to the storage check.
						if (canWriteSettings()) {
							checkStoragePermissionThenSet(PERMISSIONS_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
						} else {
							requestWriteSettingsPermission(PERMISSIONS_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
						}
					}
				}
				break;
				case GROUP_SET_NOTIFICATION: {
					if (notificationEnabled) {
						if (canWriteSettings()) {
							checkStoragePermissionThenSet(PERMISSIONS_WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
						} else {
							requestWriteSettingsPermission(PERMISSIONS_WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
						}
					}
				}
				break;
				case GROUP_SET_ALARM: {
					if (alarmEnabled) {
						if (canWriteSettings()) {
							checkStoragePermissionThenSet(PERMISSIONS_WRITE_EXTERNAL_STORAGE_ALARM, index);
						} else {
							requestWriteSettingsPermission(PERMISSIONS_WRITE_EXTERNAL_STORAGE_ALARM, index);
						}
					}
				}
				break;
				case GROUP_SHARE: {
					if (shareEnabled) {
						Intent shareIntent = null;
						if (null != playlist) {
							AudioItem item = playlist.getItem(index);
							if (null != item) {
								String text = describeItem(item);
								// describeItem returns empty when the item has neither a title nor
								// a URI; in that case the app name is shared instead.
								if (0 == text.length()) {
									text = getString(R.string.listening_to, AppInfo.getAppName(this, shareAppInfo));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (null != shareIntent) {
							startActivity(shareIntent);
						}
					}
				}
				break;
				case GROUP_TRACK_INFO: {
					if (null != playlist) {
						AudioItem item = playlist.getItem(index);
						if (null != item) {
							item.trackType.isLiveStream();
							// Only the item is stored and the progress dialog opened;
							// onPrepareDialog starts the actual lookup.
							trackInfoItem = item;
							showDialog(DIALOG_PROGRESS_TRACKINFO);
						}
					}
				}
				break;
				case GROUP_CACHE_AND_STREAM: {
					if (null != playlist) {
						AudioItem item = playlist.getItem(index);
						// Only downloadable items that are not live streams are cached. A bound
						// cache service is called directly; otherwise an intent starts it with the
						// AUTOPLAY extra set to true.
						if (null != item && item.isDownloadable() && !item.trackType.isLiveStream()) {
							if (null != cacheService) {
								cacheService.download(item.uri, false, true);
							} else {
								Intent intent = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", item.uri);
								intent.putExtra("com.mivorio.dev647204.app656641.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
				}
				break;
				case GROUP_CACHE_ONLY: {
					if (null != playlist) {
						AudioItem item = playlist.getItem(index);
						// This works the same as above, but the intent path sends AUTOPLAY as
						// false.
						if (null != item && item.isDownloadable() && !item.trackType.isLiveStream()) {
							if (null != cacheService) {
								cacheService.download(item.uri, false, false);
							} else {
								Intent intent = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", item.uri);
								intent.putExtra("com.mivorio.dev647204.app656641.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;
				case GROUP_CANCEL_CACHE: {
					if (null != playlist && null != cacheService) {
						AudioItem item = playlist.getItem(index);
						if (null != item) {
							cacheService.cancel(item.uri);
						}
					}
				}
				break;
				case GROUP_PLAY_TRACK: {
					playTrack(index);
				}
				break;
				case GROUP_RESUME_TRACK: {
					playTrack(index);
				}
				break;
				case GROUP_PAUSE: {
					if (null != audioService && null != playlist) {
						// Pause and stop act only on the row that is current in the service's
						// matching playlist.
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.playerType = PLAYER_TYPE_RADIO;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;
				case GROUP_STOP: {
					if (null != audioService && null != playlist) {
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.playerType = PLAYER_TYPE_RADIO;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;
				case GROUP_RESET: {
					if (null != audioService && null != playlist) {
						boolean changed;
						// If the row is the service's current track, the player is released and
						// the saved progress is zeroed. Otherwise only the cached progress is
						// zeroed, which needs the cache service. The rows are redrawn only when
						// something changed.
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.playerType = PLAYER_TYPE_RADIO;
							audioService.setAutoPlay(false);
							audioService.releasePlayer();
							if (null != cacheService) {
								cacheService.setProgress(playlist.getUri(index), 0);
							}
							changed = true;
						} else if (null != cacheService) {
							cacheService.setProgress(playlist.getUri(index), 0);
							changed = true;
						} else {
							changed = false;
						}
						if (changed) {
							RecyclerView.Adapter pa = playlistView.getAdapter();
							if (null != pa) {
								pa.notifyDataSetChanged();
							}
						}
					}
				}
				break;
				case GROUP_CLEAR_CACHE: {
					if (null != playlist) {
						AudioItem item = playlist.getItem(index);
						if (null != item) {
							// Deletes the cached file for the item, either directly or through an
							// intent to the cache service.
							if (null != cacheService) {
								cacheService.delete(item.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", item.uri);
								startService(intent);
							}
						}
					}
				}
				break;
				default:
					return super.onContextItemSelected(menuItem);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(menuItem);
		}
		return handled;
	}

	/**
	 * -1 means there is no swatch color, so the control color comes from the toolbar theme, or
	 * stays as it is if no theme is set. The accent is then recomputed. Play, pause and stop icons
	 * are tinted with SRC_IN, which keeps each icon's shape but replaces its color, and the title
	 * and time texts take the control color.
	 */
	private void applyToolbarColors(int toolbarColor) {
		if (-1 == toolbarColor) {
			int toolbarBodyTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (0 != toolbarBodyTheme) {
				controlColor = ThemeUtils.getControlColor(ThemeUtils.getToolbarColor(this, toolbarBodyTheme));
			}
		} else {
			controlColor = toolbarColor;
		}

		accentColor = controlColor;
		int toolbarAccentTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (0 != toolbarAccentTheme) {
			accentColor = ThemeUtils.getTintColor(ThemeUtils.getToolbarColor(this, toolbarAccentTheme), controlColor);
		}

		ImageView playView = (ImageView)findViewById(R.id.play);
		if (null != playView) {
			playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (null != pauseView) {
			pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (null != textView) {
			textView.setTextColor(controlColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (null != textView) {
			textView.setTextColor(controlColor);
		}
		ImageView stopView = (ImageView)findViewById(R.id.stop);
		if (null != stopView) {
			stopView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

	}

	/**
	 * Refresh menu item, kept only when refreshNeeded is true. While it is null, spinner requests
	 * are only recorded.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when a spinner was requested before the menu existed; onCreateOptionsMenu applies it
	 * later.
	 */
	private boolean refreshSpinnerPending;
	/**
	 * True for expandable playlists; it decides whether the refresh item appears in the menu.
	 */
	private boolean refreshNeeded;

	/**
	 * Returns false for null. Any other string that is not equal to lastErrorHtml returns true,
	 * including while that field is still null.
	 */
	private boolean isDifferentFromLastHtml(String html) {
		boolean differentFromLast = false;
		if (null != html) {
			if (!html.equals(lastErrorHtml)) {
				differentFromLast = true;
			}
		}
		return differentFromLast;
	}

	/**
	 * Ids of the managed dialogs, which onCreateDialog builds and onPrepareDialog fills.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS_TRACKINFO = 3;

	/**
	 * Runs each time a managed dialog is shown. For the progress dialog it starts the lookup that
	 * fits the item; for the track info dialog it fills the sections from the trackInfo fields.
	 */
	@Override protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_PROGRESS_TRACKINFO:
				AudioItem item = this.trackInfoItem;
				if (null != item) {
					// For a live stream whose URI last gave no metadata, the network lookup is
					// skipped and the plain item info is shown at once.
					if (item.trackType.isLiveStream()) {
						if (isDifferentFromLastHtml(item.uri)) {
							this.trackInfoItem = item;
							// Live streams are queried by URI for stream metadata, and the results
							// go to RadioTrackCallback.
							RadioTrackCallback callback = new RadioTrackCallback(this, item);
							RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
							this.trackInfoTaskRunning = task;
							task.execute(new String[] {item.uri});
						} else {
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					} else {
						this.trackInfoItem = item;
						Radio187104TrackInfoCallback trackInfoSetter = new Radio187104TrackInfoCallback(this, item);
						if (item.isAsset()) {
							AssetTrackInfoTask task = new AssetTrackInfoTask(trackInfoSetter);
							this.trackInfoTaskRunning = task;
							try {
								// Asset paths are relative to the playlist folder. With folder
								// "music" and uri "a.mp3", the path is "music/a.mp3"; a null or
								// empty folder means the uri is used alone.
								String filename = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								String pathname = null != folder && !"".equals(folder) ? folder + "/" + filename : filename;
								AssetFileDescriptor afd = getAssets().openFd(pathname);
								task.execute(new AssetFileDescriptor[] {afd});
							} catch (IOException ex) {
								ex.printStackTrace();
								// When the asset cannot be opened, the lookup state is cleared and
								// RadioTrackUpdateTask is posted to the UI thread instead.
								this.trackInfoTaskRunning = null;
								this.trackInfoItem = null;
								if (null != uiHandler) {
									uiHandler.post(new RadioTrackUpdateTask(this, item));
								}
							}
						} else {
							RemoteTrackInfoTask task = new RemoteTrackInfoTask(trackInfoSetter);
							this.trackInfoTaskRunning = task;
							task.execute(new String[] {item.uri});
						}
					}
				} else {
					if (null != uiHandler) {
						// With no item to look up, an error task is posted instead.
						uiHandler.post(new Radio187104TrackInfoErrorTask(this));
					}
				}
			break;
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo) {
					if (null != trackInfoView) {

						TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
						if (null != titleText) {
							if (null != trackInfoTitle && 0 != trackInfoTitle.length()) {
								titleText.setText(trackInfoTitle);
							} else {
								// An empty title falls back to the track_has_no_title text.
								titleText.setText(getString(R.string.track_has_no_title));
							}
						}

						// Each section below (artist, album, year, shoutcast, description) shows
						// its heading, divider and text only when its field is non-empty, and
						// hides all three otherwise.
						View tv_header = trackInfoView.findViewById(R.id.artist_heading);
						View tv_div = trackInfoView.findViewById(R.id.artist_line);
						TextView tv_artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
						if (null != trackInfoArtist && 0 != trackInfoArtist.length()) {
							if (null != tv_header) {
								tv_header.setVisibility(View.VISIBLE);
							}
							if (null != tv_div) {
								tv_div.setVisibility(View.VISIBLE);
							}
							if (null != tv_artist) {
								tv_artist.setText(trackInfoArtist);
								tv_artist.setVisibility(View.VISIBLE);
							}
						} else {
							if (null != tv_header) {
								tv_header.setVisibility(View.GONE);
							}
							if (null != tv_div) {
								tv_div.setVisibility(View.GONE);
							}
							if (null != tv_artist) {
								tv_artist.setVisibility(View.GONE);
							}
						}

						tv_header = trackInfoView.findViewById(R.id.album_heading);
						tv_div = trackInfoView.findViewById(R.id.album_line);
						TextView tv_album = (TextView)trackInfoView.findViewById(R.id.album_text);
						if (null != trackInfoAlbum && 0 != trackInfoAlbum.length()) {
							if (null != tv_header) {
								tv_header.setVisibility(View.VISIBLE);
							}
							if (null != tv_div) {
								tv_div.setVisibility(View.VISIBLE);
							}
							if (null != tv_album) {
								tv_album.setText(trackInfoAlbum);
								tv_album.setVisibility(View.VISIBLE);
							}
						} else {
							if (null != tv_header) {
								tv_header.setVisibility(View.GONE);
							}
							if (null != tv_div) {
								tv_div.setVisibility(View.GONE);
							}
							if (null != tv_album) {
								tv_album.setVisibility(View.GONE);
							}
						}

						tv_header = trackInfoView.findViewById(R.id.year_heading);
						tv_div = trackInfoView.findViewById(R.id.year_line);
						TextView tv_year = (TextView)trackInfoView.findViewById(R.id.year_text);
						if (null != trackInfoYear && 0 != trackInfoYear.length()) {
							if (null != tv_header) {
								tv_header.setVisibility(View.VISIBLE);
							}
							if (null != tv_div) {
								tv_div.setVisibility(View.VISIBLE);
							}
							if (null != tv_year) {
								tv_year.setText(trackInfoYear);
								tv_year.setVisibility(View.VISIBLE);
							}
						} else {
							if (null != tv_header) {
								tv_header.setVisibility(View.GONE);
							}
							if (null != tv_div) {
								tv_div.setVisibility(View.GONE);
							}
							if (null != tv_year) {
								tv_year.setVisibility(View.GONE);
							}
						}

						tv_header = trackInfoView.findViewById(R.id.shoutcast_heading);
						tv_div = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView tv_shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
						if (null != trackInfoShoutcast && 0 != trackInfoShoutcast.length()) {
							if (null != tv_header) {
								tv_header.setVisibility(View.VISIBLE);
							}
							if (null != tv_div) {
								tv_div.setVisibility(View.VISIBLE);
							}
							if (null != tv_shoutcast) {
								tv_shoutcast.setText(trackInfoShoutcast);
								tv_shoutcast.setVisibility(View.VISIBLE);
							}
						} else {
							if (null != tv_header) {
								tv_header.setVisibility(View.GONE);
							}
							if (null != tv_div) {
								tv_div.setVisibility(View.GONE);
							}
							if (null != tv_shoutcast) {
								tv_shoutcast.setVisibility(View.GONE);
							}
						}

						tv_header = trackInfoView.findViewById(R.id.description_heading);
						tv_div = trackInfoView.findViewById(R.id.description_line);
						TextView tv_desc = (TextView)trackInfoView.findViewById(R.id.description_text);
						if (null != trackInfoDescription && 0 != trackInfoDescription.length()) {
							if (null != tv_header) {
								tv_header.setVisibility(View.VISIBLE);
							}
							if (null != tv_div) {
								tv_div.setVisibility(View.VISIBLE);
							}
							if (null != tv_desc) {
								tv_desc.setText(trackInfoDescription);
								tv_desc.setVisibility(View.VISIBLE);

								final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
								if (null != scrollView) {
									// The scroll is posted so it runs after the text has been laid
									// out and the saved offset can be reached.
									scrollView.post(new Runnable() {
										@Override public final void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}

							}
						} else {
							if (null != tv_header) {
								tv_header.setVisibility(View.GONE);
							}
							if (null != tv_div) {
								tv_div.setVisibility(View.GONE);
							}
							if (null != tv_desc) {
								tv_desc.setVisibility(View.GONE);
							}
						}
					}
				}
			break;
			default:
			break;
		}
	}

	/**
	 * Called by the lookup callbacks with the item and any stream metadata. It clears the lookup
	 * state at once, then, on the UI thread, replaces the progress dialog with the info dialog. An
	 * empty result records the URI so the next lookup for it is skipped.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcast) {
		trackInfoTaskRunning = null;
		trackInfoItem = null;

		if (null != this.uiHandler) {
			Runnable task = new Runnable() {
				@Override public final void run() {
					Radio187104.this.removeDialog(DIALOG_PROGRESS_TRACKINFO);
					if (null != shoutcast && shoutcast != ShoutcastInfo.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						if (0 < shoutcast.getSongTitle().length()) {
							// When a song title is present, the item title is followed by two line
							// separators and then the song, so "Station", a blank line and "Song"
							// appear.
							trackInfoTitle = item.title + lineSeparator + lineSeparator + shoutcast.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A non-zero status reads as online, and the listener counts and the
						// bitrate follow one per line.
						trackInfoShoutcast = (shoutcast.status != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
						+ lineSeparator + getString(R.string.metadata_current_listeners, shoutcast.currentListeners, shoutcast.uniqueListeners)
						+ lineSeparator + getString(R.string.metadata_peak_listeners, shoutcast.peakListeners)
						+ lineSeparator + getString(R.string.metadata_max_listeners, shoutcast.maxListeners)
						+ lineSeparator + getString(R.string.metadata_bitrate, shoutcast.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Radio187104.this.showDialog(DIALOG_TRACK_INFO);
					if ((shoutcast == null || shoutcast == ShoutcastInfo.empty()) && isDifferentFromLastHtml(item.uri)) {
						lastErrorHtml = item.uri;
					}
				}
			};
			uiHandler.post(task);
		}
	}

	/**
	 * Builds each dialog the first time it is shown, and the info view is kept in trackInfoView
	 * for onPrepareDialog and for state saving. Both the OK button and a cancel clear
	 * showingTrackInfo.
	 */
	@Override protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		LayoutInflater factory;
		switch (id) {
			case DIALOG_TRACK_INFO:
				factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override public final void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}

					})
				.create();
				break;
			case DIALOG_PROGRESS_TRACKINFO:
				ProgressDialog trackInfoDialog = new ProgressDialog(this);
				dialog = trackInfoDialog;
				trackInfoDialog.setMessage(getString(R.string.getting_track_info));
				trackInfoDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the lookup and removes the dialog, so the
				// next request builds it fresh.
				trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override public void onCancel(DialogInterface dialogInterface) {
						if (null != Radio187104.this.trackInfoTaskRunning) {
							trackInfoTaskRunning.cancel(true);
							trackInfoTaskRunning = null;
							trackInfoItem = null;
							Radio187104.this.removeDialog(DIALOG_PROGRESS_TRACKINFO);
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
	 * Saves the first fully visible row, or 0 when there is none, along with the playlist's state
	 * name and current index, in this activity's private preferences.
	 */
	private void savePlaylistPosition() {
		if (null != layoutManager) {
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (RecyclerView.NO_POSITION == firstVisiblePosition) {
				firstVisiblePosition = 0;
			}

			SharedPreferences prefs = getPreferences((Context.MODE_PRIVATE));
			if (null != prefs) {
				SharedPreferences.Editor editor = prefs.edit();
				if (null != editor) {
					editor.putInt("listIndex", firstVisiblePosition);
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
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
	 * PlaylistManagerReceiver handles.
	 */
	private void loadPlaylistFromCache(long maxCacheAge) {
		// Ask the PlaylistManager to load it.
		Intent intent = new Intent("com.mivorio.dev647204.app656641.Radio187104.PlaylistManager.action.LOAD", null, Radio187104.this, Radio187104_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", "Radio187104_playlist.json");
		intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAge);
		Radio187104.this.startService(intent);
	}

	/**
	 * Gives the manager a playlist shell with this screen's path and modes through its static
	 * setPlaylist. It sends the four resource array ids and the file name, and asks the manager to
	 * save after expanding. The spinner is removed when PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * status arrives.
	 */
	private void expandPlaylist() {
		// Ask the PlaylistManager to expand the playlist from the track resources.
		Intent intent = new Intent("com.mivorio.dev647204.app656641.Radio187104.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio187104_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Radio187104/radio_playlist_656641_647204_187104";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio187104_PlaylistManager.setPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILES_RES_ID", R.array.Radio187104_track_files);
		intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio187104_track_titles);
		intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio187104_track_descriptions);
		intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio187104_track_types);
		intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", "Radio187104_playlist.json");
		intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);

		showRefreshProgress();
	}

	/**
	 * Shows share as an action when it is enabled, and removes it otherwise. The refresh item is
	 * kept only for expandable playlists, and a spinner requested earlier is shown once the item
	 * exists.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (null != item) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (null != item) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinnerPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Puts an indeterminate progress view in the refresh item. If the item does not exist yet, it
	 * only records the request.
	 */
	private void showRefreshProgress() {
		if (null != refreshMenuItem) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			refreshSpinnerPending = false;
		} else {
			refreshSpinnerPending = true;
		}
	}

	/**
	 * Clears the spinner and any deferred request for it.
	 */
	void hideRefreshProgress() {
		if (null != refreshMenuItem) {
			MenuItemCompat.setActionView(refreshMenuItem, (View)null);
		}
		refreshSpinnerPending = false;
	}

	/**
	 * The shuffle items leave handled false, so the superclass also receives them. The other items
	 * handled here return true, except repeat items when there is no playlist.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.share: {
				String text = "";
				// If the service has a current track, the share text is "listening to" with its
				// now-playing text, skipping no_track, plus the item's URL when it shows one.
				// Otherwise this playlist's current item is described. An empty result falls back
				// to the app name.
				if (null != audioService && audioService.hasCurrentTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (null != trackTitle && 0 < trackTitle.length() && !trackTitle.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, trackTitle);
					}
					AudioItem activePlaylistItem = audioService.getCurrentItem();
					if (null != activePlaylistItem && activePlaylistItem.showsUrl()) {
						if (0 < text.length()) {
							text = text + " ";
						}
						text = text + activePlaylistItem.uri;
					}
				} else {
					if (null != playlist && -1 != playlist.getCurrentIndex()) {
						text = describeItem(playlist.getCurrentItem());
					}
				}
				if (0 == text.length()) {
					text = getString(R.string.listening_to, AppInfo.getAppName(this, shareAppInfo));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				handled = true;
			} break;
			case R.id.refresh: {
				// Refresh saves the scroll position and expands the playlist from resources again.
				savePlaylistPosition();
				expandPlaylist();
				handled = true;
			} break;
			case R.id.shuffle_mode_on: {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			} break;
			case R.id.shuffle_mode_off: {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			} break;
			case R.id.repeat_mode_off: {
				if (null != playlist) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
			} break;
			case R.id.repeat_mode_single: {
				if (null != playlist) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
			} break;
			case R.id.repeat_mode_all: {
				if (null != playlist) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
			} break;
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			} break;
			case R.id.stop: {
				if (null != audioService) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					this.startService(intent);
				}
				handled = true;
			} break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Does nothing unless the service plays this playlist. The title is read only when
	 * trackTitleText is null, which playTrack and onStop arrange, and a position of -1 shows 0:00.
	 * While playing, the progress updater is removed and then reposted one second later, so only
	 * one chain of updates runs.
	 */
	void updateNowPlayingUi() {
		if (null != audioService && isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {

				if (null == trackTitleText) {
					setTrackTitle(audioService.getNowPlayingText()); // title of item or stream
				}

				int seekPosition = audioService.getPosition();
				if (-1 != seekPosition) {
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					setTimeText("0:00");
				}

				if (audioService.isPlaying() && null != currentTimeText) {
					currentTimeText.removeCallbacks(progressUpdater);
					currentTimeText.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * statusText holds the title as last set. It is saved across recreation, and the receivers
	 * compare it against no_track.
	 */
	private void setTrackTitle(String title) {
		this.statusText = title;
		if (null == trackTitleText) {
			trackTitleText = (TextView)findViewById(R.id.track_title);
		}
		if (null != trackTitleText) {
			trackTitleText.setText(title);
		}
	}

	/**
	 * Applies the repeat mode to the service and the playlist, and stores it under REPEAT_MODE in
	 * the shared audio preferences. A toast appears only when a description is given, which
	 * indicator taps pass and menu items do not.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String description) {
		if (null != audioService) {
			audioService.setRepeatMode(mode);
		}
		if (null != playlist) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev647204.app656641.AudioActivity", Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editPrefs = prefs.edit();
			if (null != editPrefs) {
				editPrefs.putString("REPEAT_MODE", mode.name());
				editPrefs.commit();
			}
		}
		if (null != description && 0 != description.length()) {
			showToast(description);
		}
	}

	/**
	 * Uses the same pattern for shuffle: it writes the mode into the service's playlist object
	 * directly and stores it under PLAYLIST_MODE.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String description) {
		if (null != playlist) {
			playlist.shuffleMode = mode;
		}
		Playlist sharedPlaylist = null != audioService ? audioService.getPlaylist() : null;
		if (null != sharedPlaylist) {
			sharedPlaylist.shuffleMode = mode; // share the setting with the service
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev647204.app656641.AudioActivity", Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editPrefs = prefs.edit();
			if (null != editPrefs) {
				editPrefs.putString("PLAYLIST_MODE", mode.name());
				editPrefs.commit();
			}
		}
		if (null != description && 0 != description.length()) {
			showToast(description);
		}
	}

	// Blinks the current time while playback is paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		// Each tick applies blinkVisible and then flips it, so the time text alternates between
		// shown and hidden.
		@Override public final void run() {
			if (null != currentTimeText) {
				if (blinkVisible) {
					currentTimeText.setVisibility(View.VISIBLE);
				} else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	private void startBlinking() {
		if (null != blinkTimer) {
			blinkTimer.start();
		}
	}

	/**
	 * This only acts once the time text has been looked up, and it leaves the text visible so a
	 * pause never ends with it hidden.
	 */
	private void stopBlinking() {
		if (null != blinkTimer && null != currentTimeText) {
			blinkTimer.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks up the seek bar if it is not cached yet, then zeroes both the bar and the time text.
	 */
	private void resetSeekBar() {
		if (null == seekBar) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (null != seekBar) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * Reads the service position and shows it, or 0:00 for -1, and reposts itself every 1000 ms
	 * while the service is playing. It posts on the seek bar when one is cached and on the time
	 * text otherwise; onStop removes it from both.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override public final void run() {
			if (null != audioService) {
				if (null != seekBar) {
					int trackProgress = audioService.getPosition();
					if (-1 != trackProgress) {
						seekBar.setProgress(trackProgress);
						setTimeText(TimeFormatter.format(trackProgress));
					} else {
						seekBar.setProgress(trackProgress);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int trackProgress = audioService.getPosition();
					if (-1 != trackProgress) {
						setTimeText(TimeFormatter.format(trackProgress));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeText.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	private TextView currentTimeText;

	/**
	 * Looks up and caches the time view on first use.
	 */
	private void setTimeText(String timeText) {
		if (null == currentTimeText) {
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if (null != currentTimeText) {
			currentTimeText.setText(timeText);
		}
	}

	/**
	 * Selects the index locally. Only if the adapter has an item there and the service is known
	 * does it hand over the playlist and send a play intent with the index. Clearing
	 * trackTitleText makes updateNowPlayingUi read the title again, and the same intent is used to
	 * bind when the service is not bound yet.
	 */
	private void playTrack(int index) {
		if (null != playlist) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter pa = (PlaylistAdapter)playlistView.getAdapter();
		AudioItem track = null != pa ? (AudioItem)pa.getItem(index) : null;
		if (null != track && null != audioService) {
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE_RADIO;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev647204.app656641.extra.TRACK_INDEX", index);
			Radio187104.this.startService(intent);

			trackTitleText = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlayingUi();
			}
		}
	}

	/**
	 * Negative positions are ignored.
	 */
	@Override public void onItemClick(int position) {
		if (position >= 0) {
			playTrack(position);
		}
	}

	@Override public void onClick(View view) {
		if (null != view) {
			final int viewId = view.getId();
			if (R.id.play == viewId) {
				if (null != audioService) {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_RADIO;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Play sends the playlist's current index, or 0 when there is no playlist,
					// along with the radio player type.
					intent.putExtra("com.mivorio.dev647204.app656641.extra.TRACK_INDEX", null != playlist ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
					this.startService(intent);
				}
			} else if (R.id.pause == viewId) {
				if (null != audioService) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					this.startService(intent);
				}
			} else if (R.id.stop == viewId) {
				if (null != audioService) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					this.startService(intent);
				}
			} else if (R.id.prev == viewId) {
				// Previous and next go to the service when it plays this playlist. Otherwise they
				// only move this playlist's cursor and redraw the rows.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					this.startService(intent);
				} else if (null != playlist) {
					playlist.previous();
					RecyclerView.Adapter pa = playlistView.getAdapter();
					if (null != pa) {
						pa.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (R.id.next == viewId) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					this.startService(intent);

				} else if (null != playlist) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter pa = playlistView.getAdapter();
					if (null != pa) {
						pa.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (R.id.indicator_shuffle == viewId) {
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (R.id.indicator_repeat == viewId) {
				// Repeat taps cycle from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, treating
				// a missing playlist or a missing mode as OFF.
				Playlist.RepeatMode repeatMode = null != playlist && null != playlist.repeatMode ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					} break;
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					} break;
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					} break;
					default:
					break;
				}
			}
		}
	}

	/**
	 * One toast is kept and its text replaced, so quick taps update the message instead of
	 * queueing new toasts.
	 */
	private void showToast(String message) {
		if (null != message && 0 != message.length()) {
			if (null == statusToast) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (null != statusToast) {
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	/**
	 * Shows either play or pause, with pause only while this activity's playlist is playing.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = isPlaying && isPlayingThisPlaylist();
		if (null == playButton) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (null != playButton) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (null == pauseButton) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (null != pauseButton) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The same listener handles both OK and Cancel, so callers switch on the button id.
	 */
	private void showConfirmDialog(
		String message,
		DialogInterface.OnClickListener confirmListener,
		DialogInterface.OnCancelListener confirmCancelListener
	) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, confirmListener)
			.setNegativeButton(android.R.string.cancel, confirmListener)
			.setOnCancelListener(confirmCancelListener)
			.create()
			.show();
	}

	/**
	 * Returns "" for a null item or one with neither a title nor a URI. Otherwise it uses the
	 * title with any album, artist and year in parentheses, comma-separated in that order, plus
	 * the URI when the item shows it; without a title, the URI is used alone. For example, title
	 * "T", artist "B" and year "Y" give "T (B, Y)" before wrapping.
	 */
	private String describeItem(AudioItem item) {
		String description;
		if (null != item) {
			description = item.title;
			if (null != description && 0 < description.length()) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = null != album && 0 < album.length();
				boolean hasArtist = null != artist && 0 < artist.length();
				boolean hasYear = null != year && 0 < year.length();
				if (hasAlbum || hasArtist || hasYear) {
					// "TITLE (Album, Artist, Year)"
					String details = description + " (";
					if (hasAlbum) {
						details = details + album;
						if (hasArtist) {
							details = details + ", " + artist;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasArtist) {
						details = details + artist;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}
					description = details + ")";
				}
				if (item.showsUrl()) {
					if (0 < description.length()) {
						description = description + " ";
					}
					description = description + item.uri;
				}
			} else if (null != item.uri && 0 < item.uri.length()) {
				description = item.uri; // the default if there is no title
			} else {
				description = "";
			}
		} else {
			description = "";
		}
		// A non-empty outcome is wrapped in the listening_to format; an empty one stays empty.
		return description.length() > 0 ? getString(R.string.listening_to, description) : "";
	}

	/**
	 * True only with a cache service, a non-empty URL and an existing file at the service's path
	 * for that URL.
	 */
	private boolean isCachedFile(String url) {
		return null != cacheService && null != url && 0 < url.length() && new File(cacheService.getPath(url)).exists();
	}

	@Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override public Object onRetainCustomNonConfigurationInstance() {
		// Records that this instance is being kept across a configuration change.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keeps trackInfoItem only while a lookup is pending, and reads the dialog's scroll offset
	 * live when the dialog is open; onCreate restores all of these keys.
	 */
	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save the track info dialog, if open...
		if (null != trackInfoItem) {
			outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
		}
		outState.putString(LAST_BAD_7_HTML, lastErrorHtml);

		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && null != trackInfoView) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (null != scroller) {
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshSpinnerPending);
		outState.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	/**
	 * Creates the adapter on first use, with this activity as context and as both listeners, and
	 * otherwise swaps in the playlist. It then scrolls to the saved listIndex and applies any
	 * pending auto-start, following the same rule as onServiceConnected.
	 */
	void refreshPlaylistView() {
		// Push the playlist into the UI control.
		if (null != playlistView) {
			if (null == playlistView.getAdapter()) {
				playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio187104));
			} else {
				PlaylistAdapter pa = (PlaylistAdapter)playlistView.getAdapter();
				if (null != pa) {
					pa.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (null != prefs) {
				int firstCompletelyVisible = prefs.getInt("listIndex", 0);
				if (null != layoutManager) {
					layoutManager.scrollToPosition(firstCompletelyVisible);
				}
			}

			if (startPlaybackPending && null != playlist && null != audioService) {
				boolean samePlayer = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlayer) {
					playTrack(0);
				}

				startPlaybackPending = false;
			}
		}
	}

	/**
	 * For expandable playlists, reads the manager's last status. After an expansion it expands
	 * again; after a save it reloads from cache with a one-day limit; any other status does
	 * nothing.
	 */
	@Override protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Radio187104_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFromCache(1000L * 60 * 60 * 24);
			}
		}
	}

	/**
	 * Binds the service with a START intent unless it is already bound or binding, and registers
	 * the three receivers if they are not registered yet. It then refreshes the controls in case
	 * playback is already under way.
	 */
	@Override protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayMode(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev647204.app656641.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (null == audioServiceReceiver) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev647204.app656641.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev647204.app656641.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev647204.app656641.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev647204.app656641.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev647204.app656641.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (null != audioServiceReceiver) {
				this.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (null == ringtoneReceiver) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev647204.app656641.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (null != ringtoneReceiver) {
				this.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (null == playlistReceiver) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev647204.app656641.Radio187104.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev647204.app656641.Radio187104.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev647204.app656641.Radio187104.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev647204.app656641.Radio187104.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev647204.app656641.Radio187104.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (null != playlistReceiver) {
				this.registerReceiver(playlistReceiver, filter);
			}
		}

		updateNowPlayingUi(); // in case we already started playing
	}

	@Override protected void onResume() {
		super.onResume();
	}

	/**
	 * Undoes onStart and more. It stops progress updates and blinking, saves an expandable
	 * playlist unless the manager is busy, cancels cache syncing, unbinds, unregisters the
	 * receivers and drops cached views so they are looked up again.
	 */
	@Override protected void onStop() {
		super.onStop();
		if (seekBar != null) seekBar.removeCallbacks(progressUpdater);
		if (currentTimeText != null) currentTimeText.removeCallbacks(progressUpdater);
		if (blinkTimer != null) blinkTimer.stop();
		if (currentTimeText != null) currentTimeText.setVisibility(View.VISIBLE);
		if (playlistExpandable && !Radio187104_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (null != cacheSyncTask) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// A bound or pending connection is unbound. Both flags are reset so onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (null != audioServiceReceiver) {
			this.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (null != ringtoneReceiver) {
			this.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (null != playlistReceiver) {
			this.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleText = null;
		seekBar = null;

		hideRefreshProgress();
	}

	/**
	 * Cancels an unfinished lookup and forgets both its item and the service reference.
	 */
	@Override protected void onDestroy() {
		super.onDestroy();
		if (null != trackInfoTaskRunning) {
			trackInfoTaskRunning.cancel(true);
			trackInfoTaskRunning = null;
		}
		this.trackInfoItem = null;

		audioService = null;
	}

	// Some commonly accessed things in the ui.
	private TextView trackTitleText;

	/**
	 * The playlist is handed to the manager statically before the SAVE intent is sent, because the
	 * intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev647204.app656641.Radio187104.PlaylistManager.action.SAVE", null, this, Radio187104_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", "Radio187104_playlist.json");
		Radio187104_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	private CacheSyncTask cacheSyncTask;

	// Brings the cache states of the playlist's items in line with the player.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute, because doInBackground and onPostExecute reach everything
		 * through it.
		 */
		Radio187104 activity;

		@Override protected final void onCancelled() {
		}

		/**
		 * Redraws the rows only when the background pass changed a cache entry and the task was
		 * not cancelled.
		 */
		@Override protected final void onPostExecute(Object obj) {
			Boolean changed = (Boolean)obj;
			if (!isCancelled() && changed) {
				if (null != activity.playlistView) {
					RecyclerView.Adapter pa = activity.playlistView.getAdapter();
					if (null != pa) {
						pa.notifyDataSetChanged();
					}
				}
			}
		}

		/**
		 * Walks every item, stopping early if cancelled, and returns whether any cache entry
		 * changed.
		 */
		@Override protected final Object doInBackground(Object[] os) {
			boolean changed;
			if (null != activity.playlist && null != activity.cacheService) {
				boolean autoDelete = CachePreferences.isCachingEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

				if (null != activity.audioService) {
					// When this playlist is not the service's, currentTrack is AudioItem.empty(),
					// and the same-track checks below compare against it.
					boolean isActivityInControl = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentTrack = isActivityInControl ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					changed = false;
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (null != item) {
							String url = item.uri;
							boolean isSameTrack = item.matches(currentTrack);
							if (activity.cacheService.contains(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								// An entry marked cached is reset to not downloaded unless caching
								// is enabled and the file really exists. With caching disabled,
								// every cached entry is reset.
								if (cacheItem.cached && !(autoDelete && activity.isCachedFile(url))) {
									activity.cacheService.setDownloaded(url, false);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items are downloaded when auto-download is on. Otherwise,
								// a PLAYING or STREAMING entry that is not the service's current
								// track in this playlist is set to STOPPED.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.trackType.isLiveStream()) {
										activity.cacheService.download(item.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isActivityInControl || !isSameTrack)) {
									activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The service's current track gets STREAMING, PLAYING or PAUSED to
							// match the service's state.
							if (isActivityInControl && isSameTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the service, only the cached flags are checked.
					int trackCount = activity.playlist.size();
					changed = false;
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (null != item) {
							String url = item.uri;
							if (activity.cacheService.contains(url) && activity.cacheService.getItem(url).cached && !(autoDelete && activity.isCachedFile(url))) {
								activity.cacheService.setDownloaded(url, false);
								changed = true;
							}
						}
					}
				}

			} else {
				if (null != activity.playlist) {
					if (null != activity.cacheService) {
					}
				}
				changed = false;
			}
			return new Boolean(changed);
		}

	}

	/**
	 * -1 means there is no swatch. Otherwise the swatch is stored and painted behind the controls.
	 * The body color then recolors the controls, and they are re-derived from the theme when that
	 * color is -1.
	 */
	@Override protected void onToolbarSwatchReady(int toolbarSwatchColor, int toolbarBodyColor) {
		if (toolbarSwatchColor != -1) {
			this.toolbarSwatchColor = toolbarSwatchColor;
			LinearLayout controlsFrame = (LinearLayout)findViewById(R.id.music_controls);
			if (null != controlsFrame) {
				controlsFrame.setBackgroundColor(this.toolbarSwatchColor);
			}
		}
		applyToolbarColors(toolbarBodyColor);
	}

}
