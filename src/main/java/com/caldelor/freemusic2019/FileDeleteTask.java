package com.caldelor.freemusic2019;

import android.os.AsyncTask;

/**
 * Deletes a file off the main thread. (API skeleton: issue 4 completes it.)
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean deleted);
    }

    public FileDeleteTask(DeleteCallback callback) { throw new UnsupportedOperationException(); }

    @Override
    protected Boolean doInBackground(String... paths) { throw new UnsupportedOperationException(); }
}
