/*
 * Opens the source on a background thread and hands a TrackInfo, or null when the source can't be
 * opened or read, to the callback on the main thread.
 */
package com.calvotia.rezpectordev;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a track at a path or an http(s) address. */
public class FileInfoTask extends InfoTask<String, TrackInfo>
{
    private final TrackInfoCallback callback;

    public FileInfoTask(TrackInfoCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris)
    {
        // Only the first uri is used; any others are ignored.
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // A path is opened as a file; only the form with headers fetches an address.
            if (uri.startsWith("http://") || uri.startsWith("https://"))
            {
                retriever.setDataSource(uri, new HashMap<String, String>());
            }
            else
            {
                retriever.setDataSource(uri);
            }
            // The return value is made before finally runs, so the retriever is still open while
            // TrackInfo is built from it.
            return new TrackInfo(retriever);
        }
        catch (RuntimeException e)
        {
            // not found, or not a media file it can read
            return null;
        }
        finally
        {
            try
            {
                retriever.release();
            }
            catch (IOException e)
            {
                // nothing left to free
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info)
    {
        callback.onTrackInfo(info);
    }
}
