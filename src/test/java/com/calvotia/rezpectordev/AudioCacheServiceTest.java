/*
 * Tests AudioCacheService bound in-process the way a screen binds it, with a loopback
 * ShoutcastServer serving the downloads. The setup registers a receiver that queues every cache
 * broadcast, builds the service, gives its binder to Robolectric's bindService and waits for the
 * first cache file's LOADED broadcast. await is the loop that every test relies on: each round it
 * runs the services that were started, idles the main looper and drops queued broadcasts until the
 * wanted one turns up, sleeping between rounds so the download threads can progress. Requests
 * reach the cache either as service intents through send or as direct calls on the bound instance.
 */
package com.calvotia.rezpectordev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The download cache, bound as a screen binds it, with its downloads served on loopback. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Prefixes of the extra keys and of the actions that the cache service reads and broadcasts.
     */
    private static final String EXTRA = "com.calvotia.rezpectordev.extra.";
    private static final String ACTION = "com.calvotia.rezpectordev.AudioCache.action.";
    private static final String TRACK = ShoutcastServer.url("/episodes/one.mp3");
    /**
     * 40000 zero bytes, compared byte for byte with the written file.
     */
    private static final byte[] AUDIO = new byte[40000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Keyed by class name, so repeated starts of one service reach the same instance; the bound
     * cache is entered in setup so its starts go to it.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private ShoutcastServer server;
    private AudioCacheService cache;
    private int startId;

    @Before
    public void bindAsAScreenDoes() throws Exception
    {
        server = new ShoutcastServer(ShoutcastServer.PORT);
        server.put("/episodes/one.mp3", AUDIO);
        IntentFilter filter = new IntentFilter();
        // Every cache broadcast is collected; await then picks the one it was asked for.
        for (String result : new String[] { "DOWNLOADING", "DOWNLOADED", "CANCELLED", "DELETED", "ERROR", "STATUS_CHANGE", "ALREADY_IN_CACHE", "SAVED", "LOADED" })
            filter.addAction("com.calvotia.rezpectordev.AudioCache.broadcast." + result);
        // An IntentFilter matches only when it holds every category of the intent, so the default
        // category is added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent);
            }
        }, filter);

        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        running.put(AudioCacheService.class.getName(), controller);
        ComponentName name = new ComponentName(app, AudioCacheService.class);
        // The binder of the instance created above is returned to bindService, so the service the
        // test talks to is the one in running.
        shadowOf(app).setComponentNameAndServiceForBindService(name, controller.get().onBind(new Intent()));
        app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service)
            {
                cache = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
                // The service is moved onto this test's cache file as soon as it is connected.
                cache.switchCacheFile("Audio142392_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName className)
            {
            }
        }, Context.BIND_AUTO_CREATE);
        // Robolectric lists the bind among the started services; the bind is done above
        assertEquals(name, shadowOf(app).getNextStartedService().getComponent());
        // LOADED for this file comes only after switchCacheFile above has run, so cache is set for
        // every test.
        assertEquals("Audio142392_cache.dat", await("LOADED").getStringExtra(EXTRA + "FILENAME"));
    }

    @After
    public void closeServer() throws Exception
    {
        // The server listens on a fixed port in each test, so it is closed to free the port for
        // the next one.
        server.close();
    }

    /** Runs the services that the app started, as the system would, one instance per service. */
    private void runStartedServices() throws Exception
    {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null)
        {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = running.get(name);
            if (controller == null)
            {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                running.put(name, controller);
            }
            // Each start gets a rising start id, as the system gives, and the intent that
            // requested it.
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Waits for the cache's broadcast of the given result and returns it, dropping those before it. */
    private Intent await(String result) throws Exception
    {
        String action = "com.calvotia.rezpectordev.AudioCache.broadcast." + result;
        // At most 1000 rounds of 10 ms, about ten seconds, before the AssertionError.
        for (int i = 0; i < 1000; i++)
        {
            runStartedServices();
            ShadowLooper.idleMainLooper();
            while (!broadcasts.isEmpty())
            {
                Intent intent = broadcasts.remove(0);
                // Broadcasts before the wanted one are removed for good, so awaits must come in
                // the order the broadcasts are sent.
                if (action.equals(intent.getAction()))
                    return intent;
            }
            // The pause gives the download threads time to write and send their broadcasts.
            Thread.sleep(10);
        }
        throw new AssertionError("no " + result);
    }

    private void send(String action, String uri, boolean overwrite)
    {
        // An explicit intent with the action and the source URI, so startService queues it for
        // runStartedServices.
        app.startService(new Intent(ACTION + action).setClass(app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "OVERWRITE", overwrite));
    }

    @Test
    public void downloadWritesTheFileUnderTheCacheFolderThenFindsItInTheCache() throws Exception
    {
        send("DOWNLOAD", TRACK, false);
        Intent downloading = await("DOWNLOADING");
        assertEquals(TRACK, downloading.getStringExtra(EXTRA + "FROM_URI"));
        Intent downloaded = await("DOWNLOADED");
        String path = downloaded.getStringExtra(EXTRA + "TO_PATH");
        assertEquals(cache.getFilePath(TRACK), path);
        // The file lies directly under the cache folder and keeps the .mp3 extension of the URI.
        assertTrue(path.startsWith(cache.getCacheDirPath() + "/") && path.endsWith(".mp3"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache.getCacheItem(TRACK).downloaded);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getStatus(TRACK));

        // A second request for a cached track returns true and is answered with ALREADY_IN_CACHE
        // carrying AUTOPLAY, since the third argument is true.
        assertTrue(cache.download(TRACK, false, true));
        Intent again = await("ALREADY_IN_CACHE");
        assertEquals(path, again.getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(again.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        assertEquals(CacheItem.CacheStatus.READY, cache.getStatus(TRACK));
        // One request on the server shows that the cached file was not fetched again.
        assertEquals(Integer.valueOf(1), server.requests.get("/episodes/one.mp3"));

        // OVERWRITE fetches the file again over the one in the cache
        server.put("/episodes/one.mp3", "new");
        send("DOWNLOAD", TRACK, true);
        await("DOWNLOADED");
        assertEquals("new", new String(Files.readAllBytes(new File(path).toPath())));
    }

    @Test
    public void cancelDownloadStopsOneUnderWay() throws Exception
    {
        server.chunkDelayMillis = 100;
        cache.download(TRACK, false, false);
        await("DOWNLOADING");
        cache.cancelDownload(TRACK);
        // The status may change more than once before the cancel lands, so STATUS_CHANGE
        // broadcasts are awaited until it reads CANCELLED.
        while (cache.getStatus(TRACK) != CacheItem.CacheStatus.CANCELLED)
            await("STATUS_CHANGE");
        assertFalse(cache.isDownloaded(TRACK));
        assertFalse(new File(cache.getFilePath(TRACK)).exists());
    }

    @Test
    public void failingDownloadsBroadcastErrorWithTheirMessage() throws Exception
    {
        String missing = ShoutcastServer.url("/episodes/gone.mp3");
        cache.download(missing, false, false);
        Intent error = await("ERROR");
        assertEquals(missing, error.getStringExtra(EXTRA + "FILE"));
        // The HTTP status code appears in the error message.
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertEquals(CacheItem.CacheStatus.ERROR, cache.getStatus(missing));
        assertFalse(new File(cache.getFilePath(missing)).exists());

        // an html page in place of the audio is refused
        String page = ShoutcastServer.url("/7.html");
        cache.download(page, false, false);
        error = await("ERROR");
        assertEquals(page, error.getStringExtra(EXTRA + "FILE"));
        // The refusal names the content type that the server sent.
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertFalse(cache.isDownloaded(page));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception
    {
        cache.download(TRACK, false, false);
        String path = await("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        send("DELETE", TRACK, false);
        Intent deleted = await("DELETED");
        assertEquals(path, deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isDownloaded(TRACK));
        // After a delete the item stays in the map with READY status.
        assertEquals(CacheItem.CacheStatus.READY, cache.getStatus(TRACK));
        // With nothing cached, the delete reports false and starts nothing.
        assertFalse(cache.deleteCachedFile(TRACK));

        // a file that can't be deleted gives ERROR naming it
        cache.download(TRACK, false, false);
        await("DOWNLOADED");
        new File(path).delete();
        // A non-empty directory at the file's path cannot be removed by File.delete, so the delete
        // fails.
        new File(path, "in-the-way").mkdirs();
        // true here only means the delete was started; its failure comes as the ERROR broadcast.
        assertTrue(cache.deleteCachedFile(TRACK));
        Intent error = await("ERROR");
        assertEquals(TRACK, error.getStringExtra(EXTRA + "FILE"));
        assertEquals(app.getString(R.string.unable_to_delete_file, path), error.getStringExtra(EXTRA + "ERROR_MESSAGE"));

        // the service destroyed while a delete runs still tells of it
        new File(path, "in-the-way").delete();
        new File(path).delete();
        Files.write(new File(path).toPath(), AUDIO);
        assertTrue(cache.deleteCachedFile(TRACK));
        // Destroyed right after the request, the service still finishes the delete and broadcasts
        // DELETED.
        running.get(AudioCacheService.class.getName()).destroy();
        assertEquals(path, await("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
    }

    @Test
    public void setProgressAndSetStatusChangeTheItemAndReachTheListener() throws Exception
    {
        List<String> heard = new ArrayList<>();
        cache.setListener((uri, status) -> heard.add(uri + " " + status));
        cache.setStatus(TRACK, CacheItem.CacheStatus.PLAYING);
        cache.setProgress(TRACK, 42);
        assertEquals(CacheItem.CacheStatus.PLAYING, cache.getCacheItem(TRACK).status);
        assertEquals(42, cache.getCacheItem(TRACK).progress);
        Intent change = await("STATUS_CHANGE");
        assertEquals("PLAYING", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals(TRACK, change.getStringExtra(EXTRA + "FILE"));

        // the listener stays attached to the map that a switch loads
        cache.switchCacheFile("Audio142467_cache.dat");
        await("LOADED");
        cache.setStatus(TRACK, CacheItem.CacheStatus.PAUSED);
        // PLAYING is heard twice because setStatus and setProgress each notify with the current
        // status; PAUSED comes after the switch, through the newly loaded map.
        assertEquals(List.of(TRACK + " PLAYING", TRACK + " PLAYING", TRACK + " PAUSED"), heard);
    }

    @Test
    public void switchCacheFileSavesTheCurrentMapThenLoadsTheScreensOne() throws Exception
    {
        cache.download(TRACK, false, false);
        String path = await("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        cache.setProgress(TRACK, 42);

        cache.switchCacheFile("Audio142467_cache.dat");
        // The map in use is saved under its own name before the other file is loaded.
        assertEquals("Audio142392_cache.dat", await("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals("Audio142467_cache.dat", await("LOADED").getStringExtra(EXTRA + "FILENAME"));
        // The newly loaded map knows nothing of the track downloaded before the switch.
        assertFalse(cache.contains(TRACK));

        cache.switchCacheFile("Audio142392_cache.dat");
        assertEquals("Audio142467_cache.dat", await("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals("Audio142392_cache.dat", await("LOADED").getStringExtra(EXTRA + "FILENAME"));
        CacheItem item = cache.getCacheItem(TRACK);
        assertTrue(item.downloaded);
        // Switching back restores the downloaded flag, the progress of 42, the status and the path
        // saved with the first map.
        assertEquals(42, item.progress);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        assertEquals(path, cache.getFilePath(TRACK));

        // the map keeps all of it across a parcel, as it travels between the services on a device
        AudioCacheMap map = new AudioCacheMap();
        map.setFilePath(TRACK, path);
        map.setDownloaded(TRACK, true);
        map.setStatusAndProgress(TRACK, 42, CacheItem.CacheStatus.DOWNLOADED);
        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // Reading must start again from the beginning of the data the map wrote.
        parcel.setDataPosition(0);
        AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
        assertEquals(path, copy.getFilePath(TRACK));
        assertTrue(copy.isDownloaded(TRACK));
        assertEquals(42, copy.getCacheItem(TRACK).progress);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, copy.getStatus(TRACK));
    }
}
