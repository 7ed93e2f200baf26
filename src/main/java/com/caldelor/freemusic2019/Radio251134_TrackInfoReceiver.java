package com.caldelor.freemusic2019;

/**
 * Fills the radio's track fields from the lookup, then shows dialog 2. A null trackInfo clears
 * artist, album and year, so values from the previous track are not shown.
 */
final class Radio251134_TrackInfoReceiver implements TrackInfoCallback
{
	final Radio251134 radio;
	final AudioItem item;

	Radio251134_TrackInfoReceiver(Radio251134 radio, AudioItem item)
	{
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		radio.activeTask = null;
		radio.trackTitle = item.title;
		if (trackInfo != null)
		{
			radio.trackArtist = trackInfo.artist;
			radio.trackAlbum = trackInfo.album;
			radio.trackYear = trackInfo.year;
		}
		else
		{
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.trackScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingTrackItem = null;
		// The fields above must be set before showDialog, because the dialog is built from them.
		radio.showDialog(2);
		return;
	}
}
