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
        radio.showTrackInfo(item, stats);
    }

    @Override
    public final void onError(String html, int resultCode) {
        // Only result codes -1 and -3 keep the returned HTML in lastBadHtml. Any other failure is
        // ignored.
        if (resultCode != -1 && resultCode != -3) {
            return;
        }
        radio.lastBadHtml = html;
    }    
}
