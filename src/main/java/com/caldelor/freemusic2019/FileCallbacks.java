/*
 * Runs as a TrackInfoTask: doInBackground builds the status page URL from the stream URL, fetches
 * it with a browser User-Agent and 15 s timeouts, and parses it, noting an error code whenever it
 * returns null. onPostExecute then reports: on null it calls onError with the URI and that code
 * and passes the shared empty stats to onResult, so each run ends in exactly one onResult call.
 */
package com.caldelor.freemusic2019;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fetches a live stream's listener figures from its server's SHOUTcast status page, /7.html.
 */
public class FileCallbacks extends TrackInfoTask<String, ListenerStats> {

    public interface ResultListener {
        void onResult(ListenerStats stats);

        void onError(String uri, int code);
    }

    // The page is not a status page; the server refused it; the server could not be reached.
    static final int ERROR_BAD_PAGE = -1;
    static final int ERROR_NETWORK = -2;
    static final int ERROR_REFUSED = -3;

    // The server hands 7.html only to a browser.
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";

    private final ResultListener listener;
    private String uri;
    /**
     * Written by doInBackground and read by onPostExecute; it has meaning only when the result is
     * null.
     */
    private int error;

    public FileCallbacks(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected ListenerStats doInBackground(String... uris) {
        uri = uris[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uri);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Any status other than 200 counts as refused.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = ERROR_REFUSED;
                return null;
            }
            ListenerStats stats = parse(read(connection.getInputStream()));
            if (stats == null)
                error = ERROR_BAD_PAGE;
            return stats;
        } catch (MalformedURLException e) {
            // A URI that is not a valid URL counts as a bad page, not a network error.
            error = ERROR_BAD_PAGE;
            return null;
        } catch (IOException e) {
            error = ERROR_NETWORK;
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(ListenerStats stats) {
        if (stats == null) {
            listener.onError(uri, error);
            stats = ListenerStats.empty();
        }
        listener.onResult(stats);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
            // The whole page is buffered in memory and decoded as UTF-8.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    // The page is CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
    // inside html tags; the song title is the rest of the line and may hold commas.
    static ListenerStats parse(String page) {
        // Tags go first, then every line but the first; e.g. <body>3,1,9,100,7,128,Artist -
        // Song</body> gives 3 current, status 1, peak 9, max 100, 7 unique, bitrate 128 and the
        // title Artist - Song.
        String text = page.replaceAll("<[^>]*>", "").trim();
        int end = text.indexOf('\n');
        if (end >= 0)
            text = text.substring(0, end);
        String[] fields = text.split(",", 7);
        // Fewer than seven fields, or a non-number among the first six, means a bad page.
        if (fields.length < 7)
            return null;
        ListenerStats stats = new ListenerStats();
        try {
            stats.currentListeners = Integer.parseInt(fields[0].trim());
            stats.status = Integer.parseInt(fields[1].trim());
            stats.peakListeners = Integer.parseInt(fields[2].trim());
            stats.maxListeners = Integer.parseInt(fields[3].trim());
            stats.uniqueListeners = Integer.parseInt(fields[4].trim());
            stats.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        stats.songTitle = fields[6].trim();
        return stats;
    }
}
