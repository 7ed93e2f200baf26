package com.caldelor.freemusic2019;

/**
 * Receives the download result for its item. Only ERROR_REFUSED and ERROR_BAD_PAGE keep the
 * returned html.
 */
final class Radio251131_TrackInfoDownloadListener implements FileCallbacks.ResultListener {
	
	final Radio251131 radio;
	final AudioItem	item;

	Radio251131_TrackInfoDownloadListener(Radio251131 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String html, int code) {
		switch (code) {
		case 0:
		default:
			break;

		// Every other code, including 0, leaves lastBadHtml unchanged.
		case FileCallbacks.ERROR_REFUSED:
		case FileCallbacks.ERROR_BAD_PAGE:
			radio.lastBadHtml = html;
			break;
		}
	}

	@Override
	public final void onResult(ListenerStats result) {
		radio.showTrackInfo(item, result);
	}
}
