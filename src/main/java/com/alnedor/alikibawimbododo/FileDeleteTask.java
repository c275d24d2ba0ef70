/*
 * Deletes paths on AsyncTask's background thread; onPostExecute passes the combined result to the
 * listener on the main thread.
 */
package com.alnedor.alikibawimbododo;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports whether all of them were deleted.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface FileDeleteResultListener {
        void notifyFileDeleteResult(boolean success);
    }

    private final FileDeleteResultListener listener;

    FileDeleteTask(FileDeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // &= still runs every delete after a failure: if the first of two paths is missing the
            // result is false, but the second is still deleted; no paths gives true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        listener.notifyFileDeleteResult(success);
    }
}
