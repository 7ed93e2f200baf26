/*
 * Receives the TrackInfo lookup result for one AudioItem, copies it into the radio activity's
 * trackInfo fields, then replaces the progress dialog (id 3) with the track-info dialog (id 2).
 */
package com.caldelor.freemusic2019;

final class Radio251129_TrackInfoReceiver implements TrackInfoCallback {
	final Radio251129 radio;
	final AudioItem item;

	Radio251129_TrackInfoReceiver(final Radio251129 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		radio.removeDialog(3);
        radio.hideTrackInfoProgress();
        radio.trackInfoTitle = item.title;
        // A null TrackInfo leaves artist, album and year empty so the dialog hides those rows; the
        // title and description come from the item either way.
        if (trackInfo != null) {
	        radio.trackInfoArtist = trackInfo.artist;
	        radio.trackInfoAlbum = trackInfo.album;
	        radio.trackInfoYear = trackInfo.year;
        } else {
	        radio.trackInfoArtist = "";
	        radio.trackInfoAlbum = "";
	        radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.updateTrackInfoState();
        radio.showDialog(2);
	}
}
