package com.caldelor.freemusic2019;

import android.content.res.AssetFileDescriptor;

/**
 * Reads the tags of a bundled asset. (API skeleton: issue 5 completes it.)
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    public AssetInfoTask(TrackInfoCallback callback) { throw new UnsupportedOperationException(); }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) { throw new UnsupportedOperationException(); }
}
