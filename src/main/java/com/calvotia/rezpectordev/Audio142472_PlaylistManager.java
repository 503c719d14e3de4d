/*
 * Runs playlist jobs on a background worker: each LOAD, EXPAND or SAVE intent is handled in turn
 * by onHandleIntent. It reads a saved playlist through PlaylistLoader, builds a larger playlist
 * from string-array resources through PlaylistExpander, or writes the current playlist to a file.
 * Results go out as broadcasts carrying the filename, playlist id or status. The playlist in use
 * is held in a static field shared by all callers, and each step's status is kept both in a field
 * and in private shared preferences, so the static query methods can read it without a service
 * instance. A CANCEL intent is caught in onStartCommand, which marks the running loader or
 * expander as cancelled.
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

public class Audio142472_PlaylistManager extends IntentService {
	
	/**
	 * Set only after a successful load or expansion, or through setCurrentPlaylist; EXPAND and
	 * SAVE work on whatever it holds, so one of those must come first.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Mirrors the last status written to preferences; volatile so that writes from the worker
	 * thread are seen when onStartCommand and onDestroy read these fields on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent and checked during LOAD and EXPAND handling; no method here resets it
	 * to false.
	 */
	private volatile boolean cancelled;


	public Audio142472_PlaylistManager() {
		super("Audio142472_PlaylistManager");
	}


 	static Playlist getCurrentPlaylist() {
 		return currentPlaylist;
 	}


	/**
	 * Returns the stored playlist only when it loaded and is young enough, and null for stale,
	 * missing, failed or cancelled loads. Example with the default threshold of one day
	 * (86,400,000 ms): a timestamp two hours old gives loadAge 7,200,000 and is read as FRESH,
	 * while a timestamp later than now gives a negative age and is treated as STALE.
	 */
	private Playlist loadPlaylist(final String filename, final long loadThreshold) {
		Playlist playlist = null;

		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so the age is measured against the time the request
				// started.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A failed load ends in ERROR_LOADING; a cancelled one sets no status here.
				if (!loader.isCancelled() && !loader.isFailed()) {
					long loadAge = now - loader.timestamp;

					// A non-positive threshold means the saved playlist never expires
					if ((loadThreshold <= 0) || ((loadAge >= 0) && (loadAge <= loadThreshold))) {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}


	/**
	 * Reads the persisted status so any context can query it, returning UNKNOWN when nothing has
	 * been stored; the stored string must be an enum constant name, as setStatus writes it.
	 */
	static PlaylistStatus getStatus(final ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = ctx.getSharedPreferences("com.calvotia.rezpectordev.Audio142472.PlaylistManager", Context.MODE_PRIVATE);
		if ((settings != null) && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));			
		}

		return status;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
 		currentPlaylist = playlist;
 	}

 	/**
 	 * A null playlist, a null or empty filename, or an IOException from save each end in
 	 * ERROR_SAVING and an error broadcast; only a completed save sets SAVED and sends
 	 * PLAYLIST_SAVED.
 	 */
 	private void savePlaylist(final Playlist playlist, final String filename) {
 		boolean saveError = true;

 		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
 			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.calvotia.rezpectordev.Audio142472.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.calvotia.rezpectordev.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);

					// Cleared only after the broadcast, so an IOException thrown by save skips
					// this and falls through to the error report.
					saveError = false;
				} 
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (saveError) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
 	}


 	/**
 	 * Updates the field and writes to preferences with commit(), which is synchronous, so the new
 	 * status is stored before any broadcast that follows.
 	 */
 	private void setStatus(final PlaylistStatus status) {
 		this.status = status;

		SharedPreferences settings = getSharedPreferences("com.calvotia.rezpectordev.Audio142472.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
 	}


 	/**
 	 * Sends the current status field as the reason, so setStatus must be called first; filename
 	 * and playlist id are added only when non-null.
 	 */
 	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.calvotia.rezpectordev.Audio142472.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);					
		broadcastIntent.putExtra("com.calvotia.rezpectordev.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)			
			broadcastIntent.putExtra("com.calvotia.rezpectordev.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcastIntent.putExtra("com.calvotia.rezpectordev.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcastIntent);
 	}


 	static boolean isExpanding(final ContextWrapper ctx) {
 		return (getStatus(ctx) == PlaylistStatus.EXPANDING);
 	}

 	/**
 	 * EXPANDING counts as loading here and also as saving in isSaving, so during an expansion both
 	 * methods report true.
 	 */
 	static boolean isLoading(final ContextWrapper ctx) {
 		PlaylistStatus status = getStatus(ctx);
 		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
 	}

 	static boolean isSaving(final ContextWrapper ctx) {
 		PlaylistStatus status = getStatus(ctx);
 		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
 	}


	@Override
	public void onCreate() {
		super.onCreate();
	}


	@Override
	public void onDestroy() {
		// A loader that is saving is left running; only a pending or running load is marked
		// CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(final Intent intent) {

		String filename = null;
		String playlistId = null;
		Playlist playlist = null;
		Intent broadcastIntent = null;
		long loadThreshold;

		if (intent != null) {
			final String action = intent.getAction();
			if ("com.calvotia.rezpectordev.Audio142472.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra("com.calvotia.rezpectordev.PlaylistManager.extra.FILENAME");
				// A missing max-age extra defaults to one day; zero or less disables expiry in
				// loadPlaylist.
				loadThreshold = intent.getLongExtra("com.calvotia.rezpectordev.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if ((filename != null) && !"".equals(filename)) {
					playlist = loadPlaylist(filename, loadThreshold);
					// Cancellation from any of three sources wins over a result: the service flag,
					// the loader or the expander. It is reported as CANCELLED_LOADING.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
					else {
						if (playlist != null) {
							if (playlist != null) {
								broadcastIntent = new Intent();
								broadcastIntent.setAction("com.calvotia.rezpectordev.Audio142472.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);	
								// The shared playlist is replaced only on a successful load,
								// before receivers are told.
								currentPlaylist = playlist;
								broadcastIntent.putExtra("com.calvotia.rezpectordev.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcastIntent);
							}
						}
						else {
							broadcastIntent = new Intent();
							broadcastIntent.setAction("com.calvotia.rezpectordev.Audio142472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);	
							// The status here is STALE, NOT_FOUND or ERROR_LOADING, so receivers
							// can tell why nothing was loaded.
							broadcastIntent.putExtra("com.calvotia.rezpectordev.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.calvotia.rezpectordev.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}
				}
				else {
					// A null or empty filename extra is reported as a loading error.
					setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			}
			else if ("com.calvotia.rezpectordev.Audio142472.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				playlist = currentPlaylist;
				if (playlist != null) {
					// Kept before expansion so that error broadcasts can still name the playlist
					// after playlist becomes null.
					playlistId = playlist.id;
					// Each id must name a string-array resource, since getStringArray looks it up;
					// an absent extra gives 0.
					int filesId = intent.getIntExtra("com.calvotia.rezpectordev.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesId = intent.getIntExtra("com.calvotia.rezpectordev.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descsId = intent.getIntExtra("com.calvotia.rezpectordev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesId = intent.getIntExtra("com.calvotia.rezpectordev.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.calvotia.rezpectordev.PlaylistManager.extra.FILENAME");
					// Auto-save needs the SAVE_AFTER_EXPANDING extra and a filename other than the
					// empty string; a missing filename still passes this check, and savePlaylist
					// then reports ERROR_SAVING.
					boolean autoSave = !"".equals(filename) && intent.getBooleanExtra("com.calvotia.rezpectordev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander starts from the current playlist's id and title and
							// copies its other metadata; expand and build then yield a new
							// playlist from the four resource arrays.
							expander = new PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesId);
								String[] titles = resources.getStringArray(titlesId);
								String[] descs = resources.getStringArray(descsId);
								String[] tracktypes = resources.getStringArray(trackTypesId);
						
								expander.description = playlist.description;
								expander.genre = playlist.genre;
								expander.author = playlist.author;
								expander.coverArt = playlist.coverArt;
								playlist = expander.expand(files, titles, descs, tracktypes).build();
							}
							else {
								playlist = null;
							}
						}
						else {
							playlist = null;
						}
					}
					// Checked after expand returns, so a CANCEL that arrives during expansion is
					// reported even when playlist is non-null.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction("com.calvotia.rezpectordev.Audio142472.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);								
							// The expanded playlist replaces the shared one before the broadcast,
							// so receivers calling getCurrentPlaylist see it.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.calvotia.rezpectordev.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcastIntent);
						}
						
						// Saving runs after the EXPANDED broadcast and moves the status through
						// SAVING to SAVED or ERROR_SAVING.
						if (autoSave) {
 							savePlaylist(playlist, filename);
 						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				}
				else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else if ("com.calvotia.rezpectordev.Audio142472.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra("com.calvotia.rezpectordev.PlaylistManager.extra.FILENAME");
 				// Saves the shared playlist; savePlaylist reports ERROR_SAVING if none has been
 				// loaded or set.
 				savePlaylist(currentPlaylist, filename);
 			}
 			else if ("com.calvotia.rezpectordev.Audio142472.PlaylistManager.action.CANCEL".equals(action)) {
 				// Cancellation is handled in onStartCommand
 			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {

		// Runs on the main thread before the intent is queued, so it can flag the loader and
		// expander while onHandleIntent is busy with an earlier intent; the CANCEL intent itself
		// still reaches onHandleIntent, which ignores it.
		if ((intent != null) && "com.calvotia.rezpectordev.Audio142472.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Asks the system to stop the service; onDestroy then also cancels any pending or
			// running expander.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
