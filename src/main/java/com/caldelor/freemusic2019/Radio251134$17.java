package com.caldelor.freemusic2019;

/**
 * Fallback used when no track info is available. It shows dialog 2 with only the item's title and
 * description, and blanks the other fields.
 */
final class Radio251134$17 implements Runnable
{
	final Radio251134 radio;
	final AudioItem item;

	Radio251134$17(Radio251134 radio, AudioItem item)
	{
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Radio251134.access$5200(radio);
		Radio251134.access$5400(radio);
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		Radio251134.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		return;
	}
}
