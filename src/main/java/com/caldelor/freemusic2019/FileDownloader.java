/*
 * Work runs on the IntentService worker thread one intent at a time, while onStartCommand sees
 * each intent on arrival on the main thread; that split lets a cancel overtake the download
 * already running. A request is checked against the cancel map by its TIMESTAMP before and during
 * the transfer, streamed into a .part file beside the target, then renamed over it. Each outcome
 * goes out as a local broadcast whose action is BROADCAST plus DOWNLOADING, PROGRESS, DOWNLOADED,
 * CANCELLED or ERROR.
 */
package com.caldelor.freemusic2019;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, and reports on it through local
 * broadcasts. A CANCEL request is noted as soon as it arrives and stops any download of that URI
 * started before it.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.caldelor.freemusic2019.extra.";
    private static final String BROADCAST = "com.caldelor.freemusic2019.FileDownloader.broadcast.";
    static final String ACTION_CANCEL = "com.caldelor.freemusic2019.FileDownloader.action.CANCEL";

    // URI -> time of the latest cancel request for it.
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recorded here because onHandleIntent would reach the cancel only after the running
        // download ends; a cancel without TIMESTAMP counts from now.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (fromUri != null) {
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // Cancels still join the queue; onHandleIntent skips them because they carry an action.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        // A cancel at or after the request's time wins; e.g. a request stamped 1000 stops for a
        // cancel stamped 1000 or 1500, not for one stamped 900.
        return cancelTime != null && cancelTime >= timestamp;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only action-less intents are download requests; a cancel was already recorded in
        // onStartCommand.
        if (intent == null || intent.getAction() != null) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        // Without TIMESTAMP the request counts from 0, so any cancel stamped with a clock time
        // stops it however old.
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        if (fromUri == null || toPath == null || toPath.length() == 0) {
            broadcastError(intent, "Nothing to download");
            return;
        }
        if (isCancelled(fromUri, timestamp)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        File target = new File(toPath);
        // An existing target counts as downloaded without fetching unless OVERWRITE is set.
        if (target.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcastDownloaded(intent);
            return;
        }

        broadcast(intent, "DOWNLOADING");
        // Bytes land in a side file so the target name never holds a partial download.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any non-2xx status is an error; e.g. 404 with the message Not Found is reported as
            // HTTP 404 Not Found.
            if (code / 100 != 2) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                // Parameters and case are dropped before the lookup, so text/HTML; charset=UTF-8
                // becomes text/html and the list must hold bare lower-case types.
                type = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptable.contains(type)) {
                    broadcastError(intent, "Unacceptable content type " + type);
                    return;
                }
            }

            // An unknown length, -1, is reported as a total of 0.
            long total = Math.max(0, connection.getContentLength());
            long bytes = 0;
            long lastProgress = 0;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    // Checked per buffer, so a cancel takes effect within one read of up to 8 KB
                    // and the chunk just read is discarded.
                    if (isCancelled(fromUri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    bytes += count;
                    long now = System.currentTimeMillis();
                    // At most one progress broadcast per 500 ms; lastProgress starts at 0, so the
                    // first chunk always broadcasts.
                    if (now - lastProgress >= 500) {
                        lastProgress = now;
                        broadcastProgress(intent, bytes, total);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                part.delete();
                broadcast(intent, "CANCELLED");
                return;
            }
            // The final count, since the throttle may have skipped the last chunks.
            broadcastProgress(intent, bytes, total);
            // The old target goes first; a failed rename is thrown so the catch below reports it
            // and removes the .part file.
            target.delete();
            if (!part.renameTo(target)) {
                throw new IOException("Cannot write " + toPath);
            }
            broadcastDownloaded(intent);
        } catch (IOException | RuntimeException e) {
            part.delete();
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Every broadcast echoes FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME from the request so
     * receivers can tell which download it concerns.
     */
    private Intent result(Intent request, String name) {
        Intent result = new Intent(BROADCAST + name);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        result.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        result.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        return result;
    }

    private void broadcast(Intent request, String name) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result(request, name));
    }

    private void broadcastProgress(Intent request, long bytes, long total) {
        Intent result = result(request, "PROGRESS");
        result.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
        result.putExtra(EXTRA + "TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    // The autoplay intent is passed on, not sent: the cache service sends it.
    private void broadcastDownloaded(Intent request) {
        Intent result = result(request, "DOWNLOADED");
        result.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
        if (autoplayIntent != null) {
            result.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void broadcastError(Intent request, String message) {
        Intent result = result(request, "ERROR");
        result.putExtra(EXTRA + "ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
