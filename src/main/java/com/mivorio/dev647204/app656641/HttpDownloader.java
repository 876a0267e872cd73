package com.mivorio.dev647204.app656641;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collection;

/**
 * HTTP helpers of FileDownloader: open a connection, check its content type, copy its body to a
 * file with progress reports.
 */
public class HttpDownloader {

    public interface ProgressListener {
        /** Returns true to stop the copy. */
        boolean onProgress(long progressBytes);

        void onBytesWritten(long bytesWritten);
    }

    /** Opens the connection; reading the body of an HTTP error status throws IOException. */
    public static HttpURLConnection openConnection(String uri, String accept, String userAgent, int connectTimeout, int readTimeout) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setInstanceFollowRedirects(true);
        if (accept != null) connection.setRequestProperty("Accept", accept);
        if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
        return connection;
    }

    public static boolean isUnacceptableContentType(HttpURLConnection connection, Collection<String> unacceptableMimeTypes) {
        final String contentType = connection.getContentType();
        if (contentType != null) {
            for (String type : unacceptableMimeTypes) {
                if (contentType.toLowerCase().startsWith(type.toLowerCase())) return true;
            }
        }
        return false;
    }

    /**
     * Copies the body to the file; a listener that answers true stops the copy. The body goes to a
     * temporary file beside the target (".part", as the cache map names it), which becomes the
     * target only when it arrived whole: a stopped copy leaves no target, and a body shorter than
     * its Content-Length throws IOException.
     */
    public static void copyToFile(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
        final File parent = file.getParentFile();
        if (parent != null) parent.mkdirs();
        final File part = new File(file.getPath() + ".part");
        boolean whole = false;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
            final byte[] buffer = new byte[4096];
            long copied = 0;
            int count;
            boolean stopped = false;
            while (!stopped && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                copied += count;
                listener.onBytesWritten(count);
                stopped = listener.onProgress(count);
            }
            final long expected = connection.getContentLengthLong();
            if (!stopped && expected >= 0 && copied < expected) {
                throw new IOException("The download ended after " + copied + " of " + expected + " bytes");
            }
            whole = !stopped;
        } finally {
            connection.disconnect();
            if (!whole) part.delete();
        }
        if (whole) Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
