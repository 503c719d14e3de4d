/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a broadcast. Every step writes a PlaylistStatus both to a field and to
 * private SharedPreferences, so the static status queries work from any ContextWrapper without
 * reaching the service instance. The current playlist is kept in a static field that LOAD and
 * EXPAND replace and SAVE writes out, so EXPAND and SAVE need a prior successful LOAD or a call to
 * setLoadedPlaylist. A CANCEL request is caught in onStartCommand on the main thread, where it
 * sets a flag and cancels the loader or expander held in volatile fields that the worker thread
 * also uses.
 */
package com.calvotia.rezpectordev;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio142470_PlaylistManager extends IntentService {
    // Actions this IntentService can perform
    private static final String ACTION_LOAD   = "com.calvotia.rezpectordev.Audio142470.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE   = "com.calvotia.rezpectordev.Audio142470.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.calvotia.rezpectordev.Audio142470.PlaylistManager.action.EXPAND";
    /**
     * CANCEL is acted on in onStartCommand, so it can stop work on an earlier intent that is still
     * running in onHandleIntent.
     */
    private static final String ACTION_CANCEL = "com.calvotia.rezpectordev.Audio142470.PlaylistManager.action.CANCEL";
    // Extras
    private static final String EXTRA_FILENAME									= "com.calvotia.rezpectordev.PlaylistManager.extra.FILENAME";
    /**
     * Sent only in outgoing broadcasts for expand results; EXPAND takes its playlist id from the
     * loaded playlist, not from the intent.
     */
    private static final String EXTRA_PLAYLIST_ID								= "com.calvotia.rezpectordev.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Carries PlaylistStatus.name() in the not-loaded and error broadcasts.
     */
    private static final String EXTRA_STATUS									= "com.calvotia.rezpectordev.PlaylistManager.extra.STATUS";
    /**
     * These four extras are string-array resource ids read by EXPAND; each one missing from the
     * intent falls back to 0.
     */
    private static final String EXTRA_FILES_RES_ID								= "com.calvotia.rezpectordev.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID								= "com.calvotia.rezpectordev.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID						= "com.calvotia.rezpectordev.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID						= "com.calvotia.rezpectordev.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * The default is one day (86400000 ms), and a value of zero or less turns off the staleness
     * check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS							= "com.calvotia.rezpectordev.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * This request is dropped when the filename extra is an empty string or the boolean extra is
     * absent.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING						= "com.calvotia.rezpectordev.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Broadcast Messages that this sends:
    private static final String PLAYLIST_LOADED_BROADCAST	= "com.calvotia.rezpectordev.Audio142470.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.calvotia.rezpectordev.Audio142470.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_BROADCAST	= "com.calvotia.rezpectordev.Audio142470.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = "com.calvotia.rezpectordev.Audio142470.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Error broadcasts carry the current status plus a filename for load or save errors, or a
     * playlist id for expand errors.
     */
    private static final String PLAYLIST_ERROR_BROADCAST = "com.calvotia.rezpectordev.Audio142470.PlaylistManager.broadcast.ERROR";

    // Preferences
    private static final String PREFS_NAME              = "com.calvotia.rezpectordev.Audio142470.PlaylistManager";
    /**
     * The status is stored under this key as an enum name, so getStatus can rebuild it with
     * valueOf.
     */
    private static final String PREFS_STATUS            = "STATUS";

    // Locals
    private volatile PlaylistStatus status;
    /**
     * This field is static, so the playlist outlives a single service instance and is returned by
     * getLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent uses them on the worker thread. playlistFile holds the loader for loads and
     * also for saves.
     */
    private volatile Playlist.PlaylistLoader	 playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent; LOAD checks it after loading and EXPAND checks it before
     * building.
     */
    private volatile boolean                                 cancelled;

    public Audio142470_PlaylistManager() {
        super("Audio142470_PlaylistManager");
        // Only the in-memory copy starts as UNKNOWN; the persisted preference keeps whatever
        // status was last written until setStatus runs.
        status = PlaylistStatus.UNKNOWN;
    }

    /*
     * getLoadedPlaylist
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /*
     * isExpanding
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status;
        status = getStatus(contextWrapper);
        // These checks read the persisted status rather than the instance field, so any component
        // can call them.
        return (status == PlaylistStatus.EXPANDING);
    }

    /*
     * isLoadingOrExpanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status;
        status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) ||
               (status == PlaylistStatus.EXPANDING);
    }

    /*
     * isSavingOrExpanding
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status;
        status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) ||
               (status == PlaylistStatus.EXPANDING);
    }

    /*
     * getStatus
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus           status;
        SharedPreferences        settings;
        // When the key has never been written, the result is UNKNOWN. setStatus is the only writer
        // in this class, and it stores enum names that valueOf maps back.
        status = PlaylistStatus.UNKNOWN;
        settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((settings != null) && settings.contains(PREFS_STATUS))
            status = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /*
     * setLoadedPlaylist
     */
    static void setLoadedPlaylist(Playlist playlist) {
        // This lets a caller supply the playlist that EXPAND and SAVE work on without running a
        // LOAD.
        loadedPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A loader is left alone while the status is SAVING, because playlistFile may be the loader
     * that is writing the file.
     */
    @Override
    public void onDestroy() {
        // Cancel a pending or running load (unless saving) and any running expansion
        if ((status != PlaylistStatus.SAVING) && (playlistFile != null) &&
            (playlistFile.isPending() || playlistFile.isRunning()))
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if ((playlistExpander != null) &&
            (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        // Check for a cancel
        if ((startIntent != null) && ACTION_CANCEL.equals(startIntent.getAction())) {
            cancelled = true;
            if (playlistFile != null)
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            stopSelf();
        }
        return super.onStartCommand(startIntent, flags, startId);
    }

    /**
     * Handles the LOAD, EXPAND and SAVE actions with the given parameters.
     *
     * @see IntentService
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Get intent action / handle it
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                Playlist playlist;
                String   filename;
                long     maxAgeMillisecs;
                // The status is set first so that isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                // Playlist filename and max age (default: one day)
                filename        = intent.getStringExtra(EXTRA_FILENAME);
                maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename gives ERROR_LOADING without creating a loader.
                if ((filename != null) && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Save off and broadcast that fact...
                    if ((!cancelled) && ((playlistFile == null) || !playlistFile.isCancelled()) &&
                        ((playlistExpander == null) || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            // LOADED
                            Intent broadcastIntent;
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Finally, set the loaded playlist
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        } else {
                            // not loaded (stale, not found or failed)
                            Intent broadcastIntent;
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // This is whatever loadPlaylist set: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist basePlaylist;
                Playlist playlist;
                String   playlistId;
                String   filename;
                int      filesResourceId;
                int      titlesResourceId;
                int      descriptionsResourceId;
                int      trackTypesResourceId;
                boolean  saveAfterExpanding;
                setStatus(PlaylistStatus.EXPANDING);
                // Try to Expand the requested playlist
                playlist				= null;
                // The base playlist comes from the static field, so without a prior load or
                // setLoadedPlaylist this goes straight to ERROR_EXPANDING with neither filename
                // nor id.
                basePlaylist			= loadedPlaylist;
                if (basePlaylist != null) {
                    // Get Extras from the intent
                    playlistId				= basePlaylist.id;
                    // Callers must supply all four ids, because Resources.getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, such as the
                    // default 0.
                    filesResourceId			= intent.getIntExtra(EXTRA_FILES_RES_ID        , 0);
                    titlesResourceId		= intent.getIntExtra(EXTRA_TITLES_RES_ID       , 0);
                    descriptionsResourceId	= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID , 0);
                    trackTypesResourceId	= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID  , 0);
                    filename				= intent.getStringExtra(EXTRA_FILENAME);
                    saveAfterExpanding		= ((!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // Build the Expanded Playlist
                    if (!cancelled) {
                        if (basePlaylist != null) {
                            Resources resources;
                            resources = getResources();
                            if (resources != null) {
                                // Kept in the field so onStartCommand and onDestroy can cancel it
                                // while expand runs.
                                playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                                if (playlistExpander != null) {
                                    String[] filesArray  = resources.getStringArray(filesResourceId);
                                    String[] titlesArray = resources.getStringArray(titlesResourceId);
                                    String[] descArray   = resources.getStringArray(descriptionsResourceId);
                                    String[] typesArray  = resources.getStringArray(trackTypesResourceId);
                                    // The metadata fields are copied onto the expander before
                                    // expand, so the built playlist carries the base playlist's
                                    // creator, info, annotation and image.
                                    Playlist.PlaylistExpander builder = playlistExpander;
                                    // Propagate some basic info from the base list into the expanded format
                                    builder.creator	    = basePlaylist.creator;
                                    builder.info        = basePlaylist.info;
                                    builder.annotation  = basePlaylist.annotation;
                                    builder.image	    = basePlaylist.image;
                                    // Build the expanded list
                                    playlist = builder.expand(filesArray, titlesArray, descArray, typesArray).build();
                                }
                            }
                        }
                    } else {
                        // cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // The flag was already set before expansion began, so the status becomes
                        // CANCELLED_EXPANDING and nothing is built.
                        sendErrorBroadcast(null, basePlaylist.id);
                        return;
                    }
                    // Save off and broadcast that fact...
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        // cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else if (playlist != null) {
                        // EXPANDED
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcastIntent;
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the base one, so a later SAVE writes
                            // the expanded form.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the expanded broadcast, so the status goes EXPANDED,
                        // then SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                String filename;
                // SAVING is set even when the save cannot proceed; a null loadedPlaylist or an
                // empty filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /*
     * loadPlaylist
     */
    private Playlist loadPlaylist(String filename, long maxAgePlaylistMillisecs) {
        Playlist resultPlaylist;
        resultPlaylist = null;
        // A new loader is made for each load and kept in the field so that CANCEL or onDestroy can
        // mark it cancelled while load runs.
        playlistFile   = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                long currentTimeMillisecs;
                // The time is read before load. Example: with a max age of 86400000, a file
                // modified 90000000 ms earlier is STALE, and one modified 3600000 ms earlier is
                // read and marked FRESH.
                currentTimeMillisecs = System.currentTimeMillis();
                playlistFile.load(Audio142470_PlaylistManager.this, filename);
                // A cancelled load leaves the status at LOADING and returns null.
                if (playlistFile.isCancelled())
                    ;   // cancelled
                else if (playlistFile.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                // If the caller supplied a positive max age in milliseconds and the
                // file's timestamp is older than that (or lies in the future),
                // consider it "stale" and return without reading the playlist.
                else if ((maxAgePlaylistMillisecs > 0) &&
                         (((currentTimeMillisecs - playlistFile.timestamp) < 0) ||
                          ((currentTimeMillisecs - playlistFile.timestamp) > maxAgePlaylistMillisecs)))
                    setStatus(PlaylistStatus.STALE);
                else {
                    // Load local items
                    resultPlaylist = playlistFile.read(Audio142470_PlaylistManager.this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to map to NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // The result is non-null only on the FRESH branch; every other outcome returns null and is
        // told apart by the status set above.
        return resultPlaylist;
    }

    /**
     * The success flag decides whether an error broadcast follows: invalid arguments or an
     * IOException from save both leave it at 0 and give ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        int success;
        success = 0;
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // A save replaces playlistFile with a loader that wraps the playlist, and onDestroy
            // skips that loader while the status is SAVING.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(Audio142470_PlaylistManager.this, filename);
                    // The status is set to SAVED before the broadcast, so a receiver that calls
                    // getStatus sees SAVED.
                    setStatus(PlaylistStatus.SAVED);
                    success = 1;
                    Intent intent;
                    intent = new Intent();
                    intent.setAction(PLAYLIST_SAVED_BROADCAST);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else
                return;
        }
        if (success == 0) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        SharedPreferences        settings;
        // The field is updated for sendErrorBroadcast and onDestroy, and the preference is updated
        // for the static queries. commit writes synchronously, so the new value is stored before
        // any broadcast that follows.
        this.status = status;
        settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor settingsEditor;
            settingsEditor = settings.edit();
            if (settingsEditor != null) {
                settingsEditor.putString(PREFS_STATUS, status.name());
                settingsEditor.commit();
            }
        }
    }

    /*
     * sendErrorBroadcast
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        // The status comes from the field, so callers set the final status before calling this;
        // either extra is left out when its argument is null.
        Intent broadcastIntent;
        broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_ERROR_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        // Load or save errors
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        // Expanding errors
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(broadcastIntent);
    }
}
