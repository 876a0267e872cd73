/*
 * Runs a radio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and turns taps and context-menu picks into Intents for the playback, cache,
 * ringtone and playlist-manager services. Playback goes through AudioService, which is bound in
 * onStart and unbound in onStop; the broadcast receivers for AudioService, SetRingtoneService and
 * Radio187100_PlaylistManager are registered and unregistered in the same two callbacks. mPlaylist
 * and the service's playlist are kept in step by the connection callback and syncServicePlaylist,
 * so a reload keeps the service's current track. Track info is fetched by background tasks that
 * feed two managed dialogs, and the dialog text is saved and restored across recreation.
 * Permission requests park the sound type and item index in fields so the action can resume in
 * onRequestPermissionsResult or onActivityResult.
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

/**
 * Serves as click listener for the play, pause and stop buttons and as item-click and context-menu
 * listener for PlaylistAdapter; updateAdapter passes this activity into the adapter constructor in
 * all three roles.
 */
public class Radio187100 extends MivorioActivity implements View.OnClickListener,
        	PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	
	private static boolean sFirstLaunch = true;
	/**
	 * Shared by every instance of the activity; isParentReachable asks it about the "material"
	 * key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	
	/**
	 * Request codes for the storage permission. They also select the sound type in
	 * requestStoragePermission and onRequestPermissionsResult, so they must stay distinct from
	 * each other and from REQUEST_WRITE_SETTINGS, which only onActivityResult checks.
	 */
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;
	
	// Dialog IDs
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * IDs for showDialog and removeDialog. onCreateDialog and onPrepareDialog switch on these two
	 * values, and preparing the progress dialog is what starts the track info fetch.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	// Context menu group IDs
	private static final int MENUGROUP_SET_RINGTONE           =  1;
	/**
	 * Context menu group IDs. The item ID of each entry holds the playlist position, so
	 * onContextItemSelected switches on the group and uses the item ID as the index.
	 * onCreateItemContextMenu adds only the track info, ringtone, notification, alarm and share
	 * groups.
	 */
	private static final int MENUGROUP_SET_NOTIFICATION_SOUND =  2;
	private static final int MENUGROUP_SET_ALARM_SOUND        =  3;
	private static final int MENUGROUP_SHARE                  =  4;
	private static final int MENUGROUP_TRACK_INFO             =  6;
	private static final int MENUGROUP_DOWNLOAD_MP3           = 11;
	private static final int MENUGROUP_CACHE_FILE             = 12;
	private static final int MENUGROUP_DELETE_CACHED_FILE     = 13;
	private static final int MENUGROUP_PLAY_TRACK             = 14;
	private static final int MENUGROUP_RESUME_TRACK           = 15;
	private static final int MENUGROUP_PAUSE_TRACK            = 16;
	private static final int MENUGROUP_STOP_TRACK             = 17;
	private static final int MENUGROUP_SKIP_TRACK             = 18;
	private static final int MENUGROUP_DELETE_MP3             = 19;

	/**
	 * Opened by cacheConnection as soon as the cache service connects.
	 */
	private static final String STREAM_CACHE_FILENAME = "Radio187100_cache.dat";
	
	/**
	 * 24 * 3600 * 1000 = 86,400,000 milliseconds, which fits in an int. It is widened to long and
	 * passed to startPlaylistLoad as the maximum age of the saved playlist.
	 */
	private static final int AUDIO_PLAYLIST_MAX_AGE_MILLISECS     = 24*3600*1000;	// 24 hours
    
    /**
     * Set from onToolbarSwatchReady and applied as the background of the music controls.
     */
    private int mControlsBackgroundColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved in
     * onSaveInstanceState, and the stop handling compares it with the no_track string.
     */
    private String mStatusText;
    /**
     * Null until the connection callback runs and again after onDestroy, so callers either check
     * it or go through isPlayingThisPlaylist first.
     */
    private AudioService audioService;
    private AudioServiceReceiver mAudioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set by cacheConnection. When it is null, the download and delete menu entries start
     * AudioCacheService with an Intent instead of calling it directly.
     */
    private AudioCacheService mAudioCacheService;
    private SetRingtoneReceiver mSetRingtoneReceiver;
    private PlaylistManagerReceiver mPlaylistManagerReceiver;
    /**
     * Cancelled with interruption and cleared in onStop.
     */
    private CacheSyncTask mCacheSyncTask;
    /**
     * Inflated in onCreateDialog for the track info dialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads the scroll position of its scroll view.
     */
    private View mTrackInfoView;
    
    // Data for track info dialog.
    int mTrackInfoScrollY;
    /**
     * Dialog texts, filled by applyTrackInfo or by the TrackInfoListener in onPrepareDialog. They
     * are saved in onSaveInstanceState and restored in onCreate so the dialog can be rebuilt after
     * recreation.
     */
    String mTrackInfoTitle;
    String mTrackInfoAlbum;
    String mTrackInfoArtist;
    String mTrackInfoYear;
    String mTrackInfoShoutcast;
    String mTrackInfoDescription;
    /**
     * Item whose info is being fetched. It is non-null while the progress dialog waits, and it is
     * saved as a Parcelable so onCreate can tell that a fetch was in progress.
     */
    AudioItem pendingTrackItem;
    /**
     * Running fetch. It is cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Records a live-stream URI whose lookup returned no server info. onPrepareDialog skips the
     * network lookup for that same URI and shows the dialog at once.
     */
    volatile String lastBadHtml;
    
    /**
     * True when the track resources can be expanded. It decides whether onCreate loads through the
     * playlist manager, whether onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean mPlaylistIsExpandable;
    /**
     * Set only on a fresh create with no saved state. It is consumed once by updateAdapter or the
     * connection callback, whichever first sees both a playlist and a bound service.
     */
    private boolean mAutoPlayPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
     */
    private boolean mRetainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager mLayoutManager;
    /**
     * Refresh menu item, kept only while mNeedRefreshAction is set; null until onCreateOptionsMenu
     * runs.
     */
    private MenuItem mRefreshItem;
    /**
     * Records that showRefreshProgress ran before the menu existed, so that onCreateOptionsMenu
     * can replay it.
     */
    private boolean mStartProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry or removes it.
     */
    private boolean mNeedRefreshAction;
    /**
     * True while the track info dialog should be shown. onPrepareDialog fills the dialog only when
     * it is set, and both dialog buttons clear it.
     */
    boolean mShowingTrackInfo;
    private Playlist mPlaylist;
    private CacheHelper mCacheHelper;
    
	// Views we need to remember and use every now and then.
    private SeekBar mSeekBar;
    /**
     * Lazily looked-up views. mSeekBar is looked up only in resetProgress. playTrack and onStop
     * drop mTrackTitleView, and onStop drops mSeekBar, so the next use finds them again.
     */
    private TextView mCurrentTimeView;
    private TextView mTrackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    
    /**
     * -1 means not read yet; onCreate fills it from AppInfo.getThemeColor, and the share fallback
     * text uses it to get the app name.
     */
    int themeIndex = -1;
	
	// Pending location for some commands that may have triggered a request to obtain permission
	private int mPendingRingtoneType = -1;
	/**
	 * A value of -1 in either field means nothing is pending. Both are set before a permission
	 * dialog or request and return to -1 when the request completes, is declined or is cancelled.
	 */
	private int mPendingItemIndex = -1;
	
    /**
     * Refreshed in onStart from PodcastPreferences.getPlayMode.
     */
    private PlayerType mPlayerType = PlayerType.STREAM;
    /**
     * Single Toast reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast mToast = null;
    /**
     * Initial colors, replaced by applyColors from onCreate and onToolbarSwatchReady.
     */
    private int textColor = -536870913;
    private int accentColor = -536870913;
    /**
     * This pair keeps onStart from calling bindService again while a bind is still outstanding,
     * and tells onStop whether unbindService is needed.
     */
    private boolean mServiceBound = false;
    private boolean mServiceBindRequested = false;
    /**
     * With these false, onCreateItemContextMenu leaves out the ringtone, notification and alarm
     * entries, and onContextItemSelected ignores those groups; sharing is on by default.
     */
    private boolean mRingtoneEnabled = false;
    private boolean mNotificationEnabled = false;
    private boolean mAlarmEnabled = false;
    private boolean mShareContextEnabled = true;
    private boolean mShareEnabled = true;
    /**
     * Phase of the blink cycle, flipped on every BlinkTimer tick.
     */
    private boolean mBlinkOn = false;
    /**
     * Created with the activity and so bound to the looper of the thread that constructs it. Fetch
     * callbacks post their dialog work here.
     */
    private final Handler mHandler = new Handler();
	/**
	 * Display rotation read in onCreate.
	 */
	private int mRotation = -1;

    private ServiceConnection mAudioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
        	// Assumes the service returns a ServiceBinder. audioService may still come back null,
        	// and refreshPlaybackUi and the checks below allow for that.
        	audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
        	mServiceBound = true;
        	refreshPlaybackUi();
        	// Resumes blinking when the service is already paused on this playlist, so
        	// reconnecting shows the paused state straight away.
        	if (audioService != null && isPlayingThisPlaylist()
        			&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        		startBlinking();
        	}
        	// Playlist handover. If the service holds a non-empty list that matches ours, the
        	// activity adopts the service's object so the current index and state carry over. If
        	// the service has no list or an empty one, it is given ours. A non-matching non-empty
        	// list is left alone.
        	if (mPlaylist != null && audioService != null) {
        		Playlist serviceList = audioService.getPlaylist();
        		if (serviceList != null && serviceList.size() != 0) {
        			if (mPlaylist.matches(serviceList)) {
        				// Take over the service's playlist so the current track state is kept.
        				mPlaylist = serviceList;
        				// The value 3 is written to playerType at every point where this class
        				// hands a playlist to the service, and autoplay is turned off each time.
        				audioService.playerType = 3;
        				audioService.setAutoPlay(false);
        				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        				if (adapter != null) {
        					adapter.setPlaylist(serviceList);
        				}
        			}
        		} else {
        			audioService.setPlaylist(mPlaylist);
        			audioService.playerType = 3;
        			audioService.setAutoPlay(false);
        		}
        		// The first track is played only when the service is stopped, or is paused on a
        		// different playlist. A paused copy of this playlist is left alone so it can be
        		// resumed. The flag is cleared either way, so autoplay fires at most once.
        		if (mAutoPlayPending) {
        			boolean playlistIsSame = mPlaylist.matches(audioService.getPlaylist());
        			if (audioService.isStopped() ||
        					(audioService.isPaused() && !playlistIsSame)) {
        				playTrack(0);
        			}
        			mAutoPlayPending = false;
        		}
        	}
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
        	// Only mServiceBound is cleared here. mServiceBindRequested stays set, so onStart does
        	// not bind again until onStop has unbound and reset both flags.
        	mServiceBound = false;
        }
    };
    
	/**
	 * Service connection ending up setting this for us (cache service).
	 */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
        	// The cache file is opened right after the service reference is taken, before any menu
        	// action or CacheSyncTask can query the cache.
        	mAudioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
        	cacheBound = true;
        	mAudioCacheService.openCache(STREAM_CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
        	cacheBound = false;
        	mCacheHelper = null;
        }
    };
    
    // Toggles the visibility of the current time while paused.
    private BlinkTimer mBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
        	// Applies the current phase and then flips it. mBlinkOn starts false, so the first
        	// tick hides the time, the next shows it, and so on. stopBlinking forces the view
        	// visible but leaves the phase as it is.
        	if (mCurrentTimeView != null) {
        		if (mBlinkOn) {
        			mCurrentTimeView.setVisibility(View.VISIBLE);
        		} else {
        			mCurrentTimeView.setVisibility(View.INVISIBLE);
        		}
        		mBlinkOn = !mBlinkOn;
        	}
        }
    });
    
    // Updates the seek bar and current time once a second while playing.
    private Runnable mProgressUpdater = new Runnable() {
        @Override
        public final void run() {
        	if (audioService != null) {
        		if (mSeekBar != null) {
        			// -1 from getPosition means there is no position. It is still passed to
        			// setProgress, where ProgressBar clamps it into its range, and the label shows
        			// 0:00.
        			int seekPosition = audioService.getPosition();
        			if (seekPosition != -1) {
        				mSeekBar.setProgress(seekPosition);
        				setCurrentTime(TimeFormatter.format(seekPosition));
        			} else {
        				mSeekBar.setProgress(seekPosition);
        				setCurrentTime("0:00");
        			}
        			// Reschedules only while the service is playing, so the loop ends by itself on
        			// pause or stop. It posts itself on whichever view is available, so cancelling
        			// it needs removeCallbacks on both views, as onStop does.
        			if (audioService.isPlaying()) {
        				mSeekBar.postDelayed(mProgressUpdater, 1000L);
        			}
        		} else {
        			// Without a seek bar, only the time label is updated and the loop runs on
        			// mCurrentTimeView instead.
        			int seekPosition = audioService.getPosition();
        			if (seekPosition != -1) {
        				setCurrentTime(TimeFormatter.format(seekPosition));
        			} else {
        				setCurrentTime("0:00");
        			}
        			if (audioService.isPlaying()) {
        				mCurrentTimeView.postDelayed(mProgressUpdater, 1000L);
        			}
        		}
        	}
        }
    };

	// Private Methods
    private String buildNowPlayingText(AudioItem item) {
    	// For example, title "Song", artist "Band", no album and year "1999" give "Song (Band,
    	// 1999)". A web URI is appended after a space. With no title the URI alone is used, and
    	// with neither the inner text is empty. A non-empty result is wrapped in
    	// R.string.listening_to; an empty one is returned as an empty string.
    	String result = "";
    	if (item != null) {
    		result = item.title;
    		if (result != null && result.length() > 0) {
	    		String iceTitle = item.artist;
	    		String iceAlbum = item.album;
	    		String iceYear  = item.year;
	    		// Despite its name, iceTitle holds the artist. Parentheses are added only when at
	    		// least one of artist, album or year is non-empty, and first tracks whether a ", "
	    		// separator is needed. For example, an empty artist with album "Live" and year
	    		// "2001" gives "Title (Live, 2001)".
	    		boolean showingIceInfo =
	    				(iceTitle != null && iceTitle.length() > 0) ||
	    				(iceAlbum != null && iceAlbum.length() > 0) ||
	    				(iceYear != null && iceYear.length() > 0);
    		   	if (showingIceInfo) {
    		   		boolean first = true;
    		   		result += " (";
    		   		if (iceTitle != null && iceTitle.length() > 0) {
    		   			first = false;
    		   			result += iceTitle;
    		   		}
    		   		if (iceAlbum != null && iceAlbum.length() > 0) {
        		   		if (first) {
        		   			first = false;
        		   			result += iceAlbum;
        		   		} else {
        		   			result += ", " + iceAlbum;
        		   		}
        		   	}
        		   	if (iceYear != null && iceYear.length() > 0) {
        		   		if (first) {
        		   			first = false;
        		   			result += iceYear;
        		   		} else {
        		   			result += ", " + iceYear;
        		   		}
    		   		}
        		   	result += ")";
    		   	}
	    		// The item's uri goes after the parenthesised part, separated by a space, for
	    		// example "Song (Band) " followed by the uri.
	    		if (item.showsUrl()) {
	                if (result.length() > 0) {
	                    result += " ";
	                }
	    			result += item.uri;
	    		}
    		} else {
    			// Without a title, the uri alone is used and showsUrl is not consulted; null or
    			// empty uri leaves the inner text empty.
    			String fileName = item.uri;
    			if (fileName != null && fileName.length() > 0) {
    				result = item.uri;
    			} else {
    				result = "";
    			}
    		}
    	}
    	
    	// Now wrap the description in "Listening to:"
    	return result.length() > 0 ? getString (R.string.listening_to, result) : "";
    }
    
	// We need to request write_external_storage permission
    private void requestStoragePermission(final int ringtoneType, final int itemIndex) {
    	// The pending values are stored first because the dialog callbacks and
    	// onRequestPermissionsResult receive only a request code and need the item index from
    	// here.
    	mPendingRingtoneType = ringtoneType;
    	mPendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale is due, an explanation dialog is shown first.
            // Only the positive button goes on to the system request; the negative button, any
            // other button and cancelling all clear the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            	showPermissionDialog(getString(R.string.file_save_permission_request),
            			new DialogInterface.OnClickListener() {
            				@Override
            				public void onClick(DialogInterface dialog, int which) {
            	                switch (which) {
				                    case DialogInterface.BUTTON_POSITIVE: {
										// The request code is mPendingRingtoneType, one of the
										// REQUEST_WRITE_EXTERNAL_STORAGE_* values, so
										// onRequestPermissionsResult can map it back to a
										// RingtoneManager type.
										ActivityCompat
												.requestPermissions(Radio187100.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
														mPendingRingtoneType);
                                        break;
                                    }
				                	case DialogInterface.BUTTON_NEGATIVE: {
				                    	mPendingRingtoneType = -1;
				                    	mPendingItemIndex = -1;
				                        break;
				                	}
				                    default: {
				                    	mPendingRingtoneType = -1;
				                    	mPendingItemIndex = -1;
				                        break;
                                    }
            	                }
            				}
            			},
            			new DialogInterface.OnCancelListener() {
            				@Override
            				public void onCancel(DialogInterface dialog) {
            					mPendingRingtoneType = -1;
            					mPendingItemIndex = -1;
            				}
            			});
            } else {
                // No rationale is needed, so the system prompt opens directly. The pending values
                // stay set until onRequestPermissionsResult.
                ActivityCompat.requestPermissions(Radio187100.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
    		// Permission already granted, go for it
    		switch (ringtoneType) {
	    		case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
	    			setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
	    			break;
	    			
	    		case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
	    			setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
	    			break;
	    			
	    		case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
	    			setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
	    			break;
	    			
	    		default:
	    			break;
    		}
        	mPendingRingtoneType = -1;
        	mPendingItemIndex = -1;
        }
    }
    
	/**
	 * Starts loading a playlist in another service.
	 * @param mMaxAgeMillisecs Maximum age (in milliseconds) of the saved playlist.
	 */
	private void startPlaylistLoad(long mMaxAgeMillisecs) {
		// Explicit LOAD Intent for the playlist manager service. The file name
		// Radio187100_playlist.json is the same one used by savePlaylist and expandPlaylist, so
		// all three work on one saved file.
		Intent loadIntent = new Intent(
				"com.mivorio.dev647204.app656641.Radio187100.PlaylistManager.action.LOAD",
					null, Radio187100.this, Radio187100_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", "Radio187100_playlist.json");
		// onCreate passes 0 here instead of a day when a track info dialog was showing or pending;
		// onRestart always passes a day.
		loadIntent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.MAX_AGE_MILLISECS",
				mMaxAgeMillisecs);
		startService(loadIntent);
	}

   	/**
   	 * Clears the fetch state at once, then does the dialog work in a Runnable posted to mHandler,
   	 * the same pattern the TrackInfoListener in onPrepareDialog follows.
   	 */
   	void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
    	trackInfoTask = null;
    	pendingTrackItem = null;
    	if (mHandler != null) {
    		mHandler.post(new Runnable() {
								@Override
								public void run() {
    								// removeDialog destroys the managed progress dialog instead of
    								// only hiding it.
    								removeDialog(DIALOG_GETTING_TRACK_INFO);
            	            		applyTrackInfo(item, shoutcastInfo);
								    // The scroll position is reset so a new dialog starts at the
								    // top. mShowingTrackInfo must be true before showDialog,
								    // because onPrepareDialog fills the view only when it is set.
								    mTrackInfoScrollY = 0;
								    mShowingTrackInfo = true;
								    showDialog(DIALOG_TRACK_INFO);
								    // When the lookup returned nothing, the stream's URI is
								    // remembered so the next request for the same stream skips the
								    // network. The == test compares against the
								    // ShoutcastInfo.empty() instance by identity.
								    if ((shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) && isNewBadHtml(item.uri)) {
								        lastBadHtml = item.uri;
								    }
								}
							});
		}
    }

    /**
     * Builds information text for Track Info dialog from reported information.
     * @param item      Audio item for which to build information.
     * @param shoutcastInfo Information from shoutcast server response or null if
     *                  none available.
     */
    private void applyTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
    	// Platform line separator, used to build the multi-line title and status text.
    	final String NEWLINE         = System.getProperty("line.separator");

		// Without server info, only the item title is shown and the status text is empty, so
		// onPrepareDialog hides that section.
		if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
			mTrackInfoTitle = item.title;
			mTrackInfoShoutcast = "";
		} else {
			// The server's song title goes after a blank line. For example, item title "Radio X"
			// with song "Tune" gives "Radio X", an empty line, then "Tune".
			if (shoutcastInfo.getSongTitle().length() > 0) {
				mTrackInfoTitle = item.title + NEWLINE + NEWLINE + shoutcastInfo.getSongTitle();
			} else {
				mTrackInfoTitle = item.title;
			}
			// Status 0 selects the offline string and any other value selects online. After it
			// come current and unique listeners, peak listeners, max listeners and bitrate, each
			// on its own line.
			mTrackInfoShoutcast = 
					(shoutcastInfo.status == 0 ?
						getString(R.string.metadata_status_offline) :
						getString(R.string.metadata_status_online)) + NEWLINE +
					getString(R.string.metadata_current_listeners,shoutcastInfo.currentListeners,shoutcastInfo.uniqueListeners) + NEWLINE +
					getString(R.string.metadata_peak_listeners,shoutcastInfo.peakListeners) + NEWLINE +
					getString(R.string.metadata_max_listeners,shoutcastInfo.maxListeners)	+ NEWLINE +
					getString(R.string.metadata_bitrate,shoutcastInfo.bitrate);
		}
		// Artist, album and year are always blanked on this path, so those sections are hidden;
		// the description comes straight from the item.
		mTrackInfoArtist = "";
		mTrackInfoAlbum = "";
		mTrackInfoYear = "";
		mTrackInfoDescription = item.description;
    }
    
    /**
     * The same listener is attached to both buttons and tells them apart by its which argument.
     * The cancel listener covers dismissal by back or by touching outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder =
				new android.support.v7.app.AlertDialog.Builder(this)
				            .setMessage(message)
				            .setPositiveButton(android.R.string.ok, listener)
				            .setNegativeButton(android.R.string.cancel, listener)
				            .setOnCancelListener(cancelListener);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
    }
    
    private void updatePlayPauseButtons(boolean playing) {
        boolean playButtonEnabled = false;
    	// Pause is shown and play hidden only when the service reports playing and holds this
    	// playlist. Every other case shows play and hides pause, so exactly one of the two is
    	// visible whenever both views exist. For example, if the service is playing another
    	// playlist, play is shown.
    	if (playing && isPlayingThisPlaylist()) {
            playButtonEnabled = true;
        }
        
        // Now update the buttons
        if (playButton == null) {
        	playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
	    	if (playButtonEnabled) {
	        	playButton.setVisibility(View.GONE);
	    	} else {
	    		playButton.setVisibility(View.VISIBLE);
	    	}
        }

        if (pauseButton == null) {
        	pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
	    	if (playButtonEnabled) {
	    		pauseButton.setVisibility(View.VISIBLE);
	        } else {
	        	pauseButton.setVisibility(View.GONE);
	        }
        }
    }
	    
	/**
	 * Utility method to see if the item has been cached.
	 * @param fromUri Uri that has been or will be cached.
	 * @return True if the file is in the cache.
	 */
	private boolean isCachedFile(String fromUri) {
        boolean result = false;
        // Returns false when there is no cache service or the uri is null or empty. Otherwise it
        // reports whether a file exists at the path the cache service maps the uri to.
        if (mAudioCacheService != null && fromUri != null && fromUri.length() > 0) {
        	String cacheFilename = mAudioCacheService.getPath(fromUri);
        	File cacheFile = new File(cacheFilename);
        	result = cacheFile.exists();
        }
        return result;
	}
	
	/**
	 * @param htmlText  Text to compare with the last bad HTML.
	 * @return True if the text differs from the last bad HTML.
	 */
	private boolean isNewBadHtml(String htmlText) {
		// A null text returns false, so a null URI never counts as new.
		return (htmlText != null && !htmlText.equals(lastBadHtml));
	}

	/**
	 * Private utility method to request this app can write settings.
	 * @param ringtoneType  Ringtone type to use when setting application up after permission is given.
	 * @param itemIndex     Index of the item to set as a sound.
	 */
	private void requestWriteSettingsPermission(final int ringtoneType, final int itemIndex) {
		mPendingRingtoneType = ringtoneType;
		mPendingItemIndex = itemIndex;
		// The positive button opens the system write-settings screen for this package. Its result
		// returns through onActivityResult with REQUEST_WRITE_SETTINGS, where the pending values
		// resume the storage step. Every other outcome clears them.
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
		                switch (which) {
		                	case DialogInterface.BUTTON_NEGATIVE: {
		                    	mPendingRingtoneType = -1;
		                    	mPendingItemIndex = -1;
		                        break;
		                	}

		                	case DialogInterface.BUTTON_POSITIVE: {
		            			Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
		            	        // The package: URI names the app whose write-settings toggle the
		            	        // system screen shows, so it has to be this app's package name.
		            	        intent.setData(Uri.parse("package:com.mivorio.dev647204.app656641"));
		            	        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
		                		break;
		                	}

		                    default: {
		                    	mPendingRingtoneType = -1;
		                    	mPendingItemIndex = -1;
		                        break;
		                    }
		                }
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						mPendingRingtoneType = -1;
						mPendingItemIndex = -1;
					}
				});
	}
	
	/**
	 * Has the current player make sure it has the same order and
	 * state as the new playlist.
	 * @param playlist Latest playlist or null if none.
	 */
	private void syncServicePlaylist(Playlist playlist) {
		// Does nothing when there is no service or no new playlist.
		if (audioService != null && playlist != null) {
	        Playlist serviceList = audioService.getPlaylist();
	        if (serviceList != null) {
	        	Playlist.prepare();
	        	// The callers have already assigned mPlaylist = playlist, so this compares the
	        	// service's list with the new list. If they differ and do not even match, the
	        	// method returns early and the service keeps its own list.
	        	if (!serviceList.isEqualTo(mPlaylist)) {
	                if (!serviceList.matches(playlist)) {
	                	return;
	                }
                	// The service list's index is trusted only while it still points at the
                	// service's current item. Otherwise the current item is looked up in the new
                	// playlist, first as an item and then by uri. For example, if the current item
                	// moved from index 4 to 2, the lookup finds 2 and the new playlist's current
                	// index becomes 2.
                	int currentIndex = serviceList.getCurrentIndex();
                	AudioItem currentItem = null;
                	if (currentIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
                		currentItem = audioService.getCurrentItem();
                		if (currentItem != null) {
                			currentIndex = playlist.indexOf(currentItem);
                			if (currentIndex == -1) {
                				currentIndex = playlist.indexOfUri(currentItem.uri);
                			}
                		} else {
                			currentIndex = -1;
                		}
                	}
                	// An index of -1, or any other invalid index, leaves the new playlist's
                	// current index unchanged.
                	if (playlist.isValidIndex(currentIndex)) {
                		playlist.setCurrentIndex(currentIndex);
            		}
                }
	        	// The service's playback state is copied so the new list shows it as playing,
	        	// paused or stopped.
	        	playlist.state = audioService.getPlaybackState();
	        }
			// Reached whenever there is a service and a playlist, unless the early return fired,
			// even when the service had no list at all.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
		}
	}

    /**
     * The mode is written to both our playlist and the service's, which after a handover can be
     * the same object. It is stored as the enum name under PLAYLIST_MODE. The toast is skipped for
     * a null or empty message, which is what the options-menu callers pass.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String changeMessage) {
    	if (mPlaylist != null) {
    		mPlaylist.shuffleMode = shuffleMode;
    	}
    	Playlist serviceList = null;
    	if (audioService != null) {
    		serviceList = audioService.getPlaylist();
    	}
    	if (serviceList != null) {
    		serviceList.shuffleMode = shuffleMode;
    	}
    	SharedPreferences settings = getSharedPreferences("com.mivorio.dev647204.app656641.AudioActivity", Context.MODE_PRIVATE);
    	if (settings != null) {
	    	SharedPreferences.Editor editor = settings.edit();
	    	if (editor != null) {
		    	editor.putString("PLAYLIST_MODE", shuffleMode.name());
		    	// commit writes synchronously on the calling thread.
		    	editor.commit();
	    	}
    	}
		if (changeMessage != null && changeMessage.length() > 0) {
			showToast(changeMessage);
		}
    }
    
    /**
     * The service receives the mode through its setter and our playlist through its field; the
     * enum name is stored under REPEAT_MODE in the same preferences file as the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String changeMessage) {
    	if (audioService != null) {
    		audioService.setRepeatMode(repeatMode);
    	}
    	if (mPlaylist != null) {
    		mPlaylist.repeatMode = repeatMode;
    	}
    	SharedPreferences settings = getSharedPreferences("com.mivorio.dev647204.app656641.AudioActivity", Context.MODE_PRIVATE);
    	if (settings != null) {
	    	SharedPreferences.Editor editor = settings.edit();
	    	if (editor != null) {
		    	editor.putString("REPEAT_MODE", repeatMode.name());
		    	editor.commit();
	    	}
    	}
		if (changeMessage != null && changeMessage.length() > 0) {
			showToast(changeMessage);
		}

    }
	
	private void showToast(String text) {
		// Null or empty text shows nothing. Otherwise the shared Toast's text is replaced and it
		// is shown again, so rapid changes do not pile up toasts.
		if (text != null && text.length() > 0) {
    		if (mToast == null) {
    			mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    		}
    		if (mToast != null) {
    			mToast.setText(text);
    			mToast.show();
    		}
		}
	}
	
	/**
	 * Apply text and icon colors from a specific color
	 * @param iconColor Text color to use or -1 to use color in toolbar_theme
	 */
	private void applyColors(int iconColor) {
		// With -1, the text color is derived from the toolbar theme's color. A resource ID of 0
		// means the theme lacks the attribute, and textColor keeps its previous value.
		if (iconColor == -1) {
			// Load what we need from the toolbar_theme
			int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				textColor = ThemeUtils.getControlColor(ThemeUtils.getToolbarColor(this, resId));
			}
		} else {
			textColor = iconColor;
		}
		
		// The accent color defaults to the text color and is replaced by a tint worked out from
		// the toolbar color and the text color when the theme attribute exists.
		accentColor = textColor;
		int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			accentColor = ThemeUtils.getTintColor(ThemeUtils.getToolbarColor(this, resId), textColor);
		}

		// These locals shadow the button fields. SRC_IN keeps each icon's shape and replaces its
		// pixels with textColor.
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(textColor);
		}
		
		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(textColor);
		}

		ImageView stopButton = (ImageView)findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Utility to set the audio item at the specified index as a system sound type.
	 * @param itemIndex Index of item to set as a sound.
	 * @param ringtoneType Ringtone type to set, either RingtoneManager.TYPE_RINGTONE,
	 *                     RingtoneManager.TYPE_NOTIFICATION, or RingtoneManager.TYPE_ALARM.
	 */
    private void setAsSound(int itemIndex, int ringtoneType) {
		// The checks run in order: storage mounted, playlist present, valid index, not a live
		// stream, and telephony for ringtones. Each failure ends with a long toast instead of a
		// service call.
		String state = Environment.getExternalStorageState();        
		if (Environment.MEDIA_MOUNTED.equals(state)) {
		    AudioItem item = null;
		    
		    if (mPlaylist != null) {
	    		if (mPlaylist.isValidIndex(itemIndex)) {
        			item = mPlaylist.getItem(itemIndex);
    			}

	    		if (item != null) {
	    			// A live stream cannot be turned into a sound, so the toast names the
	    			// requested sound type instead.
	    			if (item.trackType.isLiveStream()) {
	        			Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
	        					getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	    			} else {
	    	    		// Ringtones can't be set on devices without telephony.
	    	    		int actualRingtoneType = ringtoneType;
	    	    		if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
	            			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
	            					Toast.LENGTH_LONG).show();
	    	    		} else {
		    				// Start service to go do this
		    				Intent ringtoneIntent = new Intent(Radio187100.this, SetRingtoneService.class);
		    				// The work itself is done by SetRingtoneService. Its RINGTONE_SET and
		    				// ERROR broadcasts are the ones SetRingtoneReceiver listens for.
		    				ringtoneIntent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.AUDIO_ITEM", item);
		    				ringtoneIntent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
		    				ringtoneIntent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_TYPE",
		    						actualRingtoneType);
		    				startService(ringtoneIntent);
	    	    		}
	    			}
	    		} else {
	    			Toast.makeText(this, R.string.error_could_not_get_selected_item,
	    					Toast.LENGTH_LONG).show();
	    		}
		    } else {
		    	Toast.makeText(this, R.string.error_no_playlist,
		    			Toast.LENGTH_LONG).show();
		    }
	    } else {
	    	// getSoundTypeName throws IllegalArgumentException for anything other than the three
	    	// RingtoneManager types the callers pass.
	    	Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
	    			getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
    }
    
    private void setCurrentTime(String currentTime) {
    	// Lazy lookup; the update is skipped silently when the layout has no time view.
    	if (mCurrentTimeView == null) {
    		mCurrentTimeView = (TextView)findViewById(R.id.time_current);
    	}
    	if (mCurrentTimeView != null) {
    		mCurrentTimeView.setText(currentTime);
    	}
    }

    /**
     * Starts playing the specified track index of the current playlist.
     * @param trackIndex Index of track to play.
     */
    private void playTrack(int trackIndex) {
        if (mPlaylist != null) {
            // The playlist's current index moves even when the service is not bound or the adapter
            // is missing, in which case no playback starts.
            mPlaylist.setCurrentIndex(trackIndex);
        }
    	
    	PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
    	AudioItem item = null;
    	if (playlistAdapter != null) {
    		// The item is fetched through the adapter, so nothing plays until updateAdapter has
    		// installed one.
    		item = (AudioItem) playlistAdapter.getItem(trackIndex);
    	}
    	
        if (item != null && audioService != null) {
        	// Make certain the service has the current playlist.
        	audioService.setPlaylist(mPlaylist);
        	audioService.playerType = 3;
    		audioService.setAutoPlay(false);
    		
       		// The play action string comes from the service itself, and TRACK_INDEX picks the
       		// track. startService delivers the command even while the activity is bound.
       		Intent audioIntent = new Intent(audioService.getPlayAction(), null, 
           			Radio187100.this, audioService.getClass());
    		audioIntent.putExtra("com.mivorio.dev647204.app656641.extra.TRACK_INDEX", trackIndex);
    		startService(audioIntent);
           	
    		// Dropping the cached title view makes refreshPlaybackUi rewrite the title from the
    		// service's now-playing text, because it only does that when the view is not cached.
    		mTrackTitleView = null;
    		// When not yet bound, the same Intent is used to bind, and the connection callback
    		// refreshes the UI once the service arrives.
    		if (!mServiceBound) {
    			mServiceBindRequested = true;
    			bindService(audioIntent, mAudioConnection, Context.BIND_AUTO_CREATE);
    		} else {
    			refreshPlaybackUi();
    		}
        }
    }

    private void setTrackTitle(String trackTitle) {
    	// The text is stored before the view lookup, so it is kept for onSaveInstanceState even
    	// when the view is missing.
    	mStatusText = trackTitle;
    	if (mTrackTitleView == null) {
    		mTrackTitleView = (TextView)findViewById(R.id.track_title);
    	}
    	if (mTrackTitleView != null) {
    		mTrackTitleView.setText(trackTitle);
    	}
    }
    
    private String getSoundTypeName(int ringtoneType) {
    	String result = null;
    	
		if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
    		result = getString(R.string.ringtone);
		} else if (ringtoneType == RingtoneManager.TYPE_NOTIFICATION) {
    		result = getString(R.string.notification_sound);
		} else if (ringtoneType == RingtoneManager.TYPE_ALARM) {
    		result = getString(R.string.alarm_sound);
		} else {
			// Only RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM have names
			// here.
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return result;
    }

	private void expandPlaylist() {
		// The EXPAND Intent rebuilds the playlist from the four track resource arrays and asks the
		// manager to save it afterwards. The result comes back as PLAYLIST_EXPANDED or ERROR to
		// PlaylistManagerReceiver, which hides the progress shown at the end.
		Intent refreshIntent = new Intent(
				"com.mivorio.dev647204.app656641.Radio187100.PlaylistManager.action.EXPAND",
					null, Radio187100.this.getApplicationContext(),
					Radio187100_PlaylistManager.class);
		Playlist.PlaylistBuilder config = new Playlist.PlaylistBuilder(this);
		config.path = "Radio187100/radio_playlist_656641_647204_187100";
		config.expandMode = Playlist.ExpandMode.AUTOMATIC;
		config.shuffleMode = getShuffleMode();
		// Repeat is forced to OFF here, as in onCreate and the receiver, whatever REPEAT_MODE
		// holds.
		config.repeatMode = Playlist.RepeatMode.OFF;
		config.ownerClassName = getClass().getName();
		// The freshly configured playlist is published through the manager's static setter before
		// the service is started, so it is in place when the EXPAND Intent is handled.
		Radio187100_PlaylistManager.setCurrentPlaylist(config.build());
        
		refreshIntent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILES_RES_ID", R.array.Radio187100_track_files);
		refreshIntent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio187100_track_titles);
		refreshIntent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio187100_track_descriptions);
		refreshIntent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio187100_track_types);
		refreshIntent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", "Radio187100_playlist.json");
		refreshIntent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(refreshIntent);
		
		// Then update our UI and wait for a notice.
		showRefreshProgress();
	}
	
	/**
	 * This is called when we have a new playlist or when the adapter has been unset
	 * due to a configuration change.  Re-create the playlist adapter.
	 */
	void updateAdapter() {
		if (recyclerView != null) {
			// The first call creates the adapter, with this activity as context and as both
			// listeners. Later calls only swap the data, which keeps the adapter after a reload.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
						mPlaylist, R.layout.audio_list_row_radio187100));
			} else {
				// Otherwise, just use current adapter and change the data set
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(mPlaylist);
				}
	        }

	        // Restore the list position saved in onPause().
	        SharedPreferences savedSettings = getPreferences(Context.MODE_PRIVATE);
	        if (savedSettings != null) {
	                // Defaults to the top of the list when nothing was saved.
	                int listIndex = savedSettings.getInt("listIndex", 0);
	                if (mLayoutManager != null) {
	                 mLayoutManager.scrollToPosition(listIndex);
	                }
	        }

	        // Play the first item if requested and nothing of this playlist is playing.
	    	if (mAutoPlayPending && mPlaylist != null && audioService != null) {
	    		// Same autoplay rule as the connection callback. Whichever of the two first sees
	    		// both a playlist and a service consumes the flag.
	    		boolean playlistIsSame = mPlaylist.matches(audioService.getPlaylist());
	            if (audioService.isStopped() ||
	            		(audioService.isPaused() && !playlistIsSame)) {
	            	playTrack(0);
	            }
	            mAutoPlayPending = false;
	    	}
	    }
	}
	    
    /**
     * Utility method to get the shuffle mode: the default setting, falling back to the
     * playlist setting and then the current service setting.
     * @return Shuffle mode for this playlist.
     */
    private Playlist.ShuffleMode getShuffleMode() {
    	Playlist.ShuffleMode result = null;
    	
    	// The order is our playlist's mode, then the service's, and SEQUENTIAL when neither
    	// exists.
    	if (result == null) {
    		if (mPlaylist != null) {
    			result = mPlaylist.shuffleMode;
    		} else if (audioService != null) {
    			result = audioService.getShuffleMode();
    		} else {
    			result = Playlist.ShuffleMode.SEQUENTIAL;
    		}
    	}
    	
    	return result;
    }
    
    private void savePreferences() {
    	// Does nothing until onCreate has built the layout manager.
    	if (mLayoutManager != null) {
            // Saves the first fully visible row. NO_POSITION (-1), returned when no row is fully
            // visible, is stored as 0. getPreferences stores the values in a file private to this
            // activity class.
            int listIndex = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
            	listIndex = 0;
            }
            SharedPreferences savedSettings = getPreferences(Context.MODE_PRIVATE);
            if (savedSettings != null) {
            	SharedPreferences.Editor settingsEditor = savedSettings.edit();
            	if (settingsEditor != null) {
            		settingsEditor.putInt("listIndex", listIndex);
            		if (mPlaylist != null) {
            			// The playback state name and current index are written alongside the list
            			// position.
            			settingsEditor.putString("playerState", mPlaylist.state.name());
            			settingsEditor.putInt("currentTrack", mPlaylist.getCurrentIndex());
            		}
                    settingsEditor.commit();
            	}
            }
    	}
    }
    
    private boolean isPlayingThisPlaylist() {
    	// True whenever the service holds a playlist that matches ours, whether it is playing,
    	// paused or stopped.
    	return audioService != null && mPlaylist != null && mPlaylist.matches(audioService.getPlaylist());
    }
    
    /**
     * Return true if the app may write system settings.
     */
    private boolean canWriteSettings() {
    	boolean result = true;

        // Before API 23 this permission is granted at install time, so the result stays true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        
        return result;
    }
    
	private boolean hasTelephony() {
	   	TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    
	   	// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
	   	// none.
	   	return (telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/** Refresh progress indicator */
	private void showRefreshProgress() {
		// Replaces the refresh icon with an indeterminate progress layout. If the menu has not
		// been built yet, the request is deferred through the flag.
		if (mRefreshItem != null) {
			MenuItemCompat.setActionView(mRefreshItem, R.layout.actionbar_indeterminate_progress);
	        mStartProgressWhenReady = false;
		} else {
			// onCreateOptionsMenu will detect this has been set next time it runs
			mStartProgressWhenReady = true;
		}
	}
	
	/** Hide progress indicator */
	void hideRefreshProgress() {
		if (mRefreshItem != null) {
	        // Clearing the action view brings back the normal refresh icon; the deferred flag is
	        // cleared even when the menu is missing.
	        MenuItemCompat.setActionView(mRefreshItem, (View) null);
		}
		mStartProgressWhenReady = false;
	}
	
	void refreshPlaybackUi() {
    	// Runs only while the service holds this playlist, so another playlist's playback never
    	// changes these controls.
    	if (audioService != null && isPlayingThisPlaylist()) {
        	// Get the current time and update it if still playing
        	if (audioService.hasCurrentTrack()) {
        		// The title is written only when the view is not cached, which is why playTrack
        		// and onStop clear the cache.
        		if (mTrackTitleView == null) {
           			setTrackTitle(audioService.getNowPlayingText());
           		}
            	int seekPosition = audioService.getPosition();
            	if (seekPosition != -1) {
            		setCurrentTime(TimeFormatter.format(seekPosition));
            	} else {
            		setCurrentTime("0:00");
            	}

                // Removing before posting keeps only one updater queued on this view, even when
                // this method runs several times.
                if (audioService.isPlaying() && mCurrentTimeView != null) {
                	mCurrentTimeView.removeCallbacks(mProgressUpdater);
                	mCurrentTimeView.postDelayed(mProgressUpdater, 1000L);
                }
        	} else {
        		// With no current track the time reads 0:00, and the buttons below still follow
        		// isPlaying.
        		setCurrentTime("0:00");
        	}
        	updatePlayPauseButtons(audioService.isPlaying());
    	}
	}
	
	private void stopBlinking() {
		// The view is made visible again because the blink may have stopped in its hidden phase.
		// Nothing happens when the time view was never looked up.
		if (mBlinker != null && mCurrentTimeView != null) {
			mBlinker.stop();
			mCurrentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	private void startBlinking() {
		if (mBlinker != null) {
			mBlinker.start();
		}
	}
	
	private void resetProgress() {
        // The seek bar is looked up only here; onStop drops it again.
        if (mSeekBar == null) {
        	mSeekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (mSeekBar != null) {
			mSeekBar.setProgress(0);
        }
		setCurrentTime("0:00");
	}
	
	private void savePlaylist() {
		// The playlist is handed over through the manager's static setter before the SAVE Intent
		// starts, and it goes to the same file that loads and expansions use.
		Intent saveIntent = new Intent(
					"com.mivorio.dev647204.app656641.Radio187100.PlaylistManager.action.SAVE",
						null, Radio187100.this, Radio187100_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", "Radio187100_playlist.json");
		Radio187100_PlaylistManager.setCurrentPlaylist(mPlaylist);
		startService(saveIntent);
	}

	// OnClickListener Interface
	@Override
	public void onClick(View v) {
		// Handle button hits.
		if (v != null) {
			int id = v.getId();
			// Play gives the service our playlist and plays its current index, or 0 without a
			// playlist, so a tap resumes from the highlighted track.
			if (id == R.id.play) {
				if (audioService != null) {
		    		audioService.setPlaylist(mPlaylist);
		    		audioService.playerType = 3;
		    		Intent audioIntent = new Intent(audioService.getPlayAction(), null, 
		           			Radio187100.this, audioService.getClass());
		    		audioIntent.putExtra("com.mivorio.dev647204.app656641.extra.TRACK_INDEX",
		    				((mPlaylist != null) ? mPlaylist.getCurrentIndex() : 0));
		    		audioIntent.putExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 3);
		    		startService(audioIntent);
				}
			} else if (id == R.id.pause) {
				// Pause and stop send the service's own actions without touching the playlist.
				if (audioService != null) {
					Intent audioIntent = new Intent(audioService.getPauseAction(), null, 
		           			Radio187100.this, audioService.getClass());
					startService(audioIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent audioIntent = new Intent(audioService.getStopAction(), null, 
		           			Radio187100.this, audioService.getClass());
					startService(audioIntent);
				}
			} else if (id == R.id.prev) {
				// When the service holds our playlist, it steps to the previous track itself.
				// Otherwise only our local current index moves and the list redraws; no playback
				// starts.
				if (isPlayingThisPlaylist()) {
					Intent audioIntent = new Intent(audioService.getPreviousAction(), null, 
		           			Radio187100.this, audioService.getClass());
					startService(audioIntent);
				} else {
	            	// Move to the previous item
					if (mPlaylist != null) {
						mPlaylist.previous();
						
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
					   	Toast.makeText(this, R.string.error_no_playlist,
					   			Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				// Next works the same way as previous but advances with the MANUAL reason.
				if (isPlayingThisPlaylist()) {
					Intent audioIntent = new Intent(audioService.getNextAction(), null, 
		           			Radio187100.this, audioService.getClass());
					startService(audioIntent);
				} else {
	            	// Move to the next item
					if (mPlaylist != null) {
						mPlaylist.advance(Playlist.AdvanceReason.MANUAL);
						
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
					   	Toast.makeText(this, R.string.error_no_playlist,
					   			Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// SEQUENTIAL switches to SHUFFLE, and any other mode switches back to SEQUENTIAL.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// A null playlist or repeat mode counts as OFF, so the first tap turns on
				// ONE_TRACK. The cycle is OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				Playlist.RepeatMode repeatMode = (mPlaylist != null && mPlaylist.repeatMode != null)
						? mPlaylist.repeatMode : Playlist.RepeatMode.OFF;
				
				// Cycle to the next mode and display a toast describing it.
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
	
	// ItemClickListener Interface
	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position >= 0) {
			playTrack(position);
		}
	}
	
	// ContextMenuListener Interface
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The position is stored as each entry's item ID so onContextItemSelected can recover it.
        // An invalid position leaves the menu with no header and no entries.
        if (mPlaylist != null && mPlaylist.isValidIndex(position)) {
			AudioItem item = mPlaylist.getItem(position);
			if (item != null) {
	        	String spotTitle = item.title;
	        	menu.setHeaderTitle(spotTitle);
	        	menu.add(MENUGROUP_TRACK_INFO, position, Menu.NONE,
	        			R.string.audio_context_menu_track_info);
			} else {
	        	menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs telephony, matching the check setAsSound makes.
			if (mRingtoneEnabled && hasTelephony()) {
            	menu.add(MENUGROUP_SET_RINGTONE, position, Menu.NONE,
            			R.string.audio_context_menu_ringtone);
			}
			if (mNotificationEnabled) {
            	menu.add(MENUGROUP_SET_NOTIFICATION_SOUND, position, Menu.NONE,
            				R.string.audio_context_menu_notification_sound);
			}
			if (mAlarmEnabled) {
            	menu.add(MENUGROUP_SET_ALARM_SOUND, position, Menu.NONE,
            				R.string.audio_context_menu_alarm_sound);
			}
			if (mShareContextEnabled) {
				menu.add(MENUGROUP_SHARE, position, Menu.NONE,
            			R.string.audio_context_menu_share);
			}
 		}
	}

	// Activity Methods
	// --------------------------------------------------------------------------------------------
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After the write settings screen, continue with the original operation if allowed.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
           	// The result code is ignored and the permission is checked directly. If it was granted
           	// and both pending values are set, the flow moves on to the storage permission with
           	// the same values; otherwise they are cleared.
           	if (canWriteSettings()) {
           		if (mPendingRingtoneType != -1 && mPendingItemIndex != -1) {
           			requestStoragePermission(mPendingRingtoneType, mPendingItemIndex);
           		}
           	} else {
           		mPendingRingtoneType = -1;
           		mPendingItemIndex = -1;
           	}
        }
        
        super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result;
		
		int itemId = item.getItemId();
		// An item ID of -1 carries no playlist position, so the event goes to super.
		if (itemId != -1) {
	    	switch (item.getGroupId()) {
	    		case MENUGROUP_SET_RINGTONE:
	    			// Each sound entry checks its flag again. Write-settings permission is
	    			// requested first when missing; otherwise the storage permission step runs
	    			// directly.
	    			if (mRingtoneEnabled) {
	    				if (canWriteSettings()) {
	    	        		requestStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, itemId);
	    				} else {
		    	        	requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, itemId);
	    				}
	    			}
	    			break;
	    		
	    		case MENUGROUP_SET_NOTIFICATION_SOUND:
	    			if (mNotificationEnabled) {
	    				if (canWriteSettings()) {
							requestStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, itemId);
	    				} else {
		    	        	requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, itemId);
	    				}
	    			}
	    			break;
	    		
	    		case MENUGROUP_SET_ALARM_SOUND:
	    			if (mAlarmEnabled) {
	    				if (canWriteSettings()) {
							requestStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, itemId);
	    				} else {
		    	        	requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, itemId);
	    				}
	    			}
	    			break;
	    			
	    		case MENUGROUP_SHARE:
	    			if (mShareContextEnabled) {
	        			Intent shareIntent = null;
	        			if (mPlaylist != null) {
		    				AudioItem audioItem = mPlaylist.getItem(itemId);
		    				if (audioItem != null) {
			    	    		// The text comes from buildNowPlayingText; an empty result falls
			    	    		// back to the listening_to string with the app name.
			    	    		String shareText = buildNowPlayingText(audioItem);
		    	    			if (shareText.length() == 0) {
		    	    				shareText = getString(R.string.listening_to,
		    	    						AppInfo.getAppName(this, themeIndex));
		    	    			}
					    		
					    	    shareIntent = new Intent(Intent.ACTION_SEND);
					    	    shareIntent.setType("text/plain");
					    	   	shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
		    				} else {
		    					Toast.makeText(this, R.string.error_could_not_get_selected_item,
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
	    			break;
	    			
	    		case MENUGROUP_TRACK_INFO:
	    			if (mPlaylist != null) {
	    				AudioItem audioItem = mPlaylist.getItem(itemId);
	    				if (audioItem != null) {
	    					audioItem.trackType.isLiveStream();
	    					// Only the item is stored and the progress dialog shown;
	    					// onPrepareDialog reads pendingTrackItem and starts the fetch.
	    					pendingTrackItem = audioItem;
	    					showDialog(DIALOG_GETTING_TRACK_INFO);
	    				}
	    			}
	    			break;
	    			
    			// Download the file with autoplay set.
	    		case MENUGROUP_DOWNLOAD_MP3:
		        	if (mPlaylist != null) {
	    				AudioItem audioItem = mPlaylist.getItem(itemId);
	    				if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
	    					// With a bound cache service the call is made directly, and break
	    					// leaves the switch so the method still returns true. Otherwise an
	    					// Intent starts the service. Here the third argument and the AUTOPLAY
	    					// extra are both true, and in the cache-only entry below both are
	    					// false.
	    					if (mAudioCacheService != null) {
	    						mAudioCacheService.download(audioItem.uri, false, true);
	    						break;
	    					}
        	                Intent cacheIntent = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DOWNLOAD",
        	                		null, getApplicationContext(), AudioCacheService.class);
        	                cacheIntent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", audioItem.uri);
            	    		cacheIntent.putExtra("com.mivorio.dev647204.app656641.extra.AUTOPLAY", true);
        	                startService(cacheIntent);
		        		}
		        	}
		        	break;
		        
		        // Download the file without autoplay.
		        case MENUGROUP_CACHE_FILE:
		        	if (mPlaylist != null) {
	        			AudioItem audioItem = mPlaylist.getItem(itemId);
		        		if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
	    					if (mAudioCacheService != null) {
	    						mAudioCacheService.download(audioItem.uri, false, false);
	    						break;
	    					}
        	                Intent cacheIntent = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DOWNLOAD",
        	                		null, getApplicationContext(), AudioCacheService.class);
        	                cacheIntent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", audioItem.uri);
            	    		cacheIntent.putExtra("com.mivorio.dev647204.app656641.extra.AUTOPLAY", false);
        	                startService(cacheIntent);
		        		}
		        	}
		        	break;
		        
		        case MENUGROUP_DELETE_CACHED_FILE:
		        	// Removing a cached file here only calls cancel on the bound service; without
		        	// the service nothing happens.
		        	if (mPlaylist != null && mAudioCacheService != null) {
	        			AudioItem audioItem = mPlaylist.getItem(itemId);
		        		if (audioItem != null) {
		        			mAudioCacheService.cancel(audioItem.uri);
		        		}
		        	}
		        	break;
	    			
		        case MENUGROUP_PLAY_TRACK:
		        	// Play and resume both go through playTrack, which asks the service to play
		        	// that index.
		        	playTrack(itemId);
		        	break;
		        	
		        case MENUGROUP_RESUME_TRACK:
		        	playTrack(itemId);
		        	break;
		        	
		        case MENUGROUP_PAUSE_TRACK:
		        	// Pause and stop act only on the item that is current in the service's copy of
		        	// this playlist.
		        	if (audioService != null && mPlaylist != null &&
		        			(mPlaylist.matches(audioService.getPlaylist()) &&
		        			mPlaylist.isCurrentIndex(itemId))) {
		        		audioService.playerType = 3;
			        	audioService.setAutoPlay(false);
		           	    Intent audioIntent = new Intent(audioService.getPauseAction(), null, 
		           			Radio187100.this, audioService.getClass());
		           	    startService(audioIntent);
		        	}
		        	break;
		        	
		        case MENUGROUP_STOP_TRACK:
		        	if (audioService != null && mPlaylist != null &&
		        			(mPlaylist.matches(audioService.getPlaylist()) &&
		        			 mPlaylist.isCurrentIndex(itemId))) {
		        		audioService.playerType = 3;
			        	audioService.setAutoPlay(false);
		           	    Intent audioIntent = new Intent(audioService.getStopAction(), null, 
		           			Radio187100.this, audioService.getClass());
		           	    startService(audioIntent);
		        	}
		        	break;
		        
		        case MENUGROUP_SKIP_TRACK:
		        	if (audioService != null && mPlaylist != null) {
		        		boolean changed;
		        		// For the current item in the service's playlist, the player is released
		        		// and its cached progress reset to 0. For any other item, only the
		        		// progress is reset, and only when the cache service is bound. The list
		        		// redraws when either happened.
		        		if (mPlaylist.matches(audioService.getPlaylist()) &&
		        					 mPlaylist.isCurrentIndex(itemId)) {
		        			audioService.playerType = 3;
			        		audioService.setAutoPlay(false);
		        			audioService.releasePlayer();
		        			if (mAudioCacheService != null) {
		        				mAudioCacheService.setProgress(mPlaylist.getUri(itemId), 0);
		        			}
		        			changed = true;
		        		} else if (mAudioCacheService != null) {
	        				mAudioCacheService.setProgress(mPlaylist.getUri(itemId), 0);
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
		        	
	    		case MENUGROUP_DELETE_MP3:
		        	if (mPlaylist != null) {
	        			AudioItem audioItem = mPlaylist.getItem(itemId);
		        		if (audioItem != null) {
		        		    // Deletion goes to the bound service directly, or otherwise through a
		        		    // DELETE Intent.
		        		    if (mAudioCacheService != null) {
		        		   		mAudioCacheService.delete(audioItem.uri);
		        		   		break;
		        		    }
	        	    		Intent cacheIntent = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DELETE",
	            	        		null, getApplicationContext(), AudioCacheService.class);
	        	    		cacheIntent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", audioItem.uri);
	                	    startService(cacheIntent);
		        		}
		        	}
	    			break;
	    			
	    		default:
	    			// Unknown groups go to super and skip the result = true below.
	    			return super.onContextItemSelected(item);
	    	}
	    	result = true;
		} else {
			result = super.onContextItemSelected(item);
		}
		
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Radio187100_activity_title);
		// The controls layout is inflated into the stub. NO_ID keeps the ID the inflated layout
		// declares, and the stub is hidden if inflation returns null.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Only the play, pause and stop buttons get this activity as their click listener here.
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
		// Assumes the layout contains the recycler; every later adapter call goes through this
		// field.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		mLayoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(mLayoutManager);
		if (themeIndex == -1) {
			themeIndex = AppInfo.getThemeColor(this);
		}
		boolean trackInfoPending;
		// Restores the dialog texts and flags saved in onSaveInstanceState. A pending item or an
		// open dialog counts as track info pending, which later shortens the playlist load age to
		// 0. The "LastBad7Html" key must match the one written on save.
		if (savedInstanceState != null) {
			boolean showingTrackInfo = mShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoPending = pendingTrackItem != null ? true : showingTrackInfo;
			mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
			mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			mStatusText = savedInstanceState.getString("StatusText");
			// Restores the title so the last status text shows before the service reconnects.
			if (mStatusText != null) {
				setTrackTitle(mStatusText);
			}
			mStartProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			mNeedRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			mPlaylistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		// Autoplay is armed only on a fresh launch, never after recreation.
		mAutoPlayPending = savedInstanceState == null;
		// If the manager is idle, an expandable playlist is loaded through it, with a maximum age
		// of one day or 0 when track info was involved. Otherwise the playlist is built
		// synchronously from the four resource arrays and shown at once.
		if (!Radio187100_PlaylistManager.isLoadingOrExpanding(this)) {
			mPlaylistIsExpandable = Playlist.isExpandable(this, R.array.Radio187100_track_types,
					R.array.Radio187100_track_files);
			if (mPlaylistIsExpandable) {
				mNeedRefreshAction = true;
				startPlaylistLoad(!mShowingTrackInfo && !trackInfoPending ? AUDIO_PLAYLIST_MAX_AGE_MILLISECS : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Radio187100/radio_playlist_656641_647204_187100";
				Playlist.PlaylistBuilder config = builder.fromResources(this, R.array.Radio187100_track_files,
						R.array.Radio187100_track_titles,
						R.array.Radio187100_track_descriptions,
						R.array.Radio187100_track_types);
				config.expandMode = Playlist.ExpandMode.AUTOMATIC;
				config.shuffleMode = getShuffleMode();
				config.repeatMode = Playlist.RepeatMode.OFF;
				config.ownerClassName = getClass().getName();
				mPlaylist = config.build();
				updateAdapter();
			}
		} else {
			// The manager is busy. On a fresh launch the expandability flags are recomputed, and
			// progress is shown when it is expanding. The finished result arrives through the
			// receiver registered in onStart.
			if (savedInstanceState == null) {
				mNeedRefreshAction = mPlaylistIsExpandable = Playlist.isExpandable(this, R.array.Radio187100_track_types,
						R.array.Radio187100_track_files);
			}
			if (Radio187100_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			mRotation = defaultDisplay.getRotation();
		}
		// Starts from the theme colors; onToolbarSwatchReady may later replace them.
		applyColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				// The inflated view is kept in mTrackInfoView for onPrepareDialog and
				// onSaveInstanceState. Both OK and cancel clear mShowingTrackInfo, so recreation
				// does not reopen a closed dialog.
				mTrackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(mTrackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						mShowingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						mShowingTrackInfo = false;
					}
				}).create();
				break;
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch with interruption and removes
				// the dialog, but only when a task exists.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		// When sharing is enabled, the share entry is forced into the toolbar with the share icon;
		// otherwise it is removed.
		if (mShareEnabled) {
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
		// The refresh entry is kept only when needed, and a progress request made before the menu
		// existed is replayed now.
		if (mNeedRefreshAction) {
			mRefreshItem = menu.findItem(R.id.refresh);
			if (mStartProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			mRefreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels any fetch and drops the pending item and service reference when the activity
		// goes away.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.share: {
				// When the service has a current track, its now-playing text is used, unless it is
				// the no_track placeholder, with the item's uri appended if showsUrl. Without one,
				// the text comes from our playlist's current item. An empty result falls back to
				// the listening_to string with the app name.
				String shareText = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.showsUrl()) {
						if (shareText.length() > 0) {
							shareText = shareText + " ";
						}
						shareText = shareText + currentItem.uri;
					}
				} else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1) {
					shareText = buildNowPlayingText(mPlaylist.getCurrentItem());
				}
				String text = shareText.length() == 0
						? getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex)) : shareText;
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.refresh:
				// The list position is saved before the playlist is rebuilt.
				savePreferences();
				expandPlaylist();
				handled = true;
				break;
			// The shuffle entries change the mode without a toast and report false, so super still
			// sees them.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			// The repeat entries count as handled only when a playlist exists.
			case R.id.repeat_mode_off:
				if (mPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (mPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_all:
				if (mPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		// super runs only for items this switch left unhandled.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list position, state and current index every time the activity leaves the
		// foreground.
		savePreferences();
		mRetainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs before every showing of a managed dialog, so it refreshes the track info view and
		// starts the fetch for the progress dialog.
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// Fills the view only while the dialog should be showing. The title falls back to
			// track_has_no_title, and each other section, with its heading, line and text, is
			// hidden when its text is null or empty.
			if (mShowingTrackInfo && mTrackInfoView != null) {
				TextView titleView = (TextView) mTrackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if (mTrackInfoTitle != null && mTrackInfoTitle.length() > 0) {
						titleView.setText(mTrackInfoTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = mTrackInfoView.findViewById(R.id.artist_heading);
				View artistLine = mTrackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) mTrackInfoView.findViewById(R.id.artist_text);
				if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(mTrackInfoArtist);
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
				View albumHeading = mTrackInfoView.findViewById(R.id.album_heading);
				View albumLine = mTrackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) mTrackInfoView.findViewById(R.id.album_text);
				if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(mTrackInfoAlbum);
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
				View yearHeading = mTrackInfoView.findViewById(R.id.year_heading);
				View yearLine = mTrackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) mTrackInfoView.findViewById(R.id.year_text);
				if (mTrackInfoYear != null && mTrackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(mTrackInfoYear);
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
				View shoutcastHeading = mTrackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = mTrackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) mTrackInfoView.findViewById(R.id.shoutcast_text);
				if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(mTrackInfoShoutcast);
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
				View descriptionHeading = mTrackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = mTrackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) mTrackInfoView.findViewById(R.id.description_text);
				if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(mTrackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// mTrackInfoScrollY is the value restored from saved state, or 0 for a
						// freshly fetched dialog.
						final ScrollView scrollView = (ScrollView) mTrackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Restore the scroll position once the layout is done.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, mTrackInfoScrollY);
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
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Preparing the progress dialog starts the fetch. A live stream gets a remote status
			// lookup unless its URI is the one stored in lastBadHtml, in which case the dialog
			// shows at once with empty info.
			final AudioItem item = this.pendingTrackItem;
			if (item != null) {
				if (item.trackType.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						this.pendingTrackItem = item;
						RemoteTrackInfoTask shoutcastTask = new RemoteTrackInfoTask(new TrackInfoTaskCallback() {
							@Override
							public void onTrackInfo(ShoutcastInfo info) {
								showTrackInfo(item, info);
							}
						});
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					this.pendingTrackItem = item;
					// For other tracks, the listener takes artist, album and year from TrackInfo,
					// using empty strings when it is null, and shows the dialog on mHandler.
					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(final TrackInfo info) {
							trackInfoTask = null;
							pendingTrackItem = null;
							if (mHandler != null) {
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										mTrackInfoTitle = item.title;
										mTrackInfoArtist = info != null ? info.artist : "";
										mTrackInfoAlbum = info != null ? info.album : "";
										mTrackInfoYear = info != null ? info.year : "";
										mTrackInfoShoutcast = "";
										mTrackInfoDescription = item.description;
										mTrackInfoScrollY = 0;
										mShowingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					};
					// Asset tracks are read from an AssetFileDescriptor. A null or empty playlist
					// folder means the uri is the whole asset path; for example, folder "music"
					// and uri "a.mp3" give "music/a.mp3".
					if (item.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							String fileName = item.uri;
							String assetFolder = mPlaylist.folder;
							String assetPath = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + fileName : fileName;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						} catch (IOException ex) {
							ex.printStackTrace();
							trackInfoTask = null;
							this.pendingTrackItem = null;
							if (mHandler != null) {
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, ShoutcastInfo.empty());
									}
								});
							}
						}
					} else {
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[]{item.uri});
					}
				}
			} else if (mHandler != null) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code gives the sound type, and the item index comes from the pending field.
		// An empty result array, as when the request is interrupted, or a denial does nothing.
		switch (requestCode) {
			case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(mPendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(mPendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(mPendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending values are cleared after every result, including codes passed on to super.
		mPendingRingtoneType = -1;
		mPendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return from the stopped state, an expandable playlist refreshes the ad. A manager
		// status of EXPANDED triggers a new expansion, and SAVED triggers a load with a one-day
		// maximum age; other statuses do nothing.
		if (mPlaylistIsExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio187100_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(AUDIO_PLAYLIST_MAX_AGE_MILLISECS);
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
		// Marks that the instance is being retained through a configuration change; onPause resets
		// it.
		mRetainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The keys mirror the ones onCreate reads. The scroll position is taken from the live view
		// only while the dialog is showing; otherwise the last stored value is kept.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);
		if (mShowingTrackInfo && mTrackInfoView != null) {
			View scrollView = mTrackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				mTrackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", mTrackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", mTrackInfoTitle);
		outState.putString("TrackInfoAlbum", mTrackInfoAlbum);
		outState.putString("TrackInfoArtist", mTrackInfoArtist);
		outState.putString("TrackInfoYear", mTrackInfoYear);
		outState.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
		outState.putString("TrackInfoDescription", mTrackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", mStartProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", mNeedRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", mPlaylistIsExpandable);
		outState.putString("StatusText", mStatusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Binds only when neither bound nor already requested. The START Intent carries
		// PLAYER_TYPE 3, and BIND_AUTO_CREATE creates the service if it is not running.
		mPlayerType = PodcastPreferences.getPlayMode(this);
		if (!mServiceBound && !mServiceBindRequested) {
			mServiceBindRequested = true;
			Intent audioIntent = new Intent("com.mivorio.dev647204.app656641.audio.action.START", null, this,
					AudioService.class);
			audioIntent.putExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 3);
			bindService(audioIntent, mAudioConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null, which pairs with onStop
		// unregistering and clearing it.
		if (mAudioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev647204.app656641.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev647204.app656641.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev647204.app656641.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev647204.app656641.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev647204.app656641.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			mAudioServiceReceiver = new AudioServiceReceiver();
			if (mAudioServiceReceiver != null) {
				registerReceiver(mAudioServiceReceiver, filter);
			}
		}
		if (mSetRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev647204.app656641.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			mSetRingtoneReceiver = new SetRingtoneReceiver();
			if (mSetRingtoneReceiver != null) {
				registerReceiver(mSetRingtoneReceiver, filter);
			}
		}
		if (mPlaylistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev647204.app656641.Radio187100.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev647204.app656641.Radio187100.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev647204.app656641.Radio187100.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev647204.app656641.Radio187100.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev647204.app656641.Radio187100.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			mPlaylistManagerReceiver = new PlaylistManagerReceiver();
			if (mPlaylistManagerReceiver != null) {
				registerReceiver(mPlaylistManagerReceiver, filter);
			}
		}
		// Covers the case where the service is already bound, since no connection callback will
		// arrive then.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The progress updater may be queued on either view, so both are cleared. The time label
		// is left visible in case blinking stopped in its hidden phase.
		if (mSeekBar != null) mSeekBar.removeCallbacks(mProgressUpdater);
		if (mCurrentTimeView != null) mCurrentTimeView.removeCallbacks(mProgressUpdater);
		if (mBlinker != null) mBlinker.stop();
		if (mCurrentTimeView != null) mCurrentTimeView.setVisibility(View.VISIBLE);
		// The playlist is saved only when it is expandable and the manager is not already saving
		// or expanding it.
		if (mPlaylistIsExpandable && !Radio187100_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (mCacheSyncTask != null) {
			mCacheSyncTask.cancel(true);
			mCacheSyncTask = null;
		}
		// Unbinding also covers a bind that is still in flight, and both flags are reset so the
		// next onStart binds again.
		if (mServiceBound || mServiceBindRequested) {
			unbindService(mAudioConnection);
			mServiceBound = false;
			mServiceBindRequested = false;
		}
		if (mAudioServiceReceiver != null) {
			unregisterReceiver(mAudioServiceReceiver);
			mAudioServiceReceiver = null;
		}
		if (mSetRingtoneReceiver != null) {
			unregisterReceiver(mSetRingtoneReceiver);
			mSetRingtoneReceiver = null;
		}
		if (mPlaylistManagerReceiver != null) {
			unregisterReceiver(mPlaylistManagerReceiver);
			mPlaylistManagerReceiver = null;
		}
		// Cached views are dropped so the next use looks them up again.
		mTrackTitleView = null;
		mSeekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int iconColor) {
		// -1 means the swatch gave no background color, so the controls keep theirs; icon color -1
		// makes applyColors fall back to the theme.
		if (backgroundColor != -1) {
			mControlsBackgroundColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(mControlsBackgroundColor);
			}
		}
		applyColors(iconColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Returns the parent activities array.
	 *
	 * @return Android class names for parent activities.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		// Class names come from the activity_000_classes string array.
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
	    	String action = intent.getAction();
	    	// Every broadcast is ignored unless the service holds this playlist, which also drops
	    	// broadcasts that arrive before binding.
	    	if (isPlayingThisPlaylist()) {
		    	if ("com.mivorio.dev647204.app656641.broadcast.STATE_CHANGED".equals(action)) {
		    		String extraState = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.STATE");
		    		intent.getIntExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 0);
		    		// Unknown state names are filtered out before valueOf, which would otherwise
		    		// throw IllegalArgumentException.
		    		if (!AudioService.PlaybackState.isName(extraState)) return;
		    		switch (AudioService.PlaybackState.valueOf(extraState)) {
		    			// Preparing shows the service's now-playing text, switches to the pause
		    			// button and resets the progress display.
		    			case Preparing:
		    				if (audioService != null) {
		    					setTrackTitle(audioService.getNowPlayingText());
		    				}
		    				updatePlayPauseButtons(true);
		    				stopBlinking();
		    				if (mSeekBar != null) {
		    					mSeekBar.setProgress(0);
		    				}
	                        setCurrentTime("0:00");
		    				break;
		    				
		    			// Paused swaps to the play button and blinks the time.
		    			case Paused:
	                        updatePlayPauseButtons(false);
		    				startBlinking();
		    				break;
		    				
		    			case Playing:
		    				// Playing refreshes the UI, which also restarts the progress updater,
		    				// and stops blinking.
		    				refreshPlaybackUi();
		    				updatePlayPauseButtons(true);
		    				stopBlinking();
		    				break;
		    				
		    			case Stopped:
		    				// Stopped resets the progress and blanks the title, unless it is the
		    				// no_track text, which stays.
		    				resetProgress();
		    				updatePlayPauseButtons(false);
		    				stopBlinking();

		    				// Clear the status unless it is the "no track" text.
		    				if (mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
		    					setTrackTitle("");
		    				}
		    				break;
		    				
	    				default:
	    					break;
		    		}
					// The list is redrawn after every recognized state so row indicators follow
					// the playback state.
					RecyclerView.Adapter currentAdapter = recyclerView.getAdapter();
					if (currentAdapter != null) {
						currentAdapter.notifyDataSetChanged();
					}
					
		    	} else if ("com.mivorio.dev647204.app656641.broadcast.POSITION_CHANGED".equals(action)) {
		    		// Set the current seekbar position and time
		    		if (mSeekBar != null) {
		    			// SEEK_POSITION defaults to 0 when the extra is missing, so the label then
		    			// reads 0:00.
		    			int seekPosition = intent.getIntExtra("com.mivorio.dev647204.app656641.extra.SEEK_POSITION", 0);
	                    mSeekBar.setProgress(seekPosition);
	                    setCurrentTime(TimeFormatter.format(seekPosition));
		    		} else {
		    			int seekPosition = intent.getIntExtra("com.mivorio.dev647204.app656641.extra.SEEK_POSITION", 0);
                        setCurrentTime(TimeFormatter.format(seekPosition));
		    		}
		    		
		    	} else if ("com.mivorio.dev647204.app656641.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
		    		String nowPlayingText = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.NOW_PLAYING_TEXT");
		    		// Empty text becomes the no_track string. Non-empty text arriving while the
		    		// service is stopped blanks the title, unless the title is currently no_track.
		    		if (nowPlayingText == null || nowPlayingText.length() == 0) {
		    			nowPlayingText = getString(R.string.no_track);
		    		} else if (audioService != null && 
		    				audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
		    				mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
		    			nowPlayingText = "";
		    		}
		    		setTrackTitle(nowPlayingText);
		    		
		    	} else if ("com.mivorio.dev647204.app656641.broadcast.TRACK_CHANGED".equals(action)) {
		    	} else if ("com.mivorio.dev647204.app656641.broadcast.ERROR".equals(action)) {
		    		// An error message replaces the title, and a missing message leaves the title
		    		// as it was.
		    		String statusText = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.ERROR_MESSAGE");
		    		if (statusText != null) {
		    			setTrackTitle(statusText);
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
			} else if ("com.mivorio.dev647204.app656641.SetRingtoneService.ERROR".equals(action)) {
			}
		}
		
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
	    public void onReceive(Context context, Intent intent) {
	    	String action = intent.getAction();
	    	
	    	if ("com.mivorio.dev647204.app656641.Radio187100.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	    		// Worked out before mPlaylist is replaced, so it checks whether the service has no
	    		// playlist or one matching the old playlist.
	    		boolean startPlayingWhenReady = 
	    				(audioService != null &&
	    				 (audioService.getPlaylist() == null ||
		    	        	audioService.getPlaylist().matches(mPlaylist)));
	    		
	    		Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	    		// Read before the replacement, so the new playlist inherits the old playlist's
	    		// shuffle mode.
	    		Playlist.ShuffleMode shuffleMode = getShuffleMode();
	    		
	    		Playlist refreshedPlaylist = Radio187100_PlaylistManager.getCurrentPlaylist();
	    		
	    		if (refreshedPlaylist != null) {
		    		// The manager's playlist is adopted with repeat OFF, synced into the service,
		    		// shown, and saved again through savePlaylist.
		    		mPlaylist = refreshedPlaylist;
		    		mPlaylist.repeatMode = repeatMode;
		    		mPlaylist.shuffleMode = shuffleMode;
	    			
	                // Copy our playlist into the service, keeping the service's current
	    			// track if it is in the new playlist.
	    			syncServicePlaylist(mPlaylist);
	    			updateAdapter();
		    		savePlaylist();
	
	    			// When the service had no playlist or the old one, it is handed the new
	    			// playlist directly.
	    			if (startPlayingWhenReady) {
	                    audioService.setPlaylist(mPlaylist);
	                    audioService.playerType = 3;
	    			}

					refreshPlaybackUi();
					
					// Resumes blinking when the service is paused on the refreshed playlist.
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
	    		}
	    		
	    	} else if ("com.mivorio.dev647204.app656641.Radio187100.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	    		// A missing or outdated saved playlist leads to a rebuild from the resource
	    		// arrays.
	    		expandPlaylist();
	    		
	    	} else if ("com.mivorio.dev647204.app656641.Radio187100.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	    		// Same handover as after a load, but without savePlaylist, since expandPlaylist
	    		// asked for SAVE_AFTER_EXPANDING. Progress is hidden even when the manager had no
	    		// playlist.
	    		boolean startPlayingWhenReady = 
	    				(audioService != null &&
	    				(audioService.getPlaylist() == null ||
	    	        	audioService.getPlaylist().matches(mPlaylist)));
	    		
	    		Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	    		Playlist.ShuffleMode shuffleMode = getShuffleMode();
	    		
	    		Playlist refreshedPlaylist = Radio187100_PlaylistManager.getCurrentPlaylist();
	    		if (refreshedPlaylist != null) {
	    			mPlaylist = refreshedPlaylist;
		    		mPlaylist.repeatMode = repeatMode;
		    		mPlaylist.shuffleMode = shuffleMode;
	    			
	                // Copy our playlist into the service, keeping the service's current
	    			// track if it is in the new playlist.
	    			syncServicePlaylist(mPlaylist);
	    			updateAdapter();
	
	    			if (startPlayingWhenReady) {
	                    audioService.setPlaylist(mPlaylist);
	                    audioService.playerType = 3;
	    			}
	    		}
	    		hideRefreshProgress();
	    		
	    	} else if ("com.mivorio.dev647204.app656641.Radio187100.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
	    	} else if ("com.mivorio.dev647204.app656641.Radio187100.PlaylistManager.broadcast.ERROR".equals(action)) {
	    		String status = intent.getStringExtra(
	   					"com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS");
	    		if (status != null) {
		    		// valueOf throws IllegalArgumentException for a status name that is not a
		    		// PlaylistStatus constant; only ERROR_EXPANDING acts, by hiding the progress.
		    		PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
		    		
		    		switch (playlistStatus) {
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
	 * Reconciles cache entries with the files on disk and with the service's current item in the
	 * background, returning whether anything changed so onPostExecute can redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Read without a null check in doInBackground and onPostExecute, so it must be set before
		 * execute.
		 */
		Radio187100 activity;
		
		@Override
		protected Object doInBackground(Object[] params) {
			boolean result;

			// Compare the cache database with the cached files and the current track,
			// and update the cache states accordingly.
			if (activity.mPlaylist != null && activity.mAudioCacheService != null) {
				// When purgeFiles is false, the condition !(purgeFiles && ...) below is true for
				// every cached entry, so each one has its downloaded flag reset. When it is true,
				// only entries whose file is missing are reset.
				boolean purgeFiles = CachePreferences.isCachingEnabled();
				boolean startCaching = CachePreferences.isAutoDownloadEnabled();
				
				if (activity.audioService != null) {
					// The current item counts only when the service holds this playlist; otherwise
					// items are compared with AudioItem.empty().
					boolean isCurrentList = activity.mPlaylist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = (isCurrentList) ?
							activity.audioService.getCurrentItem() : AudioItem.empty();
					int totalPlaylistSize = activity.mPlaylist.size();
					result = false;
				    // The loop checks isCancelled on every pass, so cancelling in onStop stops it
				    // between items.
				    for (int i=0; i<totalPlaylistSize && !isCancelled(); i++) {
				    	AudioItem item = activity.mPlaylist.getItem(i);

				    	if (item != null) {
					    	String uri = item.uri;
					    	boolean isCurrentItem = item.matches(currentItem);
						    
					    	if (activity.mAudioCacheService.contains(uri)) {
								CacheItem cacheItem = activity.mAudioCacheService.getItem(uri);
								
								// Reset the downloaded flag if the file is gone.
								if (cacheItem.cached && !(purgeFiles && activity.isCachedFile(uri))) {
									activity.mAudioCacheService.setDownloaded(uri, false);
									result = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto download on, QUEUED entries start downloading unless
								// they are live streams or not downloadable. PLAYING or STREAMING
								// entries that are not the service's current item are reset to
								// STOPPED.
								if (startCaching && cacheState == CacheItem.CacheState.QUEUED) {
							    	if (item.isDownloadable() && !item.trackType.isLiveStream()) {
										activity.mAudioCacheService.download(item.uri, false, false);
							    	}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
										(!isCurrentList || !isCurrentItem)) {
									activity.mAudioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
									result = true;
								}
					    	}

							// The current item's state follows the service: STREAMING or PLAYING
							// while playing, depending on isStreaming, and PAUSED while paused. A
							// stopped service leaves the state as it is.
							if (isCurrentList && isCurrentItem)	{
								if (activity.audioService.isPlaying()) {
    								if (activity.audioService.isStreaming()) {
    									activity.mAudioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
    									result = true;
    								} else {
    									activity.mAudioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
    									result = true;
    								}
    							} else if (activity.audioService.isPaused()) {
									activity.mAudioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
									result = true;
                                }
							}
				    	}
				    }
				} else {
					// Without a service, only the downloaded flags are checked.
					int totalPlaylistSize = activity.mPlaylist.size();
					result = false;
				    for (int i=0; i<totalPlaylistSize && !isCancelled(); i++) {
				    	AudioItem item = activity.mPlaylist.getItem(i);
				    	if (item != null) {
					    	String uri = item.uri;
					    	if (activity.mAudioCacheService.contains(uri)
					    			&& activity.mAudioCacheService.getItem(uri).cached
					    			&& !(purgeFiles && activity.isCachedFile(uri))) {
								activity.mAudioCacheService.setDownloaded(uri, false);
								result = true;
					    	}
				    	}
				    }
				}
			} else {
				result = false;
			}

			return new Boolean(result);
		}
		
		@Override
		protected void onCancelled() {
		}
		
		@Override
		protected void onPostExecute(Object result) {
			Boolean changedb = (Boolean)result;
			// The list redraws only when the task was not cancelled and reported a change.
			if (!isCancelled() && changedb && activity.recyclerView != null) {
				RecyclerView.Adapter currentAdapter = activity.recyclerView.getAdapter();
				if (currentAdapter != null) {
					currentAdapter.notifyDataSetChanged();
				}
			}
		}
	}

}
