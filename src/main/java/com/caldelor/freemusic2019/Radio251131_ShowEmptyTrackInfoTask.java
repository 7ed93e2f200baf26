package com.caldelor.freemusic2019;

// Referenced classes of package com.caldelor.freemusic2019:
//            Radio251131, AudioItem

final class Radio251131_ShowEmptyTrackInfoTask implements Runnable {
	final Radio251131 this$0;
	final AudioItem	val$item;

	Radio251131_ShowEmptyTrackInfoTask(Radio251131 radio251131, AudioItem audioitem) {
		this$0 = radio251131;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.pendingTask = null;
		// Unlike Radio251131_TrackInfoReceiver, pendingTrackItem is cleared before the fields and showingTrackInfo are set.
		this$0.pendingTrackItem = null;
		this$0.trackInfoTitle = val$item.title;

		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
