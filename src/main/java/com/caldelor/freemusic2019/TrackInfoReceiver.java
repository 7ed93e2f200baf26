package com.caldelor.freemusic2019;

final class TrackInfoReceiver implements TrackInfoCallback
{
	final Radio251135 owner;
	final AudioItem item;

	TrackInfoReceiver
		(Radio251135 owner,
		AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo
		(TrackInfo trackInfo)
	{
		// The progress dialog is removed before the track info dialog is shown, so only one of the
		// two is on screen.
		owner.removeDialog(Radio251135.TRACK_INFO_PROGRESS_DIALOG);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;

		// A null result still shows the dialog, with empty artist, album and year.
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		// Always cleared, because an item's track info has no Shoutcast value.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTrackInfoItem = null;
		owner.showDialog(Radio251135.SHOW_TRACK_INFO_DIALOG);
	}
}
