package com.caldelor.freemusic2019;

/**
 * Shows the track info dialog with only the item's title and description.
 */
final class Radio251136_ShowEmptyTrackInfoTask implements Runnable {
    final Radio251136 outer;
    final AudioItem item;

    Radio251136_ShowEmptyTrackInfoTask(Radio251136 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    /**
     * Same dialog as the track info callback gives, but artist, album and year are always empty
     * here.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.pendingItemTask = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Must follow the field assignments so the dialog shows this item.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
