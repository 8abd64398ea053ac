package com.evretec.laser.sounds;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page of a SHOUTcast v1 stream server: for http://host:port/path it fetches
 * http://host:port/7.html, whose body is
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 * Any failure gives ShoutcastMetadata.empty().
 */
public class StreamInfoTask extends TrackInfoTask<String, ShoutcastMetadata> {
    public interface Callback {
        void onCompleted(ShoutcastMetadata metadata);
    }

    private final Callback callback;

    public StreamInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... urls) {
        try {
            URL url = new URL(urls[0]);
            URL statusUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
            // A SHOUTcast server sends the stream itself, not the page, to clients that are not
            // browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int n;
                while ((n = in.read(buffer)) > 0)
                    out.write(buffer, 0, n);
                return parse(out.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            return ShoutcastMetadata.empty();
        }
    }

    static ShoutcastMetadata parse(String html) {
        // The song title is last and may hold commas, so the text is split at most 7 ways.
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7)
            return ShoutcastMetadata.empty();
        ShoutcastMetadata metadata = new ShoutcastMetadata(fields[6]);
        metadata.currentListeners = Integer.parseInt(fields[0].trim());
        metadata.status = Integer.parseInt(fields[1].trim());
        metadata.peakListeners = Integer.parseInt(fields[2].trim());
        metadata.maxListeners = Integer.parseInt(fields[3].trim());
        metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
        metadata.bitrate = Integer.parseInt(fields[5].trim());
        return metadata;
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata metadata) {
        callback.onCompleted(metadata);
    }
}
