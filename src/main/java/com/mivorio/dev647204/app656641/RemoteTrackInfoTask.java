package com.mivorio.dev647204.app656641;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads the Shoutcast status page (7.html beside the stream on its server) of a track's URL.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {

    /** Told of the status of a stream, or why it could not be read (the page, and a status). */
    public interface PlaylistListener {
        void onShoutcastInfoLoaded(ShoutcastInfo shoutcastInfo);

        void onLoadError(String html, int status);
    }

    public RemoteTrackInfoTask(TrackInfoTaskCallback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uris[0]), "7.html").openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (InputStream in = connection.getInputStream()) {
                final ByteArrayOutputStream page = new ByteArrayOutputStream();
                final byte[] buffer = new byte[4096];
                for (int count = in.read(buffer); count != -1 && !isCancelled(); count = in.read(buffer)) {
                    page.write(buffer, 0, count);
                }
                final ShoutcastInfo info = ShoutcastInfo.parse(page.toString(StandardCharsets.UTF_8.name()));
                return info != null ? info : ShoutcastInfo.empty();
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return ShoutcastInfo.empty();
        }
    }
}
