/*
 * The base that the screen tests share for AndromoActivity subclasses. Before each test it starts
 * the server, maps asset file descriptors to stable media sources with known lengths, and prepares
 * AudioService and AudioCacheService to answer binds. open() reaches the screen the way a user
 * does, through HomeActivity. settle() is the pump behind almost every step: it runs the services
 * the app started via run(), idles the main looper and repeats until a condition holds. The
 * running map keeps one controller per service class name, shared by bindable() and run(), so a
 * bind and any later starts reach the same instance; the two scenario methods at the end build on
 * every helper above.
 */
package com.calvotia.rezpectordev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * What the screen tests share: the screen opened from the app's start (the launcher, a tap on its
 * entry), the services it starts and binds run as the system runs them, the remote tracks and the
 * live stream's server on the loopback stand-in, and the steps a person takes on the screen.
 */
abstract class ScreenTestBase<A extends AndromoActivity>
{
    /**
     * The live stream's URL, for subclasses that use it.
     */
    static final String STREAM = ShoutcastServer.url("/stream");

    /**
     * Also names the remote M3U path in serve(), so each screen fetches its own list.
     */
    final Class<A> type;
    /** The string id of the launcher entry that opens the screen. */
    final int entry;
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, one controller for each service.
     */
    final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Bind intents, which nextStarted() drops because a bind starts nothing.
     */
    final List<Intent> binds = new ArrayList<>();
    ShoutcastServer server;
    ActivityController<A> controller;
    A screen;
    /**
     * Raised on every start, so each startCommand gets a fresh id.
     */
    int startId;

    ScreenTestBase(Class<A> type, int entry)
    {
        this.type = type;
        this.entry = entry;
    }

    @Before
    public void startTheServerAndTheServices() throws Exception
    {
        server = new ShoutcastServer(ShoutcastServer.PORT);
        // A file descriptor's data source is named by its offset, so the asset opened here and the
        // one the app opens are the same source.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        // Each asset gets a length of 2000 ms, which is why the screen tests show a total of 0:02
        // for these tracks.
        for (String asset : new String[] { "audio/beep.wav", "audio/chime.wav", "audio/sweep.wav" })
            ShadowMediaPlayer.addMediaInfo(asset(asset), new ShadowMediaPlayer.MediaInfo(2000, 0));
        // The intents the screen binds with; AudioService is bound with its START action, so the
        // stored intent must carry that action to match.
        bindable(new Intent("com.calvotia.rezpectordev.audio.action.START", null, app, AudioService.class));
        bindable(new Intent(app, AudioCacheService.class));
    }

    @After
    public void closeServer() throws Exception
    {
        server.close();
    }

    static DataSource asset(String path) throws Exception
    {
        AssetFileDescriptor descriptor = RuntimeEnvironment.getApplication().getAssets().openFd(path);
        DataSource source = DataSource.toDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        // The descriptor is closed once the DataSource is made; the source is named by offset, so
        // closing it does not matter to the lookup.
        descriptor.close();
        return source;
    }

    /** The screen's remote playlist on the stand-in: one remote track, "Remote One", of this size and length. */
    void serve(String path, int bytes, int millis)
    {
        String url = ShoutcastServer.url(path);
        // The EXTINF length is whole seconds by integer division, so for example 2500 ms is
        // written as 2.
        server.put("/" + type.getSimpleName() + ".m3u", "#EXTM3U\n#EXTINF:" + (millis / 1000) + ",Remote One\n" + url + "\n");
        server.put(path, new byte[bytes]);
        // The media info under the track's URL gives the player its length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(millis, 0));
    }

    /** The service answers the screen's bind intent, as the system would, with one instance. */
    void bindable(Intent bind) throws Exception
    {
        ServiceController<? extends Service> service = Robolectric.buildService(
                Class.forName(bind.getComponent().getClassName()).asSubclass(Service.class), bind).create();
        running.put(bind.getComponent().getClassName(), service);
        binds.add(bind);
        // Makes bindService on this intent hand back this instance's own binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.get().onBind(bind));
    }

    AudioService player()
    {
        // Found through the map that bindable() filled, so it is the same instance the screen is
        // bound to.
        return (AudioService) running.get(AudioService.class.getName()).get();
    }

    AudioCacheService cache()
    {
        return (AudioCacheService) running.get(AudioCacheService.class.getName()).get();
    }

    /** From the app's start: the launcher, a tap on the screen's entry, the screen it starts and its list. */
    void open() throws Exception
    {
        // Any earlier screen is taken through pause, stop and destroy first, so reopening leaves
        // only one live screen.
        if (controller != null)
            controller.pause().stop().destroy();
        HomeActivity home = AppStartTest.startHome();
        AppStartTest.clickEntry(home, home.getString(entry));
        // The activity that the launcher tap started, created and taken through its setup
        // lifecycle.
        controller = Robolectric.buildActivity(type, shadowOf(home).getNextStartedActivity()).setup();
        // Robolectric lists the start a second time, among those for a result.
        shadowOf(home).getNextStartedActivityForResult();
        screen = controller.get();
        // The screens hold five rows, and rows 0 to 4 are used below; the list is ready only when
        // its adapter has them all.
        settle(() -> (list().getAdapter() != null) && (list().getAdapter().getItemCount() == 5));
    }

    /**
     * Runs the services that the app started, as the system would, and the main looper, until the
     * condition holds.
     */
    void settle(BooleanSupplier done) throws Exception
    {
        // No loop condition: it ends by returning or with the "not settled" failure after ten
        // seconds.
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(10))
        {
            // Drains every pending start before idling the looper, because a service can start
            // further services while it runs.
            for (Intent intent = nextStarted(); intent != null; intent = nextStarted())
                run(intent);
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            assertTrue("not settled", System.currentTimeMillis() < end);
        }
    }

    /**
     * The next service that the app started and that has not run yet. Robolectric lists a bind
     * among the started services too; a bind starts nothing.
     */
    Intent nextStarted()
    {
        // Each call consumes a started intent; bind intents are matched with filterEquals and
        // dropped as well.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService())
            if (binds.stream().noneMatch(intent::filterEquals))
                return intent;
        return null;
    }

    /** Hands the started intent to its service, made on its first start, as the system would. */
    void run(Intent intent) throws Exception
    {
        String name = intent.getComponent().getClassName();
        // The first start of a service builds and creates it with that intent; later starts reuse
        // the same instance.
        if (!running.containsKey(name))
            running.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
        running.get(name).withIntent(intent).startCommand(0, ++startId);
    }

    RecyclerView list()
    {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    View row(int position)
    {
        RecyclerView list = list();
        // Forces a 480 by 4000 pixel measure and layout, because findViewByPosition finds only
        // rows that have been laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** The row's title, player state and cache status. */
    String row(int position, int id)
    {
        return text(row(position), id);
    }

    static String text(View parent, int id)
    {
        // The view must be a TextView, or the cast fails.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    String text(int id)
    {
        return text(screen.getWindow().getDecorView(), id);
    }

    void click(int id) throws Exception
    {
        screen.findViewById(id).performClick();
        // A condition that always holds gives exactly one pass of services and looper.
        settle(() -> true);
    }

    /** Plays the row's track with a tap. */
    void play(int position) throws Exception
    {
        row(position).performClick();
        // A tap counts as done only once the player is playing that row's index.
        settle(() -> player().isPlaying() && (player().getPlaylist().getCurrentIndex() == position));
    }

    /**
     * The remote track of row 4, at the path: a download that answers 404 shows ERROR, as the cache
     * holds it; served, "Download" downloads it and plays nothing, and the screen opened again from
     * the launcher shows it DOWNLOADED.
     */
    void downloadAfterA404(String path, int bytes) throws Exception
    {
        String uri = ShoutcastServer.url(path);
        // The file is taken off the server so that the first download gets a 404.
        server.remove(path);
        pick(4, R.string.audio_context_menu_download);
        // Waits for both the cache's status and the row's text, so that the screen has caught up
        // with the service.
        settle(() -> cache().getStatus(uri) == CacheItem.CacheStatus.ERROR && row(4, R.id.row_cache_status).equals("ERROR"));
        server.put(path, new byte[bytes]);
        pick(4, R.string.audio_context_menu_download);
        settle(() -> row(4, R.id.row_cache_status).equals("DOWNLOADED"));
        assertTrue(cache().isDownloaded(uri));
        // A download must not start playback.
        assertFalse(player().isPlaying());
        // Reopened from the launcher, the row must show DOWNLOADED again from the cache, not from
        // the earlier screen.
        open();
        assertEquals("DOWNLOADED", row(4, R.id.row_cache_status));
    }

    /** The titles of the track menu that a long press on the row opens. */
    List<String> trackMenu(int position)
    {
        // The long press must be handled, and it opens the menu as the latest dialog.
        assertTrue(row(position).performLongClick());
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < entries.getCount(); i++)
            titles.add(entries.getAdapter().getItem(i).toString());
        return titles;
    }

    /** Picks the entry of the row's track menu. */
    void pick(int position, int title)
    {
        int index = trackMenu(position).indexOf(app.getString(title));
        // The message names the missing entry when the menu lacks it.
        assertTrue(app.getString(title), index >= 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
    }

    /** The checked entries of the screen's shuffle and repeat submenus. */
    String checkedModes()
    {
        // Rebuilt and idled first, so the checked states reflect the current modes.
        screen.supportInvalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        StringBuilder checked = new StringBuilder();
        // Gives entry names in a fixed order, for example "shuffle_mode_off repeat_mode_all".
        for (int id : new int[] { R.id.shuffle_mode_on, R.id.shuffle_mode_off, R.id.repeat_mode_off, R.id.repeat_mode_single, R.id.repeat_mode_all })
            if (menu.findItem(id).isChecked())
                checked.append(app.getResources().getResourceEntryName(id)).append(' ');
        return checked.toString().trim();
    }

    /** The text of the share that the screen started last. */
    String sharedText()
    {
        // Consumes the screen's next started activity, which must be a send.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The info dialog's texts, the sections it hides left out; then it is closed with OK. */
    List<String> trackInfo() throws Exception
    {
        // Waits for a support AlertDialog that is showing, since the dialog can appear only after
        // the player answers.
        settle(() -> (ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog)
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> texts = new ArrayList<>();
        for (int id : new int[] { R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text })
        {
            TextView view = (TextView) dialog.findViewById(id);
            // Hidden sections are left out, so the list's length shows which sections the track
            // has.
            if (view.getVisibility() == View.VISIBLE)
                texts.add(view.getText().toString());
        }
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Robolectric prepares a managed dialog only when it makes it: removed, it is made and
        // prepared again on the next showDialog, as the app expects of every showDialog.
        screen.removeDialog(2);
        return texts;
    }

    /** The message of the screen's confirm dialog, which is then answered with OK. */
    String confirm() throws Exception
    {
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The message is read before OK is clicked, while the dialog is still there.
        String message = text(dialog.getWindow().getDecorView(), android.R.id.message);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the looper so the screen's reaction to OK runs before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    /** The sound that the screen hands SetRingtoneService: its title, folder and type. */
    String soundSet()
    {
        Intent intent = nextStarted();
        // Requires the next started service to be SetRingtoneService, so any other start in
        // between fails here.
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        AudioItem item = intent.getParcelableExtra("com.calvotia.rezpectordev.SetRingtoneService.AUDIO_ITEM");
        // Formatted as title, folder and type joined by spaces; a null folder prints as "null", as
        // the checks below expect.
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
        // The request code shows which sound the screen asked for: 1 for the ringtone and 3 for
        // the alarm in the steps below.
        assertEquals(requestCode, shadowOf(screen).getLastRequestedPermission().requestCode);
        // The permission prompt is recorded as an activity started for a result; it is answered
        // with that same intent.
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        shadowOf(screen).receiveResult(request, android.app.Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE })
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { result }));
    }

    /**
     * Ringtone, notification and alarm from the track menu, the storage mounted: each goes
     * through the write-settings screen and the storage permission as they are missing, refused or
     * granted, and ends at SetRingtoneService; a live stream and missing storage set nothing.
     */
    void setSoundsThroughThePermissionSteps() throws Exception
    {
        // Both permissions start refused, so the first pick goes through both prompts.
        allowWriteSettings(false);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Ringtone: the write-settings screen, then the storage permission.
        pick(0, R.string.audio_context_menu_ringtone);
        assertEquals(app.getString(R.string.write_settings_permission_request), confirm());
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The settings screen is opened for this app's own package.
        assertEquals("package:com.calvotia.rezpectordev", settings.getDataString());
        allowWriteSettings(true);
        shadowOf(screen).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        // Returning from settings with write access granted still sets nothing while the storage
        // permission is unanswered.
        assertNull(nextStarted());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        answerStorageRequest(1, PackageManager.PERMISSION_GRANTED);
        assertEquals("Beep null " + RingtoneManager.TYPE_RINGTONE, soundSet());

        // Notification: back from the settings screen without the permission, nothing is set;
        // with it, straight through.
        allowWriteSettings(false);
        pick(1, R.string.audio_context_menu_notification_sound);
        confirm();
        // Cancelled from the settings screen with the access still refused, nothing is started.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_CANCELED, null);
        assertNull(nextStarted());
        allowWriteSettings(true);
        pick(1, R.string.audio_context_menu_notification_sound);
        assertEquals("Chime null " + RingtoneManager.TYPE_NOTIFICATION, soundSet());

        // Alarm after an earlier refusal: the explanation first; a refusal sets nothing.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Once the rationale is due, the screen shows its explanation before it asks again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        pick(2, R.string.audio_context_menu_alarm_sound);
        assertEquals(app.getString(R.string.file_save_permission_request), confirm());
        // The refusal is answered under code 3, and nothing is started.
        answerStorageRequest(3, PackageManager.PERMISSION_DENIED);
        assertNull(nextStarted());
        pick(2, R.string.audio_context_menu_alarm_sound);
        confirm();
        answerStorageRequest(3, PackageManager.PERMISSION_GRANTED);
        assertEquals("Sweep null " + RingtoneManager.TYPE_ALARM, soundSet());

        // A live stream is no sound, and nothing is set without external storage.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Row 3 holds the live stream in these screens.
        pick(3, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        // With the storage removed, even a granted permission sets nothing, and a toast says why.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        pick(1, R.string.audio_context_menu_notification_sound);
        assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
    }

    /** A tap on row 0 plays it; the controls, the rows and the elapsed time follow pause, play, next, previous and stop. */
    void playPauseNextPreviousAndStop() throws Exception
    {
        play(0);
        assertEquals("Beep", text(R.id.track_title));
        // The 2000 ms length registered for the asset, shown as minutes and seconds.
        assertEquals("0:02", text(R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(2000, seekBar.getMax());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("Playing", row(0, R.id.row_state));
        // Moving the looper's clock one second forward advances the shadow player, so the elapsed
        // time reads 0:01 and the seek bar is at least 1000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(seekBar.getProgress() >= 1000);

        // Paused, the elapsed time blinks; playing again, it stays.
        click(R.id.pause);
        settle(() -> player().isPaused());
        assertEquals("Paused", row(0, R.id.row_state));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View elapsed = screen.findViewById(R.id.time_current);
        // While paused, the elapsed time flips its visibility every 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, elapsed.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, elapsed.getVisibility());
        click(R.id.play);
        settle(() -> player().isPlaying());
        // Playing again, it stays visible after the same 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, elapsed.getVisibility());

        click(R.id.next);
        settle(() -> player().isPlaying() && player().getCurrentItem().title.equals("Chime"));
        assertEquals("Chime", text(R.id.track_title));
        // Only the playing row shows a state; the row that was left is cleared.
        assertEquals("", row(0, R.id.row_state));
        assertEquals("Playing", row(1, R.id.row_state));
        click(R.id.prev);
        settle(() -> player().isPlaying() && player().getCurrentItem().title.equals("Beep"));

        // Stop is a menu item, not a button, so it is clicked through the menu.
        shadowOf(screen).clickMenuItem(R.id.stop);
        settle(() -> player().isStopped());
        // After a stop, the title clears and the time and the seek bar return to zero, while the
        // row keeps a Stopped state.
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, seekBar.getProgress());
        assertEquals("Stopped", row(0, R.id.row_state));
    }
}
