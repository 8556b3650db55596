package com.ralvevo.umer0127;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file on a worker thread and tells its callback on the main thread whether it went.
 */
public class FileDeleteTask extends AsyncTask <String, Void, Boolean> {
    interface DeleteResultCallback {
        void onDeleteResult (boolean success);

    }

    private final DeleteResultCallback callback;

    FileDeleteTask (DeleteResultCallback callback) {
        this.callback = callback;

    }

    @Override
    protected Boolean doInBackground (String... paths) {
        // Only the first path is used. The result is false when nothing was deleted, including a
        // missing file.
        return new File (paths [0]).delete ();

    }

    @Override
    protected void onPostExecute (Boolean success) {
        // Runs on the main thread. callback must not be null.
        callback.onDeleteResult (success);

    }

}
