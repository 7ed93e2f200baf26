package com.caldelor.freemusic2019;

import android.os.AsyncTask;

/**
 * Base of the track-info tasks that the screens keep in one field and cancel. (API skeleton: issue 5.)
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
