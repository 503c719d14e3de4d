/*
 * Runs as a started service that queues download requests on one worker thread and reports each
 * outcome by broadcast. onStartCommand gives each FROM_URI a cancel flag in downloads and counts
 * the request in pending. The worker runs download, drops the flag and posts the decrement back to
 * the main thread, where the last request to finish stops the service. A CANCEL request only sets
 * the flag, which the copy loop checks before each read.
 */
package com.calvotia.rezpectordev;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads FROM_URI over http into TO_PATH, one file at a time on its own thread, and broadcasts
 * DOWNLOADING when the transfer starts, then DOWNLOADED, CANCELLED or ERROR (with ERROR_MESSAGE),
 * all with FROM_URI. An existing file is kept unless OVERWRITE is set. The CANCEL action stops the
 * download of its FROM_URI; a cancelled or failed download leaves the file at TO_PATH as it was.
 */
public class FileDownloader extends Service
{
    private static final String EXTRA = "com.calvotia.rezpectordev.extra.";
    private static final String BROADCAST = "com.calvotia.rezpectordev.FileDownloader.broadcast.";

    /**
     * One thread, so requests run one after another in arrival order. A request cancelled while
     * still queued still connects, then reads nothing and ends CANCELLED.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /** Downloads asked for and not finished, each with its cancel flag. */
    private final ConcurrentHashMap<String, AtomicBoolean> downloads = new ConcurrentHashMap<String, AtomicBoolean>();
    /**
     * Created with the service on the main thread, so its posts run there. pending is only ever
     * read and changed on that thread, so it needs no lock.
     */
    private final Handler handler = new Handler();
    private int pending;
    /**
     * The id of the newest start, passed to stopSelf so that the stop is not ignored as stale.
     */
    private int lastStartId;

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId)
    {
        lastStartId = startId;
        final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");

        if ("com.calvotia.rezpectordev.FileDownloader.action.CANCEL".equals(intent.getAction()))
        {
            // A known uri is only flagged, and the worker then sends CANCELLED. An unknown uri
            // with nothing pending means this start has no work, so the service stops at once.
            AtomicBoolean cancelled = downloads.get(fromUri);
            if (cancelled != null)
                cancelled.set(true);
            else if (pending == 0)
                stopSelf(startId);
        }
        else
        {
            final AtomicBoolean cancelled = new AtomicBoolean();
            // A second request for the same uri replaces the first one's flag in the map, so a
            // CANCEL then reaches the newer request.
            downloads.put(fromUri, cancelled);
            pending++;
            worker.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    download(intent, cancelled);
                    // The two-argument remove drops the entry only while it still holds this
                    // request's flag, so a newer request for the same uri stays cancellable.
                    downloads.remove(fromUri, cancelled);
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (--pending == 0)
                                stopSelf(lastStartId);
                        }
                    });
                }
            });
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        worker.shutdown();
    }

    private void download(Intent request, AtomicBoolean cancelled)
    {
        String fromUri = request.getStringExtra(EXTRA + "FROM_URI");
        File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));

        // An existing file counts as done: DOWNLOADED is sent with no DOWNLOADING before it, and
        // nothing is fetched.
        if (!request.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists())
        {
            broadcast("DOWNLOADED", request, null);
            return;
        }

        broadcast("DOWNLOADING", request, null);
        // The transfer goes to a part file, so a file at TO_PATH is always a whole one.
        File part = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);

            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
            {
                // The message carries the status line, for example "404 Not Found".
                broadcast("ERROR", request, getString(R.string.unable_to_download_file, fromUri, code + " " + connection.getResponseMessage()));
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, so "text/html; charset=UTF-8" is checked as
            // "text/html". The comparison is case-sensitive.
            if ((type != null) && (unacceptable != null) && unacceptable.contains(type.split(";")[0].trim()))
            {
                broadcast("ERROR", request, getString(R.string.unable_to_download_file, fromUri, type));
                return;
            }

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try
            {
                byte[] buffer = new byte[8192];
                int count;
                // The flag is read before every read, so a cancel stops the copy after at most the
                // chunk already in flight.
                while (!cancelled.get() && ((count = in.read(buffer)) != -1))
                {
                    out.write(buffer, 0, count);
                }
            }
            finally
            {
                out.close();
                in.close();
            }

            if (cancelled.get())
            {
                part.delete();
                broadcast("CANCELLED", request, null);
            }
            else if (part.renameTo(file))
            {
                broadcast("DOWNLOADED", request, null);
            }
            else
            {
                // Reached when renameTo fails; the catch below then deletes the part file and
                // sends ERROR with this path.
                throw new IOException(file.getPath());
            }
        }
        catch (IOException e)
        {
            part.delete();
            broadcast("ERROR", request, getString(R.string.unable_to_download_file, fromUri, e.toString()));
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }
    }

    private void broadcast(String result, Intent request, String errorMessage)
    {
        // The action is the prefix plus the result word, for example ...broadcast.DOWNLOADED.
        // AUTOPLAY is passed through from the request unchanged.
        Intent intent = new Intent(BROADCAST + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        intent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        if (errorMessage != null)
            intent.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        sendBroadcast(intent);
    }
}
