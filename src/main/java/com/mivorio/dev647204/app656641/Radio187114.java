/*
 * Runs a radio station screen: it lists the station's tracks in a RecyclerView, hosts a dock with
 * play, pause and stop buttons, and drives a bound AudioService by sending it start-service
 * intents. The playlist comes from one of two places. It is either built straight from resource
 * arrays, or it is loaded or expanded by the playlist manager service, whose broadcasts
 * PlaylistManagerReceiver turns into a new playlist that is pushed to the audio service. onStart
 * binds the audio service and registers three broadcast receivers, and onStop undoes all of it, so
 * UI updates from broadcasts only arrive while the screen is started. The receivers, the service
 * connection callbacks and the click and menu handlers all share the playlist and audioService
 * fields and a set of lazily looked-up views. Context-menu actions set a track as a system sound
 * through a chain of settings and storage permissions, and open a track info dialog that async
 * tasks fill in.
 */
package com.mivorio.dev647204.app656641;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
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

public class Radio187114 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns audio service broadcasts into dock updates. Every action is handled only while the
     * service holds a playlist matching this screen's, so broadcasts about some other playlist
     * leave the dock, title and time untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isServicePlayingPlaylist()) {
	            if ("com.mivorio.dev647204.app656641.broadcast.STATE_CHANGED".equals(action)) {
	                String stateString = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.STATE");
	                // An unknown state name returns early, so the enum valueOf call below cannot
	                // throw IllegalArgumentException.
	                if (!AudioService.PlaybackState.isName(stateString)) return;
	                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
	                intent.getIntExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 0);
	                // Paused shows the play button and blinks the time. Preparing shows the new
	                // title and zeroes the time. Stopped resets everything. Playing refreshes
	                // position and buttons and restarts the once-a-second updater.
	                switch (state) {
		                case Paused:
			                updatePlayPauseButtons(false);
			                startBlinking();
			                break;
						// The pause button is shown as soon as a track is preparing, before any
						// audio is heard. The seek bar and time text go back to zero so nothing
						// from the previous track stays visible.
						case Preparing:
			                if (audioService != null) {
				                setTrackTitle(audioService.getNowPlayingText());
							}
			                updatePlayPauseButtons(true);
			                stopBlinking();
			                if (seekBar != null) {
				                seekBar.setProgress(0);
			                }
							setTimeText("0:00");
			                break;
		                case Stopped:
			                resetSeekBar();
			                updatePlayPauseButtons(false);
			                stopBlinking();
			                // The title is blanked only when it is not already the no-track text,
			                // so a no-track message survives a stop.
			                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
				                setTrackTitle("");
			                }
			                break;
		                case Playing:
			                updatePlaybackUi();
			                updatePlayPauseButtons(true);
			                stopBlinking();
			                break;
	                }

	                // The whole list is redrawn after any state change, so every row that shows
	                // playback state is rebuilt from the playlist.
	                RecyclerView.Adapter a = trackList.getAdapter();
	                if (a != null) {
		                a.notifyDataSetChanged();
	                }
	            }
	            else if ("com.mivorio.dev647204.app656641.broadcast.POSITION_CHANGED".equals(action)) {
		            if (seekBar != null) {
			            int position = intent.getIntExtra("com.mivorio.dev647204.app656641.extra.SEEK_POSITION", 0);
			            seekBar.setProgress(position);
			            setTimeText(TimeFormatter.format(position));
		            }
					else {
			            int position = intent.getIntExtra("com.mivorio.dev647204.app656641.extra.SEEK_POSITION", 0);
			            setTimeText(TimeFormatter.format(position));
		            }
	            }
	            else if ("com.mivorio.dev647204.app656641.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	                // An empty or missing text becomes the no-track string. Otherwise, when the
	                // service is stopped and some other title is showing, the title is blanked
	                // instead of being replaced.
	                String nowPlayingText = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.NOW_PLAYING_TEXT");
	                if (nowPlayingText == null || nowPlayingText.length() == 0) {
	                    nowPlayingText = getString(R.string.no_track);
	                }
					else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
				               statusText != null && !statusText.equals(getString(R.string.no_track))) {
		                // Don't update track title.
		                nowPlayingText = "";
	                }
	                setTrackTitle(nowPlayingText);
	            }
	            else if ("com.mivorio.dev647204.app656641.broadcast.TRACK_CHANGED".equals(action)) {
		        }
	            else if ("com.mivorio.dev647204.app656641.broadcast.ERROR".equals(action)) {
	                // The error message takes the title's place. A null message leaves the current
	                // title as it is.
	                String message = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.ERROR_MESSAGE");
	                if (message != null) {
	                    setTrackTitle(message);
	                }
	            }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev647204.app656641.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's results. A loaded or expanded playlist replaces the field and
     * is passed to the audio service. A missing stored playlist starts an expansion, and an
     * expansion error hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev647204.app656641.Radio187114.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before the field is replaced, so it compares the service's
                // playlist with the old playlist. A service with no playlist at all counts as
                // using ours.
                boolean playerIsUsingOurPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                         audioService.getPlaylist().matches(playlist));
                // The loaded playlist always gets repeat OFF and the default shuffle mode here,
                // whatever modes were stored with it.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode =  getDefaultPlaylistMode();
                Playlist loadedPlaylist = Radio187114_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
	                playlist.repeatMode = repeatMode;
	                playlist.shuffleMode = shuffleMode;
	                // The field has already been reassigned, so inside updateServicePlaylist the
	                // field and the argument are the same object.
	                updateServicePlaylist(playlist);
                    refreshTrackList();
	                // The loaded playlist, with its reset modes, is written back through the
	                // manager's SAVE action.
	                savePlaylist();
	                if (playerIsUsingOurPlaylist) {
		                audioService.setPlaylist(playlist);
                        audioService.playerType = Service.START_REDELIVER_INTENT;
                    }
	                updatePlaybackUi();
	                // If the service is paused on this playlist, the time display starts blinking
	                // again, as it does after a Paused broadcast.
	                if (audioService != null && isServicePlayingPlaylist()) {
		                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
			                startBlinking();
		                }
					}
                }
            }
            else if ("com.mivorio.dev647204.app656641.Radio187114.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	            // No stored playlist was available, so the track list is rebuilt from the resource
	            // arrays by expansion.
	            expandPlaylist();
            }
            else if ("com.mivorio.dev647204.app656641.Radio187114.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED except for three things. There is no save here,
                // because expandPlaylist already asked the manager to save after expanding. There
                // is no playback UI refresh. And the spinner is hidden even when no playlist came
                // back.
                boolean playerIsUsingOurPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                         audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode =  getDefaultPlaylistMode();
                Playlist loadedPlaylist = Radio187114_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
	                playlist.repeatMode = repeatMode;
	                playlist.shuffleMode = shuffleMode;
	                updateServicePlaylist(playlist);
	                refreshTrackList();
	                if (playerIsUsingOurPlaylist) {
		                audioService.setPlaylist(playlist);
                        audioService.playerType = Service.START_REDELIVER_INTENT;
                    }
                }
	            hideRefreshSpinner();
            }
            else if ("com.mivorio.dev647204.app656641.Radio187114.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev647204.app656641.Radio187114.PlaylistManager.broadcast.ERROR".equals(action)) {
	            String status = intent.getStringExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS");
	            if (status != null) {
		            // A status string that is not a PlaylistStatus name makes the enum valueOf
		            // throw IllegalArgumentException.
		            PlaylistStatus s = PlaylistStatus.valueOf(status);
		            switch (s) {
			            // Only an expansion failure clears the spinner. Other error statuses leave
			            // it running.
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

	/**
	 * -1 means not yet set. onCreate fills it from AppInfo.getThemeColor, and the share actions
	 * pass it to AppInfo.getAppName for their fallback text.
	 */
	int stationId = -1;

	/**
	 * This playlist backs the list adapter. When it matches the service's playlist,
	 * onServiceConnected swaps in the service's own object, so both sides then share one instance.
	 */
	private Playlist playlist;
	private AudioService audioService;
    private CacheHelper pendingCacheTask;
    /**
     * pendingRequestCode and pendingTrackIndex hold a set-as-sound request while the settings
     * screen or permission dialogs are open. -1 means none. Codes 1, 2 and 3 stand for ringtone,
     * notification and alarm.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
	/**
	 * Overwritten from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * The dock views are cached. Methods that use them look them up again when the cache is null,
	 * and onStop clears titleView and seekBar.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView timeView;
	private TextView titleView;
	/**
	 * A single Toast is reused, so a new message replaces the one on screen instead of queueing
	 * behind it.
	 */
	private Toast toast = null;

	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Both colours are replaced by applyToolbarColors during onCreate and again whenever a toolbar
	 * swatch arrives.
	 */
	private int toolbarColor = -536870913;
	private int toolbarAccentColor = -536870913;
	private int toolbarSwatchColor;
	private String statusText;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView trackList;
	/**
	 * serviceBinding is set when bindService is called and is cleared only in onStop. serviceBound
	 * is set by the connection callback. onStart checks both to avoid a second bind, and onStop
	 * checks both to decide whether to unbind.
	 */
	private boolean serviceBinding = false;
    private boolean serviceBound;
    private boolean cacheBound = false;
    private AudioCacheService cacheService;
	private CacheSyncTask cacheSyncTask;
    /**
     * These flags decide which context-menu entries are added and whether their handlers act.
     * Ringtone, notification and alarm start disabled, and share starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	private View trackInfoView;
    /**
     * Saved into the instance state while a fetch is running. onCreate then loads the playlist
     * with a zero maximum age.
     */
    AudioItem pendingTrackInfoItem; // Used when we're getting the metadata.
    boolean showingTrackInfo;
    /**
     * Holds the uri of the last live stream whose fetch returned no Shoutcast info. Asking again
     * for the same uri shows empty info at once instead of fetching. It is volatile because task
     * callbacks and the handler touch it from different threads.
     */
    volatile String lastFetchedHtml;
	/**
	 * The track info strings are filled by setTrackInfo, read by onPrepareDialog to fill the info
	 * dialog, and carried across recreation through the instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Set when the spinner is wanted before the refresh menu item exists. onCreateOptionsMenu then
	 * shows the spinner.
	 */
	private boolean progressPending;
	private MenuItem refreshItem;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set only when the playlist
	 * can be expanded.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	/**
	 * True only when onCreate had no saved state. Whichever of refreshTrackList and
	 * onServiceConnected first sees both a playlist and a service auto-plays track 0 and clears
	 * the flag.
	 */
	private boolean firstLaunch;
    private boolean retainingInstance;
    private boolean blinkVisible = false;
    /**
     * Built on the thread that constructs the activity, which is the main thread. Task callbacks
     * therefore post their dialog work through it back to the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * The running info fetch. The progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    private int lastRotation = -1;

	private static boolean sEnabled = true;
	/**
	 * Used only by isParentReachable.
	 */
	private static MivorioActivity.ParentChecker sNavigationHelper = new MivorioActivity.ParentChecker();

	/**
	 * Both buttons share one click listener, so the listener must tell them apart by the which
	 * argument. The cancel listener covers back presses and taps outside the dialog.
	 */
	private void showChoiceDialog(String message, DialogInterface.OnClickListener clickListener,
	                              DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Second step of a set-as-sound request. The request is stored first, because the rationale
	 * dialog and the system prompt answer later, and onRequestPermissionsResult reads
	 * pendingTrackIndex. If the permission is already held, the sound is set at once. For example,
	 * code 2 sets the track as the notification sound.
	 */
	private void requestStoragePermission(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
		    PackageManager.PERMISSION_GRANTED) {
			// permission is not granted
			// should we show rationale?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain to the user why the permission is needed.
				showChoiceDialog(getString(R.string.file_save_permission_request),
			    new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
					    switch (which)
					    {
						    case DialogInterface.BUTTON_POSITIVE:
							    // The stored code comes back in onRequestPermissionsResult, which
							    // maps 1, 2 or 3 to a sound type.
							    ActivityCompat.requestPermissions(Radio187114.this,
							                                      new String [] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
							                                      pendingRequestCode);
							    break;
						    // The negative button lands here and drops the request.
						    default:
						    {
							    // Go on without saving.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
							    break;
						    }
					    }
				    }
			    }, new DialogInterface.OnCancelListener() {
				    @Override
				    public void onCancel(DialogInterface dialog)
				    {
					    // Cancel everything.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
				    }
			    });
			} else {
				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(this,
				    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				    requestCode);
			}
		} else {
			// permission has been granted, continue as usual
			switch (requestCode) {
				// Codes 1, 2 and 3 choose the RingtoneManager type. Any other code falls through
				// without doing anything.
				case 1:
					setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
            // The request is finished, so the pending markers go back to -1.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
		}
	}

	/**
	 * Finishes an info fetch. The task references are cleared on the calling thread. The handler
	 * then removes the progress dialog (id 3) before opening the info dialog (id 2), so the two
	 * never show together. A missing or empty result for a new uri is remembered in
	 * lastFetchedHtml.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
		trackInfoTask = null;
	    pendingTrackInfoItem = null;
	    if (handler != null) {
		    handler.post(new Runnable() {
			    @Override
			    public void run()
			    {
			        removeDialog(3);
				    setTrackInfo(item, shoutcastInfo);
				    trackInfoScrollY = 0;
				    showingTrackInfo = true;
				    showDialog(2);
				    // ShoutcastInfo.empty() is compared by reference, so only null or that exact
				    // instance counts as no info.
				    if ((shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) && isDifferentFromLastHtml(item.uri)) {
				        lastFetchedHtml = item.uri;
				    }
			    }
		    });
	    }
	}

	/**
	 * Fills the fields that the info dialog reads. With Shoutcast info, the song title follows the
	 * item title after a blank line. For example, item "Jazz FM" and song "Blue" give "Jazz FM", a
	 * blank line, then "Blue". The Shoutcast block then lists online status, listeners, peak, max
	 * and bitrate, one per line.
	 */
	private void setTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
		if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
			String eol = System.getProperty("line.separator");
			if (shoutcastInfo.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + eol + eol + shoutcastInfo.getSongTitle();
			}
			else {
				trackInfoTitle = item.title;
			}
			// A status of 0 shows offline, and any other value shows online.
			trackInfoShoutcast = (shoutcastInfo.status != 0 ? getString(R.string.metadata_status_online) :
			                getString(R.string.metadata_status_offline)) + eol +
			               getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + eol +
			               getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + eol +
			               getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + eol +
			               getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
		}
		else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always blank here, so onPrepareDialog hides those sections of
		// the dialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Asks the cache service for the local path of the uri and checks that the file exists. It
	 * returns false when no cache service is bound or the uri is null or empty.
	 */
	private boolean isCached(String uriString) {
        return cacheService != null && uriString != null && uriString.length() > 0 &&
			new File(cacheService.getPath(uriString)).exists();
	}

	/**
	 * Hands newPlaylist to the service while keeping the service on the track it has. If the
	 * service holds a different playlist that does not match newPlaylist, nothing is pushed. When
	 * the service has no playlist, newPlaylist is pushed as it is, without a copied index or
	 * state.
	 */
	private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Keep the position on the service's current item.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is carried over when its playlist still points at the
                    // service's current item. For example, index 4 is kept as 4. Otherwise the
                    // item is searched in newPlaylist, first as an item and then by its uri.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        // Find the service's current item in the new playlist.
                        AudioItem serviceCurrentItem = audioService.getCurrentItem();
                        if (serviceCurrentItem != null) {
                            currentIndex = newPlaylist.indexOf(serviceCurrentItem);
                            if (currentIndex == -1) {
                                // Fallback to matching content uri.
                                currentIndex = newPlaylist.indexOfUri(serviceCurrentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves newPlaylist on its own current
                    // index.
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }
                // The playback state is copied so the new playlist shows what the service is
                // doing.
                newPlaylist.state = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            // Every hand-off to the service in this class also sets playerType to
            // Service.START_REDELIVER_INTENT.
            audioService.playerType = Service.START_REDELIVER_INTENT;
        }
    }

    /**
     * The first call creates the adapter, and later calls hand the existing adapter the current
     * playlist. The list then scrolls to the listIndex saved by savePlaybackPosition, which is 0
     * if none was saved.
     */
    void refreshTrackList()
    {
        if (trackList != null) {
	        // Update list view.
	        if (trackList.getAdapter() == null) {
		        // Set new adapter. This will also show the playlist.
		        trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio187114));
	        } else {
		        // We already have an adapter. Make sure it has the updated playlist.
		        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		        if (adapter != null)
			        adapter.setPlaylist(playlist);
	        }
	        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
	        if (preferences != null) {
		        int listIndex = preferences.getInt("listIndex", 0);
		        if (layoutManager != null) {
			        layoutManager.scrollToPosition(listIndex);
		        }
	        }

	        // Auto-play on first launch starts track 0 when the service is stopped, or when it is
	        // paused on another playlist. A service paused on this playlist stays paused. The flag
	        // stays set until a playlist and a service are both present.
	        if (firstLaunch && playlist != null && audioService != null) {
		        boolean playerIsUsingOurPlaylist = playlist.matches(audioService.getPlaylist());
		        if (audioService.isStopped() ||
		            (audioService.isPaused() && !playerIsUsingOurPlaylist)) {
			        playTrackAt(0);
		        }
		        firstLaunch = false;
	        }
		}
    }

	/**
	 * Saves the first fully visible row, or 0 when there is none (-1), together with the playlist
	 * state name and current index. commit writes synchronously, so the values are stored before
	 * the activity goes on.
	 */
	private void savePlaybackPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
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
	 * Moves the playlist to trackIndex and reads the item through the adapter. It gives the
	 * service the playlist with auto-play off and sends a play intent carrying the index.
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
		PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = Service.START_REDELIVER_INTENT;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev647204.app656641.extra.TRACK_INDEX", trackIndex);
			startService(intent);
            // Clearing the cached title view makes updatePlaybackUi, which sets the title only
            // when this view is null, write the new track's now-playing text.
            titleView = null;
			// When the service is not bound yet, binding is started here. The connection callback
			// then refreshes the UI instead of this method.
			if (!serviceBound) {
                serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

    /**
     * The text is kept in statusText even when the view is missing, so the saved state and the
     * receivers' no-track checks still see it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

	private void setTimeText(String text) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
	        timeView.setText(text);
        }
    }

	/**
	 * Clearing progressPending also stops onCreateOptionsMenu from bringing the spinner back.
	 */
	void hideRefreshSpinner() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		progressPending = false;
	}

    /**
     * Before the options menu exists, refreshItem is null. The request is then remembered and
     * applied once the menu is created.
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
     * Puts an empty playlist shell (path, modes, owner) into the manager's current-playlist slot.
     * It then asks the manager to expand it from the four resource arrays and save it to the JSON
     * file. The result arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
	    Intent intent =
	        new Intent("com.mivorio.dev647204.app656641.Radio187114.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio187114_PlaylistManager.class);
	    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
	    builder.path = "Radio187114/radio_playlist_656641_647204_187114";
	    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
	    builder.shuffleMode = getDefaultPlaylistMode();
	    builder.repeatMode = Playlist.RepeatMode.OFF;
	    builder.ownerClassName = getClass().getName();
		Radio187114_PlaylistManager.setCurrentPlaylist(builder.build());
	    intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILES_RES_ID", R.array.Radio187114_track_files);
	    intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio187114_track_titles);
	    intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio187114_track_descriptions);
	    intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio187114_track_types);
		intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", "Radio187114_playlist.json");
	    intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	    startService(intent);
	    showRefreshSpinner();
    }

	/**
	 * Puts the current playlist into the manager's slot before sending the SAVE intent. The
	 * PLAYLIST_SAVED reply does nothing in the receiver.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev647204.app656641.Radio187114.PlaylistManager.action.SAVE", null, this, Radio187114_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", "Radio187114_playlist.json");
		Radio187114_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The maximum age is passed through in milliseconds. Callers use 86400000 (24 hours), or 0 in
	 * onCreate when a track info dialog is being restored.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev647204.app656641.Radio187114.PlaylistManager.action.LOAD", null, this, Radio187114_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", "Radio187114_playlist.json");
		intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * playMode starts as the non-null SEQUENTIAL, so the null branch is skipped and the method
	 * returns SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getDefaultPlaylistMode() {
		Playlist.ShuffleMode playMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (playMode == null) {
			if (playlist != null) {
				playMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				playMode = audioService.getShuffleMode();
			}
			else {
				playMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playMode;
	}

	/**
	 * Builds the sharing text: the title, then album, year and artist in brackets, then the uri if
	 * the item shows its URL. For example, title "Song", album "A", year "1999" and no artist give
	 * "Song (A, 1999)". An item with no title falls back to its uri. Any non-empty result is
	 * wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String nowPlaying = "";
		if (audioItem != null) {
			if (audioItem.title != null && audioItem.title.length() > 0) {
				nowPlaying = audioItem.title;
				String
					album = audioItem.album,
					year = audioItem.year,
					show = audioItem.artist;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				boolean hasShow = show != null && show.length() > 0;

				if (hasAlbum || hasYear || hasShow) {
					nowPlaying += " (";
					if (hasAlbum) {
						nowPlaying += album;
						if (hasYear) {
							nowPlaying += ", " + year;
						}
						if (hasShow) {
							nowPlaying += ", " + show;
						}
					} else if (hasYear) {
						nowPlaying += year;
						if (hasShow) {
							nowPlaying += ", " + show;
						}
					} else if (hasShow) {
						nowPlaying += show;
					}
					nowPlaying += ")";
				}
				if (audioItem.showsUrl()) {
					if (nowPlaying.length() > 0)
						nowPlaying += " ";
					nowPlaying += audioItem.uri;
				}
			}
			else if (audioItem.uri != null && audioItem.uri.length() > 0) {
				nowPlaying = audioItem.uri;
			}
		}
		// The listening_to format is applied only when nowPlaying is not empty.
		nowPlaying = nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
		return nowPlaying;
	}

	/**
	 * The mode is set on this screen's playlist and on the service's playlist, which may be the
	 * same object. It is then stored under PLAYLIST_MODE in the shared preferences file. A null or
	 * empty message skips the toast.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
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
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev647204.app656641.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Like setPlaylistMode, except the service side goes through setRepeatMode and the key is
	 * REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev647204.app656641.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * An accent colour of -1 means the dock colour comes from the toolbar theme's text colour. If
	 * that theme is missing (id 0), the previous toolbarColor is kept. The SRC_IN filter repaints
	 * each icon's opaque shape in that colour, and both dock texts take it too.
	 */
	private void applyToolbarColors(int accentColor) {
		if (accentColor == -1) {
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				int textColor = ThemeUtils.getToolbarColor(this, themeResId);
				this.toolbarColor = ThemeUtils.getControlColor(textColor);
			}
		}
		else {
			this.toolbarColor = accentColor;
		}

		// The accent colour starts equal to the dock colour and becomes a tint of it when the
		// toolbar theme can be resolved.
		this.toolbarAccentColor = this.toolbarColor;
		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			int textColor = ThemeUtils.getToolbarColor(this, themeResId);
			this.toolbarAccentColor = ThemeUtils.getTintColor(textColor, this.toolbarColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView stopButton = (ImageView) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(toolbarColor);
		}
		TextView timeTitle = (TextView) findViewById(R.id.time_current);
		if (timeTitle != null) {
			timeTitle.setTextColor(toolbarColor);
		}
	}

	/**
	 * From API 23 the app needs the user's grant through Settings.System.canWrite. Older releases
	 * grant settings access at install, so it counts as granted.
	 */
	private boolean canWriteSettings() {
		// Check for permission to access Settings.
		boolean gotIt = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			gotIt = Settings.System.canWrite(this);
		}
		else {
			gotIt = true;
		}
		return gotIt;
	}

	/**
	 * First step of a set-as-sound request when settings access is missing. OK opens the system
	 * write-settings screen with request code 50. onActivityResult checks the permission again and
	 * continues to the storage step.
	 */
	private void requestWriteSettingsPermission(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
		showChoiceDialog(getString(R.string.write_settings_permission_request),
	    new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
			    switch (which)
			    {
				    case DialogInterface.BUTTON_POSITIVE:
					    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					    intent.setData(Uri.parse("package:com.mivorio.dev647204.app656641"));
					    startActivityForResult(intent, 50);
					    break;
				    default:
				    {
					    // Go on without saving.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
					    break;
				    }
			    }
		    }
	    }, new DialogInterface.OnCancelListener() {
		    @Override
		    public void onCancel(DialogInterface dialog)
		    {
			    // Cancel everything.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
		    }
	    });
	}

	/**
	 * The seek bar may not be looked up yet, so it is fetched first. The time text is reset
	 * whether or not the bar exists.
	 */
	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setTimeText("0:00");
	}

	/**
	 * Does nothing unless the service holds a playlist matching this screen's. A position of -1
	 * shows "0:00". Removing progressUpdater before posting it again keeps repeated calls from
	 * stacking several once-a-second updaters.
	 */
	void updatePlaybackUi() {
		if (audioService != null && isServicePlayingPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (titleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int currentPos = audioService.getPosition();
				if (currentPos != -1) {
					setTimeText(TimeFormatter.format(currentPos));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying() && timeView != null) {
					timeView.removeCallbacks(progressUpdater);
					timeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The time view is made visible again, so a stop in the middle of a blink never leaves the
	 * time hidden.
	 */
	private void stopBlinking()
	{
		if (blinkTimer != null && timeView != null) {
			blinkTimer.stop();
			timeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking()
	{
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid and that the track is not a live stream. SetRingtoneService then does the work. A
     * ringtone also needs a telephony device, but notification and alarm sounds do not.
     */
    private void setItemAsSound(int trackIndex, int ringtoneType) {
	    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
		    if (playlist != null) {
			    AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
			    if (item != null) {
					if (item.trackType.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
						                                     getSoundTypeName(ringtoneType)),
						                     Toast.LENGTH_LONG).show();
					} else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					} else {
						// Warn that ringtone can't be set on a wifi device.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
						                    Toast.LENGTH_LONG).show();
					}
			    }
			    else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
					                     Toast.LENGTH_LONG).show();
			    }
		    }
			else {
				Toast.makeText(this, R.string.error_no_playlist,
				                     Toast.LENGTH_LONG).show();
		    }
	    }
	    else {
		    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
		                                         getSoundTypeName(ringtoneType)),
		                         Toast.LENGTH_LONG).show();
	    }
    }

	/**
	 * Callers pass only the three RingtoneManager types. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * A missing TelephonyManager counts as telephony. PHONE_TYPE_NONE marks a device without a
	 * phone radio.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

    /**
     * Exactly one of the two buttons is visible. Pause shows only when audio is playing and the
     * service is on this screen's playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
	    boolean showPause = isPlaying && isServicePlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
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
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True whenever the service's playlist matches this screen's, whether the service is playing,
	 * paused or stopped.
	 */
	private boolean isServicePlayingPlaylist()
	{
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Each tick flips the time text between visible and invisible. startBlinking uses it while
	 * playback is paused.
	 */
	private final BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeView != null) {
				if (blinkVisible) {
					timeView.setVisibility(View.VISIBLE);
				} else {
					timeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and time text once a second and posts itself again only while the
	 * service is playing, so the loop ends by itself when playback stops. It goes through the seek
	 * bar's message queue when that bar exists and the time view's otherwise. That is why onStop
	 * removes it from both.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						timeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Background pass that lines up the cache service's entries with the playlist and the player.
	 * It returns a Boolean that says whether the list must be redrawn. The activity field must be
	 * set before execute, because doInBackground uses it without a null check.
	 */
	final class CacheSyncTask extends AsyncTask 
	{
		Radio187114 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean updateTracklist = false;
            if (activity.playlist != null && activity.cacheService != null) {
	            boolean keepCached = CachePreferences.isCachingEnabled();
	            boolean automaticDownload = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playerIsUsingOurPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service plays another playlist, currentItem is AudioItem.empty()
					// instead of null, so item.matches is never given null.
					AudioItem currentItem = playerIsUsingOurPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					for (int j = 0; j < trackCount && !isCancelled(); ++j) {
						AudioItem item = activity.playlist.getItem(j);
						if (item != null) {
							String uriString = item.uri;
							boolean isCurrent = item.matches(currentItem);
							if (activity.cacheService.contains(uriString)) {
								CacheItem cacheItem = activity.cacheService.getItem(uriString);
								// Clear "keep" state if necessary.
								if (cacheItem.cached && !(keepCached && activity.isCached(uriString))) {
									activity.cacheService.setDownloaded(uriString, false);
									updateTracklist = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued entries download in the background when auto-download is
								// on. Items that cannot be downloaded and live streams are
								// skipped.
								if (automaticDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.trackType.isLiveStream()) {
										activity.cacheService.download(item.uri, false, false);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING ||
								         cacheState == CacheItem.CacheState.STREAMING) {
									// A leftover PLAYING or STREAMING mark on an item that is not
									// being played is reset to STOPPED.
									if (!playerIsUsingOurPlaylist || !isCurrent) {
										// This item isn't the one being played, so show it as stopped.
										activity.cacheService.setState(uriString, CacheItem.CacheState.STOPPED);
										updateTracklist = true;
									}
								}
							}

							// The item the player is on gets STREAMING, PLAYING or PAUSED from the
							// service's live state.
							if (playerIsUsingOurPlaylist && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setState(uriString, CacheItem.CacheState.STREAMING);
										updateTracklist = true;
									}
									else {
										activity.cacheService.setState(uriString, CacheItem.CacheState.PLAYING);
										updateTracklist = true;
									}
								}
								else if (activity.audioService.isPaused()) {
									activity.cacheService.setState(uriString, CacheItem.CacheState.PAUSED);
									updateTracklist = true;
								}
							}
						}
					}
				}
				else {
					int trackCount = activity.playlist.size();
					for (int j = 0; j < trackCount && !isCancelled(); ++j) {
						AudioItem item = activity.playlist.getItem(j);
						if (item != null) {
							String uriString = item.uri;
							if (activity.cacheService.contains(uriString)) {
								CacheItem cacheItem = activity.cacheService.getItem(uriString);
								// Clear "keep" state if necessary.
								if (cacheItem.cached && !(keepCached && activity.isCached(uriString))) {
									activity.cacheService.setDownloaded(uriString, false);
									updateTracklist = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null && activity.cacheService == null) {
	        }
			return updateTracklist;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object updateTracklist) {
			// A cancelled task, or one that changed nothing, skips the redraw.
			if (!isCancelled() && (Boolean) updateTracklist &&
			    activity.trackList != null) {
				RecyclerView.Adapter a = activity.trackList.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * A null uri counts as not different, so no fetch starts for it.
	 */
	private boolean isDifferentFromLastHtml(String html) {
		return html != null && !html.equals(lastFetchedHtml);
	}

	/**
	 * Picks up the service from the binder's serviceReference and refreshes the UI at once.
	 * serviceBinding stays true here and is cleared only in onStop.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder serviceBinder = (ServiceBinder) service;
			audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
			if (audioService != null && isServicePlayingPlaylist()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					startBlinking();
				}
			}
			// If the service has a non-empty playlist matching ours, the screen adopts the
			// service's object so both share one instance. If the service's playlist is empty or
			// absent, ours is handed over. A different non-empty playlist is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.matches(servicePlaylist)) {
						// Same playlist as the service's, so use the service's copy.
						playlist = servicePlaylist;
						audioService.playerType = Service.START_REDELIVER_INTENT;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					// Service playlist is empty or absent; hand ours to the service.
					audioService.setPlaylist(playlist);
					audioService.playerType = Service.START_REDELIVER_INTENT;
					audioService.setAutoPlay(false);
				}
				// Same auto-play rule as refreshTrackList. Because && binds tighter than ||, it
				// reads: stopped, or paused on another playlist.
				if (firstLaunch) {
					if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist())) {
						playTrackAt(0);
					}
					firstLaunch = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
		}
	};

	/**
	 * Opens the station's cache file as soon as the cache service connects. A disconnect drops any
	 * pending cache task.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder serviceBinder = (ServiceBinder) service; 
			cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
			cacheBound = true;
			cacheService.openCache("Radio187114_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			pendingCacheTask = null;
		}
	};

	/**
	 * Code 50 is the return from the write-settings screen. If access is now granted and a request
	 * is pending, the request goes on to the storage permission step with the same code and index.
	 * Otherwise the request is dropped.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode)
        {
            case 50: // Settings permission for Ringtone, etc.
                boolean granted = canWriteSettings();
                if (granted) {
                    // Ready to go on with pending task.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onBackPressed() {
	    super.onBackPressed();
	}

	/**
	 * Play hands the playlist to the service and plays the current index, or 0 when there is no
	 * playlist. Previous and next go through the service when it holds this playlist. Otherwise
	 * they only move the local index and redraw, without playing. Shuffle toggles, and repeat
	 * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = Service.START_REDELIVER_INTENT;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev647204.app656641.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 3);
                    startService(intent);
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
	                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	                startService(intent);
                }
            }
            else if (viewId == R.id.prev) {
	            if (isServicePlayingPlaylist()) {
		            Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
		            startService(intent);
	            }
				else if (playlist != null) {
		            playlist.previous();
		            RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
	            if (isServicePlayingPlaylist()) {
		            Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
		            startService(intent);
	            }
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
		            RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
	            else {
		            Toast.makeText(this, R.string.error_no_playlist,
		                                 Toast.LENGTH_LONG).show();
	            }
            }
			else if (viewId == R.id.indicator_shuffle) {
				Playlist.ShuffleMode mode = playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode : getDefaultPlaylistMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					mode = Playlist.ShuffleMode.SHUFFLE;
					setPlaylistMode(mode, getString(R.string.audio_shuffle_is_on));
				}
				else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
					setPlaylistMode(mode, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode)
				{
					case OFF:
						mode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(mode,
						              getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						mode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(mode,
						              getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						mode = Playlist.RepeatMode.OFF;
						setRepeatMode(mode,
						              getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
        }
    }

	/**
	 * Builds the dock and the list, restores the info dialog and title state, then picks a
	 * playlist source. If the manager is idle, an expandable playlist is loaded from storage and
	 * any other is built from resources and shown at once. If the manager is busy, the spinner
	 * shows until its broadcast arrives.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Radio187114_activity_title);

		// Set player dock controls.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID leaves the inflated root with the id from its own layout instead of giving it
			// the stub's id.
			stub.setInflatedId(View.NO_ID);
			View stubView = stub.inflate();
			if (stubView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Create references to player dock controls.
		playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

        trackList = (RecyclerView) findViewById(R.id.recycler);
		trackList.setHasFixedSize( true );
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

	    if (stationId == -1) {
		    stationId = AppInfo.getThemeColor(this);
	    }

		// Restore metadata display.
        boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFetchedHtml = savedInstanceState.getString("LastBad7Html");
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
            if (statusText != null)
                setTrackTitle(statusText);
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
	    // Only a fresh launch, with no saved state, auto-plays a track.
	    firstLaunch = savedInstanceState == null;

	    // See if the playlist manager already holds a playlist.
	    boolean sharedPlaylist = Radio187114_PlaylistManager.isLoadingOrExpanding(this);
	    if (!sharedPlaylist) {
		    playlistExpandable = Playlist.isExpandable(this, R.array.Radio187114_track_types,
		                                          R.array.Radio187114_track_files);
		    if (playlistExpandable) {
			    needRefreshAction = true;

			    // A zero maximum age is used when a track info dialog is being restored, and 24
			    // hours otherwise.
			    long maxStorageAgeMillis = gettingTrackInfo || showingTrackInfo ? 0L : 86400000L;
			    startPlaylistLoad(maxStorageAgeMillis);
		    } else {
			    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
			    builder.path = "Radio187114/radio_playlist_656641_647204_187114";
			    Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this,
                                R.array.Radio187114_track_files,
                                R.array.Radio187114_track_titles,
                                R.array.Radio187114_track_descriptions,
                                R.array.Radio187114_track_types);
			    tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
			    tracksBuilder.shuffleMode = getDefaultPlaylistMode();
			    tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
			    tracksBuilder.ownerClassName = getClass().getName();

			    playlist = tracksBuilder.build();
			    refreshTrackList();
		    }
	    } else {
		    // A recreated activity keeps the flags restored above. Only a fresh launch works out
		    // again whether the playlist can be expanded.
		    if (savedInstanceState == null) {
			    playlistExpandable = Playlist.isExpandable(this, R.array.Radio187114_track_types,
			                                            R.array.Radio187114_track_files);
			    needRefreshAction = playlistExpandable;
			}
		    if (Radio187114_PlaylistManager.isLoadingOrExpanding(this)) {
			    // A playlist is already loading. Show progress until it's done.
			    showRefreshSpinner();
		    }
	    }

		// Tell system to use the right stream for the volume buttons.
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.showBanner(this, contentAdLayout);

        // Remember the current display rotation.
	    WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	    Display display = windowManager.getDefaultDisplay();
	    if (display != null) {
		    lastRotation = display.getRotation();
	    }

		// -1 gives theme-based colours for now. onToolbarSwatchReady may later repaint with the
		// swatch's accent.
		applyToolbarColors(-1);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * A swatch of -1 leaves the dock background unchanged. The accent colour is always passed on,
	 * and -1 there falls back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
		if (swatchColor != -1) {
			this.toolbarSwatchColor = swatchColor;
			LinearLayout playerDock = (LinearLayout) findViewById(R.id.music_controls);
			if (playerDock != null)
				playerDock.setBackgroundColor(this.toolbarSwatchColor);
		}
		applyToolbarColors(accentColor);
	}

	/**
	 * The menu item's id carries the track index and its group id chooses the action, as
	 * onCreateItemContextMenu builds them. Groups 1 to 3 first ask for settings access, then for
	 * storage. Group 6 opens the progress dialog, whose onPrepareDialog starts the fetch. An id of
	 * -1 goes straight to the superclass.
	 */
	@Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = true;
        int trackIndex = menuItem.getItemId();
        if (trackIndex != -1) {
            switch (menuItem.getGroupId()) {
                case 1 :
                    if (ringtoneAllowed) {
                        if (canWriteSettings())
                            requestStoragePermission(1, trackIndex);
                        else
                            requestWriteSettingsPermission(1, trackIndex);
                    }
                    break;
                case 2 :
                    if (notificationAllowed) {
                        if (canWriteSettings())
                            requestStoragePermission(2, trackIndex);
                        else
                            requestWriteSettingsPermission(2, trackIndex);
                    }
                    break;
                case 3 :
                    if (alarmAllowed) {
                        if (canWriteSettings())
                            requestStoragePermission(3, trackIndex);
                        else
                            requestWriteSettingsPermission(3, trackIndex);
                    }
                    break;
                case 4 :
                    if (shareAllowed) {
                        Intent intent = null;
	                    if (playlist != null) {
		                    AudioItem item = playlist.getItem(trackIndex);
		                    if (item != null) {
			                    // With no usable text for the item, the share falls back to the
			                    // listening_to string built from the app name.
			                    String nowPlaying = buildNowPlayingText(item);
			                    if (nowPlaying.length() == 0) {
				                    nowPlaying =
				                        getString(R.string.listening_to,
									                  AppInfo.getAppName(this, stationId));
			                    }
			                    intent = new Intent(Intent.ACTION_SEND);
			                    intent.setType("text/plain");
			                    intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
		                    }
		                    else {
			                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
			                                         Toast.LENGTH_LONG).show();
		                    }
	                    }
						else {
		                    Toast.makeText(this, R.string.error_no_playlist,
		                                         Toast.LENGTH_LONG).show();
	                    }
	                    if (intent != null) {
		                    startActivity(intent);
	                    }
                    }
                    break;
	            case 6 :
					if (playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null) {
			                item.trackType.isLiveStream();
			                pendingTrackInfoItem = item;
			                // onPrepareDialog runs on every showDialog(3) and starts the fetch for
			                // pendingTrackInfoItem.
			                showDialog(3);
						}
					}
		            break;
				case 11 :
					if (playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);
						// Groups 11 and 12 download through the bound cache service, or through a
						// DOWNLOAD intent when none is bound. Group 11 asks for auto-play and
						// group 12 does not.
						if (item != null && item.isDownloadable() && !item.trackType.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(item.uri, false, true);
							} else {
								Intent intent =
									new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DOWNLOAD", null,
									                 getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", item.uri);
								intent.putExtra("com.mivorio.dev647204.app656641.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
					break;
	            case 12 :
		            if (playlist != null) {
			            AudioItem item = playlist.getItem(trackIndex);
			            if (item != null && item.isDownloadable() && !item.trackType.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(item.uri, false, false);
							}
							else {
								Intent intent =
									new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DOWNLOAD", null,
									                 getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", item.uri);
								intent.putExtra("com.mivorio.dev647204.app656641.extra.AUTOPLAY", false);
								startService(intent);
							}
			            }
		            }
		            break;
		            case 13 :
			            if (playlist != null && cacheService != null) {
				            AudioItem item = playlist.getItem(trackIndex);
				            if (item != null) {
					            cacheService.cancel(item.uri);
				            }
			            }
			            break;
		            case 14 :
	                    playTrackAt(trackIndex);
	                    break;
	                case 15 :
	                	playTrackAt(trackIndex);
	                    break;
	                case 16 :
	                    // Pause and stop act only when the service holds this playlist and the
	                    // chosen row is its current track.
	                    if (audioService != null && playlist != null && (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))) {
			                audioService.playerType = Service.START_REDELIVER_INTENT;
		                    audioService.setAutoPlay(false);
		                    Intent intent =
		                        new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
		                    startService(intent);
	                    }
	                    break;
	                case 17 :
	                    if (audioService != null && playlist != null && (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))) {
		                    audioService.playerType = Service.START_REDELIVER_INTENT;
		                    audioService.setAutoPlay(false);
		                    Intent intent =
		                        new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		                    startService(intent);
	                    }
	                    break;
			        case 18 :
				        if (audioService != null && playlist != null) {
					        boolean consistentState = false;
					        // For the track being played, the player is released before the cached
					        // progress is reset to 0. Any other track only has its progress reset,
					        // which needs the cache service. The list is redrawn only if one of
					        // these happened.
					        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						        audioService.playerType = Service.START_REDELIVER_INTENT;
						        audioService.setAutoPlay(false);
						        audioService.releasePlayer();
						        if (cacheService != null) {
							        cacheService.setProgress(playlist.getUri(trackIndex), 0);
						        }
						        consistentState = true;
					        } else if (cacheService != null) {
						        cacheService.setProgress(playlist.getUri(trackIndex), 0);
						        consistentState = true;
					        }
					        if (consistentState) {
						        RecyclerView.Adapter a = trackList.getAdapter();
						        if (a != null) {
							        a.notifyDataSetChanged();
						        }
					        }
				        }
				        break;
			        case 19 :
				        if (playlist != null) {
					        AudioItem item = playlist.getItem(trackIndex);
					        if (item != null) {
						        // With no bound cache service, the delete goes out as an intent to
						        // AudioCacheService.
						        if (cacheService != null) {
							        cacheService.delete(item.uri);
						        }
						        else {
							        Intent intent =
								        new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DELETE", null,
								                         getApplicationContext(), AudioCacheService.class);
							        intent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", item.uri);
							        startService(intent);
						        }
					        }
				        }
				        break;
                default :
                    handled = super.onContextItemSelected(menuItem);
                    break;
            }
        }
        else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

	/**
	 * Dialog 2 is the track info dialog. Its view is kept in trackInfoView so onPrepareDialog can
	 * fill it, and closing it clears showingTrackInfo. Dialog 3 is the indeterminate progress
	 * dialog shown during a fetch.
	 */
	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        View layout;
        switch(id) {
	        case 2: { // Track info dialog
		        layout = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
		        trackInfoView = layout;

		        dialog =
		                new android.support.v7.app.AlertDialog.Builder(this)
						        .setView(layout)
						        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							        @Override
							        public void onClick(DialogInterface dialog, int which) {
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
	        }
	        case 3: { // Getting track info progress dialog
		        ProgressDialog progressDialog = new ProgressDialog(this);
		        dialog = progressDialog;
		        progressDialog.setMessage(getString(R.string.getting_track_info));
		        progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling aborts the fetch. removeDialog throws the dialog away so the
                        // next showDialog(3) builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
	                        removeDialog(3);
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
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// When visible, share always shows as a toolbar action with its icon. Otherwise it is
		// removed from the menu.
		if (shareMenuVisible) {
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

		// The refresh item is kept only when the playlist can be expanded. A spinner requested
		// before the menu existed is applied now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		boolean result = super.onCreateOptionsMenu(inflater, menu, false);
		return result;
	}

	/**
	 * Unbinding is done in onStop, so here only the fetch is cancelled and the references are
	 * dropped.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

	/**
	 * Share text comes from the service's now-playing text and URL when it has a track. Otherwise
	 * it comes from the playlist's current item, and failing that from the app name. Items that
	 * leave handled false are passed to the superclass.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
        switch (item.getItemId())
        {
		    case R.id.share: {
				String trackTitle = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					if (audioService != null) {
						String title = audioService.getNowPlayingText();
						if (title != null &&  title.length() > 0 &&
						    !title.equals(getString(R.string.no_track))) {
							trackTitle = getString(R.string.listening_to, title);
						}
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null && currentItem.showsUrl()) {
							if (trackTitle.length() > 0)
								trackTitle += " ";
							trackTitle += currentItem.uri;
						}
					}
				}
			    else if (playlist != null && playlist.getCurrentIndex() != -1) {
				    trackTitle = buildNowPlayingText(playlist.getCurrentItem());
			    }
			    if (trackTitle.length() == 0) {
				    trackTitle = getString(R.string.listening_to, AppInfo.getAppName(this, stationId));
			    }
			    Intent intent = new Intent(Intent.ACTION_SEND);
			    intent.setType("text/plain");
			    intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
				startActivity(intent);
			    break;
		    }
	        case R.id.stop:
	            if (audioService != null) {
		            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		            startService(intent);
	            }
	            break;
		    case R.id.refresh:
			    savePlaybackPosition();
			    expandPlaylist();
			    break;
	        // The shuffle items report unhandled, so the superclass also sees them.
	        case R.id.shuffle_mode_on:
		        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
		        handled = false;
		        break;
	        case R.id.shuffle_mode_off:
		        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		        handled = false;
		        break;
	        case R.id.repeat_mode_off:
		        if (playlist != null) {
			        setRepeatMode(Playlist.RepeatMode.OFF, null);
		        }
				else {
			        handled = false;
		        }
		        break;
	        case R.id.repeat_mode_single:
		        if (playlist != null) {
			        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
		        }
				else {
		            handled = false;
		        }
	            break;
	        case R.id.repeat_mode_all:
		        if (playlist != null) {
			        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
		        }
				else {
		            handled = false;
		        }
	            break;

	        // Always shows the no-current-track toast.
	        case R.id.goto_current_track:
		        Toast.makeText(this, R.string.no_current_track,
		                             Toast.LENGTH_LONG).show();
			    break;

	        default:
		        handled = false;
                break;
        }
		handled = handled || super.onOptionsItemSelected(item);
        return handled;
    }

	/**
	 * Saving here keeps the scroll position and playlist state even if the process is killed after
	 * pausing.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackPosition();
        retainingInstance = false;
    }

	/**
	 * For dialog 2, each section (artist, album, year, Shoutcast, description) shows its heading,
	 * divider line and text only when its string is non-empty. For dialog 3, the fetch that fits
	 * the pending item is started.
	 */
	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The dialog view is filled only while showingTrackInfo is set.
        if (id == 2) { // Track info dialog
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    }
                    else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.GONE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.GONE);
                    if (artistView != null)
                        artistView.setVisibility(View.GONE);
                }
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.VISIBLE);
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.GONE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.GONE);
                    if (albumView != null)
                        albumView.setVisibility(View.GONE);
                }
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.VISIBLE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.VISIBLE);
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.GONE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.GONE);
                    if (yearView != null)
                        yearView.setVisibility(View.GONE);
                }
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.GONE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.GONE);
                    if (shoutcastView != null)
                        shoutcastView.setVisibility(View.GONE);
                }
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.VISIBLE);
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

	                    final ScrollView scrollView =
		                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
	                    if (scrollView != null) {
		                    // The scroll is posted so it runs after the new description has been
		                    // laid out. Scrolling earlier could clamp to the old height.
		                    scrollView.post(new Runnable() {
			                    @Override
			                    public void run() {
				                    scrollView.scrollTo(0, trackInfoScrollY);
			                    }
		                    });
	                    }
                    }
                }
                else {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.GONE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.GONE);
                    if (descriptionView != null)
                        descriptionView.setVisibility(View.GONE);
                }
            }
	    }
	    else if (id == 3) { // Track info task progress dialog
		    // Starts the fetch that fits the item. Live streams use RemoteTrackInfoTask, assets
		    // use AssetTrackInfoTask, and other items use RemoteTrackInfoTask. Each one ends by posting
		    // the info dialog.
		    final AudioItem item = pendingTrackInfoItem;
		    // With no pending item, there is nothing to fetch, so the progress dialog is removed
		    // on the next handler turn.
		    if (item != null) {
				if (item.trackType.isLiveStream()) {
					// A live stream is fetched only when its uri is not the last one that returned
					// no info. Otherwise empty info is shown at once.
					if (isDifferentFromLastHtml(item.uri)) {
						pendingTrackInfoItem = item;
						TrackInfoTaskCallback trackInfoTaskListener =
							new TrackInfoTaskCallback() {
								@Override
								public void onTrackInfo(final ShoutcastInfo shoutcastInfo) {
								    final AudioItem audioItem = item;
                                    trackInfoTask = null;
									pendingTrackInfoItem = null;
									if (handler != null) {
										handler.post(new Runnable() {
											@Override
											public void run() {
                                                removeDialog(3);
												setTrackInfo(audioItem, shoutcastInfo);
												trackInfoScrollY = 0;
												showingTrackInfo = true;
												showDialog(2);
												if ((shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) && isDifferentFromLastHtml(audioItem.uri)) {
													lastFetchedHtml = audioItem.uri;
												}
											}
										});
									}
								}
							};
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(trackInfoTaskListener);
                        trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
					else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				}
                else {
                    pendingTrackInfoItem = item;
                    TrackInfoTaskCallback trackInfoTaskListener =
                        new TrackInfoTaskCallback() {
                            @Override
                            public void onTrackInfo(final ShoutcastInfo shoutcastInfo) {
                                final AudioItem audioItem = item;
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
	                            if (handler != null) {
		                            handler.post(new Runnable() {
			                            @Override
			                            public void run() {
                                            removeDialog(3);
				                            setTrackInfo(audioItem, shoutcastInfo);
				                            trackInfoScrollY = 0;
				                            showingTrackInfo = true;
				                            showDialog(2);
                                            isDifferentFromLastHtml(audioItem.uri);
			                            }
		                            });
	                            }
                            }
                        };

	                // An asset's path gets the playlist folder in front when there is one. For
	                // example, folder "radio" and uri "a.mp3" open "radio/a.mp3".
	                if (item.isAsset()) {
		                AssetTrackInfoTask task = new AssetTrackInfoTask(trackInfoTaskListener);
                        trackInfoTask = task;
		                try
		                {
			                // Item is an asset; prefix the playlist folder if there is one.
			                String uriString = item.uri;
			                String folder = playlist != null ? playlist.folder : null;
			                if (folder != null && !"".equals(folder)) {
				                uriString = folder + "/" + uriString;
			                }
			                AssetFileDescriptor afd = getAssets().openFd(uriString);
			                task.execute(new AssetFileDescriptor[]{afd});
		                } catch (IOException e)
		                {
			                // If the asset cannot be opened, the info dialog still opens with
			                // empty Shoutcast info, and the progress dialog is removed so it
			                // cannot stay up.
			                e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
	                                    removeDialog(3);
                                        setTrackInfo(item, ShoutcastInfo.empty());
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                        isDifferentFromLastHtml(item.uri);
                                    }
                                });
			                }
		                }
	                }
	                else {
		                RemoteTrackInfoTask task = new RemoteTrackInfoTask(trackInfoTaskListener);
                        trackInfoTask = task;
		                task.execute(new String[]{item.uri});
	                }
                }
            }
            else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        removeDialog(3);
                    }
                });
            }
        }
    }

	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		boolean handled = false;
		handled = super.onPrepareOptionsMenu(menu);
	    return handled;
    }

	/**
	 * An empty result array means the prompt was dismissed. The pending request is cleared in
	 * every case, including codes handled by the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String permissions[],
	                                       int[] grantResults) {
		switch (requestCode) {
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
	}

	/**
	 * Only an expandable playlist is refreshed. The manager's saved status decides the step:
	 * EXPANDED expands again, and SAVED loads the file if it is at most 24 hours old. Any other
	 * status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Radio187114_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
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
	 * Marks that the instance is being retained across a configuration change. onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance () {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

	/**
	 * The info dialog's scroll offset is read only while the dialog is showing. Every key here
	 * matches a read in onCreate.
	 */
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The item is stored only when a fetch is pending, so getParcelable in onCreate returns
        // null otherwise.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
		savedInstanceState.putString("LastBad7Html", lastFetchedHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
	        View scrollView = trackInfoView.findViewById(R.id.scrollview);
	        if (scrollView != null) {
		        trackInfoScrollY = scrollView.getScrollY();
		        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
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
	 * Binds the audio service unless it is already bound or binding, and registers the three
	 * receivers. The null checks stop double registration, and onStop undoes it. The final refresh
	 * uses any audioService reference kept from an earlier connection.
	 */
	@Override
	protected void onStart() {
        super.onStart();

		playerType = PodcastPreferences.getPlayMode(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev647204.app656641.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The audio receiver listens for broadcasts from the audio service.
        if (audioReceiver == null) {
            IntentFilter serviceFilter =
                new IntentFilter("com.mivorio.dev647204.app656641.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.mivorio.dev647204.app656641.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.mivorio.dev647204.app656641.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.mivorio.dev647204.app656641.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.mivorio.dev647204.app656641.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                registerReceiver(audioReceiver, serviceFilter);
        }

		if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter =
                new IntentFilter("com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev647204.app656641.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

		if (playlistReceiver == null) {
			IntentFilter playlistFilter =
				new IntentFilter("com.mivorio.dev647204.app656641.Radio187114.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev647204.app656641.Radio187114.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev647204.app656641.Radio187114.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev647204.app656641.Radio187114.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev647204.app656641.Radio187114.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, playlistFilter);
		}

		updatePlaybackUi();
	}

	/**
	 * Stops the progress updater on both views it may be queued on, stops blinking and leaves the
	 * time visible. The playlist is saved unless the manager is still loading or expanding. Then
	 * the service is unbound and the receivers are unregistered. The cached title and seek bar
	 * views are dropped so they are looked up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (seekBar != null) seekBar.removeCallbacks(progressUpdater);
		if (timeView != null) timeView.removeCallbacks(progressUpdater);
		if (blinkTimer != null) blinkTimer.stop();
		if (timeView != null) timeView.setVisibility(View.VISIBLE);

		if (playlistExpandable && !Radio187114_PlaylistManager.isLoadingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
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
	protected void onUserLeaveHint() {
	}

	/**
	 * A negative index is ignored.
	 */
	@Override
	public void onItemClick(int index) {
		if (index >= 0) {
			playTrackAt(index);
		}
	}

	/**
	 * Each entry's item id is the track index and its group id is the action code that
	 * onContextItemSelected switches on. The ringtone entry also needs a telephony device.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);

				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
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
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Delegates to the shared ParentChecker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return sNavigationHelper.isReachable(this, "material");
	}

	@Override
	public String [] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
}
