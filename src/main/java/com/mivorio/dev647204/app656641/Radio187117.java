/*
 * Drives a radio screen that shows a playlist, hands it to a bound audio service for playback, and
 * mirrors the service's state in the play, pause, stop, seek and title controls. The playlist is
 * either built at once from resource arrays or obtained from a playlist manager service, which
 * reports load, expand and save results as broadcasts to PlaylistManagerReceiver; playback
 * broadcasts go to AudioServiceReceiver. The shared field playlist is the hinge: most controls act
 * through the service only when isServicePlayingPlaylist finds that the service holds a matching
 * playlist, and otherwise they only move the local cursor. onStart binds the service and registers
 * the receivers, and onStop undoes both; track info, ringtone and share actions start from the
 * item context menu and run through managed dialogs, permission requests and the settings screen.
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
 * Acts as the click listener for the transport buttons and as both item and context-menu listener
 * of the PlaylistAdapter it creates in refreshPlaylistView.
 */
public class Radio187117 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuListener {

	// ========================================================================
	// Constants
	// ========================================================================

	private static final int RINGTONE_GROUP = 1;
	/**
	 * These ids, with RINGTONE_GROUP, are context menu group ids; each entry's item id holds the
	 * playlist position, so onContextItemSelected reads the action from the group and the track
	 * from the id.
	 */
	private static final int NOTIFICATION_GROUP = 2;
	private static final int ALARM_GROUP = 3;
	private static final int SHARE_GROUP = 4;
	private static final int TRACK_INFO_GROUP = 6;
	private static final int DOWNLOAD_GROUP = 11;
	private static final int DOWNLOAD_BACKGROUND_GROUP = 12;
	private static final int DELETE_CACHED_FILE_GROUP = 13;
	private static final int PLAY_NOW_GROUP = 14;
	private static final int PLAY_AFTER_GROUP = 15;
	private static final int PAUSE_AFTER_GROUP = 16;
	private static final int STOP_AFTER_GROUP = 17;
	private static final int CLEAR_ACTIONS_GROUP = 18;
	private static final int REMOVE_GROUP = 19;

	/**
	 * Managed dialog ids: GETTING_TRACK_INFO is the progress dialog shown while a lookup runs, and
	 * TRACK_INFO is the result dialog filled from the trackInfo fields.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult; runtime
	 * permission requests use the sound type 1 to 3 as their code instead.
	 */
	private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;
	
	// ========================================================================
	// Inner types
	// ========================================================================

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// There is currently no feedback.
			} else if ("com.mivorio.dev647204.app656641.SetRingtoneService.ERROR".equals(action)) {
				// There is currently no feedback.
			}
		}
	}

	/**
	 * Registered in onStart and removed in onStop, so playback broadcasts reach the screen only
	 * while it is started. Every action is dropped unless the service holds a playlist matching
	 * ours, so broadcasts about another list leave these controls untouched.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!isServicePlayingPlaylist()) {
				// If this audio service is not playing our playlist,
				// we don't care about its broadcasts.
				return;
			}

			if ("com.mivorio.dev647204.app656641.broadcast.STATE_CHANGED".equals(action)) {
				final String newState = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.STATE");
				intent.getIntExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 0);
				// isName guards valueOf, which would throw IllegalArgumentException for an unknown
				// name; such a state ends onReceive, so the adapter refresh below is skipped too.
				if (!AudioService.PlaybackState.isName(newState)) return;
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(newState);
				switch (state) {
				// Preparing counts as playing for the buttons, so pause is shown, while the seek
				// bar and clock restart at 0:00 and the title is refreshed from the service's
				// now-playing text.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if (blinkController != null) {
						if (currentTimeView != null) {
							blinkController.stop();
							// Make the time view visible in case it was hidden
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				// The seek bar may have been dropped by onStop, so it is looked up again. The
				// title is blanked unless it already shows the no-track text, which keeps that
				// placeholder on screen.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					if (blinkController != null) {
						if (currentTimeView != null) {
							// Stop the progress indicator if it was started
							blinkController.stop();
							// Make the time view visible in case it was hidden
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				// Playing hands the clock to updateNowPlayingUi, which restarts the once-a-second
				// progressUpdater.
				case Playing:
					updateNowPlayingUi();
					updatePlayPauseButtons(true);
					if (blinkController != null) {
						if (currentTimeView != null) {
							// Stop the progress indicator if it was started
							blinkController.stop();
							// Make the time view visible in case it was hidden
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					break;
				// Paused starts blinking the time view; the other states stop the blinking and
				// force the view back to VISIBLE, since stopping can leave it in its hidden phase.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkController != null) {
						blinkController.start();
					}
					break;
				default:
					break;
				}

				// Update the state of the playing indicator.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev647204.app656641.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek position changed.
				if (seekBar != null) {
					// One position drives both the seek bar and the formatted clock; a missing
					// extra counts as 0.
					final int seekPos = intent.getIntExtra("com.mivorio.dev647204.app656641.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				} else {
					final int seekPos = intent.getIntExtra("com.mivorio.dev647204.app656641.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				}
			} else if ("com.mivorio.dev647204.app656641.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// This local statusText shadows the field, which is reached through
				// Radio187117.this. An empty or absent text becomes the no-track string; while the
				// service is stopped a new text is turned into an empty title unless the current
				// title is already the no-track string.
				String statusText = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.NOW_PLAYING_TEXT");
				if (statusText == null || statusText.length() == 0) {
					statusText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (Radio187117.this.statusText != null) {
						if (!Radio187117.this.statusText.equals(getString(R.string.no_track))) {
							// Don't change the status yet
							statusText = "";
						}
					}
				}
				setTrackTitle(statusText);
			} else if ("com.mivorio.dev647204.app656641.broadcast.TRACK_CHANGED".equals(action)) {
				// A new track began playing or is about to begin
				// playing.
			} else if ("com.mivorio.dev647204.app656641.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; an ERROR broadcast without a message leaves
				// the title as it was.
				final String errorMsg = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.ERROR_MESSAGE");
				if (errorMsg != null) {
					setTrackTitle(errorMsg);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * Receives the replies to the LOAD, EXPAND and SAVE requests sent to the playlist manager; the
	 * new playlist is not carried by the intent but read from
	 * Radio187117_PlaylistManager.getCurrentPlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			// If the audio service is active,
			// we need to sync it if necessary with the new playlist we obtained.
			boolean syncAudioService = audioService != null
					&& ( audioService.getPlaylist() == null  ||
							audioService.getPlaylist().matches(playlist));

			// syncAudioService was computed before playlist is replaced, so it compares the
			// service against the previous list: it is true when the service has no playlist or
			// holds one matching the old list.
			if ("com.mivorio.dev647204.app656641.Radio187117.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// A loaded playlist always starts with repeat OFF and the default shuffle mode,
				// whatever was stored with it. It is synced to the service, shown, saved back,
				// handed over again when syncAudioService holds, and if the service is paused on
				// it the time view resumes blinking.
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();
				final Playlist newPlaylist = Radio187117_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					savePlaylist();
					
					if (syncAudioService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlayingUi();
					
					if (audioService != null && isServicePlayingPlaylist() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkController != null) {
							blinkController.start();
						}
					}
				}
			} else if ("com.mivorio.dev647204.app656641.Radio187117.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand the playlist.
				expandPlaylist();
			} else if ("com.mivorio.dev647204.app656641.Radio187117.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as a load, minus the save and the now-playing refresh, since
				// expandPlaylist already asks the manager to save after expanding. The refresh
				// spinner is hidden even when no playlist came back.
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();
				final Playlist newPlaylist = Radio187117_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					if (syncAudioService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshProgress();
			} else if ("com.mivorio.dev647204.app656641.Radio187117.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev647204.app656641.Radio187117.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must name a PlaylistStatus constant, as valueOf throws
				// IllegalArgumentException on any other string. Only ERROR_EXPANDING has an
				// effect: it ends the spinner that expandPlaylist started.
				final String statusText = intent.getStringExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS");
				if (statusText == null) {
					return;
				}
				final PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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

	/**
	 * Reconciles the cache service's entries with the playlist on a background thread and returns
	 * a Boolean telling whether any entry changed, so onPostExecute redraws the list only when
	 * needed. With no playlist or no cache service it changes nothing and returns false.
	 */
	final class CacheCleanupTask extends AsyncTask {
		Radio187117 app;

		@Override
		protected final Object doInBackground(final Object[] params) {
			int i;
			boolean cacheChanged = false;
			if (app.playlist != null && app.audioCacheService != null) {
				final boolean cachingEnabled = CachePreferences.isCachingEnabled();
				final boolean downloadTracks = CachePreferences.isAutoDownloadEnabled();
				if (app.audioService != null) {
					// syncingServicePlaylist tells whether the service holds a list matching ours;
					// when it does not, AudioItem.empty() is compared instead of the service's
					// item, and isCurrentServiceItem is only acted on together with
					// syncingServicePlaylist.
					final boolean syncingServicePlaylist = app.playlist.matches(app.audioService.getPlaylist());
					final AudioItem currentServiceItem = syncingServicePlaylist ?
							app.audioService.getCurrentItem() : AudioItem.empty();
					final int length = app.playlist.size();
					for (i = 0; i < length; ++i) {
						// Checked on every pass so that cancel(true) from onStop ends the scan at
						// the next item instead of after the whole playlist.
						if (isCancelled()) {
							break;
						}

						final AudioItem item = app.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						
						final String uri = item.uri;
						final boolean isCurrentServiceItem = item.matches(currentServiceItem);
						
						if (app.audioCacheService.contains(uri)) {
							final CacheItem cacheInfo = app.audioCacheService.getItem(uri);
							// A cached flag is cleared when caching is now disabled or the file is
							// no longer on disk; isCachedFileAvailable does that file-system check
							// per entry here on the worker thread.
							if (cacheInfo.cached && (cachingEnabled == false || !app.isCachedFileAvailable(uri))) {
								app.audioCacheService.setDownloaded(uri, false);
								cacheChanged = true;
							}
							
							CacheItem.CacheState cacheState = cacheInfo.state;
							// With auto download on, a QUEUED entry starts a background download,
							// but only for downloadable items that are not live streams.
							if (downloadTracks &&
									cacheState == CacheItem.CacheState.QUEUED) {
								// Start downloading this item now, since it was queued.
								if (item.isDownloadable() &&
										!item.trackType.isLiveStream()) {
									app.audioCacheService.download(item.uri, false, false);
								}
							} else if (cacheState == CacheItem.CacheState.PLAYING ||
									cacheState == CacheItem.CacheState.STREAMING) {
								// A PLAYING or STREAMING mark is reset to STOPPED on every item
								// except the service's current item in a matching list, so only
								// that item keeps an active mark.
								if (!syncingServicePlaylist ||
										isCurrentServiceItem == false) {
									// Remove the playing/streaming status,
									// unless we are now playing this track.
									app.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
									cacheChanged = true;
								}
							}
						}
						
						// The service's current item then gets STREAMING or PLAYING while the
						// service plays and PAUSED while it is paused; a stopped service leaves
						// its mark unchanged.
						if (syncingServicePlaylist &&
								isCurrentServiceItem) {
							// Set the caching status of the currently-playing track.
							if (app.audioService.isPlaying()) {
								if (app.audioService.isStreaming()) {
									app.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
									cacheChanged = true;
								} else {
									app.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
									cacheChanged = true;
								}
							} else if (app.audioService.isPaused()) {
								app.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
								cacheChanged = true;
							}						
						}
					}
				} else {
					
					// Without a bound audio service only stale cached flags are cleared; playing
					// and streaming marks are left as they are.
					final int length = app.playlist.size();
					for (i = 0; i < length; ++i) {
						if (isCancelled()) {
							break;
						}

						final AudioItem item = app.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						
						final String uri = item.uri;						
						if (app.audioCacheService.contains(uri)) {
							final CacheItem cacheInfo = app.audioCacheService.getItem(uri);
							if (cacheInfo.cached && (cachingEnabled == false || !app.isCachedFileAvailable(uri))) {
								app.audioCacheService.setDownloaded(uri, false);
								cacheChanged = true;
							}
						}
					}
				} // else there is no audio service
				
			}
			return new Boolean(cacheChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object result) {
			// The isCancelled check and the cacheChanged flag keep the list from being redrawn
			// after cancellation or when no entry changed.
			final Boolean cacheChanged = (Boolean) result;
			if (isCancelled()) {
				return;
			}
			if (cacheChanged && app.recyclerView != null) {
				final RecyclerView.Adapter adapter = app.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	// ========================================================================
	// Member variables
	// ========================================================================

	int stationId = -1;

	private int toolbarColor;
	/**
	 * pendingRingtoneType (1 ringtone, 2 notification, 3 alarm) and pendingItemIndex carry a
	 * set-as-sound request across the rationale dialog, the permission prompt and the
	 * write-settings screen; -1 means nothing is pending, and each path that finishes or abandons
	 * the request resets both.
	 */
	private int pendingRingtoneType = -1;
	private int pendingItemIndex = -1;
	/**
	 * These flags gate both the context menu entries and their handlers in onContextItemSelected.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * When true the share entry is pinned to the toolbar as an icon; when false it is removed from
	 * the options menu.
	 */
	private boolean showShareAction = true;

	/**
	 * audioCacheService is null until cacheServiceConnection connects; download and delete actions
	 * fall back to starting AudioCacheService with an intent while it is null.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlayerType audioQuality = PlayerType.STREAM;
	private Playlist playlist;
	/**
	 * True only on a fresh start without saved state; the first of onServiceConnected or
	 * refreshPlaylistView that sees both a playlist and the service may start track 0 and clears
	 * it, so a recreated screen does not restart playback.
	 */
	private boolean needsInitialPlaylistLoad;

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheCleanupTask cacheCleanupTask;
	
	/**
	 * Content view of the track-info dialog, inflated in onCreateDialog and filled in
	 * onPrepareDialog; trackInfoScrollY keeps its scroll offset across recreation.
	 */
	private View trackInfoView;
	int trackInfoScrollY;

	/**
	 * Texts shown by the track-info dialog; setTrackInfo fills them, onSaveInstanceState and
	 * onCreate carry them across recreation, and a null or empty one hides its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * pendingTrackInfoItem is the item whose info is being fetched and trackInfoTask the running
	 * lookup; both are cleared when a result arrives, the progress dialog is cancelled or the
	 * activity is destroyed. showingTrackInfo is true while the result dialog is open.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	boolean showingTrackInfo;
	
	/**
	 * Uri of the last live stream whose lookup came back without stream info; asking again for
	 * that uri skips the network and shows the empty result at once.
	 */
	volatile String lastTrackInfoHtml;
	
	/**
	 * refreshProgressPending remembers a spinner request made before the options menu existed;
	 * needsRefreshAction keeps the refresh entry in the menu and is set for expandable playlists.
	 */
	private boolean refreshProgressPending;
	private boolean needsRefreshAction;
	private boolean playlistExpandable;
	private boolean retainingInstance;
	/**
	 * Last text given to setTrackTitle; saved across recreation and compared with the no-track
	 * string to decide whether a stopped player may blank the title.
	 */
	private String statusText;
	
	private CacheHelper playlistLoadTask;
	
	// ========================================================================
	// View variables
	// ========================================================================

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;

	/**
	 * Created once by showToast and reused for every later message.
	 */
	private Toast toast = null;

	/**
	 * These views are looked up lazily with findViewById where they are used; onStop nulls
	 * trackTitleView and seekBar so the next use finds them again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private int accentColor = -536870913;

    private int secondaryAccentColor = -536870913;

	// ========================================================================
	// Audio Players and Services
	// ========================================================================

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * serviceBindPending is set as soon as bindService is called and serviceBound once the
	 * connection arrives; onStart binds only when both are false and onStop unbinds when either is
	 * true, pairing one bind with one unbind.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindPending = false;
	/**
	 * Blink phase: each tick shows the time view when true and hides it when false, then flips.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity on the main thread, so runnables posted by the track-info
	 * callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();

	private int displayRotationValue = -1;

    // ========================================================================
    // Static variables
    // ========================================================================

	private static boolean sEnabled = true;

    // ========================================================================
    // Constant methods
    // ========================================================================
    @Override
    protected boolean isDetailActivity() {
        return false;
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private static MivorioActivity.ParentChecker sParentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // ========================================================================
	// Runnables
	// ========================================================================

	/**
	 * Blinks the current time view.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			// Runs on each BlinkTimer tick; alternating visibility produces the blink, and the
			// null check lets ticks arrive before the time view has been looked up.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible ? true : false;
			}
		}
	});

	/**
	 * Runnable for updating progress and current time views.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			// Reposts itself one second later only while the service reports playing, so pausing
			// or stopping ends the chain by itself; a position of -1 shows 0:00. It posts on the
			// seek bar when present and on the time view otherwise, and updateNowPlayingUi and
			// onStop remove pending posts from those views.
			if (audioService != null) {
				// Update the seekbar or time view.
				if (seekBar != null) {
					final int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					final int pos = audioService.getPosition();
					if (pos != -1) {
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	// ========================================================================
	// Menu handling
	// ========================================================================

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		// The share entry is pinned as an icon when showShareAction is set and removed otherwise.
		if (showShareAction) {
			final MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		// The refresh entry exists only for expandable playlists. A spinner requested before the
		// menu existed is applied here once refreshMenuItem is known: expandPlaylist in onCreate
		// sets refreshProgressPending, then showRefreshProgress here swaps the entry's view for
		// the progress layout and clears the flag.
		if (needsRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			// Draw a progress spinner in the "refresh" option if necessary.
			if (refreshProgressPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		final int id = item.getItemId();
		switch (id) {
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
		// The list position is stored before expanding, so refreshPlaylistView can scroll back to
		// it when the expanded playlist arrives.
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			handled = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.stop:
			// Stop the audio.
			if (audioService != null) {
				// Commands reach the service as intents through startService, the same way play,
				// pause, next and previous are sent.
				final Intent stop = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(stop);
			}
			handled = true;
			break;
		case R.id.share:
			// Share text priority: the service's now-playing text plus the item's uri when it
			// shows urls, then the playlist's current item through buildNowPlayingText, then the
			// app name. Example: now playing "Morning Show" on an item that shows no url gives the
			// listening_to string around "Morning Show"; with a url it is followed by a space and
			// the uri.
			String shareText = "";
			if (audioService != null && audioService.hasCurrentTrack()) {
				// Share what we are currently playing.
				final String primaryText = audioService.getNowPlayingText();
				if (primaryText != null && primaryText.length() > 0 &&
						!primaryText.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, primaryText);
				}
				final AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.showsUrl()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareText = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (shareText.length() == 0) {
                // As a fallback, tell them what they're missing.
				shareText = getString(R.string.listening_to,
                        AppInfo.getAppName(this, stationId));
            }
			final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			handled = true;
			break;
		default:
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	// ========================================================================
	// Updates
	// ========================================================================

	void updateNowPlayingUi() {
		// Update the status indicator.
		if (audioService != null && isServicePlayingPlaylist()) {
			// Does nothing unless the service holds our playlist. The title is pushed only while
			// trackTitleView is still null, which playTrackAt and onStop arrange by clearing it;
			// the progress runnable is removed before being posted so repeated calls keep a single
			// one-second chain.
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				
				final int pos = audioService.getPosition();
				if (pos != -1) {
					setCurrentTimeText(TimeFormatter.format(pos));
				} else {
					setCurrentTimeText("0:00");
				}

				// If media player is playing, update the current position
				// indicator every second
				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, 1000L);
					}
				}

			} else {
				setCurrentTimeText("0:00");
			}
			
			// Update the player's play and pause button images.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Exactly one of play and pause is visible: pause only when playing or preparing and the
	 * service holds our playlist, so a true argument still shows play when the service is on
	 * another list.
	 */
	private void updatePlayPauseButtons(final boolean isPlayingOrPreparing) {
		final boolean showPause = isPlayingOrPreparing && isServicePlayingPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The intent names only the file; the playlist itself reaches the manager through
	 * setCurrentPlaylist, which is set before the service is started.
	 */
	private void savePlaylist() {
		final Intent i = new Intent("com.mivorio.dev647204.app656641.Radio187117.PlaylistManager.action.SAVE", null,
				this, Radio187117_PlaylistManager.class);
		i.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME",
				"Radio187117_playlist.json");

		Radio187117_PlaylistManager.setCurrentPlaylist(playlist);

		startService(i);
	}

	/**
	 * Moves the playlist cursor, then, if the adapter has an item at that position and the service
	 * exists, hands the service our playlist with autoplay off and asks it to play TRACK_INDEX.
	 * Clearing trackTitleView makes the next updateNowPlayingUi set the title again; when the
	 * service is not bound yet, the same intent is used to bind and onServiceConnected updates the
	 * UI.
	 */
	private void playTrackAt(final int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			final Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			playIntent.putExtra("com.mivorio.dev647204.app656641.extra.TRACK_INDEX", position);
			startService(playIntent);
			trackTitleView = null;

			if (!serviceBound) {
				serviceBindPending = true;
				bindService(playIntent, audioServiceConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlayingUi();
			}
		}
	}

	/**
	 * Called by the lookup callbacks; the dialog work is posted to the handler so it runs on the
	 * UI thread, removing the progress dialog before the result dialog is shown. A result without
	 * stream info records the uri in lastTrackInfoHtml so that stream is not queried again.
	 */
	void updateTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(item, shoutcastInfo);
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					if ((shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) && isNewTrackInfoHtml(item.uri)) {
						lastTrackInfoHtml = item.uri;
					}
				}
			});
		}
	}

	/**
	 * With stream info the title gains the current song after a blank line, e.g. title "Night Mix"
	 * and song "Blue" give "Night Mix", two line separators, "Blue"; the stream block lists online
	 * or offline (nonzero status means online), current and unique listeners, peak, maximum and
	 * bitrate, one per line. Without info the block is empty, so the dialog hides it.
	 */
	private void setTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
		if (shoutcastInfo != null &&
				shoutcastInfo != ShoutcastInfo.empty()) {
			String nl = System.getProperty("line.separator");
			if (shoutcastInfo.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + nl + nl +
                        shoutcastInfo.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = (shoutcastInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + nl +
					getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + nl +
					getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + nl +
					getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + nl +
					getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
        } else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Both buttons share one listener, which tells them apart by which; dismissing with back or
	 * outside calls the cancel listener instead, where callers drop their pending request.
	 */
	private void showPermissionDialog(final String message,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {

		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
		.setPositiveButton(android.R.string.ok, onClickListener)
		.setNegativeButton(android.R.string.cancel, onClickListener)
		.setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * True for a non-null uri other than lastTrackInfoHtml; a null uri counts as not new.
	 */
	private boolean isNewTrackInfoHtml(final String str) {
        if (str != null && !str.equals(lastTrackInfoHtml)) {
            return true;
        } else {
            return false;
        }
	}

	/**
	 * False without the cache service or with a null or empty uri; otherwise tells whether the
	 * cache path for the uri exists on disk.
	 */
	private boolean isCachedFileAvailable(final String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's
	 * current track and state if its playlist has the same tracks.
	 */
	private void syncServicePlaylist(final Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service list differs from ours it must at least match the new list;
				// otherwise the service keeps what it holds and nothing is handed over.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The new list's cursor follows the service's track. The service list's own
					// index is trusted only if it still points at the service's current item;
					// otherwise that item is searched for in the new list, first as an item and
					// then by uri. Example: service index 4 whose item now sits at 2 gives index
					// 2; if neither search finds it, -1 fails isValidIndex and the cursor stays.
					int originalIndex = servicePlaylist.getCurrentIndex();
					if (originalIndex == -1 ||
							!AudioItem.areSame(servicePlaylist.getItem(originalIndex), audioService.getCurrentItem())) {
						// Determine the index from the item the audio service is playing.
						final AudioItem servicePlayingItem = audioService.getCurrentItem();
						if (servicePlayingItem != null) {
							originalIndex = newPlaylist.indexOf(servicePlayingItem);
							if (originalIndex == -1) {
								// Try matching by uri.
								originalIndex = newPlaylist.indexOfUri(servicePlayingItem.uri);
							}
						} else {
							originalIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(originalIndex)) {
						newPlaylist.setCurrentIndex(originalIndex);
					}
				}
				// The new list takes the service's playback state whenever the service already had
				// a playlist, and is then handed over with player type 3.
				newPlaylist.state = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	
	// ========================================================================
	// Service connections
	// ========================================================================

	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(final ComponentName name,
				final IBinder service) {
			// The binder exposes the service through serviceReference; the null checks below allow
			// for get() returning null.
			final ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();

			serviceBound = true;

			// This runs before the playlist sync below, so it only acts if the service already
			// holds a matching list.
			updateNowPlayingUi();

			if (audioService != null) {
				if (isServicePlayingPlaylist() &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinkController != null) {
						blinkController.start();
					}
				}
			}

			// Sync our playlist with the audio service before we play it.
			if (playlist != null && audioService != null) {
				// An empty service takes our playlist; a service already holding a matching list
				// is adopted instead, so screen, adapter and service share one Playlist object and
				// its current index. A service on an unrelated list is left alone.
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null ||
					servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						
						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// On a fresh start track 0 is played if the service is stopped, or paused on a
				// different playlist (&& binds tighter than ||); a service that is already playing
				// keeps playing.
				if (needsInitialPlaylistLoad) {
					// Play the audio.
					if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist())) {
						playTrackAt(0);
					}
					needsInitialPlaylistLoad = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			serviceBound = false;
		}

	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(final ComponentName name,
				final IBinder service) {
			// Opens the cache file as soon as the service connects; until then audioCacheService
			// is null and cache-dependent actions use their intent fallbacks or are skipped.
			final ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();

			cacheServiceBound = true;
			audioCacheService.openCache("Radio187117_cache.dat");
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			cacheServiceBound = false;
			playlistLoadTask = null;
		}

	};
	
	// ========================================================================
	// Methods
	// ========================================================================

	/**
	 * Loads the playlist in a background service.
	 * @param maxPlaylistAge Maximum age in milliseconds of a saved playlist.
	 */
	private void loadPlaylist(long maxPlaylistAge) {

		// The manager replies PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver,
		// and the latter triggers expandPlaylist. onCreate passes 86,400,000 ms (one day), or 0
		// when track info must be restored.
		final Intent load = new Intent("com.mivorio.dev647204.app656641.Radio187117.PlaylistManager.action.LOAD",
				null, this, Radio187117_PlaylistManager.class);
		load.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", "Radio187117_playlist.json");
		load.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);

		startService(load);
	}
	
	private void expandPlaylist() {

		// A playlist built with only path, modes and owner is registered with the manager first,
		// and the intent names the resource arrays of files, titles, descriptions and types to
		// fill it from. The manager saves the result and replies PLAYLIST_EXPANDED or ERROR, and
		// the spinner shown below is hidden on either reply.
		final Intent expand = new Intent("com.mivorio.dev647204.app656641.Radio187117.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio187117_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Radio187117/radio_playlist_656641_647204_187117";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getDefaultPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();

		Radio187117_PlaylistManager
				.setCurrentPlaylist(builder.build());

		expand.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio187117_track_files);
		expand.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio187117_track_titles);
		expand.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio187117_track_descriptions);
		expand.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio187117_track_types);
		expand.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", "Radio187117_playlist.json");
		expand.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expand);

		showRefreshProgress();
	}

	void refreshPlaylistView() {
		// Update the playlist views.
		if (recyclerView != null) {
			// The adapter is created once, with this activity as click and context-menu listener;
			// later calls only swap in the current playlist.
			if (recyclerView.getAdapter() == null) {
				recyclerView
						.setAdapter(new PlaylistAdapter(this, this, this, playlist,
								R.layout.audio_list_row_radio187117));
			} else {
				final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}			
			}
			
			// Scroll to the item that was at the top of the list
			// when we last saved state.
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			// listIndex is the first fully visible row stored by savePlaybackState, or 0 when
			// nothing was stored.
			if (prefs != null) {
				final int listIndex = prefs.getInt("listIndex", 0);
				
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);				
				}
			}
			
			// If the audio service is stopped, play the first track.
			if (needsInitialPlaylistLoad &&
					playlist != null &&
            		audioService != null) {
				// Same start rule as onServiceConnected: play track 0 if the service is stopped,
				// or paused on a playlist that does not match ours.
				boolean serviceCanPlayPlaylist = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() ||
						audioService.isPaused() && !serviceCanPlayPlaylist) {
					playTrackAt(0);
				}

				needsInitialPlaylistLoad = false;
			}
		}
	}

	/**
	 * Returns SEQUENTIAL; loaded, expanded and resource-built playlists all start with this
	 * shuffle mode, and the shuffle toggle uses it when there is no playlist.
	 */
	private Playlist.ShuffleMode getDefaultPlaylistMode() {
		Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * Stores the first fully visible row (0 when none is, as with an empty list) and, with a
	 * playlist, its state name and current index in the activity's private preferences; commit
	 * writes synchronously. Nothing is stored before the layout manager exists.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
	
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", listIndex);
					if (playlist != null) {
						edit.putString("playerState", playlist.state.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * True only when both the service and playlist exist and playlist matches the service's list,
	 * whether the service is playing, paused or stopped.
	 */
	private boolean isServicePlayingPlaylist() {
		boolean isServicePlayingPlaylist = (audioService != null &&
				playlist != null &&
				playlist.matches(audioService.getPlaylist())) ? true :
				false;
		return isServicePlayingPlaylist;
	}

	/**
	 * Example: title "Song" with artist "Band" and no album or year gives "Song (Band)", followed
	 * by " " and the uri when the uri is shareable. Without a title, the uri is used whether
	 * shareable or not. A non-empty result is wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String primaryText;
		
		if (item != null) {
			primaryText = item.title;
			if (primaryText != null && primaryText.length() > 0) {
				boolean hasAlbumText = item.album != null && item.album.length() > 0;
				boolean hasArtistText = item.artist != null && item.artist.length() > 0;
				boolean hasYearText = item.year != null && item.year.length() > 0;
	
				if (hasAlbumText || hasArtistText || hasYearText) {
					primaryText += " (";
					// Example with an album: "Song", album "LP", artist "Band", year "1999" give
					// "Song (LP, Band, 1999)"; a year alone gives "Song (1999)".
					if (hasAlbumText) {
						primaryText += item.album;
						if (hasArtistText) {
							primaryText += ", " + item.artist;
						}
						if (hasYearText) {
							primaryText += ", " + item.year;
						}
					} else if (hasArtistText) {
						primaryText += item.artist;
	
						if (hasYearText) {
							primaryText += ", " + item.year;
						}
					} else if (hasYearText) {
						primaryText += item.year;
					}
					primaryText += ")";
				}
				
				// The uri is appended only for items that show their url; primaryText is non-empty
				// on this branch, so the space is always added.
				if (item.showsUrl()) {
					if (primaryText.length() > 0) {
						primaryText += " ";
					}
					primaryText += item.uri;
				}				
			} else {
				// We have no user-readable title for this track.
				if (item.uri != null && item.uri.length() > 0) {
					primaryText = item.uri;
				} else {
					primaryText = "";
				}
			}
		} else {
			primaryText = "";
		}
		
		return primaryText.length() > 0 ? getString(R.string.listening_to, primaryText) : "";
		
	}
	
	/**
	 * The text is kept in statusText even when the view cannot be found, so onSaveInstanceState
	 * still saves it.
	 */
	private void setTrackTitle(String primaryTitle) {
		statusText = primaryTitle;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(primaryTitle);
		}
	}

    /**
     * Resolves the time view lazily; when the layout has none, the call has no effect.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * -1 asks for the toolbar theme's control color, and any other value is used as the accent
     * directly; without a toolbar theme the accent keeps its previous value. The secondary accent
     * is a tint derived from the toolbar color and the accent. SRC_IN keeps each icon's shape and
     * replaces its color.
     */
    private void applyThemeColors(int imageColor) {
		if (imageColor == -1) {
			// Use the theme's default accent color.
			int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				accentColor = ThemeUtils.getControlColor(ThemeUtils.getToolbarColor(this, resId));
			}

		} else {
			accentColor = imageColor;
		}

		secondaryAccentColor = accentColor;
		int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			secondaryAccentColor = ThemeUtils.getTintColor(ThemeUtils.getToolbarColor(this, resId), accentColor);
		}
		
		final ImageView playImageView = (ImageView) findViewById(R.id.play);
		if (playImageView != null) {
			playImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);			
		}
		final ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);			
		}
		
		final TextView titleTextView = (TextView) findViewById(R.id.track_title);
		if (titleTextView != null) {
			titleTextView.setTextColor(accentColor);
		}
		final TextView timeTextView = (TextView) findViewById(R.id.time_current);
		if (timeTextView != null) {
			timeTextView.setTextColor(accentColor);
		}
		final ImageView stopImageView = (ImageView) findViewById(R.id.stop);
		if (stopImageView != null) {
			stopImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);			
		}
	}

	/**
	 * type is 1 ringtone, 2 notification or 3 alarm and doubles as the permission request code, so
	 * onRequestPermissionsResult knows which sound to set. With storage permission granted it acts
	 * at once, mapping 3 to sound type 4, e.g. alarm on row 5 calls setItemAsSound(5, 4), and
	 * clears the pending values; otherwise it asks, after a rationale dialog when the system says
	 * one should be shown.
	 */
	private void setRingtoneWithPermission(final int type, final int itemIndex) {
		pendingRingtoneType = type;
		pendingItemIndex = itemIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted.
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
						    // pendingRingtoneType still equals type here, so it serves as the same
						    // request code.
						    ActivityCompat.requestPermissions(Radio187117.this,
		                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
		                            pendingRingtoneType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRingtoneType = -1;
						    pendingItemIndex = -1;
						    break;
						default:
							pendingRingtoneType = -1;
						    pendingItemIndex = -1;
						    break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
					    pendingItemIndex = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
			    ActivityCompat.requestPermissions(this,
	                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                    type);

			}

		} else {
		    switch (type) {
	        case 1:
	            setItemAsSound(itemIndex, 1);
	            break;
	        case 2:
	            setItemAsSound(itemIndex, 2);
	            break;
	        case 3:
	            setItemAsSound(itemIndex, 4);
	            break;
	        default:
	            break;
	        }
		    pendingRingtoneType = -1;
		    pendingItemIndex = -1;

		}
	}

	/**
	 * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
	 * and for type 1 the isNonPhoneDevice test; each failure shows a toast. The work is done by
	 * SetRingtoneService, which receives the item, the playlist folder and the type, and answers
	 * with a broadcast to SetRingtoneReceiver.
	 */
	private void setItemAsSound(int itemIndex, final int type) {
		final String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			// We can't write to external storage.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem item = playlist.isValidIndex(itemIndex) ?
					playlist.getItem(itemIndex) : null;
			if (item != null) {
				if (item.trackType.isLiveStream()) {
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
							Toast.LENGTH_LONG).show();					
				} else {
					if (!isNonPhoneDevice() && type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						final Intent setRingtoneIntent = new Intent(this,
								SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.AUDIO_ITEM", item);
						setRingtoneIntent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneIntent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_TYPE", type);
						startService(setRingtoneIntent);
					}
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}

		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Uses the setItemAsSound numbering 1, 2 and 4, not the menu numbering 1 to 3; any other value
	 * throws IllegalArgumentException, so callers map 3 to 4 first.
	 */
	private String getSoundTypeName(int type) {
		String name = null;
		switch (type) {
		case 1:
			name = getString(R.string.ringtone);
			break;
		case 2:
			name = getString(R.string.notification_sound);
			break;
		case 4:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * Applies the mode to the service and to our playlist, then persists it under REPEAT_MODE in
	 * the preference file also used by setPlaylistMode; a toast appears only for a non-empty
	 * message, and the menu path passes null.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode,
			final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev647204.app656641.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The mode is set on our playlist and on the service's playlist, which can be the same object
	 * after onServiceConnected adopted it, and persisted under PLAYLIST_MODE.
	 */
	private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode,
			final String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		final Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}

		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev647204.app656641.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Removes the spinner view and also drops a spinner still waiting for the menu, so a reply
	 * that arrives before the menu exists leaves no spinner behind.
	 */
	void hideRefreshProgress() {	
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);				
		}
		
		refreshProgressPending = false;
	}
	
	/**
	 * Without the menu item the request is only remembered; onCreateOptionsMenu applies it once
	 * the item exists.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			
			refreshProgressPending = false;
		} else {
			refreshProgressPending = true;
		}
	}

	/**
	 * Below API 23 no runtime grant is needed to write system settings, so it reports true; from
	 * API 23 it asks Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	/**
	 * Only OK opens the system write-settings screen for this package; the return lands in
	 * onActivityResult with REQUEST_MANAGE_WRITE_SETTINGS, which retries with the pending values.
	 * Cancel or dismissal clears them.
	 */
	private void requestWriteSettingsPermission(int type, int itemIndex) {
		pendingRingtoneType = type;
		pendingItemIndex = itemIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.mivorio.dev647204.app656641"));
					startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRingtoneType = -1;
					pendingItemIndex = -1;
					break;
				default:
					pendingRingtoneType = -1;
					pendingItemIndex = -1;
					break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingItemIndex = -1;
			}
		});
	}

	/**
	 * True when no TelephonyManager is available or the device reports a phone type other than
	 * PHONE_TYPE_NONE; it gates the ringtone menu entry and the ringtone path in setItemAsSound.
	 */
	private boolean isNonPhoneDevice() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * One Toast is reused, so a new message replaces the text of the one on screen instead of
	 * queuing a second toast.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	// ========================================================================
	// Implementation of parent interface methods
	// ========================================================================
	
	@Override
	public final void onItemClick(final int position) {
		// Negative positions such as RecyclerView.NO_POSITION are ignored.
		if (position >= 0) {
			playTrackAt(position);
		}
	}

	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
		// Each entry's item id is the row position so onContextItemSelected can find the track
		// again, and the group id names the action. Nothing is added for an invalid position, and
		// the track-info entry only for a non-null item.
		if (playlist != null && playlist.isValidIndex(position)) {
			final AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(TRACK_INFO_GROUP, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu
						.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && isNonPhoneDevice()) {
				menu.add(RINGTONE_GROUP, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(NOTIFICATION_GROUP, position, 0,
					R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(ALARM_GROUP, position, 0,
					R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(SHARE_GROUP, position, 0,
					R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// itemId is the playlist position set in onCreateItemContextMenu; -1 and unknown groups go
		// to the base class.
		final int itemIndex = item.getItemId();
		boolean handled = false;
		if (itemIndex != -1) {
			final int groupId = item.getGroupId();
			switch (groupId) {
			case RINGTONE_GROUP:
				if (ringtoneAllowed) {
					// Sound requests pass two gates: write access to system settings, granted on
					// the settings screen, and then the storage permission inside
					// setRingtoneWithPermission. Example: notification on row 2 without write
					// access opens the settings screen, and onActivityResult later calls
					// setRingtoneWithPermission(2, 2).
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, itemIndex);
					} else {
						requestWriteSettingsPermission(1, itemIndex);
					}
				}
				handled = true;
				break;
			case NOTIFICATION_GROUP:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, itemIndex);
					} else {
						requestWriteSettingsPermission(2, itemIndex);
					}
				}
				handled = true;
				break;
			case ALARM_GROUP:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, itemIndex);
					} else {
						requestWriteSettingsPermission(3, itemIndex);
					}
				}
				handled = true;
				break;
			case SHARE_GROUP:
				if (shareAllowed) {
					// The track's text comes from buildNowPlayingText with the app-name fallback;
					// a null track or missing playlist shows a toast and starts nothing.
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem track = playlist.getItem(itemIndex);
						if (track != null) {
							String shareText = buildNowPlayingText(track);
							if (shareText.length() == 0) {
                                // As a fallback, tell them what they're missing.
								shareText = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, stationId));
							}
							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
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
				handled = true;
				break;
			case TRACK_INFO_GROUP:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						// The lookup does not start here: showing the progress dialog makes
						// onPrepareDialog take pendingTrackInfoItem and start the matching task.
						audioItem.trackType.isLiveStream();
						pendingTrackInfoItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				handled = true;
				break;
			case DOWNLOAD_GROUP:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(itemIndex);
					// Only downloadable items that are not live streams are fetched. With the
					// cache service bound the call is direct; otherwise AudioCacheService is
					// started with the uri and AUTOPLAY true, which the background variant below
					// sets false.
					if (audioItem != null && audioItem.isDownloadable() &&
							!audioItem.trackType.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true);
						} else {
							final Intent downloadIntent = new Intent(
									"com.mivorio.dev647204.app656641.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra(
									"com.mivorio.dev647204.app656641.extra.FROM_URI",
									audioItem.uri);
							downloadIntent.putExtra(
									"com.mivorio.dev647204.app656641.extra.AUTOPLAY", true);
							startService(downloadIntent);
						}
					}
				}
				handled = true;
				break;
			case DOWNLOAD_BACKGROUND_GROUP:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null && audioItem.isDownloadable() &&
							!audioItem.trackType.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, false);
						} else {
							final Intent downloadIntent = new Intent(
									"com.mivorio.dev647204.app656641.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra(
									"com.mivorio.dev647204.app656641.extra.FROM_URI",
									audioItem.uri);
							downloadIntent.putExtra(
									"com.mivorio.dev647204.app656641.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				handled = true;
				break;
			case DELETE_CACHED_FILE_GROUP:
				if (playlist != null &&
						audioCacheService != null) {
					final AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						audioCacheService.delete(audioItem.uri);
					}
				}
				handled = true;
				break;
			case PLAY_NOW_GROUP:
				playTrackAt(itemIndex);
				handled = true;
				break;
			case PLAY_AFTER_GROUP:
				playTrackAt(itemIndex);
				handled = true;
				break;
			case PAUSE_AFTER_GROUP:
				// Pause and stop act only when the chosen row is the current track of a service
				// holding our playlist; otherwise the entry is consumed with no effect.
				if (audioService != null && playlist != null &&
						playlist.matches(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(itemIndex)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass()));
				}
				handled = true;
				break;
			case STOP_AFTER_GROUP:
				if (audioService != null && playlist != null &&
						playlist.matches(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(itemIndex)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
				handled = true;
				break;
			case CLEAR_ACTIONS_GROUP:
				if (audioService != null &&
						playlist != null) {
					boolean handledLocally = false;
					// For the current track of the shared playlist the player is released and the
					// track's cache progress reset to 0; for any other track only the progress is
					// reset, which needs the cache service. The list is redrawn only when one of
					// these ran.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
						// The audio service needs to remove its scheduled items.
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.releasePlayer();
						
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
						}
						
						handledLocally = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
						handledLocally = true;
					}
					if (handledLocally) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				handled = true;
				break;
			case REMOVE_GROUP:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						// Deletes the row's cached file, directly or by starting AudioCacheService
						// with a DELETE intent; the playlist itself is not changed here.
						if (audioCacheService != null) {
							audioCacheService.delete(audioItem.uri);
						} else {
							final Intent deleteIntent = new Intent(
									"com.mivorio.dev647204.app656641.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
							deleteIntent.putExtra(
									"com.mivorio.dev647204.app656641.extra.FROM_URI",
									audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				handled = true;
				break;
			default:
				handled = super.onContextItemSelected(item);
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}
	
	// ========================================================================
	// Override of parent methods
	// ========================================================================

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Radio187117_activity_title);

		// Create the bottom container by inflating the
		// view we're using for music controls.
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The music controls are inflated from radio_controls into the stub; with -1 as inflated
		// id the stub does not replace the inflated root's own id. If inflation yields null the
		// stub is hidden.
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

		// The recycler view and its layout manager are set up before the playlist code below,
		// since refreshPlaylistView and its scroll restore use them.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationId == -1) {
			stationId = AppInfo.getThemeColor(this);
		}

		// Restore our former state.
		boolean needsMetadataReload = false;
		// Restores the track-info texts, title and refresh flags written by onSaveInstanceState.
		// needsMetadataReload is true when a lookup was in progress or the result dialog was open.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			needsMetadataReload = pendingTrackInfoItem != null ? true : showingTrackInfo;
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
			needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// If we're not starting up from saved state,
		// schedule the initial playback once audioService connects.
		needsInitialPlaylistLoad = savedInstanceState == null;

		// Load the playlist.
		final boolean loadingPlaylist = Radio187117_PlaylistManager.isLoadingOrExpanding(this);

		// If the manager is not busy, an expandable playlist is loaded from its saved file with a
		// one-day maximum age, or 0 when track info must be restored, while a fixed playlist is
		// built from the resource arrays at once and shown. If the manager is busy, its broadcast
		// will deliver the playlist, and only the expandable flags and spinner are set here.
		if (!loadingPlaylist) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio187117_track_types,
					R.array.Radio187117_track_files);

			if (playlistExpandable) {
				needsRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !needsMetadataReload ? 86400000L : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Radio187117/radio_playlist_656641_647204_187117";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio187117_track_files,
						R.array.Radio187117_track_titles,
						R.array.Radio187117_track_descriptions,
						R.array.Radio187117_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getDefaultPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();

				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				needsRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio187117_track_types,
						R.array.Radio187117_track_files);
			}

			if (Radio187117_PlaylistManager.isExpanding(this)) {
				// We're already expanding the playlist.
				// Display a refresh progress indicator.
				showRefreshProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showBanner(
		        this,
		        (LinearLayout) findViewById(R.id.contentAdLayout));
		
		// Set up our display rotation variable.
		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			displayRotationValue = display.getRotation();
		}
		
		// Use the theme's default colors for the controls.
		applyThemeColors(-1);
	}

	@Override
    protected Dialog onCreateDialog(final int id) {
		// Managed dialogs are created here once per id and refreshed in onPrepareDialog on each
		// showDialog. Cancelling the progress dialog cancels a running lookup, forgets its item
		// and removes the dialog so its next showing is built afresh.
		Dialog dialog = null;
		ProgressDialog progressDialog;
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Inflate the track info dialog container.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
                public void onCancel(final DialogInterface dialog) {
                    if (trackInfoTask != null) {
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
    protected void onPrepareDialog(final int id, final Dialog dialog) {
		// For TRACK_INFO the views are filled from the trackInfo fields, showing or hiding each
		// section's heading, divider and text together depending on whether its text is non-empty.
		// For GETTING_TRACK_INFO the lookup for pendingTrackInfoItem starts here.
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;
				
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null &&
							trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
                    } else {
						textView.setText(getString(
								R.string.track_has_no_title));
					}
				}
	
				final View artistHeading = trackInfoView
						.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null &&
						trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
                } else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
	
				final View albumHeading = trackInfoView
						.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView
						.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null &&
						trackInfoAlbum.length() > 0) {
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
	
				final View yearHeading = trackInfoView
						.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView
						.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null &&
						trackInfoYear.length() > 0) {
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

				final View shoutcastHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView
						.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null &&
						trackInfoShoutcast.length() > 0) {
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

                final View descriptionHeading = trackInfoView
                        .findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView
                        .findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null &&
						trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
					}
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// The scroll position is applied after layout.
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
			final AudioItem audioItemToProcess = pendingTrackInfoItem;

			if (audioItemToProcess != null) {
				// A live stream is queried online only if its uri differs from the last one that
				// returned no info; otherwise the empty result is shown without a request.
				if (audioItemToProcess.trackType.isLiveStream()) {
					// This is a stream. Query online for streaming info.

					if (isNewTrackInfoHtml(audioItemToProcess.uri)) {
						pendingTrackInfoItem = audioItemToProcess;
						final TrackInfoTaskCallback callback = new TrackInfoTaskCallback() {
							@Override
	                        public void onTrackInfo(final ShoutcastInfo shoutcastInfo) {
	                            updateTrackInfo(audioItemToProcess, shoutcastInfo);
							}
						};
						final RemoteTrackInfoTask shoutcastInfoTask = new RemoteTrackInfoTask(callback);
						trackInfoTask = shoutcastInfoTask;
						shoutcastInfoTask.execute(new String[]{audioItemToProcess.uri});
					} else {
						updateTrackInfo(audioItemToProcess, ShoutcastInfo.empty());
					}
	
				} else {
					pendingTrackInfoItem = audioItemToProcess;

					final TrackInfoTaskCallback callback = new TrackInfoTaskCallback() {
						@Override
						public void onTrackInfo(final ShoutcastInfo shoutcastInfo) {
                            updateTrackInfo(audioItemToProcess, shoutcastInfo);
						}
					};

					// An asset is opened from the app's assets under the playlist folder: folder
					// "sounds" and uri "a.mp3" open "sounds/a.mp3", while a null or empty folder
					// opens "a.mp3". If it cannot be opened, the result dialog shows the item's
					// own title and description with no stream info.
					if (audioItemToProcess.isAsset()) {
						// This is an asset. Query it and show the track info.
						final AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
						trackInfoTask = assetTask;
						try {
							String filename = audioItemToProcess.uri;
							String assetFolder = playlist != null ? playlist.folder : null;
							String finalFilename = assetFolder != null &&
									!"".equals(assetFolder) ? assetFolder + "/" + filename : filename;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(finalFilename)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										setTrackInfo(audioItemToProcess, null);
										trackInfoScrollY = 0;

										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					} else {
						// Any other item is queried remotely by its uri.
						final RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[]{audioItemToProcess.uri});
					}
				}
			} else {
				// With no item to look up, the progress dialog is removed on the next handler
				// turn.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After the settings screen the pending request is retried only if write access is now
		// granted and both pending values are set; otherwise they are cleared. Every request code
		// is also passed to the base class.
		switch (requestCode) {
		case REQUEST_MANAGE_WRITE_SETTINGS:
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
					setRingtoneWithPermission(pendingRingtoneType, pendingItemIndex);
				}
			} else {
				pendingRingtoneType = -1;
		        pendingItemIndex = -1;
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
			int[] grantResults) {
		// Request codes 1 to 3 are the types from setRingtoneWithPermission; a grant sets the
		// sound for pendingItemIndex with 3 mapped to 4, and an empty results array counts as a
		// denial. The pending values are cleared afterwards in every case.
		switch (requestCode) {
		case 1:
			// Retry setting a ringtone.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsSound(pendingItemIndex, 1);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsSound(pendingItemIndex, 2);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsSound(pendingItemIndex, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode,
                    permissions, grantResults);
			break;
		}
		
		pendingRingtoneType = -1;
		pendingItemIndex = -1;
	}

	@Override
    public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Stores the list position and playback state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	protected void onRestart() {
		// For an expandable playlist the manager's stored status decides what happens on return:
		// EXPANDED expands again, SAVED reloads the saved file with a one-day maximum age, and any
		// other status leaves the playlist as it is.
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			// Should we load our playlist?
			PlaylistStatus playlistStatus = Radio187117_PlaylistManager.readStoredStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Save perishable conditional GUI
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		// These keys are read back in onCreate. The dialog's scroll offset is captured only while
		// it is showing, and pendingTrackInfoItem is stored only during a lookup, so onCreate
		// reads null otherwise.
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		
		outState.putString("LastBad7Html", lastTrackInfoHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo &&
				trackInfoView != null) {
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
		outState.putBoolean("NeedRefreshAction", needsRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}

	@Override
    protected void onStart() {
		super.onStart();

		// The bind is guarded by both flags, so returning after onStop binds once again, with
		// player type 3 in the START intent. Receivers are created and registered only while null,
		// and onStop unregisters and nulls them, so each start registers one of each.
		audioQuality = PodcastPreferences.getPlayMode(this);

		if (!serviceBound && !serviceBindPending) {
			// Create the audio service.
			serviceBindPending = true;
			final Intent sIntent = new Intent(
					"com.mivorio.dev647204.app656641.audio.action.START", null, this,
					AudioService.class);
			sIntent.putExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 3);
			bindService(sIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		// Register broadcast receivers.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev647204.app656641.broadcast.STATE_CHANGED");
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
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev647204.app656641.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev647204.app656641.Radio187117.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev647204.app656641.Radio187117.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev647204.app656641.Radio187117.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter
					.addAction("com.mivorio.dev647204.app656641.Radio187117.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev647204.app656641.Radio187117.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Refreshes the controls when the service is already bound; a first bind is covered by
		// onServiceConnected.
		updateNowPlayingUi();
	}

	@Override
	protected void onStop() {
		// Teardown mirrors onStart: the progress and blink runnables stop with the time view left
		// visible, the playlist is saved unless the manager is already saving or expanding, the
		// cache cleanup is cancelled, the service unbound and the receivers removed.
		// trackTitleView and seekBar are dropped so they are looked up again, and the spinner is
		// hidden.
		super.onStop();
		if (seekBar != null) seekBar.removeCallbacks(progressUpdater);
		if (currentTimeView != null) currentTimeView.removeCallbacks(progressUpdater);
		if (blinkController != null) blinkController.stop();
		if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);

		// Save the playlist.
		if (playlistExpandable) {
			if (!Radio187117_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();			
			}
		}
		
		if (cacheCleanupTask != null) {
			cacheCleanupTask.cancel(true);
			cacheCleanupTask = null;
		}

		if (serviceBound || serviceBindPending) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindPending = false;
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
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// A running track-info lookup is cancelled, its item dropped, and the service reference
		// released.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		
		audioService = null;

	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {

        // A primary color of -1 leaves the controls' background unchanged; the secondary color
        // goes to applyThemeColors, where -1 falls back to the theme's accent.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            // Apply the toolbar color to the background.
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

		applyThemeColors(secondaryColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onClick(final View view) {
		if (view != null) {
			final int id = view.getId();
			// Play always hands our playlist to the service and starts at the playlist's current
			// index, or 0 without a playlist, with player type 3.
			if (id == R.id.play) {
				// Play the audio.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					final Intent play = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					final int trackIndex = playlist != null ? playlist.getCurrentIndex()
							: 0;
					play.putExtra("com.mivorio.dev647204.app656641.extra.TRACK_INDEX", trackIndex);
					play.putExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 3);
					startService(play);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					final Intent pause = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(pause);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					final Intent stop = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(stop);
				}
			} else if (id == R.id.prev) {
				// When the service holds our playlist, previous and next are service commands;
				// otherwise only the local cursor moves and the list is redrawn, without starting
				// playback.
				if (isServicePlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();

						// Force the recycler view to pick up items.
				        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				        if (adapter != null) {
				        	adapter.notifyDataSetChanged();
				        }
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isServicePlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this,
							audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);

						// Force the recycler view to pick up items.
				        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				        if (adapter != null) {
				        	adapter.notifyDataSetChanged();
				        }
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE with a toast; any mode other than
				// SEQUENTIAL counts as shuffle on.
				Playlist.ShuffleMode mode = playlist != null ? playlist.shuffleMode : getDefaultPlaylistMode();

				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}

			} else if (id == R.id.indicator_repeat) {
				
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, a null mode counting as OFF.
				// Example: a playlist on ONE_TRACK moves to ALL_TRACKS and shows the repeating-all
				// toast.
				final Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ?
						playlist.repeatMode : Playlist.RepeatMode.OFF;

				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

}
