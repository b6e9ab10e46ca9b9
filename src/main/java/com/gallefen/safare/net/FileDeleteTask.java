package com.gallefen.safare.net;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells the listener whether that worked:
 * new FileDeleteTask(listener).execute(path).
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    private final FileDeleteListener listener;

    public interface FileDeleteListener {
        void onDeleted(boolean result);
    }

    public FileDeleteTask(FileDeleteListener listener) {
        this.listener = listener;
    }

    // True only when every given path named a file that is now deleted.
    @Override
    protected Boolean doInBackground(String... paths) {
        // Starts false so that no paths gives false, not true.
        boolean result = paths.length > 0;
        for (String path : paths) {
            // The loop goes on after a failure, so every path is still tried; a null or empty path
            // counts as a failure.
            result &= path != null && path.length() > 0 && new File(path).delete();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (listener != null) {
            listener.onDeleted(result);
        }
    }
}
