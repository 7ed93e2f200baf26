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
        // Hands the stats to the radio together with the item this listener was created for.
        this.radio.showTrackInfo(this.audioItem, stats);
    }

    @Override
    public final void onError(String result, int radioStatus) {
        // Only statuses -3 and -1 keep the response text. Other errors are ignored.
        if (radioStatus == -3 || radioStatus == -1) {
            this.radio.lastBadHtml = result;
        }
    }
}
