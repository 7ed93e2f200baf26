/*
 * Writes one item's details into Radio251126's track-info fields and opens dialog 2 after removing
 * dialog 3; the scroll position is reset and the dialog is marked as showing.
 */
package com.caldelor.freemusic2019;

/**
 * Shows the track info dialog for an item, using the fetched track
 * details if there are any.
 */
final class Radio251126_TrackInfoReceiver implements TrackInfoCallback
{
	final Radio251126 activity;
	final AudioItem item;

	Radio251126_TrackInfoReceiver(Radio251126 paramPlayer, AudioItem paramAudioItem) {
		this.activity = paramPlayer;
		this.item = paramAudioItem;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		// The lookup task is cleared before the fields are written, while gettingTrackItem is
		// cleared last, just before showDialog(2).
		activity.trackInfoTask = null;
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The scroll position goes back to 0, so the new text opens at the top.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.gettingTrackItem = null;
		activity.showDialog(2);
	}
}
