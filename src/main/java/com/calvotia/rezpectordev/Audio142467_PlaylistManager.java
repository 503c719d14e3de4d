/*
 * Runs playlist load, expand and save requests on an IntentService worker thread and reports each
 * outcome as a broadcast. Each action first records a PlaylistStatus, which setStatus keeps in a
 * volatile field and also commits to private shared preferences so the static helpers can read
 * progress from outside the service. A loaded or expanded playlist is kept in a static field that
 * every instance shares. EXPAND works on whatever that field holds, so a LOAD must succeed, or
 * setPlaylist must be called, before expanding. A CANCEL request, seen in onStartCommand on the
 * main thread, marks the loader and expander cancelled so that work running in onHandleIntent can
 * stop early.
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

public class Audio142467_PlaylistManager extends IntentService
{
  /**
   * Volatile because onStartCommand and onDestroy read these on the main thread while
   * onHandleIntent replaces them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set only by a CANCEL request in onStartCommand. LOAD checks it after loading, and EXPAND
   * checks it before expanding.
   */
  private volatile boolean cancelled;
  /**
   * Static, so the playlist outlives a service instance: the next start creates a new instance
   * that still sees it.
   */
  private static Playlist currentPlaylist;

  public Audio142467_PlaylistManager()
  {
    super("Audio142467_PlaylistManager");
  }

  /**
   * Returns UNKNOWN when no status has been stored yet. It takes any ContextWrapper, so callers
   * need no running service instance.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;

    SharedPreferences preferences = wrapper.getSharedPreferences("com.calvotia.rezpectordev.Audio142467.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS"))) {
      result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }

  /**
   * commit() writes synchronously, so the stored status is already current when the broadcast that
   * follows a status change goes out.
   */
  private void setStatus(PlaylistStatus newStatus) {
    this.status = newStatus;
    SharedPreferences preferences = getSharedPreferences("com.calvotia.rezpectordev.Audio142467.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
    PlaylistStatus current = getStatus(wrapper);
    return (current == PlaylistStatus.LOADING) || (current == PlaylistStatus.EXPANDING);
  }

  /**
   * EXPANDING counts here too because an expand can go straight on to a save.
   */
  static boolean isSavingOrExpanding(ContextWrapper wrapper) {
    PlaylistStatus current = getStatus(wrapper);
    return (current == PlaylistStatus.SAVING) || (current == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper wrapper) {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  static Playlist getPlaylist() {
    return currentPlaylist;
  }

  static void setPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Returns a playlist only when the load neither failed nor was cancelled and the data is within
   * maxAge. For example, with a one-day maxAge of 86,400,000 ms, data 2 hours old (age 7,200,000)
   * is FRESH and read, while data 30 hours old is STALE and returns null. A maxAge of zero or less
   * skips the age check. A timestamp in the future gives a negative age, which counts as STALE.
   */
  private Playlist loadPlaylist(String filename, long maxAge)
  {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null) {
      try {
        // Taken before loading, so the time spent loading does not add to the age.
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);
        // A cancelled load leaves the status unchanged; a failed one ends in ERROR_LOADING.
        if ((!this.loader.isCancelled()) && (!this.loader.isFailed())) {
          long age = now - this.loader.timestamp;
          if ((maxAge <= 0L) || ((age >= 0L) && (age <= maxAge)))
          {
            playlist = this.loader.read(this);
            setStatus(PlaylistStatus.FRESH);
          }
          else {
            setStatus(PlaylistStatus.STALE);
          }
        } else if (this.loader.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        } } catch (FileNotFoundException notFound) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioException) {
        ioException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    } return playlist;
  }

  /**
   * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
   * error broadcast. The early return after the success broadcast keeps the last two lines for
   * failures only.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      // Set here as well as by the SAVE action, so a save that follows an expand also shows
      // SAVING. onDestroy relies on this status to leave a running save alone.
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.calvotia.rezpectordev.Audio142467.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calvotia.rezpectordev.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(intent);
        return;
      } catch (IOException ioException) {
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * The status extra carries whatever status the caller set just before, which tells receivers
   * which step failed. The filename and id extras are added only when they are non-null.
   */
  private void broadcastError(String filename, String playlistId) { Intent intent = new Intent();
    intent.setAction("com.calvotia.rezpectordev.Audio142467.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.calvotia.rezpectordev.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      intent.putExtra("com.calvotia.rezpectordev.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      intent.putExtra("com.calvotia.rezpectordev.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    sendBroadcast(intent);
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // The loader is not cancelled while SAVING, so a save in progress can finish. A load that is
    // still running or pending is marked cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending())))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if ("com.calvotia.rezpectordev.Audio142467.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.calvotia.rezpectordev.PlaylistManager.extra.FILENAME");
        // When no max age is given, the default is one day.
        long maxAge = intent.getLongExtra("com.calvotia.rezpectordev.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        // A missing or empty filename fails at once with ERROR_LOADING, without creating a loader.
        if ((filename != null) && (!"".equals(filename))) {
          Playlist loaded = loadPlaylist(filename, maxAge);
          // Any of the three cancellation markers counts as cancelled. Even a playlist that did
          // load is then discarded, and CANCELLED_LOADING is reported.
          if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            if (loaded != null) {
              if (loaded != null) {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.calvotia.rezpectordev.Audio142467.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before the broadcast, so receivers that call getPlaylist see the new
                // playlist.
                currentPlaylist = loaded;
                loadedIntent.putExtra("com.calvotia.rezpectordev.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(loadedIntent);
              }
            }
            else {
              Intent notLoadedIntent = new Intent();
              notLoadedIntent.setAction("com.calvotia.rezpectordev.Audio142467.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // This carries why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
              notLoadedIntent.putExtra("com.calvotia.rezpectordev.PlaylistManager.extra.STATUS", this.status.name());
              notLoadedIntent.putExtra("com.calvotia.rezpectordev.PlaylistManager.extra.FILENAME", filename);
              sendBroadcast(notLoadedIntent); } 
          }
          else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } 
        }
        else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if ("com.calvotia.rezpectordev.Audio142467.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist source = currentPlaylist;
        if (source != null) {
          String playlistId = source.id;
          Playlist expanded = null;
          // These resource ids default to 0 when the extras are absent.
          int filesResId = intent.getIntExtra("com.calvotia.rezpectordev.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.calvotia.rezpectordev.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.calvotia.rezpectordev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.calvotia.rezpectordev.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.calvotia.rezpectordev.PlaylistManager.extra.FILENAME");
          // With no filename extra, "".equals(null) is false, so the flag depends only on the
          // extra. savePlaylist then rejects the null name with ERROR_SAVING.
          boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra("com.calvotia.rezpectordev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          // A cancel that arrived earlier stops the expand before any resources are read.
          if (this.cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, source.id);
            return;
          } else if (source != null) {
            Resources resources = getResources();
            if (resources != null) {
              // Stored in the field before expand runs, so a CANCEL arriving mid-expand can reach
              // this expander through onStartCommand.
              this.expander = new Playlist.PlaylistExpander(source.id, source.title);
              if (this.expander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander activeExpander = this.expander;
                // Metadata is copied from the source playlist. The tracks come from the four
                // resource string arrays.
                activeExpander.description = source.description;
                activeExpander.artwork = source.artwork;
                activeExpander.author = source.author;
                activeExpander.tags = source.tags;
                expanded = activeExpander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // Cancellation is checked first, so it wins over any playlist that was built.
          if ((this.expander != null) && (this.expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expanded != null) {
            setStatus(PlaylistStatus.EXPANDED);
            if (expanded != null) {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.calvotia.rezpectordev.Audio142467.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Replaced before the broadcast, so getPlaylist already returns the expanded
              // playlist when receivers react.
              currentPlaylist = expanded;
              expandedIntent.putExtra("com.calvotia.rezpectordev.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
              sendBroadcast(expandedIntent);
            }
            // The status then moves from EXPANDED to SAVING and on to SAVED or ERROR_SAVING, with
            // a second broadcast.
            if (saveAfterExpanding)
              savePlaylist(expanded, filename);
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ("com.calvotia.rezpectordev.Audio142467.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever the static field holds. A null playlist ends in ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.calvotia.rezpectordev.PlaylistManager.extra.FILENAME"));
      } else if ("com.calvotia.rezpectordev.Audio142467.PlaylistManager.action.CANCEL".equals(action)) {
        // Cancelling is handled in onStartCommand.
      }
    }
  }

  // Runs on the main thread, so a cancel request reaches work already running in onHandleIntent.
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The cancel takes effect here at once. stopSelf then ends the service, and onDestroy cancels
    // any loader or expander still running or pending.
    if ((intent != null) && ("com.calvotia.rezpectordev.Audio142467.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    // The super call queues the intent, CANCEL included, for onHandleIntent on the worker thread.
    return super.onStartCommand(intent, flags, startId);
  }
}
