package com.caldelor.freemusic2019;

/**
 * Implements the ResultListener API of FileCallbacks.
 * Hands the result over to the activity and remembers the URL
 * of a request that failed with ERROR_REFUSED or ERROR_BAD_PAGE.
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
     * Only ERROR_REFUSED and ERROR_BAD_PAGE record the URL. Every other code leaves lastBadHtml
     * unchanged and reports nothing.
     */
    @Override
    public final void onError(final String url, final int error) {
        switch (error) {
            case FileCallbacks.ERROR_REFUSED:
            case FileCallbacks.ERROR_BAD_PAGE:
                outer.lastBadHtml = url;
        }
    }
}
