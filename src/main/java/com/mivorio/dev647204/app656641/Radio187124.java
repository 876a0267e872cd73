/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * AudioCacheService bound for downloads and cache state. The playlist is either built directly
 * from resource arrays or loaded and expanded by Radio187124_PlaylistManager; the results arrive
 * as broadcasts to PlaylistManagerReceiver, which swaps the playlist in and hands it to the
 * service. onStart binds the service and registers the broadcast receivers, and onStop undoes
 * both, so service fields and receivers are valid only between those calls. Button clicks, list
 * taps and context menu choices become intents to the services. Track info dialogs, ringtone
 * permission prompts and the refresh spinner keep their progress in shared fields, which survive
 * recreation through the saved instance state.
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
 * Implements the adapter's item click and context menu listeners, so PlaylistAdapter rows call
 * back into this activity for taps and long presses; the View click listener serves the play,
 * pause and stop buttons and the other control ids in onClick.
 */
public class Radio187124 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;

    /**
     * -1 means no value has been resolved yet. onCreate fills it from AppInfo.getThemeColor, and
     * the share actions pass it to AppInfo.getAppName to build the fallback share text.
     */
    int appIndex = -1;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private CacheHelper cacheHelper;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView timeView;
    private TextView titleView;
    private SeekBar seekBar;
    /**
     * With pendingPosition, remembers which sound type (1 ringtone, 2 notification, 3 alarm) and
     * which track index are waiting on a permission prompt or the system write settings screen. -1
     * in either means nothing is pending, and every outcome path resets both to -1.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private int toolbarColor;
    private int textColor = -536870913;
    private int accentColor = -536870913;
    /**
     * Set once onServiceConnected runs; serviceBinding is set as soon as bindService is called.
     * onStart checks both so it binds only once, and onStop unbinds only when one of them is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These three flags also decide whether onCreateItemContextMenu adds the matching entries and
     * whether onContextItemSelected acts on groups 1 to 3.
     */
    private boolean allowRingtone = false;      // Set ringtone not available
    private boolean allowNotification = false;  // Set notification not available
    private boolean allowAlarm = false;         // Set alarm not available
    private boolean allowShare = true;
    private boolean showShareAction = true;
    /**
     * True when the playlist comes from resources that Radio187124_PlaylistManager must expand. It
     * decides whether onRestart reloads, whether onStop saves the playlist file, and it is kept
     * across recreation in the saved state.
     */
    private boolean playlistExpandable;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * True only when the activity was created without saved state. Whichever of onServiceConnected
     * or applyPlaylistToList first sees both a playlist and the service may start track 0, and it
     * then clears the flag so autoplay happens at most once per launch.
     */
    private boolean firstStart;
    /**
     * Flipped by each tick of blinkTimer and chooses whether the next tick shows or hides the time
     * view.
     */
    private boolean blinkOn = false;
    private SetRingtoneReceiver ringtoneReceiver;
    private Toast toast = null;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheRefreshTask cacheTask;

    private String statusText;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    private MenuItem refreshItem;
    /**
     * Records that the refresh spinner was requested before the refresh menu item existed;
     * onCreateOptionsMenu shows the spinner once the item is found.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item or removes it from the menu.
     */
    private boolean needRefreshAction;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that built
     * the activity; track info callbacks use it to run dialog and toast work there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Receives the AudioService binder. On connect it stores the service, refreshes the controls
     * and reconciles the service's playlist with this activity's playlist.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceReference; the checks below test
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Runs before the blink check so the time text and buttons already match the service
            // state when blinking starts.
            updatePlaybackUi();

            // A paused track of this playlist is shown by blinking the time view.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            // Three cases: if the service has no playlist or an empty one, it is given this
            // activity's playlist; if the service's playlist matches this one, the activity adopts
            // the service's instance, keeping its current index, and points the adapter at it;
            // otherwise the service keeps its own playlist.
            if (playlist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                if (playlist == null || playlist.size() == 0) {
                    audioService.setPlaylist(Radio187124.this.playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (Radio187124.this.playlist.matches(playlist)) {
                    Radio187124.this.playlist = playlist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(playlist);}

                // Because && binds tighter than ||, this reads isStopped() || (isPaused() && not
                // matching). A stopped service plays track 0, a service paused on another playlist
                // plays track 0, and a service paused on this playlist stays paused.
                if (firstStart) {
                    if (audioService.isStopped() || audioService.isPaused() && !Radio187124.this.playlist.matches(playlist)) {
                        playTrack(0);
                    }
                    firstStart = false;
                }
            }
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService still holds the last reference.
            serviceBound = false;
        }
    };

    /**
     * Binds the cache service and opens the cache file named for this activity as soon as the
     * connection is made.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Radio187124.this.cacheBound = true;
            cacheService.openCache("Radio187124_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio187124.this.cacheBound = false;
            // A lost cache connection also drops cacheHelper.
            cacheHelper = null;
        }
    };

    /**
     * Each tick swaps the time view between visible and invisible. The timer runs while playback
     * of this playlist is paused; the state receiver and onStop stop it and then force the view
     * visible so it is not left hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeView != null) {
                if (blinkOn)
                    timeView.setVisibility(View.VISIBLE);
                else
                    timeView.setVisibility(View.INVISIBLE);

                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time text, then reposts itself after 1000
     * ms only while the service is playing, so updates end by themselves once playback pauses or
     * stops. It is posted on seekBar or timeView, and onStop removes it from both.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int nowPos = audioService.getPosition();

                    // A position of -1 means the service has no position, so the time text falls
                    // back to "0:00" instead of a formatted value.
                    if (nowPos != -1) {
                        seekBar.setProgress(nowPos);
                        setTimeText(TimeFormatter.format(nowPos));
                    }
                    else {
                        seekBar.setProgress(nowPos);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else {
                    // Without a seek bar only the time text is updated, and the next tick is
                    // posted on the time view instead.
                    int nowPos = audioService.getPosition();

                    if (nowPos != -1)
                        setTimeText(TimeFormatter.format(nowPos));
                    else
                        setTimeText("0:00");

                    if (audioService.isPlaying())
                        timeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Example: title "Song", artist "A", year "1999" gives "Song (A, 1999)", and the URL is
     * appended when showsUrl is true. Without a title the URL is used, or "" if it is empty. A
     * non-empty result is wrapped in the listening_to string.
     */
    private String formatNowPlaying(AudioItem item) {
        String text = "";

        if (item != null) {
            text = item.title;

            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Present parts are joined with ", " inside one pair of parentheses. Example:
                // title "Song" with only an album "B" gives "Song (B)"; with none of artist, album
                // or year the title stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    String newText = text + " (";

                    if (hasArtist) {
                        newText += artist;

                        if (hasAlbum)
                            newText += (", " + album);

                        if (hasYear)
                            newText += (", " + year);
                    }
                    else if (hasAlbum) {
                        newText += album;

                        if (hasYear)
                            newText += (", " + year);
                    }
                    else if (hasYear) {
                        newText += year;
                    }

                    newText += ")";
                    text = newText;
                }

                // The URI is appended after a space, so title "Song" with URI "u" gives "Song u".
                if (item.showsUrl())
                    text += " " + item.uri;
            }
            else {
                String url = item.uri;
                text = url != null && url.length() > 0 ? item.uri : "";
            }
        }

        // An empty result stays "" instead of being wrapped, which lets the share code test for
        // length 0 and use the app name instead.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Stores the request, then checks storage permission. Without it, the system request is made
     * directly or after an explanation dialog, and the request code is the type itself so
     * onRequestPermissionsResult can map it back. With permission already granted the sound is set
     * at once and the pending values are cleared.
     */
    private void saveWithPermission(int type, int position) {
        pendingType = type;
        pendingPosition = position;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio187124.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // The negative button and any other button both drop the
                                        // pending request, as cancelling the dialog does below.
                                        pendingType = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingType = -1;
                                pendingPosition = -1;
                            }
                        });
            }
            else
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
        }
        else {
            // Maps the menu type to the RingtoneManager constant: 1 ringtone, 2 notification, 3
            // alarm; other values do nothing but still clear the pending state.
            switch (type) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Request code 50 is the system write settings screen opened by requestWriteSettings.
     * resultCode is not read; the permission is checked again with canWriteSettings, and on
     * success the stored request continues through saveWithPermission, which may still ask for
     * storage permission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingPosition != -1)
                        saveWithPermission(pendingType, pendingPosition);
                }
                else {
                    pendingType = -1;
                    pendingPosition = -1;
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
     * All control buttons work only once the service is bound; before that, play, pause and stop
     * clicks do nothing.
     */
    @Override
    public void onClick(View view){
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // The playlist is handed to the service before the play intent so
                        // TRACK_INDEX refers to this list; a null playlist sends index 0.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        playIntent.putExtra("com.mivorio.dev647204.app656641.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 3);
                        startService(playIntent);
                    }
                    break;

                case R.id.pause:
                    if (audioService != null){
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null){
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                case R.id.prev:
                    // Previous and next go to the service only when it is playing this playlist.
                    // Otherwise only the local selection moves and the list is redrawn, without
                    // starting playback.
                    if (isPlayingThisPlaylist()) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(prevIntent);
                    }
                    else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    }
                    else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                // Toggles between sequential and shuffle, and the toast tells the new mode.
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;

                case R.id.indicator_repeat:
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or
                    // repeat mode counts as OFF, so the first tap then selects ONE_TRACK.
                    switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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

                default:
                    break;
            }
        }
    }

    /**
     * The menu item id carries the track index and the group id selects the action, as set up in
     * onCreateItemContextMenu. Any known group returns true even when its checks stop the action;
     * an unknown group or an id of -1 falls through to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean called = true;

        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 share one flow: with write settings allowed the request goes
                // straight to the storage permission step, otherwise the user is first sent to the
                // system write settings screen.
                case 1:
                    if (allowRingtone) {
                        if (canWriteSettings())
                            saveWithPermission(1, trackIndex);
                        else
                            requestWriteSettings(1, trackIndex);
                    }
                    break;

                case 2:
                    if (allowNotification) {
                        if (canWriteSettings())
                            saveWithPermission(2, trackIndex);
                        else
                            requestWriteSettings(2, trackIndex);
                    }
                    break;

                case 3:
                    if (allowAlarm) {
                        if (canWriteSettings())
                            saveWithPermission(3, trackIndex);
                        else
                            requestWriteSettings(3, trackIndex);
                    }
                    break;

                // Shares the formatted track text, or the app name line when the item gives no
                // text. Missing playlist or item only shows a toast.
                case 4:
                    if (allowShare) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(trackIndex);
                            if (selectedItem != null) {
                                String shareText = formatNowPlaying(selectedItem);
                                if (shareText.length() == 0)
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appIndex));

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Group 6 stores the item in pendingItem and shows dialog 3; onPrepareDialog for
                // that id starts the fetch of track info.
                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            selectedItem.trackType.isLiveStream();
                            pendingItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Group 11 queues a download with autoplay and group 12 without it, only for
                // downloadable items that are not live streams. The third download argument
                // matches the AUTOPLAY extra that is sent when the cache service is not bound and
                // has to be started by intent.
                case 11:
                    if (playlist != null)  {
                        AudioItem selectedItem = playlist.getItem(trackIndex);

                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.trackType.isLiveStream()) {
                            if (cacheService != null)
                                cacheService.download(selectedItem.uri, false, true);
                            else {
                                Intent cacheIntent = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev647204.app656641.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null)  {
                        AudioItem selectedItem = playlist.getItem(trackIndex);

                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.trackType.isLiveStream()) {
                            if (cacheService != null)
                                cacheService.download(selectedItem.uri, false, false);
                            else {
                                Intent cacheIntent = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev647204.app656641.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; there is no intent form of this action
                // here.
                case 13:
                    if (playlist != null && cacheService != null)  {
                        AudioItem selectedItem = playlist.getItem(trackIndex);

                        if (selectedItem != null)
                            cacheService.cancel(selectedItem.uri);
                    }
                    break;

                // Groups 14 and 15 both start the selected track.
                case 14:
                    playTrack(trackIndex);
                    break;

                case 15:
                    playTrack(trackIndex);
                    break;

                // Pause and stop act only when the service's playlist matches this one and the
                // selected row is its current track; any other row is ignored.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean playingSelected = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        if (playingSelected) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        boolean playingSelected = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        if (playingSelected) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                // Resets a track's saved cache progress to 0. For the track now playing the player
                // is also released; the list is redrawn only when something was changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean updated = false;
                        boolean playingSelected = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);

                        if (playingSelected) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            audioService.releasePlayer();
                            updated = true;

                            if (cacheService != null)
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                                updated = true;
                            }
                        }

                        if (updated) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Deletes the cached copy, using the bound cache service or a DELETE intent with
                // the item URI when it is not bound.
                case 19:
                    if (playlist != null)  {
                        AudioItem selectedItem = playlist.getItem(trackIndex);

                        if (selectedItem != null) {
                            if (cacheService != null)
                                cacheService.delete(selectedItem.uri);
                            else {
                                Intent cacheIntent = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", selectedItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                default:
                    called = false;
                    break;
            }

            if (called)
                return true;
        }

        return super.onContextItemSelected(item);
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
        // The parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets the toolbar title before the content below is wired.
        setToolbarTitle(R.string.Radio187124_activity_title);

        // Use the inflated controls layout
        ViewStub playerStub = (ViewStub)findViewById(R.id.music_controls);
        // Swaps the player stub for the radio controls layout. NO_ID keeps the inflated root's own
        // id, and the stub is hidden if inflation returns nothing.
        if (playerStub != null) {
            playerStub.setLayoutResource(R.layout.radio_controls);
            playerStub.setInflatedId(ViewStub.NO_ID);
            View controls = playerStub.inflate();
            if (controls == null) {
                playerStub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only when not already set, and each gets this activity as its
        // click listener.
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

        recycler = (RecyclerView)findViewById(R.id.recycler);
        // Row height does not change the list size, which lets RecyclerView skip relayout of the
        // whole list on item changes.
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (appIndex == -1)
            appIndex = AppInfo.getThemeColor(this);

        boolean gettingTrackInfo = false;

        // Restores dialog and menu state under the same keys onSaveInstanceState writes. A
        // non-null pendingItem means a track info fetch was running, which also forces a fresh
        // playlist load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Setting the title again puts the restored status text back in the title view.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a fresh launch may autoplay; a recreated activity keeps whatever the service is
        // doing.
        firstStart = savedInstanceState == null;

        // If the manager is already loading, no new load is sent and the result comes by
        // broadcast. On a fresh launch needRefreshAction and playlistExpandable get the same value
        // through the chained assignment; a running expansion shows the spinner.
        if (Radio187124_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                needRefreshAction =
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio187124_track_types,
                        R.array.Radio187124_track_files);
            }
            if (Radio187124_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }
        else {
            // Expandable playlists are requested from the manager. The maximum age is 0 while a
            // track info dialog is shown or loading, forcing a fresh load, and otherwise 86400000
            // ms, which is 24 hours.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio187124_track_types,
                    R.array.Radio187124_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                reloadPlaylist(showingTrackInfo || gettingTrackInfo ? 0L : 86400000L);
            }
            else {
                // Non-expandable playlists are built right here from the resource arrays and shown
                // at once, with no manager round trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio187124/radio_playlist_656641_647204_187124";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Radio187124_track_files,
                        R.array.Radio187124_track_titles,
                        R.array.Radio187124_track_descriptions,
                        R.array.Radio187124_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                applyPlaylistToList();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Stores the current rotation for later comparison.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 asks applyToolbarColor to take colors from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Dialog 3 is the indeterminate "getting track info" progress and dialog 2 the track info
     * panel; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress cancels the running task and removes the dialog, so the
                // next showDialog(3) builds a new one and onPrepareDialog starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK or cancel keeps a closed dialog from
                                // being shown again after recreation.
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

        // The share item is promoted to an always visible action with the share icon; otherwise it
        // is removed.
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
        else
            menu.removeItem(R.id.share);

        // The refresh item is kept only when a refresh is possible, and a spinner requested before
        // the menu existed is shown now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressPending)
                showRefreshProgress();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // Cancels any running track info fetch and drops pendingItem and the service reference
        // when the activity goes away.
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean handled = false;

        switch (item.getItemId()){
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            // Prefers the service's now playing text, skipping the no_track placeholder, and
            // appends the current URI when the item shows URLs. Without an active service it
            // formats the playlist's current item, and with nothing at all it shares the app name
            // line.
            case R.id.share:
                String shareText = "";

                // Prefer playing track
                if (audioService != null && audioService.isActive()){
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, nowPlaying);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUrl())
                        shareText += (shareText.length() > 0 ? " " : "") + currentItem.uri;
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    shareText = formatNowPlaying(playlist.getCurrentItem());

                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appIndex));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;

            // The scroll position is saved first because the new playlist replaces the list
            // contents.
            case R.id.refresh:
                savePosition();
                refreshPlaylist();
                handled = true;
                break;

            // The shuffle entries leave handled false, so the superclass also sees these items.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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

            // This entry only shows the no current track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving in onPause stores the scroll position and playback state before the activity may
        // be stopped or killed.
        savePosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 gets the stored track info: each of artist, album, year, shoutcast and
        // description shows its heading, divider and text only when the value is not empty, and
        // hides all three otherwise.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // A missing title shows the placeholder text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleTextView.setText(trackInfoTitle);
                    else
                        titleTextView.setText(getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The stored scroll offset is restored through post so it applies after
                        // the dialog's views have been laid out.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

            }
        }
        else if (id == 3) {
            // Dialog 3 starts the fetch for pendingItem. Live streams are fetched remotely unless
            // their URL equals lastBadHtml, in which case an empty info is shown at once; other
            // items are read from assets or fetched by URL.
            final AudioItem selectedItem = pendingItem;
            if (selectedItem != null) {
                if (selectedItem.trackType.isLiveStream()) {
                    if (isNewHtml(selectedItem.uri)) {
                        pendingItem = selectedItem;
                        // The callbacks run off the UI thread, so dialog and toast work goes
                        // through handler.post.
                        trackInfoTask = new RemoteTrackInfoTask(new TrackInfoTaskCallback() {
                            @Override
                            public final void onTrackInfo(ShoutcastInfo shoutcastInfo) {
                                showTrackInfo(selectedItem, shoutcastInfo);
                            }

                            // Stores the URL as lastBadHtml, which makes isNewHtml skip the remote
                            // fetch for it next time, and shows only the item title and
                            // description.
                            @Override
                            public final void trackBad(final String html) {
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            lastBadHtml = html;

                                            trackInfoTitle = selectedItem.title;
                                            trackInfoShoutcast = "";
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                            trackInfoDescription = selectedItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }

                            // On error the pending state is cleared at once, and the toast shows
                            // the error message or, with no exception, the item title.
                            @Override
                            public final void onError(int code, final Throwable e) {
                                pendingItem = null;
                                trackInfoTask = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            if (e != null)
                                                Toast.makeText(Radio187124.this, getString(R.string.error_getting_track_info_with_message, e.getLocalizedMessage()), Toast.LENGTH_LONG).show();
                                            else
                                                Toast.makeText(Radio187124.this, selectedItem.title, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        });
                        // The stream URI is the only parameter to the task.
                        trackInfoTask.execute(new String[] {selectedItem.uri});
                    }
                    else
                        showTrackInfo(selectedItem, ShoutcastInfo.empty());
                }
                else {
                    pendingItem = selectedItem;
                    TrackInfoTaskCallback results = new TrackInfoTaskCallback() {
                        @Override
                        public final void onTrackInfo(ShoutcastInfo shoutcastInfo) {
                            showTrackInfo(selectedItem, shoutcastInfo);
                        }

                        public final void onBadHtml(final String html) {}

                        @Override
                        public final void onError(int code, final Throwable e) {
                            pendingItem = null;
                            trackInfoTask = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        if (e != null)
                                            Toast.makeText(Radio187124.this, getString(R.string.error_getting_track_info_with_message, e.getLocalizedMessage()), Toast.LENGTH_LONG).show();
                                        else
                                            Toast.makeText(Radio187124.this, selectedItem.title, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    };
                    // Asset items are read locally through an AssetFileDescriptor. Any other
                    // non-live item goes through RemoteTrackInfoTask by URL.
                    if (selectedItem.isAsset()) {
                        trackInfoTask = new AssetTrackInfoTask(results);
                        try {
                            String filename = selectedItem.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            // A non-empty playlist folder prefixes the asset name: folder "audio"
                            // and URI "a.mp3" open "audio/a.mp3".
                            if (folder != null && !"".equals(folder))
                                filename = folder + "/" + filename;

                            ((AssetTrackInfoTask)trackInfoTask).execute(new AssetFileDescriptor[] {getAssets().openFd(filename)});
                        }
                        catch (IOException e) {
                            // openFd failure clears the pending state and reports the URI in a
                            // toast.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;

                            if (handler != null)
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        Toast.makeText(Radio187124.this, getString(R.string.error_getting_track_info_with_message, selectedItem.uri), Toast.LENGTH_LONG).show();
                                    }
                                });
                        }
                    }
                    else {
                        trackInfoTask = new RemoteTrackInfoTask(results);
                        trackInfoTask.execute(new String[] {selectedItem.uri});
                    }
                }
            }
            else if (handler != null)
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the sound types sent by saveWithPermission; a sound is set only
        // when the first result is granted.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending values are cleared on every result, granted or not, including codes passed to
        // the superclass.
        pendingType = -1;
        pendingPosition = -1;
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indices from the adapter are ignored.
        if (index >= 0)
            playTrack(index);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Every entry uses the track index as its item id and a group id that
        // onContextItemSelected maps to an action: 6 info, 1 ringtone, 2 notification, 3 alarm, 4
        // share.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry also needs a phone radio, since setAsSound refuses ringtones
            // without one.
            if (allowRingtone && isCellularAvailable())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);

            if (allowNotification)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

            if (allowAlarm)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

            if (allowShare)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates the reachability check to the shared static checker with the "material" key.
        return Radio187124.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists react on restart: an EXPANDED status triggers a new expansion
        // and a SAVED status reloads the file with a maximum age of 24 hours.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus loadStatus = Radio187124_PlaylistManager.getStatus(this);

            if (loadStatus == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            }
            else if (loadStatus == PlaylistStatus.SAVED) {
                reloadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining the instance; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState){
        super.onSaveInstanceState(savedInstanceState);

        // pendingItem is saved only while a track info fetch runs; onCreate treats its presence as
        // a fetch to resume.
        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the info dialog is showing; otherwise the key
        // is not written and onCreate reads 0.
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

        // The title text is saved so onCreate can put it back into the title view.
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The play mode preference is read again on each start in case it changed while stopped.
        playerType = PodcastPreferences.getPlayMode(this);

        // The START intent with player type 3 binds the audio service, creating it if needed;
        // serviceBinding stops a second bind before the connection arrives.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev647204.app656641.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if not already set, and onStop unregisters and clears
        // each one, keeping the two calls paired.
        if (audioReceiver == null) {
            IntentFilter playerFilter = new IntentFilter("com.mivorio.dev647204.app656641.broadcast.STATE_CHANGED");
            playerFilter.addAction("com.mivorio.dev647204.app656641.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerFilter.addAction("com.mivorio.dev647204.app656641.broadcast.POSITION_CHANGED");
            playerFilter.addAction("com.mivorio.dev647204.app656641.broadcast.TRACK_CHANGED");
            playerFilter.addAction("com.mivorio.dev647204.app656641.broadcast.ERROR");
            playerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                registerReceiver(audioReceiver, playerFilter);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev647204.app656641.Radio187124.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev647204.app656641.Radio187124.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev647204.app656641.Radio187124.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev647204.app656641.Radio187124.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev647204.app656641.Radio187124.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }

        // Brings the controls up to date when a service reference is already present.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the position updater and the blinking, leaving the time view visible for the next
        // start.
        if (seekBar != null) seekBar.removeCallbacks(progressUpdater);
        if (timeView != null) timeView.removeCallbacks(progressUpdater);
        if (blinkTimer != null) blinkTimer.stop();
        if (timeView != null) timeView.setVisibility(View.VISIBLE);

        // The playlist file is saved unless the manager is already saving.
        if (playlistExpandable && !Radio187124_PlaylistManager.isSaving(this))
            savePlaylistFile();

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // unbindService throws if the connection was never bound, so it runs only when serviceBound
        // or serviceBinding is set.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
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

        // Clearing these forces fresh lookups later; a null titleView also makes updatePlaybackUi
        // set the title again.
        titleView = null;
        seekBar = null;

        // No refresh can be seen while stopped, so any spinner is removed.
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int background, int text) {
        // -1 means no background swatch; the controls bar then keeps its color, but the text color
        // is still applied.
        if (background != -1) {
            toolbarColor = background;
            LinearLayout buttons = (LinearLayout)findViewById(R.id.music_controls);
            if (buttons != null)
                buttons.setBackgroundColor(this.toolbarColor);
        }

        applyToolbarColor(text);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        // The base class calls this to inflate the audio layout.
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service's playlist matches this one, so events from
     * another player do not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean thisPlaylistIsActive = isPlayingThisPlaylist();

            if (thisPlaylistIsActive) {
                if ("com.mivorio.dev647204.app656641.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 0);
                    // Unknown state names return early, as PlaybackState.valueOf below would throw
                    // for them.
                    if (!AudioService.PlaybackState.isName(stateName)) return;
                    switch(AudioService.PlaybackState.valueOf(stateName)) {
                        // Preparing shows the service's now playing text, switches to the pause
                        // button, stops blinking and resets the progress to 0 and "0:00".
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());

                            updatePlayPauseButtons(true);

                            if (blinkTimer != null && timeView != null) {
                                    blinkTimer.stop();
                                    timeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null)
                                seekBar.setProgress(0);

                            setTimeText("0:00");
                            break;

                        // updatePlaybackUi restarts the once a second position updater for the new
                        // playback.
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);

                            if (blinkTimer != null && timeView != null) {
                                blinkTimer.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null)
                                blinkTimer.start();
                            break;

                        // The seek bar is looked up here if needed; a stop resets progress and
                        // time and clears the title unless it already shows the no_track text.
                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar)findViewById(R.id.seekbar);

                            if (seekBar != null)
                                seekBar.setProgress(0);

                            setTimeText("0:00");

                            updatePlayPauseButtons(false);

                            if (blinkTimer != null && timeView != null) {
                                blinkTimer.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;

                        default:
                            break;
                    }

                    // Rows show per track play state, so the list is redrawn after each state
                    // change.
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.mivorio.dev647204.app656641.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Positions come with the broadcast, defaulting to 0 when the extra is
                        // absent.
                        int nowPos = intent.getIntExtra("com.mivorio.dev647204.app656641.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(nowPos);
                        setTimeText(TimeFormatter.format(nowPos));
                    }
                    else {
                        int nowPos = intent.getIntExtra("com.mivorio.dev647204.app656641.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(nowPos));
                    }
                }
                else if ("com.mivorio.dev647204.app656641.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text shows no_track. When the service is stopped and the title
                    // shows real text, the new text is blanked, so a late update after Stopped
                    // does not bring back an old title.
                    String text = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0)
                        text = getString(R.string.no_track);
                    else {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                            text = "";
                    }
                    setTrackTitle(text);
                }
                else if ("com.mivorio.dev647204.app656641.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.mivorio.dev647204.app656641.broadcast.ERROR".equals(action)) {
                    // Player errors replace the title text.
                    String error = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.ERROR_MESSAGE");
                    if (error != null)
                        setTrackTitle(error);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // isPlaying is computed before the swap: true when the service has no playlist or its
            // playlist matches the old one. The new playlist gets repeat OFF and the current
            // shuffle mode, takes over the service's current track, is saved to file and, if
            // isPlaying, given to the service.
            if ("com.mivorio.dev647204.app656641.Radio187124.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isPlaying =
                        Radio187124.this.audioService != null &&
                                (Radio187124.this.audioService.getPlaylist() == null ||
                                Radio187124.this.audioService.getPlaylist().matches(Radio187124.this.playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Radio187124_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Radio187124.this.playlist = newPlaylist;
                    Radio187124.this.playlist.repeatMode = repeatMode;
                    Radio187124.this.playlist.shuffleMode = shuffleMode;

                    syncWithService(Radio187124.this.playlist);
                    applyPlaylistToList();

                    savePlaylistFile();

                    if (isPlaying) {
                        audioService.setPlaylist(Radio187124.this.playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // A paused track again starts the time blink after the list is replaced.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (Radio187124.this.blinkTimer != null)
                            Radio187124.this.blinkTimer.start();
                    }
                }
            }
            else if ("com.mivorio.dev647204.app656641.Radio187124.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                refreshPlaylist();
            else if ("com.mivorio.dev647204.app656641.Radio187124.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as a load, but without a file save here, since refreshPlaylist asks the
                // manager to save after expanding; the spinner is hidden in all cases.
                boolean isPlaying =
                        Radio187124.this.audioService != null &&
                                (Radio187124.this.audioService.getPlaylist() == null ||
                                Radio187124.this.audioService.getPlaylist().matches(Radio187124.this.playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Radio187124_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Radio187124.this.playlist = newPlaylist;
                    Radio187124.this.playlist.repeatMode = repeatMode;
                    Radio187124.this.playlist.shuffleMode = shuffleMode;

                    syncWithService(Radio187124.this.playlist);
                    applyPlaylistToList();

                    if (isPlaying) {
                        audioService.setPlaylist(Radio187124.this.playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshProgress();
            }
            else if ("com.mivorio.dev647204.app656641.Radio187124.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
                ;
            else if ("com.mivorio.dev647204.app656641.Radio187124.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error has a handler: it hides the spinner, since no EXPANDED
                // broadcast will follow.
                String statusName = intent.getStringExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    switch (PlaylistStatus.valueOf(statusName)) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.mivorio.dev647204.app656641.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Checks the cache entries of each track against the files and the player in the background,
     * and reports whether anything changed so onPostExecute can redraw the list.
     */
    final class CacheRefreshTask extends AsyncTask {
        Radio187124 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean change = false;

            if (activity.playlist == null || activity.cacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            }
            else {
                // Both preferences are read once per run, before the loop.
                boolean useSdCard = CachePreferences.isCachingEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // The service's current item is used only when the service plays this
                    // playlist; otherwise an empty item stands in for it.
                    AudioItem currentItem =
                            samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int playlistSize = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < playlistSize; ++trackIndex) {
                        // Cancellation is checked before each track so a cancelled task ends
                        // early.
                        if (isCancelled()) break;

                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String url = item.uri;
                            boolean sameTrack = item.matches(currentItem);

                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // With caching disabled no file counts as present, so every entry
                                // marked cached is set back to not downloaded.
                                boolean fileExists = useSdCard && activity.isCacheFileReady(url);

                                if (cacheItem.cached && !fileExists) {
                                    activity.cacheService.setDownloaded(url, false);
                                    change = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto download on, queued tracks start downloading, except
                                // live streams and items that cannot be downloaded.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream())
                                        activity.cacheService.download(item.uri, false, false);
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !sameTrack) {
                                        activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        change = true;
                                    }
                                }
                            }

                            // The current track's entry is set to STREAMING or PLAYING from the
                            // service, or PAUSED when paused.
                            if (samePlaylist && sameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                        change = true;
                                    }
                                    else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                        change = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    change = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the file check runs; play states are left as
                    // they are.
                    int playlistSize = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < playlistSize && !isCancelled(); ++trackIndex) {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                boolean fileExists = useSdCard && activity.isCacheFileReady(url);

                                if (cacheItem.cached && !fileExists) {
                                    activity.cacheService.setDownloaded(url, false);
                                    change = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(change);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = (Boolean)result;

            // The list is redrawn only for a run that finished, changed something and still has a
            // list.
            if (!isCancelled() && changed && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private boolean canWriteSettings() {
        // Before Android M there is no runtime write settings permission, so it counts as granted.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void reloadPlaylist(long maxAge) {
        // Asks the manager to load the saved playlist file if it is no older than maxAge
        // milliseconds; the answer comes back as a broadcast to PlaylistManagerReceiver.
        Intent intent = new Intent("com.mivorio.dev647204.app656641.Radio187124.PlaylistManager.action.LOAD", null, this, Radio187124_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", "Radio187124_playlist.json");
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Stores the request and explains the need; OK opens the system write settings screen for this
     * package with request code 50, which onActivityResult resumes.
     */
    private void requestWriteSettings(int type, int position) {
        pendingType = type;
        pendingPosition = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev647204.app656641"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected
    private void syncWithService(Playlist playlist) {
        // If the service has no playlist, it simply gets the new one. If its playlist is the
        // current one, no index search is needed. If its playlist does not match the new one, the
        // method returns without handing it over.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo((Object) this.playlist)) {
                    if (!servicePlaylist.matches(playlist))
                        return;

                    // The service's index is used when it still points at the service's current
                    // item; otherwise the item is searched by identity, then by URI. Example: the
                    // current item sat at index 4 and now is at index 2, so 2 becomes current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1)
                                index = playlist.indexOfUri(currentItem.uri);
                        }
                        else
                            index = -1;
                    }

                    if (playlist.isValidIndex(index))
                        playlist.setCurrentIndex(index);
                }
                // The playback state is copied so the playlist reports the service's state.
                playlist.state = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Applies the mode to the local and service playlists and stores it under PLAYLIST_MODE;
     * commit writes the preference synchronously before the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences playerPrefs = getSharedPreferences("com.mivorio.dev647204.app656641.AudioActivity", 0);
        if (playerPrefs != null) {
            SharedPreferences.Editor prefsEdit = playerPrefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("PLAYLIST_MODE", mode.name());
                prefsEdit.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Sends the mode to the service, sets it on the local playlist and stores it under
     * REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences playerPrefs = getSharedPreferences("com.mivorio.dev647204.app656641.AudioActivity", 0);
        if (playerPrefs != null) {
            SharedPreferences.Editor prefsEdit = playerPrefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("REPEAT_MODE", mode.name());
                prefsEdit.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    private boolean isCacheFileReady(String url) {
        // True only with a bound cache service, a non-empty URL and an existing file at the
        // service's path for it.
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getPath(url)).exists();
    }

    /**
     * Called from task callbacks, so it clears the task state at once and posts the dialog work to
     * the handler.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    // With real stream info the song title follows the item title after a blank
                    // line, and the shoutcast section lists online state, listeners, peak, maximum
                    // and bitrate, one per line.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        trackInfoShoutcast =
                                (info.status != 0 ? getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) +
                                        lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                        lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                        lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners) +
                                        lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        Radio187124.this.trackInfoTitle = item.title;
                        Radio187124.this.trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared, so those sections are hidden when dialog
                    // 2 is prepared.
                    Radio187124.this.trackInfoArtist = "";
                    Radio187124.this.trackInfoAlbum = "";
                    Radio187124.this.trackInfoYear = "";
                    Radio187124.this.trackInfoDescription = item.description;
                    Radio187124.this.trackInfoScrollY = 0;
                    Radio187124.this.showingTrackInfo = true;
                    Radio187124.this.showDialog(2);

                    Radio187124.this.isNewHtml(item.uri);
                }
            });
        }
    }

    private void setTrackTitle(String text) {
        // The text is kept in statusText for the saved state and for the stopped checks in the
        // receiver.
        statusText = text;

        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(text);
    }

    /**
     * A single Toast is reused, so quick taps replace its text instead of queueing several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void showPermissionDialog(String text,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        // One listener serves both buttons; each caller switches on the button id it receives.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(text)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    private void applyToolbarColor(int color) {
        // -1 takes the control color from the toolbar theme; any other value is used as the text
        // color. The accent starts as the text color and becomes the theme's tint when a toolbar
        // theme exists.
        if (color == -1) {
            int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                this.textColor = ThemeUtils.getControlColor(ThemeUtils.getToolbarColor(this, toolbarThemeResId));
            }
        }
        else
            this.textColor = color;

        this.accentColor = this.textColor;
        int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            this.accentColor = ThemeUtils.getTintColor(ThemeUtils.getToolbarColor(this, toolbarThemeResId), this.textColor);
        }

        // The text color tints the play, pause and stop icons and colors the title and time views.
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);

        TextView nowPlayingView = (TextView)findViewById(R.id.track_title);
        if (nowPlayingView != null) {
            nowPlayingView.setTextColor(this.textColor);
        }

        TextView remainingView = (TextView)findViewById(R.id.time_current);
        if (remainingView != null)
            remainingView.setTextColor(this.textColor);

        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null)
            stopView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }

    private void setAsSound(final int index, final int type) {
        // External storage must be mounted; live streams and, on devices without a phone radio,
        // ringtones are refused with a toast. Otherwise SetRingtoneService gets the item, the
        // playlist folder and the sound type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!isCellularAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private boolean isCellularAvailable() {
        // Reports false only when a telephony manager exists and reports PHONE_TYPE_NONE; with no
        // manager, cellular counts as available.
        boolean available = true;

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            available = false;

        return available;
    }

    private void setTimeText(String text) {
        // The time view is looked up on first use and after onStop; nothing happens if it is
        // absent.
        if (timeView == null) {
            timeView = (TextView)findViewById(R.id.time_current);
        }
        if (timeView != null)
            timeView.setText(text);
    }

    private void playTrack(int index) {
        // The playlist index moves first, so the play intent and the service agree on the selected
        // track.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        // The item is read from the adapter; without it or without the service nothing is played.
        AudioItem selectedItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev647204.app656641.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Clearing titleView makes the next updatePlaybackUi show the new track's title.
            titleView = null;

            // If not yet bound, the play intent is also used to bind, and onServiceConnected
            // updates the controls later.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updatePlaybackUi();
        }
    }

    private String getTypeName(int type) {
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                // Only the three RingtoneManager types have a name; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private void applyPlaylistToList() {
        if (recycler != null) {
            // The first call creates the adapter with this activity as context, item click and
            // context menu listener; later calls only swap the playlist.
            if (recycler.getAdapter() == null)
                recycler.setAdapter(new PlaylistAdapter(this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_radio187124));
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                // Scrolls to the first row saved by savePosition, or row 0 if nothing was saved.
                int index = preferences.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(index);
            }

            // Same one time autoplay rule as onServiceConnected, for when the playlist arrives
            // after the service connects.
            if (firstStart && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(0);
                firstStart = false;
            }
        }
    }

    void updatePlaybackUi() {
        // Does nothing unless the service's playlist matches this one. The title is set only when
        // titleView is null, so it is written once after a track change or a restart.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                if (titleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int nowPos = audioService.getPosition();
                if (nowPos != -1)
                    setTimeText(TimeFormatter.format(nowPos));
                else
                    setTimeText("0:00");

                if (audioService.isPlaying() && timeView != null) {
                    // Removing first keeps a single updater chain when this runs several times
                    // while playing.
                    timeView.removeCallbacks(progressUpdater);
                    timeView.postDelayed(progressUpdater, 1000);
                }
            }
            else
                setTimeText("0:00");

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void showRefreshProgress() {
        // Without the refresh item yet, the request is deferred through progressPending until
        // onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else
            progressPending = true;
    }

    void hideRefreshProgress() {
        // The action view is cleared and any deferred request dropped.
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        progressPending = false;
    }

    void refreshPlaylist() {
        // Registers a fresh playlist shell with the manager, then asks it to expand the resource
        // arrays and save the result to the JSON file. PLAYLIST_EXPANDED or ERROR tells
        // PlaylistManagerReceiver to hide the spinner.
        Intent intent = new Intent("com.mivorio.dev647204.app656641.Radio187124.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio187124_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio187124/radio_playlist_656641_647204_187124";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio187124_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILES_RES_ID", R.array.Radio187124_track_files);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio187124_track_titles);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio187124_track_descriptions);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio187124_track_types);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", "Radio187124_playlist.json");
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        Radio187124.this.showRefreshProgress();
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        if (shuffleMode == null) {
            // The mode comes from the local playlist, else from the service, else SEQUENTIAL.
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private void savePosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved, 0 when none is fully visible, along with the
            // playback state name and current index when a playlist exists.
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == RecyclerView.NO_POSITION)
                firstPosition = 0;

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev647204.app656641.Radio187124.PlaylistManager.action.SAVE", null, this, Radio187124_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", "Radio187124_playlist.json");
        // The manager saves whatever playlist it holds, so it gets this one before the SAVE
        // intent.
        Radio187124_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is visible; pause shows only while playing this playlist.
        boolean playbackActive = playing && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (playbackActive)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playbackActive)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True whenever the service's playlist matches this one, whether or not audio is playing.
        return Radio187124.this.audioService != null &&
                Radio187124.this.playlist != null && Radio187124.this.playlist
                .matches(Radio187124.this.audioService.getPlaylist());
    }

    /**
     * The track info fields are shared by the dialogs, the fetch callbacks and the saved instance
     * state.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * volatile so a write made on one thread is seen by reads on any other thread.
     */
    volatile String lastBadHtml;
    AudioItem pendingItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    int trackInfoScrollY;

    /**
     * One static checker serves all instances of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private boolean isNewHtml(String url) {
        // False for a null URL or the URL stored as lastBadHtml. Example: after a bad response for
        // "u", isNewHtml("u") is false and dialog 3 shows empty info without fetching.
        return url != null && !url.equals(lastBadHtml);
    }
}
