/*
 * Passes the listener stats fetched for one audio item on to Radio251127.showTrackInfo, and keeps
 * error page text in the activity's lastBadHtml.
 */
package com.caldelor.freemusic2019;

final class Radio251127_TrackInfoDownloadListener
implements FileCallbacks.ResultListener {
  final Radio251127 radio;
  final AudioItem item;
  
  Radio251127_TrackInfoDownloadListener(Radio251127 activity, AudioItem audioItem) {
    radio = activity;
    item = audioItem;
  }
  
  @Override public final void onResult(ListenerStats dataResult) {
    // The item fixed at construction is passed along with the stats, so the result needs no item
    // of its own.
    radio.showTrackInfo(item, dataResult);
  }
  
  @Override public final void onError(String html, int errorCode) {
    // The HTML is kept only for ERROR_REFUSED and ERROR_BAD_PAGE. Other codes are ignored.
    if (errorCode==FileCallbacks.ERROR_REFUSED||errorCode==FileCallbacks.ERROR_BAD_PAGE) {
      radio.lastBadHtml = html;
    }
    return;
  }
}
