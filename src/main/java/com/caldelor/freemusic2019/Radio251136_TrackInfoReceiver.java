package com.caldelor.freemusic2019;

/**
 * Shows the track info dialog with the fetched track info,
 * or with empty fields when no info was found.
 */
final class Radio251136_TrackInfoReceiver implements TrackInfoCallback {
    final Radio251136 outer;
    final AudioItem item;

    Radio251136_TrackInfoReceiver(Radio251136 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    /**
     * A null info gives empty strings rather than nulls. Title and description always come from
     * the item, and the shoutcast field is always cleared.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(3);
        outer.pendingItemTask = null;
        outer.trackInfoTitle = item.title;

        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Called only after every field is set, so the dialog sees the new values.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingItem = null;
        outer.showDialog(2);
    }
}
