/*
 * Runs queued download requests on the IntentService worker thread, fetching a URL into a file and
 * reporting each stage as a broadcast: DOWNLOADING before the request, PROGRESS during the copy,
 * then DOWNLOADED, CANCELLED or ERROR. onHandleIntent reads the extras and passes them to
 * downloadFile. downloadFile resolves the target file, holds a WifiLock and streams the response
 * through HttpDownloader with a DownloadProgressReporter. A CANCEL action arrives through
 * onStartCommand on the main thread and sets the volatile cancelled flags shared with the worker,
 * so the running copy gets true back from the reporter.
 */
package com.mivorio.dev647204.app656641;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Written on the main thread by onStartCommand and onDestroy and read on the worker thread,
     * hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * URL of the request being handled, which onStartCommand compares with the URL in a CANCEL
     * request.
     */
    private volatile String currentUri;

    /**
     * Replaced with a new reporter for every download; onStartCommand and onDestroy set its
     * cancelled flag so the copy in progress can stop.
     */
    DownloadProgressReporter progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        // Flags the reporter too, so a copy still running when the service is destroyed gets true
        // back from its next progress callback.
        if (progressListener != null) progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        currentUri = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.TO_PATH");
        String accept = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev647204.app656641.extra.UNACCEPTABLE_MIME_TYPES");
        // A missing OVERWRITE extra defaults to true, so an existing file is replaced unless the
        // caller opts out.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev647204.app656641.extra.OVERWRITE", true);

        // Both the source URL and the target path are required; without them only an error
        // broadcast is sent, and its URL extra may be null.
        if (currentUri == null || toPath == null) {
            broadcastError(currentUri, getString(R.string.error_invalid_parameters));
            return;
        }

        File file = downloadFile(currentUri, toPath, accept, unacceptableMimeTypes, overwrite);
        // Checked after downloadFile returns, so a cancel that arrived mid-download gives a
        // CANCELLED broadcast instead of DOWNLOADED even when a file came back.
        if (cancelled) {
            broadcastCancelled(currentUri);
            return;
        }

        // A null file means downloadFile already broadcast an error, so nothing more is sent here.
        if (file != null) {
            boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev647204.app656641.extra.AUTOPLAY", false);
            broadcastDownloaded(currentUri, file.getAbsolutePath(), autoPlay);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev647204.app656641.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.FROM_URI");
                // A CANCEL with no URL cancels whatever is running; with a URL, only a non-empty
                // match of currentUri does, so an empty string cancels nothing.
                if (fromUri == null || fromUri.length() > 0 && fromUri.equals(currentUri)) {
                    cancelled = true;
                    if (progressListener != null) progressListener.cancelled = true;
                    broadcastCancelled(currentUri);
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the target file, or null after broadcasting an error when an IOException occurs; a
     * null URL or path also gives null. With overwrite false, an existing file is returned
     * untouched and no request is made.
     */
    private File downloadFile(String fromUri, String toPath, String accept, Collection<String> unacceptableMimeTypes, boolean overwrite) {
        if (fromUri == null || toPath == null)
            return null;

        File file = new File(toPath);
        // For example, a toPath "/sdcard/Music" that names a directory, with a URL ending in
        // "/track.mp3", gives the target "/sdcard/Music/track.mp3".
        if (file.isDirectory()) {
            // "toPath" is a directory, so a filename has to be guessed for the target file
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null) {
                // Thrown outside the IOException handler, so it does not become an ERROR
                // broadcast.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            } else {
                file = new File(file, fileName);
            }
        }
        if (!overwrite && file.exists()) {
            // If the target file already exists and we were told not to overwrite files
            // then return the target file instead.
            return file;
        }

        // Use a WifiLock to ensure that we can continue downloading if the screen is turned off
        WifiManager wifiManager = ((WifiManager)getSystemService(Context.WIFI_SERVICE));
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so a single release frees the lock
                wifiLock.setReferenceCounted(false);

                try {
                    // acquire can fail with UnsupportedOperationException; the download then goes
                    // ahead without the lock.
                    wifiLock.acquire();
                } catch(UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String toPathAbsolute = file.getAbsolutePath();

            // Sent with the resolved absolute path before connecting, so listeners learn the final
            // file name even when it was guessed from the URL.
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev647204.app656641.FileDownloader.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", fromUri);
            intent.putExtra("com.mivorio.dev647204.app656641.extra.TO_PATH", toPathAbsolute);
            sendBroadcast(intent);

            progressListener = new DownloadProgressReporter(fromUri);
            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection = HttpDownloader.openConnection(fromUri, accept, null, 30000, 60000);
            if (connection != null) {
                // A null list skips the content-type check; otherwise a rejected type is raised as
                // FileNotFoundException, so it takes the IOException path to an ERROR broadcast
                // carrying its message.
                if (unacceptableMimeTypes == null || HttpDownloader.isUnacceptableContentType(connection, unacceptableMimeTypes) == false) {
                    // Only copy to file if the file type is acceptable
                    HttpDownloader.copyToFile(connection, file, progressListener);
                } else {
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage());
            return null;
        } finally {
            // Released in finally so the lock is freed on success, error or cancel; isHeld covers
            // the case where acquire failed.
            if (wifiLock != null) {
                if (wifiLock.isHeld()) wifiLock.release();
            }
        }

        return file;
    }

    /**
     * The message comes from an exception or a string resource, and may be null when the exception
     * had none.
     */
    private void broadcastError(String fromUri, String errorString) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev647204.app656641.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev647204.app656641.extra.ERROR_MESSAGE", errorString);
        sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, boolean autoPlay) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev647204.app656641.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev647204.app656641.extra.TO_PATH", toPath);
        intent.putExtra("com.mivorio.dev647204.app656641.extra.AUTOPLAY", autoPlay);
        sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev647204.app656641.FileDownloader.broadcast.CANCELLED");
        intent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", fromUri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    /**
     * Receives callbacks from HttpDownloader.copyToFile: onBytesWritten adds to a running byte
     * count, and onProgress broadcasts PROGRESS with the callback's value and that count, then
     * returns the cancelled flag. For example, writes of 4096 and 2048 bytes make TOTAL_BYTES 6144
     * on the next progress broadcast.
     */
    private final class DownloadProgressReporter implements HttpDownloader.ProgressListener {
        volatile boolean cancelled;
        private String fromUri;
        private long bytesDone;

        DownloadProgressReporter(String fromUri) {
            this.fromUri = fromUri;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                FileDownloader downloader = FileDownloader.this;
                String fromUri = this.fromUri;
                long totalBytes = this.bytesDone;

                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev647204.app656641.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev647204.app656641.extra.PROGRESS_BYTES", progressBytes);
                intent.putExtra("com.mivorio.dev647204.app656641.extra.TOTAL_BYTES", totalBytes);

                downloader.sendBroadcast(intent);
            }
            // Returned even when no broadcast was sent, so the caller gets true once a cancel is
            // requested.
            return cancelled;
        }

        @Override
        public final void onBytesWritten(long bytesWritten) {
            bytesDone += bytesWritten;
        }
    }
}
