package com.caldelor.freemusic2019;

final class Radio251133_ShowEmptyTrackInfoTask implements Runnable {
   final Radio251133 radio;
   final AudioItem val$item;

   Radio251133_ShowEmptyTrackInfoTask(Radio251133 radio, AudioItem item) {
      this.radio = radio;
      this.val$item = item;
   }

   @Override
   public final void run() {
      // Same result as a null TrackInfo in Radio251133_TrackInfoReceiver, but here pendingTrackItem is cleared before
      // the fields and showingTrackInfo are set.
      this.radio.removeDialog(3);
      this.radio.trackInfoTask = null;
      this.radio.pendingTrackItem = null;
      this.radio.trackInfoTitle = this.val$item.title;
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
      // Every field except title and description is blanked.
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.val$item.description;
      this.radio.trackInfoScrollY = 0;
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
   }
}
