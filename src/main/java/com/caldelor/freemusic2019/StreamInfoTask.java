package com.caldelor.freemusic2019;

/**
 * Reads the tags of a file at a URL. (API skeleton: issue 5 completes it.)
 */
public class StreamInfoTask extends TrackInfoTask<String, TrackInfo> {

    public StreamInfoTask(TrackInfoCallback callback) { throw new UnsupportedOperationException(); }

    @Override
    protected TrackInfo doInBackground(String... uris) { throw new UnsupportedOperationException(); }
}
