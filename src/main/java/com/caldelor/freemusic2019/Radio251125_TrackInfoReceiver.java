/*
 * Track-info callback for one item. It removes dialog 3, clears the running lookup, takes the
 * title and description from the item and the artist, album and year from the result, then shows
 * dialog 2.
 */
package com.caldelor.freemusic2019;

final class Radio251125_TrackInfoReceiver implements TrackInfoCallback {
   final Radio251125 activity;
   final AudioItem item;

   Radio251125_TrackInfoReceiver(Radio251125 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.activity.removeDialog(3);
      this.activity.trackInfoTask = null;
      this.activity.trackInfoTitle = this.item.title;
      // With a null result the three fields are set to empty strings, so no values from an earlier
      // track stay in the activity's fields.
      if(trackInfo != null) {
         this.activity.trackInfoArtist = trackInfo.artist;
         this.activity.trackInfoAlbum = trackInfo.album;
         this.activity.trackInfoYear = trackInfo.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.trackInfoItem = null;
      this.activity.showDialog(2);
   }
}
