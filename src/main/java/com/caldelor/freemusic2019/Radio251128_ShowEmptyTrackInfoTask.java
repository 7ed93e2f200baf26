/*
 * Runnable that closes dialog 3, clears the activity's pending task and item, and fills the track
 * info fields with only the item's title and description before showing dialog 2.
 */
package com.caldelor.freemusic2019;

final class Radio251128_ShowEmptyTrackInfoTask implements Runnable {
    final Radio251128 radio;
    final AudioItem audioItem;

    Radio251128_ShowEmptyTrackInfoTask(Radio251128 radio, AudioItem item) {
        this.radio = radio;
        this.audioItem = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        this.radio.trackInfoItem = null;
        this.radio.trackInfoTitle = this.audioItem.title;
        // Blanked so a previously shown track's details do not reappear.
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.audioItem.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
