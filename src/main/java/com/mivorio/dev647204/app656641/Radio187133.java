/*
 * Runs a player screen that lists a playlist in a RecyclerView and plays it through a bound
 * AudioService, keeping the activity's Playlist and the service's in step. Playlists are built
 * straight from resource arrays, or, when expandable, requested from Radio187133_PlaylistManager,
 * whose load, expand and error results arrive as broadcasts handled by PlaylistManagerReceiver.
 * Playback commands go out as service intents, and state comes back through AudioServiceReceiver
 * and a self-reposting progress Runnable. Context-menu actions set ringtones after a
 * write-settings then storage permission chain, share text, fetch track info into managed dialogs,
 * or drive the cache service. Binding and receiver registration happen in onStart and are undone
 * in onStop.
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

import com.mivorio.dev647204.app656641.AudioService.PlaybackState;
import com.mivorio.dev647204.app656641.CacheItem.CacheState;
import com.mivorio.dev647204.app656641.Playlist.AdvanceReason;
import com.mivorio.dev647204.app656641.Playlist.ExpandMode;
import com.mivorio.dev647204.app656641.Playlist.PlaylistBuilder;
import com.mivorio.dev647204.app656641.Playlist.RepeatMode;
import com.mivorio.dev647204.app656641.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Music player UI
 */
public class Radio187133 extends MivorioActivity
implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
	/**
	 * Name of the playlist file passed to the playlist manager for load, save and expand, so all
	 * three operate on the same stored playlist.
	 */
	private static final String PLAYLISTFILENAME = "Radio187133_playlist.json";
	private static boolean firstLaunch = true;
	/**
	 * One checker shared by every instance of this activity, used by isParentReachable.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	/**
	 * -1 means not yet read; onCreate fills it from AppInfo.getThemeColor, and it is later passed
	 * to AppInfo.getAppName to build the fallback share text.
	 */
	int appInfoValue = -1;
	private int toolbarColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean audioBound = false;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	int trackInfoScrollY;

	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being fetched; it is set while dialog 3 (the progress spinner) is
	 * in flight and saved across recreation, so onCreate can tell a track-info request was
	 * pending.
	 */
	AudioItem gettingTrackInfoItem;
	TrackInfoTask trackInfoTask;

	/**
	 * URI of the last stream whose remote info came back empty; hasChangedHtml compares against it
	 * so that stream is not fetched again and its info dialog opens at once with empty data. It is
	 * written inside a Runnable posted to the handler and read in onPrepareDialog.
	 */
	volatile String lastBadHtml;

	private boolean playlistIsExpandable;
	/**
	 * True only after a fresh creation with no saved state; whichever of onServiceConnected or
	 * refreshList first sees both a playlist and a service may start track 0, then clears it.
	 */
	private boolean pendingStart;
	private boolean configChanging;
	/**
	 * pendingType and pendingPosition carry a ringtone request (type 1 ringtone, 2 notification, 3
	 * alarm, plus the list position) across permission dialogs and the settings screen; -1 in both
	 * means nothing is pending, and each exit of that flow resets them.
	 */
	private int pendingType = -1;
	private int pendingPosition = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private Toast toast = null;
	private int themeColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;
	/**
	 * Set as soon as bindService is called and cleared in onStop; together with audioBound it
	 * keeps onStart from binding twice while a connection is pending, and lets onStop unbind even
	 * if onServiceConnected never ran.
	 */
	private boolean audioBinding = false;
	private boolean cacheServiceBound;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	boolean showingTrackInfo;
	private boolean showShareAction = true;
	/**
	 * Records that the refresh spinner was requested before the options menu existed;
	 * onCreateOptionsMenu applies it once refreshItem is found. It is saved in instance state so
	 * the request survives recreation.
	 */
	private boolean progressPending;
	private boolean blinkVisible = false;
	private boolean needRefresh;

	private MenuItem refreshItem;
	private final Handler handler = new Handler();

	private int rotation = -1;

	/**
	 * Toggles the current-time label on each tick so it blinks while paused. blinkVisible starts
	 * false, so the first tick hides the label and flips the flag, the next shows it, and so on.
	 * Callers that stop the timer also force the label VISIBLE, since it may have stopped in the
	 * hidden phase.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;


	/**
	 * Once bound, reconciles the two playlists: if the service already holds a non-empty playlist
	 * matching ours, the activity adopts the service's instance so both share one object; if the
	 * service has none or an empty one, ours is pushed into it. A non-empty service playlist that
	 * does not match is left in place.
	 */
	final private ServiceConnection audioConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder exposes the service through serviceReference; the cast relies on this
			// connection being bound only with AudioService intents, as in onStart and playTrack.
			final Object service = ((ServiceBinder) binder).serviceReference.get();
			audioService = (AudioService) service;
			audioBound = true;
			updatePlayerUi();
			// Blink the time display if the service is paused.
			if (audioService != null && isServicePlaylist()) {
				if (audioService.getPlaybackState() == PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setCachingEnabled(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setCachingEnabled(false);
				}
				// Deferred autostart for a fresh launch. && binds tighter than ||, so this reads
				// stopped OR (paused AND on a different playlist): a service already paused on
				// this same playlist stays paused. pendingStart is cleared whether or not playback
				// starts.
				if (pendingStart) {
					if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist())) {
						playTrack(0);
					}
					pendingStart = false;
				}
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			audioBound = false;
		}
	};

	private CacheHelper cacheHelper;
	/**
	 * Opens the named cache file as soon as the cache service is bound; on disconnect cacheHelper
	 * is cleared along with the bound flag.
	 */
	final private ServiceConnection cacheConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder binder) {
			final Object service = ((ServiceBinder) binder).serviceReference.get();
			cacheService = (AudioCacheService) service;
			cacheServiceBound = true;
			cacheService.openCache("Radio187133_cache.dat");
		}

		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheHelper = null;
		}
	};

	/**
	 * Reconciles cache entries with the playlist and playback state off the UI thread, returning
	 * Boolean true when it changed anything so onPostExecute can redraw the list. The activity
	 * field must be assigned before execute, because doInBackground dereferences it first. With no
	 * playlist or no bound cache service it returns false without doing any work.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio187133 activity;

		protected final Object doInBackground (final Object[] params) {
			boolean anyChanges = false;
			if (activity.playlist == null || activity.cacheService == null) {
				if (activity.playlist != null) {
					final AudioCacheService cacheService = activity.cacheService;
				}
				return new Boolean(anyChanges);
			}
			// Both preferences are read once per run; cacheNew decides whether already-cached
			// files may be kept, deleteOlderTracks decides whether QUEUED entries are sent to
			// download.
			final boolean cacheNew = CachePreferences.isCachingEnabled();
			final boolean deleteOlderTracks = CachePreferences.isAutoDownloadEnabled();


			if (activity.audioService != null) {
				final Playlist servicePlaylist = activity.audioService.getPlaylist();
				final boolean isService = activity.playlist.matches(servicePlaylist);
				// When the service is on another playlist, AudioItem.empty() stands in so that no
				// item here counts as now playing.
				final AudioItem nowPlaying = isService ? activity.audioService.getCurrentItem() : AudioItem.empty();

				// With a bound audio service each item goes through three steps: the cached flag
				// is checked against disk and preferences, stale PLAYING or STREAMING states are
				// cleared, and the item the service is on gets its live state. The loop stops
				// early once the task is cancelled.
				final int n = activity.playlist.size();
				for (int i = 0; i < n && !isCancelled(); i++) {
					final AudioItem item = activity.playlist.getItem(i);
					if (item != null) {
						final String fileName = item.uri;

						final boolean isNowPlaying = item.matches(nowPlaying);

						final boolean cacheExists = activity.cacheService.contains(fileName);
						if (cacheExists) {
							final CacheItem cacheItem = activity.cacheService.getItem(fileName);
							// A cached entry stays marked downloaded only while caching is enabled
							// and its file still exists at the cache path; otherwise it is marked
							// not downloaded.
							if (cacheItem.cached) {
								// File is in cache.
								final boolean keepFile = cacheNew && isCacheFileOnDisk(activity, fileName);
								if (!keepFile) {
									activity.cacheService.setDownloaded(fileName, false);
									anyChanges = true;
								}
							}

							final CacheState cacheItemState = cacheItem.state;
							// Auto-download applies only to items that show a URL and are not live
							// streams; because of the else-if, a QUEUED entry under auto-download
							// never reaches the stale-state check below.
							if (deleteOlderTracks && cacheItemState == CacheState.QUEUED) {
								if (item.showsUrl() && !item.trackType.isLiveStream()) {
									activity.cacheService.download(item.uri, false, false);
								}
							}
							else if ((cacheItemState == CacheState.PLAYING || cacheItemState == CacheState.STREAMING) && (!isService || !isNowPlaying)) {
								// This item has state Playing or Streaming,
								// but we're not playing that item now, so
								// declare it Stopped.
								activity.cacheService.setState(fileName, CacheState.STOPPED);
								anyChanges = true;
							}
						}

						// If audio item is in playlist and playlist is loaded into service,
						// and is now playing, then update cache item to reflect its status.
						if (isService && isNowPlaying) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setState(fileName, CacheState.STREAMING);
									anyChanges = true;
								}
								else {
									activity.cacheService.setState(fileName, CacheState.PLAYING);
									anyChanges = true;
								}
							}
							else if (activity.audioService.isPaused()) {
								activity.cacheService.setState(fileName, CacheState.PAUSED);
								anyChanges = true;
							}
						}
					}
				}
			}
			else {
				// Without an audio service only the disk and preference check runs; playback
				// states are left alone because nothing here can tell which item is playing.
				final int n = activity.playlist.size();
				for (int i = 0; i < n && !isCancelled(); i++) {
					final AudioItem item = activity.playlist.getItem(i);
					if (item == null) {
						continue;
					}
					final String fileName = item.uri;

					final boolean cacheExists = activity.cacheService.contains(fileName);
					if (cacheExists) {
						final CacheItem cacheItem = activity.cacheService.getItem(fileName);
						if (cacheItem.cached) {
							// File is in cache.
							final boolean keepFile = cacheNew && isCacheFileOnDisk(activity, fileName);
							if (!keepFile) {
								activity.cacheService.setDownloaded(fileName, false);
								anyChanges = true;
							}
						}
					}
				}
			}

			return new Boolean(anyChanges);
		}

		protected final void onCancelled() {
		}

		/**
		 * Runs on the UI thread; a cancelled task, or a run that changed nothing, leaves the
		 * adapter alone, and a missing RecyclerView or adapter is tolerated.
		 */
		protected final void onPostExecute (final Object result) {
			final Boolean b = (Boolean) result;
			if (!isCancelled()) {
				if (b && activity.recyclerView != null) {
					final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * True only for a bound cache service, a non-empty name, and an existing file at the path the
	 * cache service maps that name to.
	 */
	private static boolean isCacheFileOnDisk(Radio187133 activity, String fileName) {
		return activity.cacheService != null && fileName != null && fileName.length() > 0
				&& new File(activity.cacheService.getPath(fileName)).exists();
	}

	/**
	 * Copies the service position to the seek bar and time label, then reposts itself after 1000
	 * ms only while the service is playing, so the loop ends by itself on pause or stop. It posts
	 * on the seek bar when one exists, else on the time label; onStop removes it from both. A
	 * position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {

		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					final int pos = audioService.getPosition();
					if (pos != -1) {
						setCurrentTime(TimeFormatter.format(pos));
					}
					else {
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
	 * Builds share text for an item: the title, then a parenthesised list of whichever of album,
	 * artist and year are non-empty, then the URI if the item shows URLs, all wrapped in the
	 * listening_to string. Title "Song", album "Live", no artist, year "1999" gives "Song (Live,
	 * 1999)". An item without a title falls back to its bare URI; a null item, or one with
	 * neither, gives "".
	 */
	private String getListeningText(AudioItem selectedItem) {
		String title = "";
		if (selectedItem != null) {
			title = selectedItem.title;
			if (title != null && title.length() > 0) {
				String album = selectedItem.album;
				String artist = selectedItem.artist;
				String year = selectedItem.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (selectedItem.showsUrl()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += selectedItem.uri;
				}
			}
			else {
				String fileName = selectedItem.uri;
				if (fileName != null && fileName.length() > 0) {
					title = selectedItem.uri;
				}
				else {
					title = "";
				}
			}
		}

		// An empty result stays empty instead of becoming the bare listening_to template, which
		// lets callers detect it with length() == 0 and substitute the app name.
		return title.length() > 0 ? getString(R.string.listening_to, title) : "";
	}

	/**
	 * The menu item id is the list position and the group id selects the action, which is how
	 * onContextItemSelected recovers both. Invalid positions get no entries. The ringtone entry
	 * needs both its flag and a phone; the track-info entry appears only for a non-null item.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhone()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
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
	 * Negative positions are ignored; any other position starts that track through playTrack.
	 */
	@Override
	public void onItemClick(int position) {
		if (position >= 0) {
			playTrack(position);
		}
	}

	/**
	 * -1 means no explicit color: the control color is then derived from the toolbar theme, and if
	 * that theme attribute is absent the previous themeColor stays. accentColor is tinted against
	 * the toolbar color when a toolbar theme exists, else equals themeColor. Play, pause, stop,
	 * title and time views take themeColor; views absent from the layout are skipped.
	 */
	private void applyThemeColor(int themeColor) {
		if (themeColor != -1) {
			this.themeColor = themeColor;
		}
		else {
			final int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				final int context = ThemeUtils.getToolbarColor(this, toolbarThemeId);
				this.themeColor = ThemeUtils.getControlColor(context);
			}
		}
		accentColor = this.themeColor;
		final int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			final int context = ThemeUtils.getToolbarColor(this, toolbarThemeId);
			accentColor = ThemeUtils.getTintColor(context, this.themeColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.themeColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.themeColor);
		}

		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Stores the first fully visible row, the playlist state name and the current index in the
	 * activity's private preferences; refreshList reads listIndex back to restore the scroll. Does
	 * nothing before the layout manager exists.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int pos = 0;
			pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
			// example on an empty list; 0 is stored instead so refreshList scrolls to the top.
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

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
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
	 * Routes the control buttons. Play pushes this activity's playlist into the service and sends
	 * the play action with the current index (0 without a playlist). Pause and stop only send
	 * their actions. Prev and next go through the service only when it holds this playlist;
	 * otherwise they move the local playlist cursor and redraw the list without starting playback.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			final int viewId = view.getId();
			Intent startIntent = null;
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					final Class intentClass = audioService.getClass();
					startIntent = new Intent(audioService.getPlayAction(), null, this, intentClass);
					if (startIntent != null) {
						final int startPosition = playlist != null ? playlist.getCurrentIndex() : 0;
						startIntent.putExtra("com.mivorio.dev647204.app656641.extra.TRACK_INDEX", startPosition);
						startIntent.putExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 3);
						startService(startIntent);
					}
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					Class intentClass = audioService.getClass();
					startIntent = new Intent(audioService.getPauseAction(), null, this, intentClass);
					if (startIntent != null) {
						startService(startIntent);
					}
				}
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					Class intentClass = audioService.getClass();
					startIntent = new Intent(audioService.getStopAction(), null, this, intentClass);
					if (startIntent != null) {
						startService(startIntent);
					}
				}


			}
			else if (viewId == R.id.prev) {
				if (isServicePlaylist()) {
					final Class intentClass = audioService.getClass();
					startIntent = new Intent(audioService.getPreviousAction(), null, this, intentClass);
					startService(startIntent);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next) {
				if (isServicePlaylist()) {
					final Class intentClass = audioService.getClass();
					startIntent = new Intent(audioService.getNextAction(), null, this, intentClass);
					startService(startIntent);
				}
				else if (playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; no playlist or a
				// null repeat mode counts as OFF, so the first tap then selects ONE_TRACK.
				final RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF;
				switch (repeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * The item id is the list position set in onCreateItemContextMenu and the group id picks the
	 * action. Handled groups return true; unknown groups and a position of -1 go to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int position = item.getItemId();
		if (position != -1) {
			final int itemGroupId = item.getGroupId();

			if (itemGroupId == 1) {
				// Set as ringtone.
				if (ringtoneEnabled) {
					// Ringtone, notification and alarm follow the same permission chain: system
					// write-settings first, through the settings screen if missing, then storage
					// inside setRingtoneWithPermission. The group number doubles as the pending
					// type and the permission request code.
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, position);
					}
					else {
						requestWriteSettings(1, position);
					}
				}
			}
			else if (itemGroupId == 2) {
				// Set as Notification sound.
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, position);
					}
					else {
						requestWriteSettings(2, position);
					}
				}
			}
			else if (itemGroupId == 3) {
				// Set as Alarm sound.
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, position);
					}
					else {
						requestWriteSettings(3, position);
					}
				}
			}
			else if (itemGroupId == 4) {
				if (shareEnabled) {
					if (playlist != null) {
						final AudioItem servicePlaylistItem = playlist.getItem(position);
						if (servicePlaylistItem != null) {
							String listeningText = getListeningText(servicePlaylistItem);
							if (listeningText.length() == 0) {
								// Falls back to a generic listening_to line naming the app when
								// the item yields no text.
								listeningText = getString(R.string.listening_to, AppInfo.getAppName(this, appInfoValue));
							}
							Intent sendIntent = new Intent();
							sendIntent.setAction(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
							if (sendIntent != null) {
								startActivity(sendIntent);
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
			}
			else if (itemGroupId == 6) {
				// Track Info
				if (playlist != null) {
					final AudioItem servicePlaylistItem = playlist.getItem(position);
					if (servicePlaylistItem != null) {
						boolean isOnline = servicePlaylistItem.trackType.isLiveStream();

						// Only records the item and shows the progress dialog; onPrepareDialog for
						// dialog 3 starts the fetch, and its result is shown in dialog 2.
						gettingTrackInfoItem = servicePlaylistItem;
						showDialog(3);
					}
				}
			}
			else if (itemGroupId == 11) {
				// Download and play
				if (playlist != null) {
					final AudioItem servicePlaylistItem = playlist.getItem(position);
					// Download entries apply only to items that show a URL and are not live
					// streams. With the cache service bound the call is direct; otherwise the same
					// request is sent as a DOWNLOAD intent, with AUTOPLAY true here and false for
					// the plain download group.
					if (servicePlaylistItem != null && servicePlaylistItem.showsUrl() && !servicePlaylistItem.trackType.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(servicePlaylistItem.uri, false, true);
						}
						else {
							Intent startIntent = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							startIntent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", servicePlaylistItem.uri);
							startIntent.putExtra("com.mivorio.dev647204.app656641.extra.AUTOPLAY", true);
							if (startIntent != null) {
								startService(startIntent);
							}
						}
					}
				}
			}
			else if (itemGroupId == 12) {
				// Download
				if (playlist != null) {
					final AudioItem servicePlaylistItem = playlist.getItem(position);
					if (servicePlaylistItem != null && servicePlaylistItem.showsUrl() && !servicePlaylistItem.trackType.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(servicePlaylistItem.uri, false, false);
						}
						else {
							Intent startIntent = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							startIntent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", servicePlaylistItem.uri);
							startIntent.putExtra("com.mivorio.dev647204.app656641.extra.AUTOPLAY", false);
							if (startIntent != null) {
								startService(startIntent);
							}
						}
					}
				}
			}
			else if (itemGroupId == 13) {
				// Remove from cache
				if (playlist != null && cacheService != null) {
					final AudioItem servicePlaylistItem = playlist.getItem(position);
					if (servicePlaylistItem != null) {
						cacheService.delete(servicePlaylistItem.uri);
					}
				}
			}
			else if (itemGroupId == 14) {
				// Play
				playTrack(position);
			}
			else if (itemGroupId == 15) {
				playTrack(position);
			}
			else if (itemGroupId == 16) {
				// Pause
				if (audioService != null && playlist != null) {
					final Playlist servicePlaylist = audioService.getPlaylist();
					final boolean isServicePlaylist = playlist.matches(servicePlaylist);
					// Pause and stop act only when the service holds this playlist and the chosen
					// position is its current index, so they never touch a track other than the
					// one loaded in the service.
					final boolean isPlaylistItem = isServicePlaylist && playlist.isCurrentIndex(position);
					if (isServicePlaylist && isPlaylistItem) {
						audioService.playerType = 3;
						audioService.setCachingEnabled(false);
						Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						if (startIntent != null) {
							startService(startIntent);
						}
					}
				}
			}
			else if (itemGroupId == 17) {
				// Stop
				if (audioService != null && playlist != null) {
					final Playlist servicePlaylist = audioService.getPlaylist();
					final boolean isServicePlaylist = playlist.matches(servicePlaylist);
					final boolean isPlaylistItem = isServicePlaylist && playlist.isCurrentIndex(position);
					if (isServicePlaylist && isPlaylistItem) {
						audioService.playerType = 3;
						audioService.setCachingEnabled(false);
						Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						if (startIntent != null) {
							startService(startIntent);
						}
					}
				}
			}
			else if (itemGroupId == 18) {
				// Remove
				if (audioService != null && playlist != null) {
					boolean removed = false;
					final Playlist servicePlaylist = audioService.getPlaylist();
					final boolean isServicePlaylist = playlist.matches(servicePlaylist);
					final boolean isPlaylistItem = isServicePlaylist && playlist.isCurrentIndex(position);
					// Removing the service's current item releases the service player first, then
					// resets that item's cache progress to 0; any other item only has its progress
					// reset, and only when the cache service is bound. The list redraws only when
					// something was reset.
					if (isServicePlaylist && isPlaylistItem) {
						audioService.playerType = 3;
						audioService.setCachingEnabled(false);

						audioService.releasePlayer();

						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
						}
						removed = true;
					}
					else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(position), 0);
						removed = true;
					}
					if (removed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			else if (itemGroupId == 19) {
				// Delete cached file
				if (playlist != null) {
					final AudioItem servicePlaylistItem = playlist.getItem(position);
					if (servicePlaylistItem != null) {
						if (cacheService != null) {
							cacheService.delete(servicePlaylistItem.uri);
						}
						else {
							Intent startIntent = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							startIntent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", servicePlaylistItem.uri);
							startService(startIntent);
						}
					}
				}
			}
			else {
				return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the screen: inflates the controls into the stub, wires buttons and the list,
		// restores saved track-info and status state, obtains a playlist from the playlist manager
		// or straight from resource arrays, then sets up the ad banner, display rotation and theme
		// colors.
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Radio187133_activity_title);
		// If inflate returns null the stub is hidden; the button lookups below tolerate views that
		// are absent.
		final ViewStub prefsStub = (ViewStub) findViewById(R.id.music_controls);
		if (prefsStub != null) {
			prefsStub.setLayoutResource(R.layout.radio_controls);
			prefsStub.setInflatedId(View.NO_ID);
			final View prefsView = prefsStub.inflate();
			if (prefsView == null) {
				prefsStub.setVisibility(View.GONE);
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

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appInfoValue == -1) {
			appInfoValue = AppInfo.getThemeColor(this);
		}
		// Restore state after a configuration change.
		boolean waitingForShoutcast = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// A visible track-info dialog, or a saved in-flight request, marks the activity as
			// waiting, so loadPlaylist below receives 0 instead of the one-day age.
			waitingForShoutcast = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null) {
				waitingForShoutcast = true;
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
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Autostart is wanted only on a fresh launch; a recreation from saved state never
		// autostarts.
		pendingStart = savedInstanceState == null;
		// When the manager is neither loading nor expanding, an expandable playlist is requested
		// asynchronously and arrives in PlaylistManagerReceiver, while a fixed one is built
		// synchronously from the resource arrays and shown at once.
		if (!Radio187133_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistIsExpandable = Playlist.isExpandable(this,
					R.array.Radio187133_track_types,
					R.array.Radio187133_track_files);

			boolean alwaysExpand = playlistIsExpandable && (!showingTrackInfo && !waitingForShoutcast);

			if (playlistIsExpandable) {
				needRefresh = true;
				// 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, passed as the maximum age of the
				// stored playlist file; 0 is passed while a track-info dialog is showing or
				// pending.
				final long millis = alwaysExpand ? (1000 * 60 * 60 * 24) : 0;
				loadPlaylist(millis);
			}
			else {
				final PlaylistBuilder builder = new PlaylistBuilder(this);
				builder.path = "Radio187133/radio_playlist_656641_647204_187133";
				final PlaylistBuilder trackBuilder = builder.fromResources(this,
						R.array.Radio187133_track_files,
						R.array.Radio187133_track_titles,
						R.array.Radio187133_track_descriptions,
						R.array.Radio187133_track_types);
				trackBuilder.expandMode = ExpandMode.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = RepeatMode.OFF;
				trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();
				refreshList();
			}
		}
		else {
			// The manager is busy, so no new request is sent: on a fresh launch expandability is
			// recomputed for the refresh action, and if an expansion is running the spinner is
			// shown, deferred through progressPending until the menu exists.
			if (savedInstanceState == null) {
				needRefresh = playlistIsExpandable = Playlist.isExpandable(this,
						R.array.Radio187133_track_types,
						R.array.Radio187133_track_files);
			}
			if (Radio187133_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);

		AdManager.showBanner(this, layout);

		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.rotation = display.getRotation();
		}

		applyThemeColor(-1);
	}

	/**
	 * Define the dialogs that might appear.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 is the track-info view, inflated here and kept in trackInfoView for
		// onPrepareDialog to fill; closing it by OK or cancel clears showingTrackInfo. Dialog 3 is
		// the indeterminate progress shown while track info loads.
		Dialog dialog = null;
		switch (id) {
			case 2: {
				final Context context = this;
				final LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(
						R.layout.audio_track_info,
						null);
				final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});
				dialog = builder.create();
			}
				break;
			case 3: {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							// Cancelling the wait aborts the fetch and removes dialog 3, so the
							// next request recreates it. With no task running, cancelling does
							// none of this.
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
			}

				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * The share action is forced into the toolbar or removed outright. The refresh item stays only
	 * for expandable playlists (needRefresh); its reference is kept so showRefreshSpinner can put
	 * a progress view on it, and a spinner requested before the menu existed is applied here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshSpinner();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Cancels any outstanding track-info fetch with interruption and clears the pending item and
	 * the service reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
	}

	/**
	 * Share takes the service's now-playing text, ignored when it equals the no_track string, plus
	 * the current URI; failing that the local playlist's current item; failing that the app name.
	 * Shuffle items leave handled false, so super still receives them after the mode change;
	 * repeat items count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;
		boolean handled = false;
		String listeningText = "";
		switch (item.getItemId()) {
			case R.id.share:
				String trackTitle = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0) {
						final String noTrackText = getString(R.string.no_track);
						if (!trackTitle.equals(noTrackText)) {
							listeningText = getString(R.string.listening_to, trackTitle);
						}
					}
					final AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.showsUrl()) {
						if (listeningText.length() > 0) {
							listeningText += " ";
						}
						listeningText += item1.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					listeningText = getListeningText(playlist.getCurrentItem());
				}
				if (listeningText.length() == 0) {
					listeningText = getString(R.string.listening_to, AppInfo.getAppName(this, appInfoValue));
				}
				intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, listeningText);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					final Class intentClass = audioService.getClass();
					Intent pauseIntent = new Intent(audioService.getStopAction(), null, this, intentClass);
					if (pauseIntent != null) {
						startService(pauseIntent);
					}
				}
				handled = true;
				break;
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}
		if (intent != null) {
			startActivity(intent);
			return true;
		}
		if (handled ) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll row and playlist cursor each time the activity leaves the foreground, and
	 * resets configChanging, which onRetainCustomNonConfigurationInstance sets.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		saveListState();
		configChanging = false;
	}

	/**
	 * Prepare the dialogs with the current data.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs before each showDialog. For 2 it copies the stored track-info strings into the
		// view, hiding heading, divider and text for each empty field; for 3 it starts the fetch
		// for gettingTrackInfoItem and routes the result to showTrackInfo.
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Track info.
			if (showingTrackInfo && trackInfoView != null) {
				// A null or empty title shows the track_has_no_title text instead.
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					}
					else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				// Artist
				View articleHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View articleLineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (articleHeadingView != null) {
						articleHeadingView.setVisibility(View.VISIBLE);
					}
					if (articleLineView != null) {
						articleLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (articleHeadingView != null) {
						articleHeadingView.setVisibility(View.GONE);
					}
					if (articleLineView != null) {
						articleLineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				// Album
				articleHeadingView = trackInfoView.findViewById(R.id.album_heading);
				articleLineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (articleHeadingView != null) {
						articleHeadingView.setVisibility(View.VISIBLE);
					}
					if (articleLineView != null) {
						articleLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (articleHeadingView != null) {
						articleHeadingView.setVisibility(View.GONE);
					}
					if (articleLineView != null) {
						articleLineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				// Year
				articleHeadingView = trackInfoView.findViewById(R.id.year_heading);
				articleLineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (articleHeadingView != null) {
						articleHeadingView.setVisibility(View.VISIBLE);
					}
					if (articleLineView != null) {
						articleLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (articleHeadingView != null) {
						articleHeadingView.setVisibility(View.GONE);
					}
					if (articleLineView != null) {
						articleLineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				// Shoutcast info.
				articleHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				articleLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (articleHeadingView != null) {
						articleHeadingView.setVisibility(View.VISIBLE);
					}
					if (articleLineView != null) {
						articleLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (articleHeadingView != null) {
						articleHeadingView.setVisibility(View.GONE);
					}
					if (articleLineView != null) {
						articleLineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				// Descriptive info.
				articleHeadingView = trackInfoView.findViewById(R.id.description_heading);
				articleLineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (articleHeadingView != null) {
						articleHeadingView.setVisibility(View.VISIBLE);
					}
					if (articleLineView != null) {
						articleLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the description has been laid out;
						// trackInfoScrollY is 0 for fresh info and the saved offset after
						// recreation.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {

								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (articleHeadingView != null) {
						articleHeadingView.setVisibility(View.GONE);
					}
					if (articleLineView != null) {
						articleLineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			// Spinner waiting for track info.

			final AudioItem item = gettingTrackInfoItem;
			if (item != null) {
				// Live streams are fetched remotely unless this URI is the one whose last fetch
				// came back empty; that one opens its dialog at once with empty info.
				if (item.trackType.isLiveStream()) {
					// Live Shoutcast stream.
					if (hasChangedHtml(item.uri)) {
						gettingTrackInfoItem = item;
						TrackInfoTaskCallback callback = new TrackInfoTaskCallback() {

							@Override
							public void onTrackInfo(ShoutcastInfo info) {
								showTrackInfo(item, info);
							}
						};

						// The task is stored so cancelling dialog 3 or destroying the activity can
						// cancel it.
						final RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
						trackInfoTask = task;
						task.execute (new String[]{item.uri});
					}
					else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				}
				else {
					// Asset or other track.
					gettingTrackInfoItem = item;
					TrackInfoTaskCallback callback = new TrackInfoTaskCallback() {

						@Override
						public void onTrackInfo(ShoutcastInfo info) {
							showTrackInfo(item, info);
						}
					};

					// Assets are opened through the asset manager, prefixed with the playlist's
					// folder when one is set: folder "music" and uri "a.mp3" open "music/a.mp3".
					if (item.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
						trackInfoTask = task;
						try {
							String assetFileName = item.uri;
							final String path = playlist != null ? playlist.folder : null;
							if (path != null && !"".equals(path)) {
								assetFileName = path + "/" + assetFileName;
							}
							task.execute (new AssetFileDescriptor[]{getAssets().openFd(assetFileName)});
						}
						catch (IOException e) {
							// If the asset cannot be opened, the info dialog opens with empty
							// data. The switch is posted to the handler so dialog 3 is removed
							// after the current showDialog call has returned.
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {

									public void run() {
										removeDialog(3);
										ShoutcastInfo info = ShoutcastInfo.empty();
										applyTrackInfo(item, info);
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					}
					else {
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
						trackInfoTask = task;
						task.execute (new String[]{item.uri});
					}
				}
			}
			else {
				// With no item to fetch for, dialog 3 is removed on the next handler pass.
				if (handler != null) {
					handler.post(new Runnable() {

						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1, 2 and 3 are the ringtone types used by setRingtoneWithPermission; a grant
	 * applies the saved pendingPosition with the matching RingtoneManager type. A denial does
	 * nothing, and the pending pair is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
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

	/**
	 * Only for expandable playlists: per the manager's stored status, EXPANDED triggers a fresh
	 * expansion and SAVED reloads the file with a one-day maximum age; any other status does
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistIsExpandable) {
			AdManager.refresh();

			final PlaylistStatus playlistStatus = Radio187133_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(1000 * 60 * 60 * 24);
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

	/**
	 * Marks that the activity is being kept for a configuration change; onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Each key written here is read back in onCreate under the same name. The dialog's scroll
	 * offset is captured only while track info is showing; otherwise onCreate restores the default
	 * 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		final AudioItem item = gettingTrackInfoItem;
		if (item != null) {
			outState.putParcelable("GettingTrackInfo", item);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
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
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Reads the play mode, binds to AudioService once, registers the audio, ringtone and playlist
	 * receivers, each only if not already registered, then refreshes the player UI from what is
	 * known. onStop undoes all of it.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayMode(this);
		if (!audioBound && !audioBinding) {
			audioBinding  = true;
			Intent startIntent = new Intent("com.mivorio.dev647204.app656641.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 3);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev647204.app656641.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev647204.app656641.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev647204.app656641.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev647204.app656641.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev647204.app656641.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new Radio187133.AudioServiceReceiver();
			if (audioReceiver != null) {
				this.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev647204.app656641.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Radio187133.SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				this.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev647204.app656641.Radio187133.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev647204.app656641.Radio187133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev647204.app656641.Radio187133.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev647204.app656641.Radio187133.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev647204.app656641.Radio187133.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Radio187133.PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				this.registerReceiver(playlistReceiver, filter);
			}
		}

		// Before the bind completes audioService may be null or still refer to the service from an
		// earlier start; onServiceConnected calls updatePlayerUi again once connected.
		updatePlayerUi();
	}

	/**
	 * Stops the progress loop and blinking while leaving the time label visible, saves an
	 * expandable playlist unless the manager is already saving or expanding, cancels the cache
	 * sync, unbinds, unregisters the receivers, and drops cached views so they are looked up again
	 * after the next start.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (seekBar != null) seekBar.removeCallbacks(progressUpdater);
		if (currentTimeView != null) currentTimeView.removeCallbacks(progressUpdater);
		if (blinkTimer != null) blinkTimer.stop();
		if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);

		if (playlistIsExpandable) {
			if (!Radio187133_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistFile();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding is needed even when only a bind is pending, since bindService was already
		// called with this connection.
		if (audioBound || audioBinding) {
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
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
		// Clearing trackTitleView makes the next updatePlayerUi rewrite the title from the
		// service; seekBar is looked up again only by the Stopped broadcast.
		trackTitleView = null;

		seekBar = null;

		hideRefreshSpinner();
	}

	/**
	 * A color of -1 leaves the controls background unchanged; the accent is always applied, and -1
	 * there makes applyThemeColor derive it from the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int accentColor) {
		if (color != -1) {
			toolbarColor = color;

			final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(accentColor);
	}

	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	protected void setContentView() {
		setContentView (R.layout.audio_main);
	}

	/**
	 * The text is kept in statusText, which is saved in instance state and restored in onCreate.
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

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setRingtoneWithPermission(int type, int position) {
		// Check whether we may write files; ask for the permission if not.
		pendingType = type;
		pendingPosition = position;

		// Without storage permission: if the system asks for an explanation, a confirm dialog
		// comes first and OK requests the permission; otherwise it is requested directly. Either
		// way the type is the request code that onRequestPermissionsResult switches on.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				// Show a confirm dialog, and request the permission if necessary.
				showConfirmDialog(message,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int whichButton) {
								switch (whichButton) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio187133.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingType = -1;
										pendingPosition = -1;
										break;
									default:
										pendingType = -1;
										pendingPosition = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingType = -1;
								pendingPosition = -1;
							}
						});
			}
			else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		}
		else {
			// With permission already granted, types 1, 2 and 3 map to RingtoneManager ringtone,
			// notification and alarm; any other type does nothing. The pending pair is then
			// cleared.
			switch (type) {
				case 1:
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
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
	 * Write-settings access is checked at runtime only from Android M on; earlier versions report
	 * it as granted.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}
		return Settings.System.canWrite(this);
	}

	/**
	 * Remembers the request and offers to open the system write-settings screen for this package
	 * with request code 50, from which onActivityResult resumes; negative, any other button or a
	 * dismiss clears the pending pair.
	 */
	private void requestWriteSettings(int type, int position) {
		pendingType = type;
		pendingPosition = position;
		final String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int whichButton) {
				switch (whichButton) {
					case DialogInterface.BUTTON_POSITIVE:
						final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev647204.app656641"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingType = -1;
						pendingPosition = -1;
						break;
					default:
						pendingType = -1;
						pendingPosition = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingPosition = -1;
			}
		});
	}

	/**
	 * Back from the write-settings screen: if access is now granted and a request is pending, it
	 * continues into the storage-permission step; if not, the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int addFlags, Intent intent) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingType != -1) {
					if (pendingPosition != -1) {
						setRingtoneWithPermission(pendingType, pendingPosition);
					}
				}
			}
			else {
				pendingType = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, addFlags, intent);
	}

	/**
	 * Checks before handing the work to SetRingtoneService: external storage must be mounted, the
	 * position valid, the item not a live stream, and, for the ringtone type only, the device must
	 * have a phone. Each failed check shows a toast and stops.
	 */
	private void setRingtone(int position, final int type) {
		// Setting a ringtone needs mounted external storage.
		String state = Environment.getExternalStorageState();
		if (android.os.Environment.MEDIA_MOUNTED.equals(state)) {
			Playlist playlist = this.playlist;
			if (playlist != null) {
				AudioItem servicePlaylistItem;
				if (playlist.isValidIndex(position)) {
					// Get the item
					servicePlaylistItem = playlist.getItem(position);
				}
				else {
					servicePlaylistItem = null;
				}
				if (servicePlaylistItem != null) {
					if (servicePlaylistItem.trackType.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else {
						// A ringtone can only be set on a device with a phone.
						if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
						}
						// The item, the playlist folder and the RingtoneManager type travel to the
						// service as extras.
						Intent startIntent = new Intent(this, SetRingtoneService.class);
						startIntent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.AUDIO_ITEM", servicePlaylistItem);
						startIntent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						startIntent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_TYPE", type);
						startService(startIntent);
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
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException, and every caller here passes one of the three types.
	 */
	private String getRingtoneTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
	 * afterward. The base playlist is handed over through a static setter before the intent is
	 * sent; PlaylistManagerReceiver hides the spinner shown here on PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		final Intent startIntent = new Intent("com.mivorio.dev647204.app656641.Radio187133.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio187133_PlaylistManager.class);
		final PlaylistBuilder builder = new PlaylistBuilder(this);
		builder.path = "Radio187133/radio_playlist_656641_647204_187133";
		builder.expandMode = ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio187133_PlaylistManager.setCurrentPlaylist(builder.build());
		startIntent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILES_RES_ID", R.array.Radio187133_track_files);
		startIntent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio187133_track_titles);
		startIntent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio187133_track_descriptions);
		startIntent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio187133_track_types);
		startIntent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", PLAYLISTFILENAME);
		startIntent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(startIntent);
		showRefreshSpinner();
	}

	/**
	 * Shows the current playlist, creating the adapter on first use and otherwise swapping its
	 * playlist, restores the saved scroll row, and runs the fresh-launch autostart if the service
	 * is already bound. Does nothing without a RecyclerView.
	 */
	void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio187133);
				recyclerView.setAdapter (adapter);
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				int listIndex = settings.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			// Same rule as in onServiceConnected: track 0 starts if the service is stopped, or
			// paused on another playlist, and pendingStart is cleared either way.
			if (pendingStart && playlist != null && audioService != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				boolean isService = playlist.matches(servicePlaylist);
				if (audioService.isStopped() || audioService.isPaused() && !isService) {
					playTrack(0);
				}
				pendingStart = false;
			}
		}
	}

	/**
	 * Precedence is the activity's playlist, then the bound service, then SEQUENTIAL when neither
	 * exists.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				}
				else {
					shuffleMode = ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	/**
	 * Applies the mode to the service and the local playlist, persists its name under REPEAT_MODE
	 * in the shared AudioActivity preferences, and toasts the message only when it is non-empty,
	 * so menu paths pass null for no toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		final SharedPreferences settings = getSharedPreferences("com.mivorio.dev647204.app656641.AudioActivity", 0);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sets the mode on the local playlist and on the service's playlist, which may be the same
	 * object after onServiceConnected adopted it, then persists its name under PLAYLIST_MODE.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		final SharedPreferences settings = getSharedPreferences("com.mivorio.dev647204.app656641.AudioActivity", 0);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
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
	 * The same listener receives both OK and Cancel, so it must branch on whichButton; dismissing
	 * without a button goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener yesListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, yesListener)
				.setNegativeButton(android.R.string.cancel, yesListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Installs serviceList in the service. When the service's playlist differs from the activity's
	 * but matches serviceList, its current index is re-pointed to where the playing item now sits;
	 * a service playlist matching neither returns without any change. Otherwise the service's
	 * playback state is copied onto serviceList. A service with no playlist simply receives
	 * serviceList; no service or a null argument does nothing.
	 */
	private void syncPlaylistWithService(Playlist serviceList) {
		if (audioService != null && serviceList != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.matches(serviceList)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						// The currently playing item has either been removed or moved.
						// See where it's gone.
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							// Lookup is first by item, then by URI, so an entry whose other fields
							// changed is still found; -1 from both leaves the index as it was.
							index = serviceList.indexOf(audioItem);
							if (index == -1) {
								index = serviceList.indexOfUri(audioItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (serviceList.isValidIndex(index)) {
						serviceList.setCurrentIndex(index);
					}
				}
				// Copies the service's state whenever it had a playlist, so the new list's state
				// reflects what the service is doing.
				final PlaybackState servicePlayerState = audioService.getPlaybackState();
				serviceList.state = servicePlayerState;
			}
			audioService.setPlaylist(serviceList);
			audioService.playerType = 3;
		}
	}

	/**
	 * Reuses a single Toast, replacing its text on each call instead of creating a new one; null
	 * or empty messages are ignored.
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
	 * True only when a service is bound and holds a playlist matching the activity's; receivers
	 * and UI updates use it to ignore playback of other playlists.
	 */
	private boolean isServicePlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Sets the local cursor, then looks the item up through the adapter; with no item or no
	 * service only the cursor moves. Otherwise the playlist goes into the service and a play
	 * intent with the index is sent. recyclerView must be non-null here.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setCachingEnabled(false);
			final Class intentClass = audioService.getClass();
			final Intent startIntent = new Intent(audioService.getPlayAction(), null, this, intentClass);
			startIntent.putExtra("com.mivorio.dev647204.app656641.extra.TRACK_INDEX", position);
			startService(startIntent);
			// Cleared so that updatePlayerUi, which sets the title only when this field is null,
			// writes the new track's title.
			trackTitleView = null;
			// If the service is not bound yet, the same intent is used to bind; onServiceConnected
			// then updates the UI.
			if (!audioBound) {
				audioBinding = true;
				bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlayerUi();
			}
		}
	}

	/**
	 * Acts only when the service plays this playlist: sets title and time from the service,
	 * restarts the one-second progress loop if playing, and toggles play and pause. Without a
	 * current track the time shows 0:00.
	 */
	void updatePlayerUi() {
		if (audioService != null && isServicePlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				final int pos = audioService.getPosition();
				if (pos != -1) {
					setCurrentTime(TimeFormatter.format(pos));
				}
				else {
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying() && currentTimeView != null) {
					// Removing first keeps repeated calls from stacking several progress loops on
					// the label.
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				setCurrentTime("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * displayPlay true means this playlist is playing: the play button is hidden and pause shown;
	 * otherwise play is shown and pause hidden.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean displayPlay = false;
		if (isPlaying && isServicePlaylist()) {
			displayPlay = true;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (displayPlay) {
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
			if (displayPlay) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Hands the activity's playlist to the manager through its static setter, then asks it to
	 * write PLAYLISTFILENAME.
	 */
	private void savePlaylistFile() {
		Intent startIntent = new Intent("com.mivorio.dev647204.app656641.Radio187133.PlaylistManager.action.SAVE", null, this, Radio187133_PlaylistManager.class);
		startIntent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", PLAYLISTFILENAME);
		Radio187133_PlaylistManager.setCurrentPlaylist(playlist);
		startService(startIntent);
	}

	/**
	 * Asks the manager to read the stored playlist with the given maximum age;
	 * PlaylistManagerReceiver adopts it on PLAYLIST_LOADED and falls back to expandPlaylist on
	 * PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent startIntent = new Intent("com.mivorio.dev647204.app656641.Radio187133.PlaylistManager.action.LOAD", null, this, Radio187133_PlaylistManager.class);
		startIntent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", PLAYLISTFILENAME);
		startIntent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(startIntent);
	}

	/**
	 * Callback target of both track-info tasks. The fields are cleared at once, while the switch
	 * from spinner to info dialog is posted to the handler, which was created on the UI thread
	 * along with the activity.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {

				public void run() {
					removeDialog(3);
					applyTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// An empty result for a URI not yet recorded stores it in lastBadHtml, so the
					// next request for that stream skips the remote fetch. info is compared by
					// reference with ShoutcastInfo.empty().
					if ((info == null || info == ShoutcastInfo.empty()) && hasChangedHtml(item.uri)) {
						lastBadHtml = item.uri;
					}
				}
			});
		}
	}

	/**
	 * True for any non-null text that differs from lastBadHtml; null counts as unchanged.
	 */
	private boolean hasChangedHtml(String htmlText) {
		if (htmlText != null && !htmlText.equals(lastBadHtml)) {
			return true;
		}
		return false;
	}

	/**
	 * Fills the fields onPrepareDialog shows. With real info the title gets the stream's song
	 * title after a blank line, and the Shoutcast block lists online status, current and unique,
	 * peak and max listeners and bitrate, one per line. Artist, album and year are always cleared;
	 * the description always comes from the item.
	 */
	private void applyTrackInfo(AudioItem audioItem, ShoutcastInfo info) {
		if (info != null && info != ShoutcastInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + info.getSongTitle();
			}
			else {
				trackInfoTitle = audioItem.title;
			}
			// Any non-zero status counts as online.
			String onlineText = info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);

			trackInfoShoutcast = onlineText + lineSeparator
					+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
					+ lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners)
					+ lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners)
					+ lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
		}
		else {
			trackInfoTitle = audioItem.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Handles service broadcasts, all ignored unless the service holds this playlist. State
	 * changes update buttons, blinking and time and then redraw the list; position and now-playing
	 * broadcasts update the labels; errors replace the title text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (isServicePlaylist()) {
				if ("com.mivorio.dev647204.app656641.broadcast.STATE_CHANGED".equals(action)) {
					final String stateText = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.STATE");
					intent.getIntExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 0);
					// PlaybackState.valueOf throws for unknown names, so unrecognised state text
					// is dropped here before the switch.
					if (!AudioService.PlaybackState.isName(stateText)) return;
					final PlaybackState state = PlaybackState.valueOf(stateText);
					switch (state) {
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (blinkTimer != null) {
								if (currentTimeView != null) {
									blinkTimer.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						case Playing:
							updatePlayerUi();
							updatePlayPauseButtons(true);
							if (blinkTimer != null) {
								if (currentTimeView != null) {
									blinkTimer.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							break;
						case Paused:
							updatePlayPauseButtons(false);
							if (blinkTimer != null) {
								blinkTimer.start();
							}
							break;
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							if (blinkTimer != null) {
								if (currentTimeView != null) {
									blinkTimer.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							// On stop the title is blanked, except when it already shows the
							// no_track text.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
					}
					// The redraw runs after every recognised state change so rows can reflect the
					// new playback state.
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.mivorio.dev647204.app656641.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						final int seekPosition = intent.getIntExtra("com.mivorio.dev647204.app656641.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
					else {
						final int seekPosition = intent.getIntExtra("com.mivorio.dev647204.app656641.extra.SEEK_POSITION", 0);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
				}
				else if ("com.mivorio.dev647204.app656641.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					final String title = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.NOW_PLAYING_TEXT");
					String text = title;
					// Empty text becomes no_track. While the service is stopped a new text is
					// blanked unless the title already reads no_track, matching the Stopped
					// handling above.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					}
					else if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
					setTrackTitle(text);
				}
				else if ("com.mivorio.dev647204.app656641.broadcast.TRACK_CHANGED".equals(action)) {
				}
				else if ("com.mivorio.dev647204.app656641.broadcast.ERROR".equals(action)) {
					final String errorMessage = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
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
			final String action = intent.getAction();
			if ("com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev647204.app656641.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Receives the playlist manager's results. LOADED and EXPANDED both adopt the manager's
	 * playlist with repeat OFF and the current shuffle mode, sync it with the service and redraw;
	 * LOADED also saves it and restarts blinking if paused, while EXPANDED hides the spinner.
	 * NOT_LOADED falls back to expanding.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev647204.app656641.Radio187133.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before playlist is replaced: the service should take the new playlist if
				// it has none or still holds the old one.
				boolean isService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				final RepeatMode repeatMode = RepeatMode.OFF;
				final ShuffleMode shuffleMode = getShuffleMode();

				final Playlist loadedPlaylist = Radio187133_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistWithService(playlist);

					refreshList();
					savePlaylistFile();
					if (isService) {
						// Update the playlist in the service
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlayerUi();
					if (audioService != null && isServicePlaylist()) {
						if (audioService.getPlaybackState() == PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev647204.app656641.Radio187133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand the playlist
				expandPlaylist();
			}
			else if ("com.mivorio.dev647204.app656641.Radio187133.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				final RepeatMode repeatMode = RepeatMode.OFF;
				final ShuffleMode shuffleMode = getShuffleMode();

				final Playlist expandedPlaylist = Radio187133_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistWithService(playlist);

					refreshList();
					if (isService) {
						// Update the playlist in the service
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshSpinner();
			}
			else if ("com.mivorio.dev647204.app656641.Radio187133.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev647204.app656641.Radio187133.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String status = intent.getStringExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS");
				if (status != null) {
					// PlaylistStatus.valueOf throws for a status name it does not know; only
					// ERROR_EXPANDING changes the UI, by hiding the spinner.
					final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;
					}
				}
			}
		}
	}

	/**
	 * With the refresh item present the spinner goes on it now; otherwise progressPending makes
	 * onCreateOptionsMenu apply it later.
	 */
	private void showRefreshSpinner() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		}
		else {
			progressPending = true;
		}
	}

	/**
	 * Also drops any deferred spinner request held in progressPending.
	 */
	void hideRefreshSpinner() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		progressPending = false;
	}

	/**
	 * A missing telephony service counts as having a phone; only PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasPhone() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
}
