package com.jaltania.uzsuralar;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread and hands whether that worked to the callback on the main thread. */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onDeleted(boolean deleted);
    }

    private final Callback callback;

    public FileDeleter(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; delete answers false, not an exception, when the file is
        // missing or stays.
        return(new File(paths[0]).delete());
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // Runs on the main thread; the callback must not be null.
        callback.onDeleted(deleted);
    }
}
