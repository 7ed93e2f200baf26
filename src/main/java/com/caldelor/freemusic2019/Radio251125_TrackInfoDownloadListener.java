/*
 * Receives the outcome of a download for one AudioItem. A result is forwarded with that item to
 * the activity's showTrackInfo, and certain error codes store the reported URL in the activity's
 * lastBadHtml.
 */
package com.caldelor.freemusic2019;

final class Radio251125_TrackInfoDownloadListener implements FileCallbacks.ResultListener {
   final Radio251125 activity;
   final AudioItem item;

   Radio251125_TrackInfoDownloadListener(Radio251125 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onResult(ListenerStats result) {
      // The item comes from construction, not from the result.
      this.activity.showTrackInfo(this.item, result);
   }

   @Override
   public final void onError(String url, int error) {
      // Only ERROR_REFUSED and ERROR_BAD_PAGE record the URL. Every other code is ignored.
      switch(error) {
      case FileCallbacks.ERROR_REFUSED:
      case FileCallbacks.ERROR_BAD_PAGE:
         this.activity.lastBadHtml = url;
      }
   }
}
