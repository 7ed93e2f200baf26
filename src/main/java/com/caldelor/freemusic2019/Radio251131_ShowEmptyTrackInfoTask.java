/*
 * Runnable that shows the track info dialog for an item without lookup data. It closes dialog 3
 * and drops the pending task and item, keeps only the item's title and description, and blanks
 * every other field before opening dialog 2.
 */
package com.caldelor.freemusic2019;

final class Radio251131_ShowEmptyTrackInfoTask implements Runnable {
	final Radio251131 radio;
	final AudioItem	item;

	Radio251131_ShowEmptyTrackInfoTask(Radio251131 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.pendingTask = null;
		// Unlike Radio251131_TrackInfoReceiver, pendingTrackItem is cleared before the fields and showingTrackInfo are set.
		radio.pendingTrackItem = null;
		radio.trackInfoTitle = item.title;

		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		// The scroll offset is reset to 0, so dialog 2 opens without a position kept from an
		// earlier display.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
