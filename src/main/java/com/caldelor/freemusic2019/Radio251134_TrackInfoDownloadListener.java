package com.caldelor.freemusic2019;

/**
 * Result listener bound to the item it was created for. Results are forwarded together with that
 * item.
 */
final class Radio251134_TrackInfoDownloadListener implements FileCallbacks.ResultListener
{
	final Radio251134 radio;
	final AudioItem item;

	Radio251134_TrackInfoDownloadListener(Radio251134 radio, AudioItem item)
	{
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(ListenerStats result)
	{
		radio.showTrackInfo(item, result);
		return;
	}

	@Override
	public final void onError(String result, int error)
	{
		// Only ERROR_REFUSED and ERROR_BAD_PAGE keep the returned text
		if (error == FileCallbacks.ERROR_REFUSED || error == FileCallbacks.ERROR_BAD_PAGE)
		{
			// Error codes other than these are ignored without any other effect.
			radio.lastBadHtml = result;
		}
		return;
	}
}
