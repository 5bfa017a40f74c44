/*
 * Runs as an AsyncTask: doInBackground deletes the files on a worker thread, and onPostExecute
 * hands the combined result to the optional callback on the main thread.
 */
package com.fenvirel.jfla;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread, then tells the callback on the main
 * thread whether all of them were deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onFinished(boolean ok);
    } // FileDeleteCallback

    private final FileDeleteCallback callback;

    //----------------------------------------------------------------------------------------------
    public FileDeleter(FileDeleteCallback callback) {
        this.callback = callback;
    } // constructor


    //----------------------------------------------------------------------------------------------
    @Override
    protected Boolean doInBackground(String... paths) {
        boolean ok = true;
        for (String path : paths)
            ok &= new File(path).delete();

        return ok;
    } // doInBackground


    //----------------------------------------------------------------------------------------------
    @Override
    protected void onPostExecute(Boolean ok) {
        if (callback != null)
            callback.onFinished(ok);
    } // onPostExecute
} // FileDeleter
