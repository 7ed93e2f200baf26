/*
 * Listener for a track info download. A result goes, with the item, to radio.showTrackInfo. An
 * error only records the returned html, and only for two reasons.
 */
package com.caldelor.freemusic2019;

final class Radio251132_TrackInfoDownloadListener implements FileCallbacks.ResultListener {
    final Radio251132 radio;
    final AudioItem item;

    Radio251132_TrackInfoDownloadListener(Radio251132 parent, AudioItem audioItem) {
        radio = parent;
        item = audioItem;
        
    }

    @Override
    public final void onResult(ListenerStats stats) {
        // The item captured at construction is passed along, so the result stays tied to the track
        // that started the download.
        radio.showTrackInfo(item, stats);
    }

    @Override
    public final void onError(String html, int resultCode) {
        // Only ERROR_BAD_PAGE and ERROR_REFUSED keep the returned HTML in lastBadHtml. Any other
        // failure is ignored.
        if (resultCode != FileCallbacks.ERROR_BAD_PAGE && resultCode != FileCallbacks.ERROR_REFUSED) {
            return;
        }
        radio.lastBadHtml = html;
    }    
}
