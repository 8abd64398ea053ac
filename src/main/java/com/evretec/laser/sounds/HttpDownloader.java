package com.evretec.laser.sounds;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

// SKELETON (area E)
public final class HttpDownloader {
    public interface DownloadListener {
        int getBufferSize();

        /** Returns true when the download is cancelled. */
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    public static void download(String url, File file, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, DownloadListener listener) throws IOException {
    }
}
