/*
 * Exercises AudioCacheService against a stub station server started for each test. It covers
 * downloads and deletes, a retry after a cut transfer, failures, and saving the cache map to a
 * file and loading it back. Host.runStartedServices runs the services that the cache starts on the
 * test thread, so results can be checked as soon as it returns.
 */
package com.mivorio.dev647204.app656641;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.mivorio.dev647204.app656641.stubs.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String ACTION = "com.mivorio.dev647204.app656641.AudioCache.";
    private StationServer server;
    private String track;

    @Before
    public void setUp() throws Exception {
        server = new StationServer(0).start();
        // A track on the stub server; the tests expect it to be 8044 bytes long.
        track = server.baseUrl() + "/Radio187095/track.wav";
        Host.mountStorage();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Built straight through Robolectric rather than Host.service, so each call gives a fresh
     * instance with no cache map loaded.
     */
    private AudioCacheService startCache() {
        return Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @Test
    public void downloadsTrackIntoCacheAndDeletesIt() throws Exception {
        final AudioCacheService cache = startCache();
        // The download only completes once runStartedServices runs the started service. After that
        // the state, the file size and the DOWNLOADED broadcast's TO_PATH are checked.
        assertTrue(cache.download(track, false, false));
        Host.runStartedServices();

        final File file = new File(cache.getPath(track));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getState(track));
        assertTrue(cache.isDownloaded(track));
        assertEquals(8044, file.length());
        assertEquals(file.getAbsolutePath(), Host.broadcasts(ACTION + "broadcast.DOWNLOADED").get(0)
                .getStringExtra("com.mivorio.dev647204.app656641.extra.TO_PATH"));

        // Already in the cache: nothing is fetched again.
        assertTrue(cache.download(track, false, true));
        assertEquals(1, Host.broadcasts(ACTION + "broadcast.ALREADY_IN_CACHE").size());

        // Delete finishes off the main thread, so the test polls for the DELETED broadcast before
        // checking. The entry stays in the map as READY instead of being removed.
        assertTrue(cache.delete(track));
        Host.await(() -> !Host.broadcasts(ACTION + "broadcast.DELETED").isEmpty());
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(track));
        assertEquals(CacheItem.CacheState.READY, cache.getState(track));
    }

    @Test
    public void cutDownloadIsNotKeptAndARetryGetsTheWholeFile() throws Exception {
        final AudioCacheService cache = startCache();
        // With cut set for Radio187095, the download ends in ERROR and no partial file stays at
        // the cache path. The retry without cut writes the full 8044 bytes to the same path, since
        // file was taken from getPath before the retry.
        server.setCut("Radio187095", true);
        cache.download(track, false, false);
        Host.runStartedServices();
        assertEquals(CacheItem.CacheState.ERROR, cache.getState(track));
        final File file = new File(cache.getPath(track));
        assertFalse(file.exists());

        server.setCut("Radio187095", false);
        cache.download(track, false, false);
        Host.runStartedServices();
        assertTrue(cache.isDownloaded(track));
        assertEquals(8044, file.length());
    }

    @Test
    public void cacheMapIsSavedAndLoadedBack() throws Exception {
        final AudioCacheService cache = startCache();
        cache.openCache("stations_cache.dat");
        Host.runStartedServices();
        cache.download(track, false, false);
        Host.runStartedServices();
        final String path = cache.getPath(track);

        // onDestroy writes the map into the app's files directory under the name given to
        // openCache.
        cache.onDestroy();
        Host.runStartedServices();
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "stations_cache.dat").exists());

        final AudioCacheService again = startCache();
        // A fresh instance knows nothing until openCache loads the file. There are two LOADED
        // broadcasts, one per openCache call, because broadcasts accumulate over the test.
        assertFalse(again.contains(track));
        again.openCache("stations_cache.dat");
        Host.runStartedServices();
        assertEquals(2, Host.broadcasts(ACTION + "broadcast.LOADED").size());
        assertTrue(again.isDownloaded(track));
        assertEquals(path, again.getPath(track));
        assertEquals(CacheItem.CacheState.DOWNLOADED, again.getItem(track).state);
    }

    @Test
    public void failedDownloadsEndInError() throws Exception {
        final AudioCacheService cache = startCache();
        final String missing = server.baseUrl() + "/Radio187095/missing.wav";
        cache.download(missing, false, false);
        Host.runStartedServices();
        assertEquals(CacheItem.CacheState.ERROR, cache.getState(missing));
        final List<Intent> errors = Host.broadcasts(ACTION + "broadcast.ERROR");
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).getStringExtra("com.mivorio.dev647204.app656641.extra.FILE").contains("missing.wav"));
        // The failed file may exist only if it is empty.
        assertFalse(new File(cache.getPath(missing)).exists() && new File(cache.getPath(missing)).length() > 0);

        // A request without its extras is refused with the downloader's own ERROR.
        RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class));
        Host.runStartedServices();
        // The last ERROR is the one sent for the request just made.
        final List<Intent> refused = Host.broadcasts("com.mivorio.dev647204.app656641.FileDownloader.broadcast.ERROR");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_invalid_parameters),
                refused.get(refused.size() - 1).getStringExtra("com.mivorio.dev647204.app656641.extra.ERROR_MESSAGE"));
    }
}
