package com.calvotia.rezpectordev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Audio142467 from the app's start: the launcher's entry opens it, and it drives the playlist
 * manager, AudioService, AudioCacheService and SetRingtoneService by intent and bind as on a device,
 * with the remote tracks and the live stream's server on the loopback stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio142467Test
{
    static final String REMOTE = ShoutcastServer.url("/remote.mp3");
    static final String STREAM = ShoutcastServer.url("/stream");
    static final String M3U = "/Audio142467.m3u";

    final Application app = RuntimeEnvironment.getApplication();
    final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    final List<Intent> binds = new ArrayList<>();
    ShoutcastServer server;
    ActivityController<Audio142467> controller;
    Audio142467 screen;
    int startId;

    @Before
    public void setUp() throws Exception
    {
        server = new ShoutcastServer(ShoutcastServer.PORT);
        server.put(M3U, "#EXTM3U\n#EXTINF:5,Remote One\n" + REMOTE + "\n");
        server.put("/remote.mp3", new byte[20000]);
        // A file descriptor's data source is named by its offset, so the asset opened here and the
        // one the app opens are the same source.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        for (String asset : new String[] { "audio/beep.wav", "audio/chime.wav", "audio/sweep.wav" })
            ShadowMediaPlayer.addMediaInfo(Audio142392Test.asset(asset), new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new ShadowMediaPlayer.MediaInfo(5000, 0));
        bindable(new Intent("com.calvotia.rezpectordev.audio.action.START", null, app, AudioService.class));
        bindable(new Intent(app, AudioCacheService.class));
    }

    @After
    public void tearDown() throws Exception
    {
        server.close();
    }

    /** The service answers the screen's bind intent, as the system would, with one instance. */
    void bindable(Intent bind) throws Exception
    {
        ServiceController<? extends Service> service = Robolectric.buildService(
                Class.forName(bind.getComponent().getClassName()).asSubclass(Service.class), bind).create();
        running.put(bind.getComponent().getClassName(), service);
        binds.add(bind);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.get().onBind(bind));
    }

    AudioService player()
    {
        return (AudioService) running.get(AudioService.class.getName()).get();
    }

    AudioCacheService cache()
    {
        return (AudioCacheService) running.get(AudioCacheService.class.getName()).get();
    }

    /** From the app's start: the launcher, a tap on the screen's entry, the screen it starts. */
    void open() throws Exception
    {
        if (controller != null)
            controller.pause().stop().destroy();
        HomeActivity home = AppStartTest.startHome();
        AppStartTest.clickEntry(home, home.getString(R.string.Audio142467_activity_title));
        controller = Robolectric.buildActivity(Audio142467.class, shadowOf(home).getNextStartedActivity()).setup();
        // Robolectric lists the start a second time, among those for a result.
        shadowOf(home).getNextStartedActivityForResult();
        screen = controller.get();
        settle(() -> list().getAdapter() != null);
    }

    /**
     * Runs the services that the app started, as the system would, and the main looper, until the
     * condition holds.
     */
    void settle(BooleanSupplier done) throws Exception
    {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10))
        {
            assertTrue("not settled", System.currentTimeMillis() < end);
            for (Intent intent = nextStarted(); intent != null; intent = nextStarted())
            {
                String name = intent.getComponent().getClassName();
                if (!running.containsKey(name))
                    running.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
                running.get(name).withIntent(intent).startCommand(0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The next service that the app started and that has not run yet. Robolectric lists a bind
     * among the started services too; a bind starts nothing.
     */
    Intent nextStarted()
    {
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService())
            if (binds.stream().noneMatch(intent::filterEquals))
                return intent;
        return null;
    }

    RecyclerView list()
    {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    View row(int position)
    {
        RecyclerView list = list();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** The row's title, player state and cache status. */
    String row(int position, int id)
    {
        return Audio142392Test.text(row(position), id);
    }

    String text(int id)
    {
        return Audio142392Test.text(screen.getWindow().getDecorView(), id);
    }

    /** The titles of the track menu that a long press on the row opens. */
    List<String> trackMenu(int position)
    {
        row(position).performLongClick();
        ListAdapter entries = (ListAdapter) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < entries.getCount(); i++)
            titles.add(((MenuItem) entries.getItem(i)).getTitle().toString());
        return titles;
    }

    /** Picks the entry of the row's track menu. */
    void pick(int position, int title)
    {
        int index = trackMenu(position).indexOf(app.getString(title));
        assertTrue(app.getString(title), index >= 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
    }

    void click(int id)
    {
        screen.findViewById(id).performClick();
    }

    /** Plays the row's track with a tap. */
    void play(int position) throws Exception
    {
        row(position).performClick();
        settle(() -> player().isPlaying() && (player().getPlaylist().getCurrentIndex() == position));
    }

    @Test
    public void playlistShowsThroughItsManagerTheRefreshExpandsItAgainAndUpReturnsToTheLauncher() throws Exception
    {
        open();
        settle(() -> list().getAdapter().getItemCount() == 5);
        assertEquals(Arrays.asList("Beep", "Chime", "Sweep", "Live stream", "Remote One"),
                Arrays.asList(row(0, R.id.row_title), row(1, R.id.row_title), row(2, R.id.row_title),
                        row(3, R.id.row_title), row(4, R.id.row_title)));
        settle(() -> Audio142467_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);
        assertEquals(Integer.valueOf(1), server.requests.get(M3U));

        shadowOf(screen).clickMenuItem(R.id.refresh);
        settle(() -> server.requests.get(M3U) == 2 && Audio142467_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);
        assertEquals(5, list().getAdapter().getItemCount());

        // Again from the launcher, the saved copy is loaded; a screen made while the manager is
        // still loading asks for no second load.
        open();
        settle(() -> list().getAdapter().getItemCount() == 5);
        assertEquals(Integer.valueOf(2), server.requests.get(M3U));
        settle(() -> Audio142467_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);
        app.getSharedPreferences("com.calvotia.rezpectordev.Audio142467.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "LOADING").commit();
        Robolectric.buildActivity(Audio142467.class).setup();
        assertNull(nextStarted());

        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aTapPlaysAndTheControlsFollowPausePlayNextPreviousAndStop() throws Exception
    {
        open();
        play(0);
        assertEquals("Beep", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(2000, seekBar.getMax());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("Playing", row(0, R.id.row_state));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(seekBar.getProgress() >= 1000);

        // Paused, the elapsed time blinks; playing again, it stays.
        click(R.id.pause);
        settle(() -> player().isPaused());
        assertEquals("Paused", row(0, R.id.row_state));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View elapsed = screen.findViewById(R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, elapsed.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, elapsed.getVisibility());
        click(R.id.play);
        settle(() -> player().isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, elapsed.getVisibility());

        click(R.id.next);
        settle(() -> player().isPlaying() && player().getCurrentItem().title.equals("Chime"));
        assertEquals("Chime", text(R.id.track_title));
        assertEquals("", row(0, R.id.row_state));
        assertEquals("Playing", row(1, R.id.row_state));
        click(R.id.prev);
        settle(() -> player().isPlaying() && player().getCurrentItem().title.equals("Beep"));

        shadowOf(screen).clickMenuItem(R.id.stop);
        settle(() -> player().isStopped());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, seekBar.getProgress());
        assertEquals("Stopped", row(0, R.id.row_state));
    }

    /** The checked entries of the screen's shuffle and repeat submenus. */
    String checkedModes()
    {
        screen.supportInvalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((android.support.v7.widget.Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        StringBuilder checked = new StringBuilder();
        for (int id : new int[] { R.id.shuffle_mode_on, R.id.shuffle_mode_off, R.id.repeat_mode_off, R.id.repeat_mode_single, R.id.repeat_mode_all })
            if (menu.findItem(id).isChecked())
                checked.append(app.getResources().getResourceEntryName(id)).append(' ');
        return checked.toString().trim();
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAndTheIndicatorsAreStoredAndReadBack() throws Exception
    {
        open();
        assertEquals("shuffle_mode_off repeat_mode_off", checkedModes());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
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
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        open();
        assertEquals("shuffle_mode_off repeat_mode_single", checkedModes());
    }

    String sharedText()
    {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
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

        pick(3, R.string.audio_context_menu_share);
        assertEquals("Listening to Live stream " + STREAM, sharedText());
        // An asset's uri is not shared.
        pick(0, R.string.audio_context_menu_share);
        assertEquals("Listening to Beep", sharedText());
    }

    /** The info dialog's texts, the sections it hides left out. */
    List<String> trackInfo() throws Exception
    {
        settle(() -> (ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog)
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> texts = new ArrayList<>();
        for (int id : new int[] { R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text })
        {
            TextView view = (TextView) dialog.findViewById(id);
            if (view.getVisibility() == View.VISIBLE)
                texts.add(view.getText().toString());
        }
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Robolectric prepares a managed dialog only when it makes it: removed, it is made and
        // prepared again on the next showDialog, as the app expects of every showDialog.
        screen.removeDialog(2);
        return texts;
    }

    @Test
    public void trackInfoShowsAnAssetsTagsAndTheLiveStreamsFiguresAndReportsWhatItCantGet() throws Exception
    {
        ShadowMediaMetadataRetriever.addMetadata(Audio142392Test.asset("audio/beep.wav"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(Audio142392Test.asset("audio/beep.wav"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sounds");
        ShadowMediaMetadataRetriever.addMetadata(Audio142392Test.asset("audio/beep.wav"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");
        open();
        settle(() -> list().getAdapter().getItemCount() == 5);
        pick(0, R.string.audio_context_menu_track_info);
        assertEquals(Arrays.asList("Beep", "The Band", "Sounds", "2017", "A short beep"), trackInfo());

        pick(3, R.string.audio_context_menu_track_info);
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
        settle(() -> lookup.getStatus() == AsyncTask.Status.FINISHED);
        assertFalse(progress.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() == progress);

        // A bad status page: the item alone, and the page is not asked for again.
        server.chunkDelayMillis = 0;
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

    /** The message of the screen's confirm dialog, which is then answered with OK. */
    String confirm()
    {
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        String message = Audio142392Test.text(dialog.getWindow().getDecorView(), android.R.id.message);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    /** The sound that the screen hands SetRingtoneService: its title, folder and type. */
    String soundSet()
    {
        Intent intent = nextStarted();
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        AudioItem item = intent.getParcelableExtra("com.calvotia.rezpectordev.SetRingtoneService.AUDIO_ITEM");
        return item.title + " " + intent.getStringExtra("com.calvotia.rezpectordev.SetRingtoneService.AUDIO_FOLDER") + " "
                + intent.getIntExtra("com.calvotia.rezpectordev.SetRingtoneService.RINGTONE_TYPE", -1);
    }

    void allowWriteSettings(boolean allowed)
    {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Answers the screen's request for the storage permission, as the system's prompt does. */
    void answerStorageRequest(int requestCode, int result)
    {
        assertEquals(requestCode, shadowOf(screen).getLastRequestedPermission().requestCode);
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        shadowOf(screen).receiveResult(request, android.app.Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE })
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { result }));
    }

    @Test
    public void ringtoneNotificationAndAlarmGoThroughThePermissionStepsToSetRingtoneService() throws Exception
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        settle(() -> list().getAdapter().getItemCount() == 5);
        shadowOf(app).clearStartedServices();
        allowWriteSettings(false);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Ringtone: the write-settings screen, then the storage permission.
        pick(0, R.string.audio_context_menu_ringtone);
        assertEquals(app.getString(R.string.write_settings_permission_request), confirm());
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.calvotia.rezpectordev", settings.getDataString());
        allowWriteSettings(true);
        shadowOf(screen).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        assertNull(nextStarted());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        answerStorageRequest(1, PackageManager.PERMISSION_GRANTED);
        assertEquals("Beep null " + RingtoneManager.TYPE_RINGTONE, soundSet());

        // Notification: back from the settings screen without the permission, nothing is set;
        // with it, straight through.
        allowWriteSettings(false);
        pick(1, R.string.audio_context_menu_notification_sound);
        confirm();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_CANCELED, null);
        assertNull(nextStarted());
        allowWriteSettings(true);
        pick(1, R.string.audio_context_menu_notification_sound);
        assertEquals("Chime null " + RingtoneManager.TYPE_NOTIFICATION, soundSet());

        // Alarm after an earlier refusal: the explanation first; a refusal sets nothing.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        pick(2, R.string.audio_context_menu_alarm_sound);
        assertEquals(app.getString(R.string.file_save_permission_request), confirm());
        answerStorageRequest(3, PackageManager.PERMISSION_DENIED);
        assertNull(nextStarted());
        pick(2, R.string.audio_context_menu_alarm_sound);
        confirm();
        answerStorageRequest(3, PackageManager.PERMISSION_GRANTED);
        assertEquals("Sweep null " + RingtoneManager.TYPE_ALARM, soundSet());

        // A live stream is no sound, and nothing is set without external storage.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pick(3, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        pick(1, R.string.audio_context_menu_notification_sound);
        assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
    }

    @Test
    public void downloadCancelDeleteAndRestartFromATrackMenuReachTheCacheAndTheRowShowsTheStatus() throws Exception
    {
        open();
        settle(() -> list().getAdapter().getItemCount() == 5);
        // Assets and the live stream offer no download.
        assertFalse(trackMenu(0).contains(app.getString(R.string.audio_context_menu_download)));
        assertFalse(trackMenu(3).contains(app.getString(R.string.audio_context_menu_download)));

        pick(4, R.string.audio_context_menu_download);
        settle(() -> row(4, R.id.row_cache_status).equals("DOWNLOADED"));
        assertTrue(cache().isDownloaded(REMOTE));
        pick(4, R.string.audio_context_menu_delete_download);
        settle(() -> row(4, R.id.row_cache_status).equals("READY"));
        assertFalse(cache().isDownloaded(REMOTE));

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
    }
}
