package com.caldelor.freemusic2019;

final class Radio251124_TrackInfoDownloadListener implements FileCallbacks.ResultListener
{

    final Radio251124 radio;
    final AudioItem item;

    @Override
    public final void onResult(ListenerStats listenerstats)
    {
        // Passes the result on together with the item this listener was created for.
        radio.showTrackInfo(item, listenerstats);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only these error codes keep the returned text.
        if (i == -3 || i == -1)
        {
            radio.lastBadHtml = s;
        }
    }

    Radio251124_TrackInfoDownloadListener(Radio251124 activity, AudioItem audioitem)
    {
        radio = activity;
        item = audioitem;
    }
}
