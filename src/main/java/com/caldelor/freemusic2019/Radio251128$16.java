package com.caldelor.freemusic2019;

final class Radio251128$16 implements TrackInfoCallback {
    final Radio251128 radio;
    final AudioItem audioItem;

    Radio251128$16(Radio251128 radio, AudioItem item) {
        this.radio = radio;
        this.audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before the details are filled in and dialog 2 is shown.
        this.radio.removeDialog(3);
        Radio251128.access$5200(this.radio);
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
        Radio251128.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        Radio251128.access$5400(this.radio);
        this.radio.showDialog(2);
    }
}
