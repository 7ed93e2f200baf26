package com.caldelor.freemusic2019;

/**
 * Shows the track info dialog for an item without any fetched
 * track details.
 */
final class Radio251126_ShowEmptyTrackInfoTask implements Runnable
{
	final Radio251126 activity;
	final AudioItem item;

	Radio251126_ShowEmptyTrackInfoTask(Radio251126 paramPlayer, AudioItem paramAudioItem) {
		this.activity = paramPlayer;
		this.item = paramAudioItem;
	}

	@Override
	public void run() {
		// These are the same steps as the callback with details, but the pending item is
		// cleared before the fields are set.
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.gettingTrackItem = null;
		activity.trackInfoTitle = item.title;
		// These are cleared so values from a previously shown track do not appear.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
