/*
 * Runs the Audio142467 screen end to end under Robolectric. Each test opens the screen through the
 * base class and uses settle to reach a playlist or service state. It then drives the options
 * menu, the indicators and the track context menus, and checks rows, toasts, shared text, dialogs
 * and the cache. State carries from step to step inside a test: the shared preferences, the
 * playlist manager's saved copy, the request counts kept by server and the cache entries. So the
 * order of steps within each test matters, and moving one step can change what a later assertion
 * sees.
 */
package com.calvotia.rezpectordev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * Audio142467 from the app's start: the launcher's entry opens it, and it drives the playlist
 * manager, AudioService, AudioCacheService and SetRingtoneService by intent and bind as on a device,
 * with the remote tracks and the live stream's server on the loopback stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio142467Test extends ScreenTestBase<Audio142467>
{
    /**
     * Row 4 ("Remote One") points at this address, so the share, cache and download checks look
     * the track up by this value.
     */
    static final String REMOTE = ShoutcastServer.url("/remote.mp3");
    /**
     * This path is the key into server.requests, and counting it shows whether the playlist was
     * fetched again or read from the saved copy.
     */
    static final String M3U = "/Audio142467.m3u";

    /**
     * The activity class and its title resource go to the base class, which uses them to open this
     * screen.
     */
    public Audio142467Test()
    {
        super(Audio142467.class, R.string.Audio142467_activity_title);
    }

    /**
     * Runs before every test because each test opens the screen, and the playlist's fifth row is
     * this served remote track.
     */
    @Before
    public void serveThePlaylist()
    {
        serve("/remote.mp3", 20000, 5000);
    }

    @Test
    public void playlistShowsThroughItsManagerTheRefreshExpandsItAgainAndUpReturnsToTheLauncher() throws Exception
    {
        // The playlist arrives through the manager, so the rows are read only once the adapter
        // holds all five items.
        open();
        settle(() -> list().getAdapter().getItemCount() == 5);
        assertEquals(Arrays.asList("Beep", "Chime", "Sweep", "Live stream", "Remote One"),
                Arrays.asList(row(0, R.id.row_title), row(1, R.id.row_title), row(2, R.id.row_title),
                        row(3, R.id.row_title), row(4, R.id.row_title)));
        // The m3u count is checked only after the status reaches SAVED, so exactly one fetch has
        // been made when it is read.
        settle(() -> Audio142467_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);
        assertEquals(Integer.valueOf(1), server.requests.get(M3U));

        // Refresh fetches the playlist again: the request count goes from 1 to 2, and the list
        // ends at the same five rows.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        settle(() -> server.requests.get(M3U) == 2 && Audio142467_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);
        assertEquals(5, list().getAdapter().getItemCount());

        // Again from the launcher, the saved copy is loaded; a screen made while the manager is
        // still loading asks for no second load.
        open();
        // The count stays at 2 here, which proves the second screen read the saved copy instead of
        // fetching.
        settle(() -> list().getAdapter().getItemCount() == 5);
        assertEquals(Integer.valueOf(2), server.requests.get(M3U));
        settle(() -> Audio142467_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);
        // Forcing STATUS to LOADING in the manager's preferences file makes the next screen
        // believe a load is already under way. The null from nextStarted shows that screen starts
        // nothing of its own.
        app.getSharedPreferences("com.calvotia.rezpectordev.Audio142467.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "LOADING").commit();
        Robolectric.buildActivity(Audio142467.class).setup();
        assertNull(nextStarted());

        // Up opens HomeActivity and finishes this screen, so the launcher is reached by a new
        // start and not by only going back.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aTapPlaysAndTheControlsFollowPausePlayNextPreviousAndStop() throws Exception
    {
        open();
        // The tap, pause, play, next, previous and stop sequence is the same on every screen and
        // lives in the base class.
        playPauseNextPreviousAndStop();
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAndTheIndicatorsAreStoredAndReadBack() throws Exception
    {
        open();
        // Names of the checked shuffle and repeat menu entries, one of each. Both start off
        // because nothing has been stored yet.
        assertEquals("shuffle_mode_off repeat_mode_off", checkedModes());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        // Each tap moves repeat one step: off, then the current song, then all songs. The toasts
        // after the first and second taps show that order.
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        assertEquals("shuffle_mode_on repeat_mode_all", checkedModes());

        // Read back by the next screen, from the file that the other screens share.
        open();
        assertEquals("shuffle_mode_on repeat_mode_all", checkedModes());
        assertEquals("ALL_TRACKS", app.getSharedPreferences("com.calvotia.rezpectordev.AudioActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", null));
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        // From ALL_TRACKS one more tap wraps repeat back to off, before the menu sets it to
        // single.
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        open();
        assertEquals("shuffle_mode_off repeat_mode_single", checkedModes());
    }

    @Test
    public void shareFromTheMenuAndFromATrackMenuSendsTheTextTheScreenBuilds() throws Exception
    {
        open();
        settle(() -> list().getAdapter().getItemCount() == 5);
        // Nothing current: the app's name.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Rezpector", sharedText());
        play(4);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Remote One " + REMOTE, sharedText());

        // A track's context menu shares that row, not the one that plays. Row 3 is the live
        // stream, so STREAM is appended.
        pick(3, R.string.audio_context_menu_share);
        assertEquals("Listening to Live stream " + STREAM, sharedText());
        // An asset's uri is not shared.
        pick(0, R.string.audio_context_menu_share);
        assertEquals("Listening to Beep", sharedText());
    }

    @Test
    public void trackInfoShowsAnAssetsTagsAndTheLiveStreamsFiguresAndReportsWhatItCantGet() throws Exception
    {
        // The retriever has tags registered for the asset's path before the screen opens. The
        // dialog then lists title, artist, album, year and description in that order.
        ShadowMediaMetadataRetriever.addMetadata(asset("audio/beep.wav"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(asset("audio/beep.wav"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sounds");
        ShadowMediaMetadataRetriever.addMetadata(asset("audio/beep.wav"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");
        open();
        settle(() -> list().getAdapter().getItemCount() == 5);
        pick(0, R.string.audio_context_menu_track_info);
        assertEquals(Arrays.asList("Beep", "The Band", "Sounds", "2017", "A short beep"), trackInfo());

        pick(3, R.string.audio_context_menu_track_info);
        // The live stream's texts join their lines with the platform separator, so the expected
        // strings are built the same way.
        String n = System.lineSeparator();
        assertEquals(Arrays.asList("Live stream" + n + n + "Live Song",
                "Status: on the air" + n + "Listeners: 3 (2 unique)" + n + "Peak listeners: 7" + n + "Max listeners: 100" + n + "Bitrate: 128 kbps",
                "The station on the air"), trackInfo());

        // Back cancels a lookup under way (a long page, sent slowly): no info follows.
        server.statusPage = "<body>3,1,7,100,2,128," + "x".repeat(5000) + "</body>";
        server.chunkDelayMillis = 500;
        pick(3, R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        InfoTask<?, ?> lookup = screen.trackInfoTask;
        progress.cancel();
        // The task is awaited to FINISHED first, so the check that no newer dialog appeared is not
        // made before the task could have shown one.
        settle(() -> lookup.getStatus() == AsyncTask.Status.FINISHED);
        assertFalse(progress.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() == progress);

        // A bad status page: the item alone, and the page is not asked for again.
        server.chunkDelayMillis = 0;
        // Counting /7.html requests: the first lookup made 1, the cancelled one 2 and the bad page
        // 3. The fourth lookup asks for nothing, so the count stays at 3.
        server.statusPage = "no status here";
        pick(3, R.string.audio_context_menu_track_info);
        assertEquals(Arrays.asList("Live stream", "The station on the air"), trackInfo());
        pick(3, R.string.audio_context_menu_track_info);
        assertEquals(Arrays.asList("Live stream", "The station on the air"), trackInfo());
        assertEquals(Integer.valueOf(3), server.requests.get("/7.html"));

        // A remote file whose tags can't be read: its title and description alone.
        pick(4, R.string.audio_context_menu_track_info);
        assertEquals(Arrays.asList("Remote One", "The tracks of a remote playlist"), trackInfo());

        // Nothing to look up: the failure toast.
        screen.showDialog(3);
        settle(() -> app.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void ringtoneNotificationAndAlarmGoThroughThePermissionStepsToSetRingtoneService() throws Exception
    {
        // External storage is reported as mounted before the screen opens, and the ringtone steps
        // run in that state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        settle(() -> list().getAdapter().getItemCount() == 5);
        // Clearing the services started so far (by opening and playing) leaves only those the
        // permission steps start for the base class to check.
        shadowOf(app).clearStartedServices();
        setSoundsThroughThePermissionSteps();
    }

    @Test
    public void downloadCancelDeleteAndRestartFromATrackMenuReachTheCacheAndTheRowShowsTheStatus() throws Exception
    {
        open();
        settle(() -> list().getAdapter().getItemCount() == 5);
        // Assets and the live stream offer no download.
        assertFalse(trackMenu(0).contains(app.getString(R.string.audio_context_menu_download)));
        assertFalse(trackMenu(3).contains(app.getString(R.string.audio_context_menu_download)));

        downloadAfterA404("/remote.mp3", 20000);
        // Deleting the download puts the row back to READY and the cache no longer counts the
        // file.
        pick(4, R.string.audio_context_menu_delete_download);
        settle(() -> row(4, R.id.row_cache_status).equals("READY"));
        assertFalse(cache().isDownloaded(REMOTE));

        // A 100000-byte body with a 100 ms delay between chunks keeps the download running long
        // enough to be seen DOWNLOADING and then cancelled. The delay goes back to 0 afterwards so
        // later downloads finish at once.
        server.chunkDelayMillis = 100;
        server.put("/remote.mp3", new byte[100000]);
        pick(4, R.string.audio_context_menu_download);
        settle(() -> row(4, R.id.row_cache_status).equals("DOWNLOADING"));
        pick(4, R.string.audio_context_menu_cancel_download);
        settle(() -> row(4, R.id.row_cache_status).equals("CANCELLED"));
        server.chunkDelayMillis = 0;

        // A track with a kept position offers resume and restart; restart puts it back to 0.
        cache().setProgress(REMOTE, 3000);
        assertTrue(trackMenu(4).containsAll(Arrays.asList(app.getString(R.string.audio_context_menu_resume),
                app.getString(R.string.audio_context_menu_restart))));
        pick(4, R.string.audio_context_menu_restart);
        assertEquals(0, cache().getCacheItem(REMOTE).progress);

        // Play, pause and stop from the menu of the track that plays.
        pick(4, R.string.audio_context_menu_play);
        settle(() -> player().isPlaying());
        pick(4, R.string.audio_context_menu_pause);
        settle(() -> player().isPaused());
        pick(4, R.string.audio_context_menu_stop);
        settle(() -> player().isStopped());

        // Once it connects again, the screen syncs the cache with the player: a track left marked
        // playing is stopped, and the one that plays is marked so.
        cache().setStatus(REMOTE, CacheItem.CacheStatus.PLAYING);
        play(0);
        controller.stop();
        controller.start();
        settle(() -> row(4, R.id.row_cache_status).equals("STOPPED") && row(0, R.id.row_cache_status).equals("PLAYING"));

        // "Download and play" plays the track once it is downloaded.
        pick(4, R.string.audio_context_menu_download_and_play);
        // Both conditions must hold together: the service plays and row 4's state reads Playing,
        // which is the sign that the download finished first.
        settle(() -> player().isPlaying() && row(4, R.id.row_state).equals("Playing"));
    }
}
