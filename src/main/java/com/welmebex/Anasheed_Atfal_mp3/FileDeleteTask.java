/*
 * Deletes the given paths on a background thread and reports on the main thread whether every
 * delete returned true.
 */
package com.welmebex.Anasheed_Atfal_mp3;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread and reports whether all were deleted. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface OnCompleteListener {
        void onComplete(boolean success);
    }

    private final OnCompleteListener listener;

    public FileDeleteTask(OnCompleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // &= keeps looping after a failure, so every path is tried. A missing file counts as a
            // failure, and no paths at all give true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener != null) {
            listener.onComplete(success);
        }
    }
}
