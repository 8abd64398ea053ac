package com.evretec.laser.sounds;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file over HttpURLConnection, reporting progress to a listener that can
 * cancel it. A cancelled or failed download leaves no partial file behind.
 */
public final class HttpDownloader {
    public interface DownloadListener {
        int getBufferSize();

        /** Returns true when the download is cancelled. */
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    private HttpDownloader() {
    }

    /**
     * Throws IOException for an HTTP status outside 2xx, for a Content-Type in
     * unacceptableMimeTypes, and for any read or write failure.
     */
    public static void download(String url, File file, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, DownloadListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        boolean opened = false;
        boolean complete = false;
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + contentType + ": " + url);
                }
            }
            listener.setTotalBytes(connection.getContentLength());
            byte[] buffer = new byte[listener.getBufferSize()];
            long progress = 0;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            opened = true;
            try {
                int n;
                while (!cancelled && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    progress += n;
                    cancelled = listener.onProgress(progress);
                }
            } finally {
                out.close();
                in.close();
            }
            complete = !cancelled;
        } finally {
            connection.disconnect();
            if (opened && !complete) {
                file.delete();
            }
        }
    }
}
