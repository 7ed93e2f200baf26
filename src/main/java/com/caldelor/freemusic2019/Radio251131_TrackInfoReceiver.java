package com.caldelor.freemusic2019;

/**
 * Fills the track info fields for its item, using blanks when trackinfo is null, and then shows
 * dialog 2.
 */
final class Radio251131_TrackInfoReceiver implements TrackInfoCallback {

	final Radio251131 radio;
	final AudioItem	item;
	
	Radio251131_TrackInfoReceiver(Radio251131 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		radio.removeDialog(3);
		radio.pendingTask = null;
		radio.trackInfoTitle = item.title;
		// The title and description always come from the item. The Shoutcast field is always
		// blank.
		if(trackinfo != null){
			radio.trackInfoArtist = trackinfo.artist;
			radio.trackInfoAlbum = trackinfo.album;
			radio.trackInfoYear = trackinfo.year;
		}
		else{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.trackInfoScrollY = 0;
		// showingTrackInfo is set before pendingTrackItem is cleared and showDialog(2) runs.
		radio.showingTrackInfo = true;
		radio.pendingTrackItem = null;
		radio.showDialog(2);
	}
}
