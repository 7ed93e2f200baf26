package com.caldelor.freemusic2019;

/**
 * Shows the track info dialog with only title and description, with no lookup data.
 */
final class Radio251130_ShowEmptyTrackInfoTask implements Runnable {
	final Radio251130 radio;
	final AudioItem item;

	Radio251130_ShowEmptyTrackInfoTask(Radio251130 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.resetDialogState();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		// Cleared so values from a previous track do not remain in the dialog.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
