/*
 * Drives the Audio142472 screen through Robolectric. The setup gives the shadow player and
 * metadata retriever a duration and an artist tag for each of the three bundled sounds, then opens
 * the screen through the base class. The overrides hook into the base class's service loop:
 * nextStarted keeps every service intent so ringtones() can read them later, and run holds back
 * the cache's bind and the ringtone requests. row, confirm and menu fit the base helpers to this
 * screen's list, dialogs and toolbar, and each test acts on the screen and hands settle the state
 * it expects to reach.
 */
package com.calvotia.rezpectordev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.ColorFilter;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Audio142472 opened from the launcher, its services run as the system runs them, its servers on loopback. */
@RunWith(RobolectricTestRunner.class)
public class Audio142472Test extends ScreenTestBase<Audio142472>
{
    /**
     * The URL behind the row at position 4, which the share, cache and player assertions name
     * directly.
     */
    static final String EPISODE = ShoutcastServer.url("/episode.mp3");

    /** Every service intent that the app started, in order. */
    final List<Intent> started = new ArrayList<>();

    public Audio142472Test()
    {
        super(Audio142472.class, R.string.Audio142472_activity_title);
    }

    @Before
    public void openFromTheLauncher() throws Exception
    {
        // The duration is raised before each use, so beep gets 3000 ms, chime 4000 ms and sweep
        // 5000 ms; the "0:03" and "0:04" totals and the seek bar's maximum of 3000 come from these
        // figures.
        int duration = 2000;
        for (String asset : new String[] { "audio/beep.wav", "audio/chime.wav", "audio/sweep.wav" })
        {
            DataSource source = asset(asset);
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(duration += 1000, 0));
            // The track info dialog shows this tag as the artist, as in "Artist of
            // audio/beep.wav".
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist of " + asset);
        }
        // Opened only after the media info is registered, so the shadow player already knows each
        // source when the screen's service hands it one.
        open();
    }

    /** Every start is kept, a bind's too, as Robolectric records it. */
    @Override
    Intent nextStarted()
    {
        Intent intent = shadowOf(app).getNextStartedService();
        // A null marks an empty queue and is not kept, so started holds only real intents.
        if (intent != null)
            started.add(intent);
        return intent;
    }

    /** The cache's bind starts nothing, and the ringtone requests are only looked at. */
    @Override
    void run(Intent intent) throws Exception
    {
        String name = intent.getComponent().getClassName();
        // The service runs unless the intent is the cache's action-less bind or a
        // SetRingtoneService request; ringtone intents are still recorded by nextStarted, so
        // ringtones() reads them while the service itself never runs.
        if (!(intent.getAction() == null && name.equals(AudioCacheService.class.getName()))
            && !name.equals(SetRingtoneService.class.getName()))
            super.run(intent);
    }

    /** The row as the list shows it once scrolled to: here a row takes a new status only in the list's own layout. */
    @Override
    View row(int position)
    {
        screen.recyclerView.scrollToPosition(position);
        // Idling lets the list lay out the scrolled-to rows; before that,
        // findViewHolderForAdapterPosition finds no holder and the next line would throw.
        shadowOf(Looper.getMainLooper()).idle();
        return screen.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Here the confirm's answer is run through at once. */
    @Override
    String confirm() throws Exception
    {
        String message = super.confirm();
        settle(() -> true);
        return message;
    }

    /** Picks the item of the screen's options menu, as the toolbar does. */
    void menu(int id)
    {
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
    }

    @Test
    public void itsPlaylistShows() throws Exception
    {
        // The title, and a row count equal to the titles resource's length, show that the playlist
        // was built from the track resources.
        assertEquals("Audio tracks", screen.getSupportActionBar().getTitle());
        String[] titles = screen.getResources().getStringArray(R.array.Audio142472_track_titles);
        assertEquals(titles.length, screen.recyclerView.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], row(i, R.id.row_title));

        // Made again while its playlist manager is at work, it shows the playlist that the manager holds.
        Audio142472_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(app).fromResources(app,
                R.array.Audio142472_track_files, R.array.Audio142472_track_titles,
                R.array.Audio142472_track_descriptions, R.array.Audio142472_track_types).build());
        // With the manager's status stored as LOADING, the recreated screen takes the playlist set
        // just above instead of building its own.
        app.getSharedPreferences("com.calvotia.rezpectordev.Audio142472.PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
        controller.recreate();
        screen = controller.get();
        // Row 4 is off screen at first, so this also checks that scrolling to it shows the
        // manager's entry.
        assertEquals(titles[4], row(4, R.id.row_title));
    }

    @Test
    public void aTapPlaysAndTheControlsFollowTheService() throws Exception
    {
        row(0).performClick();
        // Beep's 3000 ms shows as "0:03", the sign that the service has prepared the track.
        settle(() -> "0:03".equals(text(R.id.time_total)));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals("Beep", text(R.id.track_title));
        // The seek bar's maximum is the track length in milliseconds.
        assertEquals(3000, seekBar.getMax());
        assertTrue(seekBar.isEnabled());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("Playing", row(0, R.id.row_state));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("0:01", text(R.id.time_current));
        // Dividing by 1000 accepts any progress from 1000 to 1999 ms after the one second of
        // idling.
        assertEquals(1, seekBar.getProgress() / 1000);

        // Paused, the elapsed time blinks.
        click(R.id.pause);
        settle(() -> screen.findViewById(R.id.play).getVisibility() == View.VISIBLE);
        View elapsed = screen.findViewById(R.id.time_current);
        List<Integer> blinks = new ArrayList<>();
        for (int i = 0; i < 3; i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            blinks.add(elapsed.getVisibility());
        }
        // Each 500 ms toggles the elapsed time's visibility, so three steps give hidden, shown,
        // hidden.
        assertEquals(Arrays.asList(View.INVISIBLE, View.VISIBLE, View.INVISIBLE), blinks);

        click(R.id.next);
        // Chime's 4000 ms shows as "0:04".
        settle(() -> "Chime".equals(text(R.id.track_title)) && "0:04".equals(text(R.id.time_total)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Once playing again the elapsed time stays shown, so blinking stopped with the pause.
        assertEquals(View.VISIBLE, elapsed.getVisibility());
        click(R.id.prev);
        settle(() -> "Beep".equals(text(R.id.track_title)));
        menu(R.id.stop);
        settle(() -> player().isStopped());
        assertEquals("0:00", text(R.id.time_current));
        // After stop the title is cleared and the position reads "0:00".
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatAreStoredAndReadBack() throws Exception
    {
        ImageButton shuffle = (ImageButton) screen.findViewById(R.id.indicator_shuffle);
        ImageButton repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
        // The filter with shuffle off, taken before any change, is the reference for the off
        // state.
        ColorFilter off = shuffle.getColorFilter();
        SharedPreferences modes = app.getSharedPreferences("com.calvotia.rezpectordev.AudioActivity", 0);

        menu(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        assertNotEquals(off, shuffle.getColorFilter());
        // Tapping the indicator turns shuffle off again, stores SEQUENTIAL and announces it with a
        // toast.
        click(R.id.indicator_shuffle);
        assertEquals("SEQUENTIAL", modes.getString("PLAYLIST_MODE", null));
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(off, shuffle.getColorFilter());

        // From the default mode, one tap on the repeat indicator repeats the current song and
        // shows the repeat-one icon.
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));
        // The menu choice reaches the player as well as the stored preference.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        // Shuffle is switched on again so the recreated screen has both modes to read back.
        menu(R.id.shuffle_mode_on);

        // A new screen reads the stored modes back into its indicators and its menu.
        controller.recreate();
        screen = controller.get();
        settle(() -> true);
        // The menu is rebuilt and the looper idled so the check marks come from the stored modes.
        screen.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertNotEquals(off, ((ImageButton) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
    }

    @Test
    public void shareSendsWhatIsPlayingOrTheTrack() throws Exception
    {
        menu(R.id.share);
        // With nothing playing, the shared text names the app.
        assertEquals("Listening to Rezpector", sharedText());
        row(1).performClick();
        settle(() -> "Chime".equals(text(R.id.track_title)));
        menu(R.id.share);
        assertEquals("Listening to Chime", sharedText());
        pick(4, R.string.audio_context_menu_share);
        // The context menu shares that row's title followed by its URL.
        assertEquals("Listening to Remote episode " + EPISODE, sharedText());
    }

    /** The text of a view of the info dialog on screen. */
    String info(int id)
    {
        TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        // A hidden view reads as "", so an empty result covers both a hidden and an empty field.
        return view.isShown() ? view.getText().toString() : "";
    }

    /** Closes the info dialog with its button; Robolectric prepares a managed dialog only when it makes it. */
    void closeInfo()
    {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the dismissal run, which clears showingTrackInfo.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.showingTrackInfo);
        // Removing dialog 2 makes the next showDialog build and prepare it again for the newly
        // picked track.
        screen.removeDialog(2);
    }

    @Test
    public void trackInfoShowsTagsAndStreamFiguresAndSkipsABadPage() throws Exception
    {
        pick(0, R.string.audio_context_menu_track_info);
        settle(() -> screen.showingTrackInfo);
        assertEquals("Beep", info(R.id.title_text));
        assertEquals("Artist of audio/beep.wav", info(R.id.artist_text));
        assertEquals("A short beep", info(R.id.description_text));

        closeInfo();
        pick(3, R.string.audio_context_menu_track_info);
        settle(() -> screen.showingTrackInfo);
        // A live stream's title is followed by the song that the status page names.
        assertEquals("Live stream\n\nLive Song", info(R.id.title_text));
        assertEquals("Status: on the air\nListeners: 3 (2 unique)\nPeak listeners: 7\nMax listeners: 100\nBitrate: 128 kbps",
                info(R.id.shoutcast_text));
        assertEquals("", info(R.id.artist_text));

        // A bad status page is remembered: the stream's page is not fetched again.
        server.statusPage = "";
        for (int i = 0; i < 2; i++)
        {
            closeInfo();
            pick(3, R.string.audio_context_menu_track_info);
            settle(() -> screen.showingTrackInfo);
            assertEquals("Live stream", info(R.id.title_text));
            assertEquals("", info(R.id.shoutcast_text));
        }
        // Two fetches: the good page opened first, then the empty page on the first pass of the
        // loop; the second pass reused the remembered failure and sent no request.
        assertEquals(Integer.valueOf(2), server.requests.get("/7.html"));

        // With nothing to look up, the progress goes and the failure toast shows.
        screen.showDialog(3);
        settle(() -> screen.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
        // Dialog 3 is no longer kept by the activity once the lookup gives up.
        assertNull(shadowOf(screen).getDialogById(3));
    }

    /** The service intents started for SetRingtoneService: their item's title and sound type. */
    List<String> ringtones()
    {
        // Each entry is the item title and the RingtoneManager type: 1 ringtone, 2 notification, 4
        // alarm.
        List<String> set = new ArrayList<>();
        for (Intent intent : started)
            if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName()))
                set.add(((AudioItem) intent.getParcelableExtra("com.calvotia.rezpectordev.SetRingtoneService.AUDIO_ITEM")).title
                        + " " + intent.getIntExtra("com.calvotia.rezpectordev.SetRingtoneService.RINGTONE_TYPE", 0));
        return set;
    }

    @Test
    public void soundsGoThroughThePermissionStepsToSetRingtoneService() throws Exception
    {
        // Mounted external storage and a rationale flag set to true make the screen show the
        // reason dialog before asking for storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(storage, true);

        allowWriteSettings(false);
        // Without the write-settings right the system's settings screen asks for it first.
        pick(0, R.string.audio_context_menu_ringtone);
        // Answering the first dialog opens the system's write-settings screen for this package.
        confirm();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.calvotia.rezpectordev", settings.getDataString());
        allowWriteSettings(true);
        // The granted right and the activity result let the flow continue to the storage step.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // Then the storage permission, after the reason for it.
        confirm();
        // The request code 1 is the one passed back in onRequestPermissionsResult below.
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        // No request may reach SetRingtoneService before storage is granted.
        assertEquals(Collections.emptyList(), ringtones());
        shadowOf(app).grantPermissions(storage);
        screen.onRequestPermissionsResult(1, new String[] { storage }, new int[] { PackageManager.PERMISSION_GRANTED });
        settle(() -> true);

        // With both rights, at once; a live stream is refused.
        pick(1, R.string.audio_context_menu_notification_sound);
        pick(2, R.string.audio_context_menu_alarm_sound);
        pick(3, R.string.audio_context_menu_alarm_sound);
        // Row 3 is a live stream, so the alarm choice is refused with a toast and adds no intent.
        assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        settle(() -> true);
        // Row 0 as ringtone (1), row 1 as notification (2), row 2 as alarm (4); row 3 is absent.
        assertEquals(Arrays.asList("Beep 1", "Chime 2", "Sweep 4"), ringtones());
    }

    @Test
    public void downloadCancelDeleteAndRestartReachTheCache() throws Exception
    {
        AudioCacheService cache = cache();
        downloadAfterA404("/episode.mp3", 40000);
        String path = cache.getFilePath(EPISODE);
        assertTrue(new File(path).exists());

        // A track with a kept position offers to resume or restart it.
        cache.setProgress(EPISODE, 1500);
        pick(4, R.string.audio_context_menu_restart);
        // Restart sets the kept position back to 0.
        assertEquals(0, cache.getCacheItem(EPISODE).progress);

        pick(4, R.string.audio_context_menu_delete_download);
        settle(() -> !new File(path).exists());
        assertFalse(cache.isDownloaded(EPISODE));

        // A 100 ms delay between chunks keeps the download under way long enough for the cancel to
        // catch it.
        server.chunkDelayMillis = 100;
        pick(4, R.string.audio_context_menu_download_and_play);
        settle(() -> "DOWNLOADING".equals(row(4, R.id.row_cache_status)));
        pick(4, R.string.audio_context_menu_cancel_download);
        settle(() -> "CANCELLED".equals(row(4, R.id.row_cache_status)));
        assertFalse(cache.isDownloaded(EPISODE));

        // "Download and play" plays the track once it is downloaded.
        server.chunkDelayMillis = 0;
        // The downloaded episode needs its own media info, 3000 ms, before the shadow player can
        // prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EPISODE), new ShadowMediaPlayer.MediaInfo(3000, 0));
        pick(4, R.string.audio_context_menu_download_and_play);
        settle(() -> player().isPlaying() && "Playing".equals(row(4, R.id.row_state)));
    }

    @Test
    public void upReturnsToTheLauncher()
    {
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Up starts HomeActivity and finishes this screen.
        assertTrue(screen.isFinishing());
    }
}
