/*
 * Background worker that loads, expands and saves a shared Playlist in response to LOAD, EXPAND,
 * SAVE and CANCEL action intents, handled one at a time on the IntentService worker thread.
 * Progress goes through updateStatus into a field and under the STATUS key of a private
 * SharedPreferences file, so other components can poll it with readStatus, isLoading, isSaving and
 * isExpanding. Results leave as broadcasts: loaded, not loaded, expanded, saved, or an error
 * intent carrying the status name. The playlist itself lives in a static field, so EXPAND and SAVE
 * act on whatever the last successful LOAD or EXPAND stored. CANCEL is acted on in onStartCommand,
 * on the main thread, while the worker may still be busy.
 */
package com.calvotia.rezpectordev;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.calvotia.rezpectordev.Playlist.PlaylistExpander;
import com.calvotia.rezpectordev.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Audio142392 Service that works as a PlaylistManager. Its status is kept in SharedPreferences and the service broadcasts events regarding the
 * status of the Playlist.
 * <p/>
 * Extends IntentService.
 */
public class Audio142392_PlaylistManager extends IntentService
{
    /**
     * Static, so the playlist outlives a single service instance and is shared through the
     * package-level accessors. Here it is replaced only after a successful load or expand.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * It is set to true on CANCEL and never cleared within this service instance.
     */
    private volatile boolean cancelled;
    private volatile PlaylistExpander playlistExpander;
    private volatile PlaylistLoader playlistLoader;
    /**
     * Mirrors the last value passed to updateStatus. broadcastError and the not-loaded broadcast
     * read it to report why an operation ended.
     */
    private volatile PlaylistStatus status;

    /**
     * PlaylistManager constructor.
     * <p/>
     * Extends IntentService.
     */
    public Audio142392_PlaylistManager() {
        super("Audio142392_PlaylistManager");

        // Only the in-memory value starts as UNKNOWN; the persisted STATUS entry is untouched
        // until the first updateStatus call.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Return the currently loaded Playlist.
     *
     * @return Playlist. Null if no playlist has been loaded.
     */
    /*package*/
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Loads the file through a fresh PlaylistLoader, kept in the field so onStartCommand and
     * onDestroy can cancel it. The playlist is returned only when the file is readable and young
     * enough; otherwise the returned value is null and status holds the reason. A cancelled load
     * changes no status here, which leaves the caller to detect the cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        playlistLoader = new PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // The time is sampled before loading, so the age is measured against the moment
                // the request began rather than after a slow read.
                long currentTime = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    long fileTime = playlistLoader.timestamp;
                    long fileAge = currentTime - fileTime;

                    // The age check is skipped when maxAgeMillis is zero or less. With the one-day
                    // default of 86,400,000 ms, a file stamped 25 hours ago has an age of
                    // 90,000,000 ms and counts as STALE. A timestamp in the future gives a
                    // negative age and is also STALE. A stale file is never read.
                    if ((maxAgeMillis > 0) && ((fileAge < 0) || (fileAge > maxAgeMillis))) {
                        updateStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = playlistLoader.read(this);

                        updateStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (playlistLoader.isFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Return the current status of the PlaylistManager. This status may change at any time according to what the PlaylistManager is doing.
     *
     * @param context Context that this PlaylistManager has been created within.
     * @return PlaylistStatus. Never null.
     */
    /*package*/
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Reads the status that updateStatus persisted, so a component holding a ContextWrapper
        // can query it without binding to the service. UNKNOWN is returned when nothing was ever
        // stored. A stored text that names no PlaylistStatus constant makes valueOf throw
        // IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.calvotia.rezpectordev.Audio142392.PlaylistManager",
                Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Set the current playlist for the PlaylistManager. Does not perform any check.
     *
     * @param playlist The Playlist to set as the current Playlist, replacing the previous one.
     */
    /*package*/
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast
     * without creating a loader. Success sets SAVED and broadcasts PLAYLIST_SAVED with the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
            return;
        }

        updateStatus(PlaylistStatus.SAVING);

        // Replacing the loader field means a later CANCEL or onDestroy sees this save's loader,
        // not an earlier load's.
        playlistLoader = new PlaylistLoader(playlist);

        if (playlistLoader != null) {
            try {
                playlistLoader.save(this, filename);

                updateStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();

                intent.setAction("com.calvotia.rezpectordev.Audio142392.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);

                intent.putExtra("com.calvotia.rezpectordev.PlaylistManager.extra.FILENAME", filename);

                sendBroadcast(intent);
            }
            catch (IOException e) {
                e.printStackTrace();

                updateStatus(PlaylistStatus.ERROR_SAVING);

                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit writes synchronously before returning, so a readStatus call made after this method
     * returns sees the new value.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences("com.calvotia.rezpectordev.Audio142392.PlaylistManager",
                Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The filename and playlist id extras are added only when non-null, so receivers must treat
     * both as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction("com.calvotia.rezpectordev.Audio142392.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.calvotia.rezpectordev.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            intent.putExtra("com.calvotia.rezpectordev.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            intent.putExtra("com.calvotia.rezpectordev.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        sendBroadcast(intent);
    }

    /**
     * Check if the Playlist Manager is expanding a playlist.
     *
     * @param context Context that this PlaylistManager has been created within.
     * @return True or false.
     */
    /*package*/
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Check if the PlaylistManager is loading or expanding a playlist.
     *
     * @param context Context that this PlaylistManager has been created within.
     * @return True or false.
     */
    /*package*/
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        // EXPANDING counts as loading too, so a caller waiting on isLoading also waits out an
        // expand.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Check if the Playlist Manager is saving or expanding a playlist.
     *
     * @param context Context that this PlaylistManager has been created within.
     * @return True or false.
     */
    /*package*/
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        // EXPANDING also counts as saving; an expand can be followed by a save within the same
        // intent.
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A running or pending load is marked CANCELLED by setting the loader state directly,
        // except while status is SAVING, so a save in progress is left alone. A running or pending
        // expander is cancelled in every case.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // LOAD playlist
            if ("com.calvotia.rezpectordev.Audio142392.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted before any checks, so pollers see it even when the request
                // fails at once.
                updateStatus(PlaylistStatus.LOADING);

                // extract parameters
                String filename = intent.getStringExtra("com.calvotia.rezpectordev.PlaylistManager.extra.FILENAME");
                // A missing max-age extra defaults to one day; a value of zero or less turns the
                // age check off in loadPlaylist.
                long maxAgeMillis = intent.getLongExtra("com.calvotia.rezpectordev.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                // load the Playlist
                if ((filename == null) || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                    return;
                }

                Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);

                // Cancellation wins over any result. The service flag, a cancelled loader, or a
                // cancelled expander left in the field by an earlier EXPAND in this instance each
                // lead to CANCELLED_LOADING, and the loaded playlist does not become current.
                if (cancelled || (playlistLoader != null) && playlistLoader.isCancelled() || (playlistExpander != null) && playlistExpander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(filename, null);
                }
                else if (newPlaylist != null) {
                    // broadcast that the loading is over
                    if (newPlaylist != null) {
                        Intent newIntent = new Intent();

                        newIntent.setAction("com.calvotia.rezpectordev.Audio142392.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The static playlist is replaced before the broadcast goes out, so a
                        // receiver that calls getCurrentPlaylist gets the new one.
                        setCurrentPlaylist(newPlaylist);

                        newIntent.putExtra("com.calvotia.rezpectordev.PlaylistManager.extra.FILENAME", filename);

                        sendBroadcast(newIntent);
                    }
                }
                else {
                    Intent newIntent = new Intent();

                    newIntent.setAction("com.calvotia.rezpectordev.Audio142392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                    newIntent.putExtra("com.calvotia.rezpectordev.PlaylistManager.extra.STATUS", status.name());
                    newIntent.putExtra("com.calvotia.rezpectordev.PlaylistManager.extra.FILENAME", filename);

                    sendBroadcast(newIntent);
                }
            }

            // EXPAND playlist
            else if ("com.calvotia.rezpectordev.Audio142392.PlaylistManager.action.EXPAND".equals(action)) {
                // Builds a new playlist from four string-array resources named by id in the
                // extras, starting from the current playlist's id, title and settings.
                updateStatus(PlaylistStatus.EXPANDING);

                // get current Playlist
                Playlist newPlaylist = null;
                Playlist oldPlaylist = getCurrentPlaylist();
                // Captured before expanding, so error broadcasts can name the playlist that was
                // being expanded.
                String playlistId = (oldPlaylist == null) ? null : oldPlaylist.id;

                if (oldPlaylist != null) {
                    // extract parameters
                    int filesResId = intent.getIntExtra("com.calvotia.rezpectordev.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.calvotia.rezpectordev.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.calvotia.rezpectordev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.calvotia.rezpectordev.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.calvotia.rezpectordev.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;

                    // A null filename also passes this test; savePlaylist then reports
                    // ERROR_SAVING.
                    if (!"".equals(filename)
                            && intent.getBooleanExtra("com.calvotia.rezpectordev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpanding = true;
                    }

                    // expand the Playlist
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                        return;
                    }
                    else if (oldPlaylist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            playlistExpander = new PlaylistExpander(oldPlaylist.id, oldPlaylist.title);

                            if (playlistExpander != null) {
                                // get arrays
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // copy the current Playlist's settings to the expander
                                playlistExpander.folder = oldPlaylist.folder;
                                playlistExpander.titles = oldPlaylist.titles;
                                playlistExpander.trackTypes = oldPlaylist.trackTypes;
                                playlistExpander.descriptions = oldPlaylist.descriptions;

                                // expand the playlist
                                newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A null expander counts as not cancelled here; newPlaylist is then null, so
                    // the outcome is ERROR_EXPANDING.
                    if ((playlistExpander == null) || !playlistExpander.isCancelled()) {
                        if (newPlaylist != null) {
                            // EXPANDED is stored and broadcast before any save, so a save after
                            // expanding moves status on to SAVING and then SAVED or ERROR_SAVING.
                            updateStatus(PlaylistStatus.EXPANDED);
                            if (newPlaylist != null) {
                                Intent newIntent = new Intent();

                                newIntent.setAction("com.calvotia.rezpectordev.Audio142392.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                newIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                setCurrentPlaylist(newPlaylist);

                                newIntent.putExtra("com.calvotia.rezpectordev.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);

                                sendBroadcast(newIntent);
                            }

                            if (saveAfterExpanding) {
                                savePlaylist(newPlaylist, filename);
                            }
                        }
                        else {
                            updateStatus(PlaylistStatus.ERROR_EXPANDING);

                            broadcastError(null, playlistId);
                        }
                    }
                    else {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // There is no current playlist to expand, so the error broadcast carries
                    // neither a filename nor an id.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            }

            // SAVE playlist
            else if ("com.calvotia.rezpectordev.Audio142392.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever playlist is current at this moment. savePlaylist sets SAVING
                // again and handles a null playlist or filename.
                updateStatus(PlaylistStatus.SAVING);

                // get current Playlist
                Playlist playlist = getCurrentPlaylist();

                // extract parameters
                String filename = intent.getStringExtra("com.calvotia.rezpectordev.PlaylistManager.extra.FILENAME");

                // save current Playlist
                savePlaylist(playlist, filename);
            }

            // CANCEL current process
            else if ("com.calvotia.rezpectordev.Audio142392.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread for every start request, before the intent is queued, so a
        // CANCEL takes effect at once instead of waiting behind the operation it targets.
        if ((intent != null) && "com.calvotia.rezpectordev.Audio142392.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;

            if (playlistLoader != null) {
                playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            // This requests the service's stop, which leads to onDestroy and its own cancellation
            // checks.
            stopSelf();
        }

        // The CANCEL intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
