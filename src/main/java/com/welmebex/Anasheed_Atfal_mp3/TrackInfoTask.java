package com.welmebex.Anasheed_Atfal_mp3;

import android.os.AsyncTask;

/** A lookup of a track's details off the main thread; the result reaches the UI thread. */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
