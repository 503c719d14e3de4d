package com.calvotia.rezpectordev;

import static com.calvotia.rezpectordev.Audio142392Test.asset;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Audio142470 from the app's start: the launcher's entry opens it, and it drives its playlist
 * manager, AudioService, AudioCacheService and SetRingtoneService by intent and bind, with the remote
 * tracks and the live stream's server on the loopback stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio142470Test
{
    static final String STREAM = ShoutcastServer.url("/stream");
    static final String REMOTE = ShoutcastServer.url("/one.mp3");

    final Application app = RuntimeEnvironment.getApplication();
    final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    final List<Intent> binds = new ArrayList<>();
    ShoutcastServer server;
    ActivityController<Audio142470> controller;
    Audio142470 screen;
    int startId;

    @Before
    public void openTheScreenFromTheLauncher() throws Exception
    {
        server = new ShoutcastServer(ShoutcastServer.PORT);
        server.put("/Audio142470.m3u", "#EXTM3U\n#EXTINF:3,Remote One\n" + REMOTE + "\n");
        server.put("/one.mp3", new byte[40000]);
        // A file descriptor's data source is named by its offset, so the asset opened here and the
        // one the app opens are the same source.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        for (String asset : new String[] {"audio/beep.wav", "audio/chime.wav", "audio/sweep.wav"})
            ShadowMediaPlayer.addMediaInfo(asset(asset), new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The two binds that the screen makes, each answered by its service, as the system would.
        for (Intent bind : new Intent[] {new Intent("com.calvotia.rezpectordev.audio.action.START", null, app, AudioService.class),
                                         new Intent(app, AudioCacheService.class)})
        {
            ServiceController<? extends Service> service = Robolectric.buildService(
                    Class.forName(bind.getComponent().getClassName()).asSubclass(Service.class), bind).create();
            running.put(bind.getComponent().getClassName(), service);
            binds.add(bind);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.get().onBind(bind));
        }
        open();
    }

    @After
    public void closeServer() throws Exception
    {
        server.close();
    }

    /** The launcher, a tap on the screen's entry, the screen it starts and its list. */
    void open() throws Exception
    {
        if (controller != null)
            controller.pause().stop().destroy();
        HomeActivity home = AppStartTest.startHome();
        AppStartTest.clickEntry(home, home.getString(R.string.Audio142470_activity_title));
        controller = Robolectric.buildActivity(Audio142470.class, shadowOf(home).getNextStartedActivity()).setup();
        // Robolectric lists the start a second time, among those for a result.
        shadowOf(home).getNextStartedActivityForResult();
        screen = controller.get();
        settle(() -> (rows().getAdapter() != null) && (rows().getAdapter().getItemCount() == 5));
    }

    /** Runs the services that the app started, and the main looper, until the condition holds. */
    void settle(BooleanSupplier done) throws Exception
    {
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(10))
        {
            for (Intent intent = nextStarted(); intent != null; intent = nextStarted())
            {
                String name = intent.getComponent().getClassName();
                if (!running.containsKey(name))
                    running.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
                running.get(name).withIntent(intent).startCommand(0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            assertTrue("not settled", System.currentTimeMillis() < end);
        }
    }

    /** The next service that the app started; Robolectric lists the binds among them too. */
    Intent nextStarted()
    {
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService())
            if (binds.stream().noneMatch(intent::filterEquals))
                return intent;
        return null;
    }

    AudioService player()
    {
        return (AudioService) running.get(AudioService.class.getName()).get();
    }

    AudioCacheService cache()
    {
        return (AudioCacheService) running.get(AudioCacheService.class.getName()).get();
    }

    RecyclerView rows()
    {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    View row(int position)
    {
        RecyclerView rows = rows();
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 4000);
        return rows.getLayoutManager().findViewByPosition(position);
    }

    String row(int position, int id)
    {
        return Audio142392Test.text(row(position), id);
    }

    String text(int id)
    {
        return Audio142392Test.text(screen.getWindow().getDecorView(), id);
    }

    boolean shown(int id)
    {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    void click(int id) throws Exception
    {
        screen.findViewById(id).performClick();
        settle(() -> true);
    }

    void play(int position) throws Exception
    {
        row(position).performClick();
        settle(() -> player().isPlaying() && player().getPlaylist().getCurrentIndex() == position);
    }

    /** The titles of the track menu that a long press on the row opens. */
    List<String> trackMenu(int position)
    {
        assertTrue(row(position).performLongClick());
        ListView list = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            titles.add(list.getAdapter().getItem(i).toString());
        return titles;
    }

    /** Picks the entry of the row's track menu. */
    void pick(int position, int title)
    {
        int index = trackMenu(position).indexOf(app.getString(title));
        assertTrue(app.getString(title), index >= 0);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
    }

    @Test
    public void itsPlaylistShowsThroughItsManagerAndAScreenMadeWhileItLoadsWaitsForIt() throws Exception
    {
        assertEquals(Arrays.asList("Beep", "Chime", "Sweep", "Live stream", "Remote One"), Arrays.asList(row(0, R.id.row_title),
                row(1, R.id.row_title), row(2, R.id.row_title), row(3, R.id.row_title), row(4, R.id.row_title)));
        assertEquals("Audio library", screen.getSupportActionBar().getTitle());
        settle(() -> Audio142470_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);
        assertEquals(Integer.valueOf(1), server.requests.get("/Audio142470.m3u"));

        app.getSharedPreferences("com.calvotia.rezpectordev.Audio142470.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "LOADING").commit();
        Robolectric.buildActivity(Audio142470.class).setup();
        assertNull(nextStarted());
    }

    @Test
    public void aTapPlaysAndTheControlsFollowPausePlayNextPreviousAndStop() throws Exception
    {
        play(0);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals("Beep", text(R.id.track_title));
        assertEquals("Playing", row(0, R.id.row_state));
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(2000, seekBar.getMax());
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(seekBar.getProgress() >= 1000);

        // Paused, the elapsed time blinks; playing again, it stays.
        click(R.id.pause);
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(shown(R.id.time_current));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shown(R.id.time_current));
        click(R.id.play);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shown(R.id.time_current) && shown(R.id.pause));

        click(R.id.next);
        assertEquals("Chime", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Beep", text(R.id.track_title));
        shadowOf(screen).clickMenuItem(R.id.stop);
        settle(() -> player().isStopped());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));
    }

    /** The checked entries of the screen's shuffle and repeat submenus. */
    String checkedModes()
    {
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        screen.onPrepareOptionsMenu(menu);
        StringBuilder checked = new StringBuilder();
        for (int id : new int[] {R.id.shuffle_mode_on, R.id.shuffle_mode_off, R.id.repeat_mode_off, R.id.repeat_mode_single, R.id.repeat_mode_all})
            if (menu.findItem(id).isChecked())
                checked.append(app.getResources().getResourceEntryName(id)).append(' ');
        return checked.toString().trim();
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAndTheIndicatorsAreStoredAndReadBack() throws Exception
    {
        assertEquals("shuffle_mode_off repeat_mode_off", checkedModes());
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

    String sharedText()
    {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareFromTheMenuAndFromATrackMenuSendsTheTextTheScreenBuilds() throws Exception
    {
        // Nothing current: the app's name.
        shadowOf(screen).clickMenuItem(R.id.share);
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

    /** The info dialog's texts, the sections it hides left out; then it is closed with OK. */
    List<String> trackInfo() throws Exception
    {
        settle(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<String> texts = new ArrayList<>();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text})
        {
            TextView view = (TextView) dialog.findViewById(id);
            if (view.getVisibility() == View.VISIBLE)
                texts.add(view.getText().toString());
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Robolectric prepares a managed dialog only when it makes it: removed, it is made and
        // prepared again on the next showDialog, as the app expects of every showDialog.
        screen.removeDialog(2);
        assertNull(shadowOf(screen).getDialogById(3));
        return texts;
    }

    @Test
    public void trackInfoShowsAnAssetsTagsAndTheLiveStreamsFiguresAndReportsWhatItCantGet() throws Exception
    {
        ShadowMediaMetadataRetriever.addMetadata(asset("audio/beep.wav"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(asset("audio/beep.wav"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");
        pick(0, R.string.audio_context_menu_track_info);
        assertEquals(Arrays.asList("Beep", "The Band", "2017", "A short beep"), trackInfo());

        pick(3, R.string.audio_context_menu_track_info);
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

    /** Answers the screen's confirm dialog with OK; gives its message. */
    String confirm()
    {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = Audio142392Test.text(dialog.getWindow().getDecorView(), android.R.id.message);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return message;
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
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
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

    @Test
    public void ringtoneNotificationAndAlarmGoThroughThePermissionStepsToSetRingtoneService() throws Exception
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(false);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Ringtone: the write-settings screen, then the storage permission.
        pick(0, R.string.audio_context_menu_ringtone);
        assertEquals(app.getString(R.string.write_settings_permission_request), confirm());
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.calvotia.rezpectordev", settings.getDataString());
        allowWriteSettings(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertNull(nextStarted());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        answerStorageRequest(1, PackageManager.PERMISSION_GRANTED);
        assertEquals("Beep null " + RingtoneManager.TYPE_RINGTONE, soundSet());

        // Notification, with both granted: straight through.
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

        // A live stream is no sound.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pick(3, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadCancelDeleteAndRestartFromATrackMenuReachTheCacheAndTheRowShowsTheStatus() throws Exception
    {
        // Assets and the live stream offer no download.
        assertFalse(trackMenu(0).contains(app.getString(R.string.audio_context_menu_download)));
        assertFalse(trackMenu(3).contains(app.getString(R.string.audio_context_menu_download)));

        pick(4, R.string.audio_context_menu_download);
        settle(() -> row(4, R.id.row_cache_status).equals("DOWNLOADED"));
        assertTrue(cache().isDownloaded(REMOTE));
        pick(4, R.string.audio_context_menu_delete_download);
        settle(() -> row(4, R.id.row_cache_status).equals("READY"));
        assertFalse(cache().isDownloaded(REMOTE));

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
    }

    @Test
    public void upReturnsToTheLauncher()
    {
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
