/*
 * Fills Radio251124's track-info fields for one item from a TrackInfo result and shows dialog 2
 * after removing dialog 3. Title and description always come from the item.
 */
package com.caldelor.freemusic2019;

final class Radio251124_TrackInfoReceiver implements TrackInfoCallback
{

    final Radio251124 radio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        radio.removeDialog(3);
        radio.currentTask = null;
        radio.trackInfoTitle = item.title;
        // A null result is the no-details case: the three fields are set to empty strings, so
        // values left by an earlier track in these activity fields are not shown.
        if (info != null)
        {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // The pending track is cleared only after the fields hold the new values.
        radio.pendingTrack = null;
        radio.showDialog(2);
    }

    Radio251124_TrackInfoReceiver(Radio251124 activity, AudioItem item)
    {
        radio = activity;
        this.item = item;
    }
}
