/*
 * Keeps each track uri's CacheItem (file path, downloaded flag, status, progress) in insertion
 * order and reports status and progress changes to one listener. The status and progress setters
 * update under the map's lock and, only when a value actually changed, call the listener after the
 * lock is released. The path and downloaded setters never notify. Lookups for unknown uris return
 * defaults, while setters create the entry. writeToParcel and CREATOR, like AudioCacheLoader and
 * AudioCacheSaver, use the same field order.
 */
package com.calvotia.rezpectordev;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The download cache's map of track uri to CacheItem. It is used from the main thread and from the
 * screens' background syncs, so every access holds its lock; the listener is called outside it.
 * It travels in intents as a Parcelable; the listener stays behind.
 */
public class AudioCacheMap implements CacheHandle, Parcelable
{
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * LinkedHashMap keeps insertion order, so parcels and saved files list the uris in the order
     * they were first set.
     */
    final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    /**
     * The field is volatile, so a listener set on one thread is seen by the others without taking
     * the lock.
     */
    private volatile CacheListener listener;

    public AudioCacheMap()
    {
    }

    /**
     * Creates the entry on first use, so any setter adds the uri to the map. Callers hold the
     * lock, or own a map that nothing else can reach yet, as in CREATOR.
     */
    private CacheItem item(String uri)
    {
        CacheItem item = items.get(uri);
        if (item == null)
        {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private void changed(String uri, CacheItem.CacheStatus status)
    {
        // The field is read once into a local, so a concurrent setListener(null) between the check
        // and the call cannot cause a NullPointerException.
        CacheListener listener = this.listener;
        if (listener != null)
        {
            listener.onStatusChanged(uri, status);
        }
    }

    @Override
    public void setListener(CacheListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void setProgress(String uri, int progress)
    {
        CacheItem.CacheStatus status;
        synchronized (this)
        {
            CacheItem item = item(uri);
            // Setting the same progress again returns without notifying. For example,
            // setProgress(u, 40) called twice gives a single callback.
            if (item.progress == progress)
                return;
            item.progress = progress;
            status = item.status;
        }
        // The callback runs without the lock, so other threads can use the map while the listener
        // works.
        changed(uri, status);
    }

    @Override
    public void setStatusAndProgress(String uri, int progress, CacheItem.CacheStatus status)
    {
        synchronized (this)
        {
            CacheItem item = item(uri);
            // Only when both values already match is the call skipped. If either one differs, both
            // are written and the new status is reported.
            if ((item.progress == progress) && (item.status == status))
                return;
            item.progress = progress;
            item.status = status;
        }
        changed(uri, status);
    }

    @Override
    public void setStatus(String uri, CacheItem.CacheStatus status)
    {
        synchronized (this)
        {
            CacheItem item = item(uri);
            if (item.status == status)
                return;
            item.status = status;
        }
        changed(uri, status);
    }

    /**
     * Path and downloaded changes are stored without any listener callback.
     */
    @Override
    public synchronized void setFilePath(String uri, String path)
    {
        item(uri).filePath = path;
    }

    @Override
    public synchronized void setDownloaded(String uri, boolean downloaded)
    {
        item(uri).downloaded = downloaded;
    }

    /** One file per uri: a name made from the uri, keeping the extension of its last segment. */
    @Override
    public String generateFilePath(String uri)
    {
        // Example: if the uri's last segment is song.mp3, the dot is at index 4 and the extension
        // is .mp3. A segment with no dot, or a uri with no path, gets no extension. For a segment
        // such as a.tar.gz, only .gz is kept.
        String name = Uri.parse(uri).getLastPathSegment();
        int dot = (name != null) ? name.lastIndexOf('.') : -1;
        String extension = (dot >= 0) ? name.substring(dot) : "";
        // nameUUIDFromBytes always gives the same UUID for the same bytes, so a given uri always
        // maps to the same file name.
        return getCacheDirPath() + "/" + UUID.nameUUIDFromBytes(uri.getBytes()) + extension;
    }

    @Override
    public synchronized String getFilePath(String uri)
    {
        CacheItem item = items.get(uri);
        // An unknown uri gives an empty string rather than null.
        return (item != null) ? item.filePath : "";
    }

    @Override
    public synchronized CacheItem.CacheStatus getStatus(String uri)
    {
        CacheItem item = items.get(uri);
        // An unknown uri reports NONE without adding an entry.
        return (item != null) ? item.status : CacheItem.CacheStatus.NONE;
    }

    @Override
    public synchronized boolean contains(String url)
    {
        return items.containsKey(url);
    }

    @Override
    public synchronized CacheItem getCacheItem(String url)
    {
        CacheItem item = items.get(url);
        // An unknown url gives CacheItem.empty() rather than null, and the map is not changed.
        return (item != null) ? item : CacheItem.empty();
    }

    /** The app's own cache folder on external storage, where the players can read the files. */
    @Override
    public String getCacheDirPath()
    {
        // The path is built from the external storage root, not taken from Context.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.calvotia.rezpectordev/cache";
    }

    @Override
    public synchronized boolean isDownloaded(String uri)
    {
        CacheItem item = items.get(uri);
        return (item != null) && item.downloaded;
    }

    @Override
    public String getFileName(String uri)
    {
        // Takes the last part of the stored path. For an unknown uri the path is "", and the name
        // is then "" as well.
        return new File(getFilePath(uri)).getName();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel out, int flags)
    {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.filePath);
            // The boolean is stored as 1 or 0, and CREATOR treats any nonzero value as true.
            out.writeInt(item.downloaded ? 1 : 0);
            // The status is written by name and read back with valueOf, so renaming an enum
            // constant breaks parcels that are already in flight.
            out.writeString(item.status.name());
            out.writeInt(item.progress);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
    {
        @Override
        public AudioCacheMap createFromParcel(Parcel in)
        {
            AudioCacheMap map = new AudioCacheMap();
            for (int count = in.readInt(); count > 0; count--)
            {
                // map.item adds the entry under the key read from the parcel. The listener is not
                // part of the parcel.
                CacheItem item = map.item(in.readString());
                item.filePath = in.readString();
                item.downloaded = (in.readInt() != 0);
                item.status = CacheItem.CacheStatus.valueOf(in.readString());
                item.progress = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size)
        {
            return new AudioCacheMap[size];
        }
    };
}
