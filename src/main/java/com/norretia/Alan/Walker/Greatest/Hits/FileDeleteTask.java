/*
 * AsyncTask runs doInBackground on a worker thread and onPostExecute on the main thread. The
 * callback gets the result of File.delete, which is false when nothing was removed.
 */
package com.norretia.Alan.Walker.Greatest.Hits;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports on the main thread whether it was deleted.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    interface DeleteCallback
    {
        void onComplete(boolean status);
    }

    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // Only the first path is deleted; any further paths are ignored.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean status)
    {
        callback.onComplete(status);
    }
}
