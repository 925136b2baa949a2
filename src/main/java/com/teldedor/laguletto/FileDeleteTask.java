package com.teldedor.laguletto;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute in the background, and tells the callback on the
 * main thread whether it is gone.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {
        void onDeleteResult(boolean success);
    }

    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is deleted. False when the file was absent or could not be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // This runs on the main thread, so the callback may touch views.
        callback.onDeleteResult(success);
    }
}
