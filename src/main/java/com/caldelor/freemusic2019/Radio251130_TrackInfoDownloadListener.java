package com.caldelor.freemusic2019;

/**
 * Passes listener stats on to the radio. On error it keeps only the raw html, for certain failure
 * reasons.
 */
final class Radio251130_TrackInfoDownloadListener implements FileCallbacks.ResultListener {
	final Radio251130 radio;
	final AudioItem item;

	Radio251130_TrackInfoDownloadListener(Radio251130 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onResult(ListenerStats listenerStats) {
		radio.processShoutcastResult(item, listenerStats);
	}

	@Override
	public final void onError(String html, int reason) {
		// Only ERROR_REFUSED and ERROR_BAD_PAGE store the html; any other reason is ignored.
		switch (reason) {
		case FileCallbacks.ERROR_REFUSED:
		case FileCallbacks.ERROR_BAD_PAGE:
			radio.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
