/*
 * When no track info is available, removes the progress dialog, clears the owner's pending request
 * and shows the track info dialog with only the item's title and description, blanking the other
 * fields and resetting the scroll position.
 */
package com.caldelor.freemusic2019;

final class ShowEmptyTrackInfoTask implements Runnable
{
	final Radio251135 owner;
	final AudioItem item;

	ShowEmptyTrackInfoTask
		(Radio251135 owner,
		AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(Radio251135.TRACK_INFO_PROGRESS_DIALOG);
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(Radio251135.SHOW_TRACK_INFO_DIALOG);
	}
}
