package com.caldelor.freemusic2019;

/**
 * Fetches a live stream's listener figures. (API skeleton: issue 5 completes it.)
 */
public class FileCallbacks extends TrackInfoTask<String, ListenerStats> {

    public interface ResultListener {
        void onResult(ListenerStats stats);

        void onError(String uri, int code);
    }

    public FileCallbacks(ResultListener listener) { throw new UnsupportedOperationException(); }

    @Override
    protected ListenerStats doInBackground(String... uris) { throw new UnsupportedOperationException(); }
}
