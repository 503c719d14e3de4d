/*
 * Runs playlist load, expand and save requests on an IntentService worker thread, holds the
 * working playlist in a static field, and reports each outcome by broadcast. LOAD reads a file
 * through a loader and keeps it only if its timestamp is within a maximum age. EXPAND builds a new
 * playlist from the current one plus string-array resources, and it can then save the result. SAVE
 * writes the current playlist to a file. Each step stores a status in shared preferences, which
 * the static query methods read from any component, while a CANCEL intent acts at once in
 * onStartCommand by flagging the running loader and expander.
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

public class Audio142468_PlaylistManager extends IntentService {
   
   /**
    * Written on the worker thread but read from onStartCommand and onDestroy on the main thread,
    * hence volatile. Each load or save replaces it with a new loader.
    */
   private volatile Playlist.PlaylistLoader storage;
   /**
    * Set only by a CANCEL intent. LOAD checks it after loading, and EXPAND checks it before
    * expanding.
    */
   private volatile boolean cancelled;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * In-memory copy of the last status, which setStatus also persists. broadcastError reads it, so
    * each caller sets the status first.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
   /**
    * Static, so it outlives the service instance. LOAD and EXPAND replace it, SAVE writes it, and
    * other code reads it through getCurrentPlaylist.
    */
   private static Playlist currentPlaylist;     
   
   /**
    * Returns the status last committed by setStatus, or UNKNOWN if none was stored. Enum.valueOf
    * rejects any text that is not a PlaylistStatus constant name, and setStatus writes name(),
    * which meets that rule.
    */
   static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      SharedPreferences statusPrefs = ctxWrapper.getSharedPreferences(
            "com.calvotia.rezpectordev.Audio142468.PlaylistManager",
            Context.MODE_PRIVATE);

      if ((statusPrefs != null) && statusPrefs.contains("STATUS")) {
         result = PlaylistStatus.valueOf(
               statusPrefs.getString("STATUS", 
                     PlaylistStatus.UNKNOWN.name()));
      }
      
      return result;
   }
   
   /**
    * Also true for EXPANDING, so a caller sees an expand in progress as a save in progress.
    */
   static boolean isSaving(ContextWrapper ctxWrapper) {
      PlaylistStatus status = Audio142468_PlaylistManager.readStatus(ctxWrapper);
      return ((PlaylistStatus.SAVING == status) 
            || (PlaylistStatus.EXPANDING == status));
   }
   
   static boolean isExpanding(ContextWrapper ctxWrapper) {
      PlaylistStatus status = Audio142468_PlaylistManager.readStatus(ctxWrapper);
      return (PlaylistStatus.EXPANDING == status); 
   }
   
   /**
    * EXPANDING also counts here, so during an expand both isSaving and isLoading return true.
    */
   static boolean isLoading(ContextWrapper ctxWrapper) {
      PlaylistStatus status = Audio142468_PlaylistManager.readStatus(ctxWrapper);
      return ((PlaylistStatus.LOADING == status) 
            || (PlaylistStatus.EXPANDING == status));
   }
   
   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }
   
   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * IntentService uses this name for its worker thread.
    */
   public Audio142468_PlaylistManager() {
      super("Audio142468_PlaylistManager");
   }
   
   /**
    * Returns null when the load is cancelled, fails, is stale, finds no file or throws. A
    * cancelled load sets no status, so it stays as the caller left it.
    */
   private Playlist loadPlaylist(
         String fileName, 
         long maxFileAgeMilliSecs) 
   {
      Playlist result = null;
      
      // A new loader is made for each call and kept in the field, so a CANCEL that arrives during
      // the load can flag it.
      this.storage = new Playlist.PlaylistLoader();
      
      if (this.storage != null) {
         try {
            long startTime = System.currentTimeMillis();
            this.storage.load(this, fileName);
            
            // A cancelled load returns null and leaves the status alone; onHandleIntent then
            // reports CANCELLED_LOADING.
            if (this.storage.isCancelled()) {
               ;
            }
            else if (this.storage.isFailed()) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
            else {
               // Example with the default limit of one day (86,400,000 ms): a timestamp 3,600,000
               // ms before startTime gives an elapsedTime of 3,600,000, so the playlist is read
               // and the status becomes FRESH. A timestamp later than startTime makes elapsedTime
               // negative, which gives STALE under any positive limit.
               long elapsedTime = startTime - this.storage.timestamp;
               
               // a non-positive maximum age accepts a playlist of any age
               if ((maxFileAgeMilliSecs <= 0) 
                     || ((elapsedTime >= 0) && (elapsedTime <= maxFileAgeMilliSecs))) {
                  // FRESH is set only after read returns. If read throws an IOException, the catch
                  // below sets ERROR_LOADING and result stays null.
                  result = this.storage.read(this);
                  this.setStatus(PlaylistStatus.FRESH);
               }
               else {
                  this.setStatus(PlaylistStatus.STALE);
               }
            }
         }
         catch (FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      
      return result;
   }

   private void savePlaylist(Playlist playlist, String fileName) {
      // A missing playlist or a null or empty file name fails before any loader is made. The
      // status becomes ERROR_SAVING, and the error broadcast carries whatever file name was given.
      if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
         this.setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(fileName, null);
         return;
      }
      
      // SAVING is set again here because EXPAND reaches this method with the status at EXPANDED.
      this.setStatus(PlaylistStatus.SAVING);
      // The loader wraps the playlist to write. Keeping it in the field lets onDestroy see it,
      // although onDestroy does not flag it while the status is SAVING.
      this.storage = new Playlist.PlaylistLoader(playlist);
      
      if (this.storage != null) {
         try {
            this.storage.save(this, fileName);
            // The status becomes SAVED before the broadcast, so a receiver that calls isSaving
            // gets false.
            this.setStatus(PlaylistStatus.SAVED);

            Intent saved = new Intent();
            saved.setAction("com.calvotia.rezpectordev.Audio142468.PlaylistManager.broadcast.PLAYLIST_SAVED");
            saved.addCategory(Intent.CATEGORY_DEFAULT);
            saved.putExtra("com.calvotia.rezpectordev.PlaylistManager.extra.FILENAME", fileName);
            this.sendBroadcast(saved);
         }
         catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
         }
      }
   }
   
   /**
    * Updates both the field and the STATUS entry in shared preferences. commit writes
    * synchronously, so a readStatus call made after this returns sees the new value.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      
      SharedPreferences statusPrefs = this.getSharedPreferences(
            "com.calvotia.rezpectordev.Audio142468.PlaylistManager",
            Context.MODE_PRIVATE);
      
      if (statusPrefs != null) {
         SharedPreferences.Editor editor = statusPrefs.edit();
         
         if (editor != null) {
            editor.putString("STATUS", status.name());
            editor.commit();
         }
      }
   }

   /**
    * One ERROR broadcast serves every kind of failure, and the current status tells which one it
    * is. The file name and playlist id are added only when they are not null.
    */
   private void broadcastError(String fileName, String id) {
      Intent error = new Intent();
      error.setAction("com.calvotia.rezpectordev.Audio142468.PlaylistManager.broadcast.ERROR");
      error.addCategory(Intent.CATEGORY_DEFAULT);
      error.putExtra("com.calvotia.rezpectordev.PlaylistManager.extra.STATUS", this.status.name());
      
      if (fileName != null) {
         error.putExtra("com.calvotia.rezpectordev.PlaylistManager.extra.FILENAME", fileName);
      }
      
      if (id != null) {
         error.putExtra("com.calvotia.rezpectordev.PlaylistManager.extra.PLAYLIST_ID", id);
      }
      this.sendBroadcast(error);
   }
   
   @Override
   public void onCreate() {
      super.onCreate();
   }
   
   @Override
   public void onDestroy() {
      // A loader is flagged cancelled only if it is pending or running and the status is not
      // SAVING, so a loader used by a save is not flagged.
      if ((this.status != PlaylistStatus.SAVING) && (this.storage != null)
            && (this.storage.isPending() || this.storage.isRunning())) {
         this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      
      // An expander that is still pending or running is told to cancel. EXPAND later detects this
      // through isCancelled.
      if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning())) {
         this.expander.cancel();
      }
      
      super.onDestroy();
   }
   
   @Override
   protected void onHandleIntent(Intent intent) {
      // IntentService calls this on its worker thread, one intent at a time, so LOAD, EXPAND and
      // SAVE never overlap.
      if (intent != null) {
         String action = intent.getAction();
         Playlist newPlaylist;
         
         if ("com.calvotia.rezpectordev.Audio142468.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is stored before the extras are checked, so a request with no file name
            // still passes through LOADING before ending at ERROR_LOADING.
            this.setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra(
                  "com.calvotia.rezpectordev.PlaylistManager.extra.FILENAME");
            // When the extra is missing, the maximum age defaults to one day.
            long maxAgeMilliSecs = intent.getLongExtra(
                  "com.calvotia.rezpectordev.PlaylistManager.extra.MAX_AGE_MILLISECS", 
                  DateUtils.DAY_IN_MILLIS);
            if ((fileName != null) && (!"".equals(fileName))) {
               
               Playlist loadedPlaylist = this.loadPlaylist(fileName, maxAgeMilliSecs);
               // Cancellation overrides the load's own result: any of the three flags gives
               // CANCELLED_LOADING, even if a playlist was read.
               if (this.cancelled 
                     || ((this.storage != null) && this.storage.isCancelled()) 
                     || ((this.expander != null) && this.expander.isCancelled())) {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(fileName, null);
               }
               else {
                  if (loadedPlaylist != null) {
                     if (loadedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.calvotia.rezpectordev.Audio142468.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist becomes current before the broadcast, so receivers that
                        // call getCurrentPlaylist get it.
                        currentPlaylist = loadedPlaylist;
                        broadcastIntent.putExtra(
                              "com.calvotia.rezpectordev.PlaylistManager.extra.FILENAME", fileName);
                        this.sendBroadcast(broadcastIntent);
                     }
                  }
                  else {
                     // Carries the status left by loadPlaylist, such as NOT_FOUND, STALE or
                     // ERROR_LOADING, so receivers can tell why nothing loaded.
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction("com.calvotia.rezpectordev.Audio142468.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     broadcastIntent.putExtra(
                           "com.calvotia.rezpectordev.PlaylistManager.extra.STATUS", this.status.name());
                     broadcastIntent.putExtra(
                           "com.calvotia.rezpectordev.PlaylistManager.extra.FILENAME", fileName);
                     this.sendBroadcast(broadcastIntent);
                     
                  }
              }
            }
            else {
              this.setStatus(PlaylistStatus.ERROR_LOADING);
              this.broadcastError(fileName, null);
            }
         }
         else if ("com.calvotia.rezpectordev.Audio142468.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // Expansion starts from the current playlist. If there is none, the request ends with
            // ERROR_EXPANDING and a null id.
            Playlist oldPlaylist = currentPlaylist;
            String newPlaylistID = null;
            
            if (oldPlaylist != null) {
               newPlaylistID = oldPlaylist.id;
               // Each resource id defaults to 0 when its extra is absent, so callers pass all four
               // string-array ids.
               int filenamesResId = intent.getIntExtra(
                     "com.calvotia.rezpectordev.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra(
                     "com.calvotia.rezpectordev.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra(
                     "com.calvotia.rezpectordev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int tracktypesResId = intent.getIntExtra(
                     "com.calvotia.rezpectordev.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String fileName = intent.getStringExtra(
                     "com.calvotia.rezpectordev.PlaylistManager.extra.FILENAME");
               // An empty file name turns saving off, and the flag itself defaults to false.
               boolean saveAfterExpanding = (! "".equals(fileName)) && intent.getBooleanExtra(
                     "com.calvotia.rezpectordev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
               
               // A CANCEL received before this point ends the request here and reports the old
               // playlist's id.
               if (this.cancelled) {
                  newPlaylist = null;
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, oldPlaylist.id);
                  return;
               }
               else if (oldPlaylist != null) {
                  Resources resources = this.getResources();
                  if (resources != null) {
                     // The expander is seeded with the old playlist's id and title. The lines
                     // below copy its description, author, genre and notes onto it.
                     this.expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);

                     if (this.expander != null) {
                        String[] filenames = resources.getStringArray(filenamesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] typestring = resources.getStringArray(tracktypesResId);
                        Playlist.PlaylistExpander builder = this.expander;
                        builder.description = oldPlaylist.description;
                        builder.author = oldPlaylist.author;
                        builder.genre = oldPlaylist.genre;
                        builder.notes = oldPlaylist.notes;
                        newPlaylist = 
                              builder
                              .expand(filenames, titles, descriptions, typestring)
                              .build();
                     }
                     else {
                        newPlaylist = null;
                     }
                  }
                  else {
                     newPlaylist = null;
                  }
               }
               else {
                  newPlaylist = null;
               }
               
               // This is checked after build, so a cancel during expansion discards the result and
               // currentPlaylist stays the old one.
               if ((this.expander != null) && (this.expander.isCancelled())) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, newPlaylistID);
               }
               else if (newPlaylist != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  
                  if (newPlaylist != null) {
                     Intent expand = new Intent();
                     expand.setAction("com.calvotia.rezpectordev.Audio142468.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     expand.addCategory(Intent.CATEGORY_DEFAULT);
                     // The new playlist becomes current before the broadcast, just as in LOAD.
                     currentPlaylist = newPlaylist;
                     expand.putExtra(
                           "com.calvotia.rezpectordev.PlaylistManager.extra.PLAYLIST_ID", 
                           newPlaylist.id);
                     this.sendBroadcast(expand);
                  }
                  
                  // The save runs only after the expanded playlist is current and announced, so a
                  // failed save leaves it in place.
                  if (saveAfterExpanding) {
                     this.savePlaylist(newPlaylist, fileName);
                  }
               }
               else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, newPlaylistID);
               }
            }
            else {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, newPlaylistID);
            }
         }
         else if ("com.calvotia.rezpectordev.Audio142468.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            String fileName = intent.getStringExtra(
                  "com.calvotia.rezpectordev.PlaylistManager.extra.FILENAME");
            // SAVE always writes the static current playlist. A null playlist fails in
            // savePlaylist with ERROR_SAVING.
            newPlaylist = currentPlaylist;
            
            this.savePlaylist(newPlaylist, fileName);
         }
         else if ( "com.calvotia.rezpectordev.Audio142468.PlaylistManager.action.CANCEL".equals(action) ) {
            // cancelling is handled in onStartCommand()
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null) {
         // This runs on the main thread before the intent is queued, so a CANCEL reaches the work
         // already running instead of waiting behind it.
         if ("com.calvotia.rezpectordev.Audio142468.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
           
            // The fields are copied to locals because the worker thread may replace them at any
            // time.
            Playlist.PlaylistLoader loader = this.storage;
            if (loader != null) {
               loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
           }
            Playlist.PlaylistExpander runningExpander = this.expander;
            if (runningExpander != null) {
               runningExpander.cancel();
            }
            this.stopSelf();
         }
      }
      // Every intent, CANCEL included, is handed to IntentService to be queued for onHandleIntent,
      // which does no work for CANCEL.
      return super.onStartCommand(intent, flags, startId);
   }
}
