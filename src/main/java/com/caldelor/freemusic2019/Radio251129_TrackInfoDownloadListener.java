package com.caldelor.freemusic2019;

final class Radio251129_TrackInfoDownloadListener implements FileCallbacks.ResultListener {
	final Radio251129 radio;
	final AudioItem item;

	Radio251129_TrackInfoDownloadListener(final Radio251129 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onResult(final ListenerStats listenerStats) {
		radio.showTrackInfo(item, listenerStats);
	}
	
	@Override
	public final void onError(final String html, final int status) {
        // Only statuses -3 and -1 keep the page; any other status leaves lastBadHtml as it was.
        if (status == -3 || status == -1) {
    		radio.lastBadHtml = html;
        }
	}
}
