package com.caldelor.freemusic2019;

final class Radio251133_TrackInfoReceiver implements TrackInfoCallback {
   final Radio251133 radio;
   final AudioItem val$item;

   Radio251133_TrackInfoReceiver(Radio251133 radio, AudioItem item) {
      this.radio = radio;
      this.val$item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      // Dialog 3 is removed before dialog 2 is shown at the end.
      this.radio.removeDialog(3);
      this.radio.trackInfoTask = null;
      this.radio.trackInfoTitle = this.val$item.title;
      if (trackInfo != null) {
         this.radio.trackInfoArtist = trackInfo.artist;
         this.radio.trackInfoAlbum = trackInfo.album;
         this.radio.trackInfoYear = trackInfo.year;
      } else {
         // A null result blanks these fields, so values from an earlier track are not shown.
         this.radio.trackInfoArtist = "";
         this.radio.trackInfoAlbum = "";
         this.radio.trackInfoYear = "";
      }

      // Always cleared, whether or not track info arrived.
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.val$item.description;
      this.radio.trackInfoScrollY = 0;
      // Set before pendingTrackItem is cleared and showDialog(2) runs.
      this.radio.showingTrackInfo = true;
      this.radio.pendingTrackItem = null;
      this.radio.showDialog(2);
   }
}
