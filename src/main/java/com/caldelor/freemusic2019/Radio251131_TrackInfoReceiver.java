package com.caldelor.freemusic2019;

/**
 * Fills the track info fields for val$item, using blanks when trackinfo is null, and then shows
 * dialog 2.
 */
final class Radio251131_TrackInfoReceiver implements TrackInfoCallback {

	final Radio251131 this$0;
	final AudioItem	val$item;
	
	Radio251131_TrackInfoReceiver(Radio251131 radio251131, AudioItem audioitem) {
		this$0 = radio251131;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		this$0.pendingTask = null;
		this$0.trackInfoTitle = val$item.title;
		// The title and description always come from the item. The Shoutcast field is always
		// blank.
		if(trackinfo != null){
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		}
		else{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}

		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;

		this$0.trackInfoScrollY = 0;
		// showingTrackInfo is set before pendingTrackItem is cleared and showDialog(2) runs.
		this$0.showingTrackInfo = true;
		this$0.pendingTrackItem = null;
		this$0.showDialog(2);
	}
}
