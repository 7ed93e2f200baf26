package com.caldelor.freemusic2019;

/**
 * Implements the ResultListener API of FileCallbacks.
 * Hands the result over to the activity and remembers the URL
 * of a request that failed with error code -3 or -1.
 */
final class Radio251136_TrackInfoDownloadListener implements FileCallbacks.ResultListener {
    final Radio251136 outer;
    final AudioItem item;

    Radio251136_TrackInfoDownloadListener(Radio251136 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(ListenerStats result) {
        outer.showTrackInfo(item, result);
    }

    /**
     * Only -3 and -1 record the URL. Every other code leaves lastBadHtml unchanged and reports
     * nothing.
     */
    @Override
    public final void onError(final String url, final int error) {
        switch (error) {
            case -3:
            case -1:
                outer.lastBadHtml = url;
        }
    }
}
