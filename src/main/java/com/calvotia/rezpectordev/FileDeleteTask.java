/*
 * A one-shot AsyncTask: doInBackground folds the delete result of every path into one flag, and
 * onPostExecute passes that flag to the listener.
 */
package com.calvotia.rezpectordev;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files in the background and tells its listener on the main thread whether all went. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteListener
    {
        void onDeleteResult(boolean success);
    }

    private final DeleteListener listener;

    public FileDeleteTask(DeleteListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean success = true;
        for (String path : paths)
        {
            // The non-short-circuit &= makes sure every path is tried even after a failure. One
            // failed delete makes the whole result false, and an empty path list gives true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        listener.onDeleteResult(success);
    }
}
