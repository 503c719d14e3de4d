/*
 * Reads an asset track's tags in the background. doInBackground points a MediaMetadataRetriever at
 * the asset's bytes and wraps what it reads in a TrackInfo, and onPostExecute passes that
 * TrackInfo to the callback given at construction.
 */
package com.calvotia.rezpectordev;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a track in the app's assets; the file it is given is closed when read. */
public class AssetInfoTask extends InfoTask<AssetFileDescriptor, TrackInfo>
{
    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files)
    {
        // Only the first descriptor is read, and any others passed in are ignored.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // The offset and length are needed because an asset descriptor can cover just one part
            // of a larger file.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return new TrackInfo(retriever);
        }
        catch (RuntimeException e)
        {
            // not a media file it can read
            return null;
        }
        finally
        {
            try
            {
                // The retriever is released before the file is closed, on both the success path
                // and the failure path.
                retriever.release();
                file.close();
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
        // info is null when the retriever could not read the asset as media.
        callback.onTrackInfo(info);
    }
}
