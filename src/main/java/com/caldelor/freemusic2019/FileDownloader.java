package com.caldelor.freemusic2019;

import android.app.IntentService;
import android.content.Intent;

/**
 * (API skeleton: issue 4 completes it.)
 */
public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        throw new UnsupportedOperationException();
    }
}
