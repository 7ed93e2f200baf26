/*
 * Result listener for a listener-stats fetch about one audio item. A result goes to
 * Radio251128.showTrackInfo together with that item, and an error may leave the response text in
 * the activity's lastBadHtml.
 */
package com.caldelor.freemusic2019;

final class Radio251128_TrackInfoDownloadListener implements FileCallbacks.ResultListener {
    final Radio251128 radio;
    final AudioItem audioItem;

    Radio251128_TrackInfoDownloadListener(Radio251128 radio, AudioItem item) {
        this.radio = radio;
        this.audioItem = item;
    }

    @Override
    public final void onResult(ListenerStats stats) {
        this.radio.showTrackInfo(this.audioItem, stats);
    }

    @Override
    public final void onError(String result, int radioStatus) {
        // Only ERROR_REFUSED and ERROR_BAD_PAGE keep the response text. Other errors are ignored.
        if (radioStatus == FileCallbacks.ERROR_REFUSED || radioStatus == FileCallbacks.ERROR_BAD_PAGE) {
            this.radio.lastBadHtml = result;
        }
    }
}
