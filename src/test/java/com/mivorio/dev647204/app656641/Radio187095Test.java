/*
 * Drives the Radio187095 station end to end against a local StationServer on a fixed port. Each
 * test opens the station from the launcher, lets the started services run, and then checks one
 * area: the expanded playlist, the audio service's state, track info, options, caching, or the
 * playlist manager's save, load and error broadcasts. setUp starts the server and registers media
 * info for the live stream and the file before any player touches them. tearDown stops the server
 * so that the next test can bind the same port again. Server state that the launch reads, such as
 * an emptied list, is set before the station is opened.
 */
package com.mivorio.dev647204.app656641;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.mivorio.dev647204.app656641.stubs.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Radio187095Test {
    private static final String BASE = "http://localhost:" + StationServer.DEFAULT_PORT + "/Radio187095/";
    private StationServer server;

    @Before
    public void setUp() throws Exception {
        server = new StationServer(StationServer.DEFAULT_PORT).start();
        Host.mountStorage();
        // What the device's decoder would find in each track.
        for (String track : new String[]{"live", "track.wav"}) {
            // Each URL gets a 60000 ms duration and no preparation delay, so the shadow player can
            // prepare it at once; the list.pls entries point at these same two URLs, so two
            // registrations cover all four items.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(BASE + track), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        Host.service(AudioService.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void opensFromLauncherWithExpandedPlaylistAndPlaysFirstTrack() throws Exception {
        final Radio187095 station = StationsTest.openFromLauncher(Radio187095.class);
        final RecyclerView list = (RecyclerView) station.findViewById(R.id.recycler);
        final PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        // live, the two entries of list.pls, the file
        assertEquals(4, adapter.getItemCount());
        // Item 0's title comes from the station itself, with a space ("Radio 187095 live"), while
        // items 1 and 2 come from list.pls, whose titles use the bare station path ("Radio187095
        // track").
        assertEquals("Radio 187095 live", adapter.getItem(0).title);
        assertEquals(BASE + "live", adapter.getItem(1).uri);
        assertEquals("Radio187095 track", adapter.getItem(2).title);
        assertEquals(BASE + "track.wav", adapter.getItem(3).uri);
        // The expanded list is written to the app's files directory under the station's own file
        // name, which savedPlaylistLoadsBackOnTheNextStart later reads back.
        assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath("Radio187095_playlist.json").exists());

        final AudioService audio = Host.service(AudioService.class);
        Host.runStartedServices();
        // Playback starts at item 0, the live stream, and the screen's title view shows that
        // item's title.
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
        assertEquals(BASE + "live", audio.getCurrentItem().uri);
        assertEquals("Radio 187095 live", ((TextView) station.findViewById(R.id.track_title)).getText().toString());
    }

    /**
     * Clicks a control, then runs the started services again, so the assertions after it see the
     * audio service after the control's request.
     */
    private static void click(Radio187095 station, int id) throws Exception {
        station.findViewById(id).performClick();
        Host.runStartedServices();
    }

    @Test
    public void controlsPauseResumeAndStop() throws Exception {
        final Radio187095 station = StationsTest.openFromLauncher(Radio187095.class);
        final AudioService audio = Host.service(AudioService.class);
        Host.runStartedServices();
        click(station, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, audio.getPlaybackState());
        click(station, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
        click(station, R.id.next);
        // Item 1 is list.pls's first entry, which is the live URL as well, so only currentIndex
        // shows that next moved from 0 to 1.
        assertEquals(BASE + "live", audio.getCurrentItem().uri);
        assertEquals(1, audio.getPlaylist().currentIndex);
        click(station, R.id.prev);
        assertEquals(0, audio.getPlaylist().currentIndex);
        click(station, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
    }

    @Test
    public void liveTrackInfoShowsTheStatusPage() throws Exception {
        // Set before the station opens; the status page's last field becomes "Night Drive" instead
        // of the default "Radio187095 live".
        server.setSong("Radio187095", "Night Drive");
        final Radio187095 station = StationsTest.openFromLauncher(Radio187095.class);
        Host.runStartedServices();
        station.onContextItemSelected(Host.contextItem(6, 0));
        // Track info is shown only after the status page has been fetched, so the test waits on
        // the flag rather than checking at once.
        Host.await(() -> station.showingTrackInfo);
        assertTrue(station.trackInfoTitle.endsWith("Night Drive"));
        // Passing the text as the message shows the actual info when the prefix is missing.
        assertTrue(station.trackInfoShoutcast, station.trackInfoShoutcast.startsWith("Stream is online"));
        // 128 is the bitrate the server's status page reports for every station.
        assertTrue(station.trackInfoShoutcast.contains("Bitrate: 128 kbps"));
    }

    @Test
    public void optionsSetModesAndShareWhatIsPlaying() throws Exception {
        final Radio187095 station = StationsTest.openFromLauncher(Radio187095.class);
        Host.runStartedServices();
        // Shuffle and repeat are chosen through the option handler, as a menu tap would be, and
        // must reach both the service's playlist and the stored preferences.
        station.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.shuffle_mode_on));
        station.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.repeat_mode_all));
        final AudioService audio = Host.service(AudioService.class);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        // The modes are stored in the preferences file named after AudioActivity, opened in
        // private mode (0), and read back as enum names.
        final android.content.SharedPreferences prefs = station.getSharedPreferences("com.mivorio.dev647204.app656641.AudioActivity", 0);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", ""));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", ""));

        station.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.share));
        final Intent share = shadowOf(station).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text joins the current item's title and its URL after "Listening to".
        assertEquals("Listening to Radio 187095 live " + BASE + "live", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void plainFileIsCachedFromTheContextMenuAndDeletedAgain() throws Exception {
        final Radio187095 station = StationsTest.openFromLauncher(Radio187095.class);
        Host.runStartedServices();
        station.onContextItemSelected(Host.contextItem(12, 3));
        Host.runStartedServices();
        final AudioCacheService cache = Host.service(AudioCacheService.class);
        // getPath gives the place where the cache keeps this URL's file; the same File is checked
        // again after the deletion.
        final java.io.File file = new java.io.File(cache.getPath(BASE + "track.wav"));
        assertTrue(cache.isDownloaded(BASE + "track.wav"));
        // 8044 bytes is the server's whole WAV file: a 44-byte RIFF header plus 8000 one-byte
        // samples, so a shorter file means the download stopped early.
        assertEquals(8044, file.length());

        station.onContextItemSelected(Host.contextItem(19, 3));
        Host.runStartedServices();
        // Deletion is confirmed by the DELETED broadcast, and the file and the cache's record are
        // checked only once it has been sent.
        Host.await(() -> !Host.broadcasts("com.mivorio.dev647204.app656641.AudioCache.broadcast.DELETED").isEmpty());
        assertTrue(!file.exists() && !cache.isDownloaded(BASE + "track.wav"));
    }

    @Test
    public void savedPlaylistLoadsBackOnTheNextStart() throws Exception {
        StationsTest.openFromLauncher(Radio187095.class);
        // Clearing the in-memory list means the four items counted below can only come from the
        // saved file.
        Radio187095_PlaylistManager.setCurrentPlaylist(null);
        // The LOAD intent names this station's own manager class and action, and the extra gives
        // the file that was written when the station opened.
        final Intent load = new Intent("com.mivorio.dev647204.app656641.Radio187095.PlaylistManager.action.LOAD", null,
                RuntimeEnvironment.getApplication(), Radio187095_PlaylistManager.class);
        load.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", "Radio187095_playlist.json");
        RuntimeEnvironment.getApplication().startService(load);
        Host.runStartedServices();
        assertEquals(1, Host.broadcasts("com.mivorio.dev647204.app656641.Radio187095.PlaylistManager.broadcast.PLAYLIST_LOADED").size());
        assertEquals(4, Radio187095_PlaylistManager.getCurrentPlaylist().size());
        // Item 3 is still the file, so the order of the items survives the save and load.
        assertEquals(BASE + "track.wav", Radio187095_PlaylistManager.getCurrentPlaylist().getUri(3));
    }

    @Test
    public void emptyPlaylistFileEndsInManagerError() throws Exception {
        // With the list emptied, the server answers list.pls with the empty.pls body,
        // NumberOfEntries=0, so expanding finds no entries.
        server.setPlaylistEmpty("Radio187095", true);
        StationsTest.openFromLauncher(Radio187095.class);
        final java.util.List<Intent> errors = Host.broadcasts("com.mivorio.dev647204.app656641.Radio187095.PlaylistManager.broadcast.ERROR");
        assertEquals(1, errors.size());
        // The status travels in the broadcast as the enum's name, and the manager's stored status,
        // read below, holds the same value.
        assertEquals("ERROR_EXPANDING", errors.get(0).getStringExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Radio187095_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));
    }
}
