/*
 * Callback for one AudioItem's track details. It closes dialog 3 and clears the activity's task
 * reference. It then copies the title and description from the item, and artist, album and year
 * from the result, blanking them when the result is null, before showing dialog 2.
 */
package com.caldelor.freemusic2019;

final class Radio251128_TrackInfoReceiver implements TrackInfoCallback {
    final Radio251128 radio;
    final AudioItem audioItem;

    Radio251128_TrackInfoReceiver(Radio251128 radio, AudioItem item) {
        this.radio = radio;
        this.audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before the details are filled in and dialog 2 is shown.
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        this.radio.trackInfoTitle = this.audioItem.title;
        if (info != null) {
            this.radio.trackInfoArtist = info.artist;
            this.radio.trackInfoAlbum = info.album;
            this.radio.trackInfoYear = info.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // The shoutcast field is always cleared for an audio item.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.audioItem.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        // The pending item is cleared only after the fields are set, whereas the empty-info task
        // clears it before setting them.
        this.radio.trackInfoItem = null;
        this.radio.showDialog(2);
    }
}
