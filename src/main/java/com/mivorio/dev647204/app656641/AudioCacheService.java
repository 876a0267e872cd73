/*
 * Keeps a map from audio URIs to local cache entries and drives downloads, deletions and the
 * saving and loading of that map through other services, reporting each outcome as an app
 * broadcast. Commands arrive either as intents in onStartCommand or as direct calls from clients
 * bound through ServiceBinder. Downloads go to FileDownloader, saving to AudioCacheSaver and
 * loading to AudioCacheLoader, and three inner receivers turn those services' replies into cache
 * state changes and AudioCache broadcasts. The map, the open cache file name and the names of the
 * save and load in flight are shared by all of these paths. Switching to another cache file is a
 * two-step sequence: the open file is saved first, and the new one is loaded only after the saver
 * replies.
 */
package com.mivorio.dev647204.app656641;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheLoader by delegating to cacheMap, so clients use one stable object even though
 * the map instance is replaced on every successful load.
 */
public class AudioCacheService extends Service implements CacheLoader {

    // fields
    private String cacheFileName = "";
    /**
     * Cache file to load once the current save finishes. openCache sets it and
     * AudioCacheSaverReceiver consumes it; it is empty when nothing is waiting.
     */
    private String pendingFile = "";
    /**
     * Live cache data. It is replaced by the instance parceled back from AudioCacheLoader and set
     * to null in onDestroy, which is why every method below checks it for null. save casts it to
     * AudioCacheMap, so it must hold that type.
     */
    private CacheLoader cacheMap = new AudioCacheMap();
    private boolean saving;
    /**
     * Name given to the save still in progress, or empty. Saver broadcasts for any other name are
     * ignored, and a second save to the same name is not started while one runs.
     */
    private String savingFileName;
    private boolean loading;
    /**
     * Plays the same role for loads as savingFileName does for saves: it matches loader broadcasts
     * and blocks a duplicate load of the same file.
     */
    private String loadingFileName;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    private FileDownloaderReceiver downloaderReceiver;
    private final Handler handler = new Handler();
    /**
     * Optional outside listener. The map's own listener forwards each state change here after
     * broadcasting it; storing it on the service lets it survive map replacement.
     */
    private CacheListener listener;

    // Android app methods
    @Override
    public void onCreate() {

        // The field initializer already creates a map, so this only replaces a null or the shared
        // EMPTY instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap();
        }

        // Each state change the map reports is first sent as a STATUS_CHANGE broadcast and then
        // passed to the outside listener, if one is set.
        cacheMap.setListener(new CacheListener() {
            @Override
            public final void onStateChanged(final String uri, CacheItem.CacheState state) {

                broadcastStatus(uri, state);

                if (listener != null) {
                    listener.onStateChanged(uri, state);
                }
            }
        });

        // create the receiver for FileDownloader broadcasts
        if (downloaderReceiver == null) {
            // One receiver covers all four downloader outcomes. The filter also lists the DEFAULT
            // category so that intents carrying it, as this service's own broadcasts do, still
            // match.
            final IntentFilter filter = new IntentFilter("com.mivorio.dev647204.app656641.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev647204.app656641.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev647204.app656641.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev647204.app656641.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }

        // create the receiver for AudioCacheSaver broadcasts
        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev647204.app656641.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev647204.app656641.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev647204.app656641.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // The saving state is reset only when the receiver is first created, not on every
                // onCreate.
                saving = false;
                savingFileName = "";
            }
        }

        // create the receiver for AudioCacheLoader broadcasts
        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev647204.app656641.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev647204.app656641.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev647204.app656641.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    @Override
    public void onDestroy() {

        // unregister and destroy the FileDownloaderReceiver
        if (downloaderReceiver != null) {
            // The receivers are unregistered before the final save below, so that save's SAVED,
            // CANCELLED or ERROR reply is not seen by this instance.
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // unregister and destroy the AudioCacheSaverReceiver
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }

        // unregister and destroy the AudioCacheLoaderReceiver
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        // Writes the open cache back to its file. save does nothing when no load ever succeeded,
        // because cacheFileName is then empty. savingFileName was cleared just above, so the
        // duplicate check in save does not block this call.
        this.save(cacheFileName);

        if (cacheMap != null) {
            // The listener is detached before the map is dropped, so the old instance no longer
            // calls back into the service. After this, every CacheLoader method returns its
            // default.
            cacheMap.setListener((CacheListener) null);
        }
        cacheMap = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance, and clients call the
        // public methods through it.
        return new ServiceBinder<AudioCacheService>(this);

    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        final String action = intent.getAction();

        if (action.equals("com.mivorio.dev647204.app656641.AudioCache.action.START")) {

        } else if (action.equals("com.mivorio.dev647204.app656641.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                // When no filename is given, SAVE_CACHE and LOAD_CACHE fall back to the same
                // default file, so an unnamed save and a later unnamed load refer to the same
                // data.
                fileName = "com.mivorio.dev647204.app656641_cache.dat";
            }

            // Unlike openCache, this writes the current map under the given name without changing
            // which file counts as open.
            this.save(fileName);
        } else if (action.equals("com.mivorio.dev647204.app656641.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.mivorio.dev647204.app656641_cache.dat";
            }

            // Loads directly, without saving the open cache first. On success the loaded map
            // replaces the current one.
            this.load(fileName);
        } else if (action.equals("com.mivorio.dev647204.app656641.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.mivorio.dev647204.app656641.AudioCache.action.DOWNLOAD")) {
            final String mediaUri = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.FROM_URI");
            // The OVERWRITE extra becomes download's forceDownload flag, so true skips the
            // already-in-cache check.
            final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev647204.app656641.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev647204.app656641.extra.AUTOPLAY", false);
            this.download(mediaUri, overwrite, autoplay);

        } else if (action.equals("com.mivorio.dev647204.app656641.AudioCache.action.DELETE")) {
            final String mediaUri = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.FROM_URI");
            this.delete(mediaUri);
        }

        // With START_NOT_STICKY, the system does not restart the service after its process is
        // killed until a new intent arrives.
        return START_NOT_STICKY;
    }

    // extend the BroadcastReceiver class to receive progress updates of downloads
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Relays FileDownloader replies only for non-empty URIs already in the map; replies for
         * any other URI are dropped. DOWNLOADING is tested in its own if, and the other three
         * actions form a separate chain.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // handle the "downloading" action
            if ("com.mivorio.dev647204.app656641.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.FROM_URI");
                if ((uri != null && uri.length() > 0) && cacheMap.contains(uri)) {
                    final String path = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.TO_PATH");
                    // Marks the item and re-broadcasts the event under the AudioCache action with
                    // the same URI and target path, so clients only need to listen to this
                    // service.
                    cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADING);
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev647204.app656641.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", uri);
                    broadcastIntent.putExtra("com.mivorio.dev647204.app656641.extra.TO_PATH", path);
                    AudioCacheService.this.sendBroadcast(broadcastIntent);
                }
            }

            // handle the "downloaded" action
            if ("com.mivorio.dev647204.app656641.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.FROM_URI");
                if ((uri != null && uri.length() > 0) && cacheMap.contains(uri)) {
                    final String path = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.TO_PATH");
                    // The downloaded flag is set before the state, so code reacting to the
                    // DOWNLOADED state change already finds the flag true.
                    cacheMap.setDownloaded(uri, true);
                    cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADED);
                    // AUTOPLAY is passed through from the downloader's reply, which received it in
                    // download, so a client can decide whether to start playback.
                    final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev647204.app656641.extra.AUTOPLAY", false);
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev647204.app656641.AudioCache.broadcast.DOWNLOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", uri);
                    broadcastIntent.putExtra("com.mivorio.dev647204.app656641.extra.TO_PATH", path);
                    broadcastIntent.putExtra("com.mivorio.dev647204.app656641.extra.AUTOPLAY", autoplay);
                    AudioCacheService.this.sendBroadcast(broadcastIntent);
                }

                // handle the "download cancelled" action
            } else if ("com.mivorio.dev647204.app656641.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.FROM_URI");
                if ((uri != null && uri.length() > 0) && cacheMap.contains(uri)) {
                    // A cancelled download only changes the item's state; no AudioCache broadcast
                    // of its own is sent here.
                    cacheMap.setState(uri, CacheItem.CacheState.CANCELLED);
                }

                // handle the "download error" action
            } else if ("com.mivorio.dev647204.app656641.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && cacheMap.contains(uri)) {
                    cacheMap.setState(uri, CacheItem.CacheState.ERROR);
                    // A message from the downloader travels in the FILE extra of the ERROR
                    // broadcast. Without one, broadcastError sends the same action with an empty
                    // FILE value.
                    final String error = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.mivorio.dev647204.app656641.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.mivorio.dev647204.app656641.extra.FILE", error);
                        AudioCacheService.this.sendBroadcast(errorIntent);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                }
            }
        }
    }

    // extend the BroadcastReceiver class to receive broadcasts from AudioCacheSaver
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * All three outcomes end the save the same way: the in-flight name is cleared and any
         * pending load is started. A save that failed or was cancelled still lets the pending file
         * open.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // handle the "saved" action
            if ("com.mivorio.dev647204.app656641.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.FILENAME");
                // Acts only on the save this service started last; a late reply for an earlier
                // name is ignored.
                if (fileName != null && fileName.equals(savingFileName)) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev647204.app656641.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev647204.app656641.extra.FILENAME", fileName);
                    AudioCacheService.this.sendBroadcast(broadcastIntent);
                    saving = false;
                    savingFileName = "";

                    // check if a file loading is pending
                    if (pendingFile != null && pendingFile.length() > 0) {
                        // Second step of openCache. For example, with "a.dat" open,
                        // openCache("b.dat") saves a.dat; when SAVED arrives for a.dat, this loads
                        // b.dat.
                        load(pendingFile);
                        // load already clears pendingFile when it starts that name. This line also
                        // clears it when load returns early, such as when that name is already
                        // loading.
                        pendingFile = "";
                    }
                }

                // handle the "cancelled" action
            } else if ("com.mivorio.dev647204.app656641.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    saving = false;
                    savingFileName = "";

                    // check if a file loading is pending
                    if (pendingFile != null && pendingFile.length() > 0) {
                        load(pendingFile);
                        pendingFile = "";
                    }
                }

                // handle the "error" action
            } else if ("com.mivorio.dev647204.app656641.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    AudioCacheService.this.broadcastError();
                    saving = false;
                    savingFileName = "";

                    // check if a file loading is pending
                    if (pendingFile != null && pendingFile.length() > 0) {
                        load(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    // extend the BroadcastReceiver class to receive broadcasts from AudioCacheLoader
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * A successful load replaces the whole map and the open file name. A cancelled or failed
         * load leaves both as they were and only sends a notice.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // handle the "loaded" action
            if ("com.mivorio.dev647204.app656641.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.FILENAME");

                if (fileName != null && fileName.equals(loadingFileName)) {
                    // cacheFileName is assigned only here, so it names the file the current map
                    // came from, or stays empty until a load succeeds.
                    cacheFileName = fileName;
                    // The parceled map replaces the old instance outright. The old map's listener
                    // does not carry over, which is why it is set again below.
                    cacheMap = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev647204.app656641.extra.AUDIO_CACHE");

                    // check if a file loading is pending
                    if (fileName.equals(pendingFile)) {
                        pendingFile = "";
                    }

                    // Gives the new instance the same forwarding listener onCreate set on the
                    // first map. Without it, state changes would no longer produce STATUS_CHANGE
                    // broadcasts or reach the outside listener.
                    cacheMap.setListener(new CacheListener() {
                        @Override
                        public final void onStateChanged(final String uri, CacheItem.CacheState state) {

                            broadcastStatus(uri, state);

                            if (listener != null) {
                                listener.onStateChanged(uri, state);
                            }
                        }
                    });

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev647204.app656641.AudioCache.broadcast.LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev647204.app656641.extra.FILENAME", fileName);
                    AudioCacheService.this.sendBroadcast(broadcastIntent);
                    loading = false;
                    // Clearing the name allows a later load of the same file to start again.
                    loadingFileName = "";
                }

                // handle the "cancelled" action
            } else if ("com.mivorio.dev647204.app656641.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.FILENAME");

                if (fileName != null && fileName.equals(loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    loading = false;
                    loadingFileName = "";
                }

                // handle the "error" action
            } else if ("com.mivorio.dev647204.app656641.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.FILENAME");

                if (fileName != null && fileName.equals(loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    // Helpers
    private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        // From TIRAMISU on, registerReceiver accepts an export flag. RECEIVER_NOT_EXPORTED stops
        // other apps from delivering to these receivers. Older versions take no flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Hands the whole map to AudioCacheSaver inside the intent; the result arrives later in
     * AudioCacheSaverReceiver. Nothing happens for an empty name, a null map, or a name already
     * being saved.
     */
    private void save(final String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMap != null) {
                if (!fileName.equals(savingFileName)) {
                    Intent svcIntent = new Intent(this, AudioCacheSaver.class);
                    svcIntent.putExtra("com.mivorio.dev647204.app656641.extra.AUDIO_CACHE", (AudioCacheMap) cacheMap);
                    svcIntent.putExtra("com.mivorio.dev647204.app656641.extra.FILENAME", fileName);
                    saving = true;
                    // The name is recorded before the saver starts so that its reply can be
                    // matched.
                    savingFileName = fileName;
                    startService(svcIntent);
                }
            }
        }
    }

    final void broadcastError() {

        // Used when no message is known, so clients receive ERROR with an empty FILE extra.
        final String error = "";
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev647204.app656641.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev647204.app656641.extra.FILE", error);
        sendBroadcast(errorIntent);
    }

    /**
     * Sends CANCELLED with the cache filename of the cancelled save or load.
     */
    final void broadcastCancelled(final String fileName) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev647204.app656641.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev647204.app656641.extra.FILENAME", fileName);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Asks AudioCacheLoader to read fileName. Only the name is sent; the map comes back with
     * LOADED. It requires a live map even though that map is about to be replaced, so it does
     * nothing after onDestroy.
     */
    final void load(final String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMap != null) {
                if (!fileName.equals(loadingFileName)) {
                    Intent svcIntent = new Intent(this, AudioCacheLoader.class);
                    svcIntent.putExtra("com.mivorio.dev647204.app656641.extra.FILENAME", fileName);
                    loading = true;
                    loadingFileName = fileName;
                    startService(svcIntent);

                    // Clears pendingFile when this is the file openCache was waiting to open.
                    if (fileName.equals(pendingFile)) {
                        pendingFile = "";
                    }
                }
            }
        }
    }

    // CacheLoader implementation
    @Override
    public final void setState(final String uri, CacheItem.CacheState state) {
        // Every CacheLoader method below forwards to the current map. When the map is null,
        // setters do nothing and queries return false, NONE, an empty string or CacheItem.empty().
        if (cacheMap != null) {
            cacheMap.setState(uri, state);
        }
    }

    @Override
    public final boolean contains(final String uri) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.contains(uri);
        }
        return result;
    }

    @Override
    public final boolean isDownloaded(final String uri) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.isDownloaded(uri);
        }
        return result;
    }

    @Override
    public final CacheItem.CacheState getState(final String uri) {
        CacheItem.CacheState result = CacheItem.CacheState.NONE;
        if (cacheMap != null) {
            result = cacheMap.getState(uri);
        }
        return result;
    }

    @Override
    public final String getPath(final String uri) {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getPath(uri);
        }
        return result;
    }

    @Override
    public final String getCacheDirectory() {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getCacheDirectory();
        }
        return result;
    }

    @Override
    public final String getTempPath(final String uri) {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getTempPath(uri);
        }
        return result;
    }

    @Override
    public final void setPath(final String uri, final String path) {
        if (cacheMap != null) {
            cacheMap.setPath(uri, path);
        }
    }

    @Override
    public final String generatePath(final String uri) {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.generatePath(uri);
        }
        return result;
    }

    @Override
    public final void setDownloaded(final String uri, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(uri, downloaded);
        }
    }

    @Override
    public final CacheItem getItem(final String uri) {

        CacheItem cacheItem;
        if (cacheMap != null) {
            cacheItem = cacheMap.getItem(uri);
        } else {
            cacheItem = CacheItem.empty();
        }

        return cacheItem;
    }

    @Override
    public final void setListener(CacheListener listener) {
        // The listener is kept on the service rather than the map, so it stays in effect when a
        // load swaps in a new map.
        this.listener = listener;
    }

    @Override
    public final void setProgress(final String uri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    @Override
    public final void setProgress(final String uri, int progress, final CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress, state);
        }
    }

    // main methods
    public final boolean download(final String uri, boolean forceDownload, boolean autoPlay) {
        // Returns true when the file is already cached or a download was requested, and false for
        // a null map, an empty URI or unavailable storage.
        boolean result = false;
        if (cacheMap != null) {
            if (uri != null && uri.length() > 0) {
                // Example: with forceDownload false, the item marked downloaded and its file
                // present, the item becomes READY, ALREADY_IN_CACHE goes out with the stored path,
                // and FileDownloader is not started. If the file is gone, execution falls through
                // to a fresh download.
                if (!forceDownload && cacheMap.isDownloaded(uri)) {
                    final String destPath = cacheMap.getPath(uri);
                    if (new File(destPath).exists()) {
                        cacheMap.setState(uri, CacheItem.CacheState.READY);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev647204.app656641.AudioCache.broadcast.ALREADY_IN_CACHE");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", uri);
                        broadcastIntent.putExtra("com.mivorio.dev647204.app656641.extra.TO_PATH", destPath);
                        broadcastIntent.putExtra("com.mivorio.dev647204.app656641.extra.AUTOPLAY", autoPlay);
                        sendBroadcast(broadcastIntent);
                        return true;
                    }
                }

                // When storage is unavailable, the method returns false without changing the
                // item's state.
                if (CachePreferences.isStorageAvailable()) {
                    // set the state of the local file
                    cacheMap.setState(uri, CacheItem.CacheState.QUEUED);

                    // generate the parameters for filedownloader.
                    // get the directory and  create it if necessary
                    final File dir = new File(cacheMap.getCacheDirectory());
                    // mkdirs returns false for a directory that already exists; its result is not
                    // used.
                    dir.mkdirs();

                    // create a filename and set it to "cacheMap"
                    final String destPath = cacheMap.generatePath(uri);
                    // A new path is generated and stored for every download, replacing any earlier
                    // path for the URI. The intent then reads the path back from the map.
                    cacheMap.setPath(uri, destPath);

                    final Intent svcIntent = new Intent(this, FileDownloader.class);
                    svcIntent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", uri);
                    svcIntent.putExtra("com.mivorio.dev647204.app656641.extra.TO_PATH", cacheMap.getPath(uri));
                    svcIntent.putExtra("com.mivorio.dev647204.app656641.extra.ACCEPT_HEADER", "audio/*");
                    svcIntent.putExtra("com.mivorio.dev647204.app656641.extra.AUTOPLAY", autoPlay);
                    // The downloader always receives OVERWRITE false. forceDownload only decides
                    // whether the cache check above is skipped.
                    svcIntent.putExtra("com.mivorio.dev647204.app656641.extra.OVERWRITE", false);
                    ArrayList<String> list = new ArrayList<String>();
                    list.add("text/html");
                    svcIntent.putStringArrayListExtra("com.mivorio.dev647204.app656641.extra.UNACCEPTABLE_MIME_TYPES", list);
                    startService(svcIntent);

                    // true only means the request was sent; progress and completion arrive through
                    // FileDownloaderReceiver.
                    result = true;
                }
            }
        }

        return result;
    }

    // main API methods
    public final boolean delete(final String uri) {
        // Returns true once storage is available and the item is marked downloaded, even if the
        // path is empty or the deletion later fails. The real outcome arrives as a DELETED or
        // ERROR broadcast.
        boolean result = false;
        if (cacheMap != null) {
            if (uri != null && uri.length() > 0) {
                if (CachePreferences.isStorageAvailable() && cacheMap.isDownloaded(uri)) {
                    final String path = cacheMap.getPath(uri);
                    if (path != null && path.length() > 0) {
                        if (new File(path).exists()) {
                            // The file is removed through DeleteTask, and the callback runs later
                            // with the result.
                            new DeleteTask(
                                    new DeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onDeleted(boolean deleted) {
                                            if (deleted) {
                                                // The service may have been destroyed before the
                                                // callback runs, so the map is checked again.
                                                if (cacheMap != null) {
                                                    cacheMap.setDownloaded(uri, false);
                                                    // After deletion the item stays in the map as READY
                                                    // with downloaded false, so a later download fetches
                                                    // it again.
                                                    cacheMap.setState(uri, CacheItem.CacheState.READY);
                                                }
                                                Intent broadcastIntent = new Intent();
                                                broadcastIntent.setAction("com.mivorio.dev647204.app656641.AudioCache.broadcast.DELETED");
                                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                                broadcastIntent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", uri);
                                                broadcastIntent.putExtra("com.mivorio.dev647204.app656641.extra.TO_PATH", path);
                                                AudioCacheService.this.sendBroadcast(broadcastIntent);
                                            } else {
                                                // This error carries a localized message with the
                                                // path in ERROR_MESSAGE and the URI in FILE, unlike
                                                // downloader errors, which put their message in
                                                // FILE.
                                                final String error = getString(R.string.unable_to_delete_file, path);
                                                Intent errorIntent = new Intent();
                                                errorIntent.setAction("com.mivorio.dev647204.app656641.AudioCache.broadcast.ERROR");
                                                errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                                errorIntent.putExtra("com.mivorio.dev647204.app656641.extra.ERROR_MESSAGE", error);
                                                errorIntent.putExtra("com.mivorio.dev647204.app656641.extra.FILE", uri);
                                                AudioCacheService.this.sendBroadcast(errorIntent);
                                            }
                                        }
                                    }
                            ).execute(path);
                        } else {
                            // The file is already missing, so the flags are cleared at once and no
                            // DELETED broadcast is sent.
                            cacheMap.setDownloaded(uri, false);
                            cacheMap.setState(uri, CacheItem.CacheState.READY);
                        }
                    }

                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Switches the open cache to fileName. It loads directly when nothing is open; otherwise it
     * saves the open file and defers the load to AudioCacheSaverReceiver.
     */
    public final void openCache(final String fileName) {
        if (fileName.length() > 0) {
            if (cacheFileName == null || cacheFileName.length() == 0) {
                this.load(fileName);
            } else {
                if (!fileName.equals(cacheFileName)) {
                    // pendingFile is set before the save starts so the saver's reply finds it
                    // waiting.
                    pendingFile = fileName;
                    this.save(cacheFileName);
                } else {
                    // Opening the file that is already open starts nothing and drops any earlier
                    // pending request.
                    pendingFile = "";
                }
            }
        }
    }

    /**
     * Only an item in the DOWNLOADING state is cancelled, by sending FileDownloader a CANCEL
     * action for the URI. Any CANCELLED reply for that URI is handled by FileDownloaderReceiver.
     */
    public final void cancel(final String uri) {
        if (cacheMap != null) {
            if (uri != null && uri.length() > 0) {
                final CacheItem.CacheState state = cacheMap.getState(uri);
                if (state == CacheItem.CacheState.QUEUED) {

                } else if (state == CacheItem.CacheState.DOWNLOADING) {
                    Intent cancelIntent = new Intent("com.mivorio.dev647204.app656641.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    cancelIntent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", uri);
                    startService(cancelIntent);
                }
            }
        }
    }

    final void broadcastStatus(final String uri, final CacheItem.CacheState state) {

        Intent statusIntent = new Intent();
        statusIntent.setAction("com.mivorio.dev647204.app656641.AudioCache.broadcast.STATUS_CHANGE");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state is sent as its enum name, so receivers compare the extra against CacheState
        // names. The URI goes in FILE.
        statusIntent.putExtra("com.mivorio.dev647204.app656641.extra.STATUS", state.name());
        statusIntent.putExtra("com.mivorio.dev647204.app656641.extra.FILE", uri);
        sendBroadcast(statusIntent);
    }
}
