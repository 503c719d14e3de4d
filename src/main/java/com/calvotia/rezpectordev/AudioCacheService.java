/*
 * Keeps an in-memory audio cache map inside an Android service and coordinates three helper
 * services around it: AudioCacheLoader reads a cache file, AudioCacheSaver writes one, and
 * FileDownloader fetches audio into the cache directory. Each helper is started with startService
 * and reports back through broadcasts. Three registered receivers match those broadcasts against
 * the filename or URI in flight, update the map, and re-post them under this service's own action
 * names. Switching cache files is ordered: the loaded file is saved first, and the queued file is
 * loaded only once the saver reports an outcome. Bound clients reach the map through the
 * CacheHandle methods, which fall back to empty defaults once onDestroy has dropped the map.
 */
package com.calvotia.rezpectordev;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheHandle
{
	/**
	 * Public actions this service re-posts. DOWNLOADED, DOWNLOADING, ALREADY_IN_CACHE and DELETED
	 * carry FROM_URI and TO_PATH extras, CANCELLED carries FILENAME, ERROR carries FILE and
	 * sometimes ERROR_MESSAGE, and STATUS_CHANGE carries STATUS and FILE.
	 */
	public static final String DOWNLOADING = "com.calvotia.rezpectordev.AudioCache.broadcast.DOWNLOADING";
	public static final String DOWNLOADED = "com.calvotia.rezpectordev.AudioCache.broadcast.DOWNLOADED";
	public static final String CANCELLED = "com.calvotia.rezpectordev.AudioCache.broadcast.CANCELLED";
	public static final String DELETED = "com.calvotia.rezpectordev.AudioCache.broadcast.DELETED";
	public static final String ERROR = "com.calvotia.rezpectordev.AudioCache.broadcast.ERROR";
	public static final String STATUS_CHANGE = "com.calvotia.rezpectordev.AudioCache.broadcast.STATUS_CHANGE";
	public static final String ALREADY_IN_CACHE = "com.calvotia.rezpectordev.AudioCache.broadcast.ALREADY_IN_CACHE";
	
	/**
	 * Private actions dispatched by onStartCommand; START and SET_ITEM do no work beyond starting
	 * the service.
	 */
	private static final String START = "com.calvotia.rezpectordev.AudioCache.action.START";
	private static final String SET_ITEM = "com.calvotia.rezpectordev.AudioCache.action.SET_ITEM";
	private static final String LOAD_CACHE = "com.calvotia.rezpectordev.AudioCache.action.LOAD_CACHE";
	private static final String SAVE_CACHE = "com.calvotia.rezpectordev.AudioCache.action.SAVE_CACHE";
	private static final String DOWNLOAD = "com.calvotia.rezpectordev.AudioCache.action.DOWNLOAD";
	private static final String DELETE = "com.calvotia.rezpectordev.AudioCache.action.DELETE";
	
	/**
	 * Replaced wholesale when a loader broadcast delivers a new map, and set to null in onDestroy,
	 * after which every delegating method returns a default instead of touching it.
	 */
	private CacheHandle cacheMap = new AudioCacheMap();
	private boolean saving;
	/**
	 * Filename of the save in flight; the saver receiver ignores outcome broadcasts for any other
	 * name, and saveCache refuses to start a second save of this same name.
	 */
	private String savingFilename;
	/**
	 * Same role for loads: only a loader broadcast naming this file is acted on, and loadCache
	 * will not start it twice.
	 */
	private String loadingFilename;
	private boolean loading;
	/**
	 * Set only when a load succeeds; it is the file onDestroy saves back and the file
	 * switchCacheFile saves before moving on. While it is empty, onDestroy's save does nothing.
	 */
	private String loadedFilename = "";
	/**
	 * Filled by switchCacheFile and consumed by the saver receiver, which loads it after any save
	 * outcome.
	 */
	private String pendingFilename = "";// file queued to be loaded
	/**
	 * Handles the three outcomes of a save. Each branch acts only when the FILENAME extra equals
	 * savingFilename, then clears the saving state and starts any pending load, so a file switch
	 * proceeds even when the save was cancelled or failed.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.calvotia.rezpectordev.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String extra_filename = intent.getStringExtra("com.calvotia.rezpectordev.extra.FILENAME");
				
				// With savingFilename "b.dat", a SAVED broadcast naming "a.dat" is dropped here
				// and changes nothing.
				if ((extra_filename != null) && (extra_filename.equals(savingFilename)))
				{
					// repost using this broadcaster
					broadcastSaved(extra_filename);
					
					saving = false;
					savingFilename = "";
					
					// The pending name is cleared after loadCache regardless of its result, so if
					// that file was already loading the request is dropped rather than retried.
					if ((pendingFilename != null) && (pendingFilename.length() > 0))
					{
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			else if ("com.calvotia.rezpectordev.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String extra_filename = intent.getStringExtra("com.calvotia.rezpectordev.extra.FILENAME");
				
				if ((extra_filename != null) && (extra_filename.equals(savingFilename)))
				{
					// repost using this broadcaster
					broadcastCancelled(extra_filename);
					
					saving = false;
					savingFilename = "";
					
					if ((pendingFilename != null) && (pendingFilename.length() > 0))
					{
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			else if ("com.calvotia.rezpectordev.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String extra_filename = intent.getStringExtra("com.calvotia.rezpectordev.extra.FILENAME");
				
				if ((extra_filename != null) && (extra_filename.equals(savingFilename)))
				{
					// repost using this broadcaster
					broadcastError();
					
					saving = false;
					savingFilename = "";
					
					if ((pendingFilename != null) && (pendingFilename.length() > 0))
					{
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}
	
	/**
	 * Handles loader outcomes for the file named in loadingFilename; only LOADED changes the map,
	 * while CANCELLED and ERROR just re-post and clear the loading state, leaving the previous map
	 * in place.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.calvotia.rezpectordev.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String extra_filename = intent.getStringExtra("com.calvotia.rezpectordev.extra.FILENAME");
				
				if ((extra_filename != null) && (extra_filename.equals(loadingFilename)))
				{
					loadedFilename = extra_filename;
					
					// The map arrives as a Parcelable extra and replaces the current object, so
					// the listener attached to the old map is not on this one, hence the
					// re-attachment below.
					cacheMap = (AudioCacheMap) intent.getParcelableExtra("com.calvotia.rezpectordev.extra.AUDIO_CACHE");
					
					// Clears a pending switch to the file that just loaded, so the saver receiver
					// will not load it a second time.
					if (extra_filename.equals(pendingFilename))
					{
						pendingFilename = "";
					}
					
					// reset cache listener, with built-in hook
					cacheMap.setListener(new CacheListener()
						{
							@Override
							public final void onStatusChanged(String uri, CacheItem.CacheStatus status)
							{
								// Every status change becomes a STATUS_CHANGE broadcast first,
								// then goes to the pass-through listener if one is set; this is
								// the same wrapper onCreate installs.
								broadcastStatusChange(uri, status);
								
								if (listener != null)
								{
									listener.onStatusChanged(uri, status);
								}
							}
						});
					
					// repost using this broadcaster
					broadcastLoaded(extra_filename);
					
					loading = false;
					loadingFilename = "";
				}
			}
			else if ("com.calvotia.rezpectordev.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String extra_filename = intent.getStringExtra("com.calvotia.rezpectordev.extra.FILENAME");
				
				if ((extra_filename != null) && (extra_filename.equals(loadingFilename)))
				{
					// repost using this broadcaster
					broadcastCancelled(extra_filename);
					
					loading = false;
					loadingFilename = "";
				}
			}
			else if ("com.calvotia.rezpectordev.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String extra_filename = intent.getStringExtra("com.calvotia.rezpectordev.extra.FILENAME");
				
				if ((extra_filename != null) && (extra_filename.equals(loadingFilename)))
				{
					// repost using this broadcaster
					broadcastError();
					
					loading = false;
					loadingFilename = "";
				}
			}
		}
	}
	
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	
	/**
	 * Mirrors FileDownloader progress into the map. Every branch ignores URIs that are null, empty
	 * or not already in the map, so downloads of unknown URIs leave the map untouched.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.calvotia.rezpectordev.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String from_path = intent.getStringExtra("com.calvotia.rezpectordev.extra.FROM_URI");
				
				if ((from_path != null) && (from_path.length() > 0) && cacheMap.contains(from_path))
				{
					String to_path = intent.getStringExtra("com.calvotia.rezpectordev.extra.TO_PATH");
					
					// Only the status moves here; the TO_PATH extra is forwarded unchanged in the
					// re-post.
					cacheMap.setStatus(from_path, CacheItem.CacheStatus.DOWNLOADING);
					
					broadcastDownloading(from_path, to_path);
				}
			}
			
			if ("com.calvotia.rezpectordev.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String from_path = intent.getStringExtra("com.calvotia.rezpectordev.extra.FROM_URI");
				
				if ((from_path != null) && (from_path.length() > 0) && cacheMap.contains(from_path))
				{
					String to_path = intent.getStringExtra("com.calvotia.rezpectordev.extra.TO_PATH");
					
					// Setting the downloaded flag is what lets a later download call without
					// overwrite answer from the cache instead of fetching again.
					cacheMap.setDownloaded(from_path, true);
					cacheMap.setStatus(from_path, CacheItem.CacheStatus.DOWNLOADED);
					
					// Read back from the downloader's broadcast and passed on unchanged; it
					// defaults to false when absent.
					boolean autoplay = intent.getBooleanExtra("com.calvotia.rezpectordev.extra.AUTOPLAY", false);
					
					broadcastDownloaded(from_path, to_path, autoplay);
				}
			}
			else if ("com.calvotia.rezpectordev.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String from_path = intent.getStringExtra("com.calvotia.rezpectordev.extra.FROM_URI");
				
				if ((from_path != null) && (from_path.length() > 0) && cacheMap.contains(from_path))
				{
					// A cancelled download only updates the status; this branch sends no re-post
					// of its own.
					cacheMap.setStatus(from_path, CacheItem.CacheStatus.CANCELLED);
				}
			}
			else if ("com.calvotia.rezpectordev.FileDownloader.broadcast.ERROR".equals(action))
			{
				String from_path = intent.getStringExtra("com.calvotia.rezpectordev.extra.FROM_URI");
				
				if ((from_path != null) && (from_path.length() > 0) && cacheMap.contains(from_path))
				{
					cacheMap.setStatus(from_path, CacheItem.CacheStatus.ERROR);
					
					String error_msg = intent.getStringExtra("com.calvotia.rezpectordev.extra.ERROR_MESSAGE");
					
					// With a message the error re-post names the URI; otherwise the plain variant
					// is used, whose FILE extra is empty.
					if ((error_msg != null) && (error_msg.length() > 0))
					{
						broadcastError(from_path, error_msg);
					}
					else
					{
						broadcastError();
					}
				}
			}
		}
	}
	
	private FileDownloaderReceiver downloaderReceiver;
	private final Handler handler = new Handler();
	@Override
	public IBinder onBind(Intent intent)
	{
		// Clients that bind receive a LocalBinder wrapping this service instance.
		return new LocalBinder<AudioCacheService>(this);
	}
	
	@Override
	public void onCreate()
	{
		// The field initializer already supplies a fresh map, so this only replaces a null or the
		// shared EMPTY instance.
		if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY))
		{
			cacheMap = new AudioCacheMap();
		}
		
		// Installs the wrapper that turns every map status change into a STATUS_CHANGE broadcast
		// and forwards it to the pass-through listener; the loader receiver installs the same
		// wrapper on each newly loaded map.
		cacheMap.setListener(new CacheListener()
			{
				@Override
				public final void onStatusChanged(String uri, CacheItem.CacheStatus status)
				{
					broadcastStatusChange(uri, status);
					
					if (listener != null)
					{
						listener.onStatusChanged(uri, status);
					}
				}
			});
		
		// Each receiver is created and registered only while its field is null, and onDestroy
		// nulls the fields after unregistering, so no receiver is registered twice.
		if (downloaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.calvotia.rezpectordev.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.calvotia.rezpectordev.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.calvotia.rezpectordev.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.calvotia.rezpectordev.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			downloaderReceiver = new FileDownloaderReceiver();
			
			if (downloaderReceiver != null)
				registerAppReceiver(downloaderReceiver, intentFilter);
		}
		
		if (saverReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.calvotia.rezpectordev.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.calvotia.rezpectordev.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.calvotia.rezpectordev.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			saverReceiver = new AudioCacheSaverReceiver();
			
			if (saverReceiver != null)
			{
				registerAppReceiver(saverReceiver, intentFilter);
				// Resetting the save state here means no stale in-flight name can make saveCache
				// refuse the first save.
				saving = false;
				savingFilename = "";
			}
		}
		
		if (loaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.calvotia.rezpectordev.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.calvotia.rezpectordev.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.calvotia.rezpectordev.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			loaderReceiver = new AudioCacheLoaderReceiver();
			
			if (loaderReceiver != null)
			{
				registerAppReceiver(loaderReceiver, intentFilter);
				loading = false;
				loadingFilename = "";
			}
		}
	}
	
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter intentFilter)
	{
		// From TIRAMISU onward the receiver is registered with RECEIVER_NOT_EXPORTED, so
		// broadcasts from other apps are not delivered to it; earlier releases use the
		// two-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			registerReceiver(receiver, intentFilter);
		}
	}
	
	@Override
	public void onDestroy()
	{
		// Receivers are unregistered first, so the outcome of the save started below is never seen
		// by this instance.
		if (downloaderReceiver != null)
		{
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if (saverReceiver != null)
		{
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// Clearing savingFilename here also keeps the final save below from being refused as a
			// duplicate; with "a.dat" loaded and a save of "a.dat" in flight, saveCache would
			// otherwise skip it.
			saving = false;
			savingFilename = "";
		}
		
		if (loaderReceiver != null)
		{
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFilename = "";
		}
		
		// This save must run before cacheMap is nulled: saveCache packs the current map into the
		// saver intent and does nothing when the map is null or loadedFilename is empty.
		saveCache(loadedFilename);
		
		if (cacheMap != null)
		{
			// The listener is detached so later status changes on this map object no longer call
			// back into the destroyed service.
			cacheMap.setListener(null);
		}
		
		cacheMap = null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int start_id)
	{
		final String action = intent.getAction();
		
		if (action.equals(START))
		{
		}
		else if (action.equals(SAVE_CACHE))
		{
			String filename = intent.getStringExtra("com.calvotia.rezpectordev.extra.FILENAME");
			
			// Save and load fall back to the same default cache file when no FILENAME extra is
			// given.
			if ((filename == null) || (filename.length() == 0))
			{
				filename = "com.calvotia.rezpectordev_cache.dat";
			}
			
			saveCache(filename);
		}
		else if (action.equals(LOAD_CACHE))
		{
			String filename = intent.getStringExtra("com.calvotia.rezpectordev.extra.FILENAME");
			
			if ((filename == null) || (filename.length() == 0))
			{
				filename = "com.calvotia.rezpectordev_cache.dat";
			}
			
			loadCache(filename);
		}
		else if (action.equals(SET_ITEM))
		{
		}
		else if (action.equals(DOWNLOAD))
		{
			String uri = intent.getStringExtra("com.calvotia.rezpectordev.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.calvotia.rezpectordev.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.calvotia.rezpectordev.extra.AUTOPLAY", false);
			
			// The boolean result of download is discarded; outcomes reach callers only through
			// broadcasts.
			download(uri, overwrite, autoplay);
		}
		else if (action.equals(DELETE))
		{
			String uri = intent.getStringExtra("com.calvotia.rezpectordev.extra.FROM_URI");
			
			deleteCachedFile(uri);
		}
		
		// With START_NOT_STICKY the system does not recreate the service after killing it unless
		// start intents are still pending.
		return START_NOT_STICKY;
	}
	
	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind when clients bind again after all have
		// unbound.
		return true;
	}
	
	/**
	 * Starts AudioCacheSaver with the current map as a Parcelable extra. Nothing happens for a
	 * null or empty name, a null map, or the name already being saved; two SAVE_CACHE commands for
	 * "x.dat" before the saver answers start only one save. A save under another name overwrites
	 * savingFilename, so outcomes for the earlier name are then ignored.
	 */
	private void saveCache(String filename)
	{
		if ((filename != null) && (filename.length() > 0) && (cacheMap != null) && (!filename.equals(savingFilename)))
		{
			Intent saverIntent = new Intent(this, AudioCacheSaver.class);
			// The cast requires the held map to be an AudioCacheMap; every assignment to cacheMap
			// in this service is of that type or null.
			saverIntent.putExtra("com.calvotia.rezpectordev.extra.AUDIO_CACHE", (AudioCacheMap) cacheMap);
			saverIntent.putExtra("com.calvotia.rezpectordev.extra.FILENAME", filename);
			// State is recorded before startService so the saver receiver can match the reply to
			// this file.
			saving = true;
			savingFilename = filename;
			startService(saverIntent);
		}
	}
	
	/**
	 * Re-posts a saver success under this service's own SAVED action with the same FILENAME extra.
	 */
	private void broadcastSaved(String extra_filename)
	{
		final Intent intent = new Intent();
		intent.setAction("com.calvotia.rezpectordev.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.calvotia.rezpectordev.extra.FILENAME", extra_filename);
		sendBroadcast(intent);
	}
	
	/**
	 * Starts AudioCacheLoader unless the name is null or empty, the map is null after onDestroy,
	 * or the same file is already loading. The map is only replaced when the LOADED broadcast
	 * arrives, so until then callers still see the previous cache.
	 */
	final void loadCache(String filename)
	{
		if ((filename != null) && (filename.length() > 0) && (cacheMap != null) && (!filename.equals(loadingFilename)))
		{
			Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
			loaderIntent.putExtra("com.calvotia.rezpectordev.extra.FILENAME", filename);
			loading = true;
			loadingFilename = filename;
			startService(loaderIntent);
			
			// Starting the load satisfies a pending switch to this file, so it is cleared to keep
			// the saver receiver from loading it again.
			if (filename.equals(pendingFilename))
				pendingFilename = "";
		}
	}
	
	private void broadcastLoaded(String extra_filename)
	{
		final Intent intent = new Intent();
		intent.setAction("com.calvotia.rezpectordev.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.calvotia.rezpectordev.extra.FILENAME", extra_filename);
		sendBroadcast(intent);
	}
	
	/**
	 * Shared by saver and loader cancellations; the FILENAME extra does not say which of the two
	 * was cancelled.
	 */
	final void broadcastCancelled(String extra_filename)
	{
		final Intent intent = new Intent();
		intent.setAction(CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.calvotia.rezpectordev.extra.FILENAME", extra_filename);
		sendBroadcast(intent);
	}
	
	/**
	 * The FILE extra is set to an empty string rather than omitted, so receivers always find the
	 * key present.
	 */
	final void broadcastError()
	{
		final Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.calvotia.rezpectordev.extra.FILE", "");
		sendBroadcast(intent);
	}
	
	/**
	 * The status travels as its enum constant name, so a receiver can rebuild it with
	 * CacheItem.CacheStatus.valueOf.
	 */
	final void broadcastStatusChange(String uri, CacheItem.CacheStatus status)
	{
		final Intent intent = new Intent();
		intent.setAction(AudioCacheService.STATUS_CHANGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.calvotia.rezpectordev.extra.STATUS", status.name());
		intent.putExtra("com.calvotia.rezpectordev.extra.FILE", uri);
		sendBroadcast(intent);
	}
	
	private void broadcastDownloaded(String from_path, String to_path, boolean autoplay)
	{
		final Intent intent = new Intent();
		intent.setAction(DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.calvotia.rezpectordev.extra.FROM_URI", from_path);
		intent.putExtra("com.calvotia.rezpectordev.extra.TO_PATH", to_path);
		intent.putExtra("com.calvotia.rezpectordev.extra.AUTOPLAY", autoplay);
		sendBroadcast(intent);
	}
	
	private void broadcastDownloading(String from_path, String to_path)
	{
		final Intent intent = new Intent();
		intent.setAction(DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.calvotia.rezpectordev.extra.FROM_URI", from_path);
		intent.putExtra("com.calvotia.rezpectordev.extra.TO_PATH", to_path);
		sendBroadcast(intent);
	}
	
	void broadcastError(String file)
	{
		final Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.calvotia.rezpectordev.extra.FILE", file);
		sendBroadcast(intent);
	}
	
	/**
	 * ERROR re-post used by the downloader receiver and by failed deletes, carrying both the URI
	 * and a readable message.
	 */
	void broadcastError(String file, String error_msg)
	{
		final Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.calvotia.rezpectordev.extra.ERROR_MESSAGE", error_msg);
		intent.putExtra("com.calvotia.rezpectordev.extra.FILE", file);
		sendBroadcast(intent);
	}
	
	/**
	 * Sent instead of downloading when the file is already on disk; it carries the same extras as
	 * DOWNLOADED, including autoplay, so listeners can treat both alike.
	 */
	private void broadcastAlreadyInCache(String from_path, String to_path, boolean autoplay)
	{
		final Intent intent = new Intent();
		intent.setAction(ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.calvotia.rezpectordev.extra.FROM_URI", from_path);
		intent.putExtra("com.calvotia.rezpectordev.extra.TO_PATH", to_path);
		intent.putExtra("com.calvotia.rezpectordev.extra.AUTOPLAY", autoplay);
		sendBroadcast(intent);
	}
	
	@Override
	public final void setListener(CacheListener listener)
	{
		// Sets the pass-through listener that both map wrappers call after broadcasting; passing
		// null stops forwarding but not the STATUS_CHANGE broadcasts.
		this.listener = listener;
	}
	
	private CacheListener listener;// pass-through listener
	
	@Override
	public final void setProgress(String uri, int progress)
	{
		// Each setter in this group is a no-op once onDestroy has nulled the map.
		if (cacheMap != null)
		{
			cacheMap.setProgress(uri, progress);
		}
	}
	
	@Override
	public final void setStatusAndProgress(String uri, int progress, CacheItem.CacheStatus status)
	{
		if (cacheMap != null)
		{
			cacheMap.setStatusAndProgress(uri, progress, status);
		}
	}
	
	@Override
	public final void setStatus(String uri, CacheItem.CacheStatus status)
	{
		if (cacheMap != null)
		{
			cacheMap.setStatus(uri, status);
		}
	}
	
	@Override
	public final void setFilePath(String uri, String path)
	{
		if (cacheMap != null)
		{
			cacheMap.setFilePath(uri, path);
		}
	}
	
	@Override
	public final void setDownloaded(String uri, boolean downloaded)
	{
		if (cacheMap != null)
		{
			cacheMap.setDownloaded(uri, downloaded);
		}
	}
	
	@Override
	public final String generateFilePath(String uri)
	{
		// Getters answer with neutral defaults when the map is gone: empty strings, NONE, false or
		// CacheItem.empty().
		return (cacheMap != null) ? cacheMap.generateFilePath(uri) : "";
	}
	
	@Override
	public final String getFilePath(String uri)
	{
		return (cacheMap != null) ? cacheMap.getFilePath(uri) : "";
	}
	
	@Override
	public final CacheItem.CacheStatus getStatus(String uri)
	{
		return (cacheMap != null) ? cacheMap.getStatus(uri) : CacheItem.CacheStatus.NONE;
	}
	
	/**
	 * Returns true when the file is already cached or a download was started, false when the URI
	 * is null or empty, the map is gone or caching is disabled. The cache shortcut needs both the
	 * downloaded flag and an existing file, so an item flagged downloaded whose file was removed
	 * from disk falls through and is fetched again under a freshly generated path.
	 */
	public final boolean download(String uri, boolean overwrite, boolean autoplay)
	{
		if ((cacheMap != null) && (uri != null) && (uri.length() > 0))
		{
			if (!overwrite && cacheMap.isDownloaded(uri))
			{
				String filepath = cacheMap.getFilePath(uri);
				
				// On this path the status is set to READY and listeners get ALREADY_IN_CACHE
				// instead of DOWNLOADED.
				if (new File(filepath).exists())
				{
					cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
					
					broadcastAlreadyInCache(uri, filepath, autoplay);
					
					return true;
				}
			}
			
			if (CacheSettings.isCacheEnabled())
			{
				cacheMap.setStatus(uri, CacheItem.CacheStatus.QUEUED);
				new File(cacheMap.getCacheDirPath()).mkdirs();// ensure the directory exists
				// The path is generated and stored before the intent is built, so the TO_PATH
				// extra read back from the map is the one just generated.
				String filepath = cacheMap.generateFilePath(uri);
				cacheMap.setFilePath(uri, filepath);
				Intent fileDownloaderIntent = new Intent(this, FileDownloader.class);
				fileDownloaderIntent.putExtra("com.calvotia.rezpectordev.extra.FROM_URI", uri);
				fileDownloaderIntent.putExtra("com.calvotia.rezpectordev.extra.TO_PATH", cacheMap.getFilePath(uri));
				fileDownloaderIntent.putExtra("com.calvotia.rezpectordev.extra.ACCEPT_HEADER", "audio/*");
				fileDownloaderIntent.putExtra("com.calvotia.rezpectordev.extra.AUTOPLAY", autoplay);
				fileDownloaderIntent.putExtra("com.calvotia.rezpectordev.extra.OVERWRITE", overwrite);
				ArrayList<String> unacceptableMimes = new ArrayList<String>();
				unacceptableMimes.add("text/html");
				fileDownloaderIntent.putStringArrayListExtra("com.calvotia.rezpectordev.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimes);
				startService(fileDownloaderIntent);
				
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Only a DOWNLOADING item produces a cancel request to FileDownloader; QUEUED and every other
	 * status are left unchanged here, and any status update arrives later through the downloader's
	 * CANCELLED broadcast.
	 */
	public final void cancelDownload(String uri)
	{
		if ((cacheMap != null) && (uri != null) && (uri.length() > 0))
		{
			CacheItem.CacheStatus status = cacheMap.getStatus(uri);
			
			if (status == CacheItem.CacheStatus.QUEUED)
			{
				// queued items are left alone
			}
			else if (status == CacheItem.CacheStatus.DOWNLOADING)
			{
				// contact the downloader service to interrupt the download
				Intent intent = new Intent("com.calvotia.rezpectordev.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.calvotia.rezpectordev.extra.FROM_URI", uri);
				startService(intent);
			}
		}
	}
	
	/**
	 * Returns true whenever the guards pass, before any deletion has finished; the actual result
	 * arrives later as a DELETED or ERROR broadcast. It returns false when caching is disabled or
	 * the item is not flagged downloaded, and then nothing is deleted.
	 */
	public final boolean deleteCachedFile(final String url)
	{
		if ((cacheMap != null) && (url != null) && (url.length() > 0) && CacheSettings.isCacheEnabled() && cacheMap.isDownloaded(url))
		{
			final String toPath = cacheMap.getFilePath(url);
			
			if ((toPath != null) && (toPath.length() > 0))
			{
				// A file already gone from disk is handled synchronously below, without starting a
				// background task.
				if (new File(toPath).exists())// verify file exists
				{
					// delete the file in a background task
					FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteListener()
						{
							@Override
							public final void onDeleteResult(boolean success)
							{
								if (success)
								{
									// After a successful delete the item stays in the map as
									// READY, with its downloaded flag cleared; once onDestroy has
									// dropped the map, only the broadcast is left.
									if (cacheMap != null)
									{
										cacheMap.setDownloaded(url, false);
										cacheMap.setStatus(url, CacheItem.CacheStatus.READY);
									}
									
									broadcastDeleted(url, toPath);
								}
								else
								{
									// The message comes from a string resource formatted with the
									// path that could not be deleted.
									String error_msg = getString(R.string.unable_to_delete_file, toPath);
									broadcastError(url, error_msg);
								}
							}
						});
					// FileDeleteTask receives the path as its execute argument and reports through
					// the callback above.
					task.execute(toPath);
				}
				else
				{
					// item was in cache but the file was already not present
					cacheMap.setDownloaded(url, false);
					// No DELETED broadcast is sent on this path, although the map ends in the same
					// state as after a real delete.
					cacheMap.setStatus(url, CacheItem.CacheStatus.READY);
				}
			}
			
			return true;
		}
		
		return false;
	}
	
	private void broadcastDeleted(String from_uri, String to_path)
	{
		final Intent intent = new Intent();
		intent.setAction(DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.calvotia.rezpectordev.extra.FROM_URI", from_uri);
		intent.putExtra("com.calvotia.rezpectordev.extra.TO_PATH", to_path);
		sendBroadcast(intent);
	}
	
	@Override
	public final boolean contains(String url)
	{
		return (cacheMap != null) ? cacheMap.contains(url) : false;
	}
	
	@Override
	public final CacheItem getCacheItem(String url)
	{
		return (cacheMap != null) ? cacheMap.getCacheItem(url) : CacheItem.empty();
	}
	
	@Override
	public final String getCacheDirPath()
	{
		return (cacheMap != null) ? cacheMap.getCacheDirPath() : "";
	}
	
	@Override
	public final boolean isDownloaded(String uri)
	{
		return (cacheMap != null) ? cacheMap.isDownloaded(uri) : false;
	}
	
	@Override
	public final String getFileName(String uri)
	{
		return (cacheMap != null) ? cacheMap.getFileName(uri) : "";
	}
	
	/**
	 * Queues a switch between cache files. With "a.dat" loaded, switchCacheFile("b.dat") sets
	 * pending to "b.dat" and saves "a.dat"; when the saver reports on "a.dat", the receiver loads
	 * "b.dat". With nothing loaded the file is loaded at once, and asking for the loaded file
	 * cancels any pending switch.
	 */
	public final void switchCacheFile(String filename)
	{
		if (filename.length() > 0)
		{
			if ((loadedFilename == null) || (loadedFilename.length() == 0))
			{
				// no file was previously loaded
				loadCache(filename);
			}
			else if (filename.equals(loadedFilename))
			{
				pendingFilename = "";// wipe any pending items
			}
			else
			{
				// save previous file and queue new one
				pendingFilename = filename;
				// If "a.dat" is already being saved, saveCache refuses this call and the switch
				// waits for that earlier save's outcome.
				saveCache(loadedFilename);
			}
		}
	}
}
