package com.caldelor.freemusic2019;

/**
 * Fills the track info fields from a lookup result, then switches from dialog 3 to dialog 2.
 */
final class Radio251130_TrackInfoReceiver implements TrackInfoCallback {
	final Radio251130 radio;
	final AudioItem item;

	Radio251130_TrackInfoReceiver(Radio251130 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.resetDialogState();
		radio.trackInfoTitle = item.title;
		// With no result, artist, album and year are blanked so values from a previous track do
		// not show.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// Always cleared here; this path sets no shoutcast text.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfo();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
