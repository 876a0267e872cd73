/*
 * Shows a radio station playlist in a RecyclerView and drives a separate audio playback service
 * from it, keeping a small control bar (title, elapsed time, play, pause, stop) in step with that
 * service. onCreate either builds the playlist from resource arrays or, when it can be expanded,
 * asks a playlist manager service to load or expand it; the answer arrives as a broadcast that
 * swaps the new list into the adapter and the audio service. onStart binds the audio service and
 * registers three broadcast receivers, and onStop undoes each of these, so playback broadcasts
 * reach the UI only between those two calls. Context menu and options actions share tracks, fetch
 * track info into a dialog that survives recreation through saved instance state, and set a track
 * as ringtone, notification or alarm sound after a chain of settings and storage permission steps
 * that carries the request in pendingRequestType and pendingItemIndex.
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
import android.content.res.Resources;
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
 * Acts as its own click listener for the control-bar buttons and as the adapter's row-click and
 * row-context-menu callback, so each user action on the list or bar ends up in a method of this
 * class.
 */
public class Radio187118 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	// Request codes.
	private static final int SET_RINGTONE_REQUEST = 1;
	/**
	 * Values 1 to 3 are reused as the runtime permission request code in handleSaveRequest and
	 * matched again as literals in its switch and in onRequestPermissionsResult, so changing one
	 * means changing those places too.
	 */
	private static final int SET_NOTIFICATION_SOUND_REQUEST = 2;
	private static final int SET_ALARM_SOUND_REQUEST = 3;
	/**
	 * Only passed to startActivityForResult for the system write-settings screen; onActivityResult
	 * picks it out and resumes the pending save request.
	 */
	private static final int SET_WRITE_SETTINGS_REQUEST = 50;

	// Dialog ids.
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Showing this dialog does more than display it: onPrepareDialog starts the background
	 * track-info fetch for pendingTrackInfoItem, and the fetch result later replaces it with
	 * DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Context menu group ids.
	private static final int AUDIO_SET_RINGTONE_GROUP_ID = 1;
	/**
	 * Each context-menu entry stores the action in its group id and the playlist row in its item
	 * id, and onContextItemSelected decodes both. onCreateItemContextMenu adds only the
	 * track-info, ringtone, notification, alarm and share groups.
	 */
	private static final int AUDIO_SET_NOTIFICATION_SOUND_GROUP_ID = 2;
	private static final int AUDIO_SET_ALARM_SOUND_GROUP_ID = 3;
	private static final int AUDIO_SHARE_GROUP_ID = 4;
	private static final int AUDIO_TRACK_INFO_GROUP_ID = 6;
	private static final int AUDIO_DOWNLOAD_AND_PLAY_AUDIO_GROUP_ID = 11;
	private static final int AUDIO_DOWNLOAD_AUDIO_GROUP_ID = 12;
	private static final int AUDIO_CANCEL_DOWNLOAD_GROUP_ID = 13;
	private static final int AUDIO_PLAY_TRACK_GROUP_ID = 14;
	private static final int AUDIO_PLAY_TRACK_NOW_GROUP_ID = 15;
	private static final int AUDIO_RESUME_AUDIO_GROUP_ID = 16;
	private static final int AUDIO_PAUSE_AUDIO_GROUP_ID = 17;
	private static final int AUDIO_STOP_AUDIO_GROUP_ID = 18;
	private static final int AUDIO_DELETE_CACHED_AUDIO_GROUP_ID = 19;

    // Private Instance Variables
	
	int themeResId = -1;
	
	private static boolean sEnabled = true;
	
	/**
	 * Static, so one checker instance is shared by every instance of this activity;
	 * isParentReachable passes it this activity and the literal "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Taken from the binder in onServiceConnected and nulled in onDestroy; onServiceDisconnected
	 * changes only serviceBound. Callers test this reference for null before use.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	/**
	 * When set, the cache context actions call it directly; when null, delete and download fall
	 * back to starting AudioCacheService with an equivalent intent, and cancel does nothing.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Cancelled and dropped in onStop so a running sync stops touching the list once the activity
	 * stops.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Last text handed to setTrackTitle, kept even when the title view is missing; it is saved in
	 * instance state, restored in onCreate, and compared with the no_track string when a stop or
	 * new now-playing text arrives.
	 */
	private String statusText;
	private CacheListener cacheListener;

	private int toolbarBackgroundColor;
	/**
	 * ARGB ints: white with alpha 0xDF. applyToolbarColor replaces both from the toolbar theme or
	 * the swatch color.
	 */
	private int toolbarTextColor = 0xDFFFFFFF;
	private int toolbarAccentColor = 0xDFFFFFFF;

	/**
	 * Inflated each time onCreateDialog builds the info dialog; onPrepareDialog fills its fields
	 * and onSaveInstanceState reads the scroll offset from it.
	 */
	private View trackInfoView;

	/**
	 * Together these carry a set-as request across the settings screen, the permission dialogs and
	 * the permission result; -1 in either means nothing pending, and each ending path resets both.
	 */
	private int pendingRequestType = -1;
	private int pendingItemIndex = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private Toast toast = null;

	/**
	 * Whether the track resources allow expansion through the playlist manager; it decides whether
	 * onStop saves the list and whether onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh create; whichever of onServiceConnected or setupAdapter first has both
	 * a playlist and the service may start track 0 and then clears it, so a rebind or adapter
	 * refresh does not restart playback.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Set when a configuration-change retain is requested and reset in onPause.
	 */
	private boolean retainingConfig;

	/**
	 * serviceStarting is set as soon as bindService is called and serviceBound once the connection
	 * arrives; onStart skips binding while either is set and onStop unbinds when either is set.
	 */
	private boolean serviceBound = false;
    private boolean serviceStarting = false;
	/**
	 * Overwritten in onStart from PodcastPreferences; the service itself is given the literal
	 * player type 3 throughout this class.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Gate both the context-menu entries and their handlers in onContextItemSelected; the ringtone
	 * entry additionally needs telephony.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Next visibility the blink tick will apply: true shows the time, false hides it.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted to it from task callbacks
	 * run where view and dialog changes are permitted.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Reconciles playlists on connect: if the service already holds a non-empty list that matches
	 * this one, the activity adopts the service's instance so both share one current index and
	 * state; otherwise the service is given this activity's list.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is cast to ServiceBinder; the later null checks cover serviceReference
			// yielding null.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			// Runs before the playlists are reconciled, so it reflects whatever list the service
			// held on connect.
			updatePlaybackUi();
			// A paused session on this list resumes the blinking time display that onStop turned
			// off.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlink();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Use the service's copy of the same list.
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
					// Reached when the service has no list or an empty one; this activity's list
					// becomes the service's list.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// Runs whichever branch was taken above, unless the service is playing or paused on
				// this list. The flag is cleared so a later rebind does not restart track 0.
				if (pendingAutoPlay) {
					// && binds tighter than ||, so this reads: stopped, or paused on a different
					// list. Example: a service paused on this same list gives false || (true &&
					// false) = false, and nothing restarts.
					if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist())) {
						playTrack(0);
					}
					pendingAutoPlay = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag changes; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// Same binder pattern as the player connection; the cache is opened on the named data
			// file as soon as the service connects.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			cacheService.openCache("Radio187118_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheListener = null;
		}
	};

	// Toggles the visibility of the current time while paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick applies blinkVisible and then flips it. Starting from false, the first
			// tick hides the time, the second shows it, and so on; stopBlink makes it visible
			// again.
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

	// Updates the position display once a second while playing.
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Reads the service position; -1 means no position and is shown as 0:00. The runnable
			// reposts itself one second later only while the service reports playing, so the chain
			// ends by itself on pause or stop. It posts through the seek bar when one exists,
			// otherwise through the time view.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Radio187118.this.progressUpdater, 1000L);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(Radio187118.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Second step of a set-as request. It records the request, then needs WRITE_EXTERNAL_STORAGE:
	 * without it, either a rationale dialog leads to the system prompt or the prompt is shown
	 * directly, and onRequestPermissionsResult finishes the job. With it, type 1, 2 or 3 is mapped
	 * to the RingtoneManager type and setTrackAs runs at once; any other type does nothing.
	 */
	private void handleSaveRequest(int type, int index) {
		pendingRequestType = type;
		pendingItemIndex = index;
		
		// Check WRITE_EXTERNAL_STORAGE.
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							// The stored type doubles as the request code, which
							// onRequestPermissionsResult maps back to the ringtone type.
							case DialogInterface.BUTTON_POSITIVE:
								// Request permission.
								ActivityCompat.requestPermissions(Radio187118.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								// Don't set as requested type.
								pendingRequestType = -1;
								pendingItemIndex = -1;
								break;
							default:
								// Don't set as requested type.
								pendingRequestType = -1;
								pendingItemIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Don't set as requested type.
						pendingRequestType = -1;
						pendingItemIndex = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// Permission has already been granted, do the save-as action.
			switch (type) {
				// Literals matching SET_RINGTONE_REQUEST, SET_NOTIFICATION_SOUND_REQUEST and
				// SET_ALARM_SOUND_REQUEST.
				case 1:
					setTrackAs(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setTrackAs(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setTrackAs(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			// Cleared after the synchronous path so a later settings result cannot replay this
			// request.
			pendingRequestType = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * First step when system settings are not writable: after the user agrees, the system screen
	 * for this package opens, and onActivityResult resumes through handleSaveRequest if access was
	 * granted. Declining or dismissing clears the pending request.
	 */
	private void requestWriteSettingsPermission(int type, int index) {
		pendingRequestType = type;
		pendingItemIndex = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						// Ask the user to allow changing system settings.
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						// The package in this URI must equal the application id for the system to
						// open this app's own settings page.
						intent.setData(Uri.parse("package:com.mivorio.dev647204.app656641"));
						startActivityForResult(intent, SET_WRITE_SETTINGS_REQUEST);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestType = -1;
						pendingItemIndex = -1;
						break;
					default:
						pendingRequestType = -1;
						pendingItemIndex = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingItemIndex = -1;
			}
		});
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist; the reply is a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes
	 * PlaylistManagerReceiver expand the list from resources instead. onCreate passes 0 instead of
	 * one day while a track-info dialog is being restored.
	 */
	private void loadPlaylistIfStale(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev647204.app656641.Radio187118.PlaylistManager.action.LOAD", null, this, Radio187118_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", "Radio187118_playlist.json");
		// Only load if the saved playlist is not older than this.
		intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Content of the track-info dialog, kept in fields so onSaveInstanceState can store it and
	 * onPrepareDialog can rebuild the dialog after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The item whose info is being fetched; non-null while the progress dialog is up. It is saved
	 * as a parcelable, and its presence on restore makes onCreate load the playlist with a max age
	 * of 0.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last live stream whose fetch produced no info; isNewBadHtml compares against it
	 * so the same stream is not fetched again. Declared volatile, so a write on one thread is seen
	 * by reads on another.
	 */
	volatile String lastBadHtml;
	
	/**
	 * True from showTrackInfo until the dialog's OK or cancel; onPrepareDialog fills the dialog
	 * only while it is set.
	 */
	boolean showingTrackInfo;

	/**
	 * Callback target of the info tasks. It drops the task references at once, then on the main
	 * thread replaces the progress dialog with the info dialog. With info, the song title goes
	 * under the item title after two line separators, e.g. "Station A" and "Song B" give "Station
	 * A", a blank line, then "Song B"; the stats block lists status, current and unique listeners,
	 * peak, maximum and bitrate, one per line.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		// UI changes must be run on the main thread.
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// No info, or the empty marker, leaves only the item title and an empty stats
					// text, which hides that section.
					if (info == null || info == ShoutcastInfo.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String newLineStr = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newLineStr + newLineStr + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						StringBuilder sb = new StringBuilder();
						// A status of 0 reads as offline, anything else as online.
						sb.append(info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
						sb.append(newLineStr);
						sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
						sb.append(newLineStr);
						sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
						sb.append(newLineStr);
						sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
						sb.append(newLineStr);
						sb.append(getString(R.string.metadata_bitrate, info.bitrate));
						trackInfoShoutcast = sb.toString();
					}
					// Set to empty strings so onPrepareDialog hides the artist, album and year
					// sections for these items.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// Resets the scroll so a new dialog opens at the top; onSaveInstanceState
					// overwrites it on recreation.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					// Recording the URI only after a failed lookup makes the next request for the
					// same stream skip the network and show the plain dialog straight away.
					if ((info == null || info == ShoutcastInfo.empty()) && isNewBadHtml(item.uri)) {
						lastBadHtml = item.uri;
					}
				}
			});
		}
	}

	/**
	 * True only for a non-null URL that differs from lastBadHtml.
	 */
	private boolean isNewBadHtml(String url) {
		if (url == null || url.equals(lastBadHtml)) {
			return false;
		}
		return true;
	}

	/**
	 * True only with a bound cache service, a non-empty URI and an existing file at the service's
	 * path for that URI.
	 */
	boolean isCachedFile(String uri) {
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; a back-press
	 * or outside tap goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Keeps one Toast and changes its text, so quick successive messages replace each other rather
	 * than queue; null or empty text is ignored.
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

	/**
	 * Looks the view up lazily because the controls come from a ViewStub inflated in onCreate;
	 * this reference survives onStop.
	 */
	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * onStop and playTrack null trackTitleView, so the next call looks it up again;
	 * updatePlaybackUi uses that null as its cue to refresh the title.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	/**
	 * Shows pause only when playing and the service is on this activity's list; e.g. the service
	 * playing another activity's list leaves the play button visible here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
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
	 * Sets the text and accent colors and tints the control bar. The sentinel 0xFFFFFFFF, which is
	 * -1 as an int, takes the text color from the toolbar theme when one exists and otherwise
	 * keeps the current one; any other value is used directly.
	 */
	private void applyToolbarColor(int color) {
		// -1 means use the toolbar theme's text color.
		if (color == 0xFFFFFFFF) {
			// Check for a custom toolbar theme.
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				// Use toolbar theme primary text color.
				toolbarTextColor = ThemeUtils.getControlColor(ThemeUtils.getToolbarColor(this, themeResId));
			}
		} else {
			toolbarTextColor = color;
		}

		// Use the primary text color as a default.
		toolbarAccentColor = toolbarTextColor;
		// Check for a custom toolbar theme.
		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		// Looked up again because the first lookup happens only in the sentinel branch; the accent
		// starts equal to the text color and a theme may override it.
		if (themeResId != 0) {
			// Use toolbar theme accent color or primary text color.
			// Pass the current primary text color to be used if accent color is not set in theme.
			toolbarAccentColor = ThemeUtils.getTintColor(ThemeUtils.getToolbarColor(this, themeResId), toolbarTextColor);
		}
		
		ImageView image = (ImageView)findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView)findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		TextView txtView = (TextView)findViewById(R.id.track_title);
		if (txtView != null) {
			
			txtView.setTextColor(toolbarTextColor);
		}
		txtView = (TextView)findViewById(R.id.time_current);
		if (txtView != null) {
			txtView.setTextColor(toolbarTextColor);
		}
		image = (ImageView)findViewById(R.id.stop);
		if (image != null) {
			image.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Order of precedence: this activity's playlist, then the service, then SEQUENTIAL. In
	 * onCreate both are still null, so a list built there starts SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode retval = null;
		if (retval == null) {
			if (playlist != null) {
				retval = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					retval = audioService.getShuffleMode();
				} else {
					retval = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return retval;
	}

	/**
	 * Sets the mode on both lists, which may be the same object, and writes its enum name under
	 * PLAYLIST_MODE in the named preferences file; commit writes synchronously before returning.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode newMode, String toastString) {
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
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev647204.app656641.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}
		// Show toast if toastString is not empty.
		if (toastString != null && toastString.length() > 0) {
			showToast(toastString);
		}
	}
	
	/**
	 * OFF when no playlist exists yet, which the manager receivers then carry over to a freshly
	 * loaded list.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	/**
	 * Same pattern as setPlaylistMode, but the service is updated through its own setter and the
	 * value goes under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String toastString) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev647204.app656641.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}
		// Show toast if toastString is not empty.
		if (toastString != null && toastString.length() > 0) {
			showToast(toastString);
		}
	}
	
	/**
	 * Last step of a set-as request, with the permissions in place. It refuses with a toast when
	 * external storage is not mounted, there is no playlist, the index is invalid, the item is a
	 * live stream, or a ringtone is asked for on a device without telephony; otherwise
	 * SetRingtoneService gets the item, playlist folder and ringtone type and does the work.
	 */
	private void setTrackAs(int contextItem, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				int position = contextItem;
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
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
	 * Callers pass only the three RingtoneManager types; anything else throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String retval = "";
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				retval = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				retval = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				retval = getString(R.string.alarm_sound);
				break;
			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return retval;
	}

	/**
	 * Builds the shared text. With a title, the present artist, album and year follow in brackets,
	 * comma separated: title "Song", no artist, album "Live", year "1999" gives "Song (Live,
	 * 1999)". If showsUrl is true the URI is appended after a space. Without a title the URI alone
	 * is used. The result is wrapped in listening_to, or "" when nothing was found.
	 */
	private String formatTrackText(AudioItem item) {
		String trackText = "";

		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					trackText = item.title + " (";
					if (hasArtist) {
						trackText += artist;
						if (hasAlbum) {
							trackText = trackText + ", " + album;
						}
						if (hasYear) {
							trackText = trackText + ", " + year;
						}
					} else if (hasAlbum) {
						trackText += album;
						if (hasYear) {
							trackText = trackText + ", " + year;
						}
					} else if (hasYear) {
						trackText += year;
					}
					trackText += ")";
				} else {
					trackText = item.title;
				}
				if (item.showsUrl()) {
					if (trackText.length() > 0) {
						trackText += " ";
					}
					trackText += item.uri;
				}
			} else {
				if (item.uri != null && item.uri.length() > 0) {
					trackText = item.uri;
				}
			}
		}

		return trackText.length() > 0 ? getString(R.string.listening_to, trackText) : "";
	}

	/**
	 * Sets the playlist cursor, then only if the adapter has an item at the position and the
	 * service exists: hands the list to the service, sends a play intent with the index and binds
	 * if not bound yet.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev647204.app656641.extra.TRACK_INDEX", position);
			startService(intent);
			// Nulled so the next updatePlaybackUi reads the new now-playing text into the title.
			trackTitleView = null;
			// Binds with the same intent when no connection exists yet, and sets serviceStarting
			// so onStop unbinds it.
			if (!serviceBound) {
				serviceStarting = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Hands a playlist template (path, automatic expand, current shuffle, repeat off, owner class)
	 * to the manager through its static setter, then sends EXPAND with the resource array ids and
	 * the file to save to afterwards. The result comes back as PLAYLIST_EXPANDED; the refresh item
	 * spins until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev647204.app656641.Radio187118.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio187118_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Radio187118/radio_playlist_656641_647204_187118";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio187118_PlaylistManager.setPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILES_RES_ID", R.array.Radio187118_track_files);
		intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio187118_track_titles);
		intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio187118_track_descriptions);
		intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio187118_track_types);
		intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", "Radio187118_playlist.json");
		intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps the list into it; scroll restoration
	 * and the auto-play check run after each playlist arrival.
	 */
	void setupAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio187118));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// Restore the list position.
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			// listIndex is written by savePlaylistState on pause and on refresh; 0 when never
			// saved.
			if (preferences != null) {
				int index = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
			// Same auto-play rule as onServiceConnected; whichever runs first with both playlist
			// and service consumes pendingAutoPlay.
			if (pendingAutoPlay && playlist != null && audioService != null) {
				boolean isCurrent = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
					playTrack(0);
				}
				pendingAutoPlay = false;
			}
		}
	}

	private void savePlaylistState() {
		if (layoutManager != null) {
			// -1 when no row is fully visible, e.g. a row taller than the list; stored as 0 then.
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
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
	 * Compares lists only; it is true for a paused or stopped service whose list matches.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Settings.System.canWrite exists from API 23; earlier versions grant settings writes at
	 * install, so true is returned.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void stopBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			// Restores the time view in case the timer stopped on a hidden phase.
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Acts only when the service is on this list. Active: title refreshed if the view reference
	 * was cleared, position shown, and while playing the progress updater restarted. Not active:
	 * time reset to 0:00. The buttons follow the playing flag either way.
	 */
	void updatePlaybackUi() {
		if (audioService != null && isPlayingCurrentPlaylist()) {
			if (audioService.isActive()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				if (position != -1) {
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying() && currentTimeView != null) {
					// Removing before posting keeps a single pending updater; without it each call
					// would start another once-a-second chain.
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The playlist goes to the manager through its static setter, not the intent; the intent
	 * carries only the action and file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev647204.app656641.Radio187118.PlaylistManager.action.SAVE", null, this, Radio187118_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", "Radio187118_playlist.json");
		Radio187118_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	// Hands the new playlist to the audio service, keeping its current track if it is the same list.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Callers assign playlist = newPlaylist first, so isEqualTo compares the service list with
		// the new list. When they differ but matches holds, the new list takes over the service's
		// current track; when they do not match at all, the service keeps its other list
		// untouched.
		if (audioService != null && newPlaylist != null) {
			Playlist audioServiceList = audioService.getPlaylist();
			if (audioServiceList != null) {
				Playlist.prepare();
				if (!audioServiceList.isEqualTo(playlist)) {
					if (!audioServiceList.matches(newPlaylist)) {
						return;
					}
					// Example: the service is at index 4 but its item 4 is not the playing item;
					// the playing item is then looked up in the new list, first by object and then
					// by URI, giving -1 if absent.
					int trackIndex = audioServiceList.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(audioServiceList.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							// First try looking by object.
							trackIndex = newPlaylist.indexOf(currentTrack);
							if (trackIndex == -1) {
								// Try looking by track URI.
								trackIndex = newPlaylist.indexOfUri(currentTrack.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					// An index of -1 or one out of range leaves the new list's own current index.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// Save the current state.
				newPlaylist.state = audioService.getPlaybackState();
			}
			// Also reached when the service had no list, which then simply receives the new one.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	
	@Override
	public void onItemClick(int clickedPos) {
		// Negative positions, such as RecyclerView's -1 for a row that no longer has one, are
		// ignored.
		if (clickedPos >= 0) {
			playTrack(clickedPos);
		}
	}
	
	/**
	 * Builds the long-press menu for a row; each entry's item id is the row position so
	 * onContextItemSelected can find the track again.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// An invalid position leaves the menu without header or items.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(AUDIO_TRACK_INFO_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(AUDIO_SET_RINGTONE_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundAllowed) {
				menu.add(AUDIO_SET_NOTIFICATION_SOUND_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundAllowed) {
				menu.add(AUDIO_SET_ALARM_SOUND_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(AUDIO_SHARE_GROUP_ID, position, 0, R.string.audio_context_menu_share);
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

	// Returns the parent activity(ies), if any, of this activity.
	@Override
	public String[] getParentClassNamesArray() {
		Resources res = getResources();
		return res.getStringArray(R.array.activity_000_classes);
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
	
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	private boolean progressPending;

	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			// Turn on progress indicator.
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			// Turn on progress indicator as soon as action bar is created.
			progressPending = true;
		}
	}

	void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			// Turn off progress indicator.
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressPending = false;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case SET_WRITE_SETTINGS_REQUEST: {
				// Check for settings-change permission if supported.
				if (canWriteSettings()) {
					// Permission granted, set as requested type.
					if (pendingRequestType != -1 && pendingItemIndex != -1) {
						handleSaveRequest(pendingRequestType, pendingItemIndex);
					}
				} else {
					// Permission not granted, just clear pending data.
					pendingRequestType = -1;
					pendingItemIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Player button clicks.
			if (id == R.id.play) {
				// Play button.
				if (audioService != null) {
					// Play hands the current list to the service and plays its current index, or 0
					// without a list.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.mivorio.dev647204.app656641.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 3);
					startService(playIntent);
				}
			} else if (id == R.id.pause) {
				// Pause button.
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				// Stop button.
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// Skip to previous track.
				if (isPlayingCurrentPlaylist()) {
					// On this list the service skips; otherwise only the list cursor moves and
					// rows are redrawn, without starting playback.
					Intent skipPreviousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(skipPreviousIntent);
				} else if (playlist != null) {
					int index = playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						// Update display
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				// Skip to next track.
				if (isPlayingCurrentPlaylist()) {
					// Same rule as previous, with the advance marked MANUAL.
					Intent skipNextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(skipNextIntent);
				} else if (playlist != null) {
					int index = playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						// Update display
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggle shuffle mode.
		        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
		            // Shuffle toggles between SHUFFLE and SEQUENTIAL; repeat below cycles OFF,
		            // ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
		            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
		        } else {
		            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		        }
			} else if (id == R.id.indicator_repeat) {
				// Toggle repeat mode.
		        switch (getRepeatMode()) {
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

	/**
	 * Item id -1 falls through to super. Handled groups return true even when their permission
	 * flag is off, so the event is consumed without action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean retval = false;
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
				case AUDIO_SET_RINGTONE_GROUP_ID:
					if (ringtoneAllowed) {
						// Two permission steps in order: system-settings write access, then
						// storage. When settings are already writable this goes straight to the
						// storage check.
						if (canWriteSettings()) {
							// Permission has already been granted, do the save-as action.
							handleSaveRequest(SET_RINGTONE_REQUEST, position);
						} else {
							// Request permission or ask user to enable the option.
							requestWriteSettingsPermission(SET_RINGTONE_REQUEST, position);
						}
					}
					retval = true;
					break;
				case AUDIO_SET_NOTIFICATION_SOUND_GROUP_ID:
					if (notificationSoundAllowed) {
						if (canWriteSettings()) {
							// Permission has already been granted, do the save-as action.
							handleSaveRequest(SET_NOTIFICATION_SOUND_REQUEST, position);
						} else {
							// Request permission or ask user to enable the option.
							requestWriteSettingsPermission(SET_NOTIFICATION_SOUND_REQUEST, position);
						}
					}
					retval = true;
					break;
				case AUDIO_SET_ALARM_SOUND_GROUP_ID:
					if (alarmSoundAllowed) {
						if (canWriteSettings()) {
							// Permission has already been granted, do the save-as action.
							handleSaveRequest(SET_ALARM_SOUND_REQUEST, position);
						} else {
							// Request permission or ask user to enable the option.
							requestWriteSettingsPermission(SET_ALARM_SOUND_REQUEST, position);
						}
					}
					retval = true;
					break;
				case AUDIO_SHARE_GROUP_ID:
					if (shareAllowed) {
						// Do the share action.
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String mediaText = formatTrackText(audioItem);
								// formatTrackText gives "" when the item has neither title nor
								// uri; the station name is shared then.
								if (mediaText.length() == 0) {
									mediaText = getString(R.string.listening_to, AppInfo.getAppName(this, themeResId));
								}
								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, mediaText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					retval = true;
					break;
				case AUDIO_TRACK_INFO_GROUP_ID:
					// Do the get-track-info action.
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null) {
							item2.trackType.isLiveStream();
							pendingTrackInfoItem = item2;
							// Only shows the progress dialog; onPrepareDialog starts the fetch for
							// pendingTrackInfoItem.
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					retval = true;
					break;
				case AUDIO_PLAY_TRACK_GROUP_ID:
					// Play this track.
					playTrack(position);
					retval = true;
					break;
				case AUDIO_PLAY_TRACK_NOW_GROUP_ID:
					// Play this track now.
					playTrack(position);
					retval = true;
					break;
				case AUDIO_RESUME_AUDIO_GROUP_ID:
					// Resume this track.
					if (audioService != null && playlist != null) {
						// Only if this is the current track.
						boolean isCurrent = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (isCurrent) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent resumePlayIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(resumePlayIntent);
						}
					}
					retval = true;
					break;
				case AUDIO_PAUSE_AUDIO_GROUP_ID:
					if (audioService != null && playlist != null) {
						// Only if this is the current track.
						boolean isCurrent = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (isCurrent) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent pauseIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					retval = true;
					break;
				case AUDIO_STOP_AUDIO_GROUP_ID:
					// Stop this track.
					if (audioService != null && playlist != null) {
						// Only if this is the current track.
						boolean isCurrent = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						// Resets the row's cache progress to 0 either way and releases the player
						// only for the current track; the list is redrawn when either happened.
						boolean needUpdate = false;
						if (isCurrent) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.releasePlayer();
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(position), 0);
							}
							needUpdate = true;
						} else {
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(position), 0);
								needUpdate = true;
							}
						}
						if (needUpdate) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					retval = true;
					break;
				case AUDIO_DELETE_CACHED_AUDIO_GROUP_ID:
					if (playlist != null) {
						AudioItem clickedItem = playlist.getItem(position);
						if (clickedItem != null) {
							// Direct call when the cache service is bound, otherwise the same
							// request as an intent.
							if (cacheService != null) {
								cacheService.delete(clickedItem.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", clickedItem.uri);
								startService(intent);
							}
						}
					}
					retval = true;
					break;
				case AUDIO_CANCEL_DOWNLOAD_GROUP_ID:
					if (playlist != null && cacheService != null) {
						AudioItem clickedItem = playlist.getItem(position);
						if (clickedItem != null) {
							cacheService.cancel(clickedItem.uri);
						}
					}
					retval = true;
					break;
				case AUDIO_DOWNLOAD_AUDIO_GROUP_ID:
					if (playlist != null) {
						AudioItem clickedItem = playlist.getItem(position);
						// Only downloadable, non-live items. The third argument to download
						// matches the AUTOPLAY extra of the fallback intent: false here, true for
						// download-and-play.
						if (clickedItem != null && clickedItem.isDownloadable() && !clickedItem.trackType.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(clickedItem.uri, false, false);
							} else {
								Intent intent = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", clickedItem.uri);
								intent.putExtra("com.mivorio.dev647204.app656641.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					retval = true;
					break;
				case AUDIO_DOWNLOAD_AND_PLAY_AUDIO_GROUP_ID:
					if (playlist != null) {
						AudioItem clickedItem = playlist.getItem(position);
						if (clickedItem != null && clickedItem.isDownloadable() && !clickedItem.trackType.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(clickedItem.uri, false, true);
							} else {
								Intent intent = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", clickedItem.uri);
								intent.putExtra("com.mivorio.dev647204.app656641.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
					retval = true;
					break;
				default:
					retval = super.onContextItemSelected(item);
			}
		} else {
			retval = super.onContextItemSelected(item);
		}
		return retval;
	}

	/**
	 * Order matters: controls inflated and buttons wired, list and layout manager set up, saved
	 * state restored, then the playlist either requested from the manager or built at once.
	 * Binding the audio service waits for onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Radio187118_activity_title);

		// Inflate the music controls.
		ViewStub progressStub = (ViewStub)findViewById(R.id.music_controls);
		// The stub swaps in the radio control layout; setInflatedId(View.NO_ID) lets the inflated
		// root keep its own id.
		if (progressStub != null) {
			progressStub.setLayoutResource(R.layout.radio_controls);
			progressStub.setInflatedId(View.NO_ID);
			View progressView = progressStub.inflate();
			if (progressView == null) {
				progressStub.setVisibility(View.GONE);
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
		// The layout must provide this view, since later code uses it without a null check.
		// setHasFixedSize lets the list skip re-measuring itself when rows change.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
    	recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
		// -1 means not yet resolved; the resolved value is used to look up the app name for shared
		// text.
		if (themeResId == -1) {
			themeResId = AppInfo.getThemeColor(this);
		}
		
		boolean gettingTrackInfo = false;
		// Restores the track-info dialog, status text and refresh-progress state saved in
		// onSaveInstanceState; a non-null GettingTrackInfo item means a fetch was in flight when
		// the activity went away.
		if (savedInstanceState != null) {
			// Reinitialize instance variables.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = pendingTrackInfoItem != null;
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
		
		// Auto-play is armed only on a first launch, not after recreation.
		pendingAutoPlay = savedInstanceState == null;
		// Are we using a manager to expand the playlist?
		if (Radio187118_PlaylistManager.isLoadingOrExpanding(this)) {
			// The manager is already busy, so no new request is sent; expandability is recomputed
			// only on a fresh create because a restored value comes from the bundle.
			if (savedInstanceState == null) {
				// Check each time we're created to update the action bar refresh icon.
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio187118_track_types, R.array.Radio187118_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Is the loading/expanding task running?
			if (Radio187118_PlaylistManager.isLoadingOrExpanding(this)) {
				showRefreshProgress();
			}
		} else {
			// Check to see if we can/want to expand the playlist.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio187118_track_types, R.array.Radio187118_track_files);
			// Expandable lists come from the manager: load the saved copy if it is at most one day
			// old (86,400,000 ms), or with a max age of 0 when a track-info dialog is being
			// restored; a miss leads to expandPlaylist through PLAYLIST_NOT_LOADED.
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylistIfStale(showingTrackInfo || gettingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
			} else {
				// Create the playlist now.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// Non-expandable lists are built here from the four resource arrays and shown at
				// once, with no manager round trip.
				builder.path = "Radio187118/radio_playlist_656641_647204_187118";
				builder = builder.fromResources(this, R.array.Radio187118_track_files, R.array.Radio187118_track_titles, R.array.Radio187118_track_descriptions, R.array.Radio187118_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				// Radio only plays shuffled or sequential and does not repeat.
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				setupAdapter();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Initialize the ad layout.
    	AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    	// Initialize the rotation.
		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		if (disp != null) {
			lastRotation = disp.getRotation();
		}

		// Use the toolbar theme's text color for the initial appearance.
		applyToolbarColor(0xFFFFFFFF);
	}
	
	/**
	 * Creates the two managed dialogs. The info dialog's OK and cancel both clear showingTrackInfo
	 * so it is not rebuilt after recreation; cancelling the progress dialog cancels the running
	 * task.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog retval;
		switch (id) {
			case DIALOG_TRACK_INFO: {
		    	LayoutInflater factory = LayoutInflater.from(this);
		        trackInfoView = factory.inflate(R.layout.audio_track_info, null);
		    	AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		        retval = builder.setView(trackInfoView)
		                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		                	@Override
		                	public final void onClick(DialogInterface dialog, int whichButton) {
		                		showingTrackInfo = false;
		                	}
		                })
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
		                .create();
		        break;
			}
		    case DIALOG_GETTING_TRACK_INFO: {
		        ProgressDialog progressDialog = new ProgressDialog(this);
		        retval = progressDialog;
		        progressDialog.setMessage(getString(R.string.getting_track_info));
		        progressDialog.setIndeterminate(true);
		        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		        	@Override
		        	public final void onCancel(DialogInterface dialog) {
		        		if (trackInfoTask != null) {
		                    // Cancel and release background task.
		        			trackInfoTask.cancel(true);
		        			trackInfoTask = null;
		        			pendingTrackInfoItem = null;
		        			// Removing rather than dismissing discards the dialog, so the next
		        			// showDialog creates a fresh one.
		        			removeDialog(DIALOG_GETTING_TRACK_INFO);
		        		}
		    		}
		        });
		        break;
			}
			default:
				retval = super.onCreateDialog(id);
		}
		return retval;
	}

	/**
	 * Share is forced to show as an action icon; refresh stays only when the list is expandable. A
	 * progress request made before the menu existed is applied here, since showRefreshProgress
	 * needs refreshMenuItem.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		if (shareMenuEnabled) {		
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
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
	 * Releases what outlives the views: the info task is cancelled and the service reference
	 * dropped; unbinding has already happened in onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Turn off any background task.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;		
		audioService = null;
	}
	
	/**
	 * Shuffle cases leave retval false, so super also receives them; repeat cases count as handled
	 * only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = false;
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				retval = true;
				break;
			case R.id.share: {
				// Do the share action.
				String mediaText = "";
				// Prefers the live now-playing text from an active service, skipping the no_track
				// placeholder, and appends the track URI when showsUrl allows; without an active
				// service the playlist's current item is formatted; with nothing at all the app
				// name is shared.
				if (audioService != null && audioService.isActive()) {
					// Get current radio stream title.
					String streamTitle = audioService.getNowPlayingText();
					if (streamTitle != null && streamTitle.length() > 0 && !streamTitle.equals(getString(R.string.no_track))) {
						mediaText = getString(R.string.listening_to, streamTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.showsUrl()) {
						if (mediaText.length() > 0) {
							mediaText += " ";
						}
						mediaText += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					mediaText = formatTrackText(audioItem);
				}
				if (mediaText.length() == 0) {
					mediaText = getString(R.string.listening_to, AppInfo.getAppName(this, themeResId));
				}
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, mediaText);
				startActivity(shareIntent);
				retval = true;
				break;
			}
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					retval = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					retval = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					retval = true;
				}
				break;
			case R.id.refresh:
				// The list position is saved first so setupAdapter can scroll back to it when the
				// expanded list arrives.
				savePlaylistState();
				expandPlaylist();
				retval = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(Radio187118.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				retval = true;
				break;
		}
		// Falls back to super only for items not handled above.
		return retval || (!retval && super.onOptionsItemSelected(item));
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO: {
				// Each optional section shows its heading, divider and text only when the text is
				// non-empty, and is removed from layout otherwise. An empty title shows
				// track_has_no_title instead.
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView;
					textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}
					View headingView;
					View lineView;
					headingView = trackInfoView.findViewById(R.id.artist_heading);
					lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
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
					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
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
					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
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
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll happens after the new text has been laid
								// out; scrolling earlier would be limited by the old content
								// height.
								scrollView.post(new Runnable() { 
									@Override
									public final void run() { 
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
				break;
			}
			// Chooses the fetch by item kind: live streams query the stream URL unless it was the
			// last URL that gave nothing, assets are read through a file descriptor, other items
			// are fetched by URL. Each path ends in showTrackInfo or an error toast that removes
			// this dialog.
			case DIALOG_GETTING_TRACK_INFO: {
				final AudioItem audioItem = pendingTrackInfoItem;
				if (audioItem != null) {
					if (audioItem.trackType.isLiveStream()) {
						if (isNewBadHtml(audioItem.uri)) {
							pendingTrackInfoItem = audioItem;
							TrackInfoTaskCallback listener = new TrackInfoTaskCallback() {
								@Override
								public final void onTrackInfo(ShoutcastInfo info) {
									showTrackInfo(audioItem, info);
								}
							};
							RemoteTrackInfoTask shoutcastTask = new RemoteTrackInfoTask(listener);
							trackInfoTask = shoutcastTask;
							shoutcastTask.execute(new String[]{audioItem.uri});
						} else {
							// Known bad stream: skips the network and shows the plain info dialog
							// at once.
							showTrackInfo(audioItem, ShoutcastInfo.empty());
						}
					} else {
						pendingTrackInfoItem = audioItem;
						TrackInfoTaskCallback listener = new TrackInfoTaskCallback() {
							@Override
							public final void onTrackInfo(final ShoutcastInfo info) {
								showTrackInfo(audioItem, info);
							}
						};
						if (audioItem.isAsset()) {
							AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
							trackInfoTask = assetTask;
							try {
								String path = audioItem.uri;
								
				                // Asset paths are relative to the playlist folder, e.g. folder
				                // "radio" and URI "a.mp3" open "radio/a.mp3".
				                if (playlist.folder != null && !"".equals(playlist.folder)) {
			                        path = playlist.folder + "/" + path;
			                    }								
								
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							} catch (IOException e) {
								e.printStackTrace();
								// openFd failed, so no task runs; clearing both references and
								// removing the dialog returns to the list with an error toast.
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											Toast.makeText(Radio187118.this, getString(R.string.track_info_error, audioItem.title), Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						} else {
							RemoteTrackInfoTask urlTask = new RemoteTrackInfoTask(listener);
							trackInfoTask = urlTask;
							urlTask.execute(new String[]{audioItem.uri});
						}
					}
				} else {
					// No pending item, e.g. the dialog shown again after recreation without one;
					// the dialog is removed with a generic error.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
								Toast.makeText(Radio187118.this, R.string.error_track_info, Toast.LENGTH_LONG).show();
							}								
						});
					}
				}
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Finishes the storage-permission step. The request code is the stored type and the row comes
	 * from pendingItemIndex; a denied or cancelled request just drops it. Both pending fields are
	 * cleared after any code, including those passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case SET_RINGTONE_REQUEST:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted, do the save-as action.
					setTrackAs(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case SET_NOTIFICATION_SOUND_REQUEST:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted, do the save-as action.
					setTrackAs(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case SET_ALARM_SOUND_REQUEST:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted, do the save-as action.
					setTrackAs(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// Clear requested type to use in the case that this was not set as a result.
		pendingRequestType = -1;
		pendingItemIndex = -1;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable lists are refreshed on return: an EXPANDED status re-expands, a SAVED
		// one reloads if the saved copy is at most a day old, and any other status changes
		// nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio187118_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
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
		// Flags the retain before delegating; onPause resets it.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Saves what onCreate restores. The scroll position is read from the live dialog only while it
	 * is showing; otherwise the last stored value is kept. Keys must match onCreate, including the
	 * spelling of LastBad7Html.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	/**
	 * Reads the play mode, binds the audio service unless a bind is pending or done, and registers
	 * the three receivers. Each receiver field is nulled in onStop, so each start registers once
	 * and each stop unregisters once.
	 */
	@Override
    protected void onStart() {
        super.onStart();

		playerType = PodcastPreferences.getPlayMode(this);
    	
		// Connect the player to its service if not done already.
		if (!serviceBound && !serviceStarting) {
			// Marked before binding so a second onStart before the connection arrives does not
			// bind again, and so onStop unbinds even if the connection never arrived.
			serviceStarting = true;
			// Create the wrapper service for the actual player service.
			Intent i = new Intent("com.mivorio.dev647204.app656641.audio.action.START", null, this, AudioService.class);
			i.putExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 3);
			bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Create the audio service receiver.
        if (audioServiceReceiver == null) {
            IntentFilter musicIntentFilter = new IntentFilter("com.mivorio.dev647204.app656641.broadcast.STATE_CHANGED");
            musicIntentFilter.addAction("com.mivorio.dev647204.app656641.broadcast.NOW_PLAYING_TEXT_CHANGED");
            musicIntentFilter.addAction("com.mivorio.dev647204.app656641.broadcast.POSITION_CHANGED");
            musicIntentFilter.addAction("com.mivorio.dev647204.app656641.broadcast.TRACK_CHANGED");
            musicIntentFilter.addAction("com.mivorio.dev647204.app656641.broadcast.ERROR");
            musicIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
            	registerReceiver(audioServiceReceiver, musicIntentFilter);
            }
        }
        // Create the set-ringtone service receiver.
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.mivorio.dev647204.app656641.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
            	registerReceiver(setRingtoneReceiver, ringtoneIntentFilter);
            }
        }
        // Create the playlist manager service receiver.
        if (playlistManagerReceiver == null) {
            IntentFilter managerIntentFilter = new IntentFilter("com.mivorio.dev647204.app656641.Radio187118.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerIntentFilter.addAction("com.mivorio.dev647204.app656641.Radio187118.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerIntentFilter.addAction("com.mivorio.dev647204.app656641.Radio187118.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerIntentFilter.addAction("com.mivorio.dev647204.app656641.Radio187118.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerIntentFilter.addAction("com.mivorio.dev647204.app656641.Radio187118.PlaylistManager.broadcast.ERROR");
            managerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
            	registerReceiver(playlistManagerReceiver, managerIntentFilter);
            }
        }
        // Update UI just in case state changed while we were stopped.
        updatePlaybackUi();
    }
	
	/**
	 * Undoes onStart: progress chain and blink stopped with the time made visible, expandable list
	 * saved unless the manager is already saving or expanding, sync task cancelled, service
	 * unbound, receivers unregistered.
	 */
	@Override
    protected void onStop() {
		super.onStop();
		if (seekBar != null) seekBar.removeCallbacks(progressUpdater);
		if (currentTimeView != null) currentTimeView.removeCallbacks(progressUpdater);
		if (blinkTimer != null) blinkTimer.stop();
		if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);

        // Save the expandable playlist unless the manager already has.
        if (playlistExpandable && !Radio187118_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
        
        if (cacheSyncTask != null) {
        	cacheSyncTask.cancel(true);
        	cacheSyncTask = null;
        }

		if (serviceBound || serviceStarting) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		
		// Destroy the audio service receiver.
        if (audioServiceReceiver != null) {
        	unregisterReceiver(audioServiceReceiver);
        	audioServiceReceiver = null;
        }
		// Destroy the set-ringtone service receiver.
        if (setRingtoneReceiver != null) {
        	unregisterReceiver(setRingtoneReceiver);
        	setRingtoneReceiver = null;
        }
		// Destroy the playlist manager service receiver.
        if (playlistManagerReceiver != null) {
        	unregisterReceiver(playlistManagerReceiver);
        	playlistManagerReceiver = null;
        }

        // Dropping these view references makes the next start look them up again.
        trackTitleView = null;
        seekBar = null;

		hideRefreshProgress();
    }
	
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor) {
		// -1 means the swatch has no background color; the text color is still applied, where -1
		// selects the toolbar theme's color.
		if (backgroundColor != -1) {
			toolbarBackgroundColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarBackgroundColor);
			}
		}
		applyToolbarColor(bodyTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    /**
     * Empty broadcast receiver.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
	    }    	
    }
    
	/**
	 * Broadcast receiver to handle events from the AudioService.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every audio broadcast is ignored unless the service's list matches this activity's
			// list.
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if ("com.mivorio.dev647204.app656641.broadcast.STATE_CHANGED".equals(action)) {
					String player = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.STATE");
					intent.getIntExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 0);
					// valueOf would throw IllegalArgumentException on an unknown name, so unknown
					// states are dropped first.
					if (!AudioService.PlaybackState.isName(player)) return;
					AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(player);
					switch (playerState) {
						// A new track is being prepared: its title is shown, the pause button
						// appears early and the time is reset.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							stopBlink();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						case Playing:
							// Update display.
							updatePlaybackUi();
							updatePlayPauseButtons(true);
							stopBlink();
							break;
						case Paused:
							updatePlayPauseButtons(false);
							startBlink();
							break;
						case Stopped:
							resetSeekBar();
							updatePlayPauseButtons(false);
							stopBlink();
							// Example: statusText "Song B" is cleared to ""; null or the no_track
							// text is left as it is.
							if (statusText == null ||(statusText != null && statusText.equals(getString(R.string.no_track)))) {
								// Keep the current title.
							} else {
								// Clear the title.
								setTrackTitle("");
							}
							break;
						default:
					}
					// Redraws every row after each state change so the rows reflect the new
					// playback state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						// Update display
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev647204.app656641.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra("com.mivorio.dev647204.app656641.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						int seekPosition = intent.getIntExtra("com.mivorio.dev647204.app656641.extra.SEEK_POSITION", 0);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				} else if ("com.mivorio.dev647204.app656641.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String source = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.NOW_PLAYING_TEXT");
					if (source != null && source.length() != 0) {
						// Text arriving while stopped is replaced by "" unless the current title
						// is null or no_track; empty or missing text becomes no_track.
						if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
							// Playback is stopped, so clear the text.
							source = "";
						}
					} else {
						// No text received, show "no track".
						source = getString(R.string.no_track);
					}
					setTrackTitle(source);
				} else if (!"com.mivorio.dev647204.app656641.broadcast.TRACK_CHANGED".equals(action)
						&& "com.mivorio.dev647204.app656641.broadcast.ERROR".equals(action)) {
					// Reached only for ERROR; TRACK_CHANGED falls through with no effect. The
					// message replaces the title.
					String error = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.ERROR_MESSAGE");
					if (error != null) {
						setTrackTitle(error);
					}
				}
			}
		}
	}
    
	/**
	 * Broadcast receiver to handle events from the SetRingtoneService.
	 */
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
	 * Receives the manager's results. LOADED and EXPANDED both replace the playlist while keeping
	 * the current repeat and shuffle modes and re-linking the service; LOADED also saves the list
	 * and refreshes the play state, EXPANDED ends the refresh spinner. NOT_LOADED starts an
	 * expansion instead.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev647204.app656641.Radio187118.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the swap. True when the service exists and either has no list or
				// one matching the old list; e.g. a service playing another activity's list gives
				// false, so it is not re-linked. A true value also means audioService is non-null
				// below.
				boolean playingCurrentPlaylist = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));

				// Read before playlist is replaced, since both getters read from the current
				// playlist field.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Get the playlist from the manager.
				Playlist tempPlaylist = Radio187118_PlaylistManager.getPlaylist();

				if (tempPlaylist != null) {
					playlist = tempPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupAdapter();

					// Save the loaded list so its state will be preserved.
					savePlaylist();
					
					// Link the audio service to the new playlist.
					if (playingCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlink();
					}
				}
			} else if ("com.mivorio.dev647204.app656641.Radio187118.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev647204.app656641.Radio187118.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingCurrentPlaylist = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Get the playlist from the manager.
				Playlist tempPlaylist = Radio187118_PlaylistManager.getPlaylist();

				if (tempPlaylist != null) {
					playlist = tempPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupAdapter();

					// Link the audio service to the new playlist.
					if (playingCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshProgress();
			} else if (!"com.mivorio.dev647204.app656641.Radio187118.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev647204.app656641.Radio187118.PlaylistManager.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS");
				if (error != null) {
					// valueOf throws on a status name the enum lacks; only ERROR_EXPANDING has an
					// effect.
					PlaylistStatus status = PlaylistStatus.valueOf(error);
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
     * Reconciles cache entries with the playlist off the main thread. The activity field must be
     * set before execute; doInBackground returns whether any entry changed, and onPostExecute
     * redraws the list if so and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
    	Radio187118 activity;
    	
		@Override
		protected final void onPostExecute(Object result) {
			// Force a list update.
			if (!isCancelled() && ((Boolean)result) && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object... parameters) {
			boolean updateList = false;

			if (activity.playlist != null && activity.cacheService != null) {
				// removePlayed holds the caching-enabled setting and restorePending the
				// auto-download setting.
				boolean removePlayed = CachePreferences.isCachingEnabled();
				boolean restorePending = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null) {
		        	boolean isOurPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
		        	// When the service plays another list, isOurPlaylist is false and the rows
		        	// compare against AudioItem.empty(), so no row is treated as the service's
		        	// track.
		        	AudioItem serviceItem = isOurPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					// The loop checks isCancelled on each row so a cancel from onStop ends it
					// early.
					for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); ++i) {
						AudioItem listItem = activity.playlist.getItem(i);
						if (listItem != null) {
							String lowercaseUri = listItem.uri;
							boolean isOurTrack = listItem.matches(serviceItem);
							if (activity.cacheService.contains(lowercaseUri)) {
					        	CacheItem cacheItem = activity.cacheService.getItem(lowercaseUri);
					        	// A cached entry loses its downloaded flag when caching is off or
					        	// its file no longer exists.
					        	if (cacheItem.cached && (!removePlayed || !activity.isCachedFile(lowercaseUri))) {
									activity.cacheService.setDownloaded(lowercaseUri, false);
									updateList = true;
								}
					        	CacheItem.CacheState cacheState = cacheItem.state;
					        	// With auto-download on, queued downloadable non-live items are
					        	// requested again; rows left PLAYING or STREAMING that are not the
					        	// service's current track are reset to STOPPED.
					        	if (restorePending && cacheState == CacheItem.CacheState.QUEUED) {
									if (listItem.isDownloadable() && !listItem.trackType.isLiveStream()) {
										activity.cacheService.download(listItem.uri, false, false);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									if (!isOurPlaylist || !isOurTrack) {
										activity.cacheService.setState(lowercaseUri, CacheItem.CacheState.STOPPED);
										updateList = true;
									}
								}
							}
							// The service's current track gets STREAMING, PLAYING or PAUSED from
							// the service's live state.
							if (isOurPlaylist && isOurTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setState(lowercaseUri, CacheItem.CacheState.STREAMING);
										updateList = true;
									} else {
										activity.cacheService.setState(lowercaseUri, CacheItem.CacheState.PLAYING);
										updateList = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setState(lowercaseUri, CacheItem.CacheState.PAUSED);
									updateList = true;
								}
							}
						}
					}
				} else {
					// Not linked to audio service.
					for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); ++i) {
						// Without a service only the downloaded flags are reconciled.
						AudioItem listItem = activity.playlist.getItem(i);
						if (listItem != null) {
							String lowercaseUri = listItem.uri;
							if (activity.cacheService.contains(lowercaseUri)) {
					        	CacheItem cacheItem = activity.cacheService.getItem(lowercaseUri);
								if (cacheItem.cached && (!removePlayed || !activity.isCachedFile(lowercaseUri))) {
									activity.cacheService.setDownloaded(lowercaseUri, false);
									updateList = true;
								}
							}
						}
					}
				}
			}
			// Boxed for the untyped AsyncTask; onPostExecute casts it back to Boolean.
			return new Boolean(updateList);
    	}
    }
}
