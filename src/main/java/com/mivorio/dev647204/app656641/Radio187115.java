/*
 * Shows a radio playlist in a RecyclerView and drives the bound AudioService by sending it play,
 * pause, stop, previous and next intents. The playlist is built straight from resource arrays, or,
 * when expandable, loaded or expanded by Radio187115_PlaylistManager, whose broadcasts
 * PlaylistManagerReceiver turns into a new playlist that syncServicePlaylist hands to the service.
 * AudioServiceReceiver acts on playback broadcasts only while the service holds this playlist.
 * Binding and receiver registration happen in onStart and are undone in onStop. Row context menus
 * lead to track info dialogs, sharing, cache actions and a permission chain for setting ringtones.
 */
package com.mivorio.dev647204.app656641;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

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

public class Radio187115 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Preferences file for the shuffle and repeat modes. It is separate from the activity-private
     * preferences from getPreferences(MODE_PRIVATE), which hold the list scroll position and
     * player state.
     */
    private static final String AUDIO_PREFS_NAME = "com.mivorio.dev647204.app656641.AudioActivity";
    /**
     * File name passed to the playlist manager in every load, expand and save intent, so all three
     * act on the same stored playlist.
     */
    private static final String PLAYLIST_FILE_NAME = "Radio187115_playlist.json";
    /**
     * Cache file opened on the cache service as soon as cacheServiceConnection reports a
     * connection.
     */
    private static final String CACHE_FILE_NAME = "Radio187115_cache.dat";

    /**
     * Keys in the activity-private preferences. savePlaylistPosition writes all three, and
     * refreshPlaylistView reads LIST_INDEX back to restore the scroll position.
     */
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    /**
     * Keys in the AUDIO_PREFS_NAME file. Their values are enum names produced by mode.name().
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String LIST_INDEX = "listIndex";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. GETTING_TRACK_INFO
     * holds the item whose info lookup was still running. Its presence on restore tells onCreate
     * that a lookup was in progress.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     * GET_WRITE_SETTINGS_PERMISSION is the request code that onActivityResult matches when the
     * system write-settings screen returns.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;
    private static final int GET_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * delegates to it.
     */
    private static MivorioActivity.ParentChecker sParentChecker = new MivorioActivity.ParentChecker();
    private static boolean sFirstRun = true;

    /**
     * -1 means the theme colour index has not been read yet. onCreate fills it from
     * AppInfo.getThemeColor, and the share paths pass it to AppInfo.getAppName for the fallback
     * share text.
     */
    int accentIndex = -1;
    /**
     * Contents of the track info dialog. showTrackInfo sets these fields, onPrepareDialog copies
     * them into the views, and the Bundle round trip keeps them so a recreated activity can redraw
     * an open dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * URI of the last stream whose lookup produced no station info. isNewBadHtml compares against
     * it, so onPrepareDialog skips a second remote lookup for the same stream and shows the basic
     * info at once.
     */
    volatile String lastBadHtml;

    /**
     * Can be replaced by the service's own playlist instance in onServiceConnected, or by the
     * manager's result in PlaylistManagerReceiver, so other code must not keep a separate
     * reference to it.
     */
    private Playlist playlist;
    /**
     * Item whose info is being fetched. It is set before GETTING_TRACK_INFO_DIALOG is shown, and
     * it is cleared by showTrackInfo, by cancelling the progress dialog, by an asset open failure
     * and by onDestroy.
     */
    AudioItem pendingTrackInfoItem;
    private CacheHelper cachedPlaybackInfo;

    /**
     * View references are looked up lazily with findViewById and then cached. onStop nulls
     * trackTitleView and seekBar so they are found again after the next start.
     */
    private View trackInfoView;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 in either field means no request is pending. The type is 1 for ringtone, 2 for
     * notification sound and 3 for alarm; it and the row index survive the permission dialogs and
     * the trip to the settings screen.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * True only when onCreate runs without saved state. The first of refreshPlaylistView or
     * onServiceConnected to see both a playlist and a service uses it once and clears it.
     */
    private boolean autoStartPending;

    /**
     * Overwritten in onStart from PodcastPreferences.getPlayMode, so this initial value only holds
     * before the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set when the activity hands out a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * True when the playlist comes through the playlist manager instead of straight from resource
     * arrays. It decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Controls whether onCreateOptionsMenu keeps the refresh item. It is restored from the Bundle
     * so a recreated activity keeps the same menu.
     */
    private boolean needRefreshAction;
    /**
     * Records a request to show refresh progress made before the menu item existed.
     * onCreateOptionsMenu replays it once the item is found.
     */
    private boolean refreshIndicatorPending;
    private MenuItem refreshMenuItem;
    boolean showingTrackInfo;
    /**
     * Mirrors the last text given to setTrackTitle, even when the view was missing, so it can be
     * saved and restored and compared with the no_track text.
     */
    private String statusText;

    /**
     * One Toast is created lazily and reused by showToast, so each new mode message replaces the
     * text of the toast instead of creating another one.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Kept until applyToolbarTheme computes a colour from the theme or from the swatch callback.
     */
    private int accentColor = -536870913;
    private int toolbarAccentColor = -536870913;

    /**
     * The running info lookup, cancelled with interrupt by the progress dialog's cancel listener
     * and by onDestroy.
     */
    TrackInfoTask trackInfoTask;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheStateTask cacheStateTask;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is true,
     * which also covers a bind that never connected.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheServiceBound;
    /**
     * Each flag gates both the context menu entry and its handling in onContextItemSelected, so
     * turning one off hides the entry and ignores stale selections.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Created in onCreate. Several handlers call recyclerView.getAdapter() without a null check
     * and rely on this.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Current phase of the blink. Each timer tick shows the time text if it is true, hides it if
     * it is false, then flips it.
     */
    private boolean blinkOn = false;
    // Toggles the current time text while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                if (blinkOn)
                {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                // Because the view may be left invisible when the timer stops, every caller that
                // stops blinkTimer also sets the time text back to VISIBLE.
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Created during construction on the main thread, so runnables posted here from lookup
     * callbacks run on the UI thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Display rotation captured at the end of onCreate; -1 remains if no display was returned.
     */
    private int displayRotation = -1;

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected boolean isParentReachable()
    {
        // The "material" argument is passed through unchanged to the shared checker.
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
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
    public String[] getParentClassNamesArray()
    {
        // Class names for the parent lookup come from a string array resource rather than being
        // hard coded.
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    /**
     * Builds share text of the form title (artist, album, year), leaving out empty parts and
     * commas. For example, title Jazz, empty artist, album Live and year 1999 give "Jazz (Live,
     * 1999)". With no title the URI is used alone. Anything non-empty is wrapped in the
     * listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlaying = "";
        if(item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                nowPlaying = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                // The brackets are added only when at least one of the three parts exists, so a
                // bare title yields no empty "()".
                if (haveArtist || haveAlbum || haveYear)
                {
                    nowPlaying += " (";
                    if (haveArtist)
                    {
                        nowPlaying += artist;
                        if (haveAlbum)
                        {
                            nowPlaying += ", " + album;
                        }
                        if (haveYear)
                        {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (haveAlbum)
                    {
                        nowPlaying += album;
                        if (haveYear)
                        {
                            nowPlaying +=  ", " + year;
                        }
                    }
                    else if (haveYear)
                    {
                        nowPlaying +=  year;
                    }
                    nowPlaying += ")";
                }

                // The URI follows the text after a space only when the item asks for it. The
                // untitled branch below uses the URI alone either way.
                if(item.showsUrl())
                {
                    if(nowPlaying.length() > 0)
                    {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            }
            else
            {
                String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    nowPlaying = item.uri;
                }
            }
        }
        // An empty string, instead of a formatted listening_to with nothing in it, lets callers
        // check length 0 and substitute the app name.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * From API 23 the system tracks write-settings access per app, so Settings.System.canWrite is
     * asked. Earlier versions have no such runtime check, so this returns true.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        else
        {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * First step of the sound-setting chain when write-settings access is missing. It records the
     * request, then explains it in a dialog. OK opens the system write-settings screen, and
     * onActivityResult continues with the storage step. Cancel, back or an outside touch clears
     * the pending request.
     */
    private void requestWriteSettingsThenSet(int type, int trackIndex)
    {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI points the settings screen at this app's own
                                // entry. It must match the application id, or the user is shown
                                // the wrong app or none.
                                intent.setData(Uri.parse("package:com.mivorio.dev647204.app656641"));
                                startActivityForResult(intent, GET_WRITE_SETTINGS_PERMISSION);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Second step of the chain. If storage write is already granted, the sound is set at once and
     * the pending request is cleared. Otherwise a rationale dialog or the system prompt is shown,
     * using the type as request code. onRequestPermissionsResult's cases 1 to 3 then know which
     * sound to set, and pendingTrackIndex tells them which row.
     */
    private void requestStoragePermissionThenSet(int type, int trackIndex)
    {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        final boolean writeAllowed;
        if (ContextCompat.checkSelfPermission(
                this, WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED)
        {
            writeAllowed = true;
        }
        else
        {
            writeAllowed = false;
        }
        if(writeAllowed)
        {
            // Types outside 1 to 3 set nothing here, but the pending fields below are still
            // cleared.
            switch (type)
            {
                case 1: // ringtone
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2: // notification sound
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3: // alarm sound
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
        else
        {
            // True when the user has refused before without asking not to be asked again, so an
            // explanation is shown before the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch(which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // show system permissions dialog
                                        ActivityCompat.requestPermissions(
                                                Radio187115.this,
                                                new String[] {
                                                        WRITE_EXTERNAL_STORAGE },
                                                pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed, directly show system permissions dialog.
                ActivityCompat.requestPermissions(this,
                        new String[] { WRITE_EXTERNAL_STORAGE },
                        type);
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which value. The cancel
     * listener is separate because back and outside touches do not go through the click listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Asks the playlist manager service to load the stored playlist file, limited by the given
     * maximum age in milliseconds. Success returns as a PLAYLIST_LOADED broadcast.
     * PLAYLIST_NOT_LOADED makes the receiver fall back to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev647204.app656641.Radio187115.PlaylistManager.action.LOAD",
                null,
                this,
                Radio187115_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILE_NAME);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Receives lookup results and fills the track info dialog. Task references are dropped at once
     * so cancel handlers no longer act on the finished task. The UI work is posted to mainHandler
     * so it runs on the main thread whatever thread the callback came from.
     */
    void showTrackInfo(final AudioItem trackItem,
            final ShoutcastInfo shoutcastInfo)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if(mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed before the info dialog is shown, so only one
                    // of the two is on screen.
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    final String newline = System.getProperty("line.separator");
                    // Without station info only the playlist title is shown, and the station
                    // section stays empty so onPrepareDialog hides it.
                    if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty())
                    {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        if(shoutcastInfo.getSongTitle().length() > 0)
                        {
                            // The stream's current song goes below the playlist title after a
                            // blank line, for example "Station" + newline + newline + "Song".
                            trackInfoTitle = trackItem.title + newline + newline + shoutcastInfo.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = trackItem.title;
                        }
                        // Station block of five lines: online or offline from status, current and
                        // unique listeners, peak, maximum and bitrate, each from its format
                        // string.
                        trackInfoShoutcast = (shoutcastInfo.status != 0 ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) +
                                newline +
                                getString(R.string.metadata_current_listeners,
                                        shoutcastInfo.currentListeners,
                                        shoutcastInfo.uniqueListeners) +
                                newline +
                                getString(R.string.metadata_peak_listeners,
                                        shoutcastInfo.peakListeners) +
                                newline +
                                getString(R.string.metadata_max_listeners,
                                        shoutcastInfo.maxListeners) +
                                newline +
                                getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }
                    // Artist, album and year are always empty for these items, so onPrepareDialog
                    // hides those sections. The scroll position is reset so a new dialog starts at
                    // the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    // A stream that gave no info is remembered, so opening its info again skips
                    // the remote lookup; see the live-stream branch in onPrepareDialog.
                    if ((shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) && isNewBadHtml(trackItem.uri))
                    {
                        lastBadHtml = trackItem.uri;
                    }
                }
            });
        }
    }

    /**
     * Picks the shuffle mode to keep: first the activity playlist's, then the service's, and
     * SEQUENTIAL when neither exists. Callers such as PlaylistManagerReceiver call it before
     * replacing the playlist, so the old mode carries over.
     */
    private Playlist.ShuffleMode defaultPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Applies the mode to both the activity playlist and the service playlist, which may be the
     * same object after onServiceConnected. The name is saved with commit, which writes
     * synchronously, and a toast appears only for non-empty text.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText)
    {
        if(playlist != null)
        {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist =
                audioService != null ?
                        audioService.getPlaylist() :
                        null;
        if(servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
        }
        // Save in preferences
        SharedPreferences preferences = Radio187115.this.getSharedPreferences(AUDIO_PREFS_NAME, 0);
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if(toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Same pattern as setPlaylistMode, but the service is changed through its setRepeatMode method
     * instead of by setting a field on its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if(audioService != null)
        {
            this.audioService.setRepeatMode(mode);
        }
        if(playlist != null)
        {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = Radio187115.this.getSharedPreferences(AUDIO_PREFS_NAME, 0);
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if(toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Null or empty text does nothing. Otherwise the shared toast is created with empty text on
     * first use, then its text is replaced and it is shown.
     */
    private void showToast(String toastText)
    {
        if(toastText != null && toastText.length() > 0)
        {
            if(toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null)
            {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * True only for a non-null URL that differs from lastBadHtml. With lastBadHtml null, any
     * non-null URL counts as new, and a null URL never does.
     */
    private boolean isNewBadHtml(String url)
    {
        boolean isNew = false;
        if(url != null && !url.equals(lastBadHtml))
        {
            isNew = true;
        }
        return isNew;
    }

    /**
     * True only when the service is bound, a playlist exists and the two playlists match. It gates
     * the service broadcast handling, the prev and next routing and the pause button.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while playing this playlist, so
     * playback of another playlist leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showPauseButton =
                isPlaying &&
                        isPlayingThisPlaylist();
        if(playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null)
        {
            if (showPauseButton)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            if (showPauseButton)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved state still holds the
     * latest status.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if(trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if(trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if(timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if(timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Brings the controls in line with the service, but only when the service holds this playlist.
     * The title is reloaded only when trackTitleView was cleared, as after onStop or playTrackAt.
     * A position of -1 shows "0:00". While playing, progressUpdater is restarted after one second.
     */
    void refreshPlaybackUi()
    {
        if(audioService != null && isPlayingThisPlaylist())
        {
            if(audioService.isActive())
            {
                if(trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1)
                {
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    setCurrentTimeText("0:00");
                }
                if(audioService.isPlaying() && timeCurrentView != null)
                {
                    // Removing first keeps a single update chain; without it each refresh would
                    // add another one-second loop.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                setCurrentTimeText("0:00");
            }

            // Called whether or not the service is active, so the buttons follow isPlaying even
            // with no current track.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Maps the three RingtoneManager type constants to their display names for toasts. Any other
     * value throws IllegalArgumentException, so callers must pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String ringtoneTypeName;
        switch(ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeName;
    }

    /**
     * Updates the seek bar if present and the time text once per second, and reposts itself only
     * while the service reports playing. The chain therefore ends on its own after pause or stop.
     * A position of -1 shows "0:00". onStop removes it from both views it may be posted on.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService != null)
            {
                if(seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if(audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setCurrentTimeText("0:00");
                    }
                    if(audioService.isPlaying())
                    {
                        // timeCurrentView was just looked up by setCurrentTimeText, which is why
                        // it can carry the repost when there is no seek bar.
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * With -1 the accent comes from the toolbar theme's control colour. Otherwise the given swatch
     * accent is used. If the theme id is 0 with -1, the previous accentColor stays. The toolbar
     * tint is then derived from it, and the accent is applied to play, pause, stop, title and
     * time.
     */
    private void applyToolbarTheme(int accentColor)
    {
        if(accentColor == -1)
        {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(themeResId != 0)
            {
                this.accentColor =
                        ThemeUtils.getControlColor(ThemeUtils.getToolbarColor(this, themeResId));
            }
        }
        else
        {
            this.accentColor = accentColor;
        }

        toolbarAccentColor = this.accentColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(themeResId != 0)
        {
            toolbarAccentColor =
                    ThemeUtils.getTintColor(ThemeUtils.getToolbarColor(this, themeResId), this.accentColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if(playButton != null)
        {
            // SRC_IN replaces the icon's colours with the accent while keeping its alpha shape.
            playButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if(pauseButton != null)
        {
            pauseButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if(trackTitle != null)
        {
            trackTitle.setTextColor(this.accentColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if(currentTime != null)
        {
            currentTime.setTextColor(this.accentColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if(stopButton != null)
        {
            stopButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones, that the device has telephony. Each failure
     * shows a long toast. On success SetRingtoneService gets the item, playlist folder and type,
     * and reports back by broadcast to SetRingtoneReceiver.
     */
    private void setAsRingtoneOrSound(int i, int type)
    {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if(playlist != null)
            {
                AudioItem item = playlist.isValidIndex(i) ?
                        playlist.getItem(i) :
                        null;
                if(item != null)
                {
                    if(item.trackType.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    else if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Marks the row current, hands the playlist to the service and starts the play action for that
     * index. The item comes from the adapter, so nothing plays before refreshPlaylistView has set
     * one. If not yet bound, it binds with the same intent; the UI then refreshes from
     * onServiceConnected instead of here.
     */
    private void playTrackAt(int i)
    {
        if(playlist != null)
        {
            playlist.setCurrentIndex(i);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;
        if(adapter != null)
        {
            item = (AudioItem) adapter.getItem(i);
        }
        else
        {
            item = null;
        }
        if(item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev647204.app656641.extra.TRACK_INDEX", i);
            startService(intent);
            // Clearing the cached title view makes the next refreshPlaybackUi fetch the new
            // now-playing text from the service.
            trackTitleView = null;
            if(!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playerServiceConnection, BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Creates the adapter on first call and later just swaps in the current playlist. It then
     * scrolls to the saved LIST_INDEX, default 0. A pending auto start plays row 0 when the
     * service is stopped, or paused on a different playlist. The flag is cleared either way, so it
     * happens at most once.
     */
    void refreshPlaylistView()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_radio187115);
                recyclerView.setAdapter(adapter);
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                int firstVisiblePosition = preferences.getInt(LIST_INDEX, 0);
                if(layoutManager != null)
                {
                    layoutManager.scrollToPosition(firstVisiblePosition);
                }
            }

            if (autoStartPending && playlist != null && audioService != null)
            {
                boolean musicChanged = !playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && musicChanged))
                {
                    playTrackAt(0);
                }
                autoStartPending = false;
            }
        }
    }

    /**
     * Starts a fresh expansion from the track resource arrays. The playlist template goes through
     * the manager's static setter, not through the intent extras. SAVE_AFTER_EXPANDING lets the
     * manager store the result itself, which is why the EXPANDED branch of the receiver does not
     * call savePlaylist. Progress stays visible until EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev647204.app656641.Radio187115.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio187115_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio187115/radio_playlist_656641_647204_187115";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // The current shuffle mode is kept, while repeat is always reset to OFF for the expanded
        // list.
        builder.shuffleMode = defaultPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio187115_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio187115_track_files);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio187115_track_titles);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio187115_track_descriptions);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio187115_track_types);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILE_NAME);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Stores the first fully visible row, plus the playlist state and current index when a
     * playlist exists. -1, meaning no row is fully visible, is stored as 0. Nothing is saved
     * before the layout manager exists.
     */
    private void savePlaylistPosition()
    {
        int firstVisiblePosition = 0;
        if(layoutManager != null)
        {
            firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisiblePosition == -1)
            {
                firstVisiblePosition = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt(LIST_INDEX, firstVisiblePosition);
                    if(playlist != null)
                    {
                        editor.putString(PLAYER_STATE, playlist.state.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * If the menu is not built yet, the request is remembered in refreshIndicatorPending and
     * replayed by onCreateOptionsMenu. Otherwise the refresh action view is replaced by an
     * indeterminate progress layout.
     */
    private void showRefreshProgress()
    {
        // Set up an indeterminate progress bar shown in the appBar.
        if(refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem,
                    R.layout.actionbar_indeterminate_progress);
            refreshIndicatorPending = false;
        }
        else
        {
            refreshIndicatorPending = true;
        }
    }

    void hideRefreshProgress()
    {
        if(refreshMenuItem != null)
        {
            // A null action view puts back the normal refresh icon.
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshIndicatorPending = false;
    }

    /**
     * Saves the current playlist through the manager. Like expandPlaylist, it passes the playlist
     * through the static setter and only the file name in the intent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev647204.app656641.Radio187115.PlaylistManager.action.SAVE",
                null,
                this,
                Radio187115_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILE_NAME);
        Radio187115_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE returns false,
     * and that blocks the ringtone entry and ringtone setting.
     */
    private boolean hasTelephony()
    {
        TelephonyManager manager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * False without a bound cache service or with an empty URL. Otherwise it checks that the cache
     * service's file path for that URL exists on disk.
     */
    private boolean isCachedFileAvailable(String url)
    {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getPath(url)).exists();
    }

    // Hands the given playlist to the audio service, keeping the service's current track.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if(audioService != null && newPlaylist != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                Playlist.prepare();
                // When the service already has a list equal to the activity's, the index
                // carry-over below is skipped. A service list that does not match the new playlist
                // makes the method return without handing anything over.
                if (!serviceList.isEqualTo(playlist))
                {
                    if (!serviceList.matches(newPlaylist))
                    {
                        return;
                    }
                    // The service's index is trusted only if it still points at the service's
                    // current item. Otherwise that item is searched in the new list first as an
                    // item, then by URI. For example, a current item at index 4 of the old list
                    // and index 2 of the new one gives 2.
                    int currentIndex = serviceList.getCurrentIndex();
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(serviceList.getItem(currentIndex),
                                    audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                            {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }
                    // An index that is not valid, such as -1 when the item is gone, leaves the new
                    // playlist's own current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copying the service's playback state keeps row markers and buttons right once
                // the new list replaces the old.
                newPlaylist.state = audioService.getPlaybackState();
            }
            // Reached also when the service had no playlist yet, so a bound service always ends up
            // with the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        switch ( requestCode )
        {
            // The result code is ignored and canWriteSettings is asked again, because the settings
            // screen does not report a grant. If granted with the request intact, the chain
            // continues with the storage step; otherwise it is dropped.
            case GET_WRITE_SETTINGS_PERMISSION:
                if(!canWriteSettings())
                {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                else
                {
                    if(pendingPermissionType != -1 && pendingTrackIndex != -1)
                    {
                        requestStoragePermissionThenSet(pendingPermissionType, pendingTrackIndex);

                    }
                }
                break;
        }
        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onClick(View v)
    {
        if(v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                // The play button first hands the activity playlist to the service and starts at
                // its current index, or 0 without a playlist. Pressing play therefore moves the
                // service onto this playlist if it was playing another.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev647204.app656641.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 3);
                    startService(intent);
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // When the service holds this playlist, the service changes track. Otherwise only
                // the local current index moves and the rows redraw, without starting playback.
                if(isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if(playlist != null)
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
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
            else if (id == R.id.next)
            {
                if(isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if(playlist != null)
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
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between the two modes, starting from the mode defaultPlaylistMode
                // reports.
                Playlist.ShuffleMode mode = defaultPlaylistMode();
                if(mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist it starts
                // from OFF, so the next mode is ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(mode)
                {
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
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base class sets the content view, so the views looked up below already exist after
        // this call.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio187115_activity_title);

        ViewStub controlsView = (ViewStub) findViewById(R.id.music_controls);
        if(controlsView != null)
        {
            controlsView.setLayoutResource(R.layout.radio_controls);
            // NO_ID makes the inflated controls keep the id from their own layout instead of
            // taking a new one.
            controlsView.setInflatedId(View.NO_ID);
            View inflated = controlsView.inflate();
            if(inflated == null)
            {
                controlsView.setVisibility(View.GONE);
            }
        }
        if(playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if(stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if(stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(accentIndex == -1)
        {
            accentIndex = AppInfo.getThemeColor(this);
        }

        boolean gettingTrackInfo = false;
        // Restores the dialog texts, status and menu flags. A restored pending item means a lookup
        // was running, which also changes the load age chosen below.
        if(savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            pendingTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if(pendingTrackInfoItem != null)
            {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if(statusText != null)
            {
                setTrackTitle(statusText);
            }
            refreshIndicatorPending =
                    savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        // Only a fresh creation auto-starts playback; a recreation, such as after rotation, does
        // not.
        autoStartPending = savedInstanceState == null;

        // When the manager is idle, the playlist is chosen now. When it is already loading or
        // expanding for an earlier instance, only the flags are set, and the result arrives as a
        // broadcast once onStart registers the receiver.
        if(!Radio187115_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio187115_track_types,
                    R.array.Radio187115_track_files);
            if(playlistExpandable)
            {
                needRefreshAction = true;
                // A maximum age of 0 is used while a track info dialog is open or being fetched;
                // otherwise 86,400,000 ms (24 × 60 × 60 × 1000, one day).
                startPlaylistLoad(showingTrackInfo || gettingTrackInfo ?
                        0 :
                        86400000L);
            }
            else
            {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once, without the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio187115/radio_playlist_656641_647204_187115";
                builder = builder.fromResources(this,
                                R.array.Radio187115_track_files,
                                R.array.Radio187115_track_titles,
                                R.array.Radio187115_track_descriptions,
                                R.array.Radio187115_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = defaultPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            if(savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio187115_track_types,
                        R.array.Radio187115_track_files);
                needRefreshAction = playlistExpandable;
            }
            if(Radio187115_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
        {
            displayRotation = display.getRotation();
        }
        // Applies theme-derived colours until onToolbarSwatchReady supplies a swatch accent.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch(id)
        {
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll position. OK and cancel clear
            // showingTrackInfo so the dialog is not brought back after recreation.
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling aborts the lookup with interrupt and drops the item, so showTrackInfo
                // will not run for it. removeDialog discards the managed instance.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if(trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is shown as an action with an icon when there is room, and removed from the menu
        // when disabled.
        if(shareMenuVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if(item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. Finding it here is also the
        // point where a deferred progress request can finally be applied.
        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(refreshIndicatorPending)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy()
    {
        // Unbinding already happened in onStop. Here only the running lookup is cancelled and the
        // service reference dropped.
        super.onDestroy();
        if(trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        boolean handled = true;
        switch(id)
        {
            case R.id.share:
                // Share text takes the service's now-playing text when active, unless it is the
                // no_track placeholder, and adds the URI when the item asks for it. Failing that
                // it uses the playlist's current item, and finally "listening to" with the app
                // name.
                String status = "";
                if (audioService != null && audioService.isActive())
                {
                    String title = audioService.getNowPlayingText();
                    if(title != null && title.length() > 0 &&
                            ! title.equals(getString(R.string.no_track)))
                    {
                        status = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null && currentItem.showsUrl())
                    {
                        if(status.length() > 0)
                        {
                            status += " ";
                        }
                        status += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    status = buildNowPlayingText(playlist.getCurrentItem());
                }
                if(status.length() == 0)
                {
                    status = getString(R.string.listening_to,
                            AppInfo.getAppName(this, accentIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, status);
                startActivity(shareIntent);

                break;

            case R.id.refresh:
                // The scroll position is stored first so refreshPlaylistView can scroll back to it
                // after the expanded list arrives.
                savePlaylistPosition();
                expandPlaylist();
                break;

            case R.id.stop:
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // handled stays false for both shuffle items, so super.onOptionsItemSelected also
                // receives them after the mode is set.
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // Without a playlist the repeat items are passed on to the superclass instead of being
            // handled here.
            case R.id.repeat_mode_off:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG)
                        .show();
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saving here keeps the scroll position even if the activity is later destroyed without
        // onStop work.
        savePlaylistPosition();
        retainingInstance = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode)
        {
            // Codes 1 to 3 are the sound types used as request codes in
            // requestStoragePermissionThenSet. Setting happens only when the first result is a
            // grant; an empty result array, as when the request is interrupted, sets nothing.
            case 1:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending fields are cleared in every case, including unrelated request codes passed to
        // super.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists are refreshed. An EXPANDED status starts a new expansion.
        // SAVED loads the file with a maximum age of 24 × 3600 × 1000 = 86,400,000 ms. Other
        // statuses do nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Radio187115_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED)
            {
                long maxAgeMilliseconds = 24 * 3600 * 1000;
                startPlaylistLoad(maxAgeMilliseconds);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set just before the activity passes an instance across a configuration change; onPause
        // clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(@SuppressWarnings("NullableProblems") Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The pending item is written only when a lookup is running, so onCreate can tell from its
        // presence whether to treat the restore as mid-lookup.
        if(pendingTrackInfoItem != null)
        {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        outState.putString(LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The live scroll offset is read only while the info dialog is open. Otherwise no value is
        // written and the restore defaults to 0.
        if(showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshIndicatorPending);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayMode(this);
        // Both flags are checked so a bind already in progress is not repeated. The START intent
        // carries player type 3, the same value the other service calls use.
        if(!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent =
                    new Intent(
                            "com.mivorio.dev647204.app656641.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 3);

            bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null. onStop unregisters
        // and nulls them, so each start registers exactly one of each.
        if(audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev647204.app656641.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev647204.app656641.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev647204.app656641.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev647204.app656641.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev647204.app656641.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if(setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev647204.app656641.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev647204.app656641.Radio187115.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev647204.app656641.Radio187115.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev647204.app656641.Radio187115.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev647204.app656641.Radio187115.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev647204.app656641.Radio187115.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Refreshes the controls if the service is already bound; a new binding refreshes again
        // from onServiceConnected.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // The progress loop and blinking stop here so they do not run while the activity is not
        // visible, and the time text is left visible for next time.
        if (seekBar != null) seekBar.removeCallbacks(progressUpdater);
        if (timeCurrentView != null) timeCurrentView.removeCallbacks(progressUpdater);
        if (blinkTimer != null) blinkTimer.stop();
        if (timeCurrentView != null) timeCurrentView.setVisibility(View.VISIBLE);
        // The playlist is saved only if the manager is not already saving or expanding it; an
        // expansion saves its own result.
        if (playlistExpandable && !Radio187115_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if(cacheStateTask != null)
        {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }
        // Unbinding also covers a bind that never connected, so both flags are reset together.
        if(serviceBound || serviceBinding)
        {
            unbindService(playerServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if(audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Clearing the cached views forces a fresh lookup and title reload after the next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor)
    {
        // A swatch colour of -1 means none, and the controls keep their background. The accent is
        // still applied either way.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout toolbarContainer =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (toolbarContainer != null)
            {
                toolbarContainer.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(accentColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch(id)
        {
            // Each optional section's heading, divider line and text are shown together when its
            // text is non-empty and hidden with GONE otherwise. An empty title falls back to
            // track_has_no_title.
            case TRACK_INFO_DIALOG:
                if(showingTrackInfo)
                {
                    if(trackInfoView != null)
                    {
                        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if(titleView != null)
                        {
                            if(trackInfoTitle != null && trackInfoTitle.length() > 0)
                            {
                                titleView.setText(trackInfoTitle);
                            }
                            else
                            {
                                titleView.setText(getString(R.string.track_has_no_title));
                            }
                        }
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                        {
                            if(artistHeading != null)
                            {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if(artistLine != null)
                            {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if(artistView != null)
                            {
                                artistView.setText(trackInfoArtist);
                                artistView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if(artistHeading != null)
                            {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if(artistLine != null)
                            {
                                artistLine.setVisibility(View.GONE);
                            }
                            if(artistView != null)
                            {
                                artistView.setVisibility(View.GONE);
                            }
                        }
                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                        {
                            if(albumHeading != null)
                            {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if(albumLine != null)
                            {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if(albumView != null)
                            {
                                albumView.setText(trackInfoAlbum);
                                albumView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if(albumHeading != null)
                            {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if(albumLine != null)
                            {
                                albumLine.setVisibility(View.GONE);
                            }
                            if(albumView != null)
                            {
                                albumView.setVisibility(View.GONE);
                            }
                        }
                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0)
                        {
                            if(yearHeading != null)
                            {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if(yearLine != null)
                            {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if(yearView != null)
                            {
                                yearView.setText(trackInfoYear);
                                yearView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if(yearHeading != null)
                            {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if(yearLine != null)
                            {
                                yearLine.setVisibility(View.GONE);
                            }
                            if(yearView != null)
                            {
                                yearView.setVisibility(View.GONE);
                            }
                        }
                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                        {
                            if(shoutcastHeading != null)
                            {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if(shoutcastLine != null)
                            {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if(shoutcastView != null)
                            {
                                shoutcastView.setText(trackInfoShoutcast);
                                shoutcastView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if(shoutcastHeading != null)
                            {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if(shoutcastLine != null)
                            {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if(shoutcastView != null)
                            {
                                shoutcastView.setVisibility(View.GONE);
                            }
                        }
                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                        {
                            if(descriptionHeading != null)
                            {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if(descriptionLine != null)
                            {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if(descriptionView != null)
                            {
                                descriptionView.setText(trackInfoDescription);
                                descriptionView.setVisibility(View.VISIBLE);
                                // The scroll is posted so it runs after layout, when the restored
                                // description has height and trackInfoScrollY can be reached.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if(scrollView != null)
                                {
                                    scrollView.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            if(descriptionHeading != null)
                            {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if(descriptionLine != null)
                            {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if(descriptionView != null)
                            {
                                descriptionView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            // Starts the lookup for the pending item each time the progress dialog is prepared,
            // including after the activity restores its managed dialogs.
            case GETTING_TRACK_INFO_DIALOG:
                final AudioItem sourceItem = pendingTrackInfoItem;
                if (sourceItem != null)
                {
                    TrackInfoTaskCallback callback;

                    // A live stream is looked up remotely by URI unless it is the remembered
                    // stream without info; in that case the basic info is shown at once with
                    // ShoutcastInfo.empty().
                    if (sourceItem.trackType.isLiveStream())
                    {
                        if (isNewBadHtml(sourceItem.uri))
                        {
                            pendingTrackInfoItem = sourceItem;
                            callback = new TrackInfoTaskCallback()
                            {
                                @Override
                                public void onTrackInfo(ShoutcastInfo shoutcastInfo)
                                {
                                    showTrackInfo(sourceItem, shoutcastInfo);
                                }
                            };
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[] { sourceItem.uri });
                        }
                        else
                        {
                            showTrackInfo(sourceItem, ShoutcastInfo.empty());
                        }
                    }
                    else
                    {
                        pendingTrackInfoItem = sourceItem;
                        callback = new TrackInfoTaskCallback()
                        {
                            @Override
                            public void onTrackInfo(ShoutcastInfo shoutcastInfo)
                            {
                                showTrackInfo(sourceItem, shoutcastInfo);
                            }
                        };
                        // Bundled assets are read from an asset file descriptor. The URI is
                        // prefixed with the playlist folder when one is set, as in folder + "/" +
                        // uri.
                        if(sourceItem.isAsset())
                        {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                            trackInfoTask = assetTask;
                            try
                            {
                                String url = sourceItem.uri;
                                String staticFolder = playlist != null ? playlist.folder : null;
                                if(staticFolder != null && !"".equals(staticFolder))
                                {
                                    url = staticFolder + "/" + url;
                                }
                                assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(url) });
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if(mainHandler != null)
                                {
                                    mainHandler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            showTrackInfo(sourceItem, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[] { sourceItem.uri });
                        }
                    }
                }
                else
                {
                    if(mainHandler != null)
                    {
                        mainHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * On connect, takes the service instance from the binder and refreshes the controls. Blinking
     * starts if the service is paused on this playlist. It then reconciles the two playlists and
     * performs a pending auto start.
     */
    private ServiceConnection playerServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();

            if(audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if(blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }
            if(playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty matching service list replaces the activity's, so both share one
                // object with the service's current index. A non-empty list that does not match is
                // left alone. Only an empty or missing service list receives the activity's
                // playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if(playlist.matches(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                if (autoStartPending)
                {
                    // && binds tighter than ||, so this reads: stopped, or paused on a different
                    // playlist. Playing of any list, or paused on this one, is left untouched.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))
                    {
                        playTrackAt(0);
                    }
                    autoStartPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the bound flag is reset; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The cache file is opened immediately, so later contains, getItem and setState calls
            // on this service refer to it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.openCache(CACHE_FILE_NAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheServiceBound = false;
            cachedPlaybackInfo = null;
        }
    };

    /**
     * Registered in onStart for the SetRingtoneService success and error actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if("com.mivorio.dev647204.app656641.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Turns playlist manager broadcasts into activity state. LOADED and EXPANDED install the
     * manager's playlist, NOT_LOADED falls back to expanding from resources, and ERROR_EXPANDING
     * stops the progress indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if("com.mivorio.dev647204.app656641.Radio187115.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before playlist is replaced, because the match is against the old
                // playlist. The service takes the new list only if it had none or was on this
                // activity's list.
                boolean applyPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the assignment below, so the previous playlist's shuffle mode
                // carries over while repeat resets to OFF.
                Playlist.ShuffleMode shuffleMode = defaultPlaylistMode();
                Playlist newPlaylist = Radio187115_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    // A loaded playlist is saved again right away, unlike the EXPANDED branch,
                    // where the manager saves after expanding.
                    savePlaylist();

                    if(applyPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();
                    if(audioService != null)
                    {
                        if(isPlayingThisPlaylist())
                        {
                            if (audioService.getPlaybackState() ==
                                    AudioService.PlaybackState.Paused)
                            {
                                if (blinkTimer != null)
                                {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            }
            else if("com.mivorio.dev647204.app656641.Radio187115.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                Radio187115.this.expandPlaylist();
            }
            else if("com.mivorio.dev647204.app656641.Radio187115.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handover as the LOADED branch, but without savePlaylist and with the
                // refresh progress hidden at the end, whether or not a playlist came back.
                boolean applyPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = defaultPlaylistMode();

                Playlist newPlaylist = Radio187115_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (applyPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshProgress();
            }
            else if("com.mivorio.dev647204.app656641.Radio187115.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if("com.mivorio.dev647204.app656641.Radio187115.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusExtra =
                        intent.getStringExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS");
                if(statusExtra != null)
                {
                    // valueOf throws IllegalArgumentException for a name outside PlaylistStatus,
                    // and only ERROR_EXPANDING changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch(status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Reflects service broadcasts in the controls, but ignores all of them unless the service
     * holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean handling = isPlayingThisPlaylist();
            if(handling)
            {
                if ("com.mivorio.dev647204.app656641.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateExtra = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 0);
                    // A state name outside PlaybackState ends handling here, before valueOf could
                    // throw.
                    if (!AudioService.PlaybackState.isName(stateExtra)) return;
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateExtra);
                    switch (state)
                    {
                        // Stopped resets the seek bar and time and shows play. Blinking stops and
                        // the time is made visible again. The title is cleared unless it already
                        // shows the no_track placeholder.
                        case Stopped:
                            if(seekBar == null)
                            {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if(seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if(blinkTimer != null && timeCurrentView != null)
                            {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                            break;

                        case Preparing:
                            if(audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if(blinkTimer != null && timeCurrentView != null)
                            {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if(seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        // refreshPlaybackUi restarts the one-second progress loop and fetches the
                        // title if its view was cleared.
                        case Playing:
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);
                            if(blinkTimer != null && timeCurrentView != null)
                            {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused shows play and starts blinking the time text until playback
                        // resumes or stops.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if(blinkTimer != null)
                            {
                                blinkTimer.start();
                            }
                            break;
                    }

                    // Rows are redrawn after every state change so per-row playing markers follow
                    // the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev647204.app656641.broadcast.POSITION_CHANGED".equals(action))
                {
                    if(seekBar != null)
                    {
                        // A missing SEEK_POSITION extra reads as 0 and shows "0:00".
                        int seekPosition =
                                intent.getIntExtra("com.mivorio.dev647204.app656641.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        int seekPosition =
                                intent.getIntExtra("com.mivorio.dev647204.app656641.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.mivorio.dev647204.app656641.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String status =
                            intent.getStringExtra("com.mivorio.dev647204.app656641.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track placeholder. A non-empty text arriving while
                    // stopped becomes "" unless the title already shows the placeholder, so a
                    // stopped player does not show a leftover title.
                    if(status == null || status.length() == 0)
                    {
                        status = getString(R.string.no_track);
                    }
                    else
                    {
                        if(audioService != null &&
                                audioService.getPlaybackState() ==
                                        AudioService.PlaybackState.Stopped)
                        {
                            if(statusText != null &&
                                    !statusText.equals(getString(R.string.no_track)))
                            {
                                status = "";
                            }
                        }
                    }
                    setTrackTitle(status);
                }
                else if ("com.mivorio.dev647204.app656641.broadcast.ERROR".equals(action))
                {
                    String errorText = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.ERROR_MESSAGE");
                    if(errorText != null)
                    {
                        setTrackTitle(errorText);
                    }
                }
            }
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if(position >= 0)
        {
            playTrackAt(position);
        }
    }

    /**
     * The group id carries the action and the item id carries the row position, which
     * onContextItemSelected reads back as itemId. The info entry (group 6) appears for any valid
     * row with an item, and the ringtone entry (group 1) also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if(playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                String title = item.title;
                menu.setHeaderTitle(title);
                menu.add(6, position, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(ringtoneEnabled && hasTelephony())
            {
                menu.add(1, position, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if(notificationSoundEnabled)
            {
                menu.add(2, position, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if(alarmSoundEnabled)
            {
                menu.add(3, position, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if(shareEnabled)
            {
                menu.add(4, position, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // An item id of -1 cannot name a row, so such items go straight to the superclass.
        if(itemId == -1)
        {
            return super.onContextItemSelected(item);
        }

        boolean handled = true;

        Intent startIntent;
        AudioItem audioItem;
        switch(item.getGroupId())
        {
            // Pause (16) and stop (17) act only when the row is the current track of the playlist
            // the service is playing.
            case 16:
                if(audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startIntent =
                            new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
                break;

            case 17:
                if(audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startIntent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
                break;

            // Releases the player if the row is the service's current track, then resets that
            // URI's cache progress to 0 when the cache service is bound. Rows redraw only if
            // something changed.
            case 18:
                if(audioService != null && playlist != null)
                {
                    boolean updated;
                    if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.releasePlayer();
                        if(audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        updated = true;
                    }
                    else if(audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        updated = true;
                    }
                    else
                    {
                        updated = false;
                    }
                    if(updated)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 14:
                playTrackAt(itemId);
                break;

            case 15:
                playTrackAt(itemId);
                break;

            // With write-settings access the chain starts at the storage step; otherwise it goes
            // through the settings screen first. The same flag as the menu entry is checked again
            // here.
            case 1:
                if(ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermissionThenSet(
                                1, itemId);
                    }
                    else
                    {
                        requestWriteSettingsThenSet(
                                1, itemId);
                    }
                }
                break;

            case 2:
                if(notificationSoundEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermissionThenSet(
                                2, itemId);
                    }
                    else
                    {
                        requestWriteSettingsThenSet(
                                2, itemId);
                    }
                }
                break;

            case 3:
                if(alarmSoundEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermissionThenSet(
                                3, itemId);
                    }
                    else
                    {
                        requestWriteSettingsThenSet(
                                3, itemId);
                    }
                }
                break;

            // Shares the row's text from buildNowPlayingText, falling back to the app name when it
            // is empty. A missing item or playlist shows an error toast instead.
            case 4:
                if(shareEnabled)
                {
                    Intent shareIntent = null;
                    if(playlist != null)
                    {
                        AudioItem shareItem = playlist.getItem(itemId);
                        if(shareItem != null)
                        {
                            String status = buildNowPlayingText(shareItem);
                            if(status.length() == 0)
                            {
                                status = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, accentIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, status);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    if(shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;

            // With the cache service bound the file is deleted directly; otherwise a DELETE intent
            // for the URI is sent to AudioCacheService.
            case 19:
                if(playlist != null)
                {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.delete(audioItem.uri);
                        }
                        else
                        {
                            Intent cacheServiceIntent = new Intent(
                                    "com.mivorio.dev647204.app656641.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheServiceIntent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI",
                                    audioItem.uri);
                            startService(cacheServiceIntent);
                        }
                    }
                }
                break;

            // Groups 12 and 11 download downloadable non-live items. The fallback intent's
            // AUTOPLAY extra mirrors the third argument of download: false for 12 and true for 11.
            case 12:
                if(playlist != null)
                {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.uri, false, false);
                        }
                        else
                        {
                            Intent cacheServiceIntent = new Intent(
                                    "com.mivorio.dev647204.app656641.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheServiceIntent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI",
                                    audioItem.uri);
                            cacheServiceIntent.putExtra("com.mivorio.dev647204.app656641.extra.AUTOPLAY", false);
                            startService(cacheServiceIntent);
                        }
                    }
                }
                break;

            case 11:
                if(playlist != null)
                {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.uri, false, true);
                        }
                        else
                        {
                            Intent cacheServiceIntent = new Intent(
                                    "com.mivorio.dev647204.app656641.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheServiceIntent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI",
                                    audioItem.uri);
                            cacheServiceIntent.putExtra("com.mivorio.dev647204.app656641.extra.AUTOPLAY", true);
                            startService(cacheServiceIntent);
                        }
                    }
                }
                break;

            // Cancelling a download needs the bound cache service; there is no intent fallback.
            case 13:
                if(playlist != null && audioCacheService != null)
                {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        audioCacheService.cancel(audioItem.uri);
                    }
                }
                break;

            // The item is stored before showDialog, because onPrepareDialog reads
            // pendingTrackInfoItem to start the lookup.
            case 6:
                if(playlist != null)
                {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        audioItem.trackType.isLiveStream();
                        pendingTrackInfoItem = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;

            default:
                handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Reconciles the cache entries with the playlist and playback in the background, reaching the
     * activity through radio, which must be set before execute. It returns true when any entry
     * changed, and onPostExecute then redraws the rows unless the task was cancelled.
     */
    final class CacheStateTask extends AsyncTask
    {
        Radio187115 radio;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] array)
        {
            boolean listUpdated = false;
            if (radio.playlist != null && radio.audioCacheService != null)
            {
                boolean keepFiles = CachePreferences.isCachingEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (radio.audioService != null)
                {
                    // When the service is on another playlist, AudioItem.empty() serves as the
                    // current item, so markSelected only marks items that match it.
                    boolean isPlaying = radio.playlist.matches(radio.audioService.getPlaylist());
                    AudioItem currentItem = isPlaying ?
                            radio.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int count = radio.playlist.size();
                    for(int i = 0; i < count; i++)
                    {
                        // isCancelled is checked on each item, so the cancel from onStop ends the
                        // loop early.
                        if(isCancelled())
                        {
                            break;
                        }
                        AudioItem audioItem = radio.playlist.getItem(i);
                        if(audioItem == null)
                        {
                            continue;
                        }
                        String url = audioItem.uri;
                        boolean markSelected = audioItem.matches(currentItem);
                        if(radio.audioCacheService.contains(url))
                        {
                            CacheItem item = radio.audioCacheService.getItem(url);
                            if(item.cached)
                            {
                                // An entry marked cached is reset to not downloaded when caching
                                // is off or its file is gone from disk.
                                boolean previousFound = keepFiles && radio.isCachedFileAvailable(url);
                                if(!previousFound)
                                {
                                    radio.audioCacheService.setDownloaded(url, false);
                                    listUpdated = true;
                                }
                            }
                            CacheItem.CacheState state = item.state;
                            // Auto download picks up queued items, limited to downloadable
                            // non-live items as in the menu actions.
                            if(autoDownload && state == CacheItem.CacheState.QUEUED)
                            {
                                if( audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
                                {
                                    radio.audioCacheService.download(audioItem.uri, false, false);
                                }
                            }
                            else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                            {
                                // A PLAYING or STREAMING entry that is not the current track of
                                // this playlist is set back to STOPPED.
                                if(!isPlaying || !markSelected)
                                {
                                    radio.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    listUpdated = true;
                                }
                            }
                        }
                        // The current track's entry then follows the service: STREAMING or PLAYING
                        // while playing, and PAUSED while paused.
                        if(isPlaying)
                        {
                            if (markSelected)
                            {
                                if (radio.audioService.isPlaying())
                                {
                                    if (radio.audioService.isStreaming())
                                    {
                                        radio.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                        listUpdated = true;
                                    }
                                    else
                                    {
                                        radio.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                        listUpdated = true;
                                    }
                                }
                                else if (radio.audioService.isPaused())
                                {
                                    radio.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    listUpdated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service only the downloaded-file check runs; no
                    // playback states are changed.
                    int count = radio.playlist.size();
                    for(int i = 0; i < count; i++)
                    {
                        if(isCancelled())
                        {
                            break;
                        }
                        AudioItem audioItem = radio.playlist.getItem(i);
                        if(audioItem == null)
                        {
                            continue;
                        }
                        String url = audioItem.uri;
                        if(radio.audioCacheService.contains(url))
                        {
                            CacheItem item = radio.audioCacheService.getItem(url);
                            if(item.cached)
                            {
                                boolean previousFound = keepFiles && radio.isCachedFileAvailable(url);
                                if(!previousFound)
                                {
                                    radio.audioCacheService.setDownloaded(url, false);
                                    listUpdated = true;
                                }
                            }
                        }
                    }
                }
            }
            // The result is boxed because this untyped AsyncTask returns Object; onPostExecute
            // casts it back.
            return new Boolean(listUpdated);
        }

        @Override
        protected final void onPostExecute(Object listChanged)
        {
            Boolean updated = (Boolean) listChanged;
            if(!isCancelled())
            {
                if (updated)
                {
                    if(radio.recyclerView != null)
                    {
                        RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
