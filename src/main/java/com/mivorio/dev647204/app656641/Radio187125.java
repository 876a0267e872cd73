/*
 * Runs a radio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, next and previous requests to a bound AudioService as intents. onStart
 * binds the audio service and registers three broadcast receivers, and onStop undoes both, so
 * service callbacks and UI updates happen only between those two calls. The playlist is either
 * built straight from string-array resources or arrives later from Radio187125_PlaylistManager
 * through PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcasts, and is then handed to the service. Row
 * context menus set ringtones through a chain of permission checks, share text, control caching,
 * and open a track-info dialog that background tasks fill in.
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
 * The View click listener handles the control buttons. The two PlaylistAdapter listener interfaces
 * deliver row taps and row context-menu creation back to this activity.
 */
public class Radio187125 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it about the "material" parent.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	private static boolean sEnabled = true;

	/**
	 * Last text given to setTrackTitleText. It is kept even when the title view is missing, saved
	 * in instance state, and compared against the no_track string when playback stops.
	 */
	private String statusText;

	/**
	 * -1 means not yet resolved; onCreate replaces it with AppInfo.getThemeColor, and the share
	 * actions use it to get the app name.
	 */
	int themeColor = -1;
	private int toolbarColor;
	/**
	 * Together with pendingItemIndex, this remembers a ringtone request across permission dialogs
	 * and the system settings screen: 1 is ringtone, 2 notification sound, 3 alarm sound. -1 means
	 * nothing is pending, and every path that finishes or cancels the request resets both fields.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;

	private AudioService audioService;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private Toast toast = null;
	/**
	 * Replaced by applyToolbarColor, which onCreate calls before any view is tinted.
	 */
	private int iconColor = -0x20000001;
	private int accentColor = -0x20000001;

	/**
	 * Set when refresh progress is requested before the refresh menu item exists;
	 * onCreateOptionsMenu sees it and shows the progress once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only when the
	 * playlist is expandable, and it survives recreation through instance state.
	 */
	private boolean needRefreshAction;

	/**
	 * serviceBinding is set as soon as bindService is called and serviceBound once the connection
	 * arrives. onStart checks both to avoid a second bind, and onStop unbinds if either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationSoundMenuEnabled = false;
	private boolean alarmSoundMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareActionVisible = true;
	/**
	 * Flipped on every tick of progressBlinker so the time view alternates between visible and
	 * invisible.
	 */
	private boolean blinkOn = false;

	/**
	 * True when the resource arrays contain tracks that the playlist manager can expand; it gates
	 * loading, saving and reloading in onCreate, onStop and onRestart.
	 */
	private boolean playlistIsExpandable;

	private CacheHelper cacheHandle;

	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private Playlist playlist;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	private CacheCleanupTask cacheCleanupTask;

	/**
	 * Links the audio service to this screen. On connect it makes sure the service and the
	 * activity work on the same playlist, then runs any auto-play still waiting.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			// Refreshes title, time and buttons right away instead of waiting for the next service
			// broadcast.
			updatePlaybackUi();
			// A paused service gives no position updates, so the time view blinks to show the
			// pause, but only when the service is playing this screen's playlist.
			if ((audioService != null) && isPlaylistActive()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				if (progressBlinker != null)
					progressBlinker.start();

			if (playlist != null && audioService != null) {
				Playlist service_playlist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, is given this screen's playlist
				// without starting playback.
				if (service_playlist == null || service_playlist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else {
					// When the service already holds an equivalent playlist, the activity adopts
					// the service's object so the current index and state shown in the rows are
					// the ones the service uses. A non-matching playlist is left alone, so another
					// screen's playback goes on undisturbed.
					if (playlist.matches(service_playlist)) {
						playlist = service_playlist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(service_playlist);
					}
				}
				// Auto-play waits for the binding. It is considered once, only when a playlist
				// exists, never interrupts a playing service, and the flag is cleared so a rebind
				// does not restart track 0.
				if (autoPlayPending) {
					boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
					// For example, a stopped service, or one paused on another playlist, starts
					// track 0; a service paused on this same playlist stays paused.
					if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch))
						playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	AudioItem trackInfoItem;
	private View trackInfoView;
	TrackInfoTask trackInfoTask;

	volatile String lastBadHtml;
	private boolean autoPlayPending;

	private boolean retainingInstance;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private AudioCacheService audioCacheService;
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			audioCacheService.openCache("Radio187125_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheHandle = null;
		}
	};

	private boolean cacheBound;

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Created while the activity is constructed, so posted runnables run on that thread;
	 * showTrackInfo and onPrepareDialog use it to change dialogs from task callbacks.
	 */
	private final Handler handler = new Handler();

	/**
	 * Builds the "listening to" line for one item. With a title it appends any non-empty artist,
	 * album and year in brackets, separated by commas; without a title it falls back to the item
	 * uri. For example, title "Song", artist "A", no album and year "1999" give "Song (A, 1999)",
	 * which is then formatted into the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String songTitle;
		if (item != null) {
			String artist;
			String album;
			String year;
			String theTrackTitle = item.title;
			if (theTrackTitle != null && theTrackTitle.length() > 0) {
				songTitle = theTrackTitle;
				artist = item.artist;
				album = item.album;
				year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					songTitle += " (";
					if (hasArtist) {
						songTitle += artist;
						if (hasAlbum)
							songTitle += ", " + album;
						if (hasYear)
							songTitle += ", " + year;
					} else if (hasAlbum) {
						songTitle += album;
						if (hasYear)
							songTitle += ", " + year;
					} else if (hasYear) {
						songTitle += year;
					}
					songTitle += ")";
				}
				// Items that show their url get it appended after a space, for example "Song (A) "
				// followed by the uri.
				if (item.showsUrl()) {
					if (songTitle.length() > 0)
						songTitle += " ";
					songTitle += item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0)
					songTitle = item.uri;
				else
					songTitle = "";
			}
		} else {
			songTitle = "";
		}
		// An empty result stays empty instead of being formatted, so callers can detect it and
		// fall back to the app name.
		return songTitle.length() > 0 ? getString(R.string.listening_to, songTitle) : "";
	}

	/**
	 * Last step of setting a sound: it needs the storage write permission. The request is stored
	 * first so the rationale dialog and onRequestPermissionsResult can finish it later.
	 * requestCode doubles as the permission request code, and onRequestPermissionsResult maps 1, 2
	 * and 3 back to ringtone types.
	 */
	private void requestStorageAndSetRingtone(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingItemIndex = index;

		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, the request is only sent after the user accepts the dialog;
			// otherwise it is sent straight away.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							// User cancelled.
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio187125.this,
									new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
							break;
						default:
							// This should not happen but do the same as for cancel if it does happen.
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// User cancelled
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			}
		} else {
			// Permission already granted: act now. For example, code 2 sets the item at index as
			// the notification sound.
			switch (requestCode) {
			case 1: // ringtone
				setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2: // notification sound
				setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3: // alarm sound
				setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			// The request is finished here, so the pending values must not linger for a later
			// permission result.
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Start loading the saved playlist through the playlist manager.
	 */
	private void loadPlaylist(long allowableAgeMillisecs) {
		// Asks the playlist manager to load the saved JSON playlist. allowableAgeMillisecs goes
		// along as the maximum age, and the outcome comes back as a broadcast to
		// PlaylistManagerReceiver.
		Intent intent = new Intent(
				"com.mivorio.dev647204.app656641.Radio187125.PlaylistManager.action.LOAD", null, this, Radio187125_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", "Radio187125_playlist.json");
		intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.MAX_AGE_MILLISECS", allowableAgeMillisecs);
		startService(intent);
	}

	/**
	 * Brings cache entries back in line with the playlist and player in the background. It returns
	 * true when any entry changed so that onPostExecute can refresh the rows.
	 */
	final class CacheCleanupTask extends AsyncTask {

		Radio187125 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			String url;
			boolean isCurrentItem;
			boolean autoDelete;
			AudioItem item;
			AudioItem currentItem;
			boolean playingThisList;
			CacheItem.CacheState cacheState;
			CacheItem cacheItem;
			boolean autoDownload;
			int size;
			// Without a playlist or a cache service there is nothing to compare, so the result is
			// false.
			if (activity.playlist != null && activity.audioCacheService != null) {
				autoDelete = CachePreferences.isCachingEnabled();
				autoDownload = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// Only when the service plays this playlist is its current item used;
					// otherwise an empty item is used so that no row counts as current.
					playingThisList = activity.playlist.matches(activity.audioService.getPlaylist());
					if (playingThisList) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}
					size = activity.playlist.size();
					changed = false;
					for (int i = 0; i < size; ++i) {
						// Checked once per item so that a cancel from onStop ends the loop early.
						if (isCancelled())
							break;
						item = activity.playlist.getItem(i);
						if (item != null) {
							url = item.uri;
							isCurrentItem = item.matches(currentItem);
							if (activity.audioCacheService.contains(url)) {
								cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.cached) {
									// fileExists is true only when caching is enabled and the
									// cached file at getPath(url) is on disk. With caching
									// disabled, every entry marked cached is therefore flagged as
									// not downloaded.
									boolean fileExists = (autoDelete && activity.audioCacheService != null && url != null && url.length() > 0 && new File(activity.audioCacheService.getPath(url)).exists());
									if (!fileExists) {
										activity.audioCacheService.setDownloaded(url, false);
										changed = true;
									}
								}
								cacheState = cacheItem.state;
								// Queued entries are downloaded without autoplay, and only if
								// auto-download is on, the item is downloadable and the item is
								// not a live stream.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.trackType.isLiveStream())
										activity.audioCacheService.download(item.uri, false, false);
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									// out of sync state
									if (!playingThisList || !isCurrentItem) {
										activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current item takes its state from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused. A stopped service leaves
							// the entry unchanged.
							if (playingThisList && isCurrentItem) {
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
					}
				} else { // audioService == null
					// With no audio service, only the on-disk check for cached files is done.
					size = activity.playlist.size();
					changed = false;
					for (int i = 0; i < size; ++i) {
						if (isCancelled())
							break;
						item = activity.playlist.getItem(i);
						if (item != null) {
							url = item.uri;
							if (activity.audioCacheService.contains(url)) {
								cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.cached) {
									boolean fileExists = (autoDelete && activity.audioCacheService != null && url != null && url.length() > 0 && new File(activity.audioCacheService.getPath(url)).exists());
									if (!fileExists) {
										activity.audioCacheService.setDownloaded(url, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.audioCacheService;
				}
				changed = false;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Rows are redrawn only when something changed and the task was not cancelled
			// meanwhile.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Called from track-info task callbacks. Clearing trackInfoTask and trackInfoItem first stops
	 * onSaveInstanceState from storing GettingTrackInfo, so a recreated activity does not start
	 * the fetch again. The dialog work is posted to the handler so it runs on the handler's thread
	 * whichever thread made the call.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					// Progress dialog 3 is removed, not just dismissed, so the next showDialog(3)
					// creates it again and onPrepareDialog starts a new fetch.
					removeDialog(3);
					String separator = System.getProperty("line.separator");
					// ShoutcastInfo.empty() is compared by identity and marks a fetch that found
					// nothing.
					if (info != null && info != ShoutcastInfo.empty()) {
						int count = info.getSongTitle().length();
						if (count > 0) {
							// For example, title "Station" and song "Tune" give "Station", a blank
							// line, then "Tune", using the platform line separator.
							trackInfoTitle = item.title + separator + separator + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast = (
								(info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
								+ separator +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
								+ separator +
								getString(R.string.metadata_peak_listeners, info.peakListeners)
								+ separator +
								getString(R.string.metadata_max_listeners, info.maxListeners)
								+ separator +
								getString(R.string.metadata_bitrate, info.bitrate));
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are cleared because this path never fills them;
					// onPrepareDialog hides every empty section.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// When nothing was found, the uri is remembered so that asking again for the
					// same live stream goes straight to the empty dialog without a network fetch.
					if ((info == null || info == ShoutcastInfo.empty()) && differsFromLastBadHtml(item.uri)) {
						lastBadHtml = item.uri;
					}
				}
			});
		}
	}

	/**
	 * Sets the shuffle mode on this screen's playlist and on the service's playlist, which may be
	 * the same object, and stores its name under PLAYLIST_MODE. The local playlist variable hides
	 * the field from here on. A toast appears only for non-empty text.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String text) {
		if (playlist != null)
			playlist.shuffleMode = mode;

		Playlist playlist = (audioService != null) ? audioService.getPlaylist() : null;
		if (playlist != null)
			playlist.shuffleMode = mode;

		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev647204.app656641.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0)
			showToast(text);
	}

	/**
	 * Same pattern as setPlaylistMode, for repeat mode: the service is told through setRepeatMode
	 * and the name is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String text) {
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev647204.app656641.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0)
			showToast(text);
	}

	/**
	 * One click listener serves both buttons; callers tell them apart by the which argument.
	 * Dismissing without a button calls cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	/**
	 * False for a null url, so a null uri never starts a live-stream fetch and goes straight to
	 * the empty info dialog.
	 */
	private boolean differsFromLastBadHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Reuses one Toast, so a quick series of messages replaces the shown text instead of queuing
	 * several toasts.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only while playing and while the
	 * service's playlist is this screen's, so playback of another list still offers play here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = isPlaying && isPlaylistActive();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Used when the app may not change system settings. On OK it opens the system screen for this
	 * package with request code 50, and onActivityResult picks up the pending request when the
	 * user returns.
	 */
	private void requestWriteSettings(int ringtoneType, int index) {
		pendingRequestCode = ringtoneType;
		pendingItemIndex = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					// User cancelled.
					pendingRequestCode = -1;
					pendingItemIndex = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev647204.app656641"));
					startActivityForResult(intent, 50);
					break;
				default:
					// This should not happen but do the same as for cancel if it does happen.
					pendingRequestCode = -1;
					pendingItemIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// User cancelled
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		});
	}

	/**
	 * The view is looked up on first use and cached; nothing is written if the layout has no time
	 * view.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * color -1 means the icon color comes from the toolbar theme's control color; any other value
	 * is used as given. The play, pause and stop icons and the title and time text are all tinted
	 * with iconColor.
	 */
	private void applyToolbarColor(int color) {
		if (color == -1) {
			int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0)
				iconColor = ThemeUtils.getControlColor(ThemeUtils.getToolbarColor(this, toolbarThemeId));
		} else {
			iconColor = color;
		}
		// accentColor falls back to iconColor and becomes the tint of the toolbar color and
		// iconColor whenever a toolbar theme exists.
		accentColor = iconColor;
		int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			int iconBaseColor = ThemeUtils.getToolbarColor(this, toolbarThemeId);
			accentColor = ThemeUtils.getTintColor(iconBaseColor, iconColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(iconColor);
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(iconColor);
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null)
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that position
	 * holds an item and that the item is not a live stream. It then hands the item, playlist
	 * folder and type to SetRingtoneService. Each failure shows its own long toast.
	 */
	private void setAsRingtone(int position, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(position))
					item = playlist.getItem(position);
				if (item != null)
					if (item.trackType.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
								.show();
					} else {
						// Devices without telephony may still set notification and alarm sounds,
						// but not the ringtone.
						if (isPhoneDevice() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
			.show();
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the text still reaches instance
	 * state.
	 */
	private void setTrackTitleText(String text) {
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	private TextView trackTitleView;

	/**
	 * Needs recyclerView, which onCreate sets. The item is taken from the adapter, and nothing
	 * happens when there is no item or no bound service. Otherwise the playlist goes to the
	 * service with auto-play off, and a play intent carries the track index.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev647204.app656641.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// updatePlaybackUi only rewrites the title while trackTitleView is null, so clearing
			// it lets the new track's now-playing text be shown.
			trackTitleView = null;
			// If no connection exists yet, the play intent is also used to bind;
			// onServiceConnected then refreshes the UI.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Only the three RingtoneManager types are valid; any other value throws, and every caller in
	 * this class passes one of the three.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String result;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			result = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			result = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			result = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return result;
	}

	/**
	 * Start the expand service from the resource arrays to get the latest
	 * playlist.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev647204.app656641.Radio187125.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio187125_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Radio187125/radio_playlist_656641_647204_187125";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Playlist playlist = builder.build();
		Radio187125_PlaylistManager.setCurrentPlaylist(playlist);

		intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILES_RES_ID", R.array.Radio187125_track_files);
		intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio187125_track_titles);
		intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio187125_track_descriptions);
		intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio187125_track_types);
		intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", "Radio187125_playlist.json");
		intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Creates the adapter the first time and only swaps its playlist afterwards. It scrolls back
	 * to the row saved by saveListState, defaulting to 0.
	 */
	void refreshPlaylistView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio187125));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int firstItemIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(firstItemIndex);
				}
			}
			// Same auto-play rule as in onServiceConnected. Whichever happens last, service
			// connection or playlist arrival, plays track 0, and the cleared flag keeps the other
			// from doing it again.
			if (autoPlayPending && playlist != null && audioService != null) {
				boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch))
					playTrack(0);
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Priority order: the activity's playlist, then the service's shuffle mode, then SEQUENTIAL
	 * when neither exists.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row plus the playlist state and current track in the
	 * activity's private preferences.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int firstItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for
			// example an empty list, so 0 is stored instead.
			if (firstItemIndex == -1) {
				firstItemIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstItemIndex);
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
	 * True only when the service is bound and its playlist matches this screen's. Most UI updates
	 * and broadcast handling are gated on it.
	 */
	private boolean isPlaylistActive() {
		boolean isActive;
		if (audioService != null) {
			Playlist playing = audioService.getPlaylist();
			isActive = playlist != null && playlist.matches(playing);
		} else {
			isActive = false;
		}
		return isActive;
	}

	private boolean isPhoneDevice() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as a phone, so the ringtone option is offered in that
		// case.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * If the refresh item is not known yet, the request is deferred through startProgressWhenReady
	 * and onCreateOptionsMenu replays it.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	void hideRefreshProgress() {
		if (refreshMenuItem != null)
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		startProgressWhenReady = false;
	}

	private boolean canWriteSettings() {
		boolean result = false;
		// Before API 23 changing system settings is granted at install time, so it is treated as
		// allowed.
		if(Build.VERSION.SDK_INT >= 23){
			if(Settings.System.canWrite(this))
				result = true;
		} else
			result = true;

		return result;
	}

	private MenuItem refreshMenuItem;

	private int lastRotation = -1;

	/**
	 * While paused, each tick toggles the time view between visible and invisible. The callers
	 * that stop it also set the view visible so it never stays hidden.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkOn)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Does nothing unless the service plays this screen's playlist. Position -1 means unknown and
	 * shows "0:00".
	 */
	void updatePlaybackUi() {
		if (audioService != null && isPlaylistActive()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null)
					setTrackTitleText(audioService.getNowPlayingText());
				int position = audioService.getPosition();
				if (position != -1) {
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						// Removing the pending updater before posting keeps only one once-a-second
						// chain running however often this is called.
						currentTimeView.removeCallbacks(positionUpdater);
						currentTimeView.postDelayed(positionUpdater, 1000L);
					}
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Reposts itself every 1000 ms while the service is playing and stops by itself otherwise.
	 * onStop removes it from both views it may be posted on.
	 */
	private Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						// The seek bar still receives -1 here while the text shows "0:00".
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(positionUpdater, 1000L);
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
						currentTimeView.postDelayed(positionUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Save the playlist through the playlist manager.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev647204.app656641.Radio187125.PlaylistManager.action.SAVE", null,
				this, Radio187125_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", "Radio187125_playlist.json");
		Radio187125_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Hand a newly loaded playlist to the audio service, keeping the service's
	 * current track and playback state where the playlists match.
	 */
	private void applyPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.prepare();
				if (!current.isEqualTo(playlist)) {
					// A service playing an unrelated playlist keeps it and is not given the new
					// one.
					if (!current.matches(newPlaylist)) {
						return;
					}
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// Lookups that fail give -1, and then the new playlist's own current index is
					// kept.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the service's playback state so the rows show playing or
				// paused correctly.
				newPlaylist.state = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	@Override
	public void onItemClick(int index) {
		if (index >= 0)
			playTrack(index);
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && isPhoneDevice())
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			if (notificationSoundMenuEnabled)
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			if (alarmSoundMenuEnabled)
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled)
				menu.add(4, index, 0, R.string.audio_context_menu_share);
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
		String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
		return parentClassNames;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// We just got the settings for this app.
				if (pendingRequestCode != -1 && pendingItemIndex != -1)
					requestStorageAndSetRingtone(pendingRequestCode, pendingItemIndex);
			} else {
				// Didn't get the settings so forget what we were trying to do.
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null)
			switch (v.getId()) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra(
							"com.mivorio.dev647204.app656641.extra.TRACK_INDEX",
							(playlist != null) ?
									playlist.getCurrentIndex() :
										0);
					intent.putExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 3);
					startService(intent);
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.prev:
				if (isPlaylistActive()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isPlaylistActive()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or
				// mode counts as OFF.
				Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
				default:
					break;
				}
				break;
			}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		boolean handled;
		if (index != -1) {
			switch (item.getGroupId()) {
			case 1: // set as ringtone
				if (ringtoneMenuEnabled) {
					if(canWriteSettings()){
						requestStorageAndSetRingtone(1, index);
					} else {
						requestWriteSettings(1, index);
					}
				}
				break;
			case 2: // set as notification sound
				if (notificationSoundMenuEnabled) {
					if(canWriteSettings()){
						requestStorageAndSetRingtone(2, index);
					} else {
						requestWriteSettings(2, index);
					}
				}
				break;
			case 3: // set as alarm sound
				if (alarmSoundMenuEnabled) {
					if(canWriteSettings()){
						requestStorageAndSetRingtone(3, index);
					} else {
						requestWriteSettings(3, index);
					}
				}
				break;
			case 4: // share
				if (shareMenuEnabled) {
					Intent intent;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String text = buildNowPlayingText(audioItem);

							// An item that yields no text still shares the listening_to line with
							// the app name.
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							intent = null;
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						intent = null;
					}
					if (intent != null)
						startActivity(intent);
				}
				break;
			case 6: // track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioItem.trackType.isLiveStream();
						trackInfoItem = audioItem;
						// Showing dialog 3 triggers onPrepareDialog, which starts the fetch for
						// trackInfoItem.
						showDialog(3);
					}
				}
				break;
			// Download actions use the bound cache service when present and otherwise start
			// AudioCacheService with a DOWNLOAD intent; the AUTOPLAY extra or the third argument
			// tells them apart. Live streams and items that are not downloadable are skipped.
			case 11: // download and play
				{
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true);
							} else {
								Intent intent = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev647204.app656641.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
				}
				break;
			case 12: // download
				{
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, false);
							} else {
								Intent intent = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev647204.app656641.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;
			case 13: // stop caching
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancel(audioItem.uri);
					}
				}
				break;
			case 14:
				playTrack(index);
				break;
			case 15:
				playTrack(index);
				break;
			case 16: // pause
				// Pause and stop act only when the row is the current track of the playlist the
				// service is playing.
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(
							new Intent(audioService.getPauseAction(), null,
									this,
									audioService.getClass()));
				}
				break;
			case 17: // stop
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(
							new Intent(audioService.getStopAction(), null,
									this,
									audioService.getClass()));
				}
				break;
			// Replay sets the saved cache progress back to 0. For the service's current row it
			// also releases the player. Rows are redrawn only when something was reset.
			case 18: // replay
				if (audioService != null && playlist != null) {
					boolean listUpdated;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.releasePlayer();
						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getUri(index), 0);
						listUpdated = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(index), 0);
						listUpdated = true;
					} else {
						listUpdated = false;
					}
					if (listUpdated) {
						RecyclerView.Adapter adp = recyclerView.getAdapter();
						if (adp != null)
							adp.notifyDataSetChanged();
					}
				}
				break;
			case 19: // delete from cache
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.delete(audioItem.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", audioItem.uri);
							startService(intent);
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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Radio187125_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			int layout = R.layout.radio_controls;
			stub.setLayoutResource(layout);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = AppInfo.getThemeColor(this);
		}

		boolean hadQueryActivity = false;

		// The keys read here must match those written in onSaveInstanceState, including
		// "LastBad7Html".
		if (savedInstanceState != null) {
			// restore current track
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved item means a track-info fetch was running when the activity went away.
			if (trackInfoItem != null) {
				hadQueryActivity = true;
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
				setTrackTitleText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Auto-play is wanted only on a fresh start, not when the activity is recreated, for
		// example on rotation.
		autoPlayPending = (savedInstanceState == null);

		// If the manager is not busy, this screen starts the work; otherwise it waits for the
		// manager's broadcast.
		if (!Radio187125_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio187125_track_types, R.array.Radio187125_track_files);
			if (playlistIsExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours. A restored track-info dialog or fetch passes 0 instead.
				long maxAgeMillisecs = (showingTrackInfo || hadQueryActivity) ? 0L : 86400000L;
				loadPlaylist(maxAgeMillisecs);
			} else {
				// There are no auto-expandable items in this playlist so use the static one.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Radio187125/radio_playlist_656641_647204_187125";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio187125_track_files, R.array.Radio187125_track_titles,
						R.array.Radio187125_track_descriptions, R.array.Radio187125_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClassName = getClass().getName();
				// The static playlist is ready at once, so the list is shown without waiting for
				// any broadcast.
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		} else { // There is previously saved status data
			// On a fresh start while the manager is busy, expandability is worked out again; on
			// recreation the restored values are kept.
			if (savedInstanceState == null) {
				playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio187125_track_types, R.array.Radio187125_track_files);
				needRefreshAction = playlistIsExpandable;
			}
			if (Radio187125_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		setVolumeControlStream(3);
		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();
		int color = -1;
		applyToolbarColor(color);

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2: // track info
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			dialog = new android.support.v7.app.AlertDialog.Builder(this)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Clearing the flag keeps the dialog from coming back after recreation.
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
		case 3: // getting track info
			dialog = new ProgressDialog(this);
			ProgressDialog progressDialog = (ProgressDialog) dialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog also cancels the fetch and removes the
					// dialog, so a later request starts from scratch.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(3);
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
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareActionVisible) {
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

		// Now for the refresh button
		if (needRefreshAction) {
			// The refresh item is kept so showRefreshProgress can replace it with a spinner, and a
			// spinner requested before the menu existed is shown now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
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
		// A running fetch is cancelled so its callback does not arrive after the activity is gone.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case R.id.share:
			// Share text comes from the service's now-playing text unless it equals no_track, plus
			// the current uri for items that show urls. Without a current track it comes from the
			// playlist's current item, and an empty result falls back to the app name.
			String text = "";
			if (audioService != null && audioService.hasCurrentTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}
				AudioItem current = audioService.getCurrentItem();
				if (current != null && current.showsUrl()) {
					if (text.length() > 0)
						text += " ";
					text += current.uri;
				}
			} else {
				if (playlist != null
						&& playlist.getCurrentIndex() != -1) {
					text = buildNowPlayingText(playlist.getCurrentItem());
				}
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to, AppInfo.getAppName(
						this, themeColor));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			handled = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.refresh:
			// The scroll position is saved before expanding so the list can return to it.
			saveListState();
			expandPlaylist();
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent actIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(actIntent);
			}
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The saved list position is what refreshPlaylistView scrolls back to.
		saveListState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView tView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						tView.setText(trackInfoTitle);
					} else {
						tView.setText(getString(R.string.track_has_no_title));
					}
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View headingLine = trackInfoView.findViewById(R.id.artist_line);
				tView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (headingLine != null)
						headingLine.setVisibility(View.VISIBLE);
					if (tView != null) {
						tView.setText(trackInfoArtist);
						tView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (headingLine != null)
						headingLine.setVisibility(View.GONE);
					if (tView != null)
						tView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				headingLine = trackInfoView.findViewById(R.id.album_line);
				tView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (headingLine != null)
						headingLine.setVisibility(View.VISIBLE);
					if (tView != null) {
						tView.setText(trackInfoAlbum);
						tView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (headingLine != null)
						headingLine.setVisibility(View.GONE);
					if (tView != null)
						tView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				headingLine = trackInfoView.findViewById(R.id.year_line);
				tView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (headingLine != null)
						headingLine.setVisibility(View.VISIBLE);
					if (tView != null) {
						tView.setText(trackInfoYear);
						tView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (headingLine != null)
						headingLine.setVisibility(View.GONE);
					if (tView != null)
						tView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				headingLine = trackInfoView.findViewById(R.id.shoutcast_line);
				tView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (headingLine != null)
						headingLine.setVisibility(View.VISIBLE);
					if (tView != null) {
						tView.setText(trackInfoShoutcast);
						tView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (headingLine != null)
						headingLine.setVisibility(View.GONE);
					if (tView != null)
						tView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				headingLine = trackInfoView.findViewById(R.id.description_line);
				tView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (headingLine != null)
						headingLine.setVisibility(View.VISIBLE);
					if (tView != null) {
						tView.setText(trackInfoDescription);
						tView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						// The scroll is posted so it runs after the dialog has laid out its text.
						if (scrollView != null)
							scrollView.post(
									new Runnable() {

										@Override
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									}
									);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (headingLine != null)
						headingLine.setVisibility(View.GONE);
					if (tView != null)
						tView.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			final AudioItem item = trackInfoItem;
			if (item != null) {
				// Live streams are fetched remotely unless that same uri already came back empty;
				// in that case the empty dialog is shown at once.
				if (item.trackType.isLiveStream()) {
					if (differsFromLastBadHtml(item.uri)) {
						trackInfoItem = item;
						TrackInfoTaskCallback listener =
								new TrackInfoTaskCallback() {

							@Override
							public void onTrackInfo(ShoutcastInfo info) {
								showTrackInfo(item, info);
							}
						};
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					trackInfoItem = item;
					TrackInfoTaskCallback listener =
							new TrackInfoTaskCallback() {

						@Override
						public void onTrackInfo(ShoutcastInfo info) {
							showTrackInfo(item, info);
						}
					};
					// Asset items are read through a file descriptor; other items are fetched
					// remotely from their uri.
					if (item.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
						trackInfoTask = task;
						try {
							String assetPath = item.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							// For example, folder "music" and uri "a.mp3" open asset
							// "music/a.mp3"; an empty or null folder uses the uri alone.
							if (folder != null && !"".equals(folder))
								assetPath = folder + "/" + assetPath;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						} catch (IOException e) {
							e.printStackTrace();
							// When the asset cannot be opened, the fetch state is cleared and an
							// empty info dialog is shown instead.
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(
										new Runnable() {

											@Override
											public void run() {
												showTrackInfo(item, ShoutcastInfo.empty());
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
			} else {
				if (handler != null) {
					handler.post(
							new Runnable() {

								@Override
								public void run() {
									removeDialog(3);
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
		switch (requestCode) {
		case 1: // ringtone
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2: // notification sound
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3: // alarm sound
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistIsExpandable) {
			AdManager.refresh();
			PlaylistStatus savedStatus = Radio187125_PlaylistManager.readStoredStatus(this);
			if (savedStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (savedStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle saveInstanceState) {
		super.onSaveInstanceState(saveInstanceState);
		if (trackInfoItem != null) {
			saveInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		saveInstanceState.putString("LastBad7Html", lastBadHtml);
		saveInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				saveInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		saveInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		saveInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		saveInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		saveInstanceState.putString("TrackInfoYear", trackInfoYear);
		saveInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		saveInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		saveInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		saveInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		saveInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		saveInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayMode(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent(
					"com.mivorio.dev647204.app656641.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev647204.app656641.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev647204.app656641.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev647204.app656641.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev647204.app656641.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev647204.app656641.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev647204.app656641.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev647204.app656641.Radio187125.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev647204.app656641.Radio187125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev647204.app656641.Radio187125.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev647204.app656641.Radio187125.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev647204.app656641.Radio187125.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, filter);
		}

		// Refreshes the controls from the service if it is already connected.
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (seekBar != null) seekBar.removeCallbacks(positionUpdater);
		if (currentTimeView != null) currentTimeView.removeCallbacks(positionUpdater);
		if (progressBlinker != null) progressBlinker.stop();
		if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);

		if (playlistIsExpandable && !Radio187125_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheCleanupTask != null) {
			cacheCleanupTask.cancel(true);
			cacheCleanupTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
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

		// Cached views are dropped so they are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int textColor) {
		if (swatch != -1) {
			toolbarColor = swatch;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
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
	 * Receives the playlist manager's results. Loaded and expanded playlists become this screen's
	 * playlist, with repeat forced to OFF and the previous shuffle mode kept.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev647204.app656641.Radio187125.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out against the old playlist, before it is replaced, so the service is
				// given the new list only if it had none or was playing the old one.
				boolean playNow = (audioService != null) &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Read while the old playlist is still in place, so the shuffle mode carries over
				// to the loaded one.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio187125_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylist(playlist);
					refreshPlaylistView();
					// The loaded playlist is saved again right away under the same file name.
					savePlaylist();
					if (playNow) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if ((audioService != null) && isPlaylistActive()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (progressBlinker != null)
								progressBlinker.start();
						}
					}
				}
			} else if ("com.mivorio.dev647204.app656641.Radio187125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing saved could be used, so the playlist is built by expanding the resource
				// arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev647204.app656641.Radio187125.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playNow = (audioService != null) &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio187125_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylist(playlist);
					// No save here, because the expand request already asked the manager to save
					// after expanding.
					refreshPlaylistView();
					if (playNow) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshProgress();
			} else if (!"com.mivorio.dev647204.app656641.Radio187125.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev647204.app656641.Radio187125.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusString = intent.getStringExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws for a name that is not a PlaylistStatus, so the status extra
					// must be a constant name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
	 * Follows the audio service's broadcasts. Every broadcast is ignored unless the service is
	 * playing this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlaylistActive()) {
				if ("com.mivorio.dev647204.app656641.broadcast.STATE_CHANGED".equals(action)) {
					String stateStr = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.STATE");
					intent.getIntExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 0);
					// Unknown state names are dropped before valueOf, which would throw on them.
					if (!AudioService.PlaybackState.isName(stateStr)) return;
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
					switch (state) {
					// A track is being prepared: show its title, show the pause button, stop the
					// blinker and reset the time.
					case Preparing:
						if (audioService != null)
							setTrackTitleText(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						if ((progressBlinker != null) && (currentTimeView != null)) {
							progressBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (progressBlinker != null && currentTimeView != null) {
							progressBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// The title is cleared unless it already shows the no_track text.
						if ((statusText != null && !statusText.equals(getString(R.string.no_track)))) {
							setTrackTitleText("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if ((progressBlinker != null) && (currentTimeView != null)) {
							progressBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (progressBlinker != null)
							progressBlinker.start();
						break;
					default:
						break;
					}
					// Rows are redrawn after every state change so they show the new state of the
					// current track.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else if ("com.mivorio.dev647204.app656641.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.mivorio.dev647204.app656641.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						int position = intent.getIntExtra("com.mivorio.dev647204.app656641.extra.SEEK_POSITION", 0);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.mivorio.dev647204.app656641.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.NOW_PLAYING_TEXT");
					// An empty text shows no_track. Otherwise, while the service is stopped, the
					// title is cleared unless it already shows no_track.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
							&& (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
						text = "";
					}
					setTrackTitleText(text);
				} else if (!"com.mivorio.dev647204.app656641.broadcast.TRACK_CHANGED".equals(action)
						&& "com.mivorio.dev647204.app656641.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitleText(message);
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
}
