/*
 * Reads tags in the background: a MediaMetadataRetriever is pointed at the first URI with no extra
 * headers and readTags pulls the tags. onPostExecute then hands the result to the callback on the
 * main thread.
 */
package com.caldelor.freemusic2019;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file at a URL.
 */
public class StreamInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public StreamInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only uris[0] is read; a RuntimeException from an unreadable source becomes a null
            // result, which the callback still receives.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
