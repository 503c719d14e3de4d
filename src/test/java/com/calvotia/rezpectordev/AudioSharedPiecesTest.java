/*
 * Tests pieces the screens share: MetadataTask reading a ShoutcastServer status page into
 * StreamInfo, AssetInfoTask and FileInfoTask reading tags through the shadow metadata retriever,
 * and TimeFormat, BlinkTimer and ThemeUtils. The lookups are AsyncTasks that report to a Heard
 * recorder; finish blocks until a task is done, then idles the main looper so its callbacks have
 * run before anything is asserted.
 */
package com.calvotia.rezpectordev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioSharedPiecesTest
{
    /** Records what the lookups report, in order. */
    static class Heard implements Callbacks.DownloadListener, TrackInfoCallback
    {
        /**
         * Kept in arrival order: StreamInfo or TrackInfo results, null for an unreadable track,
         * and "uri code" strings for errors.
         */
        final List<Object> events = new ArrayList<>();

        @Override
        public void onResult(StreamInfo result)
        {
            events.add(result);
        }

        @Override
        public void onError(String uri, int code)
        {
            events.add(uri + " " + code);
        }

        @Override
        public void onTrackInfo(TrackInfo info)
        {
            events.add(info);
        }
    }

    /** Waits for a lookup's end, then lets its result reach the main thread. */
    static void finish(AsyncTask<?, ?, ?> task) throws Exception
    {
        // get waits up to ten seconds for the background work; the result callback is posted to
        // the main thread, which the idle then runs.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void metadataTaskReadsTheStreamsStatusPageAndReportsABadOne() throws Exception
    {
        // The server listens on the fixed port that url() builds addresses for; it is closed in
        // finally so a failed assertion does not leave the port bound.
        ShoutcastServer server = new ShoutcastServer(ShoutcastServer.PORT);
        try
        {
            String stream = ShoutcastServer.url("/stream");
            server.songTitle = "Song, with a comma";
            Heard heard = new Heard();
            // The lookup for /stream fetches /7.html, and the server counts exactly one request
            // for it.
            finish(new MetadataTask(heard).execute(stream));
            StreamInfo info = (StreamInfo) heard.events.get(0);
            assertEquals(1, heard.events.size());
            assertEquals(1, (int) server.requests.get("/7.html"));
            // The fields come from the page in this order: current listeners, status, peak, max,
            // unique, bitrate, then the song title, which keeps its comma intact.
            assertEquals(3, info.currentListeners);
            assertEquals(1, info.serverStatus);
            assertEquals(7, info.peakListeners);
            assertEquals(100, info.maxListeners);
            assertEquals(2, info.uniqueListeners);
            assertEquals(128, info.bitrate);
            assertEquals("Song, with a comma", info.getSongTitle());

            // No page body, then a body short of the seven values: both are kept apart from a
            // failure to reach the server, and the lookup still ends with the empty status.
            server.statusPage = "";
            Heard empty = new Heard();
            finish(new MetadataTask(empty).execute(stream));
            // An empty body is reported as -1 and a short one as -3, each followed by the same
            // shared StreamInfo.empty() instance, hence assertSame.
            assertEquals(stream + " -1", empty.events.get(0));
            assertSame(StreamInfo.empty(), empty.events.get(1));
            server.statusPage = "<html><body>3,1,7</body></html>";
            Heard shortPage = new Heard();
            finish(new MetadataTask(shortPage).execute(stream));
            assertEquals(stream + " -3", shortPage.events.get(0));
            assertSame(StreamInfo.empty(), shortPage.events.get(1));
        }
        finally
        {
            server.close();
        }
    }

    @Test
    public void tagTasksReadAnAssetsAndAFilesTagsAndGiveNullForAnUnreadableTrack() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        AssetFileDescriptor asset = context.getAssets().openFd("audio/beep.wav");
        // The tags are registered under the asset's descriptor, offset and length, which must
        // match the source AssetInfoTask builds from that same descriptor.
        DataSource assetSource = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset Artist");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");
        String file = ShoutcastServer.url("/tracks/one.mp3");
        // URL sources are keyed with an empty header map, which must match how FileInfoTask sets
        // its source.
        DataSource fileSource = DataSource.toDataSource(file, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(fileSource, MediaMetadataRetriever.METADATA_KEY_ALBUM, "File Album");
        String broken = ShoutcastServer.url("/tracks/broken.mp3");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken, new HashMap<String, String>()),
                                                  new IllegalArgumentException("unreadable"));

        Heard heard = new Heard();
        finish(new AssetInfoTask(heard).execute(asset));
        finish(new FileInfoTask(heard).execute(file));
        finish(new FileInfoTask(heard).execute(broken));
        TrackInfo fromAsset = (TrackInfo) heard.events.get(0);
        assertEquals("Asset Artist", fromAsset.artist);
        // Tags never registered come back as null.
        assertNull(fromAsset.album);
        assertEquals("2017", fromAsset.year);
        assertEquals("File Album", ((TrackInfo) heard.events.get(1)).album);
        // An unreadable file is reported through onTrackInfo with null, not as an error, so three
        // tasks give exactly three events.
        assertNull(heard.events.get(2));
        assertEquals(3, heard.events.size());
    }

    @Test
    public void timeFormatWritesMinutesAndTwoDigitSeconds()
    {
        assertEquals("0:00", TimeFormat.format(0));
        // The input is in milliseconds and is truncated: 9999 ms is 9 s, so "0:09".
        assertEquals("0:09", TimeFormat.format(9999));
        assertEquals("1:05", TimeFormat.format(65000));
        // Minutes do not roll over into hours: 3725000 ms is 62 min 5 s.
        assertEquals("62:05", TimeFormat.format(3725000));
    }

    @Test
    public void blinkTimerTicksEveryHalfSecondFromOneStartUntilStop()
    {
        int[] ticks = { 0 };
        BlinkTimer timer = new BlinkTimer(() -> ticks[0]++);
        timer.start();
        // A second start adds no second schedule, so 1600 ms gives ticks at 500, 1000 and 1500 ms,
        // three in all.
        timer.start();
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
        assertEquals(3, ticks[0]);
        timer.stop();
        // Stopping twice is harmless, and no tick follows in the next two seconds.
        timer.stop();
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertEquals(3, ticks[0]);
    }

    @Test
    public void themeUtilsTintsOnAndOffApartFromTheToolbarTheme()
    {
        Context context = RuntimeEnvironment.getApplication();
        context.setTheme(R.style.AppTheme);
        int toolbarTheme = ThemeUtils.resolveResourceId(context, R.attr.toolbar_theme);
        Context themed = ThemeUtils.obtainStyle(context, toolbarTheme);
        int on = ThemeUtils.getTextColor(themed);
        assertNotEquals(0, toolbarTheme);
        // With the primary text color passed in, the secondary color returned differs from it.
        assertNotEquals(on, ThemeUtils.getSecondaryTextColor(themed, on));
        // An attribute the theme does not set resolves to 0.
        assertEquals(0, ThemeUtils.resolveResourceId(context, R.attr.parentId));
    }
}
