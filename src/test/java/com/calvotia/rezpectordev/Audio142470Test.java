/*
 * Runs the Audio142470 screen end to end under Robolectric. @Before serves the remote track and
 * opens the screen, so every test starts with the five rows loaded. Tests drive the menus,
 * indicators and track context menus, using settle for the services, and check rows, toasts,
 * shared text, dialogs and the cache. The trackInfo override adds one check to every info read:
 * the progress dialog must be gone once the info shows. Several steps edit live objects directly,
 * such as the playlist items' fields or the cached file on disk, to reach cases the server alone
 * can't produce.
 */
package com.calvotia.rezpectordev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.support.v7.app.ActionBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Audio142470 from the app's start: the launcher's entry opens it, and it drives its playlist
 * manager, AudioService, AudioCacheService and SetRingtoneService by intent and bind, with the remote
 * tracks and the live stream's server on the loopback stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio142470Test extends ScreenTestBase<Audio142470>
{
    /**
     * Row 4 ("Remote One") uses this address, and share and cache checks look the track up by it.
     */
    static final String REMOTE = ShoutcastServer.url("/one.mp3");

    public Audio142470Test()
    {
        super(Audio142470.class, R.string.Audio142470_activity_title);
    }

    @Before
    public void openTheScreenFromTheLauncher() throws Exception
    {
        // The remote track is served before open, since the playlist loaded on open includes it.
        serve("/one.mp3", 40000, 3000);
        open();
    }

    @Test
    public void itsPlaylistShowsThroughItsManagerAndAScreenMadeWhileItLoadsWaitsForIt() throws Exception
    {
        assertEquals(Arrays.asList("Beep", "Chime", "Sweep", "Live stream", "Remote One"), Arrays.asList(row(0, R.id.row_title),
                row(1, R.id.row_title), row(2, R.id.row_title), row(3, R.id.row_title), row(4, R.id.row_title)));
        // The action bar shows this screen's own title.
        assertEquals("Audio library", screen.getSupportActionBar().getTitle());
        // The m3u count is read only after SAVED, when exactly one fetch has been made.
        settle(() -> Audio142470_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);
        assertEquals(Integer.valueOf(1), server.requests.get("/Audio142470.m3u"));

        // STATUS forced to LOADING makes a new screen believe a load is under way, and nextStarted
        // returning null shows it starts none.
        app.getSharedPreferences("com.calvotia.rezpectordev.Audio142470.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "LOADING").commit();
        Robolectric.buildActivity(Audio142470.class).setup();
        assertNull(nextStarted());
    }

    @Test
    public void aTapPlaysAndTheControlsFollowPausePlayNextPreviousAndStop() throws Exception
    {
        playPauseNextPreviousAndStop();
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAndTheIndicatorsAreStoredAndReadBack() throws Exception
    {
        assertEquals("shuffle_mode_off repeat_mode_off", checkedModes());
        // Here shuffle is turned on from its indicator, with the toast as proof. Repeat then steps
        // off, current song, all songs.
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());

        // Read back by the next screen.
        open();
        assertEquals("shuffle_mode_on repeat_mode_all", checkedModes());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        open();
        assertEquals("shuffle_mode_off repeat_mode_single", checkedModes());
    }

    @Test
    public void shareFromTheMenuAndFromATrackMenuSendsTheTextTheScreenBuilds() throws Exception
    {
        // Nothing current: the app's name.
        shadowOf(screen).clickMenuItem(R.id.share);
        // No current track: the app name alone. A playing remote track adds title and uri.
        assertEquals("Listening to Rezpector", sharedText());
        play(4);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Remote One " + REMOTE, sharedText());
        pick(3, R.string.audio_context_menu_share);
        assertEquals("Listening to Live stream " + STREAM, sharedText());
        // This screen names the album before the artist; an asset's uri is not shared.
        AudioItem beep = player().getPlaylist().getItem(0);
        beep.artist = "The Band";
        beep.album = "Sounds";
        beep.year = "2017";
        pick(0, R.string.audio_context_menu_share);
        assertEquals("Listening to Beep (Sounds, The Band, 2017)", sharedText());
    }

    /** Here the info dialog takes the progress dialog down too. */
    @Override
    List<String> trackInfo() throws Exception
    {
        List<String> texts = super.trackInfo();
        assertNull(shadowOf(screen).getDialogById(3));
        return texts;
    }

    @Test
    public void trackInfoShowsAnAssetsTagsAndTheLiveStreamsFiguresAndReportsWhatItCantGet() throws Exception
    {
        // With no album registered the asset's info has four texts.
        ShadowMediaMetadataRetriever.addMetadata(asset("audio/beep.wav"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(asset("audio/beep.wav"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");
        pick(0, R.string.audio_context_menu_track_info);
        assertEquals(Arrays.asList("Beep", "The Band", "2017", "A short beep"), trackInfo());

        pick(3, R.string.audio_context_menu_track_info);
        // The expected texts use the platform line separator, as the screen does.
        String n = System.lineSeparator();
        assertEquals(Arrays.asList("Live stream" + n + n + "Live Song",
                "Status: on the air" + n + "Listeners: 3 (2 unique)" + n + "Peak listeners: 7" + n + "Max listeners: 100" + n + "Bitrate: 128 kbps",
                "The station on the air"), trackInfo());

        // A bad status page: the item alone, and the page is not asked for again.
        server.statusPage = "<body>3,1,7</body>";
        pick(3, R.string.audio_context_menu_track_info);
        assertEquals(Arrays.asList("Live stream", "The station on the air"), trackInfo());
        pick(3, R.string.audio_context_menu_track_info);
        assertEquals(Arrays.asList("Live stream", "The station on the air"), trackInfo());
        assertEquals(Integer.valueOf(2), server.requests.get("/7.html"));

        // An asset that can't be opened: the item alone.
        player().getPlaylist().getItem(1).uri = "audio/gone.wav";
        pick(1, R.string.audio_context_menu_track_info);
        assertEquals(Arrays.asList("Chime", "A short chime"), trackInfo());

        // Nothing to look up: the failure toast, and the progress dialog is taken down.
        screen.showDialog(3);
        settle(() -> app.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void ringtoneNotificationAndAlarmGoThroughThePermissionStepsToSetRingtoneService() throws Exception
    {
        // Storage is reported mounted for the ringtone steps.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setSoundsThroughThePermissionSteps();
    }

    @Test
    public void downloadCancelDeleteAndRestartFromATrackMenuReachTheCacheAndTheRowShowsTheStatus() throws Exception
    {
        // Assets and the live stream offer no download.
        assertFalse(trackMenu(0).contains(app.getString(R.string.audio_context_menu_download)));
        assertFalse(trackMenu(3).contains(app.getString(R.string.audio_context_menu_download)));

        downloadAfterA404("/one.mp3", 40000);
        pick(4, R.string.audio_context_menu_delete_download);
        settle(() -> row(4, R.id.row_cache_status).equals("READY"));
        assertFalse(cache().isDownloaded(REMOTE));

        // The 200 ms chunk delay keeps "download and play" under way long enough to cancel it. The
        // delay is reset so later downloads finish at once.
        server.chunkDelayMillis = 200;
        pick(4, R.string.audio_context_menu_download_and_play);
        settle(() -> row(4, R.id.row_cache_status).equals("DOWNLOADING"));
        pick(4, R.string.audio_context_menu_cancel_download);
        settle(() -> row(4, R.id.row_cache_status).equals("CANCELLED"));
        server.chunkDelayMillis = 0;

        // A track with a kept position offers resume and restart; restart puts it back to 0.
        cache().setProgress(REMOTE, 1500);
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

        // Back on the screen, it syncs the list with the cache: a cached file gone from the disk
        // is no longer counted.
        pick(4, R.string.audio_context_menu_download);
        settle(() -> cache().isDownloaded(REMOTE));
        assertTrue(new File(cache().getFilePath(REMOTE)).delete());
        controller.pause().stop().restart().resume();
        settle(() -> !cache().isDownloaded(REMOTE));

        // "Download and play" plays the track once it is downloaded.
        pick(4, R.string.audio_context_menu_download_and_play);
        settle(() -> player().isPlaying() && row(4, R.id.row_state).equals("Playing"));
    }

    @Test
    public void upReturnsToTheLauncher()
    {
        // The bitmask check shows the action bar shows Up. The click then starts HomeActivity and
        // finishes the screen.
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
