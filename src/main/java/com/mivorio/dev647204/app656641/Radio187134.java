/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * by binding to AudioService and sending it intents. The playlist is either built at once from
 * resource arrays or, when Playlist.isExpandable says so, loaded or expanded by
 * Radio187134_PlaylistManager, whose results come back as broadcasts and are handed over through
 * that manager's static current playlist. onStart binds the player and registers receivers; onStop
 * reverses both and saves the playlist. Track-info and spinner state survive recreation through
 * the saved Bundle. Setting a ringtone, notification or alarm sound first passes the
 * WRITE_SETTINGS and storage-permission steps.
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

public class Radio187134
extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Name of the playlist file the playlist manager loads from and saves to; loadPlaylist,
	 * expandPlaylist and savePlaylist all pass this same name.
	 */
	private static final String PLAYLIST_FILE = "Radio187134_playlist.json";
	/**
	 * Cache file name that cacheConnection opens on AudioCacheService as soon as that service
	 * connects.
	 */
	private static final String AUDIO_CACHE_FILE = "Radio187134_cache.dat";

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate. Each key must stay the
	 * same on both sides, or the restored field silently falls back to null, false or 0.
	 */
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_LAST_ERROR_HTML = "LastBad7Html";
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_AUTO_START_PROGRESS = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_STATUS_TEXT = "StatusText";

	/**
	 * Path given to every PlaylistBuilder here, both in onCreate and in expandPlaylist, so built
	 * and expanded playlists carry the same path.
	 */
	private static final String PLAYLIST_NAME = "Radio187134/radio_playlist_656641_647204_187134";
	/**
	 * Keys in this activity's private preferences, written by savePlaylistState. Only
	 * PREF_LIST_INDEX is read back here, by refreshAdapter, to restore the list scroll position.
	 */
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";

	/**
	 * Player type code written to audioService.playerType and into the PLAYER_TYPE intent extra
	 * whenever this activity hands the service a playlist or command.
	 */
	private static final int PLAYER_TYPE_RADIO = 3;

	/**
	 * These values serve as runtime-permission request codes and also choose the sound type later:
	 * 1 leads to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM in
	 * requestRingtonePermission and onRequestPermissionsResult.
	 */
	private static final int PERMISSIONS_REQUEST_RINGTONE = 1;
	private static final int PERMISSIONS_REQUEST_NOTIFICATION = 2;
	private static final int PERMISSIONS_REQUEST_ALARM = 3;
	/**
	 * Request code for the system write-settings screen opened with startActivityForResult;
	 * onActivityResult matches on it.
	 */
	private static final int WRITE_SETTINGS_MOD = 50;

	/**
	 * Managed-dialog ids shared by showDialog, onCreateDialog, onPrepareDialog and removeDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Context-menu group ids. Each menu item's item id carries the playlist position, so
	 * onContextItemSelected switches on the group and uses the item id as the index.
	 */
	private static final int GROUP_RINGTONE = 1;
	private static final int GROUP_NOTIFICATION = 2;
	private static final int GROUP_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_GET_TRACK_INFO = 6;
	private static final int GROUP_DOWNLOAD_ENQUEUE = 11;
	private static final int GROUP_DOWNLOAD_NOW = 12;
	private static final int GROUP_STOP_DOWNLOAD = 13;
	private static final int GROUP_PLAY = 14;
	private static final int GROUP_REPLAY = 15;
	private static final int GROUP_CONTROL_PAUSE = 16;
	private static final int GROUP_CONTROL_STOP = 17;
	private static final int GROUP_DELETE = 18;
	private static final int GROUP_CANCEL_DOWNLOAD = 19;

	/**
	 * Highlight colour taken from onToolbarSwatchReady, used as the background of the
	 * music-controls layout.
	 */
	private int toolbarColor;
	/**
	 * -1 means no accent colour yet; onCreate then asks AppInfo.getThemeColor. The value is also
	 * passed to AppInfo.getAppName for fallback share text.
	 */
	int accentColor = -1;
	/**
	 * Both -1 when no ringtone request is pending. pendingRingtoneType holds the playlist position
	 * of the chosen item, not a RingtoneManager type; both are kept across the confirm dialog, the
	 * settings screen and the permission prompt.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;

	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Replaced by applyToolbarColor, which onCreate calls, so views are tinted from the theme
	 * rather than from these starting values.
	 */
	private int toolbarThemeColor = -536870913;
	private int resolvedToolbarColor = -536870913;
	/**
	 * serviceBound turns true in onServiceConnected; serviceBindRequested turns true as soon as
	 * bindService is called. Together they stop onStart binding twice and tell onStop whether
	 * unbindService is needed.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * These flags gate both adding the matching context-menu entries and acting on them in
	 * onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	/**
	 * shareMenuEnabled controls the per-item share entry; shareActionEnabled decides whether the
	 * options-menu share item stays and is shown as an always-visible action.
	 */
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Last text given to setTrackTitle; saved in the Bundle and applied again in onCreate so the
	 * title line survives rotation.
	 */
	private String statusText;

	/**
	 * Toggled on every tick of blinkController, so the time view alternates between visible and
	 * invisible while paused.
	 */
	private boolean blinkVisible = false;

	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean cacheBound;

	private CacheSyncTask cacheSyncTask;

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Content view of the track-info dialog, inflated in onCreateDialog; onPrepareDialog fills it
	 * and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null while the progress dialog is up. It is saved as a
	 * Parcelable so a recreated activity knows a fetch was in progress.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;

	/**
	 * URI of the last item whose info lookup ended with empty or null info; isNewErrorHtml
	 * compares against it to skip a repeat lookup for the same live stream.
	 */
	volatile String lastErrorHtml;

	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch; whichever of onServiceConnected and refreshAdapter first has
	 * both a playlist and a service plays track 0 and clears it.
	 */
	private boolean pendingInitialTrack;
	/**
	 * Set when the system asks to retain a non-configuration instance and reset in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;

	/**
	 * True when a spinner was requested before the refresh menu item existed; onCreateOptionsMenu
	 * replays it.
	 */
	private boolean progressPending;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheHelper playlistLoadTask;

	/**
	 * Created while the activity is constructed, so runnables posted here from task callbacks run
	 * on the main thread, where dialogs can be changed.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private static boolean initialized = true;
	/**
	 * Shared by every instance of this activity; isParentReachable delegates to it.
	 */
	private static MivorioActivity.ParentChecker navHelper = new MivorioActivity.ParentChecker();

	@Override
	protected boolean isParentReachable()
	{
		// Passes this activity and the fixed key "material" to the shared helper and returns its
		// answer unchanged.
		return navHelper.isReachable(this, "material");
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
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected void setContentView()
	{
		// Set the content view from the layout resource
		setContentView(R.layout.audio_main);
	}

	/**
	 * Connection for AudioService. The binder is cast to ServiceBinder and its serviceReference is
	 * read, so the service reference can be null if that reference has gone.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder binder)
		{
			// We've bound to the service
			audioService = (AudioService)((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			// Refreshes title, time and buttons at once, without waiting for the next state
			// broadcast.
			updateNowPlayingUi();

			if (audioService != null)
			{
				// A service already paused on this playlist means the activity came back to a
				// paused session, so the time starts blinking as it would on a Paused broadcast.
				if (isPlayingCurrentPlaylist())
				{
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (blinkController != null)
						{
							blinkController.start();
						}
					}
				}
			}

			// Reconciles the two playlists: an empty service gets this activity's playlist, and a
			// matching service playlist is adopted here so both sides share one object and its
			// current index.
			if ((playlist != null) && (audioService != null))
			{
				final Playlist p = audioService.getPlaylist();
				if ((p == null) || (p.size() == 0))
				{
					// The service has no playlist, so supply it with the current adapter playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_RADIO;
					audioService.setAutoPlay(false);
				}
				else
				{
					if (playlist.matches(p))
					{
						// From here on the adapter and the service point at the same Playlist
						// instance, so index changes on either side show in the list.
						playlist = p;

						audioService.playerType = PLAYER_TYPE_RADIO;
						audioService.setAutoPlay(false);

						final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(p);
						}
					}
				}

				// On a fresh launch, plays track 0 once unless playback is in progress, then clears
				// the flag. refreshAdapter clears the same flag, so whichever runs first with both
				// pieces ready decides.
				if (pendingInitialTrack)
				{
					// Track 0 plays only if the service is stopped, or is paused on some other
					// playlist; a paused session of this same playlist is left alone so its
					// position is kept.
					if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist()))
					{
						playTrack(0);
					}
					pendingInitialTrack = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy sets
			// it to null.
			serviceBound = false;
		}
	};

	/**
	 * Connection for AudioCacheService. It opens the cache file as soon as the service is
	 * available; on disconnect it drops the flag and the playlistLoadTask reference.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder binder)
		{
			// We've bound to the service
			cacheService = (AudioCacheService)((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			cacheService.openCache(AUDIO_CACHE_FILE);
		}

		@Override
		public void onServiceDisconnected(final ComponentName name)
		{
			cacheBound = false;
			playlistLoadTask = null;
		}
	};

	/**
	 * Each tick flips the time view's visibility. It is started when playback is paused and
	 * stopped, with the view forced visible, on Preparing, Stopped, Playing and in onStop.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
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

	/**
	 * Polls the service position once a second. It repeats only while isPlaying is true, so
	 * pausing or stopping ends the loop; onStop removes pending posts from both host views.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					// Get the current audio position in milliseconds
					int position = audioService.getPosition();
					// getPosition returns -1 when no position is known; the time then shows 0:00
					// instead of a formatted value.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						// The position is unknown, so clear the progress indicator
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					// Keep updating while audio is playing
					if (audioService.isPlaying())
					{
						// The seek bar, when present, hosts the repeat post; otherwise the time
						// view does, which setCurrentTime has just looked up.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					// Get the current audio position in milliseconds
					int position = audioService.getPosition();
					if (position != -1)
					{
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						// The position is unknown, so clear the time
						setCurrentTime("0:00");
					}

					// Keep updating while audio is playing
					if (audioService.isPlaying())
					{
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// With sharing as an action the item stays and is pinned to the toolbar with a share icon;
		// otherwise it is taken out of the menu altogether.
		if (shareActionEnabled)
		{
			// Show the share menu item as an action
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
			// Remove the share menu item
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			// Keeps the refresh item so showProgressIndicator can place a spinner on it; if a
			// spinner was asked for before the menu existed, progressPending makes it appear now.
			this.refreshItem = menu.findItem(R.id.refresh);

			if (progressPending)
			{
				showProgressIndicator();
			}
		}
		else
		{
			// Without a refresh action the item is removed and the reference cleared, so later
			// spinner requests only set progressPending.
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base class gets the inflater and menu with false as its third argument; its result
		// is returned as the menu result.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean result = false;

		switch (item.getItemId())
		{
		case R.id.share:
		{
			// Share text comes from the playing service first: "listening to" plus the now-playing
			// text, unless it equals the no-track string, followed by the item URI when showsUrl
			// is true. Otherwise the current playlist item is used, and the app name is the last
			// fallback.
			String shareText = "";
			if ((audioService != null) && audioService.isActive())
			{
				String text = audioService.getNowPlayingText();
				if ((text != null) && (text.length() > 0) && !text.equals(getString(R.string.no_track)))
				{
					shareText = getString(R.string.listening_to, text);
				}
				final AudioItem item1 = audioService.getCurrentItem();
				if ((item1 != null) && item1.showsUrl())
				{
					if (shareText.length() > 0)
					{
						shareText += " ";
					}
					shareText += item1.uri;
				}
			}
			else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
			{
				shareText = buildNowPlayingText(playlist.getCurrentItem());
			}

			if (shareText.length() == 0)
			{
				shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);

			result = true;
		}
		break;
		// Sends the service's stop action as a start-service intent, so the command reaches the
		// service through onStartCommand rather than a direct call.
		case R.id.stop:
			if (audioService != null)
			{
				startService(new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass()));
			}

			result = true;
			break;
		case R.id.refresh:
			// Saves scroll position and current track first, then asks the manager to expand
			// again; the new playlist arrives later as PLAYLIST_EXPANDED.
			savePlaylistState();
			expandPlaylist();
			result = true;
			break;
		// The shuffle cases leave result false, so super.onOptionsItemSelected is also called for
		// them, unlike the repeat cases.
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;
		// Always shows the no-current-track message and consumes the selection.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;
		default:
		}

		return result ? true : super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Set the activity title
		setToolbarTitle(R.string.Radio187134_activity_title);

		// The controls are inflated from radio_controls into the music_controls stub; setting the
		// inflated id to NO_ID keeps the stub's own id off the inflated root.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View v = stub.inflate();
			if (v == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up once and get this activity as click listener;
		// updatePlayPauseButtons later finds the same views by id if these fields are still null.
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

		// Set configuration options for the recycler view, including setting up the layout manager
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1)
		{
			accentColor = AppInfo.getThemeColor(this);
		}

		boolean restoreProgress = false;

		// Restores the track-info dialog content, the spinner flag and the refresh-action flags. A
		// pending fetch item or a shown dialog sets restoreProgress, which forces a fresh load
		// below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			lastErrorHtml = savedInstanceState.getString(STATE_LAST_ERROR_HTML);
			pendingTrackInfoItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			restoreProgress = (pendingTrackInfoItem != null) || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean(STATE_AUTO_START_PROGRESS);
			needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
		}

		// Only a fresh launch, with no saved state, autoplays track 0.
		pendingInitialTrack = (savedInstanceState == null);

		// When the manager is not busy, the playlist source is decided now. When it is busy, its
		// result will arrive by broadcast, so only the flags and spinner are set up here.
		if (!Radio187134_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio187134_track_types, R.array.Radio187134_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;

				// Load the saved playlist; the maximum age is zero while track info is shown or being fetched
				final long maxAge = (showingTrackInfo || restoreProgress) ? 0L : 1000 * 60 * 60 * 24; // Milliseconds in 24 hours
				// Only sends the request; the playlist comes back as PLAYLIST_LOADED, or as
				// PLAYLIST_NOT_LOADED, which leads to expandPlaylist. The 24-hour limit is
				// 86,400,000 ms.
				loadPlaylist(maxAge);
			}
			else
			{
				// Build the playlist from the track resources and pass it to the adapter
				final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.path = PLAYLIST_NAME;
				final Playlist.PlaylistBuilder trackBuilder = playlistBuilder.fromResources(this,
								  R.array.Radio187134_track_files,
								  R.array.Radio187134_track_titles,
								  R.array.Radio187134_track_descriptions,
								  R.array.Radio187134_track_types);
				trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackBuilder.shuffleMode = getPlaylistMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.ownerClassName = this.getClass().getName();
				playlist = trackBuilder.build();

				refreshAdapter();
			}
		}
		else
		{
			// After recreation the flags restored from the Bundle are kept; only a fresh launch
			// recomputes them from the resources.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio187134_track_types, R.array.Radio187134_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Shows the spinner while an expansion is running, or queues it through
			// progressPending until the menu exists.
			if (Radio187134_PlaylistManager.isExpanding(this))
			{
				showProgressIndicator();
			}
		}

		// Hardware volume keys then adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Initialize the ad
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.showBanner(this, adLayout);

		// Remember the display rotation
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 asks applyToolbarColor to take the tint from the toolbar theme, before any swatch
		// colour arrives.
		applyToolbarColor(-1);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Writes scroll position, playback state name and current index to preferences each time
		// the activity leaves the foreground.
		savePlaylistState();

		retainingInstance = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// The pending item is only written when a fetch is in progress; onCreate treats its
		// absence as no fetch.
		if (pendingTrackInfoItem != null)
		{
			savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackInfoItem);
		}
		savedInstanceState.putString(STATE_LAST_ERROR_HTML, lastErrorHtml);
		savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

		// The scroll offset is read from the live dialog view only while the dialog is shown;
		// otherwise the stored trackInfoScrollY is not written.
		if (showingTrackInfo && (trackInfoView != null))
		{
			// Save the scroll position of the track information dialog
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null)
			{
				trackInfoScrollY = sv.getScrollY();
				savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		savedInstanceState.putBoolean(STATE_AUTO_START_PROGRESS, progressPending);
		savedInstanceState.putBoolean(STATE_NEED_REFRESH, needRefreshAction);
		savedInstanceState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is going through a configuration change; onPause clears the mark
		// again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Read fresh on every start, so a play-mode change made elsewhere takes effect when the
		// user returns.
		playerType = PodcastPreferences.getPlayMode(this);

		// Binding with BIND_AUTO_CREATE starts the player service if needed; the START action and
		// PLAYER_TYPE extra ride on the bind intent. onServiceConnected completes the setup.
		if (!serviceBound && !serviceBindRequested)
		{
			// Bind to the player service, starting it if necessary
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev647204.app656641.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null, and onStop unregisters and
		// nulls it, so one start and stop pair registers and unregisters exactly once.
		if (audioReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev647204.app656641.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev647204.app656641.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev647204.app656641.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev647204.app656641.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev647204.app656641.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Register the receivers...
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev647204.app656641.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Register the receivers...
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev647204.app656641.Radio187134.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev647204.app656641.Radio187134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev647204.app656641.Radio187134.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev647204.app656641.Radio187134.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev647204.app656641.Radio187134.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Register the receivers...
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Brings the controls up to date from a service that may already be bound from before.
		updateNowPlayingUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Stops the one-second poll and the blink, then forces the time view visible so it is not
		// left hidden.
		if (seekBar != null) seekBar.removeCallbacks(progressUpdater);
		if (currentTimeView != null) currentTimeView.removeCallbacks(progressUpdater);
		if (blinkController != null) blinkController.stop();
		if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);

		// An expandable playlist is saved on every stop, unless the manager reports a save or
		// expansion already running.
		if (playlistExpandable)
		{
			if (!Radio187134_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds if a bind was even only requested, because the bind call has already been made.
		// audioService itself stays set until onDestroy.
		if (serviceBound || serviceBindRequested)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clearing these forces fresh findViewById lookups next time; updateNowPlayingUi sets the
		// title only while trackTitleView is null.
		trackTitleView = null;
		seekBar = null;

		hideProgressIndicator();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Cancels any track-info fetch so its callback cannot post dialogs to a destroyed
		// activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;

		audioService = null;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// On return, an EXPANDED status triggers a new expansion and a SAVED status reloads the
		// saved file if it is under 24 hours old; other statuses change nothing.
		if (playlistExpandable)
		{
			AdManager.refresh();

			final PlaylistStatus status = Radio187134_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(1000L * 60 * 60 * 24);
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int highlightColor, int themeColor)
	{
		// Store the highlight color
		if (highlightColor != -1)
		{
			toolbarColor = highlightColor;

			// Set the music controls background color
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		// Update the player controls
		applyToolbarColor(themeColor);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public void onClick(final View view)
	{
		if (view != null)
		{
			final int viewId = view.getId();
			// Play hands the service this playlist and asks it to play the current index, or 0
			// without a playlist.
			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_RADIO;
					final Intent intent = new Intent(
							audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
					intent.putExtra("com.mivorio.dev647204.app656641.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
					startService(intent);
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass()));
				}
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass()));
				}
			}
			else if (viewId == R.id.prev)
			{
				// When the service plays this playlist, previous and next go to the service;
				// otherwise only the local current index moves and the list is redrawn, with no
				// playback started.
				if (isPlayingCurrentPlaylist())
				{
					startService(new Intent(
							audioService.getPreviousAction(),
							null,
							this,
							audioService.getClass()));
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
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					startService(new Intent(
							audioService.getNextAction(),
							null,
							this,
							audioService.getClass()));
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
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				// Toggles between sequential and shuffle. getPlaylistMode returns SEQUENTIAL here,
				// so this branch always picks shuffle.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat)
			{
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF when
				// there is no playlist.
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

				switch (mode)
				{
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

	@Override
	public void onItemClick(final int viewId)
	{
		// The adapter's position is used as the track index; negative positions are ignored.
		if (viewId >= 0)
		{
			playTrack(viewId);
		}
	}

	@Override
	public void onCreateItemContextMenu(final ContextMenu menu, final int viewId)
	{
		if (playlist != null)
		{
			// An out-of-range position yields an empty menu with no header.
			if (!playlist.isValidIndex(viewId))
			{
				return;
			}
			AudioItem item = playlist.getItem(viewId);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// Only a real item gets its title as header and a track-info entry; a null item
				// gets the generic header.
				menu.add(GROUP_GET_TRACK_INFO, viewId, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled)
			{
				// Ringtone needs a phone radio; notification and alarm entries do not.
				if (hasTelephony())
				{
					menu.add(GROUP_RINGTONE, viewId, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationMenuEnabled)
			{
				menu.add(GROUP_NOTIFICATION, viewId, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled)
			{
				menu.add(GROUP_ALARM, viewId, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled)
			{
				menu.add(GROUP_SHARE, viewId, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		// Every handled group sets result true, even when its feature is off, so super is only
		// called for unknown groups or an item id of NO_ID.
		boolean result = false;

		final int groupId = item.getGroupId();
		final int position = item.getItemId();
		if (position != View.NO_ID)
		{
			switch (groupId)
			{
			// Write-settings access is checked first: with it the storage permission is asked
			// next; without it the user is sent to the system settings screen, and
			// onActivityResult continues.
			case GROUP_RINGTONE:
				if (ringtoneMenuEnabled)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(PERMISSIONS_REQUEST_RINGTONE, position);
					}
					else
					{
						requestWriteSettingsPermission(PERMISSIONS_REQUEST_RINGTONE, position);
					}
				}
				result = true;
				break;
			case GROUP_NOTIFICATION:
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(PERMISSIONS_REQUEST_NOTIFICATION, position);
					}
					else
					{
						requestWriteSettingsPermission(PERMISSIONS_REQUEST_NOTIFICATION, position);
					}
				}
				result = true;
				break;
			case GROUP_ALARM:
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(PERMISSIONS_REQUEST_ALARM, position);
					}
					else
					{
						requestWriteSettingsPermission(PERMISSIONS_REQUEST_ALARM, position);
					}
				}
				result = true;
				break;
			case GROUP_SHARE:
				if (shareMenuEnabled)
				{
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							String shareText = buildNowPlayingText(audioItem);
							if (shareText.length() == 0)
							{
								shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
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

					if (intent != null)
					{
						startActivity(intent);
					}
				}
				result = true;
				break;
			// Both branches only record the item and show the progress dialog; the lookup itself
			// starts in onPrepareDialog.
			case GROUP_GET_TRACK_INFO:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						if (audioItem.trackType.isLiveStream())
						{
							pendingTrackInfoItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
						else
						{
							pendingTrackInfoItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				}
				result = true;
				break;
			case GROUP_PLAY:
				// Just start playing the selected item
				playTrack(position);
				result = true;
				break;
			case GROUP_REPLAY:
				playTrack(position);
				result = true;
				break;
			// Pause and stop act only when the service plays this playlist and the chosen row is
			// its current track.
			case GROUP_CONTROL_PAUSE:
				if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()))
				{
					if (playlist.isCurrentIndex(position))
					{
						audioService.playerType = PLAYER_TYPE_RADIO;
						audioService.setAutoPlay(false);
						startService(new Intent(
								audioService.getPauseAction(),
								null,
								this,
								audioService.getClass()));
					}
				}
				result = true;
				break;
			case GROUP_CONTROL_STOP:
				if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()))
				{
					if (playlist.isCurrentIndex(position))
					{
						audioService.playerType = PLAYER_TYPE_RADIO;
						audioService.setAutoPlay(false);
						startService(new Intent(
								audioService.getStopAction(),
								null,
								this,
								audioService.getClass()));
					}
				}
				result = true;
				break;
			// Deleting resets the cached progress of the item to 0. If it is the playing track,
			// the player is released first; the list is redrawn only when something changed.
			case GROUP_DELETE:
				if ((audioService != null) && (playlist != null))
				{
					boolean changed = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.playerType = PLAYER_TYPE_RADIO;
						audioService.setAutoPlay(false);
						audioService.releasePlayer();
						if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(position), 0);
						}
						changed = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress(playlist.getUri(position), 0);
						changed = true;
					}

					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				result = true;
				break;
			// Enqueue passes true as the third download argument and AUTOPLAY true; download-now
			// passes false for both. Without a bound cache service the same request is sent as a
			// DOWNLOAD intent.
			case GROUP_DOWNLOAD_ENQUEUE:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						// Live streams and items that are not downloadable are skipped without a
						// message.
						if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.download(audioItem.uri, false, true);
							}
							else
							{
								final Intent intent = new Intent(
									"com.mivorio.dev647204.app656641.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
								intent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev647204.app656641.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
				}
				result = true;
				break;
			case GROUP_DOWNLOAD_NOW:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.download(audioItem.uri, false, false);
							}
							else
							{
								final Intent intent = new Intent(
									"com.mivorio.dev647204.app656641.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
								intent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev647204.app656641.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				result = true;
				break;
			case GROUP_STOP_DOWNLOAD:
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// Stopping a download is only possible through a bound cache service;
						// there is no intent fallback.
						cacheService.cancel(audioItem.uri);
					}
				}
				result = true;
				break;
			case GROUP_CANCEL_DOWNLOAD:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						if (cacheService != null)
						{
							// Cancel deletes the cached entry, directly or through a DELETE intent
							// when the service is not bound.
							cacheService.delete(audioItem.uri);
						}
						else
						{
							final Intent intent = new Intent(
									"com.mivorio.dev647204.app656641.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				result = true;
				break;
			default:
				break;
			}
		}

		return result ? true : super.onContextItemSelected(item);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// onCreateDialog runs once per id until removeDialog; onPrepareDialog runs on every
		// showDialog, so the content and fetch logic live there.
		Dialog dialog = null;

		switch (id)
		{
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(final DialogInterface dialog, final int which)
						{
							// Both OK and cancel clear showingTrackInfo, so a later recreation
							// does not show the dialog again.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(final DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			final ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(final DialogInterface dialog)
				{
					// Cancelling only does something while a task exists; it stops the task,
					// forgets the item and removes the dialog so the next request builds a fresh
					// one.
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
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

	@Override
	protected void onPrepareDialog(final int dialogId, final Dialog dialog)
	{
		super.onPrepareDialog(dialogId, dialog);

		if (dialogId == DIALOG_TRACK_INFO)
		{
			// Each field follows one rule: non-empty text shows its heading, rule line and text;
			// null or empty hides all three. With trackInfoYear set to "" the year rows are GONE.
			if (showingTrackInfo && (trackInfoView != null))
			{
				TextView titleText;
				TextView artistText;
				TextView albumText;
				TextView yearText;
				TextView shoutcastText;
				TextView descriptionText;

				titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
					{
						titleText.setText(trackInfoTitle);
					}
					else
					{
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Scroll to the previous vertical position
						final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (sv != null)
						{
							// Posted so the scroll runs after layout, when the description's
							// height is known and the stored offset can be reached.
							sv.post(new Runnable()
							{
								@Override
								public void run()
								{
									sv.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (dialogId == DIALOG_GETTING_TRACK_INFO)
		{
			// Runs on every showDialog of the progress dialog, starting the fetch for the stored
			// item. No item means the fetch was lost, so the dialog is closed and a message shown.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null)
			{
				if (item.trackType.isLiveStream())
				{
					// Fetch the stream's Shoutcast information unless this stream already failed
					if (isNewErrorHtml(item.uri))
					{
						pendingTrackInfoItem = item;

						// Success and failure both end in showTrackInfo; failure passes
						// ShoutcastInfo.empty, which makes showTrackInfo record the URI in
						// lastErrorHtml.
						TrackInfoTaskCallback callback = new TrackInfoTaskCallback()
						{
							@Override
							public void onTrackInfo(ShoutcastInfo info)
							{
								onTrackInfoParsed(item, info);
							}

							@Override
							public void trackBad(String message)
							{
								onNotTrackInfo(item);
							}

							public void onTrackInfoParsed(final AudioItem item,
														  final ShoutcastInfo info)
							{
								showTrackInfo(item, info);
							}

							public void onNotTrackInfo(final AudioItem item)
							{
								showTrackInfo(item, ShoutcastInfo.empty());
							}
						};
						final RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[] {item.uri});
					}
					else
					{
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				}
				else
				{
					pendingTrackInfoItem = item;

					final TrackInfoTaskCallback callback = new TrackInfoTaskCallback()
					{
						@Override
						public void onTrackInfo(ShoutcastInfo info)
						{
							onTrackInfoParsed(item, info);
						}

						@Override
						public void trackBad(String message)
						{
							onNotTrackInfo(item);
						}

						public void onTrackInfoParsed(final AudioItem item,
														final ShoutcastInfo info)
						{
							showTrackInfo(item, info);
						}

						// A non-live failure does not call showTrackInfo: it clears the fetch
						// state and, on the main thread, swaps the progress dialog for the info
						// dialog with the stored track-info fields as they are.
						public void onNotTrackInfo(final AudioItem item)
						{
							pendingTrackInfoItem = null;
							trackInfoTask = null;

							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										// Display the AudioItem's title and description
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					};
					if (item.isAsset())
					{
						final AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
						trackInfoTask = task;

						try
						{
							final String audioFile = item.uri;
							final String folder = playlist != null ? playlist.folder : null;
							// Assets are opened under the playlist folder when it is non-empty:
							// folder "tracks" and URI "a.mp3" give "tracks/a.mp3"; with no folder
							// the URI is used as is.
							final String tackLocalPath = ((folder != null) && !"".equals(folder)) ? folder + "/" + audioFile : audioFile;
							AssetFileDescriptor afd = getAssets().openFd(tackLocalPath);
							task.execute(new AssetFileDescriptor[] {afd});
						}
						catch (IOException e)
						{
							// openFd failed, so no task runs; the fetch state is cleared here and
							// the dialog replaced by a no-info message.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										Toast.makeText(
												Radio187134.this,
												R.string.track_has_no_info,
												Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					}
					else
					{
						final RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[] {item.uri});
					}
				}
			}
			else
			{
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							Toast.makeText(
								Radio187134.this,
								R.string.track_has_no_info,
								Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Granted access sets the sound for the position stored before the prompt; a denial does
		// nothing. Either way the pending values are reset below.
		switch (requestCode)
		{
		case PERMISSIONS_REQUEST_RINGTONE:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case PERMISSIONS_REQUEST_NOTIFICATION:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case PERMISSIONS_REQUEST_ALARM:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		// Returning from the write-settings screen resumes the flow with the stored request and
		// position only if access is now granted; otherwise the pending request is dropped.
		case WRITE_SETTINGS_MOD:
			if (canWriteSettings())
			{
				if ((pendingRequestCode != -1)
						&& (pendingRingtoneType != -1))
				{
					requestRingtonePermission(pendingRequestCode, pendingRingtoneType);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * True when both exist and the service's playlist matches this one; false while unbound or
	 * before a playlist is loaded.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		boolean result = false;

		if ((audioService != null) && (playlist != null))
		{
			result = playlist.matches(audioService.getPlaylist());
		}

		return result;
	}

	/**
	 * Gives the display name for a RingtoneManager type used in error messages; any other type
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		String tts;

		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			tts = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			tts = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			tts = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return tts;
	}

	/**
	 * Before Android M no runtime check exists, so the answer is true; from M on
	 * Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	private boolean hasTelephony()
	{
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means no
		// phone.
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void loadPlaylist(final long maxFileAge)
	{
		// Asks the manager to load the saved file; a file older than maxFileAge is treated as not
		// loadable, and 0 means any saved copy is too old.
		final Intent intent = new Intent(
				"com.mivorio.dev647204.app656641.Radio187134.PlaylistManager.action.LOAD",
				null,
				this,
				Radio187134_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAge);
		startService(intent);
	}

	private void expandPlaylist()
	{
		Intent intent = new Intent(
				"com.mivorio.dev647204.app656641.Radio187134.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Radio187134_PlaylistManager.class);
		// An empty playlist with this activity's settings is placed in the manager first; the
		// manager fills it from the four resource arrays, saves it and broadcasts
		// PLAYLIST_EXPANDED.
		final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.path = PLAYLIST_NAME;
		playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistBuilder.shuffleMode = getPlaylistMode();
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		playlistBuilder.ownerClassName = getClass().getName();

		final Playlist temp = playlistBuilder.build();
		Radio187134_PlaylistManager.setCurrentPlaylist(temp);

		intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILES_RES_ID", R.array.Radio187134_track_files);
		intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio187134_track_titles);
		intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio187134_track_descriptions);
		intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio187134_track_types);
		intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		// The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
		showProgressIndicator();
	}

	void refreshAdapter()
	{
		if (recyclerView != null)
		{
			// The adapter is created once with this activity as its click and context-menu
			// listener; later calls only swap the playlist.
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio187134));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			// Scroll to the previous list position
			final SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null)
			{
				// Restores the scroll row saved by savePlaylistState, 0 when never saved.
				final int position = settings.getInt(PREF_LIST_INDEX, 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(position);
				}
			}

			// Same first-launch autoplay as in onServiceConnected; both check the flag, so only
			// the first of the two with playlist and service ready plays.
			if (pendingInitialTrack && (playlist != null) && (audioService != null))
			{
				final boolean isPlayingCurrentPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist))
				{
					playTrack(0);
				}
				pendingInitialTrack = false;
			}
		}
	}

	private Playlist.ShuffleMode getPlaylistMode()
	{
		// mode is a non-null constant, so the first branch of the conditional is taken and the
		// method returns SEQUENTIAL.
		final Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
		return (mode != null) ? mode : (playlist != null)
				? playlist.shuffleMode : (audioService != null)
						? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
	}

	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			// The first fully visible row is stored; -1, when no row is fully visible, becomes 0.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1)
			{
				position = 0;
			}
			final SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null)
			{
				final SharedPreferences.Editor editor = settings.edit();
				if (editor != null)
				{
					editor.putInt(PREF_LIST_INDEX, position);
					if (playlist != null)
					{
						editor.putString(PREF_PLAYER_STATE, playlist.state.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	// A method to show a Toast, checking that the string is not null and has one or more characters
	private void showToast(final String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			// One Toast is reused, so a new message replaces the one on screen instead of queuing
			// behind it.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Sets the shuffle mode on this playlist and on the service's playlist, which may be a
	 * different object, then stores it under PLAYLIST_MODE in shared preferences.
	 */
	private void setPlaylistMode(final Playlist.ShuffleMode mode, final String description)
	{
		// Adjust the mode of the adapter playlist
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}

		// Adjust the mode of the audio service playlist (may be null)
		final Playlist p = (audioService != null) ? audioService.getPlaylist() : null;
		if (p != null)
		{
			p.shuffleMode = mode;
		}

		// Store the new playlist mode as a preference
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev647204.app656641.AudioActivity", MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if ((description != null) && (description.length() > 0))
		{
			showToast(description);
		}
	}

	/**
	 * The service gets the repeat mode through setRepeatMode rather than a field write; the local
	 * playlist's field and REPEAT_MODE in shared preferences are updated after.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String description)
	{
		// Adjust the mode of the audio service playlist and player (may be null)
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		// Adjust the mode of the adapter playlist
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		// Store the new repeat mode as a preference
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev647204.app656641.AudioActivity", MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((description != null) && (description.length() > 0))
		{
			showToast(description);
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener onConfirmClickHandler, DialogInterface.OnCancelListener onCancelHandler)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(message);
		// Both buttons share one listener, which tells them apart by the which argument.
		builder.setPositiveButton(android.R.string.ok, onConfirmClickHandler);
		builder.setNegativeButton(android.R.string.cancel, onConfirmClickHandler);
		builder.setOnCancelListener(onCancelHandler);
		builder.create().show();
	}

	/**
	 * Stores the request and position, then asks for confirmation. Cancel, negative or back clears
	 * them; OK opens the system screen and onActivityResult continues.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int position)
	{
		pendingRequestCode = requestCode;
		pendingRingtoneType = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
				{
					// Open the system screen for the WRITE_SETTINGS permission;
					// the result is handled in onActivityResult
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package URI makes the settings screen open on this app's own entry.
					intent.setData(Uri.parse("package:com.mivorio.dev647204.app656641"));
					startActivityForResult(intent, WRITE_SETTINGS_MOD);
				}
				break;
				case DialogInterface.BUTTON_NEGATIVE:
				case DialogInterface.BUTTON_NEUTRAL:
				default:
				{
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
				}
				break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(final DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		});
	}

	/**
	 * Has three outcomes: without storage permission and with a rationale to show, a confirm
	 * dialog comes first; without it and no rationale, the system prompt comes at once; with it,
	 * the sound is set now and the pending values cleared.
	 */
	private void requestRingtonePermission(int requestCode, final int position)
	{
		pendingRequestCode = requestCode;
		pendingRingtoneType = position;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface dialog, final int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
						{
							// Request the permission
							ActivityCompat.requestPermissions(Radio187134.this,
									new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
							// The result will come back in onRequestPermissionsResult later
						}
						break;
						case DialogInterface.BUTTON_NEGATIVE:
						case DialogInterface.BUTTON_NEUTRAL:
						default:
						{
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
						}
						break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(final DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
			}
			else
			{
				// Request the permission
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
				return;
			}
		}
		else
		{
			// We already have the permission, so it should be safe to save the ringtone
			switch (requestCode)
			{
			case PERMISSIONS_REQUEST_RINGTONE:
				setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSIONS_REQUEST_NOTIFICATION:
				setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSIONS_REQUEST_ALARM:
				setRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			}

			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	// True if the URL differs from the one that last returned an error page
	private boolean isNewErrorHtml(final String url)
	{
		// A null URL is never new. Example: with lastErrorHtml holding a URI, asking about that
		// same URI gives false and the network lookup is skipped.
		return (url != null) && !url.equals(lastErrorHtml);
	}

	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		// Fetch state is cleared on the calling thread, possibly the task's callback thread; all
		// view and dialog work is posted to the main thread.
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Display the AudioItem title and description
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					if ((info != null) && (info != ShoutcastInfo.empty()))
					{
						String newLine = System.getProperty("line.separator");

						if (info.getSongTitle().length() > 0)
						{
							// With a song title the dialog title becomes the item title, a blank
							// line and the song: "Station", two line separators, then "Song".
							trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						// Builds the stream-status block line by line: online when status is
						// non-zero, else offline, followed by current and unique listeners, peak,
						// maximum and bitrate.
						trackInfoShoutcast = ((info.status != 0)
								? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline))
								+ newLine
								+ getString(R.string.metadata_current_listeners,
										   info.currentListeners, info.uniqueListeners)
								+ newLine
								+ getString(R.string.metadata_peak_listeners, info.peakListeners)
								+ newLine
								+ getString(R.string.metadata_max_listeners, info.maxListeners)
								+ newLine
								+ getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are blanked, so onPrepareDialog hides those rows; the
					// description comes from the item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);
					// Null or empty info records the URI, so a later request for the same live
					// stream skips the lookup.
					if ((info == null) || (info == ShoutcastInfo.empty()))
					{
						lastErrorHtml = item.uri;
					}
				}
			});
		}
	}

	/**
	 * Builds share text from title plus a bracketed list of album, artist and year, each only if
	 * non-empty. Example: title "T", no album, artist "A", year "1999" gives "T (A, 1999)", then
	 * wrapped in the listening-to string.
	 */
	private String buildNowPlayingText(final AudioItem item)
	{
		String s = "";
		if (item != null)
		{
			final String t = item.title;
			if ((t != null) && (t.length() > 0))
			{
				final String album = item.album;
				final String genre = item.artist;
				final String year = item.year;
				final boolean hasAlbum = ((album != null) && (album.length() > 0));
				final boolean hasGenre = ((genre != null) && (genre.length() > 0));
				final boolean hasYear = ((year != null) && (year.length() > 0));

				s = t;
				if (hasAlbum || hasGenre || hasYear)
				{
					s += " (";
					if (hasAlbum)
					{
						s += album;
						if (hasGenre)
						{
							s += ", " + genre;
						}
						if (hasYear)
						{
							s += ", " + year;
						}
					}
					else if (hasGenre)
					{
						s += genre;
						if (hasYear)
						{
							s += ", " + year;
						}
					}
					else if (hasYear)
					{
						s += year;
					}
					s += ")";
				}
				// The item URI is appended after a space when showsUrl is true.
				if (item.showsUrl())
				{
					if (s.length() > 0)
					{
						s += " ";
					}
					s += item.uri;
				}
			}
			else
			{
				// With no title the URI alone is used; with neither the result stays empty.
				final String t1 = item.uri;
				if ((t1 != null) && (t1.length() > 0))
				{
					s = item.uri;
				}
			}
		}

		// A non-empty text is wrapped in listening_to; an empty one stays empty.
		return s.length() > 0 ? getString(R.string.listening_to, s) : "";
	}

	private void playTrack(final int position)
	{
		// The index is set even when no service is bound, so the list shows the choice; playback
		// needs a non-null adapter item and a service.
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
		// The item is taken from the adapter by position, so the adapter must be attached before
		// this is called.
		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		final AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = PLAYER_TYPE_RADIO;
				audioService.setAutoPlay(false);
				final Intent intent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
				intent.putExtra("com.mivorio.dev647204.app656641.extra.TRACK_INDEX", position);
				startService(intent);

				// Nulling the view makes updateNowPlayingUi fetch the title again, since it only
				// sets the title while this field is null.
				trackTitleView = null;
				// Binding again with the play intent when the bind was lost; the connection
				// callback then refreshes the UI.
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(intent, playerConnection, BIND_AUTO_CREATE);
				}
				else {
					updateNowPlayingUi();
				}
			}
		}
	}

	private void savePlaylist()
	{
		Intent intent = new Intent(
			"com.mivorio.dev647204.app656641.Radio187134.PlaylistManager.action.SAVE",
			null,
			this,
			Radio187134_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		// The playlist is passed through the manager's static slot before the SAVE request, which
		// carries only the file name.
		Radio187134_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void showProgressIndicator()
	{
		// Show the progress spinner on the refresh item once the menu is ready
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		}
		else
		{
			// No refresh item yet; the flag lets onCreateOptionsMenu show the spinner once the
			// menu is built.
			progressPending = true;
		}
	}

	void hideProgressIndicator()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, (View)null);
		}
		// The flag is cleared even without a menu item, so a queued spinner is cancelled too.
		progressPending = false;
	}

	private void setTrackTitle(final String title)
	{
		// The text is stored even if no view exists, so it can be saved and restored.
		statusText = title;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView)this.findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	private void updatePlayPauseButtons(final boolean isPlaying)
	{
		// The pause button shows only when playing and the service plays this playlist; otherwise
		// play shows.
		final boolean showPause = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPause)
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
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	void updateNowPlayingUi()
	{
		// Ensure that the audio service is playing the current playlist
		if ((audioService != null) && isPlayingCurrentPlaylist())
		{
			boolean isPlayingOrPaused = audioService.isActive();
			if (isPlayingOrPaused)
			{
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				if (position != -1)
				{
					setCurrentTime(TimeFormatter.format(position));
				}
				else
				{
					setCurrentTime("0:00");
				}
				// The poll is restarted only while playing; removing first avoids a second poll
				// loop running at the same time.
				if (audioService.isPlaying() && (currentTimeView != null))
				{
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				setCurrentTime("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void setCurrentTime(final String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)this.findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void setRingtone(final int position, final int type)
	{
		// External storage must be mounted before anything else. A live stream cannot be used, and
		// a phone ringtone needs telephony; notification and alarm sounds do not.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (audioItem != null)
				{
					if (audioItem.trackType.isLiveStream())
					{
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						// The item, the playlist folder and the RingtoneManager type go to
						// SetRingtoneService, which does the work off this activity.
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_TYPE", type);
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
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void applyToolbarColor(final int color)
	{
		// -1 means: take the color from the toolbar theme
		if (color == -1)
		{
			int styleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (styleId != 0)
			{
				toolbarThemeColor = ThemeUtils.getControlColor(ThemeUtils.getToolbarColor(this, styleId));
			}
		}
		else
		{
			toolbarThemeColor = color;
		}
		resolvedToolbarColor = toolbarThemeColor;
		// resolvedToolbarColor is computed from the toolbar style and the chosen colour, but only
		// toolbarThemeColor is applied to the views below.
		int styleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (styleId != 0)
		{
			resolvedToolbarColor = ThemeUtils.getTintColor(ThemeUtils.getToolbarColor(this, styleId), toolbarThemeColor);
		}

		// Tint the player controls
		ImageView iv = (ImageView)findViewById(R.id.play);
		if (iv != null)
		{
			iv.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.pause);
		if (iv != null)
		{
			iv.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null)
		{
			tv.setTextColor(toolbarThemeColor);
		}
		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null)
		{
			tv.setTextColor(toolbarThemeColor);
		}
		iv = (ImageView)findViewById(R.id.stop);
		if (iv != null)
		{
			iv.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Turns service broadcasts into UI updates. Every broadcast is ignored unless the service
	 * plays this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();

			// Only react while the service plays this activity's playlist
			if (isPlayingCurrentPlaylist())
			{
				if ("com.mivorio.dev647204.app656641.broadcast.STATE_CHANGED".equals(action))
				{
					String stateStr = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.STATE");
					intent.getIntExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 0);
					// Unknown or missing state names are dropped before valueOf, which would throw
					// for them.
					if (!AudioService.PlaybackState.isName(stateStr)) return;
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
					switch (state)
					{
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						// Show the pause button and hide the play button
						updatePlayPauseButtons(true);

						if (blinkController != null)
						{
							if (currentTimeView != null) {
								blinkController.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// Stopped resets seek bar and time and clears the title, unless the title is
					// already the no-track text.
					case Stopped:
						// Set the seek bar to the value 0
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");

						// Show the play button and hide the pause button
						updatePlayPauseButtons(false);

						if (blinkController != null)
						{
							if (currentTimeView != null) {
								blinkController.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					case Playing:
						updateNowPlayingUi();

						// Show the pause button and hide the play button
						updatePlayPauseButtons(true);

						if (blinkController != null)
						{
							if (currentTimeView != null) {
								blinkController.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;
					// Paused starts blinking the time; the other states stop it and leave the view
					// visible.
					case Paused:
						// Show the play button and hide the pause button
						updatePlayPauseButtons(false);

						if (blinkController != null)
						{
							blinkController.start();
						}
						break;
					default:
						break;
					}

					// Every state change redraws the list so row indicators follow playback.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.mivorio.dev647204.app656641.broadcast.POSITION_CHANGED".equals(action))
				{
					// The broadcast carries the position; a missing extra reads as 0 and shows
					// 0:00.
					if (seekBar != null)
					{
						// Get the parsed data from the broadcast message
						int seekPosition = intent.getIntExtra("com.mivorio.dev647204.app656641.extra.SEEK_POSITION", 0);

						// Update UI elements with the new time and SeekBar changes
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
					else
					{
						// Get the parsed data from the broadcast message
						int seekPosition = intent.getIntExtra("com.mivorio.dev647204.app656641.extra.SEEK_POSITION", 0);

						// Update UI elements with the new time
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
				}
				else if ("com.mivorio.dev647204.app656641.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String text = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.NOW_PLAYING_TEXT");
					// An empty or missing text becomes the no-track string; while stopped, a
					// non-empty title is blanked instead of replaced.
					if ((text == null) || (text.length() == 0))
					{
						text = getString(R.string.no_track);
					}
					else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped))
					{
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
						{
							text = "";
						}
					}
					setTrackTitle(text);
				}
				else if (!"com.mivorio.dev647204.app656641.broadcast.TRACK_CHANGED".equals(action))
				{
					if ("com.mivorio.dev647204.app656641.broadcast.ERROR".equals(action))
					{
						String message = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.ERROR_MESSAGE");
						if (message != null)
						{
							setTrackTitle(message);
						}
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev647204.app656641.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Reacts to playlist-manager results: a loaded or expanded playlist is taken from the
	 * manager's static slot, given the requested modes, synced with the service and shown.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();

			if ("com.mivorio.dev647204.app656641.Radio187134.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced: true when the service has no playlist
				// or one matching the old one, so the new playlist may be handed to the service.
				final boolean isPlayingCurrentPlaylist = (audioService != null)
						&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));

				final Playlist.RepeatMode requestedRepeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode requestedMode = getPlaylistMode();

				// Get the playlist previously stored in the expand/load service
				final Playlist temp = Radio187134_PlaylistManager.getCurrentPlaylist();
				if (temp != null)
				{
					playlist = temp;
					playlist.repeatMode = requestedRepeatMode;
					playlist.shuffleMode = requestedMode;

					// Syncing first keeps the playing track's index on the new playlist; the
					// adapter is then refreshed and the loaded playlist saved again.
					syncPlaylist(playlist);
					refreshAdapter();
					savePlaylist();

					if (isPlayingCurrentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_RADIO;
					}

					updateNowPlayingUi();

					if (audioService != null)
					{
						if (isPlayingCurrentPlaylist())
						{
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
							{
								if (blinkController != null)
								{
									blinkController.start();
								}
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev647204.app656641.Radio187134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved file, so the playlist is rebuilt by expansion.
				expandPlaylist();
			}
			else if ("com.mivorio.dev647204.app656641.Radio187134.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same as a load, but without saving here because expansion was requested with
				// SAVE_AFTER_EXPANDING, and the spinner is hidden even when no playlist was
				// delivered.
				final boolean isPlayingCurrentPlaylist = (audioService != null)
						&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));

				final Playlist.RepeatMode requestedRepeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode requestedMode = getPlaylistMode();

				// Get the playlist previously stored in the expand/load service
				final Playlist temp = Radio187134_PlaylistManager.getCurrentPlaylist();
				if (temp != null)
				{
					playlist = temp;
					playlist.repeatMode = requestedRepeatMode;
					playlist.shuffleMode = requestedMode;

					syncPlaylist(playlist);
					refreshAdapter();

					if (isPlayingCurrentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_RADIO;
					}
				}

				hideProgressIndicator();
			}
			else if ("com.mivorio.dev647204.app656641.Radio187134.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev647204.app656641.Radio187134.PlaylistManager.broadcast.ERROR".equals(action))
			{
				final String desc = intent.getStringExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS");
				if (desc != null)
				{
					// The status name comes from the manager; valueOf throws for a name
					// PlaylistStatus lacks. Only ERROR_EXPANDING has an effect, hiding the
					// spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(desc);
					switch (status)
					{
					case ERROR_EXPANDING:
						hideProgressIndicator();
						break;
					default:
						break;
					}
				}
			}
		}

		// Carries the service's current track position and state over to the new playlist
		private void syncPlaylist(final Playlist temp)
		{
			if ((audioService != null) && (temp != null))
			{
				final Playlist p = audioService.getPlaylist();
				if (p != null)
				{
					Playlist.prepare();
					// A non-matching new playlist returns early and does not replace the service's
					// playlist. A matching one takes the service's current track: its index if it
					// still points at the playing item, else a lookup by item and then by URI.
					if (p != temp)
					{
						if (!p.matches(temp))
						{
							return;
						}
						int position = p.getCurrentIndex();
						if ((position == -1) || !AudioItem.areSame(p.getItem(position), audioService.getCurrentItem()))
						{
							final AudioItem nowPlaying = audioService.getCurrentItem();
							if (nowPlaying != null)
							{
								// Example: the service's index 4 no longer holds the playing item,
								// which is found at 2 in the new playlist, so 2 becomes the
								// current index; -1 leaves the index unchanged.
								position = temp.indexOf(nowPlaying);
								if (position == -1)
								{
									position = temp.indexOfUri(nowPlaying.uri);
								}
							}
							else
							{
								position = -1;
							}
						}
						if (temp.isValidIndex(position))
						{
							temp.setCurrentIndex(position);
						}
					}
					// The playback state is copied even when both are the same object.
					temp.state = audioService.getPlaybackState();
				}
				audioService.setPlaylist(temp);
				audioService.playerType = PLAYER_TYPE_RADIO;
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
		}
	}

	/**
	 * An async task which reconciles the cache state of the playlist's items
	 * with their files and with the track the player is currently on.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * Must be set before execute; doInBackground reads the playlist and both services through
		 * it.
		 */
		Radio187134 activity;

		@Override
		protected Boolean doInBackground(final Void... params)
		{
			boolean result = false;

			if ((activity.playlist != null)
					&& (activity.cacheService != null))
			{
				final boolean storageAvailable = CachePreferences.isStorageAvailable();
				final boolean automaticDownload = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					final boolean isPlayingCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// For another playlist nowPlaying is AudioItem.empty, so isPlayed decides by
					// matching items against that empty item.
					final AudioItem nowPlaying = isPlayingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int n = activity.playlist.size();
					// Each loop checks isCancelled, so the cancel in onStop ends the scan early.
					for (int i = 0; (i < n) && !isCancelled(); ++i)
					{
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							final String uri = item.uri;
							final boolean isPlayed = item.matches(nowPlaying);
							if (activity.cacheService.contains(uri))
							{
								final CacheItem cacheItem = activity.cacheService.getItem(uri);
								// Clear the downloaded flag if the cached file is gone
								if (cacheItem.cached)
								{
									// Check if the file exists
									final boolean exists = storageAvailable && (activity.cacheService != null)
											&& (uri != null)
											&& (uri.length() > 0)
											&& new File(
													activity.cacheService.getPath(uri)).exists();
									// A cached entry whose file no longer exists, or whose storage
									// is unavailable, loses its downloaded flag.
									if (!exists)
									{
										activity.cacheService.setDownloaded(uri, false);
										result = true;
									}
								}
								// Download queued items, and stop items that are no longer playing
								final CacheItem.CacheState cacheState = cacheItem.state;
								// With auto-download on, queued downloadable non-live items start
								// downloading; items marked playing or streaming that are not the
								// current track are reset to STOPPED.
								if (automaticDownload
										 && (cacheState == CacheItem.CacheState.QUEUED))
								{
									if (item.isDownloadable() && !item.trackType.isLiveStream())
									{
										activity.cacheService.download(item.uri, false, false);
									}
								}
								else if (((cacheState == CacheItem.CacheState.PLAYING)
												  || (cacheState == CacheItem.CacheState.STREAMING))
												 && (!isPlayingCurrentPlaylist
														|| !isPlayed))
								{
									activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}
							// The current track gets STREAMING or PLAYING while playing, or PAUSED
							// while paused; stopped leaves its cache state as it was.
							if (isPlayingCurrentPlaylist && isPlayed)
							{
								if (activity.audioService.isPlaying())
								{
									// Update cache play status
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
										result = true;
									}
									else
									{
										activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
										result = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a player only the file-existence check runs; no play states are
					// changed.
					final int n = activity.playlist.size();
					for (int i = 0; (i < n) && !isCancelled(); ++i)
					{
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							final String uri = item.uri;
							if (activity.cacheService.contains(uri))
							{
								final CacheItem cacheItem = activity.cacheService.getItem(uri);
								// Clear the downloaded flag if the cached file is gone
								if (cacheItem.cached)
								{
									// Check if the file exists
									final boolean exists = storageAvailable && (activity.cacheService != null)
											&& (uri != null)
											&& (uri.length() > 0)
											&& (new File(
														activity.cacheService.getPath(uri)).exists());
									if (!exists)
									{
										activity.cacheService.setDownloaded(uri, false);
										result = true;
									}
								}
							}
						}
					}
				}
			}
			else
			{
				if (activity.playlist != null)
				{
					final AudioCacheService service = activity.cacheService;
				}
			}

			// True when any cache entry changed, telling onPostExecute to redraw the list.
			return Boolean.valueOf(result);
		}

		@Override
		protected void onPostExecute(final Boolean result)
		{
			// The list is redrawn on the main thread only when the task was not cancelled and
			// something changed.
			if (!isCancelled())
			{
				if (result && (activity.recyclerView != null))
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}
}
