/*
 * Deletes files on a background thread and hands one combined result to an optional callback on
 * the main thread.
 */
package com.brasafen.adaehisongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then reports on it whether every one was deleted.
 */
@SuppressWarnings("deprecation")
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleteFinished(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // With &= the loop keeps going after a failed delete, so every path is tried, and one
            // failure makes the result false; with no paths it stays true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // The callback may be null, and then the result is dropped.
        if (callback != null) {
            callback.onDeleteFinished(success);
        }
    }
}
