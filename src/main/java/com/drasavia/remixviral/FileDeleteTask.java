package com.drasavia.remixviral;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files it is given off the main thread, then tells its listener on the main thread whether all of
 * them were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteTaskListener {
        void onComplete(boolean success);
    }

    private final DeleteTaskListener listener;

    public FileDeleteTask(DeleteTaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            if (!new File(path).delete())
                success = false;
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener != null)
            listener.onComplete(success);
    }
}
