package com.caldelor.freemusic2019;

/**
 * Receives the listener stats for an item, or remembers the response
 * text when the error code is ERROR_BAD_PAGE or ERROR_REFUSED.
 */
final class Radio251126_TrackInfoDownloadListener implements FileCallbacks.ResultListener
{
	final Radio251126 activity;
	final AudioItem item;

	Radio251126_TrackInfoDownloadListener(Radio251126 paramPlayer, AudioItem paramAudioItem) {
		this.activity = paramPlayer;
		this.item = paramAudioItem;
	}

	@Override
	public void onResult(ListenerStats listenerStats) {
		// The stats are handed straight to the activity together with the item they belong to.
		this.activity.showTrackInfo(item, listenerStats);
	}

	@Override
	public void onError(String html, int id) {
		switch(id) {
			case FileCallbacks.ERROR_REFUSED:
			case FileCallbacks.ERROR_BAD_PAGE:
				// This overwrites any earlier text, so only the latest failing response is kept.
				// No message is shown here.
				activity.lastBadHtml = html;
				break;
		}
	}
}
