/*
 * Fills Radio251127's track-info fields for one item from a TrackInfo result and opens the
 * track-info dialog. Artist, album and year fall back to empty strings when the result is null.
 */
package com.caldelor.freemusic2019;

final class Radio251127_TrackInfoReceiver
implements TrackInfoCallback {
  final Radio251127 radio;
  final AudioItem item;
  
  Radio251127_TrackInfoReceiver(Radio251127 activity, AudioItem audioItem) {
    radio = activity;
    item = audioItem;
  }
  
  @Override public final void onTrackInfo(TrackInfo trackInfo) {
    // DIALOG_GETTING_TRACK_INFO is removed before the track fields are filled and
    // DIALOG_TRACK_INFO is shown.
    radio.removeDialog(Radio251127.DIALOG_GETTING_TRACK_INFO);
    radio.trackInfoTask = null;
    radio.trackInfoTitle = item.title;
    // The empty strings overwrite whatever an earlier track left in these activity fields.
    if (trackInfo!=null) {
      radio.trackInfoArtist = trackInfo.artist;
      radio.trackInfoAlbum = trackInfo.album;
      radio.trackInfoYear = trackInfo.year;
    }
    else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    // The pending track is cleared last, after the fields hold the new values.
    radio.pendingTrack = null;
    radio.showDialog(Radio251127.DIALOG_TRACK_INFO);
  }
}
