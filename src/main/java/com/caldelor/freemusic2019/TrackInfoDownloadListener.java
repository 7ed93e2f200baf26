/*
 * Forwards a track info download result to owner.showTrackInfo along with the item it was made
 * for. On error it only stores the returned HTML, and only for refused or bad-page statuses.
 */
package com.caldelor.freemusic2019;

final class TrackInfoDownloadListener implements FileCallbacks.ResultListener
{
	final Radio251135 owner;
	final AudioItem item;

	TrackInfoDownloadListener(Radio251135 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult
		(ListenerStats stats)
	{
		owner.showTrackInfo(item, stats);
	}

	@Override
	public final void onError
		(String html,
		 int status)
	{
		// Any other error status is ignored here and leaves lastBadHtml unchanged.
		if (status == FileCallbacks.ERROR_REFUSED
		||	status == FileCallbacks.ERROR_BAD_PAGE)
		{
			owner.lastBadHtml = html;
		}
	}
}
