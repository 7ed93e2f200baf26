package com.caldelor.freemusic2019;

/**
 * Receives the download result for val$item. Only error codes -3 and -1 keep the returned html.
 */
final class Radio251131_TrackInfoDownloadListener implements FileCallbacks.ResultListener {
	
	final Radio251131 this$0;
	final AudioItem	val$item;

	Radio251131_TrackInfoDownloadListener(Radio251131 radio251131, AudioItem audioitem) {
		this$0 = radio251131;
		val$item = audioitem;
	}

	@Override
	public final void onError(String html, int code) {
		switch (code) {
		case 0:
		default:
			break;

		// Every other code, including 0, leaves lastBadHtml unchanged.
		case -3:
		case -1:
			this$0.lastBadHtml = html;
			break;
		}
	}

	@Override
	public final void onResult(ListenerStats result) {
		this$0.showTrackInfo(val$item, result);
	}
}
