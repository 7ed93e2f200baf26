/*
 * Forwards the listener stats fetched for one audio item to Radio251124.showTrackInfo together
 * with that item; on an error it keeps the returned text in the activity's lastBadHtml for the
 * refused and bad-page codes and ignores any other code.
 */
package com.caldelor.freemusic2019;

final class Radio251124_TrackInfoDownloadListener implements FileCallbacks.ResultListener
{

    final Radio251124 radio;
    final AudioItem item;

    @Override
    public final void onResult(ListenerStats stats)
    {
        radio.showTrackInfo(item, stats);
    }

    @Override
    public final void onError(String uri, int code)
    {
        // Only these error codes keep the returned text.
        if (code == FileCallbacks.ERROR_REFUSED || code == FileCallbacks.ERROR_BAD_PAGE)
        {
            radio.lastBadHtml = uri;
        }
    }

    Radio251124_TrackInfoDownloadListener(Radio251124 activity, AudioItem item)
    {
        radio = activity;
        this.item = item;
    }
}
