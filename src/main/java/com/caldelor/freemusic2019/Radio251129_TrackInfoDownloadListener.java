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
        // Only ERROR_REFUSED and ERROR_BAD_PAGE keep the page; any other status leaves
        // lastBadHtml as it was.
        if (status == FileCallbacks.ERROR_REFUSED || status == FileCallbacks.ERROR_BAD_PAGE) {
    		radio.lastBadHtml = html;
        }
	}
}
