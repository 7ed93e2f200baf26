package com.caldelor.freemusic2019;

final class Radio251133_TrackInfoDownloadListener implements FileCallbacks.ResultListener {
   final Radio251133 radio;
   final AudioItem val$item;

   Radio251133_TrackInfoDownloadListener(Radio251133 radio, AudioItem item) {
      this.radio = radio;
      this.val$item = item;
   }

   @Override
   public final void onError(String html, int errorCode) {
      // Only ERROR_REFUSED and ERROR_BAD_PAGE keep the returned HTML in lastBadHtml; other errors
      // are dropped.
      if (errorCode == FileCallbacks.ERROR_REFUSED || errorCode == FileCallbacks.ERROR_BAD_PAGE) {
         this.radio.lastBadHtml = html;
      }

   }

   @Override
   public final void onResult(ListenerStats result) {
      // A successful download is passed on together with the item that requested it.
      this.radio.showTrackInfo(this.val$item, result);
   }
}
