/*
 * Does its work on the IntentService worker thread, one intent at a time. onHandleIntent reads the
 * track, folder and sound type from the extras. store opens the track's sound, copies it into
 * shared storage and registers it, returning the media store's uri, which onHandleIntent then
 * makes the default for that type. An IOException anywhere in reading, copying or registering
 * turns the broadcast into ERROR, so listeners must handle both actions. store picks its write
 * path by platform level: from API 29 through the media store with a relative path, before that by
 * writing a file into the public directory and inserting its path.
 */
package com.calvotia.rezpectordev;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the device's default ringtone, notification or alarm sound: it writes the track's
 * sound to the shared storage's folder for that type, registers it with the media store and sets
 * it with RingtoneManager, then broadcasts RINGTONE_SET, or ERROR when it can't. The screens have
 * checked the storage, the permissions and that the track is no live stream.
 */
public class SetRingtoneService extends IntentService
{
    public static final String AUDIO_ITEM = "com.calvotia.rezpectordev.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.calvotia.rezpectordev.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.calvotia.rezpectordev.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.calvotia.rezpectordev.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.calvotia.rezpectordev.SetRingtoneService.ERROR";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        // With no RINGTONE_TYPE extra, the sound becomes the phone ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Only an IOException switches this to ERROR; any other exception ends the call before a
        // broadcast is sent.
        String action = RINGTONE_SET;
        try
        {
            Uri uri = store(item, intent.getStringExtra(AUDIO_FOLDER), type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            action = ERROR;
        }
        Intent result = new Intent(action);
        // A receiver's filter must list CATEGORY_DEFAULT to match this broadcast, since every
        // category an intent carries must appear in the filter.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }

    /**
     * @return the media store's uri of the stored sound.
     */
    private Uri store(AudioItem item, String folder, int type) throws IOException
    {
        // The source follows where the track lives. An asset is opened under the folder when one
        // is given: folder "audio" and uri "beep.wav" open "audio/beep.wav", while an empty folder
        // opens "beep.wav". A remote track is opened over the network, and anything else is read
        // as a local file at the uri's path.
        InputStream in;
        if (item.isAsset())
            in = getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
        else if (item.type.isRemote())
            in = new URL(item.uri).openStream();
        else
            in = new FileInputStream(Uri.parse(item.uri).getPath());

        // The last path segment names the stored file and drives the MIME guess; "audio/beep.wav"
        // gives "beep.wav".
        String name = Uri.parse(item.uri).getLastPathSegment();
        String mimeType = URLConnection.guessContentTypeFromName(name);
        // Notification and alarm sounds get their own public directories; every other type,
        // TYPE_RINGTONE included, goes to Ringtones.
        String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        ContentValues values = new ContentValues();
        // The title falls back to the file name when the track has none.
        values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? name : item.title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // An unrecognised extension gives no guess, so the generic audio type is stored instead.
        values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/*");
        // Exactly one flag is set for each of the three known types, and none for any other type.
        // IS_MUSIC is always cleared.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri uri;
        try
        {
            if (Build.VERSION.SDK_INT >= 29)
            {
                // Shared storage is written through the media store.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // A null uri skips the copy and falls through to the IOException after the finally
                // block.
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null)
                    copy(in, resolver.openOutputStream(uri));
            }
            else
            {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The result of mkdirs is not checked; if the directory is missing, the
                // FileOutputStream below throws.
                dir.mkdirs();
                // An existing file of the same name in that directory is truncated and
                // overwritten.
                String path = new File(dir, name).getAbsolutePath();
                copy(in, new FileOutputStream(path));
                values.put(MediaStore.MediaColumns.DATA, path);
                Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
                // A sound stored before under the same path is registered once.
                resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
                uri = resolver.insert(contentUri, values);
            }
        }
        finally
        {
            // The source closes on both paths and even when the copy throws; copy closes the
            // output itself.
            in.close();
        }
        // A null from insert on either path becomes an IOException, which onHandleIntent reports
        // as ERROR.
        if (uri == null)
            throw new IOException("The media store did not take " + name);
        return uri;
    }

    /**
     * Copies in 8 KB blocks until read returns -1, and closes the output even on failure. The
     * input is left for the caller to close.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        try
        {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
        }
        finally
        {
            out.close();
        }
    }
}
