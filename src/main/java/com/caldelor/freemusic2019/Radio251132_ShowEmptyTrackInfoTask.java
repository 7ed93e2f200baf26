/*
 * Runnable that opens dialog 2 for an item with only its title and description. Artist, album,
 * year and shoutcast text are blanked after dialog 3 closes.
 */
package com.caldelor.freemusic2019;

final class Radio251132_ShowEmptyTrackInfoTask implements Runnable {
    final Radio251132 radio;
    final AudioItem item;

    Radio251132_ShowEmptyTrackInfoTask(Radio251132 parent, AudioItem audioItem) {
        radio = parent;
        item = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // trackInfoTask and pendingTrackItem are both nulled before any field is set, whereas the
        // receiver clears pendingTrackItem only after setting showingTrackInfo.
        radio.trackInfoTask = null;
        radio.pendingTrackItem = null;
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
}
