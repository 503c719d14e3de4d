/*
 * Saves a download cache in the background in the record format that AudioCacheLoader reads: a
 * count, then for each entry its uri, file path, downloaded flag, status name and progress.
 */
package com.calvotia.rezpectordev;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Writes the AudioCacheMap that it is given to the named file in the app's files folder, then
 * broadcasts SAVED, or ERROR when the write fails, with the file's name.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.calvotia.rezpectordev.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("com.calvotia.rezpectordev.extra.AUDIO_CACHE");
        String action = "com.calvotia.rezpectordev.AudioCacheSaver.broadcast.SAVED";

        try
        {
            // MODE_PRIVATE replaces any earlier file of that name in the app's files folder.
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
            try
            {
                // This uses the same monitor as AudioCacheMap's synchronized methods, so the count
                // and the entries cannot change during the write.
                synchronized (map)
                {
                    out.writeInt(map.items.size());
                    for (Map.Entry<String, CacheItem> entry : map.items.entrySet())
                    {
                        CacheItem item = entry.getValue();
                        out.writeUTF(entry.getKey());
                        // writeUTF throws UTFDataFormatException, an IOException, when a string
                        // encodes to more than 65535 bytes, so that case is reported as ERROR.
                        out.writeUTF(item.filePath);
                        out.writeBoolean(item.downloaded);
                        out.writeUTF(item.status.name());
                        out.writeInt(item.progress);
                    }
                }
            }
            finally
            {
                // Closing flushes the buffer. A failure there also throws IOException and is
                // reported as ERROR.
                out.close();
            }
        }
        catch (IOException e)
        {
            action = "com.calvotia.rezpectordev.AudioCacheSaver.broadcast.ERROR";
        }

        // The reply never carries the map, only the action and the file name.
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.calvotia.rezpectordev.extra.FILENAME", filename);
        sendBroadcast(result);
    }
}
