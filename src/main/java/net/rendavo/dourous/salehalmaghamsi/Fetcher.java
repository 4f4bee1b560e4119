/*
 * Fetches a stream server's status page in the background and turns its seven comma-separated
 * fields into a TrackMetadata. doInBackground records the uri and a failure code in fields that
 * onPostExecute reads afterwards, so one instance serves one fetch. With a LoadCallback, a failure
 * is reported through onStatus, and onLoaded then always runs, with null metadata on failure.
 */
package net.rendavo.dourous.salehalmaghamsi;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server's status page (/7.html: current listeners,
 * status, peak, maximum, unique listeners, bitrate, song title).
 */
public class Fetcher extends TrackInfoTask<String> {
    /** Told of a failed fetch (the page and a negative code) or of the metadata. */
    public interface LoadCallback {
        void onStatus(String html, int code);

        void onLoaded(TrackMetadata metadata);
    }

    private LoadCallback loadCallback;
    private String uri;
    private int status;

    public Fetcher(TrackInfoTask.Callback callback) {
        super(callback);
    }

    /** A failed fetch reports the uri with -1 (no answer) or -3 (no status page in it). */
    public Fetcher(LoadCallback loadCallback) {
        // The cast picks the Callback overload of the superclass constructor; a bare null would
        // match more than one constructor.
        super((TrackInfoTask.Callback) null);
        this.loadCallback = loadCallback;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        uri = uris[0];
        // Stays -1 unless the page is read: any exception, including a field that isn't a number,
        // leaves this code.
        status = -1;
        try {
            // An absolute path resolved against the stream uri keeps that uri's scheme, host and
            // port and replaces its whole path.
            URL url = new URL(new URL(uris[0]), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Stream servers answer browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                InputStream in = connection.getInputStream();
                // Tags are stripped, leaving the bare comma list.
                String page = new String(Playlist.readAll(in), "UTF-8").replaceAll("<[^>]*>", "").trim();
                // A limit of 7 keeps any commas of the song title inside the last field; e.g.
                // "3,1,9,50,7,128,A, B" gives the title "A, B".
                String[] fields = page.split(",", 7);
                if (fields.length < 7) {
                    status = -3;
                    return null;
                }
                TrackMetadata metadata = new TrackMetadata();
                metadata.currentListeners = Integer.parseInt(fields[0].trim());
                metadata.online = Integer.parseInt(fields[1].trim());
                metadata.peakListeners = Integer.parseInt(fields[2].trim());
                metadata.maxListeners = Integer.parseInt(fields[3].trim());
                metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
                metadata.bitrate = Integer.parseInt(fields[5].trim());
                metadata.songTitle = fields[6].trim();
                return metadata;
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        super.onPostExecute(metadata);
        if (loadCallback != null) {
            // A failure is reported first, then the dialog opens without metadata.
            if (metadata == null) {
                loadCallback.onStatus(uri, status);
            }
            loadCallback.onLoaded(metadata);
        }
    }
}
