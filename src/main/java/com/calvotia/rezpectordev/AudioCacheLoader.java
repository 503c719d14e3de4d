/*
 * Loads a saved download cache in the background. The file holds a record count followed by that
 * many records, each in the field order that AudioCacheSaver writes. Any read or parse failure
 * discards the partly built map and reports ERROR instead.
 */
package com.calvotia.rezpectordev;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an AudioCacheMap from the named file in the app's files folder, as AudioCacheSaver wrote
 * it, and broadcasts LOADED with the file's name and the map; a file not written yet loads as an
 * empty map. A file that can't be read gives ERROR with the file's name.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // The same name is echoed in the result, so a receiver can tell which file this reply is
        // for.
        String filename = intent.getStringExtra("com.calvotia.rezpectordev.extra.FILENAME");
        AudioCacheMap map = new AudioCacheMap();
        String action = "com.calvotia.rezpectordev.AudioCacheLoader.broadcast.LOADED";

        try
        {
            // openFileInput resolves the name inside the app's private files folder.
            DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
            try
            {
                // A count of 0 or less reads no records and gives an empty map. For example, a
                // count of 2 reads exactly two records. A file that ends early throws
                // EOFException, which is an IOException and so gives ERROR.
                for (int count = in.readInt(); count > 0; count--)
                {
                    String uri = in.readUTF();
                    CacheItem item = new CacheItem();
                    item.filePath = in.readUTF();
                    item.downloaded = in.readBoolean();
                    // valueOf throws IllegalArgumentException for a status name the enum lacks,
                    // and the catch below turns that into ERROR.
                    item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                    item.progress = in.readInt();
                    // If a uri appears twice, the later record replaces the earlier one.
                    map.items.put(uri, item);
                }
            }
            finally
            {
                // The stream is closed in finally, so it is closed on the error paths as well.
                in.close();
            }
        }
        catch (FileNotFoundException e)
        {
            // not saved yet: the screen starts with an empty cache
        }
        catch (IOException | IllegalArgumentException e)
        {
            action = "com.calvotia.rezpectordev.AudioCacheLoader.broadcast.ERROR";
            // The map is nulled so that an ERROR reply carries no AUDIO_CACHE extra.
            map = null;
        }

        Intent result = new Intent(action);
        // A broadcast reaches only receivers whose filter lists every category on the intent, so
        // receivers must include CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.calvotia.rezpectordev.extra.FILENAME", filename);
        if (map != null)
        {
            result.putExtra("com.calvotia.rezpectordev.extra.AUDIO_CACHE", map);
        }
        sendBroadcast(result);
    }
}
