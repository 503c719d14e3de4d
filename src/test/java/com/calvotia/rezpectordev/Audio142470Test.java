package com.calvotia.rezpectordev;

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
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Audio142470 opened from the launcher, with the services it starts run as the system would. */
@RunWith(RobolectricTestRunner.class)
public class Audio142470Test
{
    static final String REMOTE = ShoutcastServer.url("/one.mp3");

    final Application app = RuntimeEnvironment.getApplication();
    final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    final List<Intent> binds = new ArrayList<>();
    ShoutcastServer server;
    ActivityController<Audio142470> controller;
    Audio142470 screen;
    AudioService audio;
    AudioCacheService cache;
    int startId;

    @Before
    public void openTheScreenFromTheLauncher() throws Exception
    {
        server = new ShoutcastServer(ShoutcastServer.PORT);
        server.put("/Audio142470.m3u", "#EXTM3U\n#EXTINF:9,Remote One\n" + REMOTE + "\n");
        server.put("/one.mp3", new byte[20000]);
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        for (String asset : new String[] {"audio/beep.wav", "audio/chime.wav", "audio/sweep.wav"})
        {
            AssetFileDescriptor fd = app.getAssets().openFd(asset);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
                    new ShadowMediaPlayer.MediaInfo(65000, 0));
            fd.close();
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new ShadowMediaPlayer.MediaInfo(9000, 0));
        audio = bindable(new Intent("com.calvotia.rezpectordev.audio.action.START", null, app, AudioService.class));
        cache = bindable(new Intent(app, AudioCacheService.class));

        HomeActivity home = AppStartTest.startHome();
        AppStartTest.clickEntry(home, home.getString(R.string.Audio142470_activity_title));
        controller = Robolectric.buildActivity(Audio142470.class, shadowOf(home).getNextStartedActivity()).setup();
        screen = controller.get();
        settle(() -> rows() == 5);
    }

    @After
    public void closeServer() throws Exception
    {
        server.close();
    }

    /** A service that the screen binds with this intent, created so that binding hands over this instance. */
    @SuppressWarnings("unchecked")
    <S extends Service> S bindable(Intent intent) throws Exception
    {
        ServiceController<? extends Service> controller = Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class)).create();
        running.put(intent.getComponent().getClassName(), controller);
        binds.add(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), controller.get().onBind(intent));
        return (S) controller.get();
    }

    /** Hands each intent that the app started to its service, one instance per service. */
    void runStartedServices() throws Exception
    {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null)
        {
            // a bind: bindable hands over the instance
            if (binds.stream().anyMatch(intent::filterEquals))
                continue;
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = running.get(name);
            if (controller == null)
            {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                running.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Runs the started services and the main thread until the condition holds. */
    void settle(BooleanSupplier condition) throws Exception
    {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10))
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            runStartedServices();
            ShadowLooper.idleMainLooper();
        }
    }

    int rows()
    {
        RecyclerView.Adapter<?> adapter = screen.recyclerView.getAdapter();
        return (adapter == null) ? 0 : adapter.getItemCount();
    }

    View row(int position)
    {
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        screen.recyclerView.scrollToPosition(position);
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        return screen.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    String text(View parent, int id)
    {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The track menu that a long press on the row brings up, as the screen builds it. */
    ContextMenuBuilder trackMenu(int position)
    {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        return menu;
    }

    List<String> entries(int position)
    {
        ContextMenuBuilder menu = trackMenu(position);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
            titles.add(menu.getItem(i).getTitle().toString());
        return titles;
    }

    /** Picks the entry with this title from the row's track menu. */
    void pick(int position, int title)
    {
        ContextMenuBuilder menu = trackMenu(position);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().equals(screen.getString(title)))
            {
                assertTrue(screen.onContextItemSelected(menu.getItem(i)));
                return;
            }
        throw new AssertionError("no " + screen.getString(title));
    }

    void click(int id) throws Exception
    {
        screen.findViewById(id).performClick();
        runStartedServices();
        ShadowLooper.idleMainLooper();
    }

    String shown(int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void itsPlaylistShowsExpandedThroughItsManager() throws Exception
    {
        String[] titles = {"Beep", "Chime", "Sweep", "Live stream", "Remote One"};
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], text(row(i), R.id.row_title));
        settle(() -> Audio142470_PlaylistManager.getStatus(app) == PlaylistStatus.SAVED);

        // Opened again while its manager is still loading, the screen waits for that load.
        app.getSharedPreferences("com.calvotia.rezpectordev.Audio142470.PlaylistManager", 0).edit()
                .putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        Robolectric.buildActivity(Audio142470.class, new Intent(app, Audio142470.class)).setup();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; )
            assertFalse(started.getAction(), started.getComponent().getClassName().endsWith("PlaylistManager"));
    }

    @Test
    public void aTapPlaysAndTheControlsFollowThePlayer() throws Exception
    {
        row(1).performClick();
        settle(() -> audio.isPlaying());
        assertEquals("Chime", shown(R.id.track_title));
        assertEquals("Playing", text(row(1), R.id.row_state));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(65000, seekBar.getMax());
        assertEquals("1:05", shown(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("0:02", shown(R.id.time_current));
        assertTrue(seekBar.getProgress() >= 2000 && seekBar.getProgress() < 3000);

        // Paused, the elapsed time blinks; playing again, it stays.
        click(R.id.pause);
        assertTrue(audio.isPaused());
        View elapsed = screen.findViewById(R.id.time_current);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, elapsed.getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, elapsed.getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        click(R.id.play);
        assertTrue(audio.isPlaying());
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, elapsed.getVisibility());

        click(R.id.next);
        settle(() -> audio.isPlaying() && "Sweep".equals(shown(R.id.track_title)));
        click(R.id.prev);
        settle(() -> audio.isPlaying() && "Chime".equals(shown(R.id.track_title)));
        shadowOf(screen).clickMenuItem(R.id.stop);
        runStartedServices();
        ShadowLooper.idleMainLooper();
        assertTrue(audio.isStopped());
        assertEquals("0:00", shown(R.id.time_current));
        assertEquals("", shown(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAndTheIndicatorsAreStoredAndReadBack() throws Exception
    {
        SharedPreferences modes = app.getSharedPreferences("com.calvotia.rezpectordev.AudioActivity", 0);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        String[] stored = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        for (int i = 0; i < 3; i++)
        {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(stored[i], modes.getString("REPEAT_MODE", null));
        }
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", modes.getString("PLAYLIST_MODE", null));

        // The menu shows the stored modes, and so does the screen opened again.
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        screen.finish();
        screen = Robolectric.buildActivity(Audio142470.class, new Intent(app, Audio142470.class)).setup().get();
        settle(() -> rows() == 5);
        row(0).performClick();
        settle(() -> audio.isPlaying());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
    }

    /** The text of the share that the screen started last. */
    String shared()
    {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareFromTheMenuAndFromATracksMenuSendsTheTextTheScreenBuilds() throws Exception
    {
        AudioItem beep = audio.getPlaylist().getItem(0);
        beep.artist = "Artist";
        beep.album = "Album";
        beep.year = "2001";
        // Nothing played nor chosen yet: the app's name.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Rezpector", shared());
        // A track's own: album before artist, and the address of a remote track.
        pick(0, R.string.audio_context_menu_share);
        assertEquals("Listening to Beep (Album, Artist, 2001)", shared());
        beep.album = null;
        pick(0, R.string.audio_context_menu_share);
        assertEquals("Listening to Beep (Artist, 2001)", shared());
        pick(4, R.string.audio_context_menu_share);
        assertEquals("Listening to Remote One " + REMOTE, shared());
        // Playing: what the player names, and the address of a remote track.
        row(4).performClick();
        settle(() -> audio.isPlaying());
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Remote One " + REMOTE, shared());
    }

    View infoRow(int id)
    {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    /** Closes the dialog on show with its positive button. */
    void confirm()
    {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Asks for a row's track info and waits for the info dialog. */
    void trackInfo(int position) throws Exception
    {
        if (screen.showingTrackInfo)
        {
            confirm();
            // Robolectric's showDialog prepares a managed dialog only when it creates it.
            screen.removeDialog(2);
        }
        assertFalse(screen.showingTrackInfo);
        pick(position, R.string.audio_context_menu_track_info);
        settle(() -> screen.showingTrackInfo);
        assertNull(screen.trackInfoTask);
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void trackInfoShowsTagsAndStreamFiguresAndSkipsABadStatusPage() throws Exception
    {
        AssetFileDescriptor fd = app.getAssets().openFd("audio/beep.wav");
        DataSource beep = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(beep, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Beeper");
        ShadowMediaMetadataRetriever.addMetadata(beep, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        fd.close();
        trackInfo(0);
        assertEquals("Beeper", text(infoRow(R.id.scrollview), R.id.artist_text));
        assertEquals("1999", text(infoRow(R.id.scrollview), R.id.year_text));
        assertEquals(View.GONE, infoRow(R.id.album_text).getVisibility());
        assertEquals("A short beep", text(infoRow(R.id.scrollview), R.id.description_text));

        trackInfo(3);
        assertEquals("Live stream\n\nLive Song", text(infoRow(R.id.scrollview), R.id.title_text));
        assertEquals("Status: on the air\nListeners: 3 (2 unique)\nPeak listeners: 7\nMax listeners: 100\nBitrate: 128 kbps",
                text(infoRow(R.id.scrollview), R.id.shoutcast_text));
        assertEquals(View.GONE, infoRow(R.id.artist_text).getVisibility());

        // A bad status page is remembered: the next lookup shows the track alone, with no fetch.
        server.statusPage = "";
        trackInfo(3);
        assertEquals(View.GONE, infoRow(R.id.shoutcast_text).getVisibility());
        trackInfo(3);
        assertEquals("Live stream", text(infoRow(R.id.scrollview), R.id.title_text));
        assertEquals(2, (int) server.requests.get("/7.html"));

        // With nothing to look up, the failure toast.
        confirm();
        screen.showDialog(3);
        ShadowLooper.idleMainLooper();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
    }

    /** Grants the permission that the screen asked for last, through the system's answer. */
    void grant(int requestCode)
    {
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(requestCode, request.requestCode);
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(names));
        shadowOf(app).grantPermissions(names);
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_GRANTED}));
    }

    @Test
    public void soundsGoThroughThePermissionStepsToSetRingtoneService() throws Exception
    {
        SetRingtoneServiceTest.MediaStoreDouble media = Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreDouble.class, "media");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        ShadowAppOpsManager ops = shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE));

        // Ringtone: the write-settings screen first, then the storage permission.
        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        pick(0, R.string.audio_context_menu_ringtone);
        confirm();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        grant(1);
        settle(() -> media.rows.size() == 1);

        // Notification: both granted, straight to the service.
        pick(1, R.string.audio_context_menu_notification_sound);
        settle(() -> media.rows.size() == 2);

        // Alarm: the storage permission withdrawn, its rationale first.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        pick(2, R.string.audio_context_menu_alarm_sound);
        confirm();
        grant(3);
        settle(() -> media.rows.size() == 3);
        String[] types = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int i = 0; i < 3; i++)
            assertTrue(media.rows.get(i).getAsBoolean(types[i]));

        // A live stream is refused.
        pick(3, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadCancelDeleteAndRestartReachTheCacheAndTheRowShowsTheStatus() throws Exception
    {
        assertTrue(entries(4).containsAll(Arrays.asList("Download and play", "Download", "Play")));
        assertFalse(entries(3).contains("Download"));
        pick(4, R.string.audio_context_menu_download);
        settle(() -> "DOWNLOADED".equals(text(row(4), R.id.row_cache_status)));
        assertTrue(new File(cache.getFilePath(REMOTE)).exists());

        pick(4, R.string.audio_context_menu_delete_download);
        settle(() -> "READY".equals(text(row(4), R.id.row_cache_status)));
        assertFalse(cache.isDownloaded(REMOTE));

        server.put("/one.mp3", new byte[400000]);
        server.chunkDelayMillis = 100;
        pick(4, R.string.audio_context_menu_download_and_play);
        settle(() -> "DOWNLOADING".equals(text(row(4), R.id.row_cache_status)));
        pick(4, R.string.audio_context_menu_cancel_download);
        settle(() -> "CANCELLED".equals(text(row(4), R.id.row_cache_status)));

        cache.setProgress(REMOTE, 4000);
        assertTrue(entries(4).containsAll(Arrays.asList("Resume", "Restart")));
        pick(4, R.string.audio_context_menu_restart);
        assertEquals(0, cache.getCacheItem(REMOTE).progress);

        // Back on the screen, the list syncs with the cache: a cached file gone is no longer counted.
        server.chunkDelayMillis = 0;
        pick(4, R.string.audio_context_menu_download);
        settle(() -> cache.isDownloaded(REMOTE));
        assertTrue(new File(cache.getFilePath(REMOTE)).delete());
        controller.pause().stop().restart().resume();
        settle(() -> !cache.isDownloaded(REMOTE));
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
