/*
 * Shows Radio251125's track-info dialog 2 for an item with no fetched details. Title and
 * description come from the item and every other field is emptied. The lookup task and pending
 * item are cleared before anything is set, and the scroll position goes back to the top.
 */
package com.caldelor.freemusic2019;

final class Radio251125_ShowEmptyTrackInfoTask implements Runnable {
   final Radio251125 activity;
   final AudioItem item;

   Radio251125_ShowEmptyTrackInfoTask(Radio251125 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      this.activity.trackInfoTask = null;
      this.activity.trackInfoItem = null;
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
