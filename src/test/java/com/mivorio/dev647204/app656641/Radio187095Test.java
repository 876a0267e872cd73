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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(BASE + track), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        Host.service(AudioService.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the station from the launcher, as a tap on its title does, and lets it load. */
    static ActivityController<Radio187095> openFromLauncher() throws Exception {
        final StationListActivity launcher = Robolectric.buildActivity(StationListActivity.class).setup().get();
        assertEquals("Radio 187095", launcher.getListAdapter().getItem(0));
        shadowOf(launcher.getListView()).performItemClick(0);
        final Intent next = shadowOf(launcher).getNextStartedActivity();
        final ActivityController<Radio187095> station = Robolectric.buildActivity(Radio187095.class, next).setup();
        Host.runStartedServices();
        return station;
    }

    @Test
    public void opensFromLauncherWithExpandedPlaylistAndPlaysFirstTrack() throws Exception {
        final Radio187095 station = openFromLauncher().get();
        final RecyclerView list = (RecyclerView) station.findViewById(R.id.recycler);
        final PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        // live, the two entries of list.pls, the file
        assertEquals(4, adapter.getItemCount());
        assertEquals("Radio 187095 live", adapter.getItem(0).title);
        assertEquals(BASE + "live", adapter.getItem(1).uri);
        assertEquals("Radio187095 track", adapter.getItem(2).title);
        assertEquals(BASE + "track.wav", adapter.getItem(3).uri);
        assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath("Radio187095_playlist.json").exists());

        final AudioService audio = Host.service(AudioService.class);
        Host.runStartedServices();
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
        assertEquals(BASE + "live", audio.getCurrentItem().uri);
        assertEquals("Radio 187095 live", ((TextView) station.findViewById(R.id.track_title)).getText().toString());
    }
}
