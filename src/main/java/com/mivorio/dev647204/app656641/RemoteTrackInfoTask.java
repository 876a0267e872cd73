/*
 * Runs one lookup on the AsyncTask worker for the address in uris[0], and the listener the task
 * was built with decides which kind. A TrackInfoListener gets the file's tags through
 * MediaMetadataRetriever; any other caller gets the server's status page, parsed by
 * ShoutcastInfo.parse. Failures are left in failedUri, failure and error, which
 * TrackInfoTask.onPostExecute reads on the main thread to choose the listener method.
 */
package com.mivorio.dev647204.app656641;

import android.media.MediaMetadataRetriever;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Reads the Shoutcast status page (7.html beside the stream on its server) of a track's URL.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {

    /** Told of the status of a stream, or why it could not be read (the page, and a status). */
    public interface PlaylistListener {
        void onLoaded(ShoutcastInfo shoutcastInfo);

        void onError(String html, int status);
    }

    public RemoteTrackInfoTask(TrackInfoTaskCallback callback) {
        super(callback);
    }

    public RemoteTrackInfoTask(PlaylistListener listener) {
        super(listener);
    }

    public RemoteTrackInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... uris) {
        if (wantsTags()) {
            final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // On a RuntimeException the retriever is released here, because readTags, which
                // otherwise releases it, is never reached. The stored error makes onPostExecute
                // call trackBad.
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } catch (RuntimeException e) {
                release(retriever);
                error = e;
                return null;
            }
            return readTags(retriever);
        }
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uris[0]), "7.html").openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (InputStream in = connection.getInputStream()) {
                final ByteArrayOutputStream page = new ByteArrayOutputStream();
                final byte[] buffer = new byte[4096];
                // Cancelling stops the read early, and AsyncTask then calls onCancelled rather
                // than onPostExecute, so a partial page reaches no listener.
                for (int count = in.read(buffer); count != -1 && !isCancelled(); count = in.read(buffer)) {
                    page.write(buffer, 0, count);
                }
                final ShoutcastInfo info = ShoutcastInfo.parse(page.toString(StandardCharsets.UTF_8.name()));
                // A page without the seven fields is failure -3 and an unreachable one is -1; both
                // still return the empty info, so onLoaded is still called after onError.
                if (info == null) {
                    failedUri = uris[0];
                    failure = -3;
                    return ShoutcastInfo.empty();
                }
                return info;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            failedUri = uris[0];
            failure = -1;
            error = e;
            return ShoutcastInfo.empty();
        }
    }
}
