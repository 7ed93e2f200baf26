package com.caldelor.freemusic2019;

/**
 * Fallback used when no track info is available. It shows dialog 2 with only the item's title and
 * description, and blanks the other fields.
 */
final class Radio251134_ShowEmptyTrackInfoTask implements Runnable
{
	final Radio251134 radio;
	final AudioItem item;

	Radio251134_ShowEmptyTrackInfoTask(Radio251134 radio, AudioItem item)
	{
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.activeTask = null;
		radio.pendingTrackItem = null;
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.trackScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		return;
	}
}
