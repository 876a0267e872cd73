/*
 * Checks the stations listed here as they open from the launcher, plus behaviour they share: track
 * info when the status page fails or the track is a file, keeping the current track on a second
 * open, playback running off the end of the list, and the playlist manager's saved file.
 * openFromLauncher reproduces a tap in StationListActivity and builds the station from the intent
 * the launcher started; Radio187095Test reuses it. listsAndPlays registers media info for a
 * station's two URLs, opens it, finds its RecyclerView through findList, and compares the
 * adapter's URLs and the audio service's current item with the expected tracks. Each test gets a
 * server started on the fixed port its URLs are built from.
 */
package com.mivorio.dev647204.app656641;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.mivorio.dev647204.app656641.stubs.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;

/** Each station from the launcher: it lists its tracks and plays the first one. */
@RunWith(RobolectricTestRunner.class)
public class StationsTest {
    /**
     * A new server per test, started in setUp and stopped in tearDown, so state such as an offline
     * station does not carry into the next test.
     */
    private StationServer server;

    @Before
    public void setUp() throws Exception {
        server = new StationServer(StationServer.DEFAULT_PORT).start();
        Host.mountStorage();
        Host.service(AudioService.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the station as a tap on its title in the launcher does, and lets it load. */
    static <T extends Activity> T openFromLauncher(Class<T> type) throws Exception {
        // setup() takes the launcher through create, start and resume, so its list view and
        // adapter exist before the click.
        final StationListActivity launcher = Robolectric.buildActivity(StationListActivity.class).setup().get();
        // The list position is the class's index in STATIONS. The label assertion below checks
        // that the adapter shows the class name there with "Radio" turned into "Radio ", e.g.
        // Radio187096 becomes "Radio 187096".
        final int position = Arrays.asList(StationListActivity.STATIONS).indexOf(type);
        assertEquals(type.getSimpleName().replace("Radio", "Radio "), launcher.getListAdapter().getItem(position));
        // The click makes the launcher start an activity; the shadow records the intent instead of
        // launching it, and getNextStartedActivity takes that intent.
        shadowOf(launcher.getListView()).performItemClick(position);
        final Intent next = shadowOf(launcher).getNextStartedActivity();
        // Building the station with the launcher's intent gives it whatever extras the launcher
        // put in.
        final T station = Robolectric.buildActivity(type, next).setup().get();
        Host.runStartedServices();
        return station;
    }

    /**
     * Depth-first search of the view tree. It returns the first RecyclerView met in child order,
     * or null when the tree has none, so listsAndPlays can work with any station activity without
     * a cast to its class.
     */
    private static RecyclerView findList(View view) {
        if (view instanceof RecyclerView) return (RecyclerView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final RecyclerView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The station lists these tracks of the station server, in order, and plays the first. */
    private static void listsAndPlays(Class<? extends Activity> type, String... tracks) throws Exception {
        final String base = "http://localhost:" + StationServer.DEFAULT_PORT + "/" + type.getSimpleName() + "/";
        // Only the two URLs the server plays are registered; playlist entries repeat them, so a
        // four-item list still needs just these two.
        for (String track : new String[]{"live", "track.wav"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + track), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        final Activity station = openFromLauncher(type);
        final PlaylistAdapter adapter = (PlaylistAdapter) findList(station.getWindow().getDecorView()).getAdapter();
        // The length is checked first, so a missing or extra item fails before the per-index URL
        // checks.
        assertEquals(tracks.length, adapter.getItemCount());
        for (int i = 0; i < tracks.length; i++) {
            assertEquals(base + tracks[i], adapter.getItem(i).uri);
        }
        // The service is fetched and the started services are run before its state is read, as in
        // Radio187095Test.
        final AudioService audio = Host.service(AudioService.class);
        Host.runStartedServices();
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
        assertEquals(base + tracks[0], audio.getCurrentItem().uri);
    }

    @Test
    public void radio187096() throws Exception {
        // Each station lists either two items, live and the file, or four, with the two entries of
        // a playlist file between them; only URLs are compared, so a pls list and an m3u list with
        // the same entries pass alike.
        listsAndPlays(Radio187096.class, "live", "track.wav");
    }

    @Test
    public void radio187097() throws Exception {
        // live, the two entries of list.pls, the file
        listsAndPlays(Radio187097.class, "live", "live", "track.wav", "track.wav");
    }

    @Test
    public void radio187098() throws Exception {
        listsAndPlays(Radio187098.class, "live", "track.wav");
    }

    @Test
    public void radio187099() throws Exception {
        // live, the two entries of list.m3u, the file
        listsAndPlays(Radio187099.class, "live", "live", "track.wav", "track.wav");
    }

    @Test
    public void radio187100() throws Exception {
        listsAndPlays(Radio187100.class, "live", "track.wav");
    }

    @Test
    public void radio187101() throws Exception {
        listsAndPlays(Radio187101.class, "live", "live", "track.wav", "track.wav");
    }

    @Test
    public void radio187104() throws Exception {
        listsAndPlays(Radio187104.class, "live", "track.wav");
    }

    @Test
    public void radio187105() throws Exception {
        listsAndPlays(Radio187105.class, "live", "live", "track.wav", "track.wav");
    }

    @Test
    public void radio187108() throws Exception {
        listsAndPlays(Radio187108.class, "live", "track.wav");
    }

    @Test
    public void radio187110() throws Exception {
        listsAndPlays(Radio187110.class, "live", "live", "track.wav", "track.wav");
    }

    @Test
    public void radio187111() throws Exception {
        listsAndPlays(Radio187111.class, "live", "track.wav");
    }

    @Test
    public void radio187112() throws Exception {
        listsAndPlays(Radio187112.class, "live", "live", "track.wav", "track.wav");
    }

    @Test
    public void radio187113() throws Exception {
        listsAndPlays(Radio187113.class, "live", "track.wav");
    }

    @Test
    public void radio187114() throws Exception {
        listsAndPlays(Radio187114.class, "live", "live", "track.wav", "track.wav");
    }

    @Test
    public void radio187115() throws Exception {
        listsAndPlays(Radio187115.class, "live", "track.wav");
    }

    @Test
    public void radio187116() throws Exception {
        listsAndPlays(Radio187116.class, "live", "live", "track.wav", "track.wav");
    }

    @Test
    public void radio187117() throws Exception {
        listsAndPlays(Radio187117.class, "live", "track.wav");
    }

    @Test
    public void radio187118() throws Exception {
        listsAndPlays(Radio187118.class, "live", "live", "track.wav", "track.wav");
    }

    @Test
    public void radio187119() throws Exception {
        listsAndPlays(Radio187119.class, "live", "track.wav");
    }

    @Test
    public void radio187120() throws Exception {
        listsAndPlays(Radio187120.class, "live", "live", "track.wav", "track.wav");
    }

    @Test
    public void radio187121() throws Exception {
        listsAndPlays(Radio187121.class, "live", "track.wav");
    }

    @Test
    public void radio187122() throws Exception {
        listsAndPlays(Radio187122.class, "live", "live", "track.wav", "track.wav");
    }

    @Test
    public void radio187123() throws Exception {
        listsAndPlays(Radio187123.class, "live", "track.wav");
    }

    @Test
    public void radio187124() throws Exception {
        listsAndPlays(Radio187124.class, "live", "live", "track.wav", "track.wav");
    }

    @Test
    public void radio187125() throws Exception {
        listsAndPlays(Radio187125.class, "live", "track.wav");
    }

    @Test
    public void radio187126() throws Exception {
        listsAndPlays(Radio187126.class, "live", "live", "track.wav", "track.wav");
    }

    @Test
    public void radio187127() throws Exception {
        listsAndPlays(Radio187127.class, "live", "track.wav");
    }

    @Test
    public void radio187128() throws Exception {
        listsAndPlays(Radio187128.class, "live", "live", "track.wav", "track.wav");
    }

    @Test
    public void radio187129() throws Exception {
        listsAndPlays(Radio187129.class, "live", "track.wav");
    }

    @Test
    public void radio187130() throws Exception {
        listsAndPlays(Radio187130.class, "live", "live", "track.wav", "track.wav");
    }

    @Test
    public void radio187131() throws Exception {
        listsAndPlays(Radio187131.class, "live", "track.wav");
    }

    @Test
    public void radio187132() throws Exception {
        listsAndPlays(Radio187132.class, "live", "live", "track.wav", "track.wav");
    }

    @Test
    public void radio187133() throws Exception {
        listsAndPlays(Radio187133.class, "live", "track.wav");
    }

    @Test
    public void radio187134() throws Exception {
        listsAndPlays(Radio187134.class, "live", "live", "track.wav", "track.wav");
    }

    @Test
    public void unreadableStatusPageIsToldOnTheStation() throws Exception {
        // The station is taken off the air only after it has opened, so the launch still loads and
        // only the status page request gets 503.
        final Radio187111 station = openFromLauncher(Radio187111.class);
        server.setOnline("Radio187111", false);
        station.onContextItemSelected(Host.contextItem(6, 0));
        // The error arrives as a toast, so the test waits until one exists before reading its
        // text.
        Host.await(() -> org.robolectric.shadows.ShadowToast.getLatestToast() != null);
        // Radio187111 shows the fixed error string, unlike Radio187124 below, whose toast carries
        // the HTTP status.
        assertEquals(station.getString(R.string.error_getting_track_info), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSecondStationInOneRunBindsTheAudioServiceAndPlays() throws Exception {
        // The first station's media info is not registered in this test; the second station must
        // still bind the audio service and play from its own list.
        openFromLauncher(Radio187095.class);
        listsAndPlays(Radio187096.class, "live", "track.wav");
    }

    @Test
    public void aFreshScreenLeavesTheTrackItsListIsPlaying() throws Exception {
        // The same registration listsAndPlays does, written out here because the test needs the
        // activity typed as Radio187096.
        final String base = "http://localhost:" + StationServer.DEFAULT_PORT + "/Radio187096/";
        for (String track : new String[]{"live", "track.wav"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + track), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        final Radio187096 first = openFromLauncher(Radio187096.class);
        final AudioService audio = Host.service(AudioService.class);
        Host.runStartedServices();
        // next moves from live to track.wav, the second of Radio187096's two items.
        first.findViewById(R.id.next).performClick();
        Host.runStartedServices();
        assertEquals(base + "track.wav", audio.getCurrentItem().uri);
        // Opening the same station again while its list is playing must keep the current track
        // rather than restart at item 0.
        openFromLauncher(Radio187096.class);
        Host.runStartedServices();
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
        assertEquals(base + "track.wav", audio.getCurrentItem().uri);
    }

    @Test
    public void statusPageThatCantBeReadClosesTheWaitWithTheTitleOnly() throws Exception {
        final Radio187104 station = openFromLauncher(Radio187104.class);
        server.setOnline("Radio187104", false);
        station.onContextItemSelected(Host.contextItem(6, 0));
        // For Radio187104 a failed status page still opens the track info, with the list's title
        // and an empty status text, instead of a toast.
        Host.await(() -> station.showingTrackInfo);
        assertEquals(null, shadowOf(station).getDialogById(3));
        assertEquals("Radio 187104 live", station.trackInfoTitle);
        assertEquals("", station.trackInfoShoutcast);
        // The page that failed is not asked for again.
        assertEquals("http://localhost:" + StationServer.DEFAULT_PORT + "/Radio187104/live", station.lastErrorHtml);
    }

    @Test
    public void fileTrackInfoShowsTheTagsOfTheFile() throws Exception {
        final String track = "http://localhost:" + StationServer.DEFAULT_PORT + "/Radio187097/track.wav";
        // The tags are keyed by this DataSource, built with an empty header map, and registered
        // before the station opens so the retriever finds them when the info is asked for.
        final DataSource source = DataSource.toDataSource(track, new java.util.HashMap<String, String>());
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(source, android.media.MediaMetadataRetriever.METADATA_KEY_TITLE, "Moonlight");
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(source, android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tones");
        final Radio187097 station = openFromLauncher(Radio187097.class);
        station.onContextItemSelected(Host.contextItem(6, 3));
        Host.await(() -> station.trackInfoShowing);
        assertEquals("Moonlight", station.trackInfoTitle);
        assertEquals("The Tones", station.trackInfoArtist);
        // No album tag is registered, and the station reports the missing tag as an empty string.
        assertEquals("", station.trackInfoAlbum);
    }

    @Test
    public void unreachableStatusPageToastsTheError() throws Exception {
        final Radio187124 station = openFromLauncher(Radio187124.class);
        server.setOnline("Radio187124", false);
        station.onContextItemSelected(Host.contextItem(6, 0));
        Host.await(() -> org.robolectric.shadows.ShadowToast.getLatestToast() != null);
        final String toast = org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
        // The 503 in the toast is the status the server sends for any request to an offline
        // station.
        assertTrue(toast, toast.startsWith("Error getting the track info: ") && toast.contains("503"));
        // The info view stays closed when the error is shown as a toast.
        assertEquals(false, station.showingTrackInfo);
    }

    @Test
    public void playbackAdvancesThroughTheListAndStopsAtItsEnd() throws Exception {
        final String base = "http://localhost:" + StationServer.DEFAULT_PORT + "/Radio187096/";
        for (String track : new String[]{"live", "track.wav"}) {
            // A 1000 ms duration here, so 1500 ms of main looper time carries playback past the
            // end of each track.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + track), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        openFromLauncher(Radio187096.class);
        final AudioService audio = Host.service(AudioService.class);
        Host.runStartedServices();
        assertEquals(base + "live", audio.getCurrentItem().uri);
        // Advancing the looper clock by 1500 ms runs the first track past its 1000 ms end, and the
        // service moves on to track.wav.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS);
        Host.idle();
        assertEquals(base + "track.wav", audio.getCurrentItem().uri);
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
        // Another 1500 ms ends track.wav; with no item after it, the service stops.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS);
        Host.idle();
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
    }

    @Test
    public void playlistManagerSavesTheExpandedListAndLoadsItBack() throws Exception {
        openFromLauncher(Radio187128.class);
        // Opening the station saves the expanded list exactly once.
        assertEquals(1, Host.broadcasts("com.mivorio.dev647204.app656641.Radio187128.PlaylistManager.broadcast.PLAYLIST_SAVED").size());
        final Intent load = new Intent("com.mivorio.dev647204.app656641.Radio187128.PlaylistManager.action.LOAD", null,
                org.robolectric.RuntimeEnvironment.getApplication(), Radio187128_PlaylistManager.class);
        load.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", "Radio187128_playlist.json");
        // The in-memory list is cleared before the service starts, so a LOADED broadcast can only
        // come from reading the file.
        Radio187128_PlaylistManager.setCurrentPlaylist(null);
        org.robolectric.RuntimeEnvironment.getApplication().startService(load);
        Host.runStartedServices();
        assertEquals(1, Host.broadcasts("com.mivorio.dev647204.app656641.Radio187128.PlaylistManager.broadcast.PLAYLIST_LOADED").size());

        // A file older than the maximum age is not taken.
        load.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.MAX_AGE_MILLISECS", 1L);
        // The 5 ms sleep makes the file at least 5 ms old, past the 1 ms limit; without it the
        // save and the load could fall within the same millisecond.
        Thread.sleep(5);
        org.robolectric.RuntimeEnvironment.getApplication().startService(load);
        Host.runStartedServices();
        final java.util.List<Intent> notLoaded = Host.broadcasts("com.mivorio.dev647204.app656641.Radio187128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        // The newest NOT_LOADED broadcast belongs to this second request, and its status names why
        // the file was refused.
        assertEquals("STALE", notLoaded.get(notLoaded.size() - 1).getStringExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS"));
    }
}
