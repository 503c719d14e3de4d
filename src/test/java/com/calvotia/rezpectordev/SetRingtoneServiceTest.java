/*
 * Checks that SetRingtoneService turns an asset, a URL track and a local file into media-store
 * entries that become the default ringtone, notification and alarm sounds, and that it broadcasts
 * RINGTONE_SET for each and ERROR for a missing asset. MediaStoreDouble answers for the media
 * store: each insert appends a row whose id is its 1-based position, and content lives in cache
 * files named by that id. set() runs each request to completion and then delivers its broadcasts,
 * so the assertions see every result in order.
 */
package com.calvotia.rezpectordev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
    /** The device's media store, as far as the service and RingtoneManager use it. */
    public static class MediaStoreDouble extends ContentProvider
    {
        /**
         * Row i holds the values of insert i+1; nothing is merged or removed, so the final count
         * of 3 shows that the failed item inserted nothing.
         */
        final List<ContentValues> rows = new ArrayList<>();

        File file(Uri uri)
        {
            return new File(getContext().getCacheDir(), "media" + ContentUris.parseId(uri));
        }

        @Override
        public Uri insert(Uri uri, ContentValues values)
        {
            rows.add(values);
            // The id is the size after adding, so the first insert gets 1 and the second gets 2,
            // which is what parseId == i + 1 relies on.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri)
        {
            // Looks up the row by id - 1 and returns the MIME type the service stored; an id with
            // no row throws IndexOutOfBoundsException.
            return rows.get((int)ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
        {
            // parseMode turns the mode string into flags, so "w" creates or truncates the cache
            // file, while reading a file never written throws FileNotFoundException.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public boolean onCreate()
        {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
        {
            // Gives no cursor, and update and delete below change nothing and report 0 rows.
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args)
        {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args)
        {
            return 0;
        }
    }

    final Application app = RuntimeEnvironment.getApplication();

    /** Starts the service as a screen's track menu does. */
    void set(AudioItem item, String folder, int type)
    {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.calvotia.rezpectordev.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.calvotia.rezpectordev.SetRingtoneService.AUDIO_FOLDER", folder);
        intent.putExtra("com.calvotia.rezpectordev.SetRingtoneService.RINGTONE_TYPE", type);
        app.startService(intent);
        // startService only records the intent under Robolectric; this takes it back, creates the
        // service and runs its handler on the test thread, so the work is done before set returns.
        Robolectric.buildIntentService(SetRingtoneService.class, shadowOf(app).getNextStartedService())
                .create().handleIntent();
        // Broadcasts sent by the service wait on the main looper; without idling, the receiver
        // would not have run yet when heard is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    byte[] read(InputStream in) throws Exception
    {
        // Closes the stream it was given even when reading throws.
        try (InputStream stream = in)
        {
            return stream.readAllBytes();
        }
    }

    @Test
    public void makesTracksTheDefaultSoundsAndReportsAMissingOne() throws Exception
    {
        MediaStoreDouble media = Robolectric.setupContentProvider(MediaStoreDouble.class, "media");
        List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.calvotia.rezpectordev.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.calvotia.rezpectordev.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Keeps only the action's last segment, for example "…SetRingtoneService.ERROR"
                // becomes "ERROR".
                heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);

        byte[] beep = read(app.getAssets().open("audio/beep.wav"));
        byte[] chime = read(app.getAssets().open("audio/chime.wav"));
        // Binds PORT because ShoutcastServer.url builds the track URL with that port.
        ShoutcastServer server = new ShoutcastServer(ShoutcastServer.PORT);
        File file = new File(app.getFilesDir(), "alarm.wav");
        try
        {
            server.put("/bell.wav", chime);
            // The file gets the beep bytes, so the alarm is expected to match beep, as the sounds
            // array below shows.
            Files.write(file.toPath(), beep);
            set(new AudioItem("Beep", "beep.wav", null, AudioItem.Type.ASSET), "audio", RingtoneManager.TYPE_RINGTONE);
            set(new AudioItem("Bell", ShoutcastServer.url("/bell.wav"), null, AudioItem.Type.URL), null,
                    RingtoneManager.TYPE_NOTIFICATION);
            set(new AudioItem("Alarm", file.getPath(), null, AudioItem.Type.FILE), null, RingtoneManager.TYPE_ALARM);
        }
        finally
        {
            // Frees the port even if a set throws; only the URL track needs the server.
            server.close();
        }
        set(new AudioItem("Gone", "gone.wav", null, AudioItem.Type.ASSET), "audio", RingtoneManager.TYPE_RINGTONE);
        // Three successes in call order, then the error for gone.wav, which is absent from the
        // assets.
        assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET", "ERROR"), heard);

        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        byte[][] sounds = {beep, chime, beep};
        for (int i = 0; i < 3; i++)
        {
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            // The sets ran as ringtone, notification, alarm, so default i points to row i + 1.
            assertEquals(i + 1, ContentUris.parseId(uri));
            assertArrayEquals(sounds[i], read(app.getContentResolver().openInputStream(uri)));
            assertEquals(true, media.rows.get(i).getAsBoolean(flags[i]));
            assertEquals("audio/x-wav", media.rows.get(i).getAsString(MediaStore.MediaColumns.MIME_TYPE));
        }
        // Only the first row's relative path is checked.
        assertEquals("Ringtones", media.rows.get(0).getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals(3, media.rows.size());
    }
}
