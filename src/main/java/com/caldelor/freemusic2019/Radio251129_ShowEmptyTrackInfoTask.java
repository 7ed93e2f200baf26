package com.caldelor.freemusic2019;

final class Radio251129_ShowEmptyTrackInfoTask implements Runnable {
	final Radio251129 radio;
	final AudioItem item;

	Radio251129_ShowEmptyTrackInfoTask(final Radio251129 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
			// Fills the same fields as Radio251129_TrackInfoReceiver does for a null TrackInfo. Here
			// updateTrackInfoState runs before showingTrackInfo is set to true.
			radio.removeDialog(3);
            radio.hideTrackInfoProgress();
            radio.updateTrackInfoState();
            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.refreshTrackInfoViews();
            radio.showingTrackInfo = true;
    		radio.showDialog(2);
	}
}
