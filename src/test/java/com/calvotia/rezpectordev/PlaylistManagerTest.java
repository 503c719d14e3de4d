/*
 * Runs each playlist manager IntentService under Robolectric with the same intents its screen
 * would send, and checks the broadcasts, the status and the saved file that come back. The
 * MANAGERS table pairs every manager class with its static playlist setter, getter and status
 * reader and its four resource arrays, so one test body covers all five. start() registers a
 * single receiver for every manager's broadcast actions, and that receiver feeds the shared
 * received list. next() takes from that list in arrival order, so a test must consume broadcasts
 * in exactly the order the service sends them. The per-test ShoutcastServer serves the remote M3U
 * that an expansion fetches.
 */
package com.calvotia.rezpectordev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Every extra key is this prefix plus a suffix such as FILENAME or STATUS, so a key built here
     * must match the manager's own key exactly or the service never sees it.
     */
    private static final String EXTRA = "com.calvotia.rezpectordev.PlaylistManager.extra.";

    /** A manager with its own static calls and the arrays that its screen hands it. */
    private static final class Manager
    {
        /**
         * The service class that buildService instantiates on every run.
         */
        final Class<? extends IntentService> type;
        /**
         * Stripped of the suffix, for example Audio142392_PlaylistManager becomes "Audio142392",
         * which then builds the action and broadcast names, the saved file name and the M3U path.
         */
        final String name;
        /**
         * The managers name their static accessors differently, so method references bring them to
         * one shape; being static, the playlist they hold outlives each fresh service instance
         * that run() builds.
         */
        final Consumer<Playlist> set;
        final Supplier<Playlist> get;
        final Function<ContextWrapper, PlaylistStatus> status;
        /**
         * Fixed order: files, titles, descriptions, track types; expandIntent and the tests index
         * these by position 0 to 3.
         */
        final int[] arrays;

        Manager(Class<? extends IntentService> type, Consumer<Playlist> set, Supplier<Playlist> get,
                Function<ContextWrapper, PlaylistStatus> status, int... arrays)
        {
            this.type = type;
            this.name = type.getSimpleName().replace("_PlaylistManager", "");
            this.set = set;
            this.get = get;
            this.status = status;
            this.arrays = arrays;
        }
    }

    /**
     * Index 3 (Audio142470) is the one the cancel test uses, and indices 0 and 4 are the ones
     * anExpandAfterACancelReportsOnlyTheCancel uses.
     */
    private static final Manager[] MANAGERS = {
        new Manager(Audio142392_PlaylistManager.class, Audio142392_PlaylistManager::setCurrentPlaylist,
                Audio142392_PlaylistManager::getCurrentPlaylist, Audio142392_PlaylistManager::readStatus,
                R.array.Audio142392_track_files, R.array.Audio142392_track_titles,
                R.array.Audio142392_track_descriptions, R.array.Audio142392_track_types),
        new Manager(Audio142467_PlaylistManager.class, Audio142467_PlaylistManager::setPlaylist,
                Audio142467_PlaylistManager::getPlaylist, Audio142467_PlaylistManager::getStatus,
                R.array.Audio142467_track_files, R.array.Audio142467_track_titles,
                R.array.Audio142467_track_descriptions, R.array.Audio142467_track_types),
        new Manager(Audio142468_PlaylistManager.class, Audio142468_PlaylistManager::setCurrentPlaylist,
                Audio142468_PlaylistManager::getCurrentPlaylist, Audio142468_PlaylistManager::readStatus,
                R.array.Audio142468_track_files, R.array.Audio142468_track_titles,
                R.array.Audio142468_track_descriptions, R.array.Audio142468_track_types),
        new Manager(Audio142470_PlaylistManager.class, Audio142470_PlaylistManager::setLoadedPlaylist,
                Audio142470_PlaylistManager::getLoadedPlaylist, Audio142470_PlaylistManager::getStatus,
                R.array.Audio142470_track_files, R.array.Audio142470_track_titles,
                R.array.Audio142470_track_descriptions, R.array.Audio142470_track_types),
        new Manager(Audio142472_PlaylistManager.class, Audio142472_PlaylistManager::setCurrentPlaylist,
                Audio142472_PlaylistManager::getCurrentPlaylist, Audio142472_PlaylistManager::getStatus,
                R.array.Audio142472_track_files, R.array.Audio142472_track_titles,
                R.array.Audio142472_track_descriptions, R.array.Audio142472_track_types),
    };

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Synchronized because the receiver adds to it while next() polls and removes from it.
     */
    private final List<Intent> received = Collections.synchronizedList(new ArrayList<Intent>());
    private ShoutcastServer server;

    @Before
    public void start() throws Exception
    {
        server = new ShoutcastServer(ShoutcastServer.PORT);
        IntentFilter filter = new IntentFilter();
        // Five broadcast names for each of five managers, so the filter holds 25 actions.
        for (Manager m : MANAGERS)
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"})
                filter.addAction("com.calvotia.rezpectordev." + m.name + ".PlaylistManager.broadcast." + b);
        // A broadcast's categories must all be in the filter, so without DEFAULT any broadcast
        // that carries that category would not match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Not exported, so it receives only the app's own broadcasts.
        app.registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                received.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void stop() throws Exception
    {
        server.close();
    }

    /** The intent that the screen sends, as it builds it. */
    private Intent intent(Manager m, String action)
    {
        // For example "com.calvotia.rezpectordev.Audio142392.PlaylistManager.action.LOAD", with an
        // explicit component for the manager class.
        Intent intent = new Intent("com.calvotia.rezpectordev." + m.name + ".PlaylistManager.action." + action, null, app, m.type);
        // The same name the tests later open through getFileStreamPath, so the file the service
        // writes is the one that is checked.
        intent.putExtra(EXTRA + "FILENAME", m.name + "_playlist.json");
        return intent;
    }

    private ServiceController<? extends IntentService> run(Manager m, Intent intent)
    {
        // A new service instance each time, created and started with start id 1; nothing but the
        // static playlist carries from one run to the next.
        return Robolectric.buildService(m.type, intent).create().startCommand(0, 1);
    }

    private ServiceController<? extends IntentService> expand(Manager m)
    {
        return run(m, expandIntent(m));
    }

    private Intent expandIntent(Manager m)
    {
        // Seeds the manager with an empty playlist under a known id before expanding; the cancel
        // test uses assertSame on this object to show that a cancel left it in place.
        Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(app);
        seed.id = m.name + "/playlist";
        m.set.accept(seed.build());
        Intent intent = intent(m, "EXPAND");
        intent.putExtra(EXTRA + "FILES_RES_ID", m.arrays[0]);
        intent.putExtra(EXTRA + "TITLES_RES_ID", m.arrays[1]);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", m.arrays[2]);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", m.arrays[3]);
        // This flag is why a successful expand is followed by a PLAYLIST_SAVED broadcast after
        // PLAYLIST_EXPANDED.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private void load(Manager m, long maxAge)
    {
        run(m, intent(m, "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
    }

    /** Waits for the manager's next broadcast, checks its name and gives its status extra. */
    private String next(Manager m, String broadcast) throws InterruptedException
    {
        // Polls for up to ten seconds, idling the main looper every 10 ms so that queued
        // broadcasts reach the receiver.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10))
        {
            shadowOf(Looper.getMainLooper()).idle();
            if (!received.isEmpty())
            {
                // First in, first out: a broadcast that arrives out of order fails the action
                // check here rather than being skipped.
                Intent intent = received.remove(0);
                assertEquals("com.calvotia.rezpectordev." + m.name + ".PlaylistManager.broadcast." + broadcast, intent.getAction());
                // The STATUS extra can be null; callers compare it against names such as "STALE"
                // only where the manager sends one.
                return intent.getStringExtra(EXTRA + "STATUS");
            }
        }
        throw new AssertionError(m.name + ": no " + broadcast);
    }

    private void assertStatus(Manager m, PlaylistStatus status)
    {
        // The manager's name is the message, so a failure inside the loop says which manager it
        // came from.
        assertEquals(m.name, status, m.status.apply(app));
    }

    @Test
    public void eachManagerExpandsSavesAndLoadsItsPlaylist() throws Exception
    {
        for (Manager m : MANAGERS)
        {
            // The same path that the FILENAME extra names, resolved in the app's files directory.
            File file = app.getFileStreamPath(m.name + "_playlist.json");

            // The remote playlist is not there yet: the fetch fails (Audio142472's list holds none).
            if (Playlist.isExpandable(app, m.arrays[3], m.arrays[0]))
            {
                expand(m);
                assertEquals("ERROR_EXPANDING", next(m, "ERROR"));
                assertStatus(m, PlaylistStatus.ERROR_EXPANDING);
                // The fetch failed before anything was saved, so no file may exist yet.
                assertFalse(file.exists());
            }

            // The first entry has an EXTINF title and an absolute URL. The second, "two.mp3", has
            // neither, so it resolves against the M3U's own URL to ShoutcastServer.url("/two.mp3")
            // and keeps its screen entry's title, as the expectations below show.
            server.put("/" + m.name + ".m3u", "#EXTM3U\n#EXTINF:12,Remote One\n" + ShoutcastServer.url("/one.mp3") + "\n\ntwo.mp3\n");
            expand(m);
            next(m, "PLAYLIST_EXPANDED");
            next(m, "PLAYLIST_SAVED");
            assertStatus(m, PlaylistStatus.SAVED);
            Playlist expanded = m.get.get();
            // The screen's entries as they stand, the M3U entry replaced by its two tracks.
            String[] files = app.getResources().getStringArray(m.arrays[0]);
            String[] entryTitles = app.getResources().getStringArray(m.arrays[1]);
            List<String> expectedUris = new ArrayList<>();
            List<String> expectedTitles = new ArrayList<>();
            // Worked case: files [a.mp3, x.m3u] with titles [A, X] give uris [a.mp3, …/one.mp3,
            // …/two.mp3] and titles [A, Remote One, X].
            for (int i = 0; i < files.length; i++)
            {
                boolean m3u = files[i].endsWith(".m3u");
                expectedUris.addAll(m3u ? Arrays.asList(ShoutcastServer.url("/one.mp3"), ShoutcastServer.url("/two.mp3")) : Arrays.asList(files[i]));
                expectedTitles.addAll(m3u ? Arrays.asList("Remote One", entryTitles[i]) : Arrays.asList(entryTitles[i]));
            }
            List<String> uris = new ArrayList<>();
            List<String> titles = new ArrayList<>();
            for (int i = 0; i < expanded.size(); i++)
            {
                uris.add(expanded.getUri(i));
                titles.add(expanded.getItem(i).title);
            }
            assertEquals(expectedUris, uris);
            assertEquals(expectedTitles, titles);
            // Only the first track and the last expanded track have their kind checked.
            assertTrue(expanded.getItem(0).isAsset());
            assertTrue(expanded.getItem(expanded.size() - 1).isDownloadable());

            // The file was just written, so a one-day maximum age loads it and the status is
            // FRESH.
            load(m, 86400000L);
            next(m, "PLAYLIST_LOADED");
            assertStatus(m, PlaylistStatus.FRESH);
            Playlist loaded = m.get.get();
            // The load must produce a new object that still matches the ids and the order of the
            // expanded one.
            assertNotSame(expanded, loaded);
            assertTrue(loaded.matches(expanded) && loaded.hasSameOrder(expanded));

            // A SAVE with only the file name writes the manager's current playlist.
            run(m, intent(m, "SAVE"));
            next(m, "PLAYLIST_SAVED");
            assertStatus(m, PlaylistStatus.SAVED);

            // A day and an hour old: stale, unless the age test is off.
            file.setLastModified(System.currentTimeMillis() - 90000000L);
            load(m, 86400000L);
            assertEquals("STALE", next(m, "PLAYLIST_NOT_LOADED"));
            assertStatus(m, PlaylistStatus.STALE);
            // A stale file does not replace the playlist already held.
            assertSame(loaded, m.get.get());
            // A maximum age of 0 loads the file however old it is.
            load(m, 0L);
            next(m, "PLAYLIST_LOADED");

            try (FileOutputStream out = new FileOutputStream(file))
            {
                // Truncated JSON makes the load fail with ERROR_LOADING instead of NOT_FOUND.
                out.write("{\"id\":".getBytes());
            }
            load(m, 86400000L);
            assertEquals("ERROR_LOADING", next(m, "PLAYLIST_NOT_LOADED"));

            assertTrue(file.delete());
            load(m, 86400000L);
            assertEquals("NOT_FOUND", next(m, "PLAYLIST_NOT_LOADED"));
            assertStatus(m, PlaylistStatus.NOT_FOUND);
        }
    }

    @Test
    public void cancelStopsAnExpansionBetweenNetworkSteps() throws Exception
    {
        // Audio142470, whose list has a remote M3U entry.
        Manager m = MANAGERS[3];
        StringBuilder m3u = new StringBuilder();
        // 12000 lines sent in slow 300 ms chunks keep the fetch running long enough for the cancel
        // to arrive mid-download.
        for (int i = 0; i < 12000; i++)
            m3u.append("track_").append(i).append(".mp3\n");
        server.put("/" + m.name + ".m3u", m3u.toString());
        server.chunkDelayMillis = 300;
        ServiceController<? extends IntentService> service = expand(m);
        Playlist seed = m.get.get();
        // Waits until the server has seen the M3U request, proving the expansion has reached its
        // network step; the test fails after ten seconds.
        for (long end = System.currentTimeMillis() + 10000; !server.requests.containsKey("/" + m.name + ".m3u"); Thread.sleep(10))
            assertTrue(System.currentTimeMillis() < end);
        // Sent to the same service instance with start id 2, as a second start would reach a
        // running service.
        service.withIntent(intent(m, "CANCEL")).startCommand(0, 2);
        assertEquals("CANCELLED_EXPANDING", next(m, "ERROR"));
        assertStatus(m, PlaylistStatus.CANCELLED_EXPANDING);
        // The seeded playlist is still the one held, and no file was saved.
        assertSame(seed, m.get.get());
        assertFalse(app.getFileStreamPath(m.name + "_playlist.json").exists());
    }

    @Test
    public void anExpandAfterACancelReportsOnlyTheCancel() throws Exception
    {
        for (Manager m : new Manager[] { MANAGERS[0], MANAGERS[4] })
        {
            // A cancel comes first, while no expansion is running. The expand that follows must
            // then produce the single CANCELLED_EXPANDING broadcast, and no server path was put,
            // so any fetch it made could only fail.
            ServiceController<? extends IntentService> service = run(m, intent(m, "CANCEL"));
            service.withIntent(expandIntent(m)).startCommand(0, 2);
            // The save after it runs in turn and shows that nothing else came before it.
            service.withIntent(intent(m, "SAVE")).startCommand(0, 3);
            assertEquals("CANCELLED_EXPANDING", next(m, "ERROR"));
            next(m, "PLAYLIST_SAVED");
        }
    }
}
