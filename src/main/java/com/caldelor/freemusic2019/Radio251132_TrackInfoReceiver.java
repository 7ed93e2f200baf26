/*
 * Callback that turns a lookup result into the track info dialog. It closes dialog 3, clears
 * trackInfoTask and copies artist, album and year from the result, or blanks them when the result
 * is null. Title and description come from the item, and then dialog 2 opens.
 */
package com.caldelor.freemusic2019;

final class Radio251132_TrackInfoReceiver implements TrackInfoCallback {
    final Radio251132 radio;
    final AudioItem item;

    Radio251132_TrackInfoReceiver(Radio251132 parent, AudioItem audioItem) {
        radio = parent;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.title;
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Shoutcast text is cleared on both branches.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingTrackItem = null;
        radio.showDialog(2);
    }
}
