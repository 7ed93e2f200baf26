/*
 * Swaps Radio251127's getting-info dialog for its track-info dialog for one item. Only the title
 * and description come from the item, and the other fields are emptied.
 */
package com.caldelor.freemusic2019;

final class Radio251127_ShowEmptyTrackInfoTask
implements Runnable {
  final Radio251127 radio;
  final AudioItem item;
  
  Radio251127_ShowEmptyTrackInfoTask(Radio251127 activity, AudioItem audioItem) {
    radio = activity;
    item = audioItem;
  }
  
  @Override public final void run() {
    radio.removeDialog(Radio251127.DIALOG_GETTING_TRACK_INFO);
    radio.trackInfoTask = null;
    // The pending track is cleared before the fields are set, unlike
    // Radio251127_TrackInfoReceiver, which clears it last.
    radio.pendingTrack = null;
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    radio.showDialog(Radio251127.DIALOG_TRACK_INFO);
  }
}
