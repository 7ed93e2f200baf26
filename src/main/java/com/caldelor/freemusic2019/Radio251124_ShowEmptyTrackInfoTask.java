package com.caldelor.freemusic2019;

final class Radio251124_ShowEmptyTrackInfoTask
    implements Runnable
{

    final Radio251124 radio;
    final AudioItem item;

    @Override
    public final void run()
    {
        // Same display as with track info, but artist, album and year are always empty, and
        // the pending track is cleared before the fields are set.
        radio.removeDialog(3);
        radio.currentTask = null;
        radio.pendingTrack = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    Radio251124_ShowEmptyTrackInfoTask(Radio251124 activity, AudioItem item)
    {
        radio = activity;
        this.item = item;
    }
}
