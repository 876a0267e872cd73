/*
 * Runs a playlist-based radio screen. It gets a playlist of tracks, shows it in a RecyclerView,
 * and controls playback by sending intents to a bound AudioService while reacting to that
 * service's broadcasts. Loading, expanding and saving the playlist happen in a separate manager
 * service. The playlist object goes through the manager's static current-playlist slot, and a
 * broadcast says when it is ready, so PlaylistManagerReceiver reads the slot only after the
 * matching broadcast. A per-track context menu can set ringtones after permission checks, share
 * text, fetch stream or asset info into a dialog, or drive a download cache. Services and
 * receivers are bound and registered in onStart and released in onStop.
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

public class Radio187131 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabledFlag = true;
    
    /**
     * Static, so one checker serves every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    
    @Override
    protected boolean isParentReachable() {
    	return parentChecker.isReachable(this, "material");
    }

    /**
     * themeColor and accentColor are overwritten by applyToolbarTheme, which runs at the end of
     * onCreate and again from onToolbarSwatchReady.
     */
    private int themeColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    private int toolbarColor;
    
    /**
     * -1 means unset. onCreate fills it from AppInfo.getThemeColor, and the share fallbacks later
     * pass it to AppInfo.getAppName.
     */
    int stationNameRes = -1;

	private Playlist playlist; // 这是我们准备使用的播放列表
    private AudioService audioService;
    /**
     * serviceBound turns true only in onServiceConnected. serviceBindRequested turns true as soon
     * as bindService is called, so onStart does not bind a second time while a connection is
     * pending. onStop unbinds when either flag is set and then resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean cacheBound;
    private AudioCacheService cacheService;
	private CacheHelper cacheLoader;
	private boolean retainingInstance;
    private AudioServiceReceiver audioReceiver;
    /**
     * When true, onCreateOptionsMenu keeps the refresh item. It is set for expandable playlists
     * and saved across recreation.
     */
    private boolean needsRefresh;
    private boolean playlistExpandable;
    /**
     * True only on a launch with no saved state. refreshPlaylistView and onServiceConnected each
     * check it. Whichever first sees both a playlist and a service may auto-play track 0 and then
     * clears it.
     */
    private boolean firstLoad;
    private PlaylistManagerReceiver playlistReceiver;
    
    private SetRingtoneReceiver ringtoneReceiver;
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean sharingEnabled = true;
    private boolean shareActionShown = true;
    /**
     * -1 means nothing is pending. pendingRequestCode holds the ringtone kind (1 ringtone, 2
     * notification, 3 alarm) and pendingTrackIndex the row. Together they carry the request
     * through the write-settings screen and the storage permission dialog, because neither returns
     * the track. Each exit path, whether granted, denied or cancelled, resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    
	private PlayerType playerType = PlayerType.STREAM;
	
    /**
     * One Toast is reused so that rapid mode changes replace the text instead of queueing several
     * toasts.
     */
    private Toast toast = null;
	
	/**
	 * The trackInfo fields hold what the info dialog shows. onSaveInstanceState stores them and
	 * onCreate restores them, so the dialog survives recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Set when the user asks for track info. onPrepareDialog reads it to start the fetch when the
	 * progress dialog appears.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last track whose info lookup failed. isNewHtml compares against it so the same
	 * stream is not queried again.
	 */
	volatile String lastBadHtml;
	
	/**
	 * Builds share text for one track: the title, then the non-empty artist, album and year joined
	 * by commas in parentheses, then the uri if the track shows its url. Example: title "Song",
	 * artist "A", empty album, year "1999" gives "Song (A, 1999)". With no title, only the uri is
	 * used. The local names composer, conductor and soloists hold artist, album and year.
	 */
	private String describeNowPlaying(AudioItem track) {
		String nowPlaying = "";

		String title = track != null ? track.title : null;

		if (title != null && title.length() > 0) {
			nowPlaying = title;
			String composer = track.artist;
			String conductor = track.album;
			String soloists = track.year;
			boolean hasComposer = composer != null && composer.length() > 0;
			boolean hasConductor = conductor != null && conductor.length() > 0;
			boolean hasSoloists = soloists != null && soloists.length() > 0;
			if (hasComposer || hasConductor || hasSoloists) {
				nowPlaying += " (";
				if (hasComposer) {
					nowPlaying += composer;
					if (hasConductor) {
						nowPlaying += ", " + conductor;
					}
					if (hasSoloists) {
						nowPlaying += ", " + soloists;
					}
				} else if (hasConductor) {
					nowPlaying += conductor;
					if (hasSoloists) {
						nowPlaying += ", " + soloists;
					}
				} else {
					if (hasSoloists) {
						nowPlaying += soloists;
					}
				}
				nowPlaying += ")";
			}
			// nowPlaying already holds the non-empty title here, so the separating space is always
			// added.
			if (track.showsUrl()) {
				if (nowPlaying.length() > 0) {
					nowPlaying += " ";
				}
				nowPlaying += track.uri;
			}
		} else {
			// No title: fall back to the bare uri, or leave the text empty when there is none.
			String stream = track != null ? track.uri : null;
			if (stream != null && stream.length() > 0) {
				nowPlaying = track.uri;
			}
		}
		// An empty result stays empty instead of becoming a bare listening_to string. Callers test
		// for length 0 and then substitute the app name.
		nowPlaying = nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
		return nowPlaying;
	}
	
	/**
	 * Before API 23, WRITE_SETTINGS is granted at install time, so Settings.System.canWrite is
	 * asked only on newer releases.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= 23) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}
	
	/** 请求 WRITE_SETTINGS. */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		// The request is recorded before the dialog appears because the answer arrives much later
		// in onActivityResult with code 50. That method replays setRingtoneWithPermission from
		// these two fields.
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener listener =
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Opens the system screen where the user grants this package
							// write-settings access. Its result comes back to onActivityResult as
							// request 50.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev647204.app656641"));
							startActivityForResult(intent, 50);
							break;
						// One listener serves both buttons, so any button other than OK drops the
						// pending request.
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					}
				};
		showPermissionRationale(
				getString(R.string.write_settings_permission_request),
				listener,
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Dismissing the dialog with back or an outside tap also drops the pending
						// request.
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}
	
	private void showPermissionRationale(String message,
										 DialogInterface.OnClickListener acceptCallback,
										 DialogInterface.OnCancelListener cancelCallback) {
		// The accept callback is also registered for the cancel button, so it must check which
		// button was pressed. The cancel listener covers dismissal without a button.
		new android.support.v7.app.AlertDialog.Builder(Radio187131.this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, acceptCallback)
				.setNegativeButton(android.R.string.cancel, acceptCallback)
				.setOnCancelListener(cancelCallback)
				.create()
				.show();
	}

	private void showToast(String message) {
		// Null or empty messages are ignored, so callers may pass null when they want no toast.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(Radio187131.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * A value of 0xffffffff (the same int as -1) means "use the theme default". In that case the
	 * control colour comes from the toolbar_theme attribute, and themeColor is left unchanged if
	 * that attribute is missing. Any other value is used directly. accentColor is then tinted from
	 * the same theme. Finally the play, pause and stop icons and the title and time text are
	 * recoloured with themeColor, skipping views that are absent from the layout.
	 */
	private void applyToolbarTheme(int toolbarSwatchColor) {
		if (toolbarSwatchColor == 0xffffffff) {
			int toolbarThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeAttr != 0) {
				themeColor = ThemeUtils.getControlColor(ThemeUtils.getToolbarColor(this, toolbarThemeAttr));
			}
		} else {
			themeColor = toolbarSwatchColor;
		}
		accentColor = themeColor;
		int contentLayoutAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (contentLayoutAttr != 0) {
			accentColor = ThemeUtils.getTintColor(ThemeUtils.getToolbarColor(this, contentLayoutAttr), themeColor);
		}
		
		ImageView button = (ImageView) findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		button = (ImageView) findViewById(R.id.stop);
		if (button != null) {
			button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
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
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Request codes 1, 2 and 3 map to ringtone, notification and alarm. If storage permission is
	 * already granted, the sound is set immediately and the pending fields are cleared. Otherwise
	 * the request code doubles as the permission request code, so onRequestPermissionsResult can
	 * tell which type was asked for, and pendingTrackIndex keeps the row.
	 */
	private void setRingtoneWithPermission(int requestCode, int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		boolean hasPermission = ContextCompat.checkSelfPermission(Radio187131.this,
				"android.permission.WRITE_EXTERNAL_STORAGE")
				== PackageManager.PERMISSION_GRANTED;
		
		if (hasPermission) {
			switch (requestCode) {
			case 1: // 铃声
				setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2: // 通知声音
				setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3: // 闹钟
				setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			this.pendingRequestCode = -1;
			this.pendingTrackIndex = -1;
		} else {
			// When the system says a rationale is due, the explanation is shown first and the
			// permission is requested only on OK. That request reuses pendingRequestCode, which
			// was set at the top of this method.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE")) {
				DialogInterface.OnClickListener listener =
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Radio187131.this,
											new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
											pendingRequestCode);
									break;
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
								}
							}
						};
				DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						};
				showPermissionRationale(
						getString(R.string.file_save_permission_request),
						listener,
						cancelListener
				);
			} else {
	            // No rationale is needed, so the permission is requested directly with the same
	            // code.
	            ActivityCompat.requestPermissions(Radio187131.this,
	                    new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
	                    requestCode);
			}
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		// Only codes 1–3 belong to this screen. The row comes from pendingTrackIndex because the
		// permission API carries no extra data. A denial, or an empty grantResults array from an
		// interrupted request, sets nothing.
		switch (requestCode) {
		case 1: { // 铃声
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case 2: { // 通知声音
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case 3: { // 闹钟
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// Cleared after every result, including ones passed to super, so a later result cannot
		// reuse a stale track.
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// There is no useful result code from the settings screen, so the permission is checked
		// again. If it is granted and a request is pending, the flow continues into the
		// storage-permission step.
		if (requestCode == 50) { // WRITE_SETTINGS
			if (canWriteSettings()) {
				if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
					setRingtoneWithPermission(this.pendingRequestCode,
							this.pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	/**
	 * Registered in onStart for the ringtone service's success and error broadcasts, and
	 * unregistered in onStop.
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
	 * Maps a RingtoneManager type to its display label for the failure toasts. Any other value
	 * throws, so callers must pass one of the three constants.
	 */
	private String ringtoneTypeLabel(int type) {
		String s = null;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			s = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			s = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			s = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return s;
	}

	/**
	 * Checks run in this order: external storage mounted, a playlist present, a valid index with
	 * an item, the item not a live stream, and a phone-capable device when the type is
	 * TYPE_RINGTONE. Only when every check passes is SetRingtoneService started with the item, the
	 * playlist folder and the type in bits. Each failing check shows its own long toast.
	 */
	private void setAsRingtone(int trackNum, int bits) {
		String extStorage = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extStorage)) {
			if (playlist != null) {
				AudioItem track = null;
				int trackIndex = trackNum;
				if (playlist.isValidIndex(trackIndex)) {
					track = playlist.getItem(trackIndex);
				}
				if (track != null) {
					if (track.trackType.isLiveStream()) {
						Toast.makeText(Radio187131.this,
								getString(R.string.unable_to_set_live_stream,
										ringtoneTypeLabel(bits)),
								Toast.LENGTH_LONG).show();
					} else if (!isPhoneDevice() && bits == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Radio187131.this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(Radio187131.this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.AUDIO_ITEM", track);
						intent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_TYPE", bits);
						Radio187131.this.startService(intent);
					}
				} else {
					Toast.makeText(Radio187131.this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Radio187131.this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							ringtoneTypeLabel(bits)),
					Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Null until onCreateOptionsMenu finds the item, and also null when the refresh item was
	 * removed. refreshSpinnerPending records a spinner request made before the menu existed.
	 */
	private MenuItem refreshItem;
	private boolean refreshSpinnerPending;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean created = false;
    	
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		// The share item is forced into the action bar with its icon. When sharing is not shown,
		// the item is removed entirely.
		if (shareActionShown) {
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
		
		// The refresh item exists only when needsRefresh is set. A spinner requested earlier, for
		// example by expandPlaylist during onCreate, is applied now that the item exists.
		if (needsRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinnerPending) {
				showRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
			
		created = super.onCreateOptionsMenu(inflater, menu, false);

		return created;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The item id is the track index and the group id is the action; onCreateItemContextMenu
	 * encodes them that way. An id of -1 carries no track, so the base class handles it. Every
	 * known group reports the item as handled even when its feature flag is off or nothing was
	 * done; unknown groups fall through to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled;
		int itemId = item.getItemId();
		if (itemId != -1) {
			AudioItem track = null;
			int trackIndex = itemId;
			switch (item.getGroupId()) {
			// The three sound types first need WRITE_SETTINGS. If it is missing, the request is
			// parked and resumed from onActivityResult.
			case 1: // 铃声
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, trackIndex);
					} else {
						requestWriteSettingsPermission(1, trackIndex);
					}
				}
				break;
			case 2: // 通知声音
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, trackIndex);
					} else {
						requestWriteSettingsPermission(2, trackIndex);
					}
				}
				break;
			case 3: // 闹钟
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, trackIndex);
					} else {
						requestWriteSettingsPermission(3, trackIndex);
					}
				}
				break;
			case 4: // 分享
				if (sharingEnabled) {
					Intent intent = null;
					if (playlist != null) {
						track = playlist.getItem(trackIndex);
						if (track != null) {
							String nowPlaying = describeNowPlaying(track);
							// A track that yields no text is shared as listening to the app name
							// instead.
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to,
										AppInfo.getAppName(Radio187131.this, stationNameRes));
							}
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT,
									nowPlaying);
						} else {
							Toast.makeText(Radio187131.this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Radio187131.this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Only stores the track and opens progress dialog 3. The actual fetch starts in
			// onPrepareDialog when that dialog is shown.
			case(6) : // 音轨信息
				if (playlist != null) {
					track = playlist.getItem(trackIndex);
					if (track != null) {
						track.trackType.isLiveStream();
						pendingTrackItem = track;
						showDialog(3);
					}
				}
				break;
			// Live streams and non-downloadable tracks are skipped. With the cache service bound
			// the download starts directly; otherwise an intent starts AudioCacheService. The last
			// download argument corresponds to the AUTOPLAY extra, true here.
			case(11) : // 下载到缓存并自动播放
				if (playlist != null) {
					track = playlist.getItem(trackIndex);
					if (track != null && track.isDownloadable() && !track.trackType.isLiveStream()) {
  						if (cacheService != null) {
  							cacheService.download(track.uri, false, true);
  						}
  						else {
  							Intent myIntent = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
  							myIntent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", track.uri);
  							myIntent.putExtra("com.mivorio.dev647204.app656641.extra.AUTOPLAY", true);
  							startService(myIntent);
  						}
					}
				}
				break;
			// Same as the previous case, but with the autoplay argument and extra false.
			case(12) : // 仅下载到缓存
  				if (playlist != null) {
					track = playlist.getItem(trackIndex);
					if (track != null && track.isDownloadable() && !track.trackType.isLiveStream()) {
						if(cacheService != null) {
    						cacheService.download(track.uri, false, false);
    					}
    					else {
    						Intent myIntent = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
    						myIntent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", track.uri);
    						myIntent.putExtra("com.mivorio.dev647204.app656641.extra.AUTOPLAY", false);
    						startService(myIntent);
    					}
					}
   				}
				break;
			// Removal here needs the bound cache service. The delete case further down also has an
			// intent fallback.
			case(13) : // 从缓存移除
				if (playlist != null && cacheService != null) {
					track = playlist.getItem(trackIndex);
					if (track != null) {
						cacheService.delete(track.uri);
					}
				}
				break;
			case(14) : // 播放
				playTrackAt(trackIndex);
				break;
			case(15) : // 播放
				playTrackAt(trackIndex);
				break;
			case(16) : // 暂停
				if (audioService != null) {
					if (playlist != null) {
						// Pause applies only when this screen's playlist is the one in the service
						// and the chosen row is its current track. Other rows do nothing.
						boolean shouldTogglePause =
								(playlist.matches(audioService.getPlaylist())
										&& playlist
										.isCurrentIndex(trackIndex) ? true : false);
						if (shouldTogglePause) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent myIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(myIntent);
						}
					}
				}
				break;
			case(17) : // 停止
				if (audioService != null) {
					if (playlist != null) {
						boolean shouldStop = playlist.matches(audioService.getPlaylist())
								&& playlist.isCurrentIndex(trackIndex);
						if (shouldStop) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent myIntent = new Intent(audioService.getStopAction(), null,
									this, audioService.getClass());
							startService(myIntent);
						}
					}
				}
				break;
			// Resets stored progress to 0. For the current track the player is released first. For
			// any other row this needs the cache service. The list is redrawn only when something
			// changed.
			case (18):
				if (audioService != null) {
					if (playlist != null) {
						boolean updated;
						boolean isCurrent = playlist.matches(audioService.getPlaylist())
								&& playlist.isCurrentIndex(trackIndex);
						if (isCurrent) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.releasePlayer();
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(trackIndex), 0);
							}
							updated = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(trackIndex), 0);
							updated = true;
						} else {
							updated = false;
						}
						if (updated) {
							RecyclerView.Adapter adapter = recyclerView
									.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
			// Deletes the cached copy, through the bound service if there is one, otherwise
			// through a DELETE intent to AudioCacheService.
			case(19) : // 删除
				if (playlist != null) {
					track = playlist.getItem(trackIndex);
					if (track != null) {
						if (cacheService != null) {
							cacheService.delete(track.uri);
						}
						else {
							Intent myIntent = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							myIntent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", track.uri);
							startService(myIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			handled = true;
		}
		else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}
	
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
		// Builds the per-track menu with group id as the action and item id as the row, which
		// onContextItemSelected reads back. An invalid index gets an empty menu. The info entry
		// appears only when the item exists, and the ringtone entry only on phone-capable devices.
		if (playlist != null && playlist.isValidIndex(itemIndex)) {
			AudioItem item = playlist.getItem(itemIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isPhoneDevice()) {
				menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (sharingEnabled) {
				menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	private boolean isPhoneDevice() {
		// A missing TelephonyManager counts as a phone; only a reported PHONE_TYPE_NONE rules it
		// out.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * -1 means no swatch colour, so the controls bar keeps its background. The text colour is
	 * always applied, where -1 (0xffffffff) again means the theme default in applyToolbarTheme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int toolbarTextColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
			if (ll != null) {
				ll.setBackgroundColor(toolbarColor);
			}
		}
		
		applyToolbarTheme(toolbarTextColor);
	}

    @Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private void savePlaylist() {
		// The playlist object travels through the manager's static slot, not the intent. It must
		// be set before startService so the manager finds it when it handles SAVE under
		// playlistFilename.
		Intent myIntent = new Intent("com.mivorio.dev647204.app656641.Radio187131.PlaylistManager.action.SAVE", null, Radio187131.this, Radio187131_PlaylistManager.class);
		myIntent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", playlistFilename);
		// 以播放列表对象作为字符串存储到本地文件中。
		Radio187131_PlaylistManager.setCurrentPlaylist(playlist);
		startService(myIntent);
	}
	
    final static String playlistFilename = "Radio187131_playlist.json";

	/**
	 * Asks the manager to read the saved file, accepting a copy no older than maxAge milliseconds.
	 * The reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, delivered to PlaylistManagerReceiver.
	 */
	private void loadPlaylistWithMaxAge(long maxAge) {
		Intent myIntent = new Intent("com.mivorio.dev647204.app656641.Radio187131.PlaylistManager.action.LOAD", null, Radio187131.this, Radio187131_PlaylistManager.class);
		myIntent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", playlistFilename);
		myIntent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(myIntent);
	}
	
	/**
	 * The activity's playlist and the service's playlist can be different objects, so both get the
	 * new mode. The mode is then stored under PREF_PLAYLIST_MODE with a synchronous commit, and
	 * the toast appears only when a message is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// Update the playlist
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		// Update the playlist in the service
		Playlist savedPlaylist = audioService != null ? audioService.getPlaylist() : null;
		
		if (savedPlaylist != null) {
			savedPlaylist.shuffleMode = shuffleMode;
		}
		
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * The activity's playlist wins, then the service, then SEQUENTIAL. The saved preference is not
	 * read here.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else {
				mode = audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	
	/**
	 * The service is told first, then the local playlist, then the choice is written under
	 * PREF_REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// Perform actions on audio service
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		
		// Update the playlist
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Builds an empty playlist shell carrying the path and modes, parks it in the manager's static
	 * slot, and asks the manager to fill it from the four track resource arrays and save the
	 * result. Completion arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING; the
	 * receiver hides the spinner shown here in both cases. Repeat mode always starts OFF.
	 */
	private void expandPlaylist() {
		Intent myIntent = new Intent("com.mivorio.dev647204.app656641.Radio187131.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio187131_PlaylistManager.class);
		
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Radio187131.this);
		builder.path = "Radio187131/radio_playlist_656641_647204_187131";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio187131_PlaylistManager.setCurrentPlaylist(builder.build());
		myIntent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILES_RES_ID", R.array.Radio187131_track_files);
		myIntent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio187131_track_titles);
		myIntent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio187131_track_descriptions);
		myIntent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio187131_track_types);
		myIntent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", playlistFilename);
		myIntent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(myIntent);
		showRefreshSpinner();
	}
	
	/**
	 * The adapter is created once; later calls only swap its playlist. The list then scrolls to
	 * the row saved by savePlaylistState, or 0 if none was saved. On a first launch, track 0
	 * starts when the service is stopped, or paused on another playlist. firstLoad is cleared
	 * whenever a playlist and a service are both present, so this happens at most once.
	 */
	void refreshPlaylistView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				RecyclerView.Adapter adapter = new PlaylistAdapter(Radio187131.this, Radio187131.this, Radio187131.this, playlist, R.layout.audio_list_row_radio187131);
				recyclerView.setAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			
			// 如果此处已保存索引, 设置列表显示位置
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				int listIndex = settings.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			
			if (firstLoad && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(0);
				}
				firstLoad = false;
			}
		}
	}
	
	/**
	 * Without the menu item the request is only remembered, and onCreateOptionsMenu applies it
	 * once the item exists.
	 */
	private void showRefreshSpinner() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			refreshSpinnerPending = false;
		} else {
			refreshSpinnerPending = true;
		}
	}
	
	/**
	 * Clears the pending flag too, so a spinner requested earlier does not reappear when the menu
	 * is next built.
	 */
	void hideRefreshSpinner() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		refreshSpinnerPending = false;
	}

	private void setCurrentTimeText(String text) {
		// The view is looked up once and cached; onStop does not clear this reference.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	
	/**
	 * Sets the current index, then reads the item through the adapter, so nothing plays without an
	 * adapter, an item or a service. recyclerView is assumed non-null, which onCreate establishes.
	 * The service receives this playlist and a play intent carrying the index.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
        	track = (AudioItem) ((PlaylistAdapter) adapter).getItem(index);
        }
        if (track != null) {
        	if (audioService != null) {
            	audioService.setPlaylist(playlist);
            	audioService.playerType = 3;
            	audioService.setAutoPlay(false);
				Intent myIntent = new Intent(audioService.getPlayAction(),
						null, Radio187131.this, audioService.getClass());
				myIntent.putExtra("com.mivorio.dev647204.app656641.extra.TRACK_INDEX", index);
				startService(myIntent);
				// updateNowPlaying sets the title only while titleView is null, so clearing it
				// forces the new track's title to be shown.
				titleView = null;
				// If the service is not bound yet, it is bound now and the title refresh waits for
				// onServiceConnected.
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(myIntent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateNowPlaying();
				}
        	}
        }
	}

	/** 缓存文件是否确实存在于磁盘上. */
	private boolean isCachedFileOnDisk(String uri) {
		// False when the cache service is unbound or the uri is empty. Otherwise it asks the
		// service for the file path and checks that the file exists.
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getPath(uri)).exists();
	}

	/** 将新播放列表与服务中的播放列表同步, 并交给服务. */
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		// Suppose the service already holds a playlist that differs from the activity's but
		// matches the new one. Then the service's current track is carried over: its index is kept
		// if it still points at the service's current item, otherwise the item is looked up in the
		// new list by identity and then by uri. Example: the service is on index 2, but its
		// current item now sits at 5 in the new list, so 5 becomes current. An invalid result
		// leaves the index alone.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						// A different playlist is in the service, so nothing is handed over.
						return;
					}
					int currentTrack = servicePlaylist.getCurrentIndex();
					if (currentTrack == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentTrack = newPlaylist.indexOf(currentItem);
							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentTrack = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				// The new playlist takes over the service's playback state before it becomes the
				// service's playlist.
				newPlaylist.state = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	/**
	 * Handles the manager's replies. LOADED and EXPANDED replace the activity's playlist, with
	 * repeat reset to OFF. Shuffle is taken from getShuffleMode before the swap, so it reflects
	 * the old playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev647204.app656641.Radio187131.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed against the old playlist before it is replaced. It is true only when a
				// service exists and either has no playlist or matches the old one, which
				// guarantees audioService is non-null where samePlaylist is used below.
				boolean samePlaylist = !(audioService == null
						|| (audioService.getPlaylist() != null
						&& !audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio187131_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistView();
					// A loaded playlist is written back immediately. An expanded one is saved by
					// the manager itself because of SAVE_AFTER_EXPANDING.
					savePlaylist();
					if (samePlaylist) {
						// Set the playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					
					updateNowPlaying();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev647204.app656641.Radio187131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved copy, so the playlist is rebuilt from resources.
				expandPlaylist();
			} else if ("com.mivorio.dev647204.app656641.Radio187131.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean samePlaylist = !(audioService == null
						|| (audioService.getPlaylist() != null
						&& !audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Radio187131_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistView();
					if (samePlaylist) {
						// Set the playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Hidden even when the slot held no playlist, so the spinner cannot stay on after
				// the reply.
				hideRefreshSpinner();
			} else if (!"com.mivorio.dev647204.app656641.Radio187131.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev647204.app656641.Radio187131.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// Enum valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshSpinner();
						break;
					default:
						break;
					}
				}
			}
		}
		
	}

	private void updateControlButtons(boolean playing) {
		// Exactly one of play and pause is visible: pause shows only while the service is playing
		// this screen's playlist.
		boolean playingThis = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingThis) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingThis) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	private boolean isPlayingThisPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.matches(audioService.getPlaylist());
	}
	
	void updateNowPlaying() {
		// Does nothing unless the service is bound and holds this playlist. A position of -1 means
		// unknown and shows 0:00.
		if (audioService != null) {
			if (isPlayingThisPlaylist()) {
				if (audioService.hasCurrentTrack()) {
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						if (currentTimeView != null) {
							// Removing the callback first leaves only one pending tick, however
							// often this method is called.
							currentTimeView.removeCallbacks(progressUpdater);
							currentTimeView.postDelayed(progressUpdater, 1000);
						}
					}
				} else {
					setCurrentTimeText("0:00");
				}
				updateControlButtons(audioService.isPlaying());
			}
		}
	}
	
	private void setTrackTitle(String title) {
		// statusText keeps the last title for onSaveInstanceState and for the checks on the
		// Stopped state and NOW_PLAYING_TEXT_CHANGED.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/** 暂停时让当前时间闪烁. */
	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopBlinking() {
		// The blinker may stop while the time is hidden, so visibility is forced back on.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerPending);
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	private static final String PREFS_NAME = "com.mivorio.dev647204.app656641.AudioActivity";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	
	/**
	 * 1000 × 60 × 60 × 24 = 86,400,000 ms, one day, used as the maximum age of the saved playlist.
	 * It fits in an int before widening.
	 */
	private static final long MILLISECONDS_PER_DAY = 1000 * 60 * 60 * 24;
	
	/**
	 * After the views and list are set up and saved state is restored, the playlist source is
	 * chosen. If the manager is idle and the resources describe an expandable playlist, the saved
	 * copy is loaded. If the playlist is not expandable, it is built synchronously from resources
	 * and shown. If the manager is already busy, only the flags and spinner are restored, and the
	 * playlist arrives later by broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Radio187131_activity_title);
        
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated view keeps the id its own layout gives it.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(Radio187131.this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(Radio187131.this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(Radio187131.this);
		}
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (stationNameRes == -1) {
			stationNameRes = AppInfo.getThemeColor(Radio187131.this);
		}
		
		boolean restoringTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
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

			refreshSpinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Only a launch with no saved state may auto-play track 0.
		firstLoad = savedInstanceState == null;
		
		boolean playlistManagerActiveOrPending = Radio187131_PlaylistManager.isLoadingOrExpanding(this);

		if (!playlistManagerActiveOrPending) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio187131_track_types, R.array.Radio187131_track_files);
			if (playlistExpandable) {
				needsRefresh = true;
				
				// When track info was showing or pending, a max age of 0 is passed; otherwise a
				// saved copy up to one day old is accepted.
				boolean refresh = showingTrackInfo || restoringTrackInfo;
				long maxAge = refresh ? 0 : MILLISECONDS_PER_DAY;
				loadPlaylistWithMaxAge(maxAge);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Radio187131.this);
				builder.path = "Radio187131/radio_playlist_656641_647204_187131";
				builder = builder.fromResources(Radio187131.this,
						R.array.Radio187131_track_files,
						R.array.Radio187131_track_titles,
						R.array.Radio187131_track_descriptions,
						R.array.Radio187131_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				// Only a fresh launch recomputes these flags. After recreation, the values
				// restored from the bundle stand.
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio187131_track_types, R.array.Radio187131_track_files);
				needsRefresh = playlistExpandable;
			}
			
			if (Radio187131_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}
		
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, layout);
        
		// 检查初始旋转
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// Remembers the starting display rotation in lastRotation.
			lastRotation = display.getRotation();
		}

		// 0xffffffff asks applyToolbarTheme for the theme's default colours until a toolbar swatch
		// arrives.
		applyToolbarTheme(0xffffffff); // 使用默认色
	}

	/**
	 * Dialog 2 shows track info and clears showingTrackInfo when closed by OK or back. Its view is
	 * kept in trackInfoView for onPrepareDialog and onSaveInstanceState. Dialog 3 is an
	 * indeterminate progress dialog. Cancelling it cancels the running info task and removes the
	 * dialog so it is built fresh next time.
	 */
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
						public void onClick(DialogInterface dialog, int id) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		case 3: // 获取音轨信息
			ProgressDialog pDialog = new ProgressDialog(this);
			dialog = pDialog;
			pDialog.setMessage(getString(R.string.getting_track_info));
			pDialog.setIndeterminate(true);
			pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}
	
    /**
     * Used for live streams. Success shows the info. Failure records the uri in lastBadHtml, so
     * isNewHtml skips it next time, and still opens the info dialog with empty info.
     */
    final class TrackInfoCallback
    	implements TrackInfoTaskCallback {
    	
    	private Radio187131 activity;
    	protected AudioItem item;
    	
    	TrackInfoCallback(Radio187131 context, 
    			AudioItem track) {
    		activity = context;
    		item = track;
    	}

    	@Override
		public void onTrackInfo(ShoutcastInfo response) {
			activity.showTrackInfo(item, response);
		}

		@Override
		public void trackBad(String error) {
			// 记住无法获取信息的地址, 以免重复请求
			activity.lastBadHtml = item.uri;
			activity.showTrackInfo(item, ShoutcastInfo.empty());
		}
    }

    /**
     * Used for non-live tracks. On failure it only closes the progress dialog through the handler;
     * it neither opens the info dialog nor records the uri.
     */
    final class AssetTrackInfoCallback
    	implements TrackInfoTaskCallback {

    	private Radio187131 activity;
    	protected AudioItem item;

    	AssetTrackInfoCallback(Radio187131 context,
    			AudioItem track) {
    		activity = context;
    		item = track;
    	}

    	@Override
		public void onTrackInfo(ShoutcastInfo response) {
			activity.showTrackInfo(item, response);
		}

		@Override
		public void trackBad(String error) {
			if (handler != null) {
				handler.post(new AssetLoadFailureRunnable(activity, item));
			}
		}
    }

    /**
     * Posted to the handler so that removeDialog runs on the thread that created the handler.
     */
    final class AssetLoadFailureRunnable implements Runnable {
    	private Radio187131 activity;
    	protected AudioItem item;

    	AssetLoadFailureRunnable(Radio187131 context, AudioItem track) {
    		activity = context;
    		item = track;
    	}

    	@Override
    	public void run() {
    		activity.removeDialog(3);
    	}
    }

    final class MissingTrackInfoRunnable implements Runnable {
    	private Radio187131 activity;

    	MissingTrackInfoRunnable(Radio187131 context) {
    		activity = context;
    	}

    	@Override
    	public void run() {
    		activity.removeDialog(3);
    	}
    }
	
	/**
	 * Clears the task and pending item, then on the handler's thread closes the progress dialog,
	 * fills the trackInfo fields and opens dialog 2. With real info, the stream's song title is
	 * appended after a blank line, and a status block lists online state, listeners, peak, maximum
	 * and bitrate. Artist, album and year are always blanked, and the description comes from the
	 * track.
	 */
	void showTrackInfo(final AudioItem track,
			final ShoutcastInfo shoutcastInfo) {
		trackInfoTask = null;
		pendingTrackItem = null;
        if (handler != null) {
    		handler.post(new Runnable() {
    			
    			@Override
        		public void run() {
        			removeDialog(3);

            		// Identity comparison against ShoutcastInfo.empty(), the value the failure
            		// paths pass in.
            		if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            			String newLine = System.getProperty ("line.separator");
            			if (shoutcastInfo.getSongTitle().length() > 0) {
            				trackInfoTitle = track.title
            						+ newLine + newLine
            						+ shoutcastInfo.getSongTitle();
            			} else {
            				trackInfoTitle = track.title;
            			}
            			trackInfoShoutcast = (
            					(shoutcastInfo.status != 0
            							? getString(R.string.metadata_status_online)
            							: getString(R.string.metadata_status_offline))
            					+ newLine
            					+ getString(R.string.metadata_current_listeners,
            							shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners))
                    			+ newLine
                    			+ getString(R.string.metadata_peak_listeners,
                    					shoutcastInfo.peakListeners)
            					+ newLine
            					+ getString(R.string.metadata_max_listeners,
            							shoutcastInfo.maxListeners)
            					+ newLine
                    			+ getString(R.string.metadata_bitrate,
            							shoutcastInfo.bitrate);
            		}
            		else {
            			trackInfoTitle = track.title;
            			trackInfoShoutcast = "";
            		}
            		trackInfoArtist = "";
            		trackInfoAlbum = "";
            		trackInfoYear = "";
            		trackInfoDescription = track.description;
            		
            		// A freshly fetched dialog starts at the top; only a restored dialog reuses a
            		// saved scroll position.
            		trackInfoScrollY = 0;
            		showingTrackInfo = true;
            		showDialog(2);
            		
            		// A failed lookup for a uri not yet recorded is remembered, so a second
            		// request for the same stream opens the dialog without a network call.
            		if ((shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) && isNewHtml(track.uri)) {
            			lastBadHtml = track.uri;
            		}
        		}
    			
    		});
        }
	}
	
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);

		if (dialogId == 2) { // track info dialog
			if (showingTrackInfo && trackInfoView != null) {
        		TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        		if (textView != null) {
        			// An empty title falls back to the track_has_no_title text.
        			if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
        				textView.setText(trackInfoTitle);
        			} else {
        				textView.setText(getString(R.string.track_has_no_title));
        			}
        		}

				View artistLabel = trackInfoView
						.findViewById(R.id.artist_heading);
				View artistDivider = trackInfoView
						.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistLabel != null) {
						artistLabel.setVisibility(View.VISIBLE);
					}
					if (artistDivider != null) {
						artistDivider.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistLabel != null) {
						artistLabel.setVisibility(View.GONE);
					}
					if (artistDivider != null) {
						artistDivider.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				View albumLabel = trackInfoView
						.findViewById(R.id.album_heading);
				View albumDivider = trackInfoView
						.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumLabel != null) {
						albumLabel.setVisibility(View.VISIBLE);
					}
					if (albumDivider != null) {
						albumDivider.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumLabel != null) {
						albumLabel.setVisibility(View.GONE);
					}
					if (albumDivider != null) {
						albumDivider.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}

				View yearLabel = trackInfoView
						.findViewById(R.id.year_heading);
				View yearDivider = trackInfoView
						.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearLabel != null) {
						yearLabel.setVisibility(View.VISIBLE);
					}
					if (yearDivider != null) {
						yearDivider.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearLabel != null) {
						yearLabel.setVisibility(View.GONE);
					}
					if (yearDivider != null) {
						yearDivider.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}

                View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                	if (shoutcastLabel != null) {
                		shoutcastLabel.setVisibility(View.VISIBLE);
                	}
                	if (shoutcastDivider != null) {
                		shoutcastDivider.setVisibility(View.VISIBLE);
                	}
                	if (shoutcastView != null) {
                		shoutcastView.setText(trackInfoShoutcast);
                		shoutcastView.setVisibility(View.VISIBLE);
                	}
                } else {
                	if (shoutcastLabel != null) {
                		shoutcastLabel.setVisibility(View.GONE);
                	}
                	if (shoutcastDivider != null) {
                		shoutcastDivider.setVisibility(View.GONE);
                	}
                	if (shoutcastView != null) {
                		shoutcastView.setVisibility(View.GONE);
                	}
                }

                View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                	if (descriptionLabel != null) {
                		descriptionLabel.setVisibility(View.VISIBLE);
                	}
                	if (descriptionDivider != null) {
                		descriptionDivider.setVisibility(View.VISIBLE);
                	}
                	if (descriptionView != null) {
                		descriptionView.setText(trackInfoDescription);
              			descriptionView.setVisibility(View.VISIBLE);
              			
              			// 恢复对话框滚动状态
              			final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text has been laid out,
                            // restoring the position saved in onSaveInstanceState, or 0 after a
                            // fresh fetch.
                            scrollView.post(new Runnable() {
                            	@Override
                                public void run() {
                                	scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                	}
                } else {
                	if (descriptionLabel != null) {
                		descriptionLabel.setVisibility(View.GONE);
                	}
                	if (descriptionDivider != null) {
                		descriptionDivider.setVisibility(View.GONE);
                	}
                	if (descriptionView != null) {
                		descriptionView.setVisibility(View.GONE);
                	}
                }
			}
		} else if (dialogId == 3) { // 获取音轨信息对话框
			AudioItem track = pendingTrackItem;
			if (track != null) {
				// Live streams query the remote uri, unless it is the uri that failed last time;
				// then the dialog opens at once with empty info.
				if (track.trackType.isLiveStream()) { // 直播流
					if (isNewHtml(track.uri)) {
						pendingTrackItem = track;
						TrackInfoCallback callback =
								new TrackInfoCallback(this, track);
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[] {track.uri});
					}
					else {
						showTrackInfo(track, ShoutcastInfo.empty());
					}
				}
				else {
					// Non-live tracks use the asset task for bundled assets and the remote task
					// otherwise.
					pendingTrackItem = track;
					AssetTrackInfoCallback callback =
							new AssetTrackInfoCallback(this, track);
					if(track.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
						trackInfoTask = assetTask;
                        try {
                        	String uri = track.uri;
                        	String folder = playlist != null ? playlist.folder : null;
                        	// A set folder prefixes the asset path: folder "music" and uri "a.mp3"
                        	// open "music/a.mp3".
                        	if (folder != null && !"".equals(folder)) {
                        		uri = folder + "/" + uri;
                        	}
	  						assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(uri)});
                        } catch (IOException e) {
                        	// The asset could not be opened, so the request is dropped and the
                        	// progress dialog closed through the handler.
                        	e.printStackTrace();
                        	trackInfoTask = null;
                        	pendingTrackItem = null;
                    		if (handler != null) {
                        		handler.post(
                        				new AssetLoadFailureRunnable(Radio187131.this,
                        						track));
                    		}
                        }
					}
					else {
						RemoteTrackInfoTask infoTask = new RemoteTrackInfoTask(callback);
						trackInfoTask = infoTask;
  						infoTask.execute(new String[] {track.uri});
					}
				}
			}
			else {
        		// With no pending track there is nothing to fetch, so only the progress dialog is
        		// closed.
        		if (handler != null) {
            		handler.post(new MissingTrackInfoRunnable(Radio187131.this));
        		}
			}
		}
	}
	
    /**
     * True for any non-null uri other than the last failed one; null never counts as new.
     */
    private boolean isNewHtml(String html) {
    	return html != null && !html.equals(lastBadHtml);
    }
	
	private TextView titleView;
	private TextView currentTimeView;
	
	/**
	 * Each tick flips currentTimeView between visible and invisible, and blinkOn records the state
	 * for the next tick. It is started when playback pauses on this playlist and stopped on other
	 * states and in onStop.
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
	private boolean blinkOn = false;
	
	private String statusText;
	
	/**
	 * Reads the play mode, binds AudioService with a START intent unless a bind is already done or
	 * pending, and registers each of the three receivers once. The null checks pair with onStop,
	 * which unregisters and nulls them. updateNowPlaying then refreshes the controls in case the
	 * service is already connected.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		// 检查配置偏好, 首选播放模式.
		playerType = PodcastPreferences.getPlayMode(this);

		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			
			Intent myIntent = new Intent("com.mivorio.dev647204.app656641.audio.action.START", null, this, AudioService.class);
			// 3 is the same player type that this class writes into audioService.playerType
			// everywhere.
			myIntent.putExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 3);
			bindService(myIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		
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
			IntentFilter filter = new IntentFilter("com.mivorio.dev647204.app656641.Radio187131.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev647204.app656641.Radio187131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev647204.app656641.Radio187131.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev647204.app656641.Radio187131.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev647204.app656641.Radio187131.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
		
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		
		updateNowPlaying();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return from the stopped state, an EXPANDED status rebuilds the list and a SAVED
		// status reloads the saved copy with a one-day limit. Other statuses leave the list as it
		// is.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio187131_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(MILLISECONDS_PER_DAY);
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels an info fetch still in flight so its callback does not reach this destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	@Override
	protected void onUserLeaveHint() {
	}
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;

	/**
	 * Stops the progress tick and blinking while leaving the time visible. It then saves an
	 * expandable playlist unless the manager is already saving or expanding, cancels the cache
	 * sync task, unbinds the service, unregisters the receivers and drops the title and seek-bar
	 * references.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (seekBar != null) seekBar.removeCallbacks(progressUpdater);
		if (currentTimeView != null) currentTimeView.removeCallbacks(progressUpdater);
		if (blinker != null) blinker.stop();
		if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);
		
		if (playlistExpandable) {
			if (!Radio187131_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		
		if (runningTask != null) {
			runningTask.cancel(true);
			runningTask = null;
		}
		
		// A still-pending bind is unbound too. Resetting both flags lets the next onStart bind
		// again.
		if (serviceBound || serviceBindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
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
		
		titleView = null;
		seekBar = null;
		
		hideRefreshSpinner();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		savePlaylistState();

		retainingInstance = false;
	}
	
	/**
	 * Stores the first fully visible row for refreshPlaylistView to scroll back to; -1, meaning no
	 * fully visible row, becomes 0. The playlist state and current index are stored as well. All
	 * of these go into the activity's own getPreferences file, separate from PREFS_NAME.
	 */
	private void savePlaylistState() {
        if (layoutManager != null) {
        	int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        	if (listIndex == -1) {
        		listIndex = 0;
        	}
        	SharedPreferences settings = getPreferences(MODE_PRIVATE);
        	if (settings != null) {
        		SharedPreferences.Editor editor = settings.edit();
        		if (editor != null) {
        			editor.putInt("listIndex", listIndex);
        			if (playlist != null) {
        				String state = playlist.state.name();
        				editor.putString("playerState", state);
        				int currentTrack = playlist.getCurrentIndex();
        				editor.putInt("currentTrack", currentTrack);
        			}
        			editor.commit();
        		}
        	}
        }
	}
	
	/**
	 * For share, a service with a current track supplies its now-playing text unless that text
	 * equals the no_track placeholder. The uri follows when the track shows urls. Without a
	 * current track in the service, the playlist's current item goes through describeNowPlaying.
	 * The app name is the last fallback.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // 处理菜单选中动作
        int itemId = item.getItemId();
        boolean handled = false;
		switch (itemId) {
		case R.id.share:
			handled = true;
			String nowPlaying = "";
			if (audioService != null && audioService.hasCurrentTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
					nowPlaying = getString(R.string.listening_to, title);
				}
				AudioItem track = audioService.getCurrentItem();
				if (track != null) {
					if (track.showsUrl()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += track.uri;
					}
				}
			} else {
				if (playlist != null) {
					int trackNum = playlist.getCurrentIndex();
					if (trackNum != -1) {
						nowPlaying = describeNowPlaying(playlist
								.getCurrentItem());
					}
				}
			}
			if (nowPlaying.length() == 0) {
				nowPlaying = getString(R.string.listening_to,
						AppInfo.getAppName(Radio187131.this, stationNameRes));
			}
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, ""
					+ nowPlaying);
			startActivity(intent);
			break;
		case R.id.refresh:
			// The scroll position is saved first so the rebuilt list returns to the same row.
			handled = true;
			savePlaylistState();
			expandPlaylist();
			break;
		case R.id.stop:
			handled = true;
			if (audioService != null) {
				Intent myIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(myIntent);
			}
			break;
		// handled stays false for both shuffle items, so super.onOptionsItemSelected also runs for
		// them.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		// The repeat items count as handled only when a playlist exists.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				handled = true;
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				handled = true;
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				handled = true;
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			break;
		case R.id.goto_current_track:
			handled = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		}
		
		return handled || super.onOptionsItemSelected(item);
	}
	
	private CacheSyncTask runningTask;

	/**
	 * Reconciles cache records with the playlist in the background. A record marked cached is
	 * reset to not downloaded when caching is off or its file is missing. With the service bound,
	 * queued items download if auto-download is on, PLAYING or STREAMING marks on other tracks
	 * become STOPPED, and the current track is marked from the service's state. The activity field
	 * is read at every step, so it must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		Radio187131 activity;
		
		@Override
		protected final Object doInBackground(Object[] args) {
			boolean changed = false;
			
			if (activity.playlist != null && activity.cacheService != null) {
				boolean cachingEnabled = CachePreferences.isCachingEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				
				if (activity.audioService != null) {
					boolean samePlaylist
							= activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentTrack = samePlaylist
							? activity.audioService.getCurrentItem()
									: AudioItem.empty();
					final int count = activity.playlist.size();
					// The loop checks isCancelled on every item, so onStop's cancel ends it early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							boolean isCurrentTrack = item.matches(currentTrack);
							if (activity.cacheService.contains(fromUri)) {
								CacheItem cached = activity.cacheService.getItem(fromUri);
								// Example: with caching off, a cached record is reset even if the
								// file exists. With caching on, it is reset only when the file is
								// gone.
								if (cached.cached && !(cachingEnabled && activity.isCachedFileOnDisk(fromUri))) {
									activity.cacheService.setDownloaded(fromUri, false);
									changed = true;
								}
								CacheItem.CacheState status = cached.state;
								if (autoDownload && status == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.trackType.isLiveStream()) {
										activity.cacheService.download(item.uri, false, false);
									}
								}
								else if ((status == CacheItem.CacheState.PLAYING
										|| status == CacheItem.CacheState.STREAMING)
										&& (!samePlaylist || !isCurrentTrack)) {
									activity.cacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// Only the service's current track is marked: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (samePlaylist && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setState(fromUri, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else {
										activity.cacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (activity.audioService.isPaused()) {
									activity.cacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					final int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							if (activity.cacheService.contains(fromUri)
									&& activity.cacheService.getItem(fromUri).cached
									&& !(cachingEnabled && activity.isCachedFileOnDisk(fromUri))) {
								activity.cacheService.setDownloaded(fromUri, false);
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.cacheService;
			}
			
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean b = (Boolean) result;
			// A cancelled task makes no UI change, even if it finished its loop; otherwise the
			// list is redrawn only when some record changed.
			if (!isCancelled()) {
				if (b.booleanValue()) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter =
								activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}
	
	@Override
	public void onClick(View view) {
		// Play hands this playlist to the service and starts the current index, or 0 when there is
		// no playlist. Prev and next go to the service only when it holds this playlist; otherwise
		// they move the local index and redraw the list without starting playback.
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) { // 播放
	            if (audioService != null) {
	            	audioService.setPlaylist(playlist);
	            	audioService.playerType = 3;
					Intent myIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					myIntent.putExtra("com.mivorio.dev647204.app656641.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					myIntent.putExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 3);
					startService(myIntent);
				}
	        } else if (id == R.id.pause) { // 暂停
	            if (audioService != null) {
					Intent myIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(myIntent);
				}
	        } else if (id == R.id.stop) { // 停止
	            if (audioService != null) {
					Intent myIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(myIntent);
				}
	        } else if (id == R.id.prev) { // 上一首
	        	if (isPlayingThisPlaylist()) {
					Intent myIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(myIntent);
	        	}
	        	else {
	        		if (playlist != null) {
	        			playlist.previous();
    		        	RecyclerView.Adapter adapter = recyclerView.getAdapter();
    					if (adapter != null) {
    						adapter.notifyDataSetChanged();
    					}
	        		}
	        		else {
						Toast.makeText(Radio187131.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        		}
	        	}
	        } else if (id == R.id.next) { // 下一首
	        	if (isPlayingThisPlaylist()) {
					Intent myIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(myIntent);
	        	}
	        	else {
	        		if (playlist != null) {
	        			playlist.advance(Playlist.AdvanceReason.MANUAL);
    		        	RecyclerView.Adapter adapter = recyclerView.getAdapter();
    					if (adapter != null) {
    						adapter.notifyDataSetChanged();
    					}
	        		}
	        		else {
						Toast.makeText(Radio187131.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        		}
	        	}
	        } else if (id == R.id.indicator_shuffle) {
	        	// Shuffle toggles between SEQUENTIAL and SHUFFLE and announces the new state with
	        	// a toast.
	        	Playlist.ShuffleMode shuffleMode = getShuffleMode();
	        	if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
	        		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
	        	} else {
	        		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	        	}
	        } else if (id == R.id.indicator_repeat) {
				// A missing playlist or repeat mode counts as OFF. Taps then cycle OFF, ONE_TRACK,
				// ALL_TRACKS and back to OFF.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
						? playlist.repeatMode : Playlist.RepeatMode.OFF;

				switch (repeatMode) {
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
	public void onItemClick(int itemIndex) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (itemIndex >= 0) {
			playTrackAt(itemIndex);
		}
	}

	/**
	 * Created with the activity on the main thread. The info callbacks post dialog changes through
	 * it.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Shows the position once, then reposts itself every 1000 ms while the service is playing; a
	 * position of -1 shows 0:00. The seek bar is the posting view when present, otherwise
	 * currentTimeView, and onStop removes the callback from both.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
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
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Ignores every broadcast unless the service holds this playlist. STATE_CHANGED updates the
	 * title, buttons, blinking and progress for the new state, then redraws the list.
	 * POSITION_CHANGED moves the seek bar and time. NOW_PLAYING_TEXT_CHANGED sets the title. ERROR
	 * shows its message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			//
			// Ignore all events for other playlists
			//
			if (isPlayingThisPlaylist()) {
				if ("com.mivorio.dev647204.app656641.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.STATE");
					intent.getIntExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 0);
					// Unknown state names are dropped before valueOf, which would throw on them.
					if (!AudioService.PlaybackState.isName(stateName)) return;
					switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Preparing: // 准备中
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updateControlButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped: // 停止
						resetProgress();
						updateControlButtons(false);
						stopBlinking();
						// After a stop the title is cleared, unless it already shows the no_track
						// text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing: // 播放中
						updateNowPlaying();
						updateControlButtons(true);
						stopBlinking();
						break;
					case Paused: // 暂停中
						updateControlButtons(false);
						startBlinking();
						break;
					default:
						break;
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev647204.app656641.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int seekPos = intent.getIntExtra("com.mivorio.dev647204.app656641.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormatter.format(seekPos));
					} else {
						int seekPos = intent.getIntExtra("com.mivorio.dev647204.app656641.extra.SEEK_POSITION", 0);
						setCurrentTimeText(TimeFormatter.format(seekPos));
					}
				} else if ("com.mivorio.dev647204.app656641.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no_track placeholder. While the service is stopped,
					// new text is blanked unless the title currently shows no_track.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else {
						if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								nowPlayingText = "";
							}
						}
					}

					setTrackTitle(nowPlayingText);
				} else if (!"com.mivorio.dev647204.app656641.broadcast.TRACK_CHANGED".equals(action)
						&& "com.mivorio.dev647204.app656641.broadcast.ERROR".equals(action)) {
					String error = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.ERROR_MESSAGE");
					if (error != null) {
						setTrackTitle(error);
					}
				}
				
			}
		}
		
	}
	
	private int lastRotation = -1;

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName arg0, IBinder binder) {
			
			// audioService may be null after this line, and the code below checks for that.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			
			// Set up the control buttons to match the service state
			updateNowPlaying();
            
            if (audioService != null) {
            	if (isPlayingThisPlaylist()) {
            		if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
	                	startBlinking();
            		}
            	}
            }
            
            // A service with no playlist, or an empty one, gets this screen's playlist. A matching
            // service playlist replaces the local one, so activity, adapter and service share one
            // object.
            if (playlist != null && audioService != null) {
            	Playlist servicePlaylist = audioService.getPlaylist();
	            if (servicePlaylist == null || servicePlaylist.size() == 0) {
	            	// Set the playlist
	            	audioService.setPlaylist(playlist);
	            	audioService.playerType = 3;
		    		audioService.setAutoPlay(false);
	            }
	            else {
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
            	
            	// Applies the same first-launch auto-play rule as refreshPlaylistView, whichever
            	// of the two runs first with both a playlist and a service.
            	if (firstLoad) {
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrackAt(0);
                    }
                    firstLoad = false;
            	}
            }
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only serviceBound is cleared. serviceBindRequested stays set, so onStart does not
			// bind again until onStop resets both flags.
			serviceBound = false;
		}
	};

	// 缓存服务连接
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName arg0, IBinder binder) {
			
			// Opens this screen's cache file as soon as the service connects.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			
			cacheService.openCache("Radio187131_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// cacheService keeps its last reference; only cacheBound and cacheLoader are reset.
			cacheBound = false;
			cacheLoader = null;
		}
	};
}
