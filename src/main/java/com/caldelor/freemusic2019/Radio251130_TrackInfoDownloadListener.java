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
		// Only reasons -3 and -1 store the html; any other reason is ignored.
		switch (reason) {
		case -3:
		case -1:
			radio.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
